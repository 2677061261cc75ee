/*
 * Shows a message dialog built from the given title, message and icon resource ids, and backs out
 * of the activity when the dialog's callback fires.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import co.evbedex.alaska.utils.DialogUtils

internal class ShowErrorDialogRunnable(
    private val activity: DirectorPairingActivity,
    private val titleId: Int,
    private val messageId: Int,
    private val iconId: Int
) : Runnable {

    override fun run() {
        DialogUtils.showMessageDialog(
            activity,
            titleId,
            messageId,
            iconId
        ) {
            activity.onBackPressed()
        }
    }
}
