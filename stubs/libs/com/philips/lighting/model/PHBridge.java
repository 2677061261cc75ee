// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHBridge (SDK not served by any registry):
// a connection to the bridge device with an authorised user.
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.standin.HueBridgeDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PHBridge {
    private final HueBridgeDevice device;
    private final PHBridgeResourcesCache cache;

    public PHBridge(HueBridgeDevice device) {
        this.device = device;
        this.cache = new PHBridgeResourcesCache(device);
    }

    public PHBridgeResourcesCache getResourceCache() { return cache; }

    /**
     * In this stub the state is applied and the listener is called before this method returns. The
     * Hue SDK sends the update to the bridge asynchronously.
     */
    public void updateLightState(PHLight light, PHLightState lightState, PHLightListener listener) {
        Map<String, String> successes = new HashMap<>();
        List<PHHueError> errors = new ArrayList<>();
        String path = "/lights/" + light.getIdentifier() + "/state/";
        if (device.setLightState(light.getIdentifier(), lightState)) {
            if (lightState.isOn() != null) successes.put(path + "on", String.valueOf(lightState.isOn()));
            if (lightState.getBrightness() != null) successes.put(path + "bri", String.valueOf(lightState.getBrightness()));
            if (lightState.getTransitionTime() != null) successes.put(path + "transitiontime", String.valueOf(lightState.getTransitionTime()));
        } else {
            errors.add(new PHHueError(3, "resource, /lights/" + light.getIdentifier() + ", not available"));
        }
        if (listener != null) {
            listener.onStateUpdate(successes, errors);
            if (errors.isEmpty()) listener.onSuccess(); else listener.onError(3, errors.get(0).getMessage());
        }
    }
}
