/*
 * Keeps one GL external texture and a shader that samples it, and sets both up in
 * createOnGLThread. Each draw copies that texture onto the whole surface through a quad whose
 * texture coordinates ARCore remaps after a display geometry change. Image requests wait in a map
 * guarded by its own lock. Right after the quad, draw answers all of them from the framebuffer, so
 * they get the camera image without anything drawn later in the same frame. onSurfaceChanged must
 * have set the size before any request is answered.
 */
package de.rennevio.cordova.plugin.CNSAR;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Base64;

import com.google.ar.core.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;

/**
 * Draws the camera image, which ARCore writes into an external texture, as a full-screen quad, and
 * answers camera image requests with the next frame drawn. All methods but getCameraImage must run
 * on the GL thread.
 */
public class CameraFrameRenderer {
    private static final String TAG = CameraFrameRenderer.class.getSimpleName();

    /**
     * Positions are already in clip space, so they pass through unchanged, and the texture
     * coordinate is handed on to the fragment shader.
     */
    private static final String VERTEX_SHADER_CODE =
            "attribute vec4 a_Position;\n" +
            "attribute vec2 a_TexCoord;\n" +
            "varying vec2 v_TexCoord;\n" +
            "void main() {\n" +
            "   gl_Position = a_Position;\n" +
            "   v_TexCoord = a_TexCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_CODE =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 v_TexCoord;\n" +
            "uniform samplerExternalOES u_Texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(u_Texture, v_TexCoord);\n" +
            "}\n";

    /** A triangle strip over the whole surface, x and y a vertex. */
    private static final float[] QUAD_COORDS = { -1, -1, 1, -1, -1, 1, 1, 1 };
    /** The display's u and v at those vertices, v growing downwards. */
    private static final float[] QUAD_TEXCOORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };
    /**
     * Bitmap.compress quality from 0 to 100; a lossless format such as PNG ignores it.
     */
    private static final int COMPRESS_QUALITY = 90;

    private final FloatBuffer mQuadCoords = directFloatBuffer(QUAD_COORDS);
    /**
     * mDisplayTexCoords is never written and stays the input of transformDisplayUvCoords.
     * mQuadTexCoords starts with the same values, so the quad works before the first geometry
     * change; after that it holds the remapped output.
     */
    private final FloatBuffer mDisplayTexCoords = directFloatBuffer(QUAD_TEXCOORDS);
    private final FloatBuffer mQuadTexCoords = directFloatBuffer(QUAD_TEXCOORDS);

    private int mTextureId = -1;
    private ShaderProgram mProgram;
    private int mPositionAttribute;
    private int mTexCoordAttribute;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /** Requests waiting for the next frame drawn, with the format each wants. */
    private final Map<CallbackContext, Bitmap.CompressFormat> mImageRequests = new LinkedHashMap<>();

    private static FloatBuffer directFloatBuffer(float[] values) {
        // Float.SIZE / 8 is 4 bytes a float, so the eight quad values take 32 bytes; native order
        // is needed because GL reads the memory directly.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.SIZE / 8)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void createOnGLThread() {
        GLUtil.checkGLError(TAG, "before create");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        // External textures accept only clamp-to-edge wrapping and a non-mipmap filter such as
        // GL_LINEAR.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLUtil.checkGLError(TAG, "texture");

        mProgram = new ShaderProgram(VERTEX_SHADER_CODE, FRAGMENT_SHADER_CODE);
        mPositionAttribute = GLES20.glGetAttribLocation(mProgram.id(), "a_Position");
        mTexCoordAttribute = GLES20.glGetAttribLocation(mProgram.id(), "a_TexCoord");

        GLUtil.checkGLError(TAG, "program");
    }

    public void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Draws without depth test and depth writes, so that what is drawn next lands on top, then
     * answers the waiting image requests from the drawn surface.
     */
    public void draw(Frame frame) {
        // The remapped coordinates persist in mQuadTexCoords, so they are recomputed only on a
        // change such as a rotation or resize.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformDisplayUvCoords(mDisplayTexCoords, mQuadTexCoords);
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        mProgram.use();
        GLES20.glVertexAttribPointer(mPositionAttribute, 2, GLES20.GL_FLOAT, false, 0, mQuadCoords);
        GLES20.glVertexAttribPointer(mTexCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, mQuadTexCoords);
        GLES20.glEnableVertexAttribArray(mPositionAttribute);
        GLES20.glEnableVertexAttribArray(mTexCoordAttribute);
        // Four vertices as a triangle strip make two triangles that cover the surface.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionAttribute);
        GLES20.glDisableVertexAttribArray(mTexCoordAttribute);

        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLUtil.checkGLError(TAG, "Draw");

        answerImageRequests();
    }

    /**
     * Queues a request for the next frame drawn. The format is the name of a
     * Bitmap.CompressFormat in any case; an unknown name throws IllegalArgumentException at once.
     */
    public void getCameraImage(CallbackContext callbackContext, String format) {
        // Locale.ROOT keeps upper-casing independent of the device language, so "jpeg" always
        // becomes JPEG. A callback queued twice before a frame keeps only its last format and is
        // answered once.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.valueOf(format.toUpperCase(Locale.ROOT));
        synchronized (mImageRequests) {
            mImageRequests.put(callbackContext, compressFormat);
        }
    }

    private void answerImageRequests() {
        Map<CallbackContext, Bitmap.CompressFormat> requests;
        synchronized (mImageRequests) {
            if (mImageRequests.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock and encoded outside it, so
            // getCameraImage never waits for an encode; a request arriving meanwhile waits for the
            // next frame.
            requests = new LinkedHashMap<>(mImageRequests);
            mImageRequests.clear();
        }

        // Four bytes per RGBA pixel: a 64 by 48 surface gives 256 bytes a row and 12288 in all.
        // Both sizes come from onSurfaceChanged; while they are still 0, createBitmap below
        // throws.
        int rowBytes = mSurfaceWidth * 4;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowBytes * mSurfaceHeight);
        GLES20.glReadPixels(0, 0, mSurfaceWidth, mSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLUtil.checkGLError(TAG, "read pixels");

        // GL's first row is the bottom one.
        byte[] upright = new byte[rowBytes * mSurfaceHeight];
        for (int row = 0; row < mSurfaceHeight; row++) {
            // Output row r comes from GL row height - 1 - r, so with height 48 the top row 0 is
            // read from GL row 47.
            pixels.position((mSurfaceHeight - 1 - row) * rowBytes);
            pixels.get(upright, row * rowBytes, rowBytes);
        }
        Bitmap bitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(upright));

        // Requests are answered in the order they came in, each encoded on its own even when two
        // share a format.
        for (Map.Entry<CallbackContext, Bitmap.CompressFormat> request : requests.entrySet()) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            bitmap.compress(request.getValue(), COMPRESS_QUALITY, encoded);
            // NO_WRAP yields a single Base64 line without line breaks.
            request.getKey().success(Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP));
        }
        // The bitmap is not kept between frames, so its pixel memory is released right away.
        bitmap.recycle();
    }
}
