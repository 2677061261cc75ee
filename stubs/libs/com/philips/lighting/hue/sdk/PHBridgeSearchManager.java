// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.sdk.PHBridgeSearchManager (SDK not served by any
// registry). Every way of searching finds the bridge on the network (HueBridgeDevice.onNetwork), if there is one.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.standin.HueBridgeDevice;

import java.util.ArrayList;
import java.util.List;

public class PHBridgeSearchManager {
    /** Error code of a search that found no bridge. */
    public static final int BRIDGE_NOT_FOUND = 1157;

    private final PHHueSDK sdk;

    PHBridgeSearchManager(PHHueSDK sdk) { this.sdk = sdk; }

    public void search(boolean isUpnpSearch, boolean isPortalSearch) {
        search(isUpnpSearch, isPortalSearch, false);
    }

    public void search(boolean isUpnpSearch, boolean isPortalSearch, boolean isIpScan) {
        HueBridgeDevice device = HueBridgeDevice.onNetwork;
        if (device == null || !(isUpnpSearch || isPortalSearch || isIpScan)) {
            for (PHSDKListener l : sdk.getNotificationManager().listeners) l.onError(BRIDGE_NOT_FOUND, "No bridge found");
            return;
        }
        PHAccessPoint accessPoint = new PHAccessPoint();
        accessPoint.setIpAddress(device.ipAddress);
        accessPoint.setBridgeId(device.bridgeId);
        List<PHAccessPoint> found = new ArrayList<>();
        found.add(accessPoint);
        for (PHSDKListener l : sdk.getNotificationManager().listeners) l.onAccessPointsFound(new ArrayList<>(found));
    }
}
