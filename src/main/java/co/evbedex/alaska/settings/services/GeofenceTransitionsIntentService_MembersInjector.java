/*
 * Assigns the ApiClient and Environment dependencies to a GeofenceTransitionsIntentService's
 * protected fields. Each injectMembers call pulls a value from both Providers in turn.
 */
package co.evbedex.alaska.settings.services;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GeofenceTransitionsIntentService_MembersInjector implements MembersInjector<GeofenceTransitionsIntentService> {
  private final Provider<ApiClient> apiClientProvider;

  private final Provider<Environment> environmentProvider;

  /**
   * Holds the two Providers so that values are fetched at injection time rather than at
   * construction time.
   */
  public GeofenceTransitionsIntentService_MembersInjector(Provider<ApiClient> apiClientProvider,
      Provider<Environment> environmentProvider) {
    this.apiClientProvider = apiClientProvider;
    this.environmentProvider = environmentProvider;
  }

  public static MembersInjector<GeofenceTransitionsIntentService> create(
      Provider<ApiClient> apiClientProvider, Provider<Environment> environmentProvider) {
    return new GeofenceTransitionsIntentService_MembersInjector(
        apiClientProvider, environmentProvider);
  }

  @Override
  public void injectMembers(GeofenceTransitionsIntentService instance) {
    // The apiClient field is assigned before environment; each Provider.get call supplies the
    // value for that injection.
    injectApiClient(instance, apiClientProvider.get());
    injectEnvironment(instance, environmentProvider.get());
  }

  /**
   * The static setters let a caller inject a single field directly, without building the injector.
   */
  public static void injectApiClient(
      GeofenceTransitionsIntentService instance, ApiClient apiClient) {
    instance.apiClient = apiClient;
  }

  public static void injectEnvironment(
      GeofenceTransitionsIntentService instance, Environment environment) {
    instance.environment = environment;
  }
}
