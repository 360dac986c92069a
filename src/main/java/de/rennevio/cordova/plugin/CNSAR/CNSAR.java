/*
 * Runs an ARCore session behind a transparent web view and streams its results to JavaScript.
 * execute dispatches actions. start parses options, stores the callback context, creates or
 * resumes the Session, then inserts a GLSurfaceView under the web view with this class as
 * renderer. On each GL frame onDrawFrame updates the session, draws the camera image and, if
 * enabled, the point cloud, then sends pose, projection, light and plane add/update/remove events
 * through that kept callback. Cordova onPause/onResume and stop pause and resume the session and
 * surface view together.
 */
package de.rennevio.cordova.plugin.CNSAR;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the plugin and the GL renderer. The GL callbacks run on the GLSurfaceView render
 * thread, while start, stop and resize do their work on the UI thread, so fields such as mSession
 * are read from both threads.
 */
public class CNSAR extends CordovaPlugin implements GLSurfaceView.Renderer {
    private static final String TAG = CNSAR.class.getSimpleName();

    private Session mSession;
    /**
     * Passed to ArCoreApk.requestInstall. True lets the first call prompt for installation; it is
     * cleared after INSTALL_REQUESTED so the retry from onResume does not prompt again.
     */
    private boolean mInstallRequested = true;
    private GLSurfaceView mSurfaceView;
    private DisplayRotationHelper mDisplayRotationHelper;
    private CameraFrameRenderer mCameraFrameRenderer = new CameraFrameRenderer();
    private PointCloudRenderer mPointCloudRenderer = new PointCloudRenderer();
    /**
     * Surface view bounds in device pixels, produced by rectFromJson. createSurfaceView reads it,
     * and start sets it before any view is created.
     */
    private Rect mViewRect;
    private boolean mRenderPoints = false;
    /**
     * Web view background colour before it was made transparent, restored by stop. It stays 0 when
     * the background was not a ColorDrawable.
     */
    private int mOldWebViewBackgroundColor = 0;
    /**
     * Set by start and cleared by stop. onResume only resumes or recreates the session when it is
     * true.
     */
    private boolean mWasStarted = false;

    /** Used to keep a reference to the CallbackContext once a session has been started */
    private CallbackContext mARSessionCallbackContext;

    /**
     * Display density that rectFromJson multiplies incoming coordinates by.
     */
    private float mCoordinateFactor = 1;
    private boolean mCoordinateFactorInitialized = false;

    /**
     * Multiplier applied to ARCore's metre-based positions, plane translations and sizes, and the
     * near/far clip distances, so JavaScript receives its own units. For example, 100 yields
     * centimetres.
     */
    private float mUnitScale = 1;
    
    /**
     * Planes from the previous frame, keyed by Plane.hashCode(). onDrawFrame compares each frame
     * against this map to find added and removed planes, then replaces it.
     */
    private HashMap<Integer,Plane> currentPlanes = new HashMap<>();

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Unknown actions return false so Cordova reports them as invalid. Known actions return
        // true and answer through the callback context, immediately or later.
        switch (action) {
            case "start":
                start(callbackContext, args);
                break;
            case "stop":
                stop(callbackContext);
                break;
            case "resize":
                resize(callbackContext, args);
                break;
            case "isAvailable":
                isAvailable(callbackContext);
                break;
            case "getCameraImage":
                getCameraImage(callbackContext, args);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // A null session means start never produced one, so there is nothing to pause.
        if (mSession != null) {
            mDisplayRotationHelper.onPause();
            mSurfaceView.onPause();
            mSession.pause();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // Without a prior start the plugin stays idle on resume, so the camera is not opened
        // unless AR was requested.
        if (!mWasStarted) {
            return;
        }

        try {
            // An existing session is resumed. Otherwise createSession runs, which also covers
            // returning from an ARCore install prompt.
            if (mSession != null) {
                mSession.resume();
            } else {
                createSession();
            }
        } catch (CameraNotAvailableException e) {
            // Clearing the session makes the check below skip view setup, and onDrawFrame then
            // only clears the screen.
            mSession = null;
        }

        if (mSession == null) {
            return;
        }

        if (mSurfaceView != null) {
            mSurfaceView.onResume();
            mDisplayRotationHelper.onResume();
        } else {
            createSurfaceView();
        }
    }

    /**
     * Converts a rect given in CSS pixels into device pixels by multiplying by display density.
     * Values are read with getInt, so fractional JSON numbers are truncated first. Example:
     * density 2.0 with x=10, y=20, w=100, h=50 gives left 20, top 40, right 220, bottom 140. A
     * missing key throws JSONException.
     */
    private Rect rectFromJson(JSONObject rectJson) throws JSONException {
        float x = rectJson.getInt("x");
        float y = rectJson.getInt("y");
        float w = rectJson.getInt("w");
        float h = rectJson.getInt("h");

        if (!this.mCoordinateFactorInitialized) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.mCoordinateFactor = displayMetrics.density;
        }

        int left        = Math.round(this.mCoordinateFactor * x);
        int top         = Math.round(this.mCoordinateFactor * y);
        // Right and bottom scale the far edges (x+w, y+h) directly rather than adding a rounded
        // width, so rounding happens once per edge.
        int right       = Math.round(this.mCoordinateFactor * (x + w));
        int bottom      = Math.round(this.mCoordinateFactor * (y + h));
        return new Rect(left, top, right, bottom);
    }

    /**
     * Builds the GL surface on the UI thread and adds it at index 0 of the web view's parent, so
     * it is drawn beneath the web view. The web view is made transparent so the surface shows
     * through. When a view already exists it returns at once; callers resume the existing view
     * instead.
     */
    private void createSurfaceView() {
        if (this.mSurfaceView != null) {
            return;
        }

        this.cordova.getActivity().runOnUiThread(() -> {
            mSurfaceView = new GLSurfaceView(cordova.getContext());
            mDisplayRotationHelper = new DisplayRotationHelper(cordova.getContext());
            mDisplayRotationHelper.onResume();

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(mViewRect.width(), mViewRect.height());
            layoutParams.leftMargin = mViewRect.left;
            layoutParams.topMargin = mViewRect.top;

            mSurfaceView.setLayoutParams(layoutParams);

            ViewGroup wvParentView = (ViewGroup) webView.getView().getParent();

            Drawable backgroundDrawable = webView.getView().getBackground();
            if (backgroundDrawable instanceof ColorDrawable) {
                mOldWebViewBackgroundColor = ((ColorDrawable) backgroundDrawable).getColor();
            }
            webView.getView().setBackgroundColor(Color.TRANSPARENT);

            wvParentView.addView(mSurfaceView, 0);

            // These EGL settings must come before setRenderer, which starts the render thread.
            // Preserving the context keeps GL textures and buffers across pause and resume.
            mSurfaceView.setPreserveEGLContextOnPause(true);
            mSurfaceView.setEGLContextClientVersion(2);
            // RGBA at 8 bits each, a 16-bit depth buffer and no stencil.
            mSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            mSurfaceView.setRenderer(this);
            mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            mSurfaceView.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Ensures ARCore is installed, creates and resumes the Session, then answers
     * mARSessionCallbackContext. Success sends OK with the callback kept open; a failure sends an
     * error message, which closes it. On INSTALL_REQUESTED it returns without answering, and the
     * activity resume that follows reaches onResume, which retries. mARSessionCallbackContext must
     * already be set, as start does before calling this.
     */
    private void createSession() {
        if (mSession != null) {
            return;
        }
        Exception exception = null;
        String message = null;
        try {
            switch (ArCoreApk.getInstance().requestInstall(this.cordova.getActivity(), mInstallRequested, ArCoreApk.InstallBehavior.REQUIRED, ArCoreApk.UserMessageType.FEATURE)) {
                case INSTALL_REQUESTED:
                    // Don't create a session right now, let onResume retry later
                    mInstallRequested = false;
                    return;
                case INSTALLED:
                    break;
            }
            mSession = new Session(this.cordova.getContext());
        } catch (UnavailableArcoreNotInstalledException | UnavailableUserDeclinedInstallationException e) {
            message = "Please install ARCore";
            exception = e;
        } catch (UnavailableApkTooOldException e) {
            message = "Please update ARCore";
            exception = e;
        } catch (UnavailableSdkTooOldException e) {
            message = "Please update this app";
            exception = e;
        } catch (UnavailableDeviceNotCompatibleException e) {
            message = "This device does not support AR";
            exception = e;
        } catch (Exception e) {
            message = "Failed to create AR session";
            exception = e;
        }

        PluginResult pluginResult = null;
        if (message != null) {
            Log.e(TAG, "Exception creating session", exception);
            pluginResult = new PluginResult(PluginResult.Status.ERROR, message);
        } else {
            pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
        }

        try {
            if (mSession != null) {
                // The session must be resumed before update() in onDrawFrame can produce frames.
                mSession.resume();
            }
        } catch (CameraNotAvailableException e) {
            mSession = null;
            pluginResult = new PluginResult(PluginResult.Status.ERROR, "Camera not available");
        }

        this.mARSessionCallbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Answers OK with true when ARCore reports support, and OK with false otherwise; it never
     * answers with an error status. While the result is transient, the check reruns every 200 ms
     * until a final answer arrives.
     */
    private void isAvailable(final CallbackContext callbackContext) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(cordova.getContext());

        if (availability.isTransient()) {
            // Continue to query availability at 200ms intervals.
            new Handler().postDelayed(() -> {
                isAvailable(callbackContext);
            }, 200);
        } else if (availability.isSupported()) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
            callbackContext.sendPluginResult(pluginResult);
        } else { // Unsupported or unknown.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Reads showFeaturePoints, rect and unitScale, then on the UI thread resumes or creates the
     * session and shows the surface view. The callback context becomes the event channel for
     * onDrawFrame, so each start replaces the channel used by an earlier one.
     */
    private void start(final CallbackContext callbackContext, final JSONArray args) {

        this.cordova.getActivity().runOnUiThread(() -> {
            this.mWasStarted = true;

            // On a JSON error the fields parsed before the failing key are applied and the rest
            // keep their previous values. A first start without a readable rect answers an error.
            try {
                JSONObject arg_object = args.getJSONObject(0);
                mRenderPoints = arg_object.getBoolean("showFeaturePoints");
                mViewRect = rectFromJson(arg_object.getJSONObject("rect"));
                mUnitScale = (float) arg_object.getDouble("unitScale");
            } catch(JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                if (mViewRect == null) {
                    this.mWasStarted = false;
                    callbackContext.error(e.getMessage());
                    return;
                }
            }


            // Stored before createSession, which reports its result through this field.
            this.mARSessionCallbackContext = callbackContext;
            try {
                if (mSession != null) {
                    mSession.resume();

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                    pluginResult.setKeepCallback(true);
                    this.mARSessionCallbackContext.sendPluginResult(pluginResult);
                } else {
                    createSession();
                }
            } catch (CameraNotAvailableException e) {
                mSession = null;
                this.mARSessionCallbackContext.error("Camera not available");
            }

            // On failure an error has already been sent, so no surface is created or resumed.
            if (this.mSession == null) {
                return;
            }

            if (mSurfaceView != null) {
                mSurfaceView.onResume();
                mDisplayRotationHelper.onResume();
                // stop restored the old background colour, so it is made transparent again here.
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
            } else {
                createSurfaceView();
            }

        });
    }

    /**
     * Pauses the session and rendering but keeps the Session and surface view in place for a later
     * start to resume. It answers success even when nothing was running.
     */
    private void stop(final CallbackContext callbackContext) {

        this.cordova.getActivity().runOnUiThread(() -> {
            mWasStarted = false;
            webView.getView().setBackgroundColor(mOldWebViewBackgroundColor);

            if (mSession != null) {
                mDisplayRotationHelper.onPause();
                mSurfaceView.onPause();
                mSession.pause();
            }

            callbackContext.success();
        });
    }

    /**
     * Moves and resizes the surface view to a new rect. Before the view exists the rect is not
     * stored. A JSON error leaves the view unchanged, and success is answered either way.
     */
    private void resize(final CallbackContext callbackContext, final JSONArray args) {

        this.cordova.getActivity().runOnUiThread(() -> {
            try {
                if (mSurfaceView != null) {
                    mViewRect = rectFromJson(args.getJSONObject(0).getJSONObject("rect"));
                    FrameLayout.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(mViewRect.width(), mViewRect.height());
                    layoutParams.leftMargin = mViewRect.left;
                    layoutParams.topMargin = mViewRect.top;

                    mSurfaceView.setLayoutParams(layoutParams);
                }
            } catch (JSONException e) {
                // ignore
            }

            callbackContext.success();
        });
    }

    /**
     * Reads the required format option and hands the request to the camera frame renderer, which
     * answers the callback. A missing format produces an error.
     */
    private void getCameraImage(final CallbackContext callbackContext, final JSONArray args) {
        if (this.mCameraFrameRenderer != null) {
            try {
                JSONObject options = args.getJSONObject(0);
                String format = options.getString("format");
                this.mCameraFrameRenderer.getCameraImage(callbackContext, format);
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the default background to red until the first frame is available.
        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
        mCameraFrameRenderer.createOnGLThread();
        // The point renderer's GL objects exist only if showFeaturePoints was set when the surface
        // was created; onDrawFrame checks the same flag before using them.
        if (mRenderPoints) {
            mPointCloudRenderer.createOnGLThread();
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Both helpers receive the new size before the viewport is set to cover the whole surface.
        mDisplayRotationHelper.onSurfaceChanged(width, height);
        mCameraFrameRenderer.onSurfaceChanged(width, height);

        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The screen is cleared every frame even without a session, so the clear colour shows
        // until camera frames arrive.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (mSession == null) {
            return;
        }

        // Called before update so any display change applies to the frame produced below.
        mDisplayRotationHelper.updateSessionIfNeeded(mSession);
        try {
            // get estimated state
            mSession.setCameraTextureName(mCameraFrameRenderer.getTextureId());
            Frame frame = mSession.update();
            Camera camera = frame.getCamera();

            // The camera image is drawn before the tracking check, so the preview keeps showing
            // while tracking is paused; no events are sent for such frames.
            mCameraFrameRenderer.draw(frame);

            if (camera.getTrackingState() == TrackingState.PAUSED) {
                return;
            }

            float[] projmtx = new float[16];
            // Near and far planes are 0.001 and 100 metres scaled by mUnitScale. With unitScale
            // 100 they become 0.1 and 10000, matching the scaled positions.
            camera.getProjectionMatrix(projmtx, 0, this.mUnitScale * 0.001f, this.mUnitScale * 100.0f);

            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            if (mRenderPoints) {
                PointCloud pointCloud = frame.acquirePointCloud();
                mPointCloudRenderer.update(pointCloud);
                mPointCloudRenderer.draw(viewmtx, projmtx);
                // The cloud is released every frame after use. update only copies data when ARCore
                // supplies a different object.
                pointCloud.release();
            }

            // write results back to the web view

            Pose pose = camera.getDisplayOrientedPose();
            LightEstimate light = frame.getLightEstimate();
            float lightIntensity = light.getPixelIntensity();
            // Translation is scaled to the caller's units. The quaternion below stays unscaled, in
            // x, y, z, w order.
            float[] position = new float[] { pose.tx() * this.mUnitScale, pose.ty()  * this.mUnitScale, pose.tz() * this.mUnitScale };
            float[] orientation = new float[4];
            pose.getRotationQuaternion(orientation, 0);

            JSONObject data = new JSONObject();
            data.put("projectionMatrix", this.floatArrayToJsonArray(projmtx));
            data.put("position", this.floatArrayToJsonArray(position));
            data.put("orientation", this.floatArrayToJsonArray(orientation));
            data.put("ambientIntensity", lightIntensity);
            this.sendData("frameUpdated", data);

            // This frame's planes are collected into a map with the same key scheme as
            // currentPlanes.
            Collection<Plane> trackable = mSession.getAllTrackables(Plane.class);
            if (trackable != null) {
                HashMap<Integer, Plane> updatePlanes = new HashMap<Integer, Plane>();
                for (Plane plane : trackable) {
                    updatePlanes.put(plane.hashCode(), plane);
                }

                // Every plane is sent only when this frame's map equals the previous one, meaning
                // the same keys mapped to equal Plane objects. Frames with any addition or removal
                // send only the add or remove events below.
                if(currentPlanes.equals(updatePlanes)) {
                    JSONObject planesList = new JSONObject();
                    planesList.put("planes", getPlanes(updatePlanes));
                    this.sendData("updatePlanes", planesList);
                }
                // A frame can both add and remove planes, so each kind of change is sent.
                if(! currentPlanes.keySet().containsAll(updatePlanes.keySet())) {
                    // New planes are those whose key is absent from the previous frame, and only
                    // these are serialised for addPlanes.
                    HashMap<Integer, Plane> newPlanes = new HashMap<>();
                    for (Map.Entry<Integer, Plane> p : updatePlanes.entrySet()) {
                        if(! currentPlanes.containsKey(p.getKey()) ) {
                            newPlanes.put(p.getKey(), p.getValue());
                        }
                    }
                    JSONObject planesList = new JSONObject();
                    planesList.put("planes", getPlanes(newPlanes));
                    this.sendData("addPlanes", planesList);
                }
                // Removed planes are reported by identifier alone, since they no longer appear
                // among the session's trackables.
                if(! updatePlanes.keySet().containsAll(currentPlanes.keySet())) {
                    JSONObject planesList = new JSONObject();
                    JSONArray removedPlanes = new JSONArray();
                    for (Map.Entry<Integer, Plane> p : currentPlanes.entrySet()) {
                        if(! updatePlanes.containsKey(p.getKey()) ) {
                            HashMap<String,Integer> removedPlane = new HashMap<>();
                            removedPlane.put("identifier", p.getKey());
                            removedPlanes.put(new JSONObject(removedPlane));
                        }
                    }
                    planesList.put("planes", removedPlanes);
                    this.sendData("removePlanes", planesList);
                }

                // Replacing the map after sending makes the next frame compare against this one.
                // On the first frame currentPlanes is empty, so every plane arrives through
                // addPlanes.
                currentPlanes = updatePlanes;

            }

        } catch (Throwable e) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", e);
        }
    }

    /**
     * Serialises each plane into a map holding: identifier (the hashCode key); alignment
     * ("vertical", or "horizontal" for any other type); a 4x4 model matrix from the centre pose;
     * the unscaled extent as [X, Z]; and four corner vertices.
     */
    private JSONArray getPlanes(HashMap<Integer, Plane> planeList) {
        ArrayList<HashMap<String, Object>> anchorList = new ArrayList<>();
        for (Map.Entry<Integer, Plane> p : planeList.entrySet()) {
            HashMap<String, Object> anchorData = new HashMap<>();
            anchorData.put("identifier", p.getKey());
            if(p.getValue().getType() == Plane.Type.VERTICAL) {
                anchorData.put("alignment", "vertical");
            } else {
                anchorData.put("alignment", "horizontal");
            }

            float[] matrix = new float[16];
            // toMatrix writes column-major order, so elements 12 to 14 hold the translation scaled
            // below, while rotation entries stay unscaled.
            p.getValue().getCenterPose().toMatrix(matrix, 0);

            // scale translation
            matrix[12] = matrix[12] * this.mUnitScale;
            matrix[13] = matrix[13] * this.mUnitScale;
            matrix[14] = matrix[14] * this.mUnitScale;


            anchorData.put("modelMatrix", matrix);
            anchorData.put("extent", new float[] { p.getValue().getExtentX(), p.getValue().getExtentZ() });

            // The vertices form a rectangle centred on the pose in the plane's local XZ plane,
            // with y = 0 and scaled by mUnitScale. Example: extentX 2, extentZ 1 and unitScale 1
            // give depth 2, width 1 and corners (±1, 0, ±0.5).
            float width = p.getValue().getExtentZ() * this.mUnitScale;
            float depth = p.getValue().getExtentX() * this.mUnitScale;
            float[] vertices = new float[] {
                    depth / 2, 0, width / 2,
                    - depth / 2, 0, width / 2,
                    - depth / 2, 0, - width / 2,
                    depth / 2, 0, - width / 2
            };
            anchorData.put("vertices", vertices);

            anchorList.add(anchorData);
        }

        return new JSONArray(anchorList);
    }

    /**
     * Wraps data as {type, data} and sends it as OK with the callback kept open, so JavaScript
     * receives a stream of typed events on the callback from start.
     */
    private void sendData(String type, JSONObject data) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("type", type);
            eventData.put("data", data);

            PluginResult result = new PluginResult(PluginResult.Status.OK, eventData);
            result.setKeepCallback(true);
            mARSessionCallbackContext.sendPluginResult(result);
        } catch(JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies values in order. A NaN or infinite value makes JSONArray.put throw, and onDrawFrame's
     * catch then skips the rest of that frame.
     */
    private JSONArray floatArrayToJsonArray(float[] m) throws JSONException {
        JSONArray result = new JSONArray();

        for(float i : m) {
            result.put(i);
        }
        return result;
    }

}
