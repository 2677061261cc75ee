/*
 * Lets the user change the bulb count of a light passed in as the "extra_light" intent extra. Plus
 * and minus buttons step a counter shown in a TextView. A subscription to the model service sets
 * that counter from the light's stored bulb quantity whenever the model emits. On back, a count
 * that differs from the starting value is sent through KushHelper.alterLight behind a progress
 * dialog, the local model is updated on success, and the screen closes either way; an unchanged
 * count closes at once. The model subscription is disposed in onDestroy.
 */
package co.evbedex.alaska.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonAlterLightRequest;
import co.evbedex.alaska.model.NoonAlterLightResponse;
import co.evbedex.alaska.model.NoonLight;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobemodel.FixtureType;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public class FixtureSettingsActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(FixtureSettingsActivity.class);

    View mPlus;
    View mMinus;
    TextView mBulbCount;
    SettingsItemView mFixtureItem;

    private int mInitialBulbCount;

    NoonLight mNoonLight;
    Dialog mDialog;
    Disposable mModelSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A restored instance means the context changed; close the app so it gets relaunched.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.");
            super.onCreate(savedInstanceState);
            finishAffinity();
            return;
        }

        super.onCreate(null);
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_fixture_settings);

        mPlus = findViewById(R.id.plus);
        mMinus = findViewById(R.id.minus);
        mBulbCount = findViewById(R.id.bulb_count);
        mFixtureItem = findViewById(R.id.fixture_settings_item);

        subscribeToViperMsg();

        mNoonLight = getIntent().getParcelableExtra("extra_light");
        setHeaderTitle(FixtureType.getFixtureTypeEnum(mNoonLight.getFixtureType()).getNameResId());

        if (mNoonLight == null) {
            setHeaderTitle(R.string.settings_fixture);
        }

        mPlus.setOnClickListener(v -> {
            // The counter text holds the current count; every write to it in this class is an
            // int's decimal text, so parsing it back works.
            int currentBulbCount = Integer.valueOf(mBulbCount.getText().toString());
            // Plus stops at 99 and minus at 1, keeping clicks within 1..99. At a limit the number
            // stays the same but the animation still plays.
            if (currentBulbCount < 99) {
                currentBulbCount += 1;
            }
            updateCounter(mBulbCount, currentBulbCount, true);
        });

        mMinus.setOnClickListener(v -> {
            int currentBulbCount = Integer.valueOf(mBulbCount.getText().toString());
            if (currentBulbCount > 1) {
                currentBulbCount -= 1;
            }
            updateCounter(mBulbCount, currentBulbCount, false);

        });
        // The starting count is kept so onBackPressed can tell whether anything changed.
        mInitialBulbCount = mNoonLight.getBulbQuantity().intValue();
        mBulbCount.setText(String.valueOf(mInitialBulbCount));

        subscribeModelObserver();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mModelSubscription != null) {
            mModelSubscription.dispose();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the net change matters: going 3→4→3 counts as unchanged and closes without a
        // request.
        int currentBulbCount = Integer.valueOf(mBulbCount.getText().toString());

        if (mInitialBulbCount != currentBulbCount) {
            final NoonAlterLightRequest alterLightRequest = new NoonAlterLightRequest();
            alterLightRequest.setFixtureType(mNoonLight.getFixtureType());
            alterLightRequest.setBulbBrand(mNoonLight.getBulbBrand());
            alterLightRequest.setBulbType(mNoonLight.getBulbType());
            // Fixture type, brand and bulb type are copied from the light as received, so only the
            // quantity differs from it.
            alterLightRequest.setBulbQuantity((long) currentBulbCount);

            mDialog = DialogUtils.showProgressDialog(this, R.string.settings_fixture_progress_dialog_msg);

            KushHelper.getInstance().alterLight(mNoonLight.getGuid(), alterLightRequest, new SimpleCallback<NoonAlterLightResponse>("Kush.alterLight") {
                @Override
                public void onCallback(boolean success, @Nullable NoonAlterLightResponse response) {
                    // On failure only the local model update is skipped; the dialog still closes
                    // and the screen still finishes, so the new count is dropped.
                    if (success) {
                        NoonModelService.getInstance().alterLight(mNoonLight.getGuid(), alterLightRequest.getFixtureType(), alterLightRequest.getBulbBrand(), alterLightRequest.getBulbType(), (long) currentBulbCount);
                    }
                    // Dialog and navigation changes are posted to the UI thread, whichever thread
                    // the callback runs on.
                    runOnUiThread(() -> {
                        mDialog.dismiss();
                        // The helper reaches Activity.onBackPressed directly; calling this class's
                        // override again would resend the request.
                        superOnBackPressed();
                        finish();
                        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                    });
                }
            });
        } else {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
        }
    }

    /**
     * Each model emission is mapped on a computation thread to every light in
     * ModelUtils.getCurrentSpaces, reached through each space's lines; the emitted model itself is
     * not read. The light with a matching GUID then sets the counter on the UI thread. onError and
     * onComplete do nothing, so the counter simply stops updating.
     */
    private void subscribeModelObserver() {
        Observer<List<NoonLight>> modelObserver = new Observer<List<NoonLight>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Keeping the Disposable lets onDestroy end the subscription.
                mModelSubscription = d;
            }

            @Override
            public void onNext(List<NoonLight> lights) {
                NoonLight light = CollectionsKt.firstOrNull(lights, l -> Objects.equals(l.getGuid(), mNoonLight.getGuid()));
                if (light != null) {
                    // A model update overwrites any unsaved plus/minus count with the stored
                    // quantity and plays the grow animation.
                    runOnUiThread(() -> updateCounter(mBulbCount, light.getBulbQuantity().intValue(), true));
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };


        NoonModelService.getInstance()
                .getNoonModelObservable()
                .observeOn(Schedulers.computation())
                .map(noonModel -> {
                    List<NoonSpace> spaces = ModelUtils.getCurrentSpaces();
                    return CollectionsKt.flatMap(spaces, NoonSpace::getLines);
                })
                .map(lines -> CollectionsKt.flatMap(lines, NoonLine::getLights))
                .subscribe(modelObserver);
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the text, then scales the view to 1.25 when adding or 0.75 when subtracting over 100
     * ms, and back to 1 over another 100 ms.
     */
    final void updateCounter(TextView view, int value, boolean isAdd) {
        view.setText(String.valueOf(value));
        float scale = isAdd ? 1.25f : 0.75f;
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(100)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()).start();

    }
}
