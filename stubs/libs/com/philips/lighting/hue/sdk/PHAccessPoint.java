// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.sdk.PHAccessPoint (SDK not served by any registry):
// the address of a bridge and the user to connect with. Two access points are equal when their IPs are.
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {
    private String ipAddress;
    private String username;
    private String bridgeId;

    public String getIpAddress() { return ipAddress; }

    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getBridgeId() { return bridgeId; }

    public void setBridgeId(String bridgeId) { this.bridgeId = bridgeId; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PHAccessPoint && ipAddress != null && ipAddress.equals(((PHAccessPoint) o).ipAddress);
    }

    @Override
    public int hashCode() { return ipAddress == null ? 0 : ipAddress.hashCode(); }
}
