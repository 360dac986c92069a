/*
 * Stand-in for ARCore's Session: ARCore is a device service that can't be had here. It has no
 * camera: what the camera sees is set by a test through the static setters, and each update()
 * makes a frame of it.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Session {
    private static TrackingState trackingState = TrackingState.TRACKING;
    private static Pose cameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1});
    private static float pixelIntensity;
    private static float[] points = new float[0];
    private static List<Plane> planes = new ArrayList<>();
    private static boolean cameraAvailable = true;

    private boolean paused = true;
    private boolean displayGeometryChanged;
    private int displayRotation;
    private int viewportWidth;
    private int viewportHeight;

    public Session(Context context) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException,
            UnavailableDeviceNotCompatibleException {
        switch (ArCoreApk.getInstance().checkAvailability(context)) {
            case SUPPORTED_INSTALLED:
                return;
            case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                throw new UnavailableDeviceNotCompatibleException();
            // Every other availability, an outdated ARCore included, gives not-installed here,
            // while ARCore throws UnavailableApkTooOldException when its APK is too old.
            default:
                throw new UnavailableArcoreNotInstalledException();
        }
    }

    public static void setCamera(TrackingState state, Pose pose, float lightPixelIntensity) {
        trackingState = state;
        cameraPose = pose;
        pixelIntensity = lightPixelIntensity;
    }

    /** Four floats a point: x, y, z, confidence. */
    public static void setPoints(float... xyzc) {
        points = xyzc;
    }

    /** The planes seen from now on; the same objects stay trackables while they are given. */
    public static void setPlanes(Plane... seen) {
        planes = new ArrayList<>(Arrays.asList(seen));
    }

    /** False while another app holds the camera: resume() then fails. */
    public static void setCameraAvailable(boolean available) {
        cameraAvailable = available;
    }

    public void resume() throws CameraNotAvailableException {
        if (!cameraAvailable) {
            throw new CameraNotAvailableException();
        }
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void setCameraTextureName(int textureId) {
        // No camera writes into the texture.
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        displayRotation = rotation;
        viewportWidth = widthPx;
        viewportHeight = heightPx;
        displayGeometryChanged = true;
    }

    public Frame update() throws CameraNotAvailableException {
        if (paused) {
            // ARCore throws SessionPausedException here; this stub throws IllegalStateException.
            throw new IllegalStateException("The session is paused");
        }
        Camera camera = new Camera(trackingState, cameraPose, displayRotation, viewportWidth,
                viewportHeight);
        Frame frame = new Frame(camera, displayGeometryChanged, displayRotation, points, pixelIntensity);
        displayGeometryChanged = false;
        return frame;
    }

    /**
     * Only planes are ever returned, while ARCore also returns points and other trackables.
     */
    public <T> Collection<T> getAllTrackables(Class<T> filterType) {
        List<T> found = new ArrayList<>();
        for (Plane plane : planes) {
            if (filterType.isInstance(plane)) {
                found.add(filterType.cast(plane));
            }
        }
        return found;
    }
}
