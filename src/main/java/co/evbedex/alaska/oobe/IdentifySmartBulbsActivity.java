/*
 * Lists every light in the selected Hue bridge's resource cache so the user can pick the bulbs
 * that belong to the current setup room. Each light can be blinked so the user can find it.
 * onCreate resolves the room from SetupModel. It wraps each PHLight in a Light whose NoonSmartBulb
 * carries only the Hue name, and hands that list to BulbAdapter. The adapter keeps the user's
 * picks in its own list. nextClicked stores that list on the room and moves on to
 * IdentifyFixturesIntroActivity. A blink runs on a background thread that sends a timed series of
 * state updates to the bridge, and only one blink runs at a time across all rows.
 */
package co.evbedex.alaska.oobe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.kush.NoonModelService;
import co.evbedex.alaska.model.NoonDevice;
import co.evbedex.alaska.model.NoonSmartBulb;
import co.evbedex.alaska.oobemodel.Light;
import co.evbedex.alaska.oobemodel.Room;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.Logger;
import co.evbedex.alaska.utils.ModelUtils;
import co.evbedex.alaska.utils.Tag;

import com.google.android.material.internal.CheckableImageButton;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IdentifySmartBulbsActivity extends OobeBaseActivity {
    public static final String TAG = Tag.make(IdentifyFixturesActivity.class);
    RecyclerView mBulbList;
    View mEmptyView;

    private PHHueSDK mHueSDK;
    private PHBridge mHueBridge;

    private BulbAdapter mBulbAdapter;

    private Room mCurrentRoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_identify_smart_bulbs);
        mBulbList = findViewById(R.id.bulb_list);
        mEmptyView = findViewById(R.id.empty_view);

        subscribeToViperMsg();
        setHeaderTitle(getString(R.string.hue_bulbs_title));

        mCurrentRoom = SetupModel.getInstance().getCurrentRoom();
        // If SetupModel has no room, the same getCurrentRoom() call is checked again below, still
        // returns null, and the activity finishes before any list is built.
        if (mCurrentRoom == null) {
            SharedPreferences settings = this.getSharedPreferences("ALASKA_PREFS", Context.MODE_PRIVATE);
            String masterDeviceUuid = settings.getString("MasterDeviceGuid", "");

            NoonDevice master = ModelUtils.findDevice(masterDeviceUuid, NoonModelService.getInstance().getModel());
            if (SetupModel.getInstance().getCurrentRoom() == null) {
                Logger.Companion.d(TAG, "getCurrentRoom() == null!");
                finish();
                return;
            }
            String spaceUuid = SetupModel.getInstance().getCurrentRoom().getUuid();
            if (spaceUuid == null) {
                Toast.makeText(this, "No current room set...", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else if (master == null) {
                Logger.Companion.e(TAG, "Cant find master switch needed to add individual hue bulbs!");
                finish();
                return;
            }
            mCurrentRoom = new Room("Add Hue bulb");
            mCurrentRoom.setUuid(spaceUuid);
            SetupModel.getInstance().setCurrentRoom(mCurrentRoom);
        }

        TextView textView = findViewById(R.id.header);
        // The header message is formatted with the resolved room's name.
        textView.setText(getResources().getString(R.string.identify_bulbs_in_room_msg, mCurrentRoom.getName()));

        // The empty view is hidden whether or not the bridge reports any lights.
        mEmptyView.setVisibility(View.GONE);

        mHueSDK = PHHueSDK.create();
        // A bridge must already be selected in the SDK before this screen opens, because
        // mHueBridge is dereferenced on the next statement.
        mHueBridge = mHueSDK.getSelectedBridge();

        List<PHLight> allLights = mHueBridge.getResourceCache().getAllLights();
        // Capacity matches the light count, since exactly one Light is added per PHLight.
        ArrayList<Light> smartBulbs = new ArrayList<>(allLights.size());

        // Each Light keeps the PHLight itself so the test button can send state updates to that
        // exact bulb.
        for (PHLight light : allLights) {
            Light smartBulb = new Light();
            NoonSmartBulb noonSmartBulb = new NoonSmartBulb();
            noonSmartBulb.setName(light.getName());
            smartBulb.setSmartBulb(noonSmartBulb);
            smartBulb.setHueBulb(light);
            smartBulbs.add(smartBulb);
        }
        mBulbAdapter = new BulbAdapter(smartBulbs);
        mBulbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mBulbList.setAdapter(mBulbAdapter);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void nextClicked(View view) {
        // getSelectedLights returns the adapter's own list, not a copy, so the room holds the same
        // instance the adapter keeps changing. This activity is not finished, so Back returns to
        // the same selection.
        mCurrentRoom.setSmartLights(mBulbAdapter.getSelectedLights());
        Intent intent = new Intent(getApplicationContext(), IdentifyFixturesIntroActivity.class);
        startActivity(intent);
    }



    /**
     * Passed to every updateLightState call in the blink sequence. Only onStateUpdate does
     * anything, and it only logs a warning per update.
     */
    PHLightListener lightListener = new PHLightListener() {
        @Override
        public void onReceivingLights(List<PHBridgeResource> lights) {
        }
        @Override
        public void onReceivingLightDetails(PHLight light) {
        }
        @Override
        public void onStateUpdate(Map<String, String> successes, List<PHHueError> errors) {
            Logger.Companion.w(TAG, "Light has updated");
        }
        @Override
        public void onSearchComplete() {
        }
        @Override
        public void onSuccess() {
        }
        @Override
        public void onError(int code, String message) {
        }
    };

    /**
     * Holds the full bulb list and, separately, the subset the user has ticked. The checkbox on
     * each row is rebuilt from that subset on every bind.
     */
    public class BulbAdapter extends RecyclerView.Adapter<BulbAdapter.BulbViewHolder> {

        private ArrayList<Light> mBulbList;
        /**
         * Entries are references taken from mBulbList, kept in the order they were ticked.
         */
        private ArrayList<Light> mSelectedLights;

        BulbAdapter(ArrayList<Light> bulbList) {
            mBulbList = bulbList;
            mSelectedLights = new ArrayList<>(0);
        }

        @NonNull
        @Override
        public BulbAdapter.BulbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_smart_bulb, parent, false);
            return new BulbViewHolder(itemView);
        }

        /**
         * Sets the label, attaches the test, row and checkbox listeners, then restores the
         * checkbox from the selection list.
         */
        @Override
        public void onBindViewHolder(@NonNull final BulbViewHolder holder, int position) {

            holder.mLabel.setText(mBulbList.get(position).getSmartBulb().getName());
            holder.mTestBulbBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time from the holder, not captured from the
                    // bind, so a recycled or shifted row still targets the right bulb.
                    final PHLight phLightResource = mBulbList.get(holder.getAdapterPosition()).getHueBulb();
                    // blinkThread is one field on the adapter, so a tap on any row's test button
                    // is dropped while another bulb's blink is still running.
                    if ( (blinkThread != null) && (blinkThread.isAlive()) ) {
                        Logger.Companion.d(TAG, "ignoring blink request since previous blink still in progress_dialog");
                        return;
                    }
                    // Blink the bulb so the user can identify it, then restore its previous state
                    blinkThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Saves the cached on/off state and brightness so the bulb can be
                                // put back after the blink.
                                PHLightState prevLightState = phLightResource.getLastKnownLightState();
                                Logger.Companion.d(TAG, "prevLightState: ON:" + prevLightState.isOn() + " Brightness: " + prevLightState.getBrightness());
                                boolean on = prevLightState.isOn();
                                int brightness = prevLightState.getBrightness();
                                PHLightState lightState = new PHLightState();
                                // A bulb that is off is switched on first, otherwise the
                                // brightness steps below would not be visible.
                                if (!on) {
                                    lightState.setOn(true);
                                    mHueBridge.updateLightState(phLightResource, lightState, lightListener);
                                }

                                // Hue transition times are in units of 100 ms. This sequence drops
                                // to 0 in 0.1 s, rises to 254 (Hue's maximum) over 0.5 s, then
                                // falls to 0 over 0.3 s. The sleeps of 100, 1000 and 500 ms let
                                // each step run before the next, about 1.6 s in all.
                                lightState = new PHLightState();
                                lightState.setBrightness(0);
                                lightState.setTransitionTime(1);
                                mHueBridge.updateLightState(phLightResource, lightState, lightListener);
                                Thread.sleep(100);

                                lightState = new PHLightState();
                                lightState.setBrightness(254);
                                lightState.setTransitionTime(5);
                                mHueBridge.updateLightState(phLightResource, lightState, lightListener);
                                Thread.sleep(1000);

                                lightState = new PHLightState();
                                lightState.setBrightness(0);
                                lightState.setTransitionTime(3);
                                mHueBridge.updateLightState(phLightResource, lightState, lightListener);
                                Thread.sleep(500);

                                // Restores only what was saved: a bulb that was off is turned off
                                // again, otherwise its old brightness is sent back. An interrupt
                                // during a sleep skips this step and leaves the bulb at an
                                // intermediate level.
                                lightState = new PHLightState();
                                if (!on) {
                                    lightState.setOn(false);
                                } else {
                                    lightState.setBrightness(brightness);
                                }
                                lightState.setTransitionTime(3);
                                mHueBridge.updateLightState(phLightResource, lightState, lightListener);

                            } catch (InterruptedException e) {   }
                        }
                    });
                    blinkThread.start();
                }
            });

            // A row tap toggles the checkbox and adds or removes the bulb to match.
            // notifyItemChanged rebinds the row so its checkbox is redrawn from the selection
            // list.
            holder.mItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.mCheckbox.toggle();
                    if (holder.mCheckbox.isChecked()) {
                        mSelectedLights.add(mBulbList.get(holder.getAdapterPosition()));
                    } else {
                        mSelectedLights.remove(mBulbList.get(holder.getAdapterPosition()));
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            // A tap on the checkbox itself runs the same toggle-and-sync logic as a tap on the
            // row.
            holder.mCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                        public void onClick(View view) {
                    holder.mCheckbox.toggle();
                    if (holder.mCheckbox.isChecked()) {
                        mSelectedLights.add(mBulbList.get(holder.getAdapterPosition()));
                    } else {
                        mSelectedLights.remove(mBulbList.get(holder.getAdapterPosition()));
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });

            // Membership is checked by reference, because the selection list holds the same Light
            // instances as mBulbList. This is needed since recycled holders keep the checked state
            // of whichever row they showed last.
            Boolean contains = false;
            for (int i=0; i<mSelectedLights.size(); i++) {
                if (mSelectedLights.get(i) == mBulbList.get(position)) {
                    contains = true;
                    break;
                }
            }
            holder.mCheckbox.setChecked(contains);
        }

        @Override
        public int getItemCount() {
            return mBulbList.size();
        }

        /**
         * Written only from the test button's click handler, which lets a new thread start once
         * the previous one is no longer alive.
         */
        Thread blinkThread;
        class BulbViewHolder extends RecyclerView.ViewHolder {
            TextView mLabel;
            AppCompatImageView mTestBulbBtn;
            CheckableImageButton mCheckbox;
            View mItemView;

            BulbViewHolder(@NonNull View itemView) {
                super(itemView);
                mTestBulbBtn = itemView.findViewById(R.id.test_bulb_btn);
                mCheckbox = itemView.findViewById(R.id.bulb_checkbox);
                mLabel = itemView.findViewById(R.id.bulb_label);
                mItemView = itemView;

            }
        }

        /**
         * Returns the live list, so later taps still change what nextClicked handed to the room.
         */
        ArrayList<Light> getSelectedLights() {
            return mSelectedLights;
        }
    }
}
