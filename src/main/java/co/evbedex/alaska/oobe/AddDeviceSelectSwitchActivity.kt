/*
 * Lets the user choose between adding a director or an extension switch to an existing space.
 * Either button seeds the shared setup model's current room from the space named by the launching
 * intent, then opens the add-devices screen.
 */
package co.evbedex.alaska.oobe

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.ui.AddDevicesToRoomActivity
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.ModelUtils

class AddDeviceSelectSwitchActivity : OobeBaseActivity() {
    companion object{
        /**
         * Intent extra key whose value is looked up as a space guid each time a button is tapped.
         */
        const val extraSpaceGuid = "extraSpaceGuid"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_add_device_select_switch)
        setHeaderTitle(R.string.settings_room_add_additional_switch)
        subscribeToViperMsg()
        findViewById<Button>(R.id.addDirector).setOnClickListener{
            goToAddDeviceToRoomActivity(true)
        }

        findViewById<Button>(R.id.addExtension).setOnClickListener{
            goToAddDeviceToRoomActivity(false)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Reverse slide animation for leaving, mirroring the pair set in onCreate.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun goToAddDeviceToRoomActivity(isAddingDirector: Boolean) {
        val intent = Intent(this, AddDevicesToRoomActivity::class.java)
        // If findSpace returns null, the room below is built with null name, type and uuid.
        var space = ModelUtils.findSpace(this.intent.getStringExtra(extraSpaceGuid))
        // True means the next screen adds a director, false an extension.
        SetupModel.getInstance().addingDirector = isAddingDirector
        SetupModel.getInstance().clearCurrentRoom()
        val room = Room(space?.name, space?.type)
        room.uuid = space?.guid
        SetupModel.getInstance().currentRoom = room
        startActivity(intent)
    }
}
