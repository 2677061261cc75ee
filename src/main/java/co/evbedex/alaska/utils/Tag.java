package co.evbedex.alaska.utils;

/**
 * <p>
 *     consistent Log.X(tag, message) with tag length within 23 characters, with "Noon-" prefix.
 * </p>
 * <p>
 *     Suggested Usage:
 * {@code
 *       private final static String TAG = Tag.make(SomeActivity.class);
 * }
 * </p>
 *
 */
public class Tag {

    public static String qaTAG = "qalocoroll";

    public static String make(Class clazz){
        String tag = "Noon-" + clazz.getSimpleName();
        // "Noon-" takes 5 characters, so a simple name of 18 or more characters is cut to 21,
        // keeping its first 16.
        if (tag.length() >= 23) {
            tag = tag.substring(0, 21);
        }
        return tag;
    }
}
