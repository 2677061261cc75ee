package co.evbedex.alaska.oobe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.CurrentSamplingHelper;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.kush.filters.CurrentSamplingFilter;
import co.evbedex.alaska.kush.filters.NoonChangeFilter;
import co.evbedex.alaska.model.NoonAlterLineRequest;
import co.evbedex.alaska.model.NoonAlterLineResponse;
import co.evbedex.alaska.model.NoonBulbDetectionRequest;
import co.evbedex.alaska.model.NoonBulbDetectionResponse;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonCurrentSamplingRequest;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonField;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest;
import co.evbedex.alaska.model.NoonSetupEventRequest;
import co.evbedex.alaska.model.NoonShot;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.model.NoonStructure;
import co.evbedex.alaska.oobe.ui.AddDevicesSummaryActivity;
import co.evbedex.alaska.oobemodel.BulbType;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.telemetry.SetupEvent;
import co.evbedex.alaska.telemetry.TelemetryUtils;
import co.evbedex.alaska.ui.BackgroundVideoView;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.LinePulseUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.NoonFieldConstants;
import co.evbedex.alaska.utils.SimpleCallback;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * OOBE step: conduct current sampling to detect the line's bulb type.
 */

public class CurrentSamplingActivity extends OobeBaseActivity {
    static final String TAG = Tag.make(CurrentSamplingActivity.class);

    // end-to-end request-response-complete
    private static final long SAMPLING_SHOT_TIMEOUT = 60000L;
    /**
     * Space found in the current NoonModel by the room's uuid. onCreate finishes the activity when
     * it cannot be found, so most later code uses it without a null check.
     */
    NoonSpace mCurrentSpace = null;
    /**
     * Milliseconds (20 s) to wait after a set-line-lights response whose model state did not yet
     * match, before mLineStateRequestTimeoutRunnable re-sends the request.
     */
    private static final long LINE_STATE_REQUEST_TIMEOUT = 20000L;

    TextView mHeaderText;
    ViewGroup mContainer;
    BackgroundVideoView mVideoView;
    View mDoneView;
    TextView mBulbTypeHeader;
    View mBulbTypeListingScroller;
    TextView mBulbTypeListing;
    TextView mChangeBulbText;
    Button mNextButton;

    TextView mSelectManuallyText;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the main thread's
     * looper. Every delay, timeout and recheck in this class goes through this one handler, which
     * is why cancelling anything means removeCallbacks on it.
     */
    Handler mHandler;
    /**
     * Kept in a field so onDestroy can remove it from mHandler.
     */
    private Runnable mSamplingRecheckRunnable;

    private int mLineShotIndex;  // number of line samples (on vs off) that were requested so far (on-off-on-off_on_off...)
    /**
     * With 2, sampleRequestCompleted runs shot 0 and shot 1 and then requests bulb detection.
     */
    private static final int SHOT_COUNT_PER_LINE = 2;

    int mConsecutiveTimeouts = 0;  // increment on every timeout, reset to zero on any successful (complete) response
    /**
     * Fires SAMPLING_SHOT_TIMEOUT (60000 ms) after a sampling request if no 'completed' field has
     * arrived. It treats the shot as finished, so a lost or failed pass still advances the
     * sequence instead of stalling it.
     */
    final Runnable mSamplingShotTimeoutRunnable = () -> {
            Logger.Companion.e(TAG, "Sampling shot request not completed: timeout");
                    mConsecutiveTimeouts++;
                    sampleRequestCompleted();
        };
    /**
     * Disposable of the Viper subscription that watches currentSamplingState; non-null means
     * subscribed, which enableCurrentSamplingListener checks to avoid a second subscription.
     */
    Disposable mCurrentSamplingListener;
    NoonLine mLineToSample;   // single line to be sampled. TODO: should be able to sample multiple lines
    /**
     * Raw guid from EXTRA_LINE_GUID; used in requests and intents even when the line lookup
     * returned null.
     */
    String lineGuid;
    /**
     * Looked up separately with the same guid as mLineToSample. mLineToSample drives the local
     * shots and the Viper guid match, while this one is handed to the helper and updated after the
     * alterLine request.
     */
    NoonLine line;
    private boolean mSamplingStarted = false;
    /**
     * Set true on the UI thread when the summary is built, and by samplingComplete from the
     * helper's flag; onPause, onBackPressed and showNextButton branch on it.
     */
    private boolean mSamplingComplete = false;

    /**
     * Incremented for each detection that answers 'unknown' and for each failed detection request.
     */
    private int mBulbDetectionFailureCount = 0;
    Disposable mLineLightStateListener;  // listener for field updates approving/rejecting line state change request
    /**
     * 'on' or 'off', set by shoot before each request. The response handler, the Viper line-state
     * listener and the retry timeout all compare against this value or re-send it.
     */
    String mRequestedLineState;
    /**
     * Retry budget shared by shoot's onFailure and mLineStateRequestTimeoutRunnable; reset to zero
     * only in the Viper line-state listener after the requested state is seen.
     */
    int mLightStateRetryCounter = 0;
    private String mCurrentRoomUuid;

    /**
     * Detected bulb types, where entry 0 is the type written to the line. It is reassigned to the
     * helper's list in several places, so it is not always the list allocated here.
     */
    private List<NoonBulbDetectionResponse> mDetectedBulbTypeList = new ArrayList<>();
    /**
     * Set only by the debug long-press; each step of the local shot sequence returns early once it
     * is true.
     */
    private boolean mDebugSkip = false;

    /**
     * Wires up the views, hides and disables Next until sampling completes, and exits early when
     * the room or its space is missing. The helper's completed callback is registered before
     * sampling starts, so a fast completion still reaches bulbDetectionCompleted. Sampling starts
     * only when the helper has not already started, so a recreated screen joins the running pass.
     * If the helper already holds results, the summary is shown at once.
     */
    @Override
    /**
     * Analyze the line and determine its bulbType(s)
     */
 protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TODO: Use correct transition animation
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
        setContentView(R.layout.activity_current_sampling);
        subscribeToViperMsg();
        mContainer = findViewById(R.id.container);
        mHeaderText = findViewById(R.id.header);

        mVideoView = findViewById(R.id.surface);
        mDoneView = findViewById(R.id.done_view);
        mBulbTypeHeader = findViewById(R.id.bulb_type_header);
        mBulbTypeListingScroller = findViewById(R.id.bulb_type_listing_scroller);
        mBulbTypeListing = findViewById(R.id.bulb_type_listing);
        mChangeBulbText = findViewById(R.id.change_bulb_type);
        mSelectManuallyText = findViewById(R.id.select_manually);

        mNextButton = findViewById(R.id.nextButton);
        mHandler = new Handler();

        // Next stays invisible and disabled until showNextButton runs with mSamplingComplete true.
        mNextButton.animate().alpha(0f).start();
        mNextButton.setEnabled(false);

        // Without a current room there is nothing to sample, so the activity finishes before any
        // helper or timer work is set up.
        if (SetupModel.getInstance().getCurrentRoom() == null) {
            Logger.Companion.d(TAG, "getCurrentRoom() == null!");
            finish();
            return;
        }
        mCurrentRoomUuid = SetupModel.getInstance().getCurrentRoom().getUuid();
        Logger.Companion.d(TAG, "spaceGuid: " + mCurrentRoomUuid);
        NoonModel noonModel = NoonModelService.getInstance().getModel();
        mCurrentSpace = ModelUtils.findSpace(mCurrentRoomUuid, noonModel);
        if (mCurrentSpace == null) {
            Logger.Companion.e(TAG, "onCreate called and unable to find current space! Exiting");
            finish();
            return;
        }

        Intent intent = getIntent();
        lineGuid = intent.getStringExtra("EXTRA_LINE_GUID");
        mLineToSample = ModelUtils.findLine(lineGuid, mCurrentSpace);
        line = ModelUtils.findLine(lineGuid, mCurrentSpace);

        setHeaderTitle(R.string.bulb_discovery);
        enableHomeButton(SetupModel.getInstance().isEditingExistingRoom());

        // Debug builds only: a long press on the header abandons live sampling and injects a fixed
        // 'Non-dimmable' result, so the summary path runs without a sampling pass. mDebugSkip is
        // set first so any in-flight shot step returns early.
        if (BuildUtils.isDebug()) {
            mHeaderText.setOnLongClickListener((View view) -> {
                mDebugSkip = true;
                mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
                mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                enableCurrentSamplingListener(false);
                NoonBulbDetectionResponse noonBulbDetectionResponse = new NoonBulbDetectionResponse();
                noonBulbDetectionResponse.setBulbType("Non-dimmable");
                noonBulbDetectionResponse.setDimmable(false);
                noonBulbDetectionResponse.setLine(lineGuid);
                mDetectedBulbTypeList.add(noonBulbDetectionResponse);
                bulbDetectionCompleted();
                return true;
            });
        }

        // Cancels the pending timers and the sampling subscription and tells the helper not to run
        // bulb detection. It then opens IdentifyBulbTypeActivity with EXTRA_DETECTION_FAILURE
        // false, marking this as a user choice rather than a failure, and finishAffinity closes
        // this activity together with those below it in the task.
        mSelectManuallyText.setOnClickListener(v -> {
            Logger.Companion.d(TAG, "onCreate: selectManually pressed");
            mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
            mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
            enableCurrentSamplingListener(false);
            CurrentSamplingHelper.getInstance().setShouldRunBulbDetection(false);
            Intent intentSelectManually = new Intent(CurrentSamplingActivity.this, IdentifyBulbTypeActivity.class);
            intentSelectManually.putExtra("EXTRA_LINE_GUID", lineGuid);
            intentSelectManually.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentSelectManually.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Logger.Companion.d(TAG, "onCreate: " + line);
            intentSelectManually.putExtra("EXTRA_DETECTION_FAILURE", false);
            startActivity(intentSelectManually);
            finishAffinity();
        });

        // The callback ignores the list it receives; bulbDetectionCompleted reads the helper's
        // list itself when its own list is empty and the helper reports completion.
        CurrentSamplingHelper.getInstance().setCompletedCallback(detectedBulbList -> bulbDetectionCompleted());
        // Only a helper that has not started is given the space and line and started, so a running
        // or finished pass is not restarted.
        if (CurrentSamplingHelper.getInstance().getCurrentSamplingStarted() == false) {
            CurrentSamplingHelper.getInstance().setSpace(mCurrentSpace);
            CurrentSamplingHelper.getInstance().setLine(line);
            CurrentSamplingHelper.getInstance().startCurrentSampling();
        }

        // A non-empty list or a single detected type both count as a result, but only the list is
        // copied here. With only getDetectedBulbType set, the local list can stay empty, and
        // bulbDetectionCompleted then uses the helper's list or goes to manual selection.
        if (CurrentSamplingHelper.getInstance().getBulbTypeList().size() > 0
                || CurrentSamplingHelper.getInstance().getDetectedBulbType() != null) {
            mDetectedBulbTypeList = CurrentSamplingHelper.getInstance().getBulbTypeList();
            bulbDetectionCompleted();
        }
        // Safety net that runs once, 60 s after creation: if the helper reports completion, it
        // re-reads the helper's list and ends detection. If the helper has not completed, nothing
        // happens and no further recheck is scheduled.
        mSamplingRecheckRunnable = () -> {
            if (CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted() == true) {
                Logger.Companion.d(TAG, "onCreate: checking again for bulb detection. ");
                if (CurrentSamplingHelper.getInstance().getBulbTypeList().size() > 0
                        || CurrentSamplingHelper.getInstance().getDetectedBulbType() != null) {
                    // TODO: find a way to make it remotely less ugly
                    mDetectedBulbTypeList = CurrentSamplingHelper.getInstance().getBulbTypeList();
                }
                bulbDetectionCompleted();
            }
        };
        mHandler.postDelayed(mSamplingRecheckRunnable, SAMPLING_SHOT_TIMEOUT);
    }
    /**
     * Leaving the screen before sampling completes cancels the timers and the sampling
     * subscription and finishes the activity. After completion, only the line-state listener is
     * dropped and the summary stays.
     */
    @Override
    protected void onPause() {
        Logger.Companion.d(TAG, "onPause()");
        super.onPause();
        enableLineLightsStateListener(false);
        if (!mSamplingComplete) {  // don't stop/unsubscribe from Viper if background transition is after 'SamplingComplete'
            mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);
            mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
            enableCurrentSamplingListener(false);
            finish();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Logger.Companion.d(TAG, "onResume: ");
    }
    @Override
    protected void onDestroy() {
        // Both fields are checked because onCreate can finish before the runnable is assigned.
        if (mHandler != null && mSamplingRecheckRunnable != null) {
            mHandler.removeCallbacks(mSamplingRecheckRunnable);
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // After completion, back is honoured only in the edit-existing-room flow; otherwise it is
        // ignored.
        if (mSamplingComplete) {
            // Allow back only if coming back from summary during Edit Existing Room flow... otherwise, do nothing
            if (SetupModel.getInstance().isEditingExistingRoom()) {
                super.onBackPressed();
                // TODO: different animation... check to see what work for this screen
                overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
            }
            // else do nothing
            return;
        }
        // Before completion, back asks for confirmation. Only the final callback argument cancels
        // the timers and the subscription, hides the video and performs the real back press.
        DialogUtils.showConfirmationDialog(CurrentSamplingActivity.this, R.string.current_sampling_cancel_title,
                R.string.current_sampling_cancel_msg, 0, R.string.continue_current_sampling, R.string.exit_current_sampling,
                null, () -> {
                    mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
                    mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                    enableCurrentSamplingListener(false);
                    mVideoView.setVisibility(View.GONE);
                    CurrentSamplingActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
                });
    }
    /**
     * Runs its work through runOnUiThread, so it may be called from any thread. With sampling
     * complete, it swaps the video for the done view and reveals and enables Next; otherwise it
     * keeps Next hidden and disabled.
     */
    final void showNextButton() {
        Logger.Companion.d(TAG, "showNextButton - mSamplingComplete: " + mSamplingComplete);
        runOnUiThread(() -> {
            if (mSamplingComplete) {
                mVideoView.setVisibility(View.GONE);
                mDoneView.setVisibility(View.VISIBLE);
                AutoTransition transition = new AutoTransition();
                TransitionManager.beginDelayedTransition(mContainer, transition);
                mNextButton.animate().alpha(1f).start();
                mNextButton.setEnabled(true);
            } else {
                mNextButton.animate().alpha(0f).start();
                mNextButton.setEnabled(false);
            }
        });
    }

    /**
     * Turn the space's lights on and continue to the add devices summary.
     */
    public void onNext(View view) {
        // Turns the whole space's lights on and moves straight to AddDevicesSummaryActivity.
        // Navigation does not wait for the setLight response, which goes to a SimpleCallback. The
        // shared helper is cleaned up after the next screen is started.
        Logger.Companion.d(Tag.qaTAG, "Tapped on R.id.nextButton");
        Logger.Companion.d(TAG, "onNext: editing room ? " + SetupModel.getInstance().isEditingExistingRoom());
        setFinishOnStop(true);
        KushHelper.getInstance().setLight(mCurrentSpace.getGuid(), true, new SimpleCallback<>("CurrentSamplingActivity - setLight ON"));
        runOnUiThread(() -> {
            Logger.Companion.d(TAG, "onCallback: next activity should be addDevices");
            Intent intent = new Intent(CurrentSamplingActivity.this, AddDevicesSummaryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            CurrentSamplingHelper.getInstance().cleanup();
            finishAffinity();
        });
    }
    /**
     * Start sampling the line, or use the results if sampling has already completed.
     */
    private synchronized void performBulbAnalysis() {
        // TODO: modify connectivity screen to keep a running list of 'alive' masters/streetlamps and iterate over them here
        Logger.Companion.d(TAG, "performBulbAnalysis()");
        // Starts the local shot sequence; in debug-skip mode it only stops the helper. If the
        // helper has already finished, its single detected type is taken and detection ends. If
        // the helper is still running, samplingComplete becomes its callback and execution falls
        // through, so shot 0 also starts while the space is still in the model.
        if (mDebugSkip) {
            CurrentSamplingHelper.getInstance().setDebugMode(true);
            CurrentSamplingHelper.getInstance().stop();
            return;
        }
        mSamplingStarted = CurrentSamplingHelper.getInstance().getCurrentSamplingStarted();
        if (mSamplingStarted) {
            if (CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted()) {
                if (CurrentSamplingHelper.getInstance().getDetectedBulbType() != null) {
                    mDetectedBulbTypeList.add(CurrentSamplingHelper.getInstance().getDetectedBulbType());
                }
                bulbDetectionCompleted();
                return;
            }
            CurrentSamplingHelper.getInstance().setCompletedCallback(this::samplingComplete);
        }
        // Re-reads the space from the live model so shots start only while the room still exists
        // there.
        NoonSpace currentSpace = ModelUtils.findSpace(mCurrentSpace.getGuid(), NoonModelService.getInstance().getModel());
        if (currentSpace != null) {
            mSamplingStarted = true;
            initiateSamplingShot(0);
        }
    }
    /**
     * Turn the line's lights on or off
     */
    final void shoot(boolean on) {
        // Asks the service to switch the line, and confirmation can come two ways: the HTTP
        // response checks the model's current line state, and the line-state listener enabled here
        // reacts to the change event. Whichever confirms it starts the sampling request after 1000
        // ms for 'on' or 5000 ms for 'off'.
        if (mDebugSkip) {
            return;
        }
        NoonSetLineLightsOnRequest request = new NoonSetLineLightsOnRequest();
        request.setLine(lineGuid);
        request.setLightsOn(on);
        // Stored before the request so the response, the listener and the retry timeout all test
        // against the same target.
        mRequestedLineState = on ? "on" : "off";
        // Subscribed before sending, so a change event that arrives ahead of the HTTP response is
        // still seen.
        enableLineLightsStateListener(true);
        KushHelper.getInstance().setLineLightsOn(request, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any pending retry timeout is cancelled first; it is re-armed below only when the
                // state has not changed yet.
                mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                NoonLine line = ModelUtils.findLine(mLineToSample.getGuid(), mCurrentSpace.getGuid());
                // There are times that light status gets turned on before KUSH responds.
                if (line != null && line.getLineState() != null &&
                        line.getLineState().equals(mRequestedLineState)) {
                    // The state already matches, so it is recorded in the local model and the
                    // line-state listener is unsubscribed; sampling starts from this path.
                    NoonModelService.getInstance().alterLine(lineGuid, mRequestedLineState, null, null,
                            null, null, null, null);
                    enableLineLightsStateListener(false);
                    // Example: after switching off, the sampling listener is enabled and the
                    // request sent 5000 ms later, and the 60 s shot timeout is re-armed from that
                    // moment.
                    mHandler.postDelayed(() -> {
                        enableCurrentSamplingListener(true);
                        requestCurrentSamplingForLine(mLineToSample);
                        mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
                        mHandler.postDelayed(mSamplingShotTimeoutRunnable, SAMPLING_SHOT_TIMEOUT);
                    }, on ? 1000 : 5000);
                } else {
                    // Not switched yet: wait 20 s for the Viper listener to cancel this. If it
                    // does not, the timeout re-sends the request.
                    mHandler.postDelayed(mLineStateRequestTimeoutRunnable, LINE_STATE_REQUEST_TIMEOUT);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Retries while the shared counter is below 3. Starting from 0, that allows three
                // re-sends, and the next failure or timeout that finds the counter at 3 ends
                // detection through bulbDetectionCompleted.
                if (mLightStateRetryCounter < 3) {
                    mLightStateRetryCounter++;
                    shoot(on);
                } else {
                    bulbDetectionCompleted();
                }
            }
        });
    }

    /**
     * Runs LINE_STATE_REQUEST_TIMEOUT after a response whose line state did not match. It re-sends
     * the same on/off request and shares the retry budget with shoot's onFailure.
     */
    final Runnable mLineStateRequestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLightStateRetryCounter < 3) {
                mLightStateRetryCounter++;
                shoot(mRequestedLineState.equalsIgnoreCase("on"));
            } else {
                bulbDetectionCompleted();
            }
        }
    };
    /**
     * Turn a line's light on or off for the next sampling shot
     * @param lineShotIndex identifies position in on-off-on-off patterning
     */
    private synchronized void initiateSamplingShot(int lineShotIndex) {
        // Even indices switch the line off and odd ones on: index 0 gives 0 % 2 = 0 (off), and
        // index 1 gives 1 (on). The index is stored so sampleRequestCompleted knows which shot
        // finished.
        if (mDebugSkip) {
            return;
        }
        mLineShotIndex = lineShotIndex;
        Logger.Companion.d(TAG, "initiateSamplingShot on: " + mLineToSample.getGuid() + "  mLineShotIndex: " + mLineShotIndex);
        shoot(mLineShotIndex % SHOT_COUNT_PER_LINE == 1);
    }
    /**
     * Event handler for Current Sampling completed or timed out. Sequence the next shot or perform bulb detection.
     */
    final synchronized void sampleRequestCompleted() {
        // Called for a 'completed' currentSamplingState or by the shot timeout. It cancels the
        // timeout and the sampling subscription first, so the other of the two cannot complete the
        // same shot again. Example with 2 shots: after shot 0, 0 + 1 < 2 starts shot 1; after shot
        // 1, 1 + 1 < 2 is false, so bulb detection runs as the final line.
        if (mDebugSkip) {
            return;
        }
        mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
        enableCurrentSamplingListener(false);
        Logger.Companion.d(TAG, "mLineShotIndex:" + mLineShotIndex + "  mLineToSample:" + mLineToSample);
        if ((mLineShotIndex + 1) < SHOT_COUNT_PER_LINE) {  // next shot for same line
            initiateSamplingShot(mLineShotIndex + 1);
        } else if (mLineToSample != null) {  // last shot for this line -> perform bulb detection
            performBulbDetection(mLineToSample, true);
        } else {
            bulbDetectionCompleted();
        }
    }
    /**
     * Request bulb detection for the line and record the detected bulbType.
     * @param line corresponds to the line providing the analysis-relevant data
     * @param finalLine 'true' indicates the last line in the entire procedure
     */
    private void performBulbDetection(NoonLine line, final boolean finalLine) {
        // Asks the service for the line's bulb type and collects it. With finalLine true, both the
        // response and the failure end detection; a null line sends nothing and ends nothing.
        if (mDebugSkip) {
            return;
        }
        if (line != null) {
            Logger.Companion.d(TAG, "performBulbDetection on line: " + line.getGuid() + "  (finalLine:" + finalLine + ")");
            NoonBulbDetectionRequest request = new NoonBulbDetectionRequest();
            request.setLine(line.getGuid());
            KushHelper.getInstance().requestBulbDetection(request, new Callback<NoonBulbDetectionResponse>() {
                @Override
                public void onResponse(Call<NoonBulbDetectionResponse> call, Response<NoonBulbDetectionResponse> response) {
                    NoonBulbDetectionResponse bulbInfo = response.body();
                    Logger.Companion.d(TAG, "BulbInfo: " + bulbInfo.toString());

                    // Verify if bulbDetection is already in the list.
                    boolean duplicate = false;
                    // Skips a type already in the list, compared case-insensitively, so the
                    // answers 'X' and then 'x' keep one entry.
                    for (NoonBulbDetectionResponse bulbDetectionResponse: mDetectedBulbTypeList) {
                        if (bulbDetectionResponse.getBulbType().equalsIgnoreCase(bulbInfo.getBulbType())) {
                            duplicate = true;
                            break;
                        }
                    }

                    // potentially good spot to do model update. TODO
                    boolean isUnknownBulb = bulbInfo.getBulbType().equalsIgnoreCase("unknown");
                    // 'unknown' is never stored, only counted as a failure; an empty list later
                    // sends the user to manual selection.
                    if (!duplicate && !isUnknownBulb) {
                        mDetectedBulbTypeList.add(bulbInfo);
                    }
                    if (isUnknownBulb) {
                        mBulbDetectionFailureCount++;
                    }

                    // Only the final line ends the procedure; with finalLine false the result is
                    // just collected.
                    if (finalLine) {
                        bulbDetectionCompleted();
                    }

                    // Line pulsing is switched off only after a response, after
                    // bulbDetectionCompleted has run for a final line, and not on failure.
                    LinePulseUtils.enableLinePulsing(mHandler, line, false);
                }

                @Override
                public void onFailure(Call<NoonBulbDetectionResponse> call, Throwable t) {
                    mBulbDetectionFailureCount++;
                    if (finalLine) {
                        bulbDetectionCompleted();
                    }
                }
            });
        }
    }
    /**
     * Stop sampling, unsubscribe to topics, perform asynchronous data model updates, and launch views based on whether bulb type
     * analysis is possible.
     */
    final void bulbDetectionCompleted() {
        // Common end of detection, reached from the helper callback, the recheck runnable, the
        // debug skip, the retry limit and the local detection response, so it can run more than
        // once. It first settles the result: its own list wins, and otherwise it takes the
        // helper's list once the helper reports completion. It then stops the helper, gives it a
        // no-op callback, cancels the listeners and timers, and updates the model before building
        // the UI.
        Logger.Companion.d(TAG, "bulbDetectionCompleted: ");
        if (mDetectedBulbTypeList != null && mDetectedBulbTypeList.size() > 0) {
            CurrentSamplingHelper.getInstance().stop();
            CurrentSamplingHelper.getInstance().setCompletedCallback(() -> { });
        } else if (CurrentSamplingHelper.getInstance() != null
                && CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted()) {
            if (CurrentSamplingHelper.getInstance().getBulbTypeList() != null
                    && CurrentSamplingHelper.getInstance().getBulbTypeList().size() > 0) {
                mDetectedBulbTypeList = CurrentSamplingHelper.getInstance().getBulbTypeList();
            } else {
                Logger.Companion.e(TAG, "bulbDetectionCompleted: null bulb types");
            }
        }

        // Stops the helper and replaces its callback in every case, including when neither list
        // has results, so the helper's callback does not invoke this method again.
        if (CurrentSamplingHelper.getInstance() != null) {
            CurrentSamplingHelper.getInstance().stop();
            CurrentSamplingHelper.getInstance().setCompletedCallback(() -> { });
        }

        enableCurrentSamplingListener(false);  // turn off listeners
        enableLineLightsStateListener(false);
        if (mHandler != null) {
            if (mSamplingShotTimeoutRunnable != null) {
                mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);  // kill possible timeout request
            }
            if (mLineStateRequestTimeoutRunnable != null) {
                mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);  // kill possible timeout request
            }
        }
        mLineLightStateListener = null;
        // TODO: should really be performing all model alterations directly rather than indirectly via get/set
        NoonStructure myStruct = NoonModelService.getInstance().getCurrentStructure(this);
        if (myStruct.getSpaces() != null) {
            for (NoonSpace mySpace : myStruct.getSpaces()) {
                if (mySpace != null && mySpace.getGuid() != null &&
                        mySpace.getGuid().equals(mCurrentSpace.getGuid())) {
                    if (mySpace.getLines() != null && mySpace.getLines().size() > 0) {
                        for (NoonLine myLine : mySpace.getLines()) {
                            if (myLine != null && myLine.getGuid() != null &&
                                    myLine.getGuid().equals(lineGuid)) {
                                if (mDetectedBulbTypeList != null && !mDetectedBulbTypeList.isEmpty()) {
                                    myLine.setBulbType(mDetectedBulbTypeList.get(0).getBulbType());
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
        runOnUiThread(() -> {
            // Set on the UI thread, so onPause and showNextButton see true only once the summary
            // is being built.
            mSamplingComplete = true;
            setHeaderTitle(R.string.bulb_detection_summary_title);
            mSelectManuallyText.setVisibility(View.GONE);
            boolean eitherDimmableOrNonDimmableDetected = false;
            StringBuilder bulbTypeSummaryBuilder = new StringBuilder();
            Set<String> lightNameSet = new HashSet<>();
            // Manual selection is needed when the list is empty, when any entry is 'unknown', or
            // when a type has no local BulbType. One such entry forces it even if other entries
            // were recognised.
            boolean shouldRunBulbDetection = (mDetectedBulbTypeList.size() == 0);
            for (NoonBulbDetectionResponse noonBulbDetectionResponse : mDetectedBulbTypeList) {
                if (noonBulbDetectionResponse.getBulbType().compareToIgnoreCase("unknown") == 0) {
                    // TODO: handle more gracefully... this is a stop-gap to ensure known item in Service's list
                    shouldRunBulbDetection = true;
                    continue;
                }
                BulbType bulbType = BulbType.findBulbType(noonBulbDetectionResponse.getBulbType());
                if (bulbType != null) {
                    String builtInServerEnum = getString(bulbType.getNameOobeSummaryResId());
                    // Deduplicates by the localized summary string, so two types that map to the
                    // same name appear once; entries are joined with newlines.
                    if (!lightNameSet.contains(builtInServerEnum)) {
                        lightNameSet.add(builtInServerEnum);
                        if (bulbTypeSummaryBuilder.length() > 0) {
                            bulbTypeSummaryBuilder.append("\n");
                        }
                        bulbTypeSummaryBuilder.append(builtInServerEnum);
                        if (bulbType.isDimmable()) {
                            eitherDimmableOrNonDimmableDetected = true;
                        }
                    }
                } else {
                    shouldRunBulbDetection = true;    // TODO: local/remote dichotomy; catch and handle exception if bulb type is not found!
                    Logger.Companion.d(TAG, "BulbType from service not found in local enum!");
                }
            }
            if (!lightNameSet.isEmpty()) {
                // TODO: pluralize accordingly
                mBulbTypeHeader.setText(R.string.bulb_type_header_found);
            }
            if (bulbTypeSummaryBuilder.length() > 0) {
                mBulbTypeListing.setText(bulbTypeSummaryBuilder.toString());
                mBulbTypeListingScroller.setVisibility(View.VISIBLE);
            } else {
                mBulbTypeListingScroller.setVisibility(View.GONE);
            }
            mChangeBulbText.setVisibility(View.VISIBLE);
            // Unlike the automatic fallback below, this link adds EXTRA_FROM_CURRENT_SAMPLING and
            // calls finish rather than finishAffinity, so only this activity closes.
            mChangeBulbText.setOnClickListener((View v) -> {
                CurrentSamplingHelper.getInstance().setShouldRunBulbDetection(false);
                Intent intent = new Intent(CurrentSamplingActivity.this, IdentifyBulbTypeActivity.class);
                intent.putExtra("EXTRA_DETECTION_FAILURE", false);
                intent.putExtra("EXTRA_LINE_GUID", lineGuid);
                intent.putExtra("EXTRA_FROM_CURRENT_SAMPLING", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            });
            if (shouldRunBulbDetection) { // detection failed, let the user identify the bulb type
            Logger.Companion.e(TAG, "bulbDetectionCompleted: bulb detected list is empty.");
            // Skipped when the activity is already destroyed, so a late call does not start the
            // next screen.
            if (!isDestroyed()) {
                Intent intent = new Intent(CurrentSamplingActivity.this, IdentifyBulbTypeActivity.class);
                intent.putExtra("EXTRA_LINE_GUID", lineGuid);
                Logger.Companion.d(TAG, "onCreate: " + line);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_DETECTION_FAILURE", true);
                startActivity(intent);
                finishAffinity();
            }
            } else { // we have list with bulb type not equals to "unknown"
                // Every entry was recognised, so entry 0's type is sent to the server; on success
                // it is mirrored into NoonModelService and the line object. Next is shown whether
                // or not the update succeeded, posted through mHandler.
                NoonAlterLineRequest request = new NoonAlterLineRequest();
                request.setBulbType(mDetectedBulbTypeList.get(0).getBulbType());
                KushHelper.getInstance().alterLine(line.getGuid(), request, new Callback<NoonAlterLineResponse>() {
                    @Override
                    public void onResponse(@NotNull Call<NoonAlterLineResponse> call, @NotNull Response<NoonAlterLineResponse> response) {
                        if (response.isSuccessful()) {
                            Logger.Companion.d(TAG, "onResponse: Successfully updated line with bulbType" + request.getBulbType());
                            NoonModelService.getInstance().alterLineBulbType(line.getGuid(), request.getBulbType());
                            line.setBulbType(request.getBulbType());
                        }
                        mHandler.post(() -> showNextButton());
                    }
                    @Override
                    public void onFailure(Call<NoonAlterLineResponse> call, Throwable t) {
                        Logger.Companion.e(TAG, "onFailure: filed to update line with bulbType: " + t.getMessage());
                        mHandler.post(() -> showNextButton());
                    }
                });
            }
        });
    }

    /**
     * Helper to subscribe or unsubscribe to Viper message filter to identify line light state change
     * @param enable  enable a Viper message filter to identify line light state change events
     */
    final void enableLineLightsStateListener(boolean enable) {
        // Works the same way in both directions: enabling while a subscription exists does
        // nothing, and disabling without one does nothing. The Disposable is stored in
        // onSubscribe, and events are observed on the main thread, so the handler posts in onNext
        // are made from there.
        Logger.Companion.d(TAG, "enableLineLightsStateListener - " + enable);
        if (enable) {
            if (mLineLightStateListener == null) {
                Logger.Companion.d(TAG, "creating mLineLightStateListener");
                KushHelper.getInstance().getViperObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(new NoonChangeFilter(false, NoonFieldConstants.LINE_STATE))
                        .subscribe(new Observer<NoonChange>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mLineLightStateListener = d;
                            }

                            @Override
                            public void onNext(NoonChange change) {
                                // Check for a change for our target line
                                if (change.getGuid().equals(mLineToSample.getGuid())) {
                                    // Check for a change in "line state" field
                                    for (NoonField fields : change.getFields()) {
                                        Logger.Companion.d(TAG, "Viper Observer     field: " + fields.getName()
                                                + " " + fields.getValue());
                                        if (fields.getName().equals(NoonFieldConstants.LINE_STATE)) {  // check for approval or rejection
                                            try {
                                                String newState = (String) fields.getValue();
                                                if (newState.equals(mRequestedLineState)) {
                                                    mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                                                    // Same start sequence as shoot's direct path: after
                                                    // 1000 ms for 'on' or 5000 ms for 'off', it resets
                                                    // the retry counter, subscribes to the sampling
                                                    // state, requests one pass and arms the 60 s shot
                                                    // timeout.
                                                    mHandler.postDelayed(() -> {
                                                        mLightStateRetryCounter = 0;
                                                        enableCurrentSamplingListener(true);
                                                        requestCurrentSamplingForLine(mLineToSample);
                                                        mHandler.removeCallbacks(mSamplingShotTimeoutRunnable); // NOTE: using handler
                                                        mHandler.postDelayed(mSamplingShotTimeoutRunnable, SAMPLING_SHOT_TIMEOUT);
                                                    }, mRequestedLineState.equalsIgnoreCase("on") ? 1000 : 5000);
                                                    // The unsubscribe is posted rather than done inline,
                                                    // so disposal happens after this onNext call
                                                    // returns.
                                                    mHandler.post(() -> enableLineLightsStateListener(false));
                                                }
                                            } catch (Exception e) {
                                                // A non-String value makes the cast throw; the
                                                // exception is logged and the event ignored.
                                                Logger.Companion.e(TAG, "Unexpected field value in Viper change notification");
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Logger.Companion.d(TAG, "onError: " + e);

                            }

                            @Override
                            public void onComplete() {
                                // do nothing
                            }
                        });
            }
        } else {
            if (mLineLightStateListener != null) {
                Logger.Companion.d(TAG, "unsubscribe and clear mLineLightStateListener");
                if (!mLineLightStateListener.isDisposed()) {
                    mLineLightStateListener.dispose();
                }
                mLineLightStateListener = null;
            }
        }
    }
    /**
     * Helper to trigger command to sample a line's current
     */
    final void requestCurrentSamplingForLine(@Nullable NoonLine line) {
        // Sends one shot (phase 0, interval 100, count 500, delay 0) for the line, and the HTTP
        // result is only logged. Completion is reported separately through the
        // currentSamplingState field on the Viper stream, and if that never arrives the 60 s shot
        // timeout takes over. A null line sends nothing.
        if (line != null) {
            NoonCurrentSamplingRequest request = new NoonCurrentSamplingRequest();
            request.setLine(line.getGuid());
            List<NoonShot> shots = new ArrayList<>(5);
            final int SHOT_COUNT = 1;  // TODO.  Do better with sampling here. Don't use hard-coded values
            for (int i = 0; i < SHOT_COUNT; i++) {
                NoonShot shot = new NoonShot();
                shot.setPhase((long) 0);
                shot.setInterval((long) 100);
                shot.setCount((long) 500);
                shot.setDelay((long) 00);  // TODO: consider first sample should have a delay
                shots.add(shot);
            }
            request.setShots(shots);
            KushHelper.getInstance().requestCurrentSampling(request, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {  // TODO: handle retry or error here
                        Logger.Companion.d(TAG, "requestCurrentSampling complete");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.Companion.d(TAG, "requestCurrentSampling call failed!");
                }
            });
        }
    }
    /**
     * Helper to subscribe or unsubscribe to Viper message filter listening for analysis-complete
     */
    final void enableCurrentSamplingListener(boolean enable) {
        // Follows the same pattern as enableLineLightsStateListener: one subscription at most,
        // stored in onSubscribe, observed on the main thread, and disposed and nulled on disable.
        Logger.Companion.d(TAG, "enableCurrentSamplingListener - " + enable);
        if (enable) {
            if (mCurrentSamplingListener == null) {
                Logger.Companion.d(TAG, "creating mCurrentSamplingListener");
                KushHelper.getInstance().getViperObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(new CurrentSamplingFilter())
                        .subscribe(new Observer<NoonChange>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mCurrentSamplingListener = d;
                            }

                            @Override
                            public void onNext(NoonChange change) {
                                for (NoonField fields : change.getFields()) {
                                    Logger.Companion.d(TAG, "Viper Observer     field: " + fields.getName() + " "
                                            + fields.getValue());
                                    if (fields.getName().compareToIgnoreCase("currentSamplingState") == 0) {
                                        try {
                                            String currentSamplingState = (String) fields.getValue();
                                            // 'completed' resets mConsecutiveTimeouts, advances
                                            // through sampleRequestCompleted and reports success
                                            // telemetry. 'failure' only reports failure telemetry
                                            // and does not advance, leaving the shot timeout to
                                            // move on, and other values are ignored.
                                            if (currentSamplingState.equalsIgnoreCase("completed")) {
                                                Logger.Companion.i(TAG, "current sampling pass completed!");
                                                mConsecutiveTimeouts = 0;
                                                runOnUiThread(() -> sampleRequestCompleted());
                                                sendBulbCalibrationTelemetryData(new SetupEvent.Status.Success(), lineGuid);
                                            } else if (currentSamplingState.equalsIgnoreCase("failure")) {
                                                Logger.Companion.i(TAG, "currentSamplingFailed");
                                                sendBulbCalibrationTelemetryData(new SetupEvent.Status.Failure(), lineGuid);
                                            }
                                        } catch (Exception e) {
                                            Logger.Companion.e(TAG, "Unexpected field value in Viper change notification");
                                        }
                                    }
                                }
                            }
                            @Override
                            public void onError(Throwable e) {
                                Logger.Companion.d(TAG, "onError: " + e);
                            }

                            @Override
                            public void onComplete() {
                                // do nothing
                            }
                        });
            }
        } else {
            if (mCurrentSamplingListener != null) {
                Logger.Companion.d(TAG, "unsubscribe and clear mCurrentSamplingListener");
                if (!mCurrentSamplingListener.isDisposed()) {
                    mCurrentSamplingListener.dispose();
                }
                mCurrentSamplingListener = null;
            }
        }
    }
    /**
     * Reports a bulb-calibration CollectData event for the given line under the setup transaction
     * id, attributed to the first master device in the current space (null when there is none).
     * Without a space it only logs.
     */
    final void sendBulbCalibrationTelemetryData(SetupEvent.Status status, @Nullable String sourceId) {
        if (mCurrentSpace != null) {
            NoonDevice master = CollectionsKt.firstOrNull(mCurrentSpace.getDevices(), (NoonDevice nd) -> {
                return nd.isMaster();
            });
            NoonSetupEventRequest request = TelemetryUtils.createSetupEventRequest(SetupModel.getInstance().getTransactionId(), master,
                    new SetupEvent.Operation.CollectData(), status, new SetupEvent.EventType.BulbCalibration(),
                    null, sourceId);
            KushHelper.getInstance().sendTelemetryData(request);
        } else {
            Logger.Companion.e(TAG, "mCurrentSpace is null!");
        }
    }

    /**
     * TODO:  move this to a higher level component that actually parses the data and handles failure scenarios, etc.
     */
    private void samplingComplete(List<NoonBulbDetectionResponse> bulbTypeSequence) {
        // Completion callback given to the helper by performBulbAnalysis. It copies the helper's
        // completion flag and uses the helper's list as the result, which replaces anything
        // collected locally, then ends detection.
        Logger.Companion.d(TAG, "samplingComplete");
        mSamplingComplete = CurrentSamplingHelper.getInstance().getCurrentSamplingCompleted();
        mDetectedBulbTypeList = bulbTypeSequence;
        bulbDetectionCompleted();
    }
}
