/*
 * Exposes ContextModule.getContext() as a Dagger Factory for Context, so each get() hands out the
 * Context that was given to ContextModule's constructor.
 */
package co.evbedex.alaska;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ContextModule_GetContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_GetContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideInstance(module);
  }

  public static Context provideInstance(ContextModule module) {
    return proxyGetContext(module);
  }

  public static ContextModule_GetContextFactory create(ContextModule module) {
    return new ContextModule_GetContextFactory(module);
  }

  /** Proxies {@link ContextModule#getContext()}. */
  public static Context proxyGetContext(ContextModule instance) {
    // If ContextModule was built with a null Context, get() throws here instead of returning null.
    return Preconditions.checkNotNull(
        instance.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
