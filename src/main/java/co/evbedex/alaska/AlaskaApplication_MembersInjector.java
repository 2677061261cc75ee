/*
 * Fills the two injected fields of AlaskaApplication from a pair of providers. injectMembers takes
 * one value from each provider per call, environment first and then apiClient, and writes each
 * straight into its protected field. The static inject methods do the same assignment with a value
 * the caller already holds.
 */
package co.evbedex.alaska;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AlaskaApplication_MembersInjector implements MembersInjector<AlaskaApplication> {
  private final Provider<Environment> environmentProvider;

  private final Provider<ApiClient> apiClientProvider;

  public AlaskaApplication_MembersInjector(Provider<Environment> environmentProvider,
      Provider<ApiClient> apiClientProvider) {
    this.environmentProvider = environmentProvider;
    this.apiClientProvider = apiClientProvider;
  }

  public static MembersInjector<AlaskaApplication> create(Provider<Environment> environmentProvider,
      Provider<ApiClient> apiClientProvider) {
    return new AlaskaApplication_MembersInjector(environmentProvider, apiClientProvider);
  }

  @Override
  public void injectMembers(AlaskaApplication instance) {
    // Each call asks the provider again, so whether the same instance comes back depends on how
    // that provider is scoped.
    injectEnvironment(instance, environmentProvider.get());
    injectApiClient(instance, apiClientProvider.get());
  }

  public static void injectEnvironment(AlaskaApplication instance,
      Environment environment) {
    instance.environment = environment;
  }

  public static void injectApiClient(AlaskaApplication instance,
      ApiClient apiClient) {
    instance.apiClient = apiClient;
  }
}
