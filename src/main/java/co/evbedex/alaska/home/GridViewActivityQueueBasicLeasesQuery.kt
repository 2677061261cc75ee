/*
 * Starts the user-leases query, with GridViewActivityQueryBasicLeasesCallback handling its result.
 */
package co.evbedex.alaska.home

import co.evbedex.alaska.kush.KushHelper

internal fun GridViewActivity.queueBasicLeasesQuery() {
    KushHelper.getInstance().queryUserLeases(GridViewActivityQueryBasicLeasesCallback(this))
}
