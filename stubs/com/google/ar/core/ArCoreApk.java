/*
 * Stand-in for ARCore's ArCoreApk: ARCore is a device service that can't be had here. What the
 * device offers is set by a test through setAvailability; an install the user asks for counts as
 * done at once.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {
    /**
     * ARCore's Availability also has UNKNOWN_ERROR, UNKNOWN_TIMED_OUT and SUPPORTED_APK_TOO_OLD,
     * which this stub leaves out.
     */
    public enum Availability {
        UNKNOWN_CHECKING, UNSUPPORTED_DEVICE_NOT_CAPABLE, SUPPORTED_NOT_INSTALLED, SUPPORTED_INSTALLED;

        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isSupported() {
            return this == SUPPORTED_NOT_INSTALLED || this == SUPPORTED_INSTALLED;
        }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public enum InstallBehavior { REQUIRED }

    public enum UserMessageType { FEATURE }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private Availability availability = Availability.SUPPORTED_INSTALLED;

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    /**
     * Ignores the context and returns the value last set, where ARCore checks the device and its
     * installed service.
     */
    public Availability checkAvailability(Context context) {
        return availability;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall,
            InstallBehavior installBehavior, UserMessageType messageType)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        if (availability == Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            throw new UnavailableDeviceNotCompatibleException();
        }
        if (availability == Availability.SUPPORTED_INSTALLED) {
            return InstallStatus.INSTALLED;
        }
        if (!userRequestedInstall) {
            throw new UnavailableUserDeclinedInstallationException();
        }
        availability = Availability.SUPPORTED_INSTALLED;
        return InstallStatus.INSTALL_REQUESTED;
    }
}
