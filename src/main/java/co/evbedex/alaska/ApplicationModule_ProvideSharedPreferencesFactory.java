/*
 * Supplies SharedPreferences from ApplicationModule.provideSharedPreferences(Context) as a Dagger
 * Factory. The module is held directly, but the Context comes from a Provider. Each get()
 * therefore first asks contextProvider for a Context and then passes it to the module, and nothing
 * is kept between calls.
 */
package co.evbedex.alaska;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_ProvideSharedPreferencesFactory
    implements Factory<SharedPreferences> {
  private final ApplicationModule module;

  // Read lazily: get() asks this provider on each call, not when the factory is built.
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideSharedPreferencesFactory(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideInstance(module, contextProvider);
  }

  public static SharedPreferences provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    return proxyProvideSharedPreferences(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideSharedPreferencesFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }

  /** Proxies {@link ApplicationModule#provideSharedPreferences(Context)}. */
  public static SharedPreferences proxyProvideSharedPreferences(
      ApplicationModule instance,
      Context context) {
    // A null result from the module throws a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.provideSharedPreferences(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
