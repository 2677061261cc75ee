/*
 * Supplies the Gson converter factory by taking a Gson from its provider and handing it to
 * ApplicationModule.provideGsonConverterFactory. get goes through provideInstance, which fetches
 * the Gson, and then through the static proxy, which rejects a null result with a
 * NullPointerException.
 */
package co.evbedex.alaska;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_ProvideGsonConverterFactoryFactory
    implements Factory<GsonConverterFactory> {
  private final ApplicationModule module;

  // Asked once on every get call; this class keeps no result between calls.
  private final Provider<Gson> gsonProvider;

  public ApplicationModule_ProvideGsonConverterFactoryFactory(
      ApplicationModule module,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GsonConverterFactory get() {
    return provideInstance(module, gsonProvider);
  }

  public static GsonConverterFactory provideInstance(
      ApplicationModule module,
      Provider<Gson> gsonProvider) {
    return proxyProvideGsonConverterFactory(module, gsonProvider.get());
  }

  public static ApplicationModule_ProvideGsonConverterFactoryFactory create(
      ApplicationModule module,
      Provider<Gson> gsonProvider) {
    // create only stores its arguments; nothing is built until get runs.
    return new ApplicationModule_ProvideGsonConverterFactoryFactory(module, gsonProvider);
  }

  /** Proxies {@link ApplicationModule#provideGsonConverterFactory(Gson)}. */
  public static GsonConverterFactory proxyProvideGsonConverterFactory(
      ApplicationModule instance,
      Gson gson) {
    return Preconditions.checkNotNull(
        instance.provideGsonConverterFactory(gson),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
