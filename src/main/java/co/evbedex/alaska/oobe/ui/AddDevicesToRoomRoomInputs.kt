/*
 * Gives the view model its space guid from the room's uuid, reading it afresh on each access.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.oobe.viewmodels.AddDevicesToRoomViewModel
import co.evbedex.alaska.oobemodel.Room

internal class AddDevicesToRoomRoomInputs(private val currentRoom: Room) : AddDevicesToRoomViewModel.Inputs {
    override val spaceGuid: String?
        get() = currentRoom.uuid
}
