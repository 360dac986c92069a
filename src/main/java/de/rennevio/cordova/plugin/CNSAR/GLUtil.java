/*
 * Drains and logs GL error flags; glGetError returns and clears one flag per call, hence the loop
 * until GL_NO_ERROR.
 */
package de.rennevio.cordova.plugin.CNSAR;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL error logging for the renderers. Must run on the GL thread.
 */
public class GLUtil {
    /** Logs every pending GL error under the tag with the label, until none is left. */
    public static void checkGLError(String tag, String label) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, label + ": glError " + error);
        }
    }
}
