package co.evbedex.alaska.utils;

import android.content.Context;

import co.evbedex.alaska.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/*
    a convenient class to provide variables/functions for subspaces
 */
public class SubspaceUtils {

    /**
     * a utility class; not meant to be instantiated.
     */
    private SubspaceUtils() {}

    /**
     * Areas are the pre-defined subspaces.
     */
    public enum Area {
        LIVING(R.string.living_area, "living"),
        KITCHEN(R.string.kitchen_area, "kitchen"),
        DINING(R.string.dining_area, "dining"),
        /**
         * SLEEPING's type string is "bedroom", not its constant name.
         */
        SLEEPING(R.string.sleeping_area, "bedroom"),
        OFFICE(R.string.office_area, "office"),
        CUSTOM(0, "custom");

        private int mDisplayNameId;
        private String mSubspaceType;

        Area(int displayNameId, String subspaceType) {
            mDisplayNameId = displayNameId;
            mSubspaceType = subspaceType;
        }

        public int getDisplayNameId() {
            return mDisplayNameId;
        }

        public String getType() {
            return mSubspaceType;
        }

        /**
         * Returns the Area whose display name matches the given string, ignoring case, or CUSTOM.
         */
        public static Area getArea(Context context, String areaType) {
            if (areaType == null) {
                return CUSTOM;
            }
            List<Area> areas = Arrays.asList(Area.values());
            // Only OOBE areas are tried, so CUSTOM's display id of 0 is never passed to getString,
            // which would throw Resources.NotFoundException. Strings are read from the context on
            // every call.
            for (Area knownArea : getAreasForOobe()) {
                if (context.getString(knownArea.getDisplayNameId()).equalsIgnoreCase(areaType)) {
                    return knownArea;
                }
            }
            return CUSTOM;
        }

        /**
         * Generate and return a list of all area types available to the user in OOBE. This is essentially a list of all areas defined above
         * except for CUSTOM.
         *
         * @return a list of available area types for OOBE UI
         */
        public static List<Area> getAreasForOobe() {
            // Declaration order is kept; each call returns a new mutable list of five areas.
            List<Area> areasForOobe = Arrays.asList(Area.values());

            areasForOobe = new LinkedList<>(areasForOobe); // fixed size -> mutable

            // CUSTOM won't show in OOBE
            areasForOobe.remove(Area.CUSTOM);

            return areasForOobe;
        }
    }


}
