/*
 * Supplies the HTTP client that carries the token interceptor. It takes the logging interceptor
 * from its provider and passes it to ApplicationModule.provideOkHttpClientTokenInterceptor. get,
 * provideInstance and the static proxy form one chain: a provider value goes in and the module
 * result comes out, with a null result rejected as a NullPointerException under a fixed message.
 * Each call builds through the module again, and this class holds no result.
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
public final class ApplicationModule_ProvideOkHttpClientTokenInterceptorFactory
    implements Factory<OkHttpClient> {
  private final ApplicationModule module;

  private final Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  public ApplicationModule_ProvideOkHttpClientTokenInterceptorFactory(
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
    // The module places its token interceptor ahead of this logging interceptor and adds the
    // logging one only in debug builds.
    return proxyProvideOkHttpClientTokenInterceptor(module, loggingInterceptorProvider.get());
  }

  public static ApplicationModule_ProvideOkHttpClientTokenInterceptorFactory create(
      ApplicationModule module,
      Provider<HttpLoggingInterceptor> loggingInterceptorProvider) {
    return new ApplicationModule_ProvideOkHttpClientTokenInterceptorFactory(
        module, loggingInterceptorProvider);
  }

  /**
   * Proxies {@link ApplicationModule#provideOkHttpClientTokenInterceptor(HttpLoggingInterceptor)}.
   */
  public static OkHttpClient proxyProvideOkHttpClientTokenInterceptor(
      ApplicationModule instance,
      HttpLoggingInterceptor loggingInterceptor) {
    return Preconditions.checkNotNull(
        instance.provideOkHttpClientTokenInterceptor(loggingInterceptor),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
