/*
 * Drives one line of a space through two current-sampling passes, first with its lights off and
 * then on, then asks for a bulb-type detection and reports the result through completion
 * callbacks. The work is an event chain on one Handler. shoot() asks KushHelper to switch the
 * lights and subscribes to line-state changes. A matching state change schedules the sampling
 * request and a 60 s timeout, and a completed or failed sampling state then shoots again, retries
 * or runs detection. Every step shares the singleton's counters and flags, so setSpace() and
 * setLine() must come before startCurrentSampling(), and cleanup() resets everything and drops the
 * singleton.
 */
package co.evbedex.alaska.kush;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evbedex.alaska.kush.filters.NoonChangeFilter;
import co.evbedex.alaska.model.NoonBulbDetectionRequest;
import co.evbedex.alaska.model.NoonBulbDetectionResponse;
import co.evbedex.alaska.model.NoonChange;
import co.evbedex.alaska.model.NoonCurrentSamplingRequest;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonField;
import co.evbedex.alaska.model.NoonLine;
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest;
import co.evbedex.alaska.model.NoonSetupEventRequest;
import co.evbedex.alaska.model.NoonShot;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.telemetry.SetupEvent;
import co.evbedex.alaska.telemetry.TelemetryUtils;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.NoonFieldConstants;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/*
* A helper class that takes a line of a Noon space, samples its current
* and runs bulb type detection on it.
* */

public class CurrentSamplingHelper {
    private static final String TAG = Tag.make(CurrentSamplingHelper.class);

    /**
     * Compared in sampleRequestCompleted() against mLineShotIndex + 1, so a shot index of 1
     * already reaches it.
     */
    private static final int SHOT_COUNT_PER_LINE = 2;
    /**
     * Milliseconds to wait for a SAMPLING_STATE result after a sampling request before
     * mSamplingShotTimeoutRunnable moves on: 60 * 1000 = 60000.
     */
    private static final long SAMPLING_SHOT_TIMEOUT = 60 * 1000L;
    /**
     * Milliseconds to wait, after a successful lights request, for the line to report the
     * requested state: 20000. On expiry the same state is requested again.
     */
    private static final long LINE_STATE_REQUEST_TIMEOUT = 20 * 1000L;
    /**
     * Shared instance from getInstance(). cleanup() sets it to null, so the next getInstance()
     * builds a fresh helper with default fields.
     */
    private static CurrentSamplingHelper samplingHelper;
    private NoonSpace mCurrentSpace;
    private NoonLine mLine;
    private boolean mDebugSkip = false;
    /**
     * Guid sent in every lights, sampling and detection request and in telemetry. setLine() only
     * overwrites it with a non-null guid.
     */
    private String lineGuid;
    /**
     * Incremented on each sampling-shot timeout.
     */
    private int mConsecutiveTimeouts = 0;
    /**
     * One retry budget shared by line-state timeouts, failed lights requests and failed or
     * malformed sampling results. Once it reaches 3, those paths stop reshooting. Only cleanup()
     * resets it.
     */
    private int mLightStateRetryCounter = 0;
    /**
     * Set by initiateSamplingShot() and increased by each shoot(), so it counts lights requests,
     * retries included, rather than completed samples.
     */
    private int mLineShotIndex;
    /**
     * Number of 'completed' sampling results: 0 means the next sample is lights off, 1 means
     * lights on, and 2 or more allows bulb detection.
     */
    private int mSamplesCompleted = 0;
    private boolean mSamplingStarted = false;
    /**
     * Set once by currentSamplingCompleted(). It makes later completion calls no-ops and makes
     * both Viper observers ignore further changes.
     */
    private boolean mSamplingComplete = false;
    /**
     * Holds 'on' or 'off' as last asked by shoot(). A LINE_STATE change must equal it exactly to
     * start sampling, and the line-state timeout re-requests it.
     */
    private String mRequestedLineState;
    /**
     * Created in startCurrentSampling() on the calling thread's Looper and carries every timeout
     * and delayed step. shoot()'s response handler returns early while it is null.
     */
    private Handler mHandler;
    private Disposable mCurrentSamplingListener;
    private Disposable mLineLightStateListener;
    /**
     * Counts detection calls that failed or answered 'unknown'. currentSamplingFailed() retries
     * detection only while it is below 3.
     */
    private int mBulbDetectionFailureCount = 0;
    /**
     * Collected detection results. currentSamplingCompleted() adds an 'unknown' entry when it is
     * empty.
     */
    private List<NoonBulbDetectionResponse> mDetectedBulbTypeList = new ArrayList<>();
    /**
     * Two independent completion hooks. Both run when set, the list callback before the Runnable.
     */
    private Callback callback = null;
    private Runnable mCallback = null;
    /**
     * When false, performBulbDetection() skips the detection request and reports the line's stored
     * bulb type instead.
     */
    private boolean mShouldRunBulbDetection = true;

    /**
     * Fires when the line did not report the requested lights state in time. While the shared
     * retry counter is below 3 it re-sends the same state. After that it hands over to
     * currentSamplingFailed(), which with the counter at 3 goes to bulb detection or completion.
     */
    private final Runnable mLineStateRequestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLightStateRetryCounter < 3) {
                ++mLightStateRetryCounter;
                if (mRequestedLineState != null)
                    shoot(mRequestedLineState.equalsIgnoreCase("on"));
            } else {
                currentSamplingFailed();
            }
        }
    };

    // Listens to case when sampling request was sent
    // but no judgement for sampling success or failure received
    private final Runnable mSamplingShotTimeoutRunnable = () -> {
        Logger.Companion.e(TAG, "Sampling shot request not completed: timeout");
        // A timeout is handled like a finished request: sampleRequestCompleted() drops the
        // listener and picks the next step.
        mConsecutiveTimeouts++;
        sampleRequestCompleted();
    };

    /**
     * Private, so instances come only from getInstance().
     */
    private CurrentSamplingHelper() {
    }

    /**
     * Creates the shared helper lazily. After cleanup() the next call starts from a fresh object
     * with a new, empty bulb type list.
     */
    public static CurrentSamplingHelper getInstance() {
        if (samplingHelper == null) {
            if (BuildUtils.isDebug()) {
                Logger.Companion.d(TAG, "getInstance: Resetting current sample helepr instance.");
            }
            samplingHelper = new CurrentSamplingHelper();
        }
        return samplingHelper;
    }

    public void setSpace(NoonSpace space) {
        mCurrentSpace = space;
    }

    /**
     * A null line, or a line without a guid, leaves lineGuid at its previous value.
     */
    public void setLine(NoonLine line) {
        mLine = line;
        if (mLine != null && mLine.getGuid() != null) {
            lineGuid = mLine.getGuid();
        }
    }

    /**
     * Stops listeners and timeouts first, then resets every run field and nulls the singleton, so
     * a caller still holding this object keeps a detached instance. The list returned earlier by
     * getBulbTypeList() is cleared here too.
     */
    public void cleanup() {
        stop();
        mLine = null;
        lineGuid = null;
        mCurrentSpace = null;
        mLineShotIndex = 0;
        mRequestedLineState = null;
        mLightStateRetryCounter = 0;
        mSamplesCompleted = 0;
        mSamplingStarted = false;
        mSamplingComplete = false;
        mShouldRunBulbDetection = true;
        mBulbDetectionFailureCount = 0;
        mDetectedBulbTypeList.clear();
        mHandler = null;
        callback = null;
        mCallback = null;
        samplingHelper = null;
    }

    /**
     * Runs at most once per instance: debug skip mode or an already started run returns early. The
     * Handler is created here, so this must be called on a thread with a Looper, and every later
     * step is scheduled on it.
     */
    public void startCurrentSampling() {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "Helper startCurrentSampling()");
        }

        if (mDebugSkip) return;
        if (mSamplingStarted) return;
        mSamplingStarted = true;
        mHandler = new Handler();

        performBulbAnalysis();
    }

    public void setShouldRunBulbDetection(boolean run) {
        mShouldRunBulbDetection = run;
    }

    public Boolean getCurrentSamplingStarted() {
        return mSamplingStarted;
    }

    public Boolean getCurrentSamplingCompleted() {
        return mSamplingComplete;
    }

    public void setDebugMode(Boolean b) {
        mDebugSkip = b;
    }

    /**
     * Does nothing unless sampling started. It disposes both Viper subscriptions and cancels both
     * timeouts, but flags and counters stay as they are; cleanup() is what resets them.
     */
    public void stop() {
        if (mSamplingStarted) {
            stopListening();
            stopListeningToLineLightState();
            if (mHandler != null) {
                mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                if (mSamplingShotTimeoutRunnable != null)
                    mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);
            }
        }
    }

    /**
     * Completion hooks fire from currentSamplingCompleted(). This form receives the detection
     * results.
     */
    public void setCompletedCallback(CurrentSamplingHelper.Callback callback) {
        this.callback = callback;
    }

    public void setCompletedCallback(Runnable callback) {
        this.mCallback = callback;
    }

    /**
     * First detection result, or null before any result exists. After completion the list holds at
     * least one entry.
     */
    public NoonBulbDetectionResponse getDetectedBulbType() {
        if (mDetectedBulbTypeList.size() > 0) {
            return mDetectedBulbTypeList.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Returns the live list itself, so later detection results and cleanup() change what the
     * caller sees.
     */
    public List<NoonBulbDetectionResponse> getBulbTypeList() {
        return mDetectedBulbTypeList;
    }

    /**
     * Asks for one sampling shot on lineGuid; the loop runs once, with i = 0. The HTTP reply is
     * only logged. The pass's outcome arrives later as a SAMPLING_STATE change handled by
     * processViperCurrentSamplingMessage().
     */
    private void requestCurrentSamplingForLine() {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "requestCurrentSamplingForLine");
        }
        NoonCurrentSamplingRequest currentSamplingRequest = new NoonCurrentSamplingRequest();
        currentSamplingRequest.setLine(lineGuid);
        List<NoonShot> samplingShots = new ArrayList<>(5);
        for (int i = 0; i < 1; i++) {
            NoonShot shot = new NoonShot();
            shot.setPhase(0L);
            shot.setInterval(100L);
            shot.setCount(500L);
            shot.setDelay(i * 0L);
            samplingShots.add(shot);
        }
        currentSamplingRequest.setShots(samplingShots);

        KushHelper.getInstance().requestCurrentSampling(currentSamplingRequest, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,
                                   @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Logger.Companion.d(TAG, "onResponse: Successful current sample. ");
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call,
                                  @NonNull Throwable t) {
                Logger.Companion.e(TAG, "onFailure: Unable to get a current sample. " + t.getMessage());
            }
        });
    }

    /**
     * Sends bulb calibration telemetry for the current line.
     * @param status a {@code SetupEvent.Status} object representing the final status of this operation.
     */
    private void sendBulbCalibrationTelemetryData(SetupEvent.Status status){
        // Without a space nothing is sent and only an error is logged.
        if (mCurrentSpace!= null) {
            // Telemetry is attributed to the space's first master device, which is null if no
            // device is master.
            NoonDevice device = CollectionsKt.firstOrNull(mCurrentSpace.getDevices(), NoonDevice::isMaster);
            NoonSetupEventRequest requestObj = TelemetryUtils.createSetupEventRequest(
                SetupModel.getInstance().getTransactionId(),
                device,
                new SetupEvent.Operation.CollectData(),
                status,
                new SetupEvent.EventType.BulbCalibration(),
                    null,
                    lineGuid
            );
            KushHelper.getInstance().sendTelemetryData(requestObj);
        } else {
            Logger.Companion.e(TAG, "mCurrentSpace is null!");
        }
    }

    /**
     * Subscribes to the Viper change stream on the main thread, keeping only SAMPLING_STATE
     * changes. The Disposable is stored on subscribe so stop() and
     * enableCurrentSamplingListener(false) can end it.
     */
    private void startListening() {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "startListening");
        }
        KushHelper.getInstance().getViperObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new NoonChangeFilter(true, NoonFieldConstants.SAMPLING_STATE))
                .subscribe(new Observer<NoonChange>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mCurrentSamplingListener = disposable;
                    }

                    @Override
                    public void onNext(NoonChange change) {
                        // Drops changes that arrive after disposal, after cleanup() cleared the
                        // space or line, or once the run is complete.
                        if (mCurrentSamplingListener == null ||
                                mCurrentSamplingListener.isDisposed() ||
                                mCurrentSpace == null ||
                                mLine == null) {
                            return;
                        }
                        if (mSamplingStarted && mSamplingComplete) {
                            return;
                        }
                        processViperCurrentSamplingMessage(change);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.Companion.d(TAG, "onError: "+e);
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    private void stopListening() {
        Logger.Companion.d(TAG, "stopListening");
        if (mCurrentSamplingListener != null && !mCurrentSamplingListener.isDisposed()) {
            mCurrentSamplingListener.dispose();
        }
        mCurrentSamplingListener = null;
    }

    /**
     * Same pattern for LINE_STATE changes. shoot() resubscribes for each lights request by
     * disabling and then enabling this listener.
     */
    private void startListeningToLineLightState() {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "startListeningToLineLightState");
        }
        KushHelper.getInstance().getViperObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new NoonChangeFilter(false, NoonFieldConstants.LINE_STATE))
                .subscribe(new Observer<NoonChange>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        mLineLightStateListener = disposable;
                    }

                    @Override
                    public void onNext(NoonChange change) {
                        if (mLineLightStateListener == null ||
                                mLineLightStateListener.isDisposed() ||
                                mCurrentSpace == null ||
                                mLine == null) {
                            return;
                        }
                        if (mSamplingStarted && mSamplingComplete) {
                            return;
                        }
                        processViperLineLightMessage(change);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.Companion.d(TAG, "onError: "+e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void stopListeningToLineLightState() {
        Logger.Companion.d(TAG, "stopListeningToLineLightState");
        if (mLineLightStateListener != null && !mLineLightStateListener.isDisposed()) {
            mLineLightStateListener.dispose();
        }
        mLineLightStateListener = null;
    }

    /*
    * Processes all Viper current sampling messages and takes appropriate actions
    * when sampling is completed
    * */
    private void processViperCurrentSamplingMessage(NoonChange change) {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "processViperCurrentSamplingMessage: " + change);
        }
        // For each SAMPLING_STATE field, 'completed' counts a pass, cancels both timeouts and
        // either shoots the lights-on pass or runs detection, while 'failure' goes to the retry
        // logic. Any other text is ignored.
        for (NoonField field : change.getFields()) {
            String fieldName = field.getName();
            Logger.Companion.d(TAG, "Viper Observer     field: " + fieldName + " " + field.getValue());
            if (fieldName.equalsIgnoreCase(NoonFieldConstants.SAMPLING_STATE)) {
                try {
                    // A null value throws here and lands in the catch block below, which treats
                    // the message as a malformed result.
                    String fieldValue = field.getValue().toString();
                    if (fieldValue.equalsIgnoreCase("completed")) {
                        mSamplesCompleted++;
                        if (BuildUtils.isDebug()) {Logger.Companion.d(TAG, "current sampling pass completed!");}
                        sendBulbCalibrationTelemetryData(new SetupEvent.Status.Success());

                        // Both timeouts are cancelled so a late expiry cannot reshoot or move on
                        // after this pass succeeded.
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                            mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);
                        }

                        // Example: after the lights-off pass the count is 1 and the lights-on pass
                        // is shot; after that pass it is 2 and detection runs.
                        if (mSamplesCompleted > 1) {
                            performBulbDetection();
                        }
                        else {
                            // The completed-sample count decides the lamp state. After the
                            // lights-off sample mSamplesCompleted is 1, which asks for lights on.
                            // A run is therefore one sample with lights off, then one with
                            // lights on.
                            shoot(mSamplesCompleted == 1);
                        }
                    } else if (fieldValue.equalsIgnoreCase("failure")) {
                        if (BuildUtils.isDebug()) {
                            Logger.Companion.i(TAG, "currentSamplingFailed");
                        }
                        sendBulbCalibrationTelemetryData(new SetupEvent.Status.Failure());
                        currentSamplingFailed();
                    }
                } catch (Exception e) {
                    Logger.Companion.e(TAG, "Unexpected field value in Viper change notification");
                    // Recovery for an unreadable value. With fewer than 2 completed passes, the
                    // current pass is reshot with its lamp state (0 gives off, 1 gives on). With
                    // both passes done, it reshoots by shot-index parity while retries remain, so
                    // index 3 gives lights on, and otherwise runs detection.
                    if (!mSamplingComplete) {
                        if (mSamplesCompleted < 2) {
                            if (BuildUtils.isDebug()) {
                                Logger.Companion.d(TAG, "processViperCurrentSamplingMessage. starting current sample retry case");
                            }
                            mLightStateRetryCounter++;
                            shoot(mSamplesCompleted == 1);
                        } else if (mLightStateRetryCounter < 3){
                            mLightStateRetryCounter++;
                            shoot(mLineShotIndex%2 == 1);
                        } else {
                            if (BuildUtils.isDebug()) {
                                Logger.Companion.d(TAG, "processViperCurrentSamplingMessage. enough samples have been taken, retrying bulb detection.");
                            }
                            performBulbDetection();
                        }
                    }
                }
            }
        }
    }


    /*
    * Processes all Viper line light messages and takes appropriate actions
    * when safe to start current sampling for a line
    * */
    private void processViperLineLightMessage(NoonChange change) {
        Logger.Companion.d(TAG, "processViperLineLightMessage: ");
        // Only changes for the line being sampled count; LINE_STATE changes of other lines are
        // ignored.
        String changedLineGuid = change.getGuid();
        if (mLine == null || !changedLineGuid.equals(mLine.getGuid())) {
            return;
        }

        for (NoonField f : change.getFields()) {
            if (BuildUtils.isDebug()) {
                Logger.Companion.d(TAG, "processViperLineLightMessage: " + f);
            }
            if (f.getName().equals(NoonFieldConstants.LINE_STATE)) {
                try {
                    // A non-String value throws ClassCastException, which is caught and only
                    // logged, leaving the line-state timeout to retry.
                    String value = ((String) f.getValue());
                    // The reported state must equal mRequestedLineState exactly, so a report of
                    // the opposite state keeps waiting.
                    if (value.equals(mRequestedLineState)) {
                    // Current sampling is requested 5 seconds after the lights were turned off,
                    // right away after they were turned on
                        mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                        mHandler.postDelayed(() -> {
                                    if (BuildUtils.isDebug()) {
                                        Logger.Companion.d(TAG, "processViperLineLightMessage: retry count = "+ mLightStateRetryCounter);
                                    }
                                    enableCurrentSamplingListener(true);
                                    requestCurrentSamplingForLine();
                                    // The sampling timeout is re-armed from the moment the request
                                    // goes out, replacing any earlier one.
                                    mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);
                                    mHandler.postDelayed(mSamplingShotTimeoutRunnable, SAMPLING_SHOT_TIMEOUT);
                                },mRequestedLineState
                                        .equalsIgnoreCase("on") ? 0L
                                        : 5000L);
                        // The line-state listener is dropped through a task queued on mHandler
                        // rather than disposed inside its own onNext.
                        mHandler.post(() -> enableLineLightsStateListener(false));
                    }
                } catch (Exception e) {
                    Logger.Companion.e(TAG, "Unexpected field value in Viper change notification");
                }
            }
        }
    }

    /**
     * Escalates failures in order. It reshoots the pending pass while fewer than 2 passes
     * completed and the shared retry count is below 3. Otherwise it retries detection while
     * detection failed fewer than 3 times and nothing was detected, and otherwise finishes with
     * whatever was found. Example: with the counter at 3 and 1 sample, reshooting is skipped and
     * detection then finishes as 'unknown', because only one pass completed.
     */
    private void currentSamplingFailed() {
        Logger.Companion.e(TAG, "currentSamplingFailed: retry count = "+ mLightStateRetryCounter);
        if (mLightStateRetryCounter < 3 && mSamplesCompleted < 2) {
            mLightStateRetryCounter++;
            shoot(mSamplesCompleted == 1);
        }
        else if (mBulbDetectionFailureCount < 3
                && mDetectedBulbTypeList.size() == 0) {
            Logger.Companion.d(TAG, "currentSamplingFailed: retrying bulb detection.");
            performBulbDetection();
        }
        else {
            Logger.Companion.e(TAG, "currentSamplingFailed reached max retries");
            currentSamplingCompleted();
        }
    }

    /**
     * Finishes the run once; later calls return immediately. It makes the result list non-empty,
     * tears down listeners and timeouts, then notifies the list callback before the Runnable.
     */
    private void currentSamplingCompleted() {
        Logger.Companion.d(TAG, "currentSamplingCompleted detected " + mDetectedBulbTypeList);
        if (mSamplingComplete) return;
        mSamplingComplete = true;

        if (mDetectedBulbTypeList.size() == 0) {
            Logger.Companion.d(TAG, "currentSamplingCompleted: adding unknown bulb type to detection list.");
            NoonBulbDetectionResponse bulbDetectionResponse = new NoonBulbDetectionResponse();
            bulbDetectionResponse.setBulbType("unknown");
            mDetectedBulbTypeList.add(bulbDetectionResponse);
        }
        stop();
        if (callback != null) {
            callback.complete(mDetectedBulbTypeList);
        }
        if (mCallback != null) {
            mCallback.run();
        }
    }

    /**
     * Marks the run started and begins at shot index 0, which shoot() turns into index 1 with
     * lights off.
     */
    private synchronized void performBulbAnalysis() {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "performBulbAnalysis()");
        }
        mSamplingStarted = true;
        initiateSamplingShot(0);
    }

    /**
     * Requests a lights state for the line and prepares to see it confirmed. On a successful
     * response the local line model is updated to the requested state and the 20 s confirmation
     * timeout is armed.
     */
    private void shoot(boolean turnOnLights) {
        // Every shoot() advances mLineShotIndex, including retries.
        ++mLineShotIndex;
        NoonSetLineLightsOnRequest lightsRequest = new NoonSetLineLightsOnRequest();
        lightsRequest.setLine(lineGuid);
        lightsRequest.setLightsOn(turnOnLights);
        mRequestedLineState = turnOnLights ? "on" : "off";
        // Disabling first drops any earlier subscription, so each request has one line-state
        // observer.
        enableLineLightsStateListener(false);
        enableLineLightsStateListener(true); // installs mLineLightStateListener

        KushHelper.getInstance().setLineLightsOn(lightsRequest, new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // A response arriving after cleanup() nulled the Handler is ignored.
                    if (mHandler == null) return;
                    NoonModelService.getInstance().alterLine(lineGuid, mRequestedLineState,
                            null, null, null, null, null, null);
                    mHandler.removeCallbacks(mLineStateRequestTimeoutRunnable);
                    mHandler.postDelayed(mLineStateRequestTimeoutRunnable, LINE_STATE_REQUEST_TIMEOUT);
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Logger.Companion.e(TAG, "onFailure: " + t.getMessage());
                Logger.Companion.d(TAG, "onFailure: light retry counter ="+ mLightStateRetryCounter);
                // Failed lights requests use the shared retry counter. At 3 the run finishes
                // without detection, so the result is 'unknown' unless a type was already found.
                if (mLightStateRetryCounter < 3) {
                    mLightStateRetryCounter++;
                    shoot(turnOnLights);
                } else {
                    Logger.Companion.e(TAG, "onFailure: moving on because of too many failures.");
                    currentSamplingCompleted();
                }
            }
        });
    }

    /**
     * Starts a sampling pass from the given shot index with lights off.
     */
    private synchronized void initiateSamplingShot(int index) {
        mLineShotIndex = index;
        Logger.Companion.d(TAG, "initiateSamplingShot mLineShotIndex: " + mLineShotIndex);
        shoot(false);
    }

    /**
     * Runs after a sampling-shot timeout: it cancels that timeout, drops the sampling listener and
     * either starts the next shot or runs detection. Example: with mLineShotIndex at 1 after the
     * first shoot, 1 + 1 < 2 fails and detection runs.
     */
    private synchronized void sampleRequestCompleted() {
        mHandler.removeCallbacks(mSamplingShotTimeoutRunnable);
        enableCurrentSamplingListener(false);
        Logger.Companion.d(TAG, "mLineShotIndex:" + mLineShotIndex + "  mLineToSample:" + mLine);
        if (mLineShotIndex + 1 < SHOT_COUNT_PER_LINE) { // complete first sample pair
            initiateSamplingShot(mLineShotIndex + 1);
        }
        else {
            performBulbDetection();
        }
    }

    /**
     * Handles three cases. With detection disabled, it copies the line's stored bulb type, if any,
     * and finishes. A line with at least two completed passes asks for detection. Anything else
     * finishes at once, yielding 'unknown' when nothing was found.
     */
    private void performBulbDetection() {
        if (!mShouldRunBulbDetection) {
            if (mLine.getBulbType() != null) {
                NoonBulbDetectionResponse bulbDetectionResponse = new NoonBulbDetectionResponse();
                bulbDetectionResponse.setBulbType(mLine.getBulbType());
                mDetectedBulbTypeList.add(bulbDetectionResponse);
            }
            currentSamplingCompleted();
        }
        else if (mLine != null && mSamplesCompleted > 1) {
            if (BuildUtils.isDebug()) {
                Logger.Companion.d(TAG, "performBulbDetection mLine:" + mLine + ")");
            }
            NoonBulbDetectionRequest bulbDetectionRequest = new NoonBulbDetectionRequest();
            bulbDetectionRequest.setLine(lineGuid);
            KushHelper.getInstance().requestBulbDetection(bulbDetectionRequest, new retrofit2.Callback<NoonBulbDetectionResponse>() {
                @Override
                public void onResponse(@NonNull Call<NoonBulbDetectionResponse> call, @NonNull Response<NoonBulbDetectionResponse> response) {
                    if (response.isSuccessful()) {
                        NoonBulbDetectionResponse bulbDetectionResponse = response.body();
                        Logger.Companion.d(TAG, "BulbInfo: " + bulbDetectionResponse);
                        // A reply of 'unknown' counts as a detection failure, and the run still
                        // finishes here rather than retrying.
                        boolean unknownBulbType = bulbDetectionResponse != null && bulbDetectionResponse.getBulbType().equalsIgnoreCase("unknown");
                        if (!unknownBulbType) {
                            mDetectedBulbTypeList.add(bulbDetectionResponse);
                        }
                        else {
                            mBulbDetectionFailureCount++;
                        }
                        currentSamplingCompleted();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<NoonBulbDetectionResponse> call, @NonNull Throwable t) {
                    Logger.Companion.e(TAG, "onFailure: failed to detect bulb type. error =" + t.getMessage());
                    // Network failures go to currentSamplingFailed(), which retries detection
                    // while fewer than three failures occurred and no type was found.
                    mBulbDetectionFailureCount++;
                    currentSamplingFailed();
                }
            });
        }
        else {
            currentSamplingCompleted();
        }
    }

    /**
     * Each enable subscribes anew, so callers disable first to keep a single observer. Disabling
     * disposes and clears the stored Disposable.
     */
    private void enableLineLightsStateListener(boolean enabled) {
        if (BuildUtils.isDebug()) {
            Logger.Companion.d(TAG, "enableLineLightsStateListener - " + enabled);
        }
        if (enabled) {
            startListeningToLineLightState();
        }
        else if (mLineLightStateListener != null) {
            Logger.Companion.d(TAG, "unsubscribe and clear mLineLightStateListener");
            if (!mLineLightStateListener.isDisposed()) {
                mLineLightStateListener.dispose();
            }
            mLineLightStateListener = null;
        }
    }

    /**
     * Samples the given line's guid instead of lineGuid, with the same single-shot settings, and
     * does nothing for a null line. Replies are only logged.
     */
    private void requestCurrentSamplingForLine(@Nullable NoonLine line) {
        if (line != null) {
            NoonCurrentSamplingRequest currentSamplingRequest = new NoonCurrentSamplingRequest();
            currentSamplingRequest.setLine(line.getGuid());
            List<NoonShot> samplingShots = new ArrayList<>(5);
            for (int i = 0; i < 1; i++) {
                NoonShot shot = new NoonShot();
                shot.setPhase(0L);
                shot.setInterval(100L);
                shot.setCount(500L);
                shot.setDelay(0L);
                samplingShots.add(shot);
            }
            currentSamplingRequest.setShots(samplingShots);

            KushHelper.getInstance().requestCurrentSampling(currentSamplingRequest, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Logger.Companion.d(TAG, "requestCurrentSampling complete");
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Logger.Companion.d(TAG, "requestCurrentSampling call failed!");
                }
            });
        }
    }

    /**
     * Unlike the line-state listener, enabling subscribes only when no subscription is held, so
     * repeated enables keep one observer.
     */
    private void enableCurrentSamplingListener(boolean enabled) {
        Logger.Companion.d(TAG, "enableCurrentSamplingListener - " + enabled);
        if (enabled) {
            if (mCurrentSamplingListener == null) {
                Logger.Companion.d(TAG, "creating mCurrentSamplingListener");
                startListening();
            }
        }
        else if (mCurrentSamplingListener != null) {
            Logger.Companion.d(TAG, "unsubscribe and clear mCurrentSamplingListener");
            if (!mCurrentSamplingListener.isDisposed()) {
                mCurrentSamplingListener.dispose();
            }
            mCurrentSamplingListener = null;
        }
    }

    /**
     * Receives the detection results at completion. The list is non-empty because an 'unknown'
     * entry is added when nothing was detected.
     */
    public interface Callback {
        void complete(List<NoonBulbDetectionResponse> bulbType);
    }

} /* CurrentSamplingHelper */
