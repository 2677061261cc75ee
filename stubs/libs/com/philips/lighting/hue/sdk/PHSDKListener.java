// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.sdk.PHSDKListener (SDK not served by any registry).
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public interface PHSDKListener {
    void onAccessPointsFound(List<PHAccessPoint> accessPoints);

    void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

    void onBridgeConnected(PHBridge bridge, String username);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onConnectionResumed(PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onError(int code, String message);

    void onParsingErrors(List<PHHueParsingError> parsingErrors);
}
