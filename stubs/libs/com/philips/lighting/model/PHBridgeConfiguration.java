// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHBridgeConfiguration (SDK not served by any registry).
package com.philips.lighting.model;

public class PHBridgeConfiguration {
    private final String ipAddress;
    private final String bridgeID;

    public PHBridgeConfiguration(String ipAddress, String bridgeID) {
        this.ipAddress = ipAddress;
        this.bridgeID = bridgeID;
    }

    public String getIpAddress() { return ipAddress; }

    public String getBridgeID() { return bridgeID; }
}
