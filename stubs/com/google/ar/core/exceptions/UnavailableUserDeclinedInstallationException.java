/* Stand-in for ARCore's exception of this name: ARCore is a device service that can't be had here. */
package com.google.ar.core.exceptions;

/**
 * Extends Exception directly; ARCore's derives from UnavailableException.
 */
public class UnavailableUserDeclinedInstallationException extends Exception {
}
