// Stand-in for the Philips Hue SDK's com.philips.lighting.model.PHLightState (SDK not served by any registry).
// A field left null is not changed when the state is sent to a light.
package com.philips.lighting.model;

public class PHLightState {
    private Boolean on;
    private Integer brightness;
    private Integer transitionTime;

    public Boolean isOn() { return on; }

    public void setOn(Boolean on) { this.on = on; }

    public Integer getBrightness() { return brightness; }

    public void setBrightness(Integer brightness) { this.brightness = brightness; }

    public Integer getTransitionTime() { return transitionTime; }

    public void setTransitionTime(Integer transitionTime) { this.transitionTime = transitionTime; }
}
