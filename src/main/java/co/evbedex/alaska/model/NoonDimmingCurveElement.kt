/*
 * Carries four nullable Long values, each exposed to Gson, which @Parcelize lets pass between
 * Android components.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonDimmingCurveElement(
    @Expose
    var order: Long? = null,

    @Expose
    var phase: Long? = null,

    @Expose
    var brightness: Long? = null,

    @Expose
    var cycles: Long? = null
) : Parcelable
