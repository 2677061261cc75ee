/*
 * Keeps the signed-in session (a token and an email) both in memory and in private shared
 * preferences, and turns account and OAuth operations into Retrofit calls that it adds to a shared
 * blocking queue. init must run first to load the saved values; until then isLoggedIn, email and
 * getToken report nothing. A login stores the new token and email, then runs the startup tasks on
 * the IO dispatcher before the caller's callback hears the result. renewTokenSync and the two Sync
 * getters skip the queue and execute their calls on the calling thread.
 */
package co.evbedex.alaska.kush

import android.annotation.SuppressLint
import android.content.Context
import co.evbedex.alaska.kush.retrofit.NoonRequest
import co.evbedex.alaska.kush.services.FinnService
import co.evbedex.alaska.kush.services.ObiWanService
import co.evbedex.alaska.model.NoonHueUrl
import co.evbedex.alaska.model.NoonLifxUrl
import co.evbedex.alaska.model.NoonLoginRequest
import co.evbedex.alaska.model.NoonLoginResponse
import co.evbedex.alaska.model.NoonOAuthClientResponse
import co.evbedex.alaska.model.NoonSetUserNameRequest
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag
import java.io.IOException
import java.util.concurrent.BlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * This class only adds requests to mQueue and never takes them from it, so callbacks run wherever
 * the queue's consumer delivers them.
 */
class Authorization(
        private val mContext: Context,
        private val mQueue: BlockingQueue<NoonRequest>,
        private val scope: CoroutineScope,
        private val mFinnService: FinnService,
        private val mObiWanService: ObiWanService
) {

    /**
     * A null token is what isLoggedIn treats as logged out; the email is kept separately and can
     * stay set while the token is null.
     */
    private var mToken: String? = null
    private var mEmail: String? = null

    /**
     * Overwrites any in-memory values with the stored ones; on a fresh install both become null.
     */
    fun init() {
        mToken = restoreToken()
        mEmail = restoreEmail()
    }

    fun isLoggedIn(): Boolean {
        return mToken != null
    }

    val email: String?
        get() = mEmail

    private fun restoreToken(): String? {
        val preferences = mContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        return preferences.getString(TOKEN, null)
    }

    private fun restoreEmail(): String? {
        val preferences = mContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        return preferences.getString(EMAIL, null)
    }

    /**
     * The in-memory token changes before the write, so getToken returns the new value even while
     * the commit is still running.
     */
    fun setToken(token: String) {
        if (BuildUtils.isDebug()) {
            Logger.d(TAG, "setToken")
        }

        mToken = token
        saveToken(token)
    }

    /**
     * commit writes synchronously and blocks the caller until the file is written, which the lint
     * suppression allows; its boolean result is ignored.
     */
    @SuppressLint("ApplySharedPref")
    private fun saveToken(token: String) {
        val preferences = mContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(TOKEN, token)
        editor.commit()
    }

    fun setEmail(email: String) {
        if (BuildUtils.isDebug()) {
            Logger.d(TAG, "email: $email")
        }

        mEmail = email
        saveEmail(email)
    }

    @SuppressLint("ApplySharedPref")
    private fun saveEmail(email: String) {
        val preferences = mContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(EMAIL, email)
        editor.commit()
    }

    fun getToken(): String? = mToken

    /**
     * The fetch flag is passed straight to NoonRequest; the two-argument overload below leaves it
     * at NoonRequest's own default.
     */
    private fun makeFinnCall(call: Call<*>, callback: Callback<*>, fetch: Boolean) {
        mQueue.add(NoonRequest(call, callback, fetch))
    }

    private fun makeFinnCall(call: Call<*>, callback: Callback<*>) {
        mQueue.add(NoonRequest(call, callback))
    }

    fun login(
            email: String,
            password: String,
            callback: Callback<NoonLoginResponse>
    ) {
        val request = NoonLoginRequest()
        request.email = email
        request.password = password
        val call = mFinnService.login(request)

        // Wraps the caller's callback so that the session is saved before the caller learns of the
        // result.
        val loginCallback = object : Callback<NoonLoginResponse> {
            override fun onResponse(call: Call<NoonLoginResponse>, response: Response<NoonLoginResponse>) {
                val token = response.body()!!.token
                // The token and email are stored before the startup tasks start, so those tasks
                // already see a logged-in session.
                setToken(token)
                setEmail(email)

                // run the startup tasks before reporting the login result
                scope.launch {
                    // Both outcomes are delivered from inside withContext(Dispatchers.IO), so the
                    // caller's callback runs on an IO thread and must switch threads for any UI
                    // work.
                    withContext(Dispatchers.IO) {
                        if (KushHelper.getInstance().startupTasksAsync()) {
                            callback.onResponse(call, response)
                        } else {
                            // The login itself succeeded and its token stays saved; only the
                            // failure of the startup tasks is reported here.
                            callback.onFailure(call, Throwable("Error starting tasks."))
                        }
                    }
                }
            }

            override fun onFailure(call: Call<NoonLoginResponse>, t: Throwable) {
                callback.onFailure(call, t)
            }
        }

        // Queued with fetch false and renewToken false, the same flags that makeObiWanCall sets.
        with(NoonRequest(call, loginCallback, false)) {
            renewToken = false
            mQueue.add(this)
        }

    }

    /**
     * The renewed token reaches only the callback; nothing here calls setToken, so the caller must
     * store it.
     */
    fun renewToken(
            token: NoonLoginResponse,
            callback: Callback<NoonLoginResponse>
    ) {
        val call = mFinnService.renewToken(token)
        makeFinnCall(call, callback)
    }

    /**
     * Blocks on call.execute(), so it must run off the Android main thread; it does nothing when
     * no token is held.
     */
    fun renewTokenSync() {
        if (mToken == null) {
            if (BuildUtils.isDebug()) {
                Logger.d(TAG, "RenewToken: token null")
            }
            return
        }
        if (BuildUtils.isDebug()) {
            Logger.d(TAG, "RenewToken: renewing old token")
        }
        val response = NoonLoginResponse()
        response.token = mToken
        val call = mFinnService.renewToken(response)
        try {
            val res = call.execute()
            if (res.isSuccessful) {
                // A successful response with an empty body leaves the old token in place.
                if (res.body() != null) {
                    val token = res.body()!!.token
                    this.setToken(token)
                    if (BuildUtils.isDebug()) {
                        Logger.d(TAG, "     newToken received")
                    }
                }
            } else {
                Logger.e(TAG, "Cannot renew token")
                // Only the in-memory token is cleared; the stored one remains, so the next init
                // restores it. The error is also reported through KushHelper as CANNOT_RENEW.
                mToken = null
                val e = KushError()
                e.errorCode = KushError.CANNOT_RENEW
                e.errorMessage = "cannot renew the token"
                KushHelper.getInstance().setKushError(e)
            }
        } catch (e: IOException) {
            // A network failure leaves the token unchanged and reports no KushError.
            e.printStackTrace()
        }

    }

    /**
     * Every ObiWan request is queued with fetch false and renewToken false.
     */
    private fun makeObiWanCall(call: Call<*>, callback: Callback<*>) {
        val noonRequest = NoonRequest(call, callback, false)
        noonRequest.renewToken = false
        mQueue.add(noonRequest)
    }

    fun verifyEmail(
            token: String,
            callback: Callback<ResponseBody>
    ) {
        val call = mObiWanService.verifyEmail(token)
        makeObiWanCall(call, callback)
    }

    fun createUser(
            email: String,
            password: String,
            callback: Callback<ResponseBody>
    ) {
        // The keys are passed to the service exactly as written, so renaming one changes what the
        // service receives.
        val params = HashMap<String, String>()
        params["email"] = email
        params["password"] = password
        val call = mObiWanService.createUser(params)
        makeObiWanCall(call, callback)
    }

    fun forgotPassword(
            email: String,
            callback: Callback<ResponseBody>
    ) {
        val params = HashMap<String, String>()
        params["email"] = email
        val call = mObiWanService.forgotPassword(params)
        makeObiWanCall(call, callback)
    }

    fun resetPassword(
            token: String,
            password: String,
            confirmPassword: String,
            callback: Callback<ResponseBody>
    ) {
        val params = HashMap<String, String>()
        params["token"] = token
        params["password"] = password
        params["confirmPassword"] = confirmPassword
        val call = mObiWanService.resetPassword(params)
        makeObiWanCall(call, callback)
    }

    fun changePassword(
            email: String,
            oldPassword: String,
            newPassword: String,
            callback: Callback<ResponseBody>
    ) {
        val params = HashMap<String, String>()
        params["email"] = email
        params["oldPassword"] = oldPassword
        params["newPassword"] = newPassword
        val call = mObiWanService.changePassword(params)
        makeObiWanCall(call, callback)
    }

    fun verifyRequest(
            email: String,
            callback: Callback<ResponseBody>
    ) {
        val params = HashMap<String, String>()
        params["email"] = email
        val call = mObiWanService.verifyRequest(params)
        makeObiWanCall(call, callback)
    }

    fun setUserName(
            givenName: String,
            familyName: String,
            callback: Callback<ResponseBody>
    ) {
        val call = mObiWanService.setUserName(NoonSetUserNameRequest(givenName, familyName))
        makeObiWanCall(call, callback)
    }

    fun getOAuthClients(callback: Callback<List<NoonOAuthClientResponse>>) {
        val call = mObiWanService.getOAuthClients()
        makeObiWanCall(call, callback)
    }

    fun getOAuthResources(callback: Callback<List<NoonOAuthClientResponse>>) {
        val call = mObiWanService.getOAuthResources()
        makeObiWanCall(call, callback)
    }

    fun deleteOAuthResource(
            oAuthClientId: String,
            callback: Callback<ResponseBody>
    ) {
        val call = mObiWanService.deleteOAuthResource(oAuthClientId)
        makeObiWanCall(call, callback)
    }

    fun getOAuthClientsSync(): ArrayList<NoonOAuthClientResponse>? {
        try {
            // Returns null when the body is absent, which includes any non-2xx response, or when
            // an IOException or IllegalThreadStateException is thrown.
            return mObiWanService.getOAuthClients().execute().body() as ArrayList<NoonOAuthClientResponse>?
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getOAuthClientsSync")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getOAuthClientsSync")
        }
        return null
    }

    fun getOAuthResourcesSync(): ArrayList<NoonOAuthClientResponse>? {
        try {
            // Works the same way as getOAuthClientsSync, only for the resources endpoint.
            return mObiWanService.getOAuthResources().execute().body() as ArrayList<NoonOAuthClientResponse>?
        } catch (e: IOException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getOAuthResourcesSync")
        } catch (e: IllegalThreadStateException) {
            e.printStackTrace()
            Logger.d(TAG, "exception in getOAuthResourcesSync")
        }
        return null
    }

    fun deleteOAuthClient(
            oAuthClientId: String,
            callback: Callback<ResponseBody>
    ) {
        val call = mObiWanService.deleteOAuthClient(oAuthClientId)
        makeObiWanCall(call, callback)
    }

    fun getLifxUrl(callback: Callback<NoonLifxUrl>) {
        val call = mObiWanService.getLifxUrl()
        makeObiWanCall(call, callback)
    }

    fun getHueUrl(callback: Callback<NoonHueUrl>) {
        // hueUrl is read as a property of the service rather than called as a method, but it still
        // yields a Call that is queued like the others.
        val call = mObiWanService.hueUrl
        makeObiWanCall(call, callback)
    }

    @SuppressLint("ApplySharedPref")
    fun logout() {
        // Clears the services' cache, then the in-memory session, then every key in AUTH_PREFS
        // with a blocking commit; no server call is made and requests already in the queue stay
        // there.
        KushServices.clearCache()
        mToken = null
        mEmail = null
        mContext.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    companion object {
        /**
         * These names locate the saved session, so changing any of them makes sessions saved
         * earlier unreadable after an update.
         */
        private const val AUTH_PREFS = "ALASKA_AUTH_PREFS"
        private const val TOKEN = "Token"
        private const val EMAIL = "Email"
        private val TAG = Tag.make(Authorization::class.java)
    }
}
