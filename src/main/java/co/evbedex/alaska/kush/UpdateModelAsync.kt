/*
 * On the IO dispatcher, queries user info and stores it in the model, returning false when none
 * comes back.
 */
package co.evbedex.alaska.kush

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun KushHelper.updateModelAsync(): Boolean {
    return withContext(Dispatchers.IO) {

        NoonModelService.instance.model

        queryUserInfo()?.let { user ->
            NoonModelService.instance.alterUser(user)
            true
        } ?: false
    }
}
