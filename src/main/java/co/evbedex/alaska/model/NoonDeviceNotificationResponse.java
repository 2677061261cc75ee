package co.evbedex.alaska.model;

/**
 * Reply to the push-notification register and deregister calls. No field is read.
 */
public class NoonDeviceNotificationResponse {

    /**
     * No args constructor for use in serialization
     */
    public NoonDeviceNotificationResponse() {
    }

}
