/*
 * Builds and holds the app's shared object graph. A builder takes a required context module and an
 * optional application module. The constructor then links a chain of providers: a logging
 * interceptor feeds an OkHttp client, Gson feeds a converter factory, those two feed a
 * FinnService, and that feeds the ApiClient. Every provider except the context one is wrapped in
 * DoubleCheck, so each object is built once per component and then reused. The environment has no
 * provider and is recomputed on every call. The two inject methods hand the shared ApiClient and
 * an environment to the application object and to the geofence intent service.
 */
package co.evbedex.alaska;

import android.content.SharedPreferences;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;
import co.evbedex.alaska.kush.services.FinnService;
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService;
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService_MembersInjector;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("unchecked")
public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<HttpLoggingInterceptor> provideLoggingInterceptorProvider;

  private Provider<OkHttpClient> provideOkHttpClientNoTokenInterceptorProvider;

  private Provider<Gson> gsonProvider;

  private Provider<GsonConverterFactory> provideGsonConverterFactoryProvider;

  private Provider<FinnService> provideFinnServiceProvider;

  private Provider<ApiClient> getApiClientProvider;

  private ContextModule contextModule;

  /**
   * Not wrapped in DoubleCheck, so each get() asks the context module again; its only consumer is
   * the memoized shared-preferences provider, which calls it at most once.
   */
  private ContextModule_GetContextFactory getContextProvider;

  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  private ApplicationModule applicationModule;

  /**
   * Private, so Builder.build() is the only way in, and build() has already checked that a context
   * module is present.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider is created only after the providers passed into it are assigned.
   * For example, the FinnService provider needs the client and converter providers first; moving
   * it earlier would pass null fields into its factory.
   */
  private void initialize(final Builder builder) {
    this.applicationModule = builder.applicationModule;
    this.contextModule = builder.contextModule;
    this.provideLoggingInterceptorProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideLoggingInterceptorFactory.create(builder.applicationModule));

    this.provideOkHttpClientNoTokenInterceptorProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideOkHttpClientNoTokenInterceptorFactory.create(
                builder.applicationModule, provideLoggingInterceptorProvider));

    this.gsonProvider =
        DoubleCheck.provider(ApplicationModule_GsonFactory.create(builder.applicationModule));

    this.provideGsonConverterFactoryProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideGsonConverterFactoryFactory.create(
                builder.applicationModule, gsonProvider));

    this.provideFinnServiceProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideFinnServiceFactory.create(
                builder.applicationModule,
                provideOkHttpClientNoTokenInterceptorProvider,
                provideGsonConverterFactoryProvider));

    this.getApiClientProvider =
        DoubleCheck.provider(
            ApplicationModule_GetApiClientFactory.create(
                builder.applicationModule, provideFinnServiceProvider));

    this.getContextProvider = ContextModule_GetContextFactory.create(builder.contextModule);

    this.provideSharedPreferencesProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideSharedPreferencesFactory.create(
                builder.applicationModule, getContextProvider));
  }

  /**
   * Not cached: each call re-runs the module's environment method with the current context, so the
   * application and the geofence service each get their own call's result.
   */
  @Override
  public Environment getEnvironment() {
    return ApplicationModule_GetEnvironmentFactory.proxyGetEnvironment(
        applicationModule, ContextModule_GetContextFactory.proxyGetContext(contextModule));
  }

  @Override
  public ApiClient getApiClient() {
    return getApiClientProvider.get();
  }

  @Override
  public SharedPreferences getSharedPreferences() {
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public void inject(AlaskaApplication alaskaApplication) {
    injectAlaskaApplication(alaskaApplication);
  }

  @Override
  public void inject(GeofenceTransitionsIntentService geofenceTransitionsIntentService) {
    injectGeofenceTransitionsIntentService(geofenceTransitionsIntentService);
  }

  @CanIgnoreReturnValue
  private AlaskaApplication injectAlaskaApplication(AlaskaApplication instance) {
    AlaskaApplication_MembersInjector.injectEnvironment(instance, getEnvironment());
    // Because the ApiClient provider is DoubleCheck-wrapped, this is the same instance that
    // getApiClient() and the geofence service receive.
    AlaskaApplication_MembersInjector.injectApiClient(instance, getApiClientProvider.get());
    return instance;
  }

  @CanIgnoreReturnValue
  private GeofenceTransitionsIntentService injectGeofenceTransitionsIntentService(
      GeofenceTransitionsIntentService instance) {
    GeofenceTransitionsIntentService_MembersInjector.injectApiClient(
        instance, getApiClientProvider.get());
    GeofenceTransitionsIntentService_MembersInjector.injectEnvironment(instance, getEnvironment());
    return instance;
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private ContextModule contextModule;

    private Builder() {}

    /**
     * The context module has no default and must be supplied, while a missing application module
     * is replaced by a freshly constructed one.
     */
    public ApplicationComponent build() {
      if (contextModule == null) {
        throw new IllegalStateException(ContextModule.class.getCanonicalName() + " must be set");
      }
      if (applicationModule == null) {
        this.applicationModule = new ApplicationModule();
      }
      return new DaggerApplicationComponent(this);
    }

    /**
     * checkNotNull rejects null here with an exception, so an unset module can only be caught
     * later in build().
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }
  }
}
