package co.evbedex.alaska.settings.worksWith

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.settings.HueAreaSelectActivity
import co.evbedex.alaska.settings.HueBulbSelectActivity
import co.evbedex.alaska.settings.HueRoomSelectActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.isOpenPlan

/**
 * Settings row whose tap always starts HueNavigation with no space guid, so the room is picked by
 * room count or by the room picker.
 */
class HueSettingsItem : SettingsItemView {

    constructor(context: Context) : this(context, null as AttributeSet?)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setOnClickListener { HueNavigation(context) }
    }

    companion object {

        private val TAG = Tag.make(HueSettingsItem::class.java)

        /**
         * Routing rules: no rooms shows a warning. Several rooms with no resolved space opens the
         * room picker. Otherwise the resolved or only room becomes the setup model's current room
         * before any screen opens.
         */
        @JvmStatic
        fun HueNavigation(context: Context, spaceGuid: String? = null) {
            var space = spaceGuid?.let {
                // attempts to fetch a noon space by passed in guid
                val noonModel = NoonModelService.getInstance().model
                val selectedSpace = ModelUtils.findSpace(it, noonModel)
                when (selectedSpace) {
                // if the passed in guid is not found in the model,
                // we attempt to default to the current space created in the setup flow
                    null -> {
                        // Reached only when a guid was passed but not found. A null guid skips
                        // both lookups and leaves space null.
                        SetupModel.getInstance().currentRoom?.uuid?.let { defaultSpaceUUID ->
                            ModelUtils.findSpace(defaultSpaceUUID)
                        }
                    }
                    else -> selectedSpace
                }
            }

            val currentSpaces = ModelUtils.getCurrentSpaces()
            val roomCount = currentSpaces?.size ?: 0

            // The dialog needs context to be an Activity; any other Context throws
            // ClassCastException at the cast.
            if (roomCount == 0) {
                // noon model has no rooms. Notify user.
                DialogUtils.showMessageDialog(context as Activity,
                        R.string.settings_schedule_list_room_required_dialog_title,
                        R.string.settings_schedule_list_room_required_dialog_msg,
                        R.drawable.dialog_warning)
            } else if (roomCount != 1 && space == null) {
                context.startActivity(Intent(context, HueRoomSelectActivity::class.java))
            } else {
                // space was not passed in explicitly and only one room exists in the noon model
                // so default to that room
                if (space == null) {
                    // roomCount is at least 1 here, so currentSpaces is non-null. With two or more
                    // rooms space is already set, so index 0 is taken only when there is a single
                    // room.
                    space = currentSpaces!![0]
                }

                val isOpenPlan = space?.isOpenPlan ?: false

                // set this space as the current setup model room
                SetupModel.getInstance().setCurrentRoomById(space!!.guid)

                val huesSelectedIntent = Intent(context, HueBulbSelectActivity::class.java)
                when (isOpenPlan) {
                    // The area screen gets no guid extra. The space reaches it only through the
                    // setup model's current room set above.
                    true -> context.startActivity(Intent(context, HueAreaSelectActivity::class.java))
                    else -> {
                        huesSelectedIntent.putExtra("extra_space_guid", space.guid)
                        context.startActivity(huesSelectedIntent)
                    }
                }
            }
        }

        @JvmField
        val EXTRA_ROOM_GUID = "EXTRA_ROOM_GUID"
    }

}
