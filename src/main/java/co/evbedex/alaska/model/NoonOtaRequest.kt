/*
 * Holds one nullable guid, exposed to Gson and parcelable so it can travel in an Intent.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonOtaRequest(
    @Expose
    var guid: String? = null
) : Parcelable
