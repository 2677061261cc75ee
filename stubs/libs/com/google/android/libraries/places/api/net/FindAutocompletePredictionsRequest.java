// Stand-in for the Places SDK's FindAutocompletePredictionsRequest and its builder (SDK not served by any registry).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

/**
 * Unlike the SDK's request, this stub has no public getters and only four builder options.
 */
public final class FindAutocompletePredictionsRequest {
    final String query, country;
    final LatLng origin;
    final AutocompleteSessionToken sessionToken;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        country = b.country;
        origin = b.origin;
        sessionToken = b.sessionToken;
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String query = "", country;
        private LatLng origin;
        private AutocompleteSessionToken sessionToken;

        public Builder setQuery(String query) { this.query = query; return this; }

        public Builder setCountry(String country) { this.country = country; return this; }

        public Builder setOrigin(LatLng origin) { this.origin = origin; return this; }

        public Builder setSessionToken(AutocompleteSessionToken token) { this.sessionToken = token; return this; }

        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
