/*
 * Shows a message dialog on AddDevicesToRoomActivity built from the given title, message and icon
 * resource ids, with ShowErrorDialogBackRunnable, which calls onBackPressed, as its callback.
 */
package co.evbedex.alaska.oobe.ui

import co.evbedex.alaska.utils.DialogUtils

internal class ShowErrorDialogRunnable(
    val activity: AddDevicesToRoomActivity,
    private val titleId: Int,
    private val messageId: Int,
    private val iconId: Int
) : Runnable {
    override fun run() {
        DialogUtils.showMessageDialog(
            activity,
            titleId,
            messageId,
            iconId,
            ShowErrorDialogBackRunnable(this)
        )
    }
}
