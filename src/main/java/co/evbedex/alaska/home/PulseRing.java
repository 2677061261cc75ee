package co.evbedex.alaska.home;

import android.graphics.drawable.Drawable;

/**
 * A ring that pulses with a room's lights: on is shown full, off is hidden.
 */
public interface PulseRing {

    boolean isLightsOn();

    void setLightsOn(boolean lightsOn, boolean smoothTransition);

    void setLightsOn(boolean lightsOn);

    void setModified(boolean isModified);

    /** Shows the stored state without animation. */
    void update();

    void setImageDrawable(Drawable drawable);

    void pulseOff();

    void pulseOffAnimate();

    void pulseOnAnimate();

    void pulseOn();
}
