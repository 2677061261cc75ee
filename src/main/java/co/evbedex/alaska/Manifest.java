/*
 * Defines one custom permission name as a string constant.
 */
package co.evbedex.alaska;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "co.evbedex.alaska.settings.permission.MAPS_RECEIVE";
    }
}
