/*
 * Builds a placeholder NoonSpace that carries a sentinel guid, recognises that placeholder, and
 * starts the flow for adding a new room. In vacation mode a confirmation dialog comes first.
 */
package co.evbedex.alaska.home;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.evbedex.alaska.R;
import co.evbedex.alaska.model.NoonSpace;
import co.evbedex.alaska.oobe.SetupRoomSelectActivity;
import co.evbedex.alaska.oobe.WiFiSelectionActivity;
import co.evbedex.alaska.oobemodel.SetupModel;
import co.evbedex.alaska.utils.ApplicationUtils;
import co.evbedex.alaska.utils.DialogUtils;
import co.evbedex.alaska.utils.Tag;
import co.evbedex.alaska.utils.VacationModeUtils;

public class AddRoomUtils {
  private static final String TAG = Tag.make(AddRoomUtils.class);
  public static final String ROOM_ADD_ROOM = "room_add_room";

  public static NoonSpace makeAddRoom() {
    final NoonSpace addRoom = new NoonSpace();
    addRoom.setGuid(ROOM_ADD_ROOM);
    addRoom.setIcon(ROOM_ADD_ROOM);
    return addRoom;
  }

  /**
   * Null-safe: a null space or a null guid is never treated as the add-room entry.
   */
  public static boolean isAddRoom(NoonSpace space) {
    return space != null &&
        space.getGuid() != null &&
        space.getGuid().equals(ROOM_ADD_ROOM);
  }

  public static void addRoom(Context context) {
    Log.d(TAG, "add room");

    if (VacationModeUtils.isVacation(context)) {
      // The first callback only logs and leaves vacation mode on without starting the flow. The
      // second turns vacation mode off and then continues to add the room.
      DialogUtils.showConfirmationDialog(
          ApplicationUtils.getActivity(context),
          R.string.home_control_settings_vacation,
          R.string.vacation_explain_add_room,
          R.drawable.icon_home_vacation,
          R.string.ok, R.string.disable,
          () -> {
            Log.d(TAG, "vacay continue");
          },
          () -> {
            Log.d(TAG, "vacay disable");
            VacationModeUtils.setVacationMode(context, false, null );
            startActivityToAddRoom(context);
          });
    }
    else {
      startActivityToAddRoom(context);
    }
  }

  private static void startActivityToAddRoom(Context context) {
    // Resets the shared setup state so the screens treat this as a new room rather than an edit of
    // the room last touched.
    SetupModel.getInstance().clearCurrentRoom();
    SetupModel.getInstance().setEditingExistingRoom(false);

    // Without a stored Wi-Fi password, select Wi-Fi first and continue to room selection afterwards
    if (SetupModel.getInstance().getWiFiPassword() == null) {
      SetupModel.getInstance().setActivityAfterWifi(SetupRoomSelectActivity.class);
      context.startActivity(new Intent(context, WiFiSelectionActivity.class));
    } else {
      context.startActivity(new Intent(context, SetupRoomSelectActivity.class));
    }
  }
}
