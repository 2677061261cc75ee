package co.evbedex.alaska.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import co.evbedex.alaska.R;

/**
 * A class that contains helper/utility function pertaining to devices of type OFFLINE
 */
public class OfflineUtils {
    private OfflineUtils(){

    }

    /**
     * Adds an offline "dot" to a provided string.
     *
     * @param context the context
     * @param str the text
     * @return Spanned object with the offline dot
     */
    public static SpannableString addDot(Context context, String str) {
        // Returns null when context is null; callers must handle a null result.
        if(context == null) {
            return null;
        }


        Drawable drawable = context.getResources().getDrawable(R.drawable.offline_dot, null);
        // Without bounds an ImageSpan drawable draws at zero size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Example: "Hall" becomes "   Hall   "; the span covers index 1 to 2, so the dot replaces
        // the second space and leaves one space on each side of it.
        SpannableString builder = new SpannableString("   " + str + "   ");
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        builder.setSpan(imageSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }
}
