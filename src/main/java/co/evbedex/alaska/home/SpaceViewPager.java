/*
 * Grid pager of spaces that fills itself from the NoonModelService model stream: attaching to a
 * window creates a fresh SpaceAdapter, registers the page listener and subscribes on the main
 * thread, and detaching disposes the subscription and unregisters the listener. Each emitted model
 * runs updateContent, which takes the current spaces from ModelUtils, drops spaces without a
 * master device, validates them, strips night-light scenes outside the night-light schedule and
 * appends the add-room placeholder before handing the list to the adapter. Selecting a page
 * broadcasts the GUID of that page's first space. setEnabled here gates touch handling only.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonModel;
import co.evbedex.alaska.model.NoonNightLightMode;
import co.evbedex.alaska.model.NoonScene;
import co.evbedex.alaska.model.NoonScheduleOff;
import co.evbedex.alaska.model.NoonScheduleOn;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.utils.BuildUtils;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/*
** The SpaceViewPager presents all the Spaces in the current Structure in a grid
** with 4 spaces per page
 */
public class SpaceViewPager extends ViewPager {
    private static final String TAG = Tag.make(SpaceViewPager.class);
    /**
     * SpaceAdapter also uses this to turn the space count into a page count.
     */
    public static final int ITEMS_PER_PAGE = 4;
    private SpaceAdapter mAdapter;
    /**
     * Gates touch handling; reset to true on every attach.
     */
    private boolean mIsEnabled;
    /**
     * Kept so the stream can be disposed on detach.
     */
    private Disposable mNoonModelSubscription;
    ViewPager.OnPageChangeListener mPageChanged = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "onPageSelected: " + position);
            List<NoonSpace> spaces = mAdapter.getSpaces();
            // The first space of a page sits at page times ITEMS_PER_PAGE, e.g. page 2 starts at
            // index 8; the bound check skips pages past the end of the list.
            int index = position * ITEMS_PER_PAGE;
            if (spaces != null && index < spaces.size()) {
                NoonSpace space = spaces.get(index);
                if (space != null) {
                    // Sent through LocalBroadcastManager, so only receivers registered in this
                    // process get the location change and the banner visibility request.
                    Intent intent = new Intent("change_location");
                    intent.putExtra("location_space", space.getGuid());
                    intent.putExtra("set_visibility", "set_banner_invisible");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public SpaceViewPager(Context context) {
        super(context);
    }

    public SpaceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter and the enabled flag are recreated on each attach, so a reattached pager
        // shows nothing until the model stream emits again.
        mIsEnabled = true;
        mAdapter = new SpaceAdapter(getContext(), this);
        setAdapter(mAdapter);
        addOnPageChangeListener(mPageChanged);
        // If getting or subscribing to the observable throws, the stack trace is printed and the
        // pager stays attached with an empty adapter.
        try {
            NoonModelService.getInstance().getNoonModelObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<NoonModel>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Stored for onDetachedFromWindow, which disposes it.
                            mNoonModelSubscription = d;
                        }

                    @Override
                    public void onNext(NoonModel noonModel) {
                        updateContent(noonModel);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; after onError the stream sends nothing more, so
                        // the pager stops updating.
                        Log.e(TAG, "onError: " + e);
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "onComplete");
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateContent(NoonModel model) {
        ModelUtils.deepClone(model);
        List<NoonSpace> spaces = ModelUtils.getCurrentSpaces();
        // A null list becomes empty so the later steps and the adapter always receive a list.
        if (spaces == null) {
            spaces = new ArrayList<>();
        }
        removeEmptySpaces(spaces);
        IncompleteUtils.validateSpaces(spaces);
        // Works on the spaces of the structure from NoonModelService, not on the local list,
        // replacing each space's scene list in place.
        filterNightLight();
        // The placeholder is added only when the current structure has no space with that GUID,
        // and being appended last it lands on the last page.
        if (ModelUtils.findSpaceInCurrentStructure("room_add_room") == null) {
            spaces.add(AddRoomUtils.makeAddRoom());
        }
        mAdapter.setSpaces(spaces);
    }

    /**
     * When shouldFilterScenes says so, gives each space a new scene list that leaves out scenes of
     * type nightLight, compared case-insensitively; scenes that are null or have no type are
     * dropped as well.
     */
    private void filterNightLight() {
        List<NoonSpace> spaces = NoonModelService.getInstance().
                getCurrentStructure(getContext()).getSpaces();
        if (spaces == null) {
            return;
        }
        boolean filter = shouldFilterScenes();
        if (filter) {
            for (NoonSpace space : spaces) {
                List<NoonScene> spaceScenes = space.getScenes();
                List<NoonScene> noScenes = new ArrayList<>();
                NoonScene activeScene = space.getActiveScene();
                // The loop stops at the first space whose active scene is a night light: spaces
                // before it are already filtered, while it and all later spaces keep their full
                // scene lists.
                if (activeScene != null && activeScene.getType() != null &&
                        activeScene.getType().equalsIgnoreCase("nightLight")) {
                    // a night light is active, so stop filtering
                    break;
                }
                for (NoonScene scene : spaceScenes) {
                    if (scene != null && scene.getType() != null &&
                            !scene.getType().equalsIgnoreCase("nightLight")) {
                        noScenes.add(scene);
                    }
                }
                space.setScenes(noScenes);
            }
        }
    }

    /**
     * Returns true, meaning filter, when night-light mode is missing, not enabled (null counts as
     * off) or lacks either schedule; otherwise it filters only when the current time falls outside
     * the on/off window.
     */
    private boolean shouldFilterScenes() {
        NoonNightLightMode nightLightMode = NoonModelService.getInstance()
                .getCurrentStructure(getContext()).getNightLightMode();
        if (nightLightMode == null) {
            return true;
        }
        if (nightLightMode.getEnabled() == null || !nightLightMode.getEnabled()) {
            return true;
        }
        NoonScheduleOn nightLightOn = nightLightMode.getScheduleOn();
        NoonScheduleOff nightLightOff = nightLightMode.getScheduleOff();

        if (nightLightOn == null || nightLightOff == null) {
            return true;
        }
        Calendar now = new GregorianCalendar();
        // Both bounds are today's date with the scheduled hour and minute and zero seconds and
        // milliseconds.
        Calendar nightLightOnTime = new GregorianCalendar();
        Calendar nightLightOffTime = new GregorianCalendar();
        nightLightOnTime.set(Calendar.HOUR_OF_DAY, nightLightOn.getHour().intValue());
        nightLightOnTime.set(Calendar.MINUTE, nightLightOn.getMinute().intValue());
        nightLightOffTime.set(Calendar.HOUR_OF_DAY, nightLightOff.getHour().intValue());
        nightLightOffTime.set(Calendar.MINUTE, nightLightOff.getMinute().intValue());
        nightLightOnTime.set(Calendar.SECOND, 0);
        nightLightOnTime.set(Calendar.MILLISECOND, 0);
        nightLightOffTime.set(Calendar.SECOND, 0);
        nightLightOffTime.set(Calendar.MILLISECOND, 0);
        // Debug builds log the current, on and off times.
        if (BuildUtils.isDebug()) {
            SimpleDateFormat format = new SimpleDateFormat();
            format.setCalendar(now);
            String nowText = format.format(now.getTime());
            format.setCalendar(nightLightOnTime);
            String onText = format.format(nightLightOnTime.getTime());
            format.setCalendar(nightLightOffTime);
            String offText = format.format(nightLightOffTime.getTime());
            boolean onAfter = now.after(nightLightOnTime);
            boolean offBefore = now.before(nightLightOffTime);
            boolean inRange = onAfter && offBefore;
            Log.d(TAG, nowText + " " + onText + " " + offText);
        }
        boolean onAfter = now.after(nightLightOnTime);
        boolean offBefore = now.before(nightLightOffTime);
        boolean inRange = onAfter && offBefore;
        // On before off means the window lies within one day: on 08:00, off 10:00 and now 09:00
        // give active, so no filtering.
        boolean sameDay = nightLightOnTime.before(nightLightOffTime);
        boolean active;
        if (sameDay) {
            // determine whether now is between on and off
            inRange = now.after(nightLightOnTime) && now.before(nightLightOffTime);
            active = inRange;
        } else {
            // the schedule wraps past midnight
            active = onAfter || offBefore;
        }
        // In the wrapping case, on 21:00 and off 06:00 give active at 23:30 (after on) and at
        // 05:00 (before off) but not at 12:00, which is filtered; equal on and off times also take
        // that branch, so the window covers the whole day except that exact instant.
        boolean filter = !active;
        return filter;
    }

    /**
     * Collects the spaces first and removes them afterwards, since removing from the list inside
     * the for-each can throw ConcurrentModificationException; a space counts as empty when none of
     * its devices is flagged as master.
     */
    private void removeEmptySpaces(List<NoonSpace> spaces) {
        if(spaces == null) {
            return;
        }
        List<NoonSpace> deleteList = new ArrayList<>();
        for (NoonSpace space : spaces) {
            List<NoonDevice> devices = space.getDevices();
            if(!hasMaster(devices)) {
                deleteList.add(space);
            }
        }
        spaces.removeAll(deleteList);
    }

    private boolean hasMaster(List<NoonDevice> devices) {
        boolean hasMaster = false;
        if(devices == null) {
            return hasMaster;
        }
        for(NoonDevice device : devices) {
            // isMaster is a Boolean, and null counts as not master; a null device list also gives
            // false, so that space is removed.
            if(device.isMaster() != null && device.isMaster() == true) {
                hasMaster = true;
                break;
            }
        }
        return hasMaster;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing stops updateContent from running against a detached pager.
        if (mNoonModelSubscription != null && !mNoonModelSubscription.isDisposed()) {
            mNoonModelSubscription.dispose();
        }
        removeOnPageChangeListener(mPageChanged);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The View implementation is not called, so only this flag changes and the view's own
        // enabled state stays as it was.
        mIsEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsEnabled) return super.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mIsEnabled) return super.onInterceptTouchEvent(ev);
        return false;
    }

    /**
     * Modifies the given list, appending the add-room placeholder when no space has that GUID;
     * every space needs a non-null GUID, and the adapter is only created on attach, so this must
     * not run before then.
     */
    public void setSpaces(List<NoonSpace> spaces) {
        boolean found = false;
        for (NoonSpace space : spaces) {
            String guid = space.getGuid();
            if (guid.equals("room_add_room")) {
                found = true;
                break;
            }
        }
        if (!found) {
            spaces.add(AddRoomUtils.makeAddRoom());
        }

        mAdapter.setSpaces(spaces);
    }
}
