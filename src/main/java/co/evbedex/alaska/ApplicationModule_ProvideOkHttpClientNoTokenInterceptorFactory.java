/*
 * Supplies the HTTP client that has no token interceptor. It takes the shared logging interceptor
 * from its provider and calls ApplicationModule.provideOkHttpClientNoTokenInterceptor with it. The
 * logging interceptor is fetched on every call, whether or not the module then attaches it, which
 * it does only in debug builds. The static proxy turns a null result from the module into a
 * NullPointerException, so callers of get never receive null.
 */
package co.evbedex.alaska;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModule_ProvideOkHttpClientNoTokenInterceptorFactory
    implements Factory<OkHttpClient> {
  private final ApplicationModule module;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  public ApplicationModule_ProvideOkHttpClientNoTokenInterceptorFactory(
      ApplicationModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    this.module = module;
    this.loggingInterceptorProvider = loggingInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, loggingInterceptorProvider);
  }

  public static OkHttpClient provideInstance(
      ApplicationModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    // Follows the same construction path as the token variant; only the module method it calls
    // differs.
    return proxyProvideOkHttpClientNoTokenInterceptor(module, loggingInterceptorProvider.get());
  }

  public static ApplicationModule_ProvideOkHttpClientNoTokenInterceptorFactory create(
      ApplicationModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    return new ApplicationModule_ProvideOkHttpClientNoTokenInterceptorFactory(
        module, loggingInterceptorProvider);
  }

  /**
   * Proxies {@link ApplicationModule#provideOkHttpClientNoTokenInterceptor(HttpLoggingInterceptor)}.
   */
  public static OkHttpClient proxyProvideOkHttpClientNoTokenInterceptor(
      ApplicationModule instance,
      HttpLoggingInterceptor loggingInterceptor) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpClientNoTokenInterceptor(loggingInterceptor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
