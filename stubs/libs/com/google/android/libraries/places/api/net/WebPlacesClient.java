// Part of the stand-in for the Places SDK (not served by any registry): the client behind Places.createClient.
// It asks the Places web service's autocomplete endpoint on a worker thread and reads its JSON answer.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class WebPlacesClient implements PlacesClient {
    private static final String ENDPOINT = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final String apiKey;

    public WebPlacesClient(String apiKey) { this.apiKey = apiKey; }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return Tasks.call(EXECUTOR, () -> new FindAutocompletePredictionsResponse(parse(get(url(request)))));
    }

    private String url(FindAutocompletePredictionsRequest r) throws IOException {
        StringBuilder u = new StringBuilder(ENDPOINT).append("?input=").append(URLEncoder.encode(r.query, "UTF-8"))
                .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
        if (r.sessionToken != null) u.append("&sessiontoken=").append(r.sessionToken);
        if (r.origin != null) u.append("&origin=").append(r.origin.latitude).append(',').append(r.origin.longitude);
        if (r.country != null && !r.country.isEmpty()) u.append("&components=country:").append(URLEncoder.encode(r.country, "UTF-8"));
        return u.toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    private static List<AutocompletePrediction> parse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        String status = json.optString("status");
        if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
            // A failing status fails the task with an IOException in this stub, unlike the Places
            // SDK, which fails it with an ApiException.
            throw new IOException("Places autocomplete failed: " + status + " " + json.optString("error_message"));
        }
        List<AutocompletePrediction> result = new ArrayList<>();
        JSONArray predictions = json.optJSONArray("predictions");
        for (int i = 0; predictions != null && i < predictions.length(); i++) {
            JSONObject p = predictions.getJSONObject(i);
            JSONObject f = p.optJSONObject("structured_formatting");
            String full = p.optString("description");
            result.add(new AutocompletePrediction(full,
                    f != null ? f.optString("main_text", full) : full, f != null ? f.optString("secondary_text") : ""));
        }
        return result;
    }
}
