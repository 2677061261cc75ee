/*
 * Tells the dependency graph how to build the network stack, the environment and shared
 * preferences, using the context from the included ContextModule. The API client wraps a
 * FinnService, which Retrofit creates over the HTTP client named noTokenInterceptor and a Gson
 * converter built from the single Gson instance. Both named HTTP clients share one logging
 * interceptor, added only in debug builds; the tokenInterceptor client also gets a token
 * interceptor placed ahead of it. Every provider except getEnvironment is singleton-scoped.
 */
package co.evbedex.alaska;

import android.content.Context;
import android.content.SharedPreferences;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.ApiClientKush;
import co.evbedex.alaska.kush.Environment;
import co.evbedex.alaska.kush.GraphQLGenerator;
import co.evbedex.alaska.kush.OkHttpUtils;
import co.evbedex.alaska.kush.retrofit.NoonRequestConsumer;
import co.evbedex.alaska.kush.services.FinnService;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.utils.BuildUtils;

import com.google.gson.Gson;

import dagger.Provides;

import io.reactivex.subjects.PublishSubject;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@dagger.Module(includes = ContextModule.class)
public class ApplicationModule {

    @Provides
    public Environment getEnvironment(Context context) {
        // Not scoped, so each request for an Environment builds a new one with its own GraphQL
        // generation, request consumer and PublishSubject.
        return new Environment(context, GraphQLGenerator.generate(NoonModel.class), new NoonRequestConsumer(), PublishSubject.create());
    }

    @Provides
    @Singleton
    public ApiClient getApiClient(FinnService finnService) {
        return new ApiClientKush(finnService);
    }

    @Provides
    @Singleton
    public FinnService provideFinnService(@Named("noTokenInterceptor") OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(gsonConverterFactory)
                .baseUrl("https://api-host.example")
                .build()
                .create(FinnService.class);
    }

    @Provides
    @Named("tokenInterceptor")
    @Singleton
    public OkHttpClient provideOkHttpClientTokenInterceptor(HttpLoggingInterceptor loggingInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Added first, so in debug builds the logging interceptor sees each request after the
        // token interceptor has handled it.
        builder.interceptors().add(new OkHttpUtils.TokenInterceptor());

        if (BuildUtils.isDebug()) {
            builder.interceptors().add(loggingInterceptor);
        }

        return builder.build();
    }

    @Provides
    @Named("noTokenInterceptor")
    @Singleton
    public OkHttpClient provideOkHttpClientNoTokenInterceptor(HttpLoggingInterceptor loggingInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (BuildUtils.isDebug()) {
            builder.interceptors().add(loggingInterceptor);
        }

        return builder.build();
    }

    @Provides
    @Singleton
    public HttpLoggingInterceptor provideLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of requests and responses.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return interceptor;
    }

    @Provides
    @Singleton
    public Gson gson() {
        return new Gson();
    }

    @Provides
    @Singleton
    public GsonConverterFactory provideGsonConverterFactory(Gson gson) {
        return GsonConverterFactory.create(gson);
    }

    @Provides
    @Singleton
    public SharedPreferences provideSharedPreferences(Context context) {
        // A different preferences file from the "ALASKA_PREFS" one that the pause/resume watcher
        // reads.
        return context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }
}
