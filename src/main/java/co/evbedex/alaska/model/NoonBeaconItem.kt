/*
 * A parcelable beacon record holding identifiers, a state code and measured distances with their
 * average.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonBeaconItem(
    var uuid: String? = null,
    var major: String? = null,
    var minor: String? = null,
    var state: Int = 0,
    var distances: ArrayList<Double> = ArrayList(2),
    var averageDistance: Double = 0.0
) : Parcelable
