/* Stand-in for ARCore's LightEstimate: ARCore is a device service that can't be had here. */
package com.google.ar.core;

/**
 * Has no getState, unlike ARCore's estimate.
 */
public class LightEstimate {
    private final float pixelIntensity;

    LightEstimate(float pixelIntensity) {
        this.pixelIntensity = pixelIntensity;
    }

    public float getPixelIntensity() {
        return pixelIntensity;
    }
}
