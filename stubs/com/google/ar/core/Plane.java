/*
 * Stand-in for ARCore's Plane: ARCore is a device service that can't be had here. A test makes the
 * planes that the camera sees and hands them to Session.setPlanes.
 */
package com.google.ar.core;

public class Plane {
    /**
     * ARCore also has HORIZONTAL_DOWNWARD_FACING.
     */
    public enum Type { HORIZONTAL_UPWARD_FACING, VERTICAL }

    private final Type type;
    private final Pose centerPose;
    private final float extentX;
    private final float extentZ;

    /**
     * Public here; ARCore makes its planes itself.
     */
    public Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }

    public Pose getCenterPose() {
        return centerPose;
    }

    public float getExtentX() {
        return extentX;
    }

    public float getExtentZ() {
        return extentZ;
    }
}
