/*
 * Holds a dimming curve's bulb, direction and edge settings plus pop-on, main and pop-off element
 * lists, for Gson and Android Parcel transfer.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel code from the constructor properties.
 */
@Parcelize
data class NoonDimmingCurve(
    @Expose
    var bulbType: String? = null,
    @Expose
    var direction: String? = null,
    @Expose
    var edge: String? = null,
    @Expose
    var popOnElements: List<NoonDimmingCurveElement>? = null,
    @Expose
    var mainElements: List<NoonDimmingCurveElement>? = null,
    @Expose
    var popOffElements: List<NoonDimmingCurveElement>? = null,
    @Expose
    var isBuiltIn: Boolean? = null
) : Parcelable
