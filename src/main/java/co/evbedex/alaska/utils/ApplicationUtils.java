package co.evbedex.alaska.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ApplicationUtils {

    /**
     * The activity a context belongs to, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
