// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHBridgeResource (SDK not served by any registry).
package com.philips.lighting.model;

public class PHBridgeResource {
    private final String name;
    private final String identifier;

    public PHBridgeResource(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() { return name; }

    public String getIdentifier() { return identifier; }
}
