/*
 * Provides a settings row that, when tapped, sends the user into bulb setup for one room.
 * LifxNavigation first looks up the given space guid in the NoonModelService model. If that lookup
 * fails, it falls back to SetupModel's current room. It then counts the current spaces. With none,
 * it shows a warning dialog. With several and no resolved space, it opens room select. Otherwise
 * it settles on one space, records it as SetupModel's current room, and opens either area select
 * or bulb select.
 */
package co.evbedex.alaska.settings.worksWith

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.AreaSelectActivity
import co.evbedex.alaska.settings.BulbSelectActivity
import co.evbedex.alaska.settings.RoomSelectActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.isOpenPlan
import co.evbedex.alaska.utils.Tag

class LifxSettingsItem : SettingsItemView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // No guid is passed here, so space stays null: a single room goes straight on, while
        // several rooms lead to room select.
        setOnClickListener { LifxNavigation(context) }
    }

    companion object {

        private val TAG = Tag.make(LifxSettingsItem::class.java)

        @JvmField val EXTRA_ROOM_GUID = "EXTRA_ROOM_GUID"

        @JvmStatic fun LifxNavigation(context: Context, spaceGuid: String? = null) {

            var space: NoonSpace? = null;

            if(spaceGuid != null) {
                space = ModelUtils.findSpace(spaceGuid, NoonModelService.getInstance().model)
                // Only reached when a guid was given but not found in the model; the current
                // room's uuid is then looked up instead.
                if(space == null) {
                    val currentRoom =  SetupModel.getInstance().currentRoom
                    currentRoom?.uuid?.let { space = ModelUtils.findSpace(it) }
                }
            }

            // If there are no rooms, show a prompt indicating that one needs to be created
            val currentSpaces : List<NoonSpace>? = ModelUtils.getCurrentSpaces()
            // A null list counts as zero rooms, so it takes the dialog branch.
            val roomCount = currentSpaces?.size ?: 0

            if (roomCount == 0) {
                // The cast requires the context to be an Activity; any other context throws
                // ClassCastException here.
                DialogUtils.showMessageDialog(
                        context as Activity,
                        R.string.settings_schedule_list_room_required_dialog_title,
                        R.string.settings_schedule_list_room_required_dialog_msg,
                        R.drawable.dialog_warning
                )
            } else if (roomCount != 1 && space == null) {
                // The user has more than one room to select from, take them to the room select screen
                val intent = Intent(context, RoomSelectActivity::class.java)
                context.startActivity(intent)
            } else {
                // A single room or an already resolved space; continue with that space
                if(space == null)
                    // Reached with exactly one room and no resolved space, or with a resolved
                    // space; e.g. one room and no guid picks index 0, and the list is non-null
                    // because roomCount is above zero.
                    space = currentSpaces!![0]

                val isOpenPlan = space?.isOpenPlan ?: false

                // The current room is set before either screen starts, for open-plan and regular
                // spaces alike.
                SetupModel.getInstance().setCurrentRoomById(space!!.guid)

                val intent = Intent(context, BulbSelectActivity::class.java)

                if (isOpenPlan) {
                    // Area select gets no extras; the chosen space is known only through
                    // SetupModel's current room set above.
                    val areaSelectIntent = Intent(context, AreaSelectActivity::class.java)
                    context.startActivity(areaSelectIntent)

                } else {
                    // Uses the same "extra_space_guid" key that SmartBulbSettingsActivity reads
                    // and forwards.
                    intent.putExtra("extra_space_guid", space?.getGuid())
                    context.startActivity(intent)

                }
            }

        }
    }
}
