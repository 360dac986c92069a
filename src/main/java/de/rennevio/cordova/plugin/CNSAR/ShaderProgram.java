package de.rennevio.cordova.plugin.CNSAR;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Links a vertex and a fragment shader into a program on the current GL context.
 */
public class ShaderProgram {
    private static final String TAG = ShaderProgram.class.getSimpleName();

    private int _id;

    ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        Shader vertexShader = new Shader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        Shader fragmentShader = new Shader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        this._id = GLES20.glCreateProgram();
        GLES20.glAttachShader(this._id, vertexShader.id());
        GLES20.glAttachShader(this._id, fragmentShader.id());
        GLES20.glLinkProgram(this._id);
        // The linked program keeps what it needs; the shaders go once it is deleted.
        GLES20.glDeleteShader(vertexShader.id());
        GLES20.glDeleteShader(fragmentShader.id());

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(this._id, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // A failed link logs the info log and deletes the program, and id() then returns 0. use()
        // then binds program 0.
        if (linkStatus[0] == 0) {
            Log.e(TAG, "Error compiling shader: " + GLES20.glGetProgramInfoLog(this._id));
            GLES20.glDeleteProgram(this._id);
            this._id = 0;
        }
    }

    public int id() {
        return this._id;
    }

    public void use() {
        GLES20.glUseProgram(this._id);
    }
}
