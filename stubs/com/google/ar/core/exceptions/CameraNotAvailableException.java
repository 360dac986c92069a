package com.google.ar.core.exceptions;

/** Stand-in for ARCore's exception of this name: ARCore is a device service that can't be had here. */
public class CameraNotAvailableException extends Exception {
}
