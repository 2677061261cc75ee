// Stand-in for the Places SDK's AutocompletePrediction (SDK not served by any registry): one suggested place,
// as full text and as its primary and secondary parts. The style argument is applied to the whole text.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String fullText, primaryText, secondaryText;

    public AutocompletePrediction(String fullText, String primaryText, String secondaryText) {
        this.fullText = fullText;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public SpannableString getFullText(CharacterStyle style) { return styled(fullText, style); }

    public SpannableString getPrimaryText(CharacterStyle style) { return styled(primaryText, style); }

    public SpannableString getSecondaryText(CharacterStyle style) { return styled(secondaryText, style); }

    private static SpannableString styled(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        if (style != null) s.setSpan(CharacterStyle.wrap(style), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
