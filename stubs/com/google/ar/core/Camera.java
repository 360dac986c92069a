/*
 * Stand-in for ARCore's Camera: ARCore is a device service that can't be had here. A fixed lens
 * whose projection takes the aspect of the display geometry given to the session; its display
 * oriented pose is the sensor's pose turned about its z axis by the display rotation.
 */
package com.google.ar.core;

import android.opengl.Matrix;

/**
 * Unlike ARCore's camera, whose projection comes from the device lens, this one always uses a
 * fixed 60 degree vertical field of view with the viewport's aspect.
 */
public class Camera {
    private static final float FIELD_OF_VIEW_Y_DEGREES = 60;

    private final TrackingState trackingState;
    private final Pose pose;
    private final int displayRotation;
    private final int viewportWidth;
    private final int viewportHeight;

    Camera(TrackingState trackingState, Pose pose, int displayRotation, int viewportWidth,
            int viewportHeight) {
        this.trackingState = trackingState;
        this.pose = pose;
        this.displayRotation = displayRotation;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getDisplayOrientedPose() {
        float[] q = new float[4];
        pose.getRotationQuaternion(q, 0);
        double half = Math.toRadians(45 * displayRotation);
        float s = (float) Math.sin(half);
        float c = (float) Math.cos(half);
        float[] turned = { q[0] * c + q[1] * s, q[1] * c - q[0] * s, q[3] * s + q[2] * c, q[3] * c - q[2] * s };
        return new Pose(new float[] { pose.tx(), pose.ty(), pose.tz() }, turned);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, FIELD_OF_VIEW_Y_DEGREES,
                (float) viewportWidth / viewportHeight, near, far);
    }

    /** The inverse of the display oriented pose. */
    public void getViewMatrix(float[] dest, int offset) {
        float[] model = new float[16];
        getDisplayOrientedPose().toMatrix(model, 0);
        Matrix.invertM(dest, offset, model, 0);
    }
}
