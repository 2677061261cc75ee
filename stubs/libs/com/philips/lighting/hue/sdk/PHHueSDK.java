// Stand-in for the Philips Hue SDK's com.philips.lighting.hue.sdk.PHHueSDK (SDK not served by any registry).
// It talks to the bridge device stand-in (com.philips.lighting.standin.HueBridgeDevice); listeners are called on
// the caller's thread.
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.standin.HueBridgeDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PHHueSDK {
    /** Error code when the bridge at an access point does not answer. */
    public static final int BRIDGE_NOT_RESPONDING = 46;
    /** Error code when push-link authentication fails. */
    public static final int PUSHLINK_AUTHENTICATION_FAILED = 1158;

    private static PHHueSDK instance;

    private final PHNotificationManager notificationManager = new PHNotificationManager();
    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager(this);
    private final List<PHAccessPoint> accessPointsFound = new ArrayList<>();
    private final List<PHAccessPoint> disconnectedAccessPoints = new ArrayList<>();
    private final Map<String, Long> lastHeartbeat = new HashMap<>();
    private final Map<String, PHBridge> connected = new HashMap<>();
    private final Set<PHBridge> heartbeats = new HashSet<>();
    private PHBridge selectedBridge;
    private String appName;
    private String deviceName;

    public static synchronized PHHueSDK create() {
        if (instance == null) instance = new PHHueSDK();
        return instance;
    }

    public static synchronized PHHueSDK getInstance() { return create(); }

    public void setAppName(String appName) { this.appName = appName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public PHNotificationManager getNotificationManager() { return notificationManager; }

    /** Service 1 is the bridge search manager. */
    public Object getSDKService(byte service) { return service == 1 ? searchManager : null; }

    public List<PHAccessPoint> getAccessPointsFound() { return accessPointsFound; }

    public List<PHAccessPoint> getDisconnectedAccessPoint() { return disconnectedAccessPoints; }

    public Map<String, Long> getLastHeartbeat() { return lastHeartbeat; }

    public PHBridge getSelectedBridge() { return selectedBridge; }

    public void setSelectedBridge(PHBridge bridge) { selectedBridge = bridge; }

    public boolean isAccessPointConnected(PHAccessPoint accessPoint) {
        return connected.containsKey(accessPoint.getIpAddress());
    }

    public void connect(PHAccessPoint accessPoint) {
        HueBridgeDevice device = reachable(accessPoint);
        if (device == null) {
            for (PHSDKListener l : notificationManager.listeners) l.onError(BRIDGE_NOT_RESPONDING, "Bridge not responding");
        } else if (!device.isAuthorised(accessPoint.getUsername())) {
            for (PHSDKListener l : notificationManager.listeners) l.onAuthenticationRequired(accessPoint);
        } else {
            PHBridge bridge = new PHBridge(device);
            connected.put(device.ipAddress, bridge);
            for (PHSDKListener l : notificationManager.listeners) l.onBridgeConnected(bridge, accessPoint.getUsername());
        }
    }

    /** The user presses the bridge's link button: the bridge whitelists a new user, which then connects. */
    public void startPushlinkAuthentication(PHAccessPoint accessPoint) {
        HueBridgeDevice device = reachable(accessPoint);
        if (device == null) {
            for (PHSDKListener l : notificationManager.listeners) l.onError(PUSHLINK_AUTHENTICATION_FAILED, "Authentication failed");
            return;
        }
        accessPoint.setUsername(device.pushLink());
        connect(accessPoint);
    }

    public void disconnect(PHBridge bridge) {
        connected.values().remove(bridge);
        heartbeats.remove(bridge);
        if (selectedBridge == bridge) selectedBridge = null;
    }

    /**
     * This stub ignores the interval and never polls the bridge, so onCacheUpdated and
     * onConnectionLost are never called and the last-heartbeat map stays empty. The Hue SDK's
     * heartbeat polls the bridge at this interval and reports changes to the listeners.
     */
    public void enableHeartbeat(PHBridge bridge, long intervalMillis) { heartbeats.add(bridge); }

    public void disableHeartbeat(PHBridge bridge) { heartbeats.remove(bridge); }

    public void disableAllHeartbeat() { heartbeats.clear(); }

    private static HueBridgeDevice reachable(PHAccessPoint accessPoint) {
        HueBridgeDevice device = HueBridgeDevice.onNetwork;
        return device != null && device.ipAddress.equals(accessPoint.getIpAddress()) ? device : null;
    }
}
