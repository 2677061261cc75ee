/*
 * Lets the user pick a home location for the current structure by panning a map under a fixed
 * center pin, then saves it and sends its zip code and time zone to the server. Whenever the
 * camera stops, its position is reverse-geocoded into two address labels. Per-structure saved
 * coordinates, or a forward-geocoded structure zip, set the first view. On confirm, the center
 * coordinates go into two SharedPreferences files keyed by structure guid, the geofence is
 * re-armed through LocationUtils, and updateZipCode looks up a time zone in a bundled zip-range
 * database before calling alterStructure. The origin extra decides whether a push-notification
 * modal is offered and where the back path leads.
 */
package co.evbedex.alaska.settings;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterStructureRequest;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.settings.homeControl.VacationModeSettingsActivity;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LocationUtils;
import co.evbedex.alaska.utils.MessagingServiceUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Map-ready delivery is requested here through getMapAsync; the GoogleApiClient callbacks only log
 * or start location requests, and onLocationChanged only records mLastLocation.
 */
public class AccountMapSettingActivity extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code for the fine-location permission prompt; onRequestPermissionsResult acts only
     * on this value.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code passed to the Play Services error dialog shown when no map could be attached.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 6;
    /**
     * Intent extra keys that carry the device coordinates, as strings, to the edit-location
     * screen.
     */
    private static final String STARTING_LAT_LOCATION = "STARTING_LAT_LOCATION";
    private static final String STARTING_LON_LOCATION = "STARTING_LON_LOCATION";
    ImageView pin, movingPin;
    Button debugButton, confirmButton;
    TextView editText;
    ImageView backArrow;
    TextView currentLocationText;
    TextView currentLocationSubtitle;
    ImageView centerLocationButton;
    private GoogleMap mMap;
    private int mShortAnimationDuration;
    /**
     * Coordinates the map should open on. onCreate seeds them from saved preferences and replaces
     * them with EXTRA_SEARCH_LAT/LON when both extras are present. Once they are set, onResume
     * skips its own camera move.
     */
    private Double locationEditLat, locationEditLon;
    /**
     * Latest known device position, filled from the fused provider's last location,
     * onLocationChanged or the mock picker. While it is null, the center button does nothing and
     * the edit screen gets no coordinates.
     */
    Location mLastLocation;
    /**
     * Launching screen taken from EXTRA_ORIGIN_ACTIVITY; it picks the modal and back-navigation
     * path and is forwarded to the edit screen.
     */
    private String origin = null;
    NoonStructure mCurrentStructure;
    /**
     * Address most recently shown in the labels, set by setCurrentAddress. Confirm clears it
     * before geocoding, so updateZipCode sees only the address of the confirmed point.
     */
    private Address zip;
    private String structureZip;
    private TransitionDrawable transitionDrawable;
    private LocationUtils locationUtilsInstance;
    /**
     * When true, a successful alterStructure reply leaves the screen. Confirm sets it false while
     * the notification modal is up, because the modal's buttons leave the screen themselves.
     */
    Boolean dismissOnConfirmation = true;
    /**
     * Plain string value compared against origin in the confirm and back handlers.
     */
    private static final String BaseHomeControlSettingsActivity = "BaseHomeControlSettingsActivity";
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI looper.
     */
    Handler mHandler = new Handler();

    static final String TAG = Tag.make(AccountMapSettingActivity.class);
    /**
     * Overlay over the map area; it is hidden once a map is attached and shown when permission is
     * granted but no map exists.
     */
    View mMapFailureCover;

    /**
     * These camera listeners are built in onCreate but registered only in onMapReady, so pin
     * animations and reverse geocoding start once a map exists.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private GoogleMap.OnCameraMoveListener cameraMoveListener;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private GoogleMap.OnCameraMoveCanceledListener cameraMoveCanceledListener;

    /**
     * Binds the views, starts the async map load, asks for location permission and works out the
     * starting coordinates, with saved per-structure coordinates first and search extras
     * overriding them. mMap is assigned only in onMapReady, so the camera moves here run only if a
     * map is already attached; onMapReady applies the same coordinates itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_account_map_setting);
        pin = findViewById(R.id.pin);
        debugButton = findViewById(R.id.debug_locations);
        movingPin = findViewById(R.id.moving_pin);
        confirmButton = findViewById(R.id.confirm_button);
        editText = findViewById(R.id.edit_text_view_btn);
        backArrow = findViewById(R.id.back_arrow_button);
        currentLocationText = findViewById(R.id.current_location);
        currentLocationSubtitle = findViewById(R.id.current_location_subtitle);
        centerLocationButton = findViewById(R.id.center_location_button);
        mMapFailureCover = findViewById(R.id.map_failure);
        mCurrentStructure = NoonModelService.getInstance().getCurrentStructure(this);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        checkLocationPermission();

        // structureZip is assigned further down, so this first lookup can use only saved
        // coordinates, not the zip fallback.
        Location location = checkPrefForLocation();
        if (location != null) {
            locationEditLat = location.getLatitude();
            locationEditLon = location.getLongitude();
        }
        // Both search extras must be present. They are parsed as doubles, so a non-numeric value
        // throws NumberFormatException here.
        if (getIntent().getStringExtra("EXTRA_SEARCH_LAT") != null && getIntent().getStringExtra("EXTRA_SEARCH_LON") != null) {
            locationEditLat = Double.parseDouble(getIntent().getStringExtra("EXTRA_SEARCH_LAT"));
            locationEditLon = Double.parseDouble(getIntent().getStringExtra("EXTRA_SEARCH_LON"));
        }
        if (location != null && mMap != null) {
            LatLng currentPlace = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlace, 20.0f));
        }
        if (locationEditLat != null && locationEditLon != null && mMap != null) {
            LatLng addressPlace = new LatLng(locationEditLat, locationEditLon);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressPlace, 20.0f));
        }
        if (mCurrentStructure != null && mCurrentStructure.getZipcode() != null) {
            structureZip = mCurrentStructure.getZipcode();
        }
        if (getIntent().getStringExtra("EXTRA_ORIGIN_ACTIVITY") != null) {
            origin = getIntent().getStringExtra("EXTRA_ORIGIN_ACTIVITY");
        }

        locationUtilsInstance = LocationUtils.getLocationUtilsInstance(this);

        // Two-layer drawable so animateButtonClicked can fade the center button to its pressed
        // image and back.
        transitionDrawable = new TransitionDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.location_button),
                getResources().getDrawable(R.drawable.location_button_pressed)
        });
        centerLocationButton.setImageDrawable(transitionDrawable);

        editText.setOnClickListener(v -> transitionToEditLocation());
        backArrow.setOnClickListener(v -> onBackPressed());


        // Without a map there is no camera target, so confirm only offers a Play Services fix when
        // one is possible and then returns.
        confirmButton.setOnClickListener(v -> {
            if (mMap == null) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(AccountMapSettingActivity.this);
                if (result != ConnectionResult.SUCCESS) {
                    if (googleAPI.isUserResolvableError(result)) {
                        googleAPI.getErrorDialog(this, result,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                }
                return;
            }
            // The chosen point is the camera target, which sits under the fixed center pin.
            double lat = mMap.getCameraPosition().target.latitude;
            double lng = mMap.getCameraPosition().target.longitude;
            if (mCurrentStructure == null) {
                mCurrentStructure = NoonModelService.getInstance().getCurrentStructure();
            }
            // The coordinates are stored as decimal strings in two preference files keyed by
            // structure guid; checkPrefForLocation and onBackPressed read them back. Nothing is
            // stored when no structure can be found.
            if (mCurrentStructure != null) {
                getSharedPreferences("HOME_LOCATION_LAT", MODE_PRIVATE)
                        .edit().putString(mCurrentStructure.getGuid(), Double.toString(lat)).apply();
                getSharedPreferences("HOME_LOCATION_LON", MODE_PRIVATE)
                        .edit().putString(mCurrentStructure.getGuid(), Double.toString(lng)).apply();
            }
            // The modal appears only when no token has been recorded as sent and origin is
            // Home_Activity or BaseHomeControlSettingsActivity. For example, origin Home_Activity
            // with the flag unset shows the modal and sets dismissOnConfirmation false, so the
            // server reply does not also back out.
            if (!checkIfTokenHasBeenSentToKush()) {
                if(origin != null && origin.equals("Home_Activity")){
                    dismissOnConfirmation = false;
                    showEnableNotificationModal();
                } else if(origin != null && origin.equals(BaseHomeControlSettingsActivity)){
                    showEnableNotificationModal();
                    dismissOnConfirmation = false;
                } else {
                    dismissOnConfirmation = true;
                }
            } else {
                dismissOnConfirmation = true;
            }

            // Order matters here. zip is cleared, searchPin reverse-geocodes synchronously and
            // sets zip through setCurrentAddress, and then updateZipCode reads it. A failed lookup
            // leaves zip null, and updateZipCode logs and returns.
            zip = null;
            searchPin(lat, lng);
            updateZipCode(zip);
            // The old fence is removed before a new one is set, and both happen after the new
            // coordinates were written to preferences above.
            locationUtilsInstance.removeFence();
            locationUtilsInstance.setGeoFence();

        });

        // Does nothing until a device location is known, then flashes the button and jumps to that
        // location at zoom 18.
        centerLocationButton.setOnClickListener(v -> {
//            return to current location from google tracker
            if (mLastLocation != null) {
                animateButtonClicked();
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 18.0f));
                }
                transitionMovingPinToStationary();
            }
        });

        // When the camera stops, the pin settles and the new target is reverse-geocoded into the
        // labels. Exceptions are logged so a geocoder or view failure does not escape the map
        // callback.
        cameraIdleListener = () -> {
            Log.d(TAG, "onCameraIdle: ");
            if (mMap != null) {
                try {
                    double lat = mMap.getCameraPosition().target.latitude;
                    double lng = mMap.getCameraPosition().target.longitude;
                    Log.d(TAG, "onCameraIdle lat:" + lat + " lon:" + lng);
                    transitionMovingPinToStationary();
                    searchPin(lat, lng);
                } catch (Exception e) {
                    Log.w(TAG, "exception in camera idle listener", e);
                }
            }
        };
        // The start of any camera move swaps the stationary pin for the moving one; the reason
        // code is only logged.
        cameraMoveStartedListener = reason -> {
            Log.d(TAG, "onCameraMoveStarted: " + reason);
            transitionStationaryPinToMoving();
        };
        cameraMoveCanceledListener = () -> {
            Log.d(TAG, "onCameraMoveCancelled: ");
            transitionMovingPinToStationary();
        };
    }

    /**
     * Leaves the screen. When the structure's vacation mode is enabled and a home latitude is
     * saved, it re-arms the geofence first. Origin BaseHomeControlSettingsActivity opens
     * VacationModeSettingsActivity only when the structure has no vacation-mode object, because
     * the first branch is checked first. Every path ends in finish with the reverse slide
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();


        if (mCurrentStructure != null && mCurrentStructure.getVacationMode() != null) {
            if (mCurrentStructure.getVacationMode().getEnabled() != null && mCurrentStructure.getVacationMode().getEnabled()) {
//                Make geofence active again
                if (getSharedPreferences("HOME_LOCATION_LAT", MODE_PRIVATE).getString(mCurrentStructure.getGuid(), null) != null) {
                    locationUtilsInstance.setGeoFence();
                } else {
                    Log.e(TAG, "onBackPressed: No home location was saved and could not create a geofence");
                }
            }
            finish();
        } else if (origin != null && origin.equalsIgnoreCase("Schedule_Settings")) {
            Log.d(TAG, "onBackPressed:  going back to schedule settings");
        } else if (origin != null && origin.equalsIgnoreCase(BaseHomeControlSettingsActivity)) {
            startActivity(new Intent(this, VacationModeSettingsActivity.class));
            finish();
        }
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    /**
     * On resume reattach map if null
     */
    @Override
    public void onResume() {
        super.onResume();
        // Retries the map when none was attached earlier; onMapReady ignores any repeat delivery
        // once mMap is set.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
        // Refreshes mLastLocation in the background; a null last location keeps the previous
        // value.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, lastLocation -> {
                        if (lastLocation != null) {
                            mLastLocation = lastLocation;
                        }
                    });
        }
        // A resume moves the camera to the saved or zip-derived location at zoom 15 only when no
        // position was set in onCreate.
        Location location = checkPrefForLocation();
        if (location != null && mMap != null && locationEditLat == null) {
            LatLng currentPlace = new LatLng(location.getLatitude(), location.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlace, 15.0f));
        }


    }

    /**
     * Adopts only the first map delivered. The saved or zip location is applied at zoom 18, then
     * explicit edit coordinates override it at zoom 20 and fill the labels. The failure cover is
     * hidden and the camera listeners are attached here and nowhere else.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (mMap == null) {
            mMap = googleMap;

            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // This call can take the zip fallback, which also updates the labels and the zip field
            // through searchByName.
            Location location = checkPrefForLocation();
            if (location != null && mMap != null) {
                LatLng currentPlace = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlace, 18.0f));
            }
            if (locationEditLat != null && locationEditLon != null && mMap != null) {
                LatLng addressPlace = new LatLng(locationEditLat, locationEditLon);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressPlace, 20.0f));
                // Fills the address labels for the edit coordinates right away instead of waiting
                // for a camera-idle event.
                searchPin(locationEditLat, locationEditLon);
            }
            if (mMap != null) {
                mMapFailureCover.setVisibility(View.GONE);
                mMap.setOnCameraIdleListener(cameraIdleListener);
                mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
                mMap.setOnCameraMoveCanceledListener(cameraMoveCanceledListener);
            }

        }

        Log.d(TAG, "onMapReady: " + googleMap);
    }

    /**
     * Requests high-accuracy updates that are delivered to LocationUtils' geofence PendingIntent,
     * not to this listener. It then centers on a known last location at zoom 15, or fetches one to
     * store for later. The built-in my-location button is hidden; centerLocationButton provides
     * recentering instead.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected: ");
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationUtilsInstance.getGeofencePendingIntent());
        }

        if (mLastLocation != null) {
            LatLng currentPlace = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPlace, 15.0f));
        } else {
            // The fetched location is only stored and does not move the camera; a null result
            // overwrites mLastLocation with null.
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        Log.d(TAG, "onSuccess: ");
                        mLastLocation = location;
                    });
        }

        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: ");
    }

    /**
     * Logs the code and message only; no resolution is attempted.
     */
    @Override
    public void onConnectionFailed(@NotNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: error " + connectionResult.getErrorCode() + ": " + connectionResult.getErrorMessage());
    }

    /**
     * Only records the position; the camera does not follow it.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: " + location.getLatitude() + " " + location.getLongitude());
        mLastLocation = location;
    }


    private void checkLocationPermission() {
        //requests fine location permission if it has not been granted yet
        Log.d(TAG, "checkLocationPermission: ");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
        //the result is delivered to onRequestPermissionsResult
    }

    /**
     * Receives the result of checkLocationPermission. When granted, enables the location layer
     * or shows the map failure cover; otherwise leaves the screen.
     *
     * @param requestCode  the request code, MY_PERMISSIONS_REQUEST_LOCATION for the location request
     * @param permissions  the requested permissions
     * @param grantResults the grant results for the requested permissions
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: ");
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // If request is cancelled, an empty array is returned
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                Log.d(TAG, "onRequestPermissionsResult: permission was granted");

                // With a map attached, the location layer is enabled. Without one, the failure
                // cover stays visible, and a user-resolvable Play Services problem gets an error
                // dialog.
                if (mMap != null) {
                    mMapFailureCover.setVisibility(View.GONE);
                    mMap.setMyLocationEnabled(true);
                } else {
                    mMapFailureCover.setVisibility(View.VISIBLE);
                    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                    int result = googleAPI.isGooglePlayServicesAvailable(this);
                    if (result != ConnectionResult.SUCCESS) {
                        if (googleAPI.isUserResolvableError(result)) {
                            googleAPI.getErrorDialog(this, result,
                                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
                        }
                    }
                }

            } else {
                // Permission denied, leave the screen
                onBackPressed();
            }
        }
    }


    /**
     * Opens AccountLocationEditActivity with the current label text as its starting search and the
     * origin forwarded, plus the device coordinates when they are known. Request code 42 is the
     * value onActivityResult checks, and this activity finishes right after the start call.
     */
    private void transitionToEditLocation() {
        Intent editLocationIntent = new Intent(this, AccountLocationEditActivity.class);
        editLocationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Joins the street line and subtitle with one space: "12 Main St" and "Springfield, IL
        // 62701" give "12 Main St Springfield, IL 62701".
        editLocationIntent.putExtra("STARTING_SEARCH_VALUE", currentLocationText.getText() + " " + currentLocationSubtitle.getText());
        editLocationIntent.putExtra("EXTRA_ORIGIN_ACTIVITY", origin);

        if (mLastLocation != null) {
            Log.d(TAG, "transitionToEditLocation: setting location");
            String lat = String.valueOf(mLastLocation.getLatitude());
            String lon = String.valueOf(mLastLocation.getLongitude());
            editLocationIntent.putExtra(STARTING_LAT_LOCATION, lat);
            editLocationIntent.putExtra(STARTING_LON_LOCATION, lon);
        }

        startActivityForResult(editLocationIntent, 42);


        finish();
    }


    /**
     * For request 42, expects a Parcelable Address under EXTRA_ADDRESS and shows it in the labels;
     * other codes and a null data intent are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 42) {
                Log.d(TAG, "response from edit location " + data);
                Address address = data.getParcelableExtra("EXTRA_ADDRESS");
                setCurrentAddress(address);
            }
        }
    }


    /**
     * Returns the saved home coordinates for the current structure. When either saved value is
     * missing, it returns the forward-geocoded position of structureZip instead. The result is
     * null without a structure guid or when neither source gives a point. Saved strings that
     * cannot be parsed are logged and give null without trying the zip.
     */
    private Location checkPrefForLocation() {
        if (mCurrentStructure != null && mCurrentStructure.getGuid() != null) {
            String savedLat = getSharedPreferences("HOME_LOCATION_LAT", MODE_PRIVATE).getString(mCurrentStructure.getGuid(), null);
            String savedLon = getSharedPreferences("HOME_LOCATION_LON", MODE_PRIVATE).getString(mCurrentStructure.getGuid(), null);
            Location location = null;
            if (savedLat != null && savedLon != null) {
                try {
                    // The provider string only labels the Location object.
                    Location savedLocation = new Location("Last Known Location");
                    savedLocation.setLatitude(Double.parseDouble(savedLat));
                    savedLocation.setLongitude(Double.parseDouble(savedLon));
                    location = savedLocation;

                } catch (NumberFormatException e) {
                    Log.d(TAG, "onResume: could not parse lat long to location");
                }
            } else if (structureZip != null) {
                Address address = searchByName(structureZip);
                if (address != null) {
                    location = new Location("");
                    location.setLatitude(address.getLatitude());
                    location.setLongitude(address.getLongitude());
                }
            }
            return location;
        }
        return null;
    }

    /**
     * Reverse-geocodes a single result synchronously on the calling thread, which is the UI thread
     * for camera-idle and confirm. An IOException leaves the list empty, so the labels and zip
     * stay as they were.
     */
    private void searchPin(Double lat, Double lon) {
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = new ArrayList<>();
        try {
            addresses = geocoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            Log.e(TAG, "searchPin: " + e.getMessage());
        }

        if (addresses.size() > 0) {
            Address address = addresses.get(0);
            setCurrentAddress(address);

        }
    }

    /**
     * Stores the address in the zip field and renders the two labels. A street name longer than 15
     * characters becomes its first 16 plus "...": "Pennsylvania Avenue" (19) shows as
     * "Pennsylvania Ave...". The subtitle is shaped like "City, ST 12345" with missing parts
     * dropped: city null, state "ST" and code "12345" give "ST 12345"; all null give an empty
     * string.
     */
    private void setCurrentAddress(Address address) {
        zip = address;
        String streetNumber = address.getSubThoroughfare();
        String street = address.getThoroughfare();
        if(street == null){
            street = "";
        }else if(street.length() > 15){
            street = street.substring(0, 16) + "...";
        }
        String city = address.getLocality();
        String state = address.getAdminArea();
        // This local shadows the field; from here on, zip means the postal-code string.
        String zip = address.getPostalCode();
        // With no street number, only the street is shown, which may be empty.
        if(streetNumber == null){
            currentLocationText.setText(street);
        } else {
            currentLocationText.setText(streetNumber + " " + street);
        }
        if(city == null){
            if(state == null){
                if(zip == null){
                    currentLocationSubtitle.setText("");
                }else {
                    currentLocationSubtitle.setText(zip);
                }
            }else {
                if(zip == null){
                    currentLocationSubtitle.setText(state);
                }else {
                    currentLocationSubtitle.setText(state + " " + zip);
                }
            }
        }else {
            if(state == null){
                if(zip == null){
                    currentLocationSubtitle.setText(city);
                }else {
                    currentLocationSubtitle.setText(city + " " + zip);
                }
            }else {
                if(zip == null){
                    currentLocationSubtitle.setText(city + ", " + state);
                }else {
                    currentLocationSubtitle.setText(city + ", " + state + " " + zip);
                }
            }
        }
    }

    /**
     * Forward-geocodes a name, here the structure zip, to one address and shows it in the labels
     * as a side effect. Returns null when nothing is found or the lookup throws.
     */
    private Address searchByName(String name) {
        Geocoder geocoder = new Geocoder(this);
        List<Address> addresses = new ArrayList<>();
        try {
            addresses = geocoder.getFromLocationName(name, 1);
        } catch (IOException e) {
            Log.e(TAG, "searchPin: " + e.getMessage());
        }
        if (addresses.size() > 0) {
            Address address = addresses.get(0);
            setCurrentAddress(address);
            return address;

        }
        return null;
    }

    /**
     * Sends the address's postal code and a time zone for the current structure. The time zone
     * defaults to the device zone and is replaced by the zip database row whose range contains the
     * postal code's first five-digit run. Null address, postal code or structure logs and sends
     * nothing, so the screen stays open.
     */
    private void updateZipCode(Address places) {
        if (mCurrentStructure == null) {
            mCurrentStructure = NoonModelService.getInstance().getCurrentStructure();
        }
        if (places == null || places.getPostalCode() == null || mCurrentStructure == null) {
            Log.e(TAG, "updateZipCode: error could not handle null values");
            return;
        }



        Log.d(TAG, "updateZipCode: expected to see a 9 digit zip code " + places.getPostalCode());

        NoonAlterStructureRequest request = new NoonAlterStructureRequest();
        request.setZipcode(places.getPostalCode());


        String tz = ZoneId.systemDefault().getId();

        // match xxxxx in xxxxxstuff
        final Pattern FIVE_DIGIT_ZIP_PATTERN = Pattern.compile("[0-9]{5}");

        // Uses find, not matches: "12345-6789" yields "12345". A code with no five-digit run keeps
        // the device time zone.
        Matcher matcher = FIVE_DIGIT_ZIP_PATTERN.matcher(places.getPostalCode());
        if(matcher.find()){
            String zip5 = matcher.group(0);
            // try-with-resources closes the cursor and database even if the query throws; with no
            // matching row, the default time zone stays.
            try(SQLiteDatabase db = new ZipTimeZoneDbHelper().getReadableDatabase()) {
                // The zip is bound twice, so a row matches when begin <= zip5 <= end; only the
                // first row's tz is used.
                try(Cursor cursor = db.query("ziptz", new String[]{"tz"}, "begin <= ? AND end >= ?", new String[]{zip5, zip5}, null,null,null)) {
                    if(cursor.moveToFirst()) {
                        tz = cursor.getString(0);
                        Log.d(TAG, "resolved timezone " + tz+" for zip code "+zip5);
                    }
                }
            }
        }
        request.setTimezone(tz);
        request.setVacationSpaces(null);
        request.setNightLightSpaces(null);
        KushHelper.getInstance()
                .alterStructure(mCurrentStructure.getGuid(), request, new Callback<NoonStructure>() {
                    @Override
                    public void onResponse(@NotNull Call<NoonStructure> call, @NotNull Response<NoonStructure> response) {
                        Log.d(TAG, "onResponse: updating zipcode");
                        // Updates the local structure model with the sent zipcode; the response
                        // body is not read.
                        NoonModelService.getInstance().alterStructureZipcode(mCurrentStructure.getGuid(), request.getZipcode());
                        if (dismissOnConfirmation) {
                            // Posted to the UI handler so back navigation runs as its own message.
                            // It is skipped while the notification modal is responsible for
                            // leaving the screen.
                            mHandler.post(()->onBackPressed());
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<NoonStructure> call, @NotNull Throwable t) {
                        Log.e(TAG, "onFailure: unable to update zipcode");
                        // A failure leaves the screen whatever dismissOnConfirmation holds.
                        mHandler.post(()->onBackPressed());
                    }
                });

    }


    /**
     * Sends the messaging token and sets both flags. checkIfTokenHasBeenSentToKush reads the
     * second flag, so later confirms skip the modal.
     */
    private void updateNotificationEnabled(){

        MessagingServiceUtils.Companion.sendRegistrationTokenToKush(this);
        getSharedPreferences("PUSH_NOTIFICATIONS", MODE_PRIVATE).edit()
                .putBoolean("PUSH_NOTIFICATIONS", true).apply();
        getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", MODE_PRIVATE).edit()
                .putBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", true).apply();
    }

    /**
     * False until updateNotificationEnabled has stored the flag; a missing key reads as false.
     */
    private boolean checkIfTokenHasBeenSentToKush(){
        if (!getSharedPreferences("PUSH_NOTIFICATIONS_SENT_TO_KUSH", MODE_PRIVATE)
                .getBoolean("PUSH_NOTIFICATIONS_SENT_TO_KUSH", false)) {
            return false;
        }
        return true;
    }

    /**
     * Both buttons leave the screen; only Continue turns notifications on first. updateZipCode
     * runs while the dialog is shown, and with dismissOnConfirmation false a successful reply
     * leaves the dialog in place.
     */
    private void showEnableNotificationModal(){
        DialogUtils.showConfirmationDialog(this,
                R.string.privacy_settings_notifications_modal_header,
                R.string.privacy_settings_notifications_modal_message,
                R.drawable.enable_notification,
                R.string.Continue,
                R.string.no_thanks,
                ()->{
                    updateNotificationEnabled();
                    onBackPressed();
                },
                this::onBackPressed).show();
    }


    /********************
     ANIMATION STUFF
     ****************************/

    private void transitionStationaryPinToMoving() {
        // Cross-fades from the stationary pin to the moving one on the UI thread; the fading view
        // is set GONE when its animation ends.
        runOnUiThread(() -> {
            try {
                pin.setAlpha(1f);
                pin.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pin.setVisibility(View.GONE);
                    }
                });
                movingPin.setAlpha(0f);
                movingPin.setVisibility(View.VISIBLE);
                // setListener(null) clears the GONE listener that an earlier opposite transition
                // left on this view's animator. Without it, that listener would hide the pin right
                // after it fades in.
                movingPin.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
            } catch (Exception e) {
                Log.w(TAG, "exception in transitionStationaryPinToMoving", e);
            }
        });

    }

    /**
     * Mirror of transitionStationaryPinToMoving: the moving pin fades out and is hidden, and the
     * stationary pin fades in.
     */
    private void transitionMovingPinToStationary() {
        runOnUiThread(() -> {
            try {
                movingPin.setAlpha(1f);
                movingPin.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        movingPin.setVisibility(View.GONE);
                    }
                });
                pin.setAlpha(0f);
                pin.setVisibility(View.VISIBLE);
                pin.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);
            } catch (Exception e) {
                Log.w(TAG, "exception in transitionMovingPinToStationary", e);
            }
        });
    }

    /**
     * animate to center button
     */
    private void animateButtonClicked() {
        // Starts the fade to the pressed image and immediately asks for the reverse, each given
        // 150 ms.
        transitionDrawable.startTransition(150);
        transitionDrawable.reverseTransition(150);
    }


    /*********** inner dbhelper class */

    private class ZipTimeZoneDbHelper extends SQLiteAssetHelper {

        /**
         * Opens zip_tz.db at version 1 through SQLiteAssetHelper, which installs the database from
         * the app's assets on first open; the application context is passed, not the activity.
         */
        private ZipTimeZoneDbHelper() {
            super(getApplicationContext(), "zip_tz.db", null, 1);
        }
    }

    /**
     * Dialog offering three fixed network-provider locations, with the second one preselected.
     * Choosing one asks the fused provider to use it as a mock location. On success it is stored
     * as mLastLocation, so the recenter button and the edit-screen extras use it.
     */
    @SuppressLint("MissingPermission")
    private void showMockLocationPicker() {
        Log.d("AccountMapSet", "showMockLocationPicker: ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.dialog_text_entry);

        ArrayList<Location> mockLocations = new ArrayList<>();
        String[] locationNames = {"Grocery Store by Main Office", "My desk at main office", "Previous Office"};

        Location location = new Location("network");
        location.setSpeed(1f);
        location.setAccuracy(5f);
        location.setLatitude(37.293203);
        location.setLongitude(-121.930662);
        location.setProvider(LocationManager.NETWORK_PROVIDER);

        Location location1 = new Location("network");
        location1.setSpeed(1f);
        location1.setAccuracy(5f);
        location1.setLatitude(37.290914);
        location1.setLongitude(-121.934166);
        location1.setProvider(LocationManager.NETWORK_PROVIDER);

        Location location2 = new Location("network");
        location2.setSpeed(1f);
        location2.setAccuracy(5f);
        location2.setLatitude(37.321810);
        location2.setLongitude(-122.030219);
        location2.setProvider(LocationManager.NETWORK_PROVIDER);

        mockLocations.add(location);
        mockLocations.add(location1);
        mockLocations.add(location2);

        builder.setTitle(R.string.account_map_settings_select_mock_location_modal_header);
        // which indexes both locationNames and mockLocations, which are listed in the same order.
        builder.setSingleChoiceItems(locationNames, 1, (dialog, which)-> {
            Location selected = mockLocations.get(which);
            Log.d(TAG, "showMockLocationPicker: selected = " + which);

            final FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            Task<Void> locationTask = locationProviderClient.setMockLocation(selected);
            locationTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.d("AccountMapSet", "onComplete: mock location set to " + locationNames[which]);
                    if (task.isSuccessful()) {
                        mLastLocation = selected;
                        LocationServices.getFusedLocationProviderClient(AccountMapSettingActivity.this).setMockLocation(mLastLocation);
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("AccountMapSet", "onFailure: unable to mock location " + e.toString());
                }
            });
            // dismiss the dialog shortly after the selection
            new Thread(()->{
                try{
                    Thread.sleep(750);
                }catch (Exception e){

                }
                dialog.dismiss();
            }).start();
        });

        AlertDialog alert = builder.create();

        alert.show();
    }

}
