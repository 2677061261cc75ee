/*
 * Runnable that dismisses the given dialog when a handler runs it.
 */
package co.evbedex.alaska.home.fragments

import androidx.appcompat.app.AlertDialog

internal class DismissDialogTask(private val dialog: AlertDialog) : Runnable {
    override fun run() {
        dialog.dismiss()
    }
}
