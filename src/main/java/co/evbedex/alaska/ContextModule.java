package co.evbedex.alaska;

import android.content.Context;

import dagger.Provides;

/**
 * Supplies the application's Context to the graph (ApplicationModule includes it).
 */
@dagger.Module
public class ContextModule {

    private final Context context;

    public ContextModule(Context context) {
        this.context = context;
    }

    @Provides
    public Context getContext() {
        return context;
    }
}
