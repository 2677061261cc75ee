/*
 * Declares the singleton dependency graph built from ApplicationModule. It can inject
 * AlaskaApplication and the geofence transitions service, and it exposes the environment, the API
 * client and shared preferences directly.
 */
package co.evbedex.alaska;

import android.content.SharedPreferences;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = {ApplicationModule.class})
@Singleton // Constraints this component to one-per-application or unscoped bindings.
interface ApplicationComponent {

    void inject(AlaskaApplication application);
    void inject(GeofenceTransitionsIntentService service);

    Environment getEnvironment();
    ApiClient getApiClient();
    SharedPreferences getSharedPreferences();
}
