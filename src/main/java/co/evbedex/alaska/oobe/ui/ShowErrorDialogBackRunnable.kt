/*
 * Passed as the dialog callback by ShowErrorDialogRunnable; calls the activity's onBackPressed.
 */
package co.evbedex.alaska.oobe.ui

internal class ShowErrorDialogBackRunnable(
    private val parent: ShowErrorDialogRunnable
) : Runnable {
    override fun run() {
        parent.activity.onBackPressed()
    }
}
