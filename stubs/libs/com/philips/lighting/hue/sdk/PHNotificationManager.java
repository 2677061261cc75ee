// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.sdk.PHNotificationManager (SDK not served by any registry).
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHNotificationManager {
    final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    public void registerSDKListener(PHSDKListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterSDKListener(PHSDKListener listener) {
        listeners.remove(listener);
    }
}
