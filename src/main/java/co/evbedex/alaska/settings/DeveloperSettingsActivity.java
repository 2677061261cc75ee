/*
 * Shows a developer settings screen whose switches and pickers write values into the
 * "ALASKA_PREFS" shared preferences. The overlay switch stores its state and starts or stops
 * OverlayService, while the gate-skip switch only stores its flag. The overlay picker lists
 * drawable resources found by name, and the cycle picker offers four fixed values. Each picker
 * saves its choice and then turns the overlay switch off and on, which stops and restarts the
 * service through the switch listener. The stack picker signs out, resets the setup model, stores
 * the chosen service stack and closes the app's activities after a short pause.
 */
package co.evbedex.alaska.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.evbedex.alaska.R;
import co.evbedex.alaska.design.OverlayService;
import co.evbedex.alaska.kush.KushHelper;
import co.evbedex.alaska.kush.KushStack;
import co.evbedex.alaska.oobe.SetupBaseActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.Tag;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeveloperSettingsActivity extends SetupBaseActivity {
    private static final String TAG = Tag.make(DeveloperSettingsActivity.class);

    /**
     * Shared preference key under which the setup gate skip flag is stored.
     */
    public static final String SKIP_SETUP_CONFIG_GATES = "SKIP_SETUP_CONFIG_GATES";
    SettingsItemView mChangeStack;
    SwitchCompat mEnableOverlaySwitch;
    SwitchCompat mEnableSetupGateSkipSwitch;
    View mEnableOverlay;
    View mEnableSetupGateSkip;
    View mPickOverlay;


    /** Shared Pref Keys */
    public static final String DESIGNER_OVERLAY_ENABLED = "DESIGNER_OVERLAY_ENABLED";
    public static final String DESIGNER_OVERLAY_RESOURCE= "DESIGNER_OVERLAY_RESOURCE";
    /**
     * Key for the overlay cycle value, stored as one of the strings offered in
     * selectOverlayCycleTime; "0" is the default when unset.
     */
    public static final String DESIGNER_OVERLAY_CYCLE = "DESIGNER_OVERLAY_CYCLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_developer_settings);

        mEnableOverlay = findViewById(R.id.designer_overlay);
        mEnableOverlaySwitch = findViewById(R.id.designer_overlay_switch);
        mEnableSetupGateSkip = findViewById(R.id.skip_setup_config_gates);
        mEnableSetupGateSkipSwitch = findViewById(R.id.skip_setup_config_gates_switch);
        mChangeStack = findViewById(R.id.stack);

        setHeaderTitle(R.string.settings_dev);
        setNavigationToExitIcon();

        // Register input listeners after setting the initial states so they are not invoked during initialization
        SharedPreferences preferences = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);

        // Both switches read as off when their key has never been written.
        boolean overlayState = preferences.getBoolean(DESIGNER_OVERLAY_ENABLED, false);
        mEnableOverlaySwitch.setChecked(overlayState);
        mEnableOverlaySwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> enableOverlay(isChecked));

        boolean setupGateOverride = preferences.getBoolean(SKIP_SETUP_CONFIG_GATES, false);
        mEnableSetupGateSkipSwitch.setChecked(setupGateOverride);
        mEnableSetupGateSkipSwitch.setOnCheckedChangeListener((buttonView, isChecked)
                -> enableSetupGateSkip(isChecked));

        // Tapping the stack row opens the stack picker dialog.
        mChangeStack.setOnClickListener((e)->changeStackAndSignOut());
    }

    /**
     * Runs only from the overlay switch listener, so toggling the switch from code also writes the
     * preference and starts or stops the service. apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    private void enableOverlay(boolean enabled) {
        SharedPreferences preferences = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
        preferences.edit()
                .putBoolean(DESIGNER_OVERLAY_ENABLED, enabled)
                .apply();

        Intent service = new Intent(this, OverlayService.class);
        if (enabled) {
            startService(service);
        } else {
            stopService(service);
        }
    }

    private void enableSetupGateSkip(boolean enabled) {
        SharedPreferences preferences = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
        preferences.edit()
                .putBoolean(SKIP_SETUP_CONFIG_GATES, enabled)
                .apply();
    }

    /**
     * Flipping the switch fires its change listener, so this has the same effect as tapping the
     * switch; the View argument is not used.
     */
    public void toggleOverlay(View view) {
        mEnableOverlaySwitch.toggle();
        Log.d(TAG, "toggleOverlay: " + mEnableOverlaySwitch.isChecked());
    }

    public void toggleSetupGateSkip(View view) {
        mEnableSetupGateSkipSwitch.toggle();
        Log.d(TAG, "toggleSetupGateSwitch: " + mEnableSetupGateSkipSwitch.isChecked());
    }

    public void selectOverlay(View view) {
        // Collect the names of the drawables that hold Zeplin design screens
        final List<String> screens = new ArrayList<>();

        // Reflection reads every public field of the generated R.drawable class, and names
        // containing the marker substring become the choices. getFields returns fields in no
        // particular order, so the list order is not fixed.
        for (Field field : R.drawable.class.getFields()) {
            try {
                Log.d(TAG, "R.drawable." + field.getName());
                if (field.getName().contains("zeplin_")) {
                    screens.add(field.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setSingleChoiceItems takes an array, so the collected names are copied into one.
        String[] screenNames = new String[screens.size()];
        for (int i = 0; i < screens.size(); i++) {
            screenNames[i] = screens.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(R.string.settings_developer_design_overlay_pick);
        // Item 0 is shown as checked whatever was saved before.
        builder.setSingleChoiceItems(screenNames, 0, (dialog, which) -> {
            String selected = screens.get(which);
            Log.d(TAG, "Selected screen = " + selected);

            SharedPreferences preferences = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
            preferences.edit()
                    .putString(DESIGNER_OVERLAY_RESOURCE, selected)
                    .apply();
            dialog.dismiss();
            // Setting false then true runs the listener twice, stopping and then starting
            // OverlayService so it picks up the new choice. If the switch was already off, the
            // first call does nothing and the second turns the overlay on.
            mEnableOverlaySwitch.setChecked(false);
            mEnableOverlaySwitch.setChecked(true);
        });
        builder.create().show();
    }

    public void selectOverlayCycleTime(View view) {
        // The values are strings so they can be stored with putString and shown directly as dialog
        // items.
        final String[] times = new String[]{"0", "5000", "10000", "15000"};

        SharedPreferences preferences = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
        String currentTime = preferences.getString(DESIGNER_OVERLAY_CYCLE, "0");
        // A saved value that matches no entry falls back to index 0, the "0" entry.
        int currentIndex = 0;
        for (int i = 0; i < times.length; i++) {
            if (times[i].contentEquals(currentTime)) {
                currentIndex = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog);
        builder.setTitle(R.string.settings_developer_design_overlay_cycle);
        builder.setSingleChoiceItems(times, currentIndex, (dialog, which) -> {
            String selectedTime = times[which];
            Log.d(TAG, "Cycle time = " + selectedTime);

            SharedPreferences prefs = getSharedPreferences("ALASKA_PREFS", MODE_PRIVATE);
            prefs.edit()
                    .putString(DESIGNER_OVERLAY_CYCLE, selectedTime)
                    .apply();
            dialog.dismiss();
            mEnableOverlaySwitch.setChecked(false);
            mEnableOverlaySwitch.setChecked(true);
        });
        builder.create().show();
    }

    public void changeStackAndSignOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_text_entry);
        KushStack currentStack = KushHelper.getInstance().getServiceStack();
        String[] stacks = KushStack.getStacks();
        int currentIndex = 1; // defaults to the second stack when the current one is not listed
        for (int i = 0; i < stacks.length; i ++) {
            if (stacks[i].contentEquals(currentStack.getName())) {
                currentIndex = i;
                break;
            }
        }

        builder.setTitle(R.string.select_service_stack_title);
        builder.setSingleChoiceItems(stacks, currentIndex, (dialog, which) -> {
            String selectedStack = stacks[which];
            // Sign-out runs while the old stack is still set. Only then is the setup model
            // recreated and the new stack stored.
            KushHelper.getInstance().signOut();
            SetupModel.initInstance();
            KushHelper.getInstance().setServiceStack(selectedStack);

            // Wait a short bit before closing the app
            new Thread(() -> {
                try {
                    Thread.sleep(750);
                } catch (Exception e) {}
                dialog.dismiss();
                finishAffinity();
            }).start();
        });
        builder.create().show();
    }
}
