package co.evbedex.alaska.home

import co.evbedex.alaska.kush.KushHelper

/**
 * Fallback for onResume when the coroutine queries cannot start: the same two queries through
 * their callbacks.
 */
internal fun GridViewActivity.queueBasicLeasesAndStructureQueries() {
    queueBasicLeasesQuery()
    KushHelper.getInstance().queryStructure(current?.guid, GridViewActivityQueryStructureCallback())
}
