/*
 * Stand-in for ARCore's PointCloud: ARCore is a device service that can't be had here. Four floats
 * a point (x, y, z, confidence); its points can't be read once it is released.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;

/**
 * Has no ids or timestamp, unlike ARCore's.
 */
public class PointCloud {
    private final float[] points;
    private boolean released;

    PointCloud(float[] points) {
        this.points = points;
    }

    public FloatBuffer getPoints() {
        if (released) {
            throw new IllegalStateException("The point cloud was released");
        }
        return FloatBuffer.wrap(points);
    }

    public void release() {
        released = true;
    }
}
