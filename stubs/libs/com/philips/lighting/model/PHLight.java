// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHLight (SDK not served by any registry).
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {
    private final PHLightState lastKnownLightState = new PHLightState();

    public PHLight(String name, String identifier) {
        super(name, identifier);
    }

    public PHLightState getLastKnownLightState() { return lastKnownLightState; }
}
