package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.oobemodel.SetupModel

/*
  Shows the multiway detected modal if the current line is multiway,
  otherwise starts the multiway intro.
 */
internal class AddDevicesToRoomMultiwayRunnable(private val activity: AddDevicesToRoomActivity) : Runnable {
    override fun run() {
        if (SetupModel.getInstance().isMultiwayLine) {
            // The count passed is one less than the list size: three devices give 2.
            activity.showMultiwayDetectedModal(SetupModel.getInstance().devicesInMultiway.size - 1)
        } else {
            activity.startMultiwayIntroActivity()
        }
    }
}
