/*
 * Each test builds a fresh CordovaHost with a white web view, a tracking camera and no planes. It
 * runs actions through exec and checks each callback's results, the GL view's layout and the web
 * view's background. At the xhdpi qualifier one CSS pixel is two device pixels, so every rect
 * asserted is twice the one sent.
 */
package de.rennevio.cordova.plugin.CNSAR;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Surface;
import android.widget.FrameLayout;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.ArCoreApk.Availability;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.time.Duration;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Session, view and lifecycle jobs, through PluginManager as the app joins the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class CNSARTest {
    /**
     * Rect 10, 20, 100 by 50 gives margins 20 and 40 and a 200 by 100 view at density 2.
     */
    private static final String START =
            "[{\"showFeaturePoints\":false,\"rect\":{\"x\":10,\"y\":20,\"w\":100,\"h\":50},\"unitScale\":1}]";

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        ArCoreApk.getInstance().setAvailability(Availability.SUPPORTED_INSTALLED);
        Session.setCamera(TrackingState.TRACKING, new Pose(new float[3], new float[] {0, 0, 0, 1}), 1);
        Session.setPlanes();
        host = new CordovaHost();
        // A known colour lets stop's restore be told apart from the transparent background start
        // sets.
        host.webView.setBackground(new ColorDrawable(Color.WHITE));
    }

    private static void assertOk(PluginResult result, boolean keepCallback) {
        // PluginResult reports its status as an int, hence the ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(keepCallback, result.getKeepCallback());
    }

    private static void assertError(PluginResult result, String message) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private void assertViewRect(int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) host.glView().getLayoutParams();
        assertEquals(List.of(left, top, width, height),
                List.of(params.leftMargin, params.topMargin, params.width, params.height));
    }

    private void createSurface(int width, int height) {
        host.renderer().onSurfaceCreated(null, null);
        host.renderer().onSurfaceChanged(null, width, height);
    }

    private int drawFrame(String startId) throws Exception {
        // Returns how many frame events the start callback has had so far, so a frame that sent
        // nothing leaves the count unchanged.
        host.renderer().onDrawFrame(null);
        return host.events(startId, "frameUpdated").size();
    }

    @Test
    public void isAvailableAnswersWhetherTheDeviceSupportsAr() {
        // The boolean answer arrives as the message text "true" or "false".
        assertEquals("true", host.only(host.exec("isAvailable", "[]")).getMessage());
        ArCoreApk.getInstance().setAvailability(Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);
        assertEquals("false", host.only(host.exec("isAvailable", "[]")).getMessage());
    }

    @Test
    public void isAvailableAsksAgainEvery200MsWhileTheAnswerIsTransient() {
        ArCoreApk.getInstance().setAvailability(Availability.UNKNOWN_CHECKING);
        String id = host.exec("isAvailable", "[]");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(host.results(id).isEmpty());

        ArCoreApk.getInstance().setAvailability(Availability.SUPPORTED_NOT_INSTALLED);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(199));
        assertTrue(host.results(id).isEmpty());
        // The poll 200 ms after the first sees SUPPORTED_NOT_INSTALLED and answers true, since a
        // device that merely lacks the install counts as supported.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("true", host.only(id).getMessage());
    }

    @Test
    public void startPutsTheGlViewBehindTheTransparentWebViewAndKeepsTheCallback() {
        assertOk(host.only(host.exec("start", START)), true);
        assertViewRect(20, 40, 200, 100);
        assertEquals(Color.TRANSPARENT, shadowOf(host.webView).getBackgroundColor());
    }

    @Test
    public void startOnAnUnsupportedDeviceAnswersAnError() {
        ArCoreApk.getInstance().setAvailability(Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE);
        assertError(host.only(host.exec("start", START)), "This device does not support AR");
        // The parent still holds only the web view, so no GL view was added.
        assertEquals(1, host.webViewParent.getChildCount());
    }

    @Test
    public void aFirstStartWithoutARectAnswersAnErrorAndStartsNothing() {
        // A start argument without showFeaturePoints fails on reading that key; the later resume
        // must not start a session or add a view either.
        assertError(host.only(host.exec("start", "[{\"unitScale\":1}]")), "No value for showFeaturePoints");
        assertEquals(1, host.webViewParent.getChildCount());
        host.pluginManager.onResume(false);
        assertEquals(1, host.webViewParent.getChildCount());
    }

    @Test
    public void startAnswersAnErrorWhileAnotherAppHoldsTheCamera() {
        Session.setCameraAvailable(false);
        assertError(host.only(host.exec("start", START)), "Camera not available");

        Session.setCameraAvailable(true);
        host.exec("start", START);
        host.exec("stop", "[]");
        // Making the camera unavailable after a stop shows the check runs on every start, not only
        // the first.
        Session.setCameraAvailable(false);
        assertError(host.only(host.exec("start", START)), "Camera not available");
    }

    @Test
    public void startWithoutArcoreAnswersOnceTheAppResumesFromTheInstall() {
        ArCoreApk.getInstance().setAvailability(Availability.SUPPORTED_NOT_INSTALLED);
        String id = host.exec("start", START);
        // No answer yet; start answers on the app resume that follows the install request.
        assertTrue(host.results(id).isEmpty());

        host.pluginManager.onResume(false);
        assertOk(host.only(id), true);
        assertViewRect(20, 40, 200, 100);
    }

    @Test
    public void stopRestoresTheWebViewBackgroundAndAnswersSuccess() throws Exception {
        host.exec("start", START);
        // Stop arrives off the UI thread here, and the host's web view throws on such calls, so
        // this also shows the background is restored on the UI thread; the callback is not kept.
        assertOk(host.only(host.execOnBridge("stop", "[]")), false);
        assertEquals(Color.WHITE, shadowOf(host.webView).getBackgroundColor());
    }

    @Test
    public void resizeMovesTheGlViewAndAlwaysAnswersSuccess() {
        String rect = "[{\"rect\":{\"x\":1,\"y\":2,\"w\":30,\"h\":40}}]";
        // Resize before any start still answers success, with no view to move.
        assertOk(host.only(host.exec("resize", rect)), false);

        host.exec("start", START);
        assertOk(host.only(host.exec("resize", rect)), false);
        assertViewRect(2, 4, 60, 80);

        // An argument without rect leaves the view where it was.
        assertOk(host.only(host.exec("resize", "[{}]")), false);
        assertViewRect(2, 4, 60, 80);
    }

    @Test
    public void appPauseAndResumeReachTheSessionOnlyWhileStarted() throws Exception {
        String startId = host.exec("start", START);
        createSurface(100, 100);
        assertEquals(1, drawFrame(startId));

        host.pluginManager.onPause(false);
        // While paused a frame sends nothing; after resume it does again.
        assertEquals(1, drawFrame(startId));
        host.pluginManager.onResume(false);
        assertEquals(2, drawFrame(startId));

        host.exec("stop", "[]");
        // After stop, an app resume does not bring the session back.
        host.pluginManager.onResume(false);
        assertEquals(2, drawFrame(startId));
    }

    @Test
    public void surfaceAndDisplayChangesReachTheSessionBeforeTheNextFrame() throws Exception {
        String startId = host.exec("start", START);
        createSurface(300, 600);
        drawFrame(startId);
        JSONArray projection = host.events(startId, "frameUpdated").get(0).getJSONArray("projectionMatrix");
        // m[5]/m[0] of a perspective matrix is the aspect ratio, width over height, here 300/600 =
        // 0.5.
        assertEquals(0.5, projection.getDouble(5) / projection.getDouble(0), 1e-6);

        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Running the looper delivers the display change to the listener before the next frame.
        shadowOf(getMainLooper()).idle();
        drawFrame(startId);
        JSONArray orientation = host.events(startId, "frameUpdated").get(1).getJSONArray("orientation");
        float half = (float) Math.sqrt(0.5);
        // (0, 0, √½, √½) is a 90° turn about z, the display rotation applied to the identity
        // camera pose.
        assertEquals(List.of(0.0, 0.0, (double) half, (double) half), List.of(orientation.getDouble(0),
                orientation.getDouble(1), orientation.getDouble(2), orientation.getDouble(3)));
    }
}
