/*
 * Supplies the Gson instance that ApplicationModule.gson() builds, as a Dagger Factory. get() and
 * provideInstance() both go through proxyGson(), which calls the module and rejects a null result.
 */
package co.evbedex.alaska;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_GsonFactory implements Factory<Gson> {
  private final ApplicationModule module;

  public ApplicationModule_GsonFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideInstance(module);
  }

  public static Gson provideInstance(ApplicationModule module) {
    return proxyGson(module);
  }

  public static ApplicationModule_GsonFactory create(ApplicationModule module) {
    return new ApplicationModule_GsonFactory(module);
  }

  /** Proxies {@link ApplicationModule#gson()}. */
  public static Gson proxyGson(ApplicationModule instance) {
    // If gson() returns null, this throws a NullPointerException with the message below, because
    // the binding is not marked nullable.
    return Preconditions.checkNotNull(
        instance.gson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
