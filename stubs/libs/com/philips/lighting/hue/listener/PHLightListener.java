// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.listener.PHLightListener (SDK not served by any registry).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

public interface PHLightListener {
    void onReceivingLights(List<PHBridgeResource> lights);

    void onReceivingLightDetails(PHLight light);

    void onStateUpdate(Map<String, String> successes, List<PHHueError> errors);

    void onSearchComplete();

    void onSuccess();

    void onError(int code, String message);
}
