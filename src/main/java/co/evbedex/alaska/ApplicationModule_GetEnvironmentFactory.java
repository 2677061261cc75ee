/*
 * Supplies Environment instances by taking a Context from its provider and calling
 * ApplicationModule.getEnvironment with it. The call goes through a static proxy that throws a
 * NullPointerException with a fixed message if the module returns null.
 */
package co.evbedex.alaska;

import android.content.Context;

import co.evbedex.alaska.kush.Environment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_GetEnvironmentFactory implements Factory<Environment> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_GetEnvironmentFactory(ApplicationModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Environment get() {
    // Each call runs getEnvironment again, and that method constructs a new Environment every
    // time.
    return provideInstance(module, contextProvider);
  }

  public static Environment provideInstance(ApplicationModule module,
      Provider<Context> contextProvider) {
    return proxyGetEnvironment(module, contextProvider.get());
  }

  public static ApplicationModule_GetEnvironmentFactory create(ApplicationModule module,
      Provider<Context> contextProvider) {
    // create only stores the module and the provider; no Context is requested until get is called.
    return new ApplicationModule_GetEnvironmentFactory(module, contextProvider);
  }

  /** Proxies {@link ApplicationModule#getEnvironment(Context)}. */
  public static Environment proxyGetEnvironment(ApplicationModule instance, Context context) {
    return Preconditions.checkNotNull(
        instance.getEnvironment(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
