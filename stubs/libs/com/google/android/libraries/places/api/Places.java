// Stand-in for the Places SDK's com.google.android.libraries.places.api.Places (SDK not served by any registry).
// Holds the API key and hands out a client that asks the Places web service for autocomplete predictions.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.WebPlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {}

    public static synchronized void initialize(Context context, String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API key must not be empty");
        apiKey = key;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first");
        return new WebPlacesClient(apiKey);
    }
}
