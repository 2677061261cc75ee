/*
 * Pairs a nullable Long level with a nullable NoonSchedule; both fields are Gson-exposed and
 * parcelable.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonDimmingSchedule(

    @Expose
    var dimmingLevel: Long? = null,

    @Expose
    var schedule: NoonSchedule? = null
) : Parcelable
