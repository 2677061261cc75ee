package co.evbedex.alaska.home

import co.evbedex.alaska.kush.KushHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the startup tasks off the main thread; loads structures on success, otherwise closes the activity
suspend fun GridViewActivity.loadStartupAndStructures() = withContext(Dispatchers.IO) {
    // A false result closes the activity. withContext returns only after queryStructure finishes.
    if (this.async { KushHelper.getInstance().startupTasksAsync() }.await()) {
        launch { queryStructure() }
    } else {
        finish()
    }
}
