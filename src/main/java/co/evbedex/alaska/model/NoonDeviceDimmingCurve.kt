/*
 * Pairs an optional NoonDimmingCurve with an optional numeric id, for Gson and Parcelable
 * transfer.
 */
package co.evbedex.alaska.model

import android.os.Parcelable

import com.google.gson.annotations.Expose

import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonDeviceDimmingCurve(
    @Expose var curve: NoonDimmingCurve? = null,
    @Expose var id: Long? = null
):Parcelable
