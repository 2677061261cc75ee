/*
 * Holds optional numeric capability values for a device, with each property marked @Expose for
 * Gson and the whole object passed between Android components as a Parcelable.
 */
package co.evbedex.alaska.model

import android.os.Parcelable

import com.google.gson.annotations.Expose

import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonDeviceCapability(
    @Expose var maxScenes: Long? = null,
    @Expose var wholeHomeRequest: Long? = null,
    @Expose var wholeHomeState: Long? = null,
    @Expose var hue: Long? = null,
    @Expose var elvisCapability: Long? = null,
    @Expose var iconSet: Long? = null,
    @Expose var gridView: Long? = null,
    @Expose var preconfiguredMultiway: Long? = null,
    @Expose var wholeHomeScenes: Long? = null
) : Parcelable
