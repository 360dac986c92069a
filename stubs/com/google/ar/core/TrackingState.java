package com.google.ar.core;

/** Stand-in for ARCore's TrackingState: ARCore is a device service that can't be had here. */
public enum TrackingState { TRACKING, PAUSED, STOPPED }
