/*
 * Compiles one GLSL shader of the given type on the current GL context. On a compile error it logs
 * the info log, deletes the shader and leaves id() at 0, which callers receive instead of an
 * exception.
 */
package de.rennevio.cordova.plugin.CNSAR;

import android.opengl.GLES20;
import android.util.Log;

public class Shader {
    private static final String TAG = Shader.class.getSimpleName();

    private int _id;

    Shader(int type, String source) {
        this._id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(this._id, source);
        GLES20.glCompileShader(this._id);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(this._id, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {
            Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(this._id));
            GLES20.glDeleteShader(this._id);
            this._id = 0;
        }
    }

    public int id() {
        return this._id;
    }
}
