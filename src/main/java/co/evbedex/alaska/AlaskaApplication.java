/*
 * Boots the app's process-wide services when the Application is created, and tears some of them
 * down on termination. onCreate first sets up the setup model and the model service. It then
 * builds the dependency graph and injects environment and apiClient into this object. Only after
 * that can KushHelper start with the injected environment, and its viper observable goes to both
 * ModelViperObserver and the OTA tracker. A subscription on the Kush error stream, delivered on
 * the main thread, handles a renewal failure by signing out and opening the login screen. Last,
 * the pause/resume watcher is registered to track foreground state.
 */
package co.evbedex.alaska;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import co.evbedex.alaska.kush.ApiClient;
import co.evbedex.alaska.kush.Environment;
import co.evbedex.alaska.kush.KushError;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.ModelViperObserver;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.kush.OtaHelper;
import co.evbedex.alaska.oobe.AccountActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.LocoColor;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import javax.inject.Inject;

import kotlinx.coroutines.GlobalScope;

public class AlaskaApplication extends Application {

    private final static String TAG = Tag.make(AlaskaApplication.class);
    /**
     * One watcher instance serves the whole process, so its resumed-activity count covers every
     * activity; onTerminate needs this same reference to unregister it.
     */
    private Application.ActivityLifecycleCallbacks mPauseResumeWatcher = new AlaskaResumePauseWatcher();

    @Inject
    protected Environment environment;

    @Inject
    protected ApiClient apiClient;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();

        initSetupModel();
        NoonModelService.init();

        ApplicationComponent component = DaggerApplicationComponent.builder()
                .contextModule(new ContextModule(this))
                .build();

        // Must run before KushHelper.start below, because environment stays null until injection
        // fills it.
        component.inject(this);

        KushHelper.start(environment, GlobalScope.INSTANCE);
        ModelViperObserver.init(KushHelper.getInstance().getViperObservable());
        ModelViperObserver.getInstance().start();
        OtaHelper.OtaTracker.startListening(KushHelper.getInstance().getViperObservable(), AndroidSchedulers.mainThread());

        // When the session cannot be renewed, sign out and open the account screen.
        KushHelper.getInstance().getKushErrorObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<KushError>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.d(TAG, "onSubscribe");
                    }

                    @Override
                    public void onNext(KushError error) {
                        Log.d(TAG, "error has changed");
                        // Any other error code is only logged and causes no further action.
                        if (error.getErrorCode() == KushError.CANNOT_RENEW) {
                            Log.e(TAG, "cannot renew");

                            KushHelper.getInstance().signOut();

                            Intent intent = new Intent(AlaskaApplication.this, AccountActivity.class);

                            intent.putExtra(AccountActivity.ACCOUNT_ACTION_TYPE, AccountActivity.ACCOUNT_LOG_IN);
                            // Needed because the activity is started from the Application context,
                            // which has no task of its own.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: " + e);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete");
                    }
                });

        LocoColor.start(this);

        registerActivityLifecycleCallbacks(mPauseResumeWatcher);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(mPauseResumeWatcher);
        ModelViperObserver.getInstance().stop();
        OtaHelper.OtaTracker.stopListening();
    }

    private void initSetupModel() {
        SetupModel.initInstance();
    }

}
