/*
 * Starts the plugin with a 64 by 48 rect and surface, queues image requests through exec and draws
 * frames directly. Native graphics mode lets Bitmap really encode and decode, so the Base64 answer
 * can be checked as a JPEG of the surface size.
 */
package de.rennevio.cordova.plugin.CNSAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Base64;

import com.google.ar.core.ArCoreApk;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** getCameraImage through PluginManager, answered by CameraFrameRenderer on the GL thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraFrameRendererTest {
    private CordovaHost host;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void setUp() throws Exception {
        ArCoreApk.getInstance().setAvailability(ArCoreApk.Availability.SUPPORTED_INSTALLED);
        host = new CordovaHost();
        host.exec("start", "[{\"showFeaturePoints\":false,\"rect\":{\"x\":0,\"y\":0,\"w\":64,\"h\":48},\"unitScale\":1}]");
        renderer = host.renderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 48);
    }

    @Test
    public void getCameraImageAnswersOnceWithTheNextFrameDrawnInTheFormatAsked() {
        String id = host.exec("getCameraImage", "[{\"format\":\"jpeg\"}]");
        // Nothing is answered before a frame is drawn.
        assertTrue(host.results(id).isEmpty());

        renderer.onDrawFrame(null);
        // The second frame must not answer again: the request is cleared once the first frame
        // answers it.
        renderer.onDrawFrame(null);
        PluginResult result = host.only(id);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

        byte[] image = Base64.decode(result.getStrMessage(), Base64.NO_WRAP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, enough for the type and size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        assertEquals(List.of("image/jpeg", 64, 48), List.of(options.outMimeType, options.outWidth, options.outHeight));
    }

    @Test
    public void getCameraImageInAnUnknownFormatAnswersAnError() {
        // "gif" names no Bitmap.CompressFormat, so the request fails at once instead of waiting
        // for a frame.
        PluginResult result = host.only(host.exec("getCameraImage", "[{\"format\":\"gif\"}]"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }
}
