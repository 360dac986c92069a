/*
 * Builds a Robolectric activity whose content is a FrameLayout holding the web view, and mocks
 * CordovaWebView so every sendPluginResult is recorded by callback id. PluginManager starts with
 * the entries read from plugin.xml. Tests call actions through exec or execOnBridge, drive the
 * renderer themselves, and read back the results or the JSON events within them.
 */
package de.rennevio.cordova.plugin.CNSAR;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Xml;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ar.core.Session;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the Cordova app: an activity whose web view sits in a FrameLayout, and Cordova's
 * PluginManager with the plugin entries that plugin.xml registers.
 */
class CordovaHost {
    /**
     * setup takes the activity through create, start and resume, so the plugin gets a live
     * activity.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /** Like the system's web view, it takes view calls on the UI thread alone. */
    final WebView webView = new WebView(activity) {
        @Override
        public void setBackgroundColor(int color) {
            // Only setBackgroundColor is guarded, the call the tests need to see on the UI thread.
            if (Looper.myLooper() != getMainLooper()) {
                throw new IllegalStateException("A web view call off the UI thread");
            }
            super.setBackgroundColor(color);
        }
    };
    final FrameLayout webViewParent = new FrameLayout(activity);
    final PluginManager pluginManager;
    private final Map<String, List<PluginResult>> results = new HashMap<>();
    private int callbackCount;

    CordovaHost() throws Exception {
        // Camera availability is set on the Session class, not per object, so each host resets it
        // to true for the next test.
        Session.setCameraAvailable(true);
        webViewParent.addView(webView);
        activity.setContentView(webViewParent);

        CordovaWebView cordovaWebView = mock(CordovaWebView.class);
        when(cordovaWebView.getView()).thenReturn(webView);
        // sendPluginResult gets the result first and the callback id second; results are grouped
        // by id in arrival order.
        doAnswer(call -> results.computeIfAbsent(call.getArgument(1), id -> new ArrayList<>())
                .add(call.getArgument(0))).when(cordovaWebView).sendPluginResult(any(), anyString());

        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so tests must run from the directory that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(cordovaWebView, new CordovaInterfaceImpl(activity),
                config.getPluginEntries());
    }

    /** Calls the action as cordova.exec does; returns the id of the callback it answers. */
    String exec(String action, String jsonArgs) {
        // Ids run CNSAR0, CNSAR1 and so on for each host.
        String callbackId = "CNSAR" + callbackCount++;
        pluginManager.exec("CNSAR", action, callbackId, jsonArgs);
        return callbackId;
    }

    /**
     * Calls the action from another thread, as Cordova's JavaScript bridge does, then runs what
     * it posted to the UI thread.
     */
    String execOnBridge(String action, String jsonArgs) throws InterruptedException {
        String[] callbackId = new String[1];
        // A one-slot array lets the lambda hand the id back; join waits until exec returns before
        // the UI looper is run.
        Thread bridge = new Thread(() -> callbackId[0] = exec(action, jsonArgs));
        bridge.start();
        bridge.join();
        shadowOf(getMainLooper()).idle();
        return callbackId[0];
    }

    List<PluginResult> results(String callbackId) {
        // An unknown id yields a new empty list that is not stored.
        return results.getOrDefault(callbackId, new ArrayList<>());
    }

    /** The one result the callback got; fails if it got none or more. */
    PluginResult only(String callbackId) {
        List<PluginResult> answers = results(callbackId);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** The plugin as the GLSurfaceView's render thread sees it. */
    GLSurfaceView.Renderer renderer() {
        return (GLSurfaceView.Renderer) pluginManager.getPlugin("CNSAR");
    }

    GLSurfaceView glView() {
        // Valid only once the GL view is in the parent at index 0, behind the web view; before
        // start, child 0 is the web view and the cast throws ClassCastException.
        return (GLSurfaceView) webViewParent.getChildAt(0);
    }

    /** The data of each event of that type sent on the callback. */
    List<JSONObject> events(String callbackId, String type) throws JSONException {
        List<JSONObject> data = new ArrayList<>();
        for (PluginResult result : results(callbackId)) {
            // Non-JSON results such as plain success answers are skipped; each event is an object
            // with a type and its data.
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                JSONObject event = new JSONObject(result.getMessage());
                if (event.getString("type").equals(type)) {
                    data.add(event.getJSONObject("data"));
                }
            }
        }
        return data;
    }
}
