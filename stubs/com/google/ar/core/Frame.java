/* Stand-in for ARCore's Frame: ARCore is a device service that can't be had here. */
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Frame {
    private final Camera camera;
    private final boolean displayGeometryChanged;
    private final int displayRotation;
    private final float[] points;
    private final float pixelIntensity;

    Frame(Camera camera, boolean displayGeometryChanged, int displayRotation, float[] points,
            float pixelIntensity) {
        this.camera = camera;
        this.displayGeometryChanged = displayGeometryChanged;
        this.displayRotation = displayRotation;
        this.points = points;
        this.pixelIntensity = pixelIntensity;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    public PointCloud acquirePointCloud() {
        return new PointCloud(points);
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate(pixelIntensity);
    }

    /** Turns each u, v pair about the image center by a quarter turn a step of display rotation. */
    public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
        // ARCore also adjusts for the crop of the camera image; this stub only turns the
        // coordinates.
        for (int i = 0; i + 1 < uvCoords.limit(); i += 2) {
            float u = uvCoords.get(i);
            float v = uvCoords.get(i + 1);
            for (int turn = 0; turn < displayRotation; turn++) {
                float turned = 1 - v;
                v = u;
                u = turned;
            }
            outUvCoords.put(i, u);
            outUvCoords.put(i + 1, v);
        }
    }
}
