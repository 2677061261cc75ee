/*
 * Turns a successful user access list response into NoonLeaseAccessUser entries and appends them
 * to the list passed in. It then stores that whole list in the model service. Each entry copies
 * email, guid and permissions, plus a status label derived from those permissions. Failures are
 * only logged.
 */
package co.evbedex.alaska.home

import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonUserAccessListResponse
import co.evbedex.alaska.utils.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GetAllUsersCallback(private val structureGuid: String?, private val users: ArrayList<NoonLeaseAccessUser?>) : Callback<NoonUserAccessListResponse> {

    override fun onResponse(call: Call<NoonUserAccessListResponse>, response: Response<NoonUserAccessListResponse>) {
        if (response.isSuccessful) {
            Logger.d(GridViewActivity.TAG, "onResponse: Successfully retrieved users")
            val accessList = response.body()
            // A null body or a null user list adds nothing, yet the list is still stored below.
            if (accessList != null) {
                val responseUsers = accessList.users
                if (responseUsers != null) {
                    for (noonUser in responseUsers) {
                        val email = noonUser.email
                        // The status comes from noonUser's own permissions.
                        val status  = if (noonUser.permissions.orEmpty().any { p -> p == "admin" || p == "userManagement" }) "Owner" else "Pending acceptance"
                        val user : NoonLeaseAccessUser = NoonLeaseAccessUser()
                        // For example, permissions ["read", "admin"] give "Owner", while null
                        // permissions become an empty list and give "Pending acceptance".
                        user.setStatus(status)
                        user.setEmail(email)
                        user.setGuid(noonUser.guid)
                        user.setGrants(noonUser.permissions)
                        users.add(user)
                    }
                }
            }
            // Entries that were in the caller's list before this call are stored along with the
            // new ones.
            NoonModelService.getInstance().setLeaseAccessUsers(users)
        }
    }

    override fun onFailure(call: Call<NoonUserAccessListResponse>, t: Throwable) {
        Logger.e(GridViewActivity.TAG, "onFailure: Unable to retrieve users. " + t.message)
    }
}
