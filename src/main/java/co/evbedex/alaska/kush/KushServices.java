/*
 * Builds and caches Retrofit service proxies for each backend. The base URL comes either from a
 * host prefix joined to the chosen KushStack host, or from endpoint URLs loaded into the shared
 * NoonEndpoints. Constants that carry a key need setEndpoints to have been called first; callers
 * then call getService or one of the Watoo getters on a constant. Each proxy is built once and
 * kept in a static map shared by all constants, and setting endpoints empties that map so later
 * calls rebuild against the new URLs. getVaderUrl and getViperUrl expose two raw endpoint URLs and
 * throw while none are loaded.
 */
package co.evbedex.alaska.kush;

import co.evbedex.alaska.kush.services.BobbajoService;
import co.evbedex.alaska.kush.services.DexService;
import co.evbedex.alaska.kush.services.FinnService;
import co.evbedex.alaska.kush.services.HanSoloService;
import co.evbedex.alaska.kush.services.ObiWanService;
import co.evbedex.alaska.kush.services.ReyService;
import co.evbedex.alaska.kush.services.ViperService;
import co.evbedex.alaska.kush.services.WatooService;
import co.evbedex.alaska.kush.services.YodaService;
import co.evbedex.alaska.model.NoonEndpoints;

import java.util.HashMap;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Constants built with a String third argument use a NoonEndpoints key and always pass true to
 * OkHttpUtils.getOkHttpClient; those built with a boolean take a host prefix and their own flag.
 */
enum KushServices {
    Finn("finn", FinnService.class, false),
    ObiWan("obiwan", ObiWanService.class, true),
    Dex("dex", DexService.class, true),
    WatooDev("watoo", WatooService.class, false),
    WatooProd("noonhome", WatooService.class, false),
    Bobbajo(null, BobbajoService.class, "action"),
    Rey(null, ReyService.class, "mutation"),
    Yoda(null, YodaService.class, "query"),
    Viper(null, ViperService.class, "notification"),
    HanSolo(null, HanSoloService.class, "external-device");

    private static NoonEndpoints mNoonEndpoints;
    /**
     * Keyed by mKey when set, otherwise by mPrefix, and never by stack, so a proxy built for one
     * stack is returned for any later stack until clearCache or setEndpoints empties the map.
     */
    private static HashMap<String, Object> mCache = new HashMap<>();
    private String mKey;

    private String mPrefix;
    private Class mServiceClass;
    private boolean mAuthenticator;

    private KushServices(String prefix, Class serviceClass, boolean authenticator) {
        mPrefix = prefix;
        mServiceClass = serviceClass;
        mAuthenticator = authenticator;
    }

    /**
     * Key constants pass a null prefix, so the key alone names both their cache entry and their
     * endpoint.
     */
    private KushServices(String prefix, Class serviceClass, String key) {
        mPrefix = prefix;
        mServiceClass = serviceClass;
        mKey = key;
        mAuthenticator = true;
    }

    public static void clearCache() {
        mCache.clear();
    }

    /**
     * Clearing is needed because proxies of key constants hold the previous endpoint URLs as their
     * base.
     */
    public static void setEndpoints(NoonEndpoints noonEndpoints) {
        mNoonEndpoints = noonEndpoints;
        mCache.clear();
    }

    public static NoonEndpoints getEndpoints() {
        return mNoonEndpoints;
    }

    public static String getVaderUrl() {
        if (mNoonEndpoints == null) {
            throw new RuntimeException("no endpoints for vader");
        }
        return mNoonEndpoints.getDevice();
    }

    public static String getViperUrl() {
        if (mNoonEndpoints == null) {
            throw new RuntimeException("no endpoints for viper");
        }
        return mNoonEndpoints.getNotification();
    }

    public Object getService(final KushStack stack) {
        String key = mKey != null ? mKey : mPrefix;
        Object service = mCache.get(key);
        if (service == null) {
            String baseUrl = mKey != null ? getEndpoint(mKey) : "https://" + mPrefix + "." + stack.getBaseURL();
            OkHttpClient okHttpClientForXionConfiguredBody =
                    OkHttpUtils.getOkHttpClient(mAuthenticator);
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClientForXionConfiguredBody)
                    .build()
                    .create(mServiceClass);
            mCache.put(key, service);
        }
        return service;
    }

    /**
     * Ignores any stack and builds against a fixed host; the proxy is cached under this constant's
     * prefix, so WatooProd uses the noonhome entry.
     */
    public Object getWatooProdService() {
        String key = mKey != null ? mKey : mPrefix;
        Object service = mCache.get(key);
        if (service == null) {
            OkHttpClient okHttpClientForXionConfiguredBody =
                    OkHttpUtils.getOkHttpClient(mAuthenticator);
            service = new Retrofit.Builder()
                    .baseUrl("https://home.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClientForXionConfiguredBody)
                    .build()
                    .create(mServiceClass);
            mCache.put(key, service);
        }
        return service;
    }

    /**
     * Works like getService for a prefix constant but takes its client from
     * getWatooDevOkHttpClient; it caches under the same prefix key that getService would use.
     */
    public Object getWatooDevService(final KushStack stack) {
        String key = mKey != null ? mKey : mPrefix;
        Object service = mCache.get(key);
        if (service == null) {
            String baseUrl = "https://" + mPrefix + "." + stack.getBaseURL();
            OkHttpClient okHttpClientForXionConfiguredBody =
                    OkHttpUtils.getWatooDevOkHttpClient(mAuthenticator);
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClientForXionConfiguredBody)
                    .build()
                    .create(mServiceClass);
            mCache.put(key, service);
        }
        return service;
    }

    /**
     * Maps each of the five keys used by the constants to its NoonEndpoints URL; an unrecognised
     * key throws the same exception as missing endpoints.
     */
    private static String getEndpoint(String key) {
        if (mNoonEndpoints == null) {
            throw new RuntimeException("endpoints not loaded");
        } else if (key.equals("action")) {
            return mNoonEndpoints.getAction();
        } else if (key.equals("mutation")) {
            return mNoonEndpoints.getMutation();
        } else if (key.equals("query")) {
            return mNoonEndpoints.getQuery();
        } else if (key.equals("notification")) {
            return mNoonEndpoints.getNotification();
        } else if (key.equals("external-device")) {
            return mNoonEndpoints.getExternal_device();
        } else {
            throw new RuntimeException("endpoints not loaded");
        }
    }
}
