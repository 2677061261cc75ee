// Stand-in for a Philips Hue bridge on the home network (the device behind the Hue SDK stand-in):
// one bridge that a search finds, that authorises a user by push-link, and whose lights keep the
// state the app sets.
package com.philips.lighting.standin;

import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class HueBridgeDevice {

    /** The bridge on the network; null means no bridge is reachable. */
    public static HueBridgeDevice onNetwork = new HueBridgeDevice("192.168.1.2", "001788FFFE000001", 3);

    public final String ipAddress;
    public final String bridgeId;
    private final List<PHLight> lights = new ArrayList<>();
    private final Set<String> whitelist = new HashSet<>();

    public HueBridgeDevice(String ipAddress, String bridgeId, int lightCount) {
        this.ipAddress = ipAddress;
        this.bridgeId = bridgeId;
        for (int i = 1; i <= lightCount; i++) {
            PHLight light = new PHLight("Hue light " + i, String.valueOf(i));
            light.getLastKnownLightState().setOn(false);
            light.getLastKnownLightState().setBrightness(254);
            lights.add(light);
        }
    }

    public synchronized boolean isAuthorised(String username) {
        return username != null && whitelist.contains(username);
    }

    /** The link button is pressed: a new user is whitelisted and its name returned. */
    public synchronized String pushLink() {
        String username = UUID.randomUUID().toString().replace("-", "");
        whitelist.add(username);
        return username;
    }

    public synchronized List<PHLight> getLights() {
        return new ArrayList<>(lights);
    }

    /** Applies the fields set in {@code update} to the light; returns false for an unknown light. */
    public synchronized boolean setLightState(String identifier, PHLightState update) {
        for (PHLight light : lights) {
            if (light.getIdentifier().equals(identifier)) {
                PHLightState state = light.getLastKnownLightState();
                if (update.isOn() != null) state.setOn(update.isOn());
                if (update.getBrightness() != null) state.setBrightness(update.getBrightness());
                if (update.getTransitionTime() != null) state.setTransitionTime(update.getTransitionTime());
                return true;
            }
        }
        return false;
    }
}
