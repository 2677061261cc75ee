// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHBridgeResourcesCache (SDK not served by any
// registry). Reads the lights from the bridge device, so the cache is always current.
package com.philips.lighting.model;

import com.philips.lighting.standin.HueBridgeDevice;

import java.util.List;

public class PHBridgeResourcesCache {
    private final HueBridgeDevice device;
    private final PHBridgeConfiguration configuration;

    PHBridgeResourcesCache(HueBridgeDevice device) {
        this.device = device;
        this.configuration = new PHBridgeConfiguration(device.ipAddress, device.bridgeId);
    }

    public PHBridgeConfiguration getBridgeConfiguration() { return configuration; }

    public List<PHLight> getAllLights() { return device.getLights(); }
}
