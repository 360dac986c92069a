/* Stand-in for ARCore's TrackingState: ARCore is a device service that can't be had here. */
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
