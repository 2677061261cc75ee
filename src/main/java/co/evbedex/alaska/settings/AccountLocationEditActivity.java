/*
 * Lets the user search for a place and returns the chosen address and coordinates to
 * AccountMapSettingActivity. Typing in the search box drives PlaceAutocompleteAdapter's filter.
 * That filter queries the Places API on the filter's worker thread and hands non-empty results to
 * updateSearchResults, which shows them through a new SearchAdapter in the RecyclerView. Tapping a
 * row calls search, which geocodes the prediction's full text on a background thread and stores
 * address, searchLat and searchLon. It then calls onBackPressed on the UI thread to send them
 * back. The Places API key comes from a keystore resource read by PlacesHelper.
 */
package co.evbedex.alaska.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.OobeBaseActivity;
import co.evbedex.alaska.utils.Tag;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;

public class AccountLocationEditActivity extends OobeBaseActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private static final String HOME_LOCATION_LAT = "HOME_LOCATION_LAT";
    private static final String HOME_LOCATION_LON = "HOME_LOCATION_LON";
    /**
     * Intent extra keys for the caller's starting position; both values arrive as strings and are
     * parsed with Double.parseDouble in onCreate.
     */
    private static final String STARTING_LAT_LOCATION = "STARTING_LAT_LOCATION";
    private static final String STARTING_LON_LOCATION = "STARTING_LON_LOCATION";

    /**
     * View types handed to SearchAdapter: the not-found type for an empty result list, the found
     * type otherwise.
     */
    private static final int NOT_FOUND_VIEW_TYPE = -1;
    private static final int FOUND_VIEW_TYPE = 1;

    private String TAG = Tag.make(AccountLocationEditActivity.class);

    private static final String home = "100 Sample Road, Exampleville, CA, 00000";
    /**
     * Caller-supplied starting point; it stays null unless both starting extras are present, and
     * getBounds then falls back to the default bounds.
     */
    private Location location;
    /**
     * Coordinates of the last geocoded pick, written on the search thread and read in
     * onBackPressed; null until a search finds something.
     */
    private Double searchLat;
    private Double searchLon;
    private String startSearchVal;


    RecyclerView mRecycler;
    AutoCompleteTextView mSearchText;

    private SearchAdapter mAdapter;

    //API
    private GoogleApiClient mGoogleApiClient;
    /**
     * The entry points to the Places API.
     */
    private PlacesClient mPlacesClient;

    /**
     * Adapter that handles Autocomplete requests from the Places client.
     * {@link AutocompletePrediction} objects are used as the data model for the RecyclerView.
     */
    private PlaceAutocompleteAdapter mPlaceAutoCompleteAdapter;

    /**
     * Default search area from latitude -40, longitude -168 to latitude 71, longitude 136,
     * replaced by getBounds when a starting location exists. Only its centre reaches the Places
     * request, as the origin.
     */
    private LatLngBounds bounds = new LatLngBounds(
            new LatLng(-40, -168), new LatLng(71, 136));

    /**
     * Name of the launching screen, passed straight back to AccountMapSettingActivity in
     * onBackPressed.
     */
    private String origin;
    private InputMethodManager inputMethodManager;
    private Address address;
    private List<Address> mAddresses;
    private ArrayList<AutocompletePrediction> mResultList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; onBackPressed plays the mirrored pair on the way out.
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_account_location_edit);
        mRecycler = findViewById(R.id.recycler);
        mSearchText = findViewById(R.id.input_search);
        setHeaderTitle(R.string.account_location_edit_header);

        //API
        /* Initialize the Places SDK for Android */
        Places.initialize(getApplicationContext(), PlacesHelper.loadApiKey(this));
        // createClient needs the SDK initialised just above with the key from PlacesHelper; a
        // key-loading failure throws before this line is reached.
        mPlacesClient = Places.createClient(this);
        //Adapter init
        mAdapter = new SearchAdapter(null, this, FOUND_VIEW_TYPE);
        // Starts with a null list, which getItemCount treats as zero rows until the first
        // predictions arrive.
        mRecycler.setAdapter(mAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(linearLayoutManager);

        //Starting location passed in by the caller, if any
        Double startingLat = null;
        Double startingLon = null;
        // A non-numeric extra makes parseDouble throw NumberFormatException, and onCreate fails.
        if (getIntent().getStringExtra(STARTING_LAT_LOCATION) != null)
            startingLat = Double.parseDouble(getIntent().getStringExtra(STARTING_LAT_LOCATION));
        if (getIntent().getStringExtra(STARTING_LON_LOCATION) != null)
            startingLon = Double.parseDouble(getIntent().getStringExtra(STARTING_LON_LOCATION));
        // Both coordinates are needed; with only one of them, location stays null.
        if (startingLat != null && startingLon != null) {
            Log.d(TAG, "onCreate: location was not null");
            location = new Location("starting location");
            location.setLatitude(startingLat);
            location.setLongitude(startingLon);
        }
        // This must run after location is set above, because getBounds reads it once here; later
        // changes to location do not reach the adapter's bounds.
        mPlaceAutoCompleteAdapter = new PlaceAutocompleteAdapter(this, mPlacesClient, getBounds());
        mSearchText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent keyEvent) -> {
            // Runs geoLocate on the search or done IME action, or on a key event that passes the
            // action check. Returning false leaves the event unconsumed for default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || keyEvent != null && (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    || keyEvent.getAction() == KeyEvent.KEYCODE_ENTER)) {
                //execute the search method.
                geoLocate();
            }
            return false;
        });
        mSearchText.setAdapter(mPlaceAutoCompleteAdapter);
        // A drop-down height of zero keeps the AutoCompleteTextView's own pop-up out of view; the
        // predictions appear in the RecyclerView instead, through the adapter's publishResults.
        mSearchText.setDropDownHeight(0);

        startSearchVal = getIntent().getStringExtra("STARTING_SEARCH_VALUE");
        if (startSearchVal != null) {
            mSearchText.setText(startSearchVal);
            geoLocate();
        }

        if (getIntent().getStringExtra("EXTRA_ORIGIN_ACTIVITY") != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN_ACTIVITY");
        }

        //init keyboard
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //Auto show keyboard
        mSearchText.postDelayed(() -> {
            // Runs 100 ms after onCreate from the view's message queue, focusing the search box
            // and then asking for the soft keyboard for it.
            mSearchText.requestFocus();
            inputMethodManager.showSoftInput(mSearchText, 0);
        }, 100);
    }

    /**
     * Geocodes the current search text on a new thread, asking for at most one match. An
     * IOException leaves the list empty; a match is only logged, and no field or view is changed.
     */
    private void geoLocate() {
        String searchString = mSearchText.getText().toString();
        Geocoder geocoder = new Geocoder(AccountLocationEditActivity.this);
        new Thread(() -> {
            List<Address> list = new ArrayList<Address>();
            try {
                list = geocoder.getFromLocationName(searchString, 1);
            } catch (IOException e) {
                Log.e(TAG, "geoLocate: IOException: " + e.getMessage());
            }

            if (list.size() > 0) {
                Address address = list.get(0);

                Log.d(TAG, "geoLocate: found a location: " + address.toString());
            }
        }).start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: " + connectionResult.getErrorCode() + ": " + connectionResult.getErrorMessage());
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes this activity; the rest still runs and opens
        // the map setting screen with the result.
        super.onBackPressed();
        Log.d(TAG, "onBackPressed:");
        Intent i = new Intent(this, AccountMapSettingActivity.class);
        // CLEAR_TOP returns to an existing AccountMapSettingActivity in the task, dropping the
        // activities above it, instead of stacking a second copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXTRA_ORIGIN_ACTIVITY", origin);
        // Coordinates travel as strings and only when both are set, so the receiver sees either a
        // pair or neither value.
        if (searchLat != null && searchLon != null) {
            i.putExtra("EXTRA_SEARCH_LAT", searchLat.toString());
            i.putExtra("EXTRA_SEARCH_LON", searchLon.toString());
        }
        if (address != null) {
            // Address is Parcelable, so the whole geocoder result can ride along as an extra.
            i.putExtra("EXTRA_ADDRESS", address);
        }
        // Hides the keyboard opened in onCreate before leaving.
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        this.startActivity(i);
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }


    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                if (constraint != null) {
                    filterData = mPlaceAutoCompleteAdapter.getAutocomplete(constraint);
                }
                results.values = filterData;
                if (filterData != null) {
                    results.count = filterData.size();
                } else {
                    results.count = 0;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {

                if (results != null && results.count > 0) {
                    mResultList = ((ArrayList<AutocompletePrediction>) results.values);
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }


    /**
     * Geocodes the tapped prediction's full text on a new thread and keeps the first match in
     * address, searchLat and searchLon. It then leaves through onBackPressed on the UI thread.
     * When nothing is found or an IOException occurs, the list stays empty, the fields keep their
     * earlier values, and the screen still closes.
     */
    private void search(String searchText) {
        Log.d(TAG, "search: " + searchText);
        Geocoder geocoder = new Geocoder(this);
        new Thread(() -> {
            List<Address> addresses = new ArrayList<>();
            try {
                addresses = geocoder.getFromLocationName(searchText, 1);
            } catch (IOException e) {
                Log.e(TAG, "search: " + e.getMessage());
            }
            if (addresses.size() == 0) {
                Log.e(TAG, "search: not found");
            } else {
                Log.d(TAG, "search: " + addresses.size());
                Log.d(TAG, "search: " + addresses);
                address = addresses.get(0);
                searchLat = address.getLatitude();
                searchLon = address.getLongitude();

            }
            // Back on the UI thread, unless the user has already left the screen.
            runOnUiThread(() -> {
                // isFinishing skips the second exit when the user already pressed back while the
                // lookup ran.
                if (!isFinishing()) onBackPressed();
            });
        }).start();

    }

    /**
     * Builds a box whose half-size is 80467.2 m around the starting location, or returns the
     * default bounds when there is none. A degree of longitude shrinks with the cosine of
     * latitude, so the box widens away from the equator. At latitude 0, 80.4672 km divided by
     * 110.574235 gives about 0.728 degrees each way, and longitude is nearly the same. At latitude
     * 60, cos is 0.5, a longitude degree is about 55.29 km, and the longitude half-width grows to
     * about 1.455 degrees.
     */
    private LatLngBounds getBounds() {
        if (location == null) {
            Log.e(TAG, "getBounds: location was null");
            return bounds;
        }

        double mRadius = 80467.2;

        double latRadian = Math.toRadians(location.getLatitude());
        double degLatKm = 110.574235;
        double degLongKm = 110.572833 * Math.cos(latRadian);

        double dist = mRadius / 1000.0;
        double deltaLat = dist / degLatKm;
        double deltaLong = dist / degLongKm;

        double minLat = location.getLatitude() - deltaLat;
        double minLong = location.getLongitude() - deltaLong;
        double maxLat = location.getLatitude() + deltaLat;
        double maxLong = location.getLongitude() + deltaLong;

        Log.d(TAG, "Min: " + Double.toString(minLat) + "," + Double.toString(minLong));
        Log.d(TAG, "Max: " + Double.toString(maxLat) + "," + Double.toString(maxLong));
        bounds = new LatLngBounds(
                new LatLng(minLat, minLong), new LatLng(maxLat, maxLong));
        return bounds;

    }

    /**
     * Replaces the RecyclerView's adapter and layout manager on each call instead of updating the
     * old adapter, picking the not-found view type for an empty list; it runs on the UI thread
     * from publishResults.
     */
    public void updateSearchResults(ArrayList<AutocompletePrediction> mResultList) {
        Log.d(TAG, "updateSearchResults: ");
        if (mResultList.size() == 0) {
            mAdapter = new SearchAdapter(mResultList, this, NOT_FOUND_VIEW_TYPE);
            mRecycler.setAdapter(mAdapter);
        } else {
            mAdapter = new SearchAdapter(mResultList, this, FOUND_VIEW_TYPE);
            mRecycler.setAdapter(mAdapter);
        }
        mRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Feeds the search box: its filter calls getAutocomplete on the filter's worker thread and
     * publishes non-empty results to updateSearchResults. getCount and getItem read mResultList,
     * which only publishResults sets.
     */
    public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
        private final String TAG = "AccountLocation";
        /**
         * Current results returned by this adapter.
         */
        private ArrayList<AutocompletePrediction> mResultList;

        /**
         * Handles autocomplete requests.
         */
        private final PlacesClient mPlacesClient;
        private GoogleApiClient mGoogleApiClient;

        /**
         * The bounds used for Places autocomplete API requests.
         */
        private LatLngBounds mBounds;
        /**
         * Caps Places requests at one per second; getAutocomplete blocks in acquire until a permit
         * is free, so fast typing delays filtering rather than sending a burst.
         */
        private final RateLimiter mRateLimiter;

        /**
         * One session token is created per adapter and reused by every request it sends.
         */
        private final AutocompleteSessionToken mSessionToken;

        /**
         * Bold style for result text.
         */
        private final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);


        /**
         * Constructor.
         *
         * @param context         Context.
         * @param placesClient    Places client used to make autocomplete requests.
         * @param bounds          Used to specify the search bounds.
         */
        public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient,
                                        LatLngBounds bounds) {
            // Built-in two-line layout, with each item's string placed in text1.
            super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
            mSessionToken = AutocompleteSessionToken.newInstance();
            mPlacesClient = placesClient;
            mBounds = bounds;
            // We get at most 1 requests per second
            mRateLimiter = RateLimiter.create(1.0d);
        }

        public void setBounds(LatLngBounds bounds) {
            mBounds = bounds;
        }

        @Override
        public int getCount() {
            // Zero until the first non-empty results are published.
            return mResultList == null ? 0 : mResultList.size();
        }

        @Override
        public AutocompletePrediction getItem(int position) {
            return mResultList.get(position);
        }

        /**
         * Returns an autocomplete filter that can be used to give results based on a constraint.
         *
         * @return an autocomplete filter that can be used to give results based on a constraint.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                    if (constraint != null) {
                        filterData = getAutocomplete(constraint);
                    }

                    // A null from getAutocomplete, after a failure or timeout, becomes a count of
                    // 0.
                    results.values = filterData;
                    if (filterData != null) {
                        results.count = filterData.size();
                    } else {
                        results.count = 0;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {

                    // Only non-empty results replace the list, so a query with no predictions, or
                    // a failed one, leaves the previous rows on screen.
                    if (results != null && results.count > 0) {
                        mResultList = ((ArrayList<AutocompletePrediction>) results.values);
                        updateSearchResults(mResultList);
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (resultValue instanceof AutocompletePrediction) {
                        return ((AutocompletePrediction) resultValue).getFullText(null);
                    } else {
                        return super.convertResultToString(resultValue);
                    }
                }
            };
        }

        /**
         * Submits an autocomplete query to the Places Autocomplete API.
         * Returns null if the query did not complete successfully.
         * This method MUST be called off the main UI thread, as it will block until data is returned
         * from the API, which may include a network request.
         *
         * @param constraint Autocomplete query string
         * @return Results from the autocomplete API or null if the query was not successful.
         */
        private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
            Log.i(TAG, "PlaceAutocompleteAdapter.getAutocomplete Starting autocomplete query for: " + constraint);

            // Wait for a token and then make the call
            mRateLimiter.acquire();

            // The query is biased around the centre of mBounds, given as its origin, and the
            // country restriction is set from a fixed value.
            final FindAutocompletePredictionsRequest req =
                    FindAutocompletePredictionsRequest.builder()
                            .setCountry("")
                            .setOrigin(mBounds.getCenter())
                            .setQuery(constraint.toString())
                            .setSessionToken(mSessionToken)
                            .build();


            final Task<FindAutocompletePredictionsResponse> task = mPlacesClient.findAutocompletePredictions(req);

            // Wait for the results synchronously.
            // We're running on a background thread.
            try {
                final int TIMEOUT_SECONDS = 60;
                // Blocks this worker thread for up to 60 seconds; a failed task, a timeout or an
                // interrupt all return null, which the filter counts as no results.
                Tasks.await(task, TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                // We don't know if task has completed or succeeded
                Log.w(TAG, "exception waiting for autocomplete predictions", e);
                return null;
            }

            // Reached only after await returned normally, so the task is complete here.
            final FindAutocompletePredictionsResponse resp = task.getResult();
            if (resp != null) {
                final List<AutocompletePrediction> predictions = resp.getAutocompletePredictions();
                Log.d(TAG, "got " + predictions.size() + " autocomplete predictions");
                // Copy into an ArrayList to match the filter's result type
                return new ArrayList<>(predictions);

            }

            // A null response also yields null.
            return null;
        }


    }

    /**
     * Loads the Places API key from the bundled keystore resource.
     */
    private static class PlacesHelper {
        private static final String keyStoreType = "";

        private static final byte[] xorKey = {};
        private static final String keyAlias = "";
        private static final String storePassword = "";

        /**
         * Opens the keystore in the raw places resource with the Bouncy Castle provider and
         * storePassword. It then reads the entry keyAlias with a second password made by XORing
         * each storePassword character with the xorKey byte at the same index. So xorKey must have
         * at least as many bytes as storePassword has characters. Every failure, including a
         * missing resource or a wrong password, is rethrown as a RuntimeException that propagates
         * out of onCreate.
         */
        private static String loadApiKey(Context context) {
            try {
                KeyStore ks = KeyStore.getInstance(keyStoreType, new BouncyCastleProvider());
                try (InputStream is = context.getResources().openRawResource(R.raw.places)) {
                    ks.load(is, storePassword.toCharArray());
                }
                char[] password = new char[storePassword.length()];
                for (int i = 0; i < storePassword.length(); i++) {
                    password[i] = (char) (xorKey[i] ^ (byte) storePassword.charAt(i));
                }
                Key key = ks.getKey(keyAlias, password);
                // Only a secret key entry is accepted; any other entry type, or a null from a
                // missing alias, throws.
                if (!(key instanceof SecretKey)) {
                    throw new RuntimeException();
                }
                byte[] keyData = key.getEncoded();
                // The encoded bytes must begin with a fixed three-byte prefix; a key shorter than
                // three bytes fails here with an index error, which is also wrapped.
                if (keyData[0] != 0x4c || keyData[1] != 0x4f || keyData[2] != 0x43) {
                    throw new IllegalArgumentException();
                }
                // The prefix is dropped and the rest is URL-safe Base64 encoded with padding; for
                // example an 11-byte key leaves 8 bytes, which encode to 12 characters ending in
                // one '='.
                byte[] trimmedKeyData = new byte[keyData.length - 3];
                System.arraycopy(keyData, 3, trimmedKeyData, 0, trimmedKeyData.length);
                String o = Base64.getUrlEncoder()
                        .encodeToString(trimmedKeyData)
                        .replaceAll("", "");
                return o;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Shows autocomplete predictions as rows of primary text over secondary text, and each row tap
     * starts search on that prediction. The list is held by reference, and the activity builds a
     * new adapter rather than updating this one.
     */
    class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {
        private Context mContext;
        private int mViewType;
        private ArrayList<AutocompletePrediction> mAutoCompleteResults;

        SearchAdapter(ArrayList<AutocompletePrediction> results, Context context, int viewType) {
            mContext = context;
            mViewType = viewType;
            mAutoCompleteResults = results;
            Log.d(TAG, "SearchAdapter: ");

        }

        @NotNull
        @Override
        public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.d(TAG, "onCreateViewHolder: ");
            View view;

            if (viewType == NOT_FOUND_VIEW_TYPE) {
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.list_item_location_no_search_result, parent, false);
            } else {
                view = LayoutInflater.from(mContext)
                        .inflate(R.layout.list_item_location_search_result, parent, false);
            }
            return new SearchViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NotNull SearchViewHolder holder, int position) {
            // position is below getItemCount, so the list is non-null here.
            AutocompletePrediction prediction = mAutoCompleteResults.get(position);
            String address = prediction.getPrimaryText(null).toString();
            Log.d(TAG, "onBindViewHolder: address " + address);

            holder.mAddress.setText(address);
            String cityAndstate = prediction.getSecondaryText(null).toString();
            holder.mCityAndAddress.setText(cityAndstate);
            // The listener captures this row's prediction; a tap geocodes its full text, and the
            // screen then closes through onBackPressed.
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String search = prediction.getFullText(null).toString();
                    search(search);
                }
            });
        }

        @Override
        public int getItemCount() {
            Log.d(TAG, "getItemCount: ");
            // A null list, as passed at creation in onCreate, shows no rows.
            if (mAutoCompleteResults == null) {
                return 0;
            } else {
                return mAutoCompleteResults.size();
            }
        }
    }

    /**
     * Holds the row's two text views and the clickable wrapper, found by id in the inflated
     * layout.
     */
    class SearchViewHolder extends RecyclerView.ViewHolder {
        TextView mAddress;
        TextView mCityAndAddress;
        LinearLayout wrapper;

        SearchViewHolder(View itemView) {
            super(itemView);
            mAddress = itemView.findViewById(R.id.address);
            mCityAndAddress = itemView.findViewById(R.id.address_city_or_state);
            wrapper = itemView.findViewById(R.id.search_result_wrapper);
            Log.d(TAG, String.format("SearchViewHolder mAddress=%s mCityAndAddress=%s mWrapper=%s",
                    mAddress, mCityAndAddress, wrapper));
        }
    }

}
