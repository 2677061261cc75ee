package co.evbedex.alaska.kush;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Builds the OkHttp clients for the Kush services. Every client sends the session token held by
 * Authorization; an authenticating client also renews the token through Authorization when a
 * service refuses it (401) and publishes KushError CANNOT_RENEW when it cannot.
 */
public class OkHttpUtils {
    private static final String HEADER = "Authorization";

    private static String currentToken() {
        try {
            return KushHelper.getInstance().getToken();
        } catch (RuntimeException e) {
            // Kush not started yet: no session.
            return null;
        }
    }

    /**
     * Adds the session token, when one is held, to every request.
     */
    public static class TokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String token = currentToken();
            if (token != null && request.header(HEADER) == null) {
                request = request.newBuilder().header(HEADER, "Bearer " + token).build();
            }
            return chain.proceed(request);
        }
    }

    /**
     * On a refused token, renews it once and retries the request with the new one.
     */
    static class TokenAuthenticator implements Authenticator {
        @Override
        public Request authenticate(Route route, Response response) {
            if (response.priorResponse() != null) {
                // Already retried with a renewed token.
                return null;
            }
            String sent = response.request().header(HEADER);
            String token;
            synchronized (OkHttpUtils.class) {
                token = currentToken();
                if (token == null) {
                    return null;
                }
                if (sent != null && sent.equals("Bearer " + token)) {
                    // Renewal failures refused by Finn are published by Authorization itself.
                    KushHelper.getInstance().renewTokenSync();
                    String renewed = currentToken();
                    if (renewed == null) {
                        return null;
                    }
                    if (renewed.equals(token)) {
                        KushHelper.getInstance().setKushError(
                                new KushError(KushError.CANNOT_RENEW, "cannot renew the token"));
                        return null;
                    }
                    token = renewed;
                }
            }
            return response.request().newBuilder().header(HEADER, "Bearer " + token).build();
        }
    }

    public static OkHttpClient getOkHttpClient(boolean authenticator) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new TokenInterceptor());
        if (authenticator) {
            builder.authenticator(new TokenAuthenticator());
        }
        return builder.build();
    }

    /**
     * The client for the development Watoo stack: the same client, logging whole requests and
     * replies.
     */
    public static OkHttpClient getWatooDevOkHttpClient(boolean authenticator) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return getOkHttpClient(authenticator).newBuilder().addInterceptor(logging).build();
    }
}
