/*
 * Supplies ApiClient instances by taking a FinnService from its provider and passing it to
 * ApplicationModule.getApiClient. get and provideInstance work from the provider, while
 * proxyGetApiClient takes a service already in hand. That last step rejects a null result by
 * throwing a NullPointerException with the stated message.
 */
package co.evbedex.alaska;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.services.FinnService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_GetApiClientFactory implements Factory<ApiClient> {
  private final ApplicationModule module;

  private final Provider<FinnService> finnServiceProvider;

  public ApplicationModule_GetApiClientFactory(ApplicationModule module,
      Provider<FinnService> finnServiceProvider) {
    this.module = module;
    this.finnServiceProvider = finnServiceProvider;
  }

  @Override
  public ApiClient get() {
    return provideInstance(module, finnServiceProvider);
  }

  public static ApiClient provideInstance(ApplicationModule module,
      Provider<FinnService> finnServiceProvider) {
    // Nothing here caches; each get fetches a service and calls the module method again.
    return proxyGetApiClient(module, finnServiceProvider.get());
  }

  public static ApplicationModule_GetApiClientFactory create(ApplicationModule module,
      Provider<FinnService> finnServiceProvider) {
    return new ApplicationModule_GetApiClientFactory(module, finnServiceProvider);
  }

  /** Proxies {@link ApplicationModule#getApiClient(FinnService)}. */
  public static ApiClient proxyGetApiClient(ApplicationModule instance,
      FinnService finnService) {
    return Preconditions.checkNotNull(
        instance.getApiClient(finnService),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
