/*
 * Stand-in for ARCore's Pose: ARCore is a device service that can't be had here. A translation in
 * meters and a rotation quaternion in x, y, z, w order.
 */
package com.google.ar.core;

/**
 * Lacks ARCore's IDENTITY constant and its composing, inverting and point-transforming methods.
 */
public class Pose {
    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
        this.rotation = rotation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    public void getRotationQuaternion(float[] dest, int offset) {
        System.arraycopy(rotation, 0, dest, offset, 4);
    }

    /** The column-major matrix that rotates by the quaternion, then translates. */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                translation[0], translation[1], translation[2], 1 };
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
