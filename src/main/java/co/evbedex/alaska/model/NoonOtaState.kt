/*
 * Holds nullable update-state fields (type, guid, retry count, install state, download percent),
 * parcelable and exposed for Gson serialization.
 */
package co.evbedex.alaska.model

import android.os.Parcelable
import com.google.gson.annotations.Expose
import kotlinx.android.parcel.Parcelize

@Parcelize
data class NoonOtaState(
  @Expose var type: String? = null,
  @Expose var guid: String? = null,
  @Expose var retryCount: Long? = null,
  @Expose var installState: String? = null,
  @Expose var percentDownloaded: Double? = null
) : Parcelable
