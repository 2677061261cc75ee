/*
 * Supplies FinnService by taking an HTTP client and a Gson converter factory from their providers
 * and passing them to ApplicationModule.provideFinnService. The instance methods delegate to
 * static ones, so the same construction can run from providers or from values already in hand. The
 * final proxy step turns a null result from the module into a NullPointerException.
 */
package co.evbedex.alaska;

import co.evbedex.alaska.kush.services.FinnService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_ProvideFinnServiceFactory implements Factory<FinnService> {
  private final ApplicationModule module;

  // This field has no qualifier of its own; the module method it feeds declares its client
  // parameter as the one named noTokenInterceptor.
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<GsonConverterFactory> factoryProvider;

  public ApplicationModule_ProvideFinnServiceFactory(ApplicationModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<GsonConverterFactory> factoryProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public FinnService get() {
    return provideInstance(module, okHttpClientProvider, factoryProvider);
  }

  public static FinnService provideInstance(
      ApplicationModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<GsonConverterFactory> factoryProvider) {
    // The client is requested before the converter factory, and both are requested on every call.
    return proxyProvideFinnService(module, okHttpClientProvider.get(), factoryProvider.get());
  }

  public static ApplicationModule_ProvideFinnServiceFactory create(
      ApplicationModule module,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<GsonConverterFactory> factoryProvider) {
    return new ApplicationModule_ProvideFinnServiceFactory(
        module, okHttpClientProvider, factoryProvider);
  }

  /** Proxies {@link ApplicationModule#provideFinnService(OkHttpClient, GsonConverterFactory)}. */
  public static FinnService proxyProvideFinnService(
      ApplicationModule instance,
      OkHttpClient okHttpClient,
      GsonConverterFactory gsonConverterFactory) {
    return Preconditions.checkNotNull(
        instance.provideFinnService(okHttpClient, gsonConverterFactory),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
