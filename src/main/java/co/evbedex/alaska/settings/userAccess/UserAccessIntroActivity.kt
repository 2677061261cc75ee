/*
 * Lists the users and pending owner invitations for the current structure, and lets the user add a
 * user (below the owner limit), remove access, or cancel an invitation. On create and on every
 * resume, a coroutine first stores the structure's outgoing invitations in NoonModelService. It
 * then merges them with the user's own invitations, filters them for this structure, loads the
 * structure's users and resolves each invitation's recipient, publishing both results through
 * alterLeaseAccessUsersAddInvited. The screen does not edit its list directly: it shows whatever
 * userAccessObservable emits, with the subscription held from onResume to onPause. Row actions in
 * UserViewHolder call KushHelper with Retrofit callbacks and update the model on the holder's
 * Handler.
 */
package co.evbedex.alaska.settings.userAccess

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonCreateNewStructureRequest
import co.evbedex.alaska.model.NoonLeaseAccessUser
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.model.NoonUserAccessListResponse
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.loge
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserAccessIntroActivity : SetupBaseActivity() {

    /**
     * Of these state strings, only SENT, CANCELLED and REJECTED are matched against invitation
     * states in queryInviteForEmailsAsync; any other state passes through that when without
     * effect.
     */
    companion object {
        val TAG: String? = Tag.make(UserAccessIntroActivity::class.java)
        /**
         * With 10 users listed, the add controls open EnterNewUserEmailActivity, which allows an
         * eleventh; once 11 are listed, they show the limit modal instead.
         */
        private const val MAX_USERS_ALLOWED = 11
        private const val SENT = "sent"
        private const val ACCEPTED = "accepted"
        private const val CANCELLED = "cancelled"
        private const val REJECTED = "rejected"
    }

    /**
     * Read once in onCreate; its guid keys every query on this screen, and a null guid makes
     * getAllUsersForStructureAsync return without loading users.
     */
    private var mStructure: NoonStructure? = null
    var mUserAccessAdapter: UserAccessAdapter? = null
    var observer: Disposable? = null
    /**
     * This list is replaced rather than mutated, by the model's cached leaseAccessUsers and by
     * each non-empty observable emission. The add-button limit checks and the email lookups in
     * queryInviteForEmailsAsync read it.
     */
    var mHoldUsers: ArrayList<NoonLeaseAccessUser> = ArrayList()
    /**
     * Handler() binds to the looper of the thread that constructs the activity, which is the main
     * thread, so the posts in onNext run there.
     */
    var handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the system recreates this activity from saved state, super.onCreate must still be
        // called, or Android throws. finishAffinity then closes this task's activities and skips
        // all setup below.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_access_intro)
        // subscribeToViperMsg comes from SetupBaseActivity; it runs only on a fresh start, after
        // the layout is set.
        subscribeToViperMsg()
        setNavigationToExitIcon()
        setHeaderTitle("User Access")

        // Must be set before the adapter is built, because the adapter receives mStructure's guid
        // for its fallback user lookup.
        mStructure = NoonModelService.getInstance().getCurrentStructure()

        // The container, its title and the plus icon each repeat the same limit check and
        // navigation, so a change to one must be copied to the other two. finish() drops this
        // screen after the entry screen is launched.
        findViewById<ConstraintLayout>(R.id.add).setOnClickListener {
            // The limit test also stops a list loaded with more than 11 users. The modal text
            // states 11, so change both together.
            if (mHoldUsers.size >= MAX_USERS_ALLOWED) {
                showMaxUsersModal()
            } else {
                startActivity(Intent(this@UserAccessIntroActivity, EnterNewUserEmailActivity::class.java))
                finish()
            }
        }

        findViewById<TextView>(R.id.add_title).setOnClickListener {
            if (mHoldUsers.size >= MAX_USERS_ALLOWED) {
                showMaxUsersModal()
            } else {
                startActivity(Intent(this@UserAccessIntroActivity, EnterNewUserEmailActivity::class.java))
                finish()
            }
        }

        findViewById<ImageView>(R.id.plus).setOnClickListener {
            if (mHoldUsers.size >= MAX_USERS_ALLOWED) {
                showMaxUsersModal()
            } else {
                startActivity(Intent(this@UserAccessIntroActivity, EnterNewUserEmailActivity::class.java))
                finish()
            }
        }

        // Seeds the list from the model's cache so rows show before the network refresh completes;
        // a null cache leaves the empty list. The cast keeps the model's reference and does not
        // copy it.
        NoonModelService.getInstance().leaseAccessUsers?.let {
            mHoldUsers =  it as ArrayList<NoonLeaseAccessUser>
        }
        // The adapter receives the same list object as mHoldUsers, so they stay in step until
        // either reference is replaced.
        mUserAccessAdapter = UserAccessAdapter(this, mStructure?.guid, mHoldUsers)
        findViewById<RecyclerView>(R.id.user_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.user_list).adapter = mUserAccessAdapter

        // Order matters: getAllStructureOutgoingInvitations must store
        // structureOutgoingInvitations before the next line reads it. Users load before
        // invitations resolve, so the email check against mHoldUsers can skip users already
        // listed.
        getCoroutineScope().launch {
            getAllStructureOutgoingInvitations()
            // A null invitation list from either source counts as empty, so the merge always
            // yields a list.
            val suspendList = (NoonModelService.getInstance().model.user.outgoingInvitations ?: ArrayList()) + (NoonModelService.getInstance().structureOutgoingInvitations ?: ArrayList())
            val inviteList = NoonModelService.getInstance().getOutgoingAccessInvites(suspendList as ArrayList<NoonOutgoingInvitation>, this@UserAccessIntroActivity.mStructure?.guid)
            getAllUsersForStructureAsync(this@UserAccessIntroActivity.mStructure?.guid)
            queryInviteForEmailsAsync(inviteList ?: ArrayList())
        }
    }

    /**
     * Android runs onResume after every onCreate, so a first launch runs this refresh twice. A
     * later return from another screen runs it once.
     */
    override fun onResume() {
        super.onResume()
        getCoroutineScope().launch {
            getAllStructureOutgoingInvitations()
            val suspendList = (NoonModelService.getInstance().model.user?.outgoingInvitations ?: ArrayList()) + (NoonModelService.getInstance().structureOutgoingInvitations ?: ArrayList())
            val inviteList = NoonModelService.getInstance().getOutgoingAccessInvites(suspendList as ArrayList<NoonOutgoingInvitation>, mStructure?.guid)
            getAllUsersForStructureAsync(this@UserAccessIntroActivity.mStructure?.guid)
            queryInviteForEmailsAsync(inviteList ?: ArrayList())
        }

        // Paired with the dispose in onPause, so only a visible screen receives emissions; each
        // resume creates a new subscription.
        subscribeToLeaseAccessUsers()
    }

    override fun onPause() {
        super.onPause()
        // The safe call skips disposal when no subscription has been made yet.
        observer?.dispose()
    }

    /**
     * After the default back handling, finishAffinity also closes every activity below this one in
     * the task.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    /**
     * onSubscribe stores the Disposable so onPause can cancel it. A null or empty emission is
     * ignored, so the screen keeps its last list. Completion and errors have no handler body.
     * Although emissions are already observed on the main thread, the update is still posted,
     * which defers it to a later looper message.
     */
    private fun subscribeToLeaseAccessUsers() {
        NoonModelService.getInstance().userAccessObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe (object: Observer<ArrayList<NoonLeaseAccessUser?>> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    observer = d
                }

                override fun onNext(t: ArrayList<NoonLeaseAccessUser?>) {
                    if (!t.isNullOrEmpty()) {
                        handler.post {
                            // updateList only swaps the adapter's reference, so
                            // notifyDataSetChanged must follow to redraw every row.
                            mHoldUsers = t as ArrayList<NoonLeaseAccessUser>
                            mUserAccessAdapter?.updateList(mHoldUsers)
                            mUserAccessAdapter?.notifyDataSetChanged()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    /**
     * Runs the request on Dispatchers.IO and then maps each returned user into a
     * NoonLeaseAccessUser with email, guid, grants and a status. A null response publishes
     * nothing. Example: permissions ["userManagement"] give "Owner", while [] or null give
     * "Pending acceptance".
     */
    suspend fun getAllUsersForStructureAsync(structureGuid: String?) {
        if (structureGuid == null) return
        val usersList = ArrayList<NoonLeaseAccessUser>()
        val response = withContext(Dispatchers.IO) {
            KushHelper.getInstance().getUsersForStructure(structureGuid)
        }
        response?.let { userList ->
            userList.users?.forEach {
                val noonUser = NoonLeaseAccessUser()
                // Each listed user's own permissions give the status, "Owner" or "Pending
                // acceptance"; "admin" counts as "userManagement", as in ModelUtils.hasGrant.
                val isCreator = it.permissions.orEmpty().any { p -> p == "admin" || p == "userManagement" }
                noonUser.email = it.email
                noonUser.status = if(isCreator) "Owner" else "Pending acceptance"
                noonUser.guid = it.guid
                noonUser.grants = it.permissions
                usersList.add(noonUser)
            }

            // Sorting is skipped for zero or one entries. Otherwise, sortedBy orders by email with
            // null emails first; for example, "b@x", "a@x" becomes "a@x", "b@x".
            val sortedList = if (usersList.size > 1) { ArrayList(usersList.sortedBy { it.email }) } else { usersList }
            NoonModelService.getInstance().alterLeaseAccessUsersAddInvited(sortedList as ArrayList<NoonLeaseAccessUser?>)
        }
    }

    /**
     * Makes one status request per invitation, one after another, each on Dispatchers.IO. A null
     * response or null recipient skips that invitation. SENT invitations become "Pending
     * acceptance" rows carrying the invitation guid. CANCELLED and REJECTED invitations remove the
     * matching listed user. The sorted list of new rows is published even when it is empty.
     */
    suspend fun queryInviteForEmailsAsync(invites: ArrayList<NoonOutgoingInvitation>?) {
        val inviteList = ArrayList<NoonLeaseAccessUser>()
        invites?.forEach {outgoingInvitation ->
            val response = withContext(Dispatchers.IO) {
                KushHelper.getInstance().getUserAccessInvitationStatus(outgoingInvitation.guid)
            }
            val email = response?.body()?.recipient
            if (email != null) {
                when(outgoingInvitation.state) {
                    SENT -> {
                        val user = NoonLeaseAccessUser()
                        user.email = email
                        user.status = "Pending acceptance"
                        user.inviteGuid  = outgoingInvitation.guid
                        // Example: a sent invitation to a@x while a@x is already in mHoldUsers
                        // adds no second row.
                        val existing = mHoldUsers.firstOrNull { it.email == email }
                        if (existing == null) {
                            inviteList.add(user)
                        }
                    }

                    CANCELLED, REJECTED -> {
                        val user = mHoldUsers.firstOrNull { it.email == email }
                        // When no listed user has this email, removeLeaseAccessUser receives null.
                        NoonModelService.getInstance().removeLeaseAccessUser(user?.guid)
                    }
                }
            }
        }

        val sortedList = if (inviteList.size > 1) { ArrayList(inviteList.sortedBy { it.email }) } else { inviteList }
        NoonModelService.getInstance().alterLeaseAccessUsersAddInvited(sortedList as ArrayList<NoonLeaseAccessUser?>)
    }

    /**
     * Gets the list of outgoing invitations for the current structure and, when the query returns a result,
     * saves it in the model service instance.
     */
    suspend fun getAllStructureOutgoingInvitations() {
        val newList = ArrayList<NoonOutgoingInvitation>()
        // Unlike the other fetches here, this one switches to the activity scope's own context
        // rather than Dispatchers.IO, so the query runs on that scope's dispatcher.
        val response = withContext(getCoroutineScope().coroutineContext) {
            KushHelper.getInstance().queryStructureOutgoingInvitationsAsync(mStructure?.guid)
        }

        // A null response leaves the model's stored structure invitations unchanged; a non-null
        // but empty one stores an empty list.
        response?.let { accountInvites ->
            accountInvites.forEach { outgoingStructure ->
                val structure = NoonStructure()
                structure.guid = mStructure?.guid
                val newInvitation = NoonOutgoingInvitation()
                newInvitation.state = outgoingStructure.state
                newInvitation.type = outgoingStructure.type
                newInvitation.guid = outgoingStructure.guid
                newInvitation.structure = structure
                newList.add(newInvitation)
            }

            NoonModelService.getInstance().setStructureOutgoingInvitations(newList)
        }
    }

    private fun showMaxUsersModal() {
        DialogUtils.showMessageDialog(
            this,
            "Owner Limit Reached",
            "There is a limit of 11 owners per home. Please remove an existing owner to add a new one.",
            R.drawable.dialog_warning,
            null
        )
    }

    /**
     * Holds a reference to the caller's list, not a copy. updateList swaps that reference without
     * notifying, so callers must notify. structureGuid is used only by the row holders' fallback
     * user lookup.
     */
    class UserAccessAdapter(private val mContext: Context, val structureGuid: String?, var userHolder: ArrayList<NoonLeaseAccessUser>) : RecyclerView.Adapter<UserViewHolder>() {

        init {
            // Without stable ids, RecyclerView tracks rows by position, which is why the holders
            // below read adapterPosition at the moment they act.
            this.setHasStableIds(false)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): UserViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.user_access, viewGroup, false)
            return UserViewHolder(mContext, this, view)
        }

        /**
         * Email and status are read from the list at bind time; a null status or email shows as
         * empty text.
         */
        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val status = userHolder[position].status
            val userEmail = userHolder[position].email
            val length = userEmail?.length
            // Emails longer than 25 characters are cut to their first 24 plus "...". A
            // 30-character email shows as 27 characters, while a 25-character one is shown whole.
            if (length != null && length > 25) {
                holder.mUserName?.text = StringBuilder().append(userEmail!!.substring(0, 24)).append("...").toString()
            } else {
                holder.mUserName?.text = userEmail
            }

            holder.mUserStatus?.text =  status
        }

        override fun getItemCount(): Int {
            return userHolder.size
        }

        fun updateList(newUserList: ArrayList<NoonLeaseAccessUser>) {
            this.userHolder = newUserList
        }
    }

    /**
     * Each row's options icon opens a popup menu chosen at click time. A row with a non-empty
     * inviteGuid gets the cancel menu; any other row gets the delete menu. The email and
     * inviteGuid captured then are what the menu actions and their network callbacks later use.
     */
    class UserViewHolder(context: Context, mAdapter: UserAccessAdapter, v: View): RecyclerView.ViewHolder(v) {
        public var mUserName: TextView?
        public var mUserStatus: TextView?
        public var mOptions: AppCompatImageView?
        private var mAdapter: UserAccessAdapter
        private var mUserGuid: String? = null
        private var inviteGuid: String? = null
        var context: Context
        private var email: String
        /**
         * Created inside onCreateViewHolder on the main thread, so work posted from the Retrofit
         * callbacks runs on the main looper.
         */
        private var mHandler = Handler()

        init {
            this.context = context
            this.mAdapter = mAdapter
            this.email = ""
            this.mOptions = v.findViewById(R.id.options)
            this.mUserStatus = v.findViewById(R.id.description)
            this.mUserName = v.findViewById(R.id.title)
            // getPopupMenuResId is evaluated before the listener and sets email and inviteGuid
            // from the clicked row; the listener reads those fields only when an item is tapped.
            this.mOptions?.setOnClickListener { showPopupMenu(v, getPopupMenuResId(), getOnMenuItemClickListener()) }
            this.mOptions?.visibility = View.VISIBLE
        }

        private fun showPopupMenu(view: View, menuResId: Int, menuItemClickListener: PopupMenu.OnMenuItemClickListener) {
            val popupMenu = PopupMenu(context, view)
            popupMenu.setOnMenuItemClickListener(menuItemClickListener)
            popupMenu.gravity = Gravity.END
            val inflater = popupMenu.menuInflater
            inflater.inflate(menuResId, popupMenu.menu)
            popupMenu.show()
        }

        private fun getPopupMenuResId(): Int {
            inviteGuid = mAdapter.userHolder.get(adapterPosition)?.inviteGuid
            // Requires the row to have an email; a null email throws a NullPointerException here.
            email = mAdapter.userHolder.get(adapterPosition)?.email!!
            return if (inviteGuid != null && inviteGuid != "") {
                R.menu.settings_cancel
            } else {
                R.menu.settings_delete
            }
        }

        /**
         * Always returns true, marking the click handled; item ids other than remove and cancel do
         * nothing.
         */
        private fun getOnMenuItemClickListener(): PopupMenu.OnMenuItemClickListener {
            return PopupMenu.OnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.remove -> showDeleteModal(email)
                    R.id.cancel -> showCancelModal(inviteGuid)
                }
                true
            }
        }

        /**
         * The progress dialog is obtained before the confirmation. Keep dismisses it, while Remove
         * shows it around the delete request and dismisses it once that call returns.
         */
        private fun showCurrentUserModal(email: String) {
            val alertProgress = DialogUtils.showProgressDialog(context as Activity, "showDeleteModal")

            DialogUtils.showConfirmationDialog(
                context as Activity, "Remove $email",
                "Are you sure you want to remove your own access to this home?",
                R.drawable.dialog_warning, R.string.keep, R.string.remove, Runnable {
                alertProgress.dismiss()
            }, Runnable {
                alertProgress.show()
                findUserGuidAndDelete(email)
                alertProgress.dismiss()
            })
        }

        /**
         * Uses the guid captured at menu time; No only dismisses the progress dialog.
         */
        private fun showCancelModal(inviteGuid: String?) {
            val alertProgress = DialogUtils.showProgressDialog(context as Activity, "showCancelModal")

            DialogUtils.showConfirmationDialog(
                context as Activity, "Cancel Invitation",
                "Are you sure you want to cancel this owner invitation?",
                R.drawable.dialog_warning, R.string.no, R.string.yes, Runnable {
                alertProgress.dismiss()
            }, Runnable {
                alertProgress.show()
                cancelUserAccess(inviteGuid)
                alertProgress.dismiss()
            })
        }

        /**
         * For the signed-in user's own row, this first dialog is dismissed because
         * showCurrentUserModal obtains its own before asking.
         */
        private fun showDeleteModal(email: String) {
            val alertProgress = DialogUtils.showProgressDialog(context as Activity, "showDeleteModal")
            if (isCurrentUser(email)) {
                alertProgress.dismiss()
                showCurrentUserModal(email)
            } else {
                DialogUtils.showConfirmationDialog(
                    context as Activity, "Remove ${email}",
                    "Are you sure you want to remove this user\u2019s access?",
                    R.drawable.dialog_warning, R.string.keep, R.string.remove, Runnable {
                    alertProgress.dismiss()
                }, Runnable {
                    alertProgress.show()
                    findUserGuidAndDelete(email)
                    alertProgress.dismiss()
                })
            }
        }

        /**
         * A null invitation guid does nothing. A successful response deletes the invitation from
         * the model and removes the row by the email captured at menu time. An unsuccessful status
         * code has no branch, and a transport failure is only logged.
         */
        private fun cancelUserAccess(inviteGuid: String?) {
            inviteGuid?.let { inviteGuid ->
                val responseCallback = object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            Log.d(TAG, "onResponse: success cancelling out going invitation.")
                            mHandler.post {
                                NoonModelService.getInstance().deleteOutgoingInvitation(inviteGuid)
                                NoonModelService.getInstance().removeLeaseAccessUserByEmail(email)
                                // adapterPosition is read when the posted job runs, not when the
                                // request was sent.
                                mAdapter.notifyItemRemoved(adapterPosition)
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e(TAG, "onFailure: unable to cancel invitation " + t.message)
                    }
                }
                KushHelper.getInstance().deleteInvitation(inviteGuid, responseCallback)
            }
        }

        /**
         * Does nothing when no current structure is found. After the server call returns, removing
         * someone else updates the model and the list. Removing oneself also moves the app off
         * this structure before leaving the screen.
         */
        private fun removeUserAccess(userGuid: String, userEmail: String) {
            val defaultStructure = NoonModelService.getInstance().getCurrentStructure(context)
            if (defaultStructure != null) {
                KushHelper.getInstance().deleteUserAccessToStructure(defaultStructure.guid, userGuid, object: Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        Log.d(TAG, "onResponse: successfully deleted whole home scene")
                        mHandler.post {
                            if (isCurrentUser(userEmail)) {
                                val leases = NoonModelService.getInstance().model?.leases
                                // The !! throws if the model or its leases are null. With one
                                // lease, which is the home being left, a new "My Home" structure
                                // is created. With two or more, the first lease for a different
                                // structure becomes current.
                                if (leases!!.isEmpty() || leases.size <= 1) {
                                    // Removing own access to the only home: create a default home to switch to
                                    val newStructure = NoonCreateNewStructureRequest()
                                    newStructure.name = "My Home"
                                    newStructure.icon = HomeType.DEFAULT.type
                                    KushHelper.getInstance().createStructure(newStructure, object: Callback<NoonStructure> {
                                        override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                                            // The old structure is dropped from the model even
                                            // when the body is null; only a non-null body becomes
                                            // the current structure. Either way, the screen then
                                            // goes back.
                                            val structure = response.body()
                                            NoonModelService.getInstance().deleteStructure(defaultStructure.guid)
                                            structure?.let {
                                                NoonModelService.getInstance().createStructure(it)
                                                NoonModelService.getInstance().setCurrentStructure(it.guid, context.applicationContext)
                                            }
                                            (context as Activity).onBackPressed()
                                        }

                                        // On failure, the old structure stays in the model and the
                                        // screen still goes back.
                                        override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                                            loge(this, "onFailure: Unable to create new default structure.")
                                            (context as Activity).onBackPressed()
                                        }
                                    })
                                } else {
                                    // When every lease points at the structure being left, lease
                                    // is null, and nothing changes while the screen stays open.
                                    val lease = leases.firstOrNull { it?.structure?.guid != defaultStructure.guid }
                                    lease?.let {
                                        NoonModelService.getInstance().deleteStructure(defaultStructure.guid)
                                        NoonModelService.getInstance().setCurrentStructure(it.structure?.guid, context)
                                        (context as Activity).onBackPressed()
                                    }
                                }
                            } else {
                                // Both notifications run: first the removal at the row's current
                                // position, then a full redraw.
                                NoonModelService.getInstance().deleteUserAccessToStructure(userGuid)
                                mAdapter.notifyItemRemoved(adapterPosition)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Log.e(TAG, "onFailure: unable to delete user ${t.message}")
                    }
                })
            }
        }

        /**
         * Looks up the user's guid by email in the model first. If that finds nothing, it asks the
         * server for the adapter's structure users and matches the email there. With no structure
         * guid or no match, no request is made.
         */
        private fun findUserGuidAndDelete(userEmail: String) {
            val userGuid = ModelUtils.findLeaseUserByEmail(userEmail)?.guid
            if (userGuid != null) {
                removeUserAccess(userGuid, userEmail)
            } else {
                mAdapter.structureGuid?.let {
                    KushHelper.getInstance().getUsersForStructure(it, object: Callback<NoonUserAccessListResponse> {
                        override fun onResponse(call: Call<NoonUserAccessListResponse>, response: Response<NoonUserAccessListResponse>) {
                            if (response.isSuccessful) {
                                Log.d(TAG, "onResponse: Successfully retrieved users")
                                // also assigns null when no user matches, so a guid from an
                                // earlier lookup on this holder does not carry over.
                                response.body()?.users?.firstOrNull { it?.email == userEmail}?.guid.also { mUserGuid = it }
                                mUserGuid?.let { removeUserAccess(it, userEmail) }
                            }
                        }

                        override fun onFailure(call: Call<NoonUserAccessListResponse>, t: Throwable) {
                            Log.e(TAG, "onFailure: Unable to retrieve users. ${t.message} ")
                        }
                    })
                }
            }
        }

        /**
         * Compares with the signed-in email held by KushHelper using plain, case-sensitive String
         * equality.
         */
        public fun isCurrentUser(userEmail: String?): Boolean {
            return userEmail == KushHelper.getInstance().userEmail
        }
    }
}
