/*
 * Supplies the HttpLoggingInterceptor returned by ApplicationModule.provideLoggingInterceptor(),
 * as a Dagger Factory. create() builds a factory bound to one module. Each get() calls the module
 * again through provideInstance() and the proxy, because the factory keeps no result of its own.
 */
package co.evbedex.alaska;

import okhttp3.logging.HttpLoggingInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_ProvideLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideLoggingInterceptorFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor get() {
    return provideInstance(module);
  }

  public static HttpLoggingInterceptor provideInstance(ApplicationModule module) {
    return proxyProvideLoggingInterceptor(module);
  }

  public static ApplicationModule_ProvideLoggingInterceptorFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideLoggingInterceptorFactory(module);
  }

  /** Proxies {@link ApplicationModule#provideLoggingInterceptor()}. */
  public static HttpLoggingInterceptor proxyProvideLoggingInterceptor(ApplicationModule instance) {
    // A null interceptor from the module fails here with a NullPointerException instead of
    // reaching the code that asked for it.
    return Preconditions.checkNotNull(
        instance.provideLoggingInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
