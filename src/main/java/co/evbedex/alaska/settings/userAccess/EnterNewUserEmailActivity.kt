/*
 * Screen for inviting a person: it collects an email address twice, enables the send button only
 * while both fields are non-empty and equal, and asks the server to grant that address access to
 * the current structure with five fixed permissions. Both fields' text watchers call
 * validateButton after each edit, and the confirm field also switches its header between a neutral
 * hint and an orange mismatch warning. The server's status code picks a branch, and each branch
 * posts its UI work through mHandler. sentEmail is set only on success and is passed back to
 * UserAccessIntroActivity, both from the success dialog and from the back button.
 */
package co.evbedex.alaska.settings.userAccess

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonInitiateStructureAccessRequest
import co.evbedex.alaska.model.NoonInitiateStructureAccessResponse
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import retrofit2.Response

class EnterNewUserEmailActivity : SetupBaseActivity() {

    private lateinit var mEnterEmail: EditText
    private lateinit var mConfirmEmail: EditText
    private lateinit var mConfirmEmailHeader: TextView
    private lateinit var mSendEmailButton: Button
    /**
     * Stays null until a request succeeds, so onBackPressed adds the extra only after an
     * invitation has gone out.
     */
    var sentEmail: String? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so the network callback posts its view and dialog work here.
     */
    var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // When restored from saved state, the activity closes the whole task instead of
        // rebuilding; super.onCreate must still run first, because Android throws if an activity's
        // onCreate skips it.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_account_transfer_enter_email)
        subscribeToViperMsg()

        setHeaderTitle("User Access")

        val headerText = findViewById<TextView>(R.id.header)
        headerText.text = "Enter the email address for the person you want to add"
        mEnterEmail = findViewById(R.id.enter_email)
        mConfirmEmailHeader = findViewById(R.id.confirm_email_header)
        mConfirmEmail = findViewById(R.id.confirm_email)
        mSendEmailButton = findViewById(R.id.send_email_button)

        mConfirmEmailHeader.text = "CONFIRM EMAIL ADDRESS"
        // Both fields are empty at this point, so the button starts disabled at 0.3 alpha.
        validateButton()

        mSendEmailButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // This repeats the check validateButton already made, so a click can never send a
                // mismatched or empty pair.
                if (!validateEmailFields()) {
                    return
                }
                sendEmailToServices(mEnterEmail.text.toString())
            }
        })

        mEnterEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                validateButton()
            }
        })

        mConfirmEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val emailText = mEnterEmail.text
                val confirmEmailText = mConfirmEmail.text
                if (!emailText.contains(confirmEmailText)) {
                    Log.e(TAG, "onTextChanged: Text does not match")
                    //Show error
                    mConfirmEmailHeader.visibility = View.VISIBLE
                    mConfirmEmailHeader.setTextColor(Color.parseColor("#de8210"))
                    mConfirmEmailHeader.text = "EMAIL ADDRESS DOESN'T MATCH"
                    // This replays on every keystroke that keeps the fields mismatched, so each
                    // wrong character pops the header again.
                    animateViewScale(mConfirmEmailHeader)
                } else {
                    mConfirmEmailHeader.setTextColor(Color.parseColor("#c7c7c7"))
                    mConfirmEmailHeader.text = "CONFIRM EMAIL ADDRESS"
                }
            }

            // afterTextChanged fires after onTextChanged, so the header is already updated when
            // the button state is recomputed.
            override fun afterTextChanged(s: Editable?) {
                validateButton()
            }
        })
    }

    /**
     * Back always goes to the intro screen rather than the previous activity, and uses the slide
     * animations reversed from those in onCreate.
     */
    override fun onBackPressed() {
        val intent = Intent(this, UserAccessIntroActivity::class.java)
        if (sentEmail != null){
            intent.putExtra("EXTRA_SENT_EMAIL", sentEmail)
        }
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }


    /**
     * The button is enabled only when validateEmailFields passes, and it fades between 0.3 and
     * full alpha over 200 ms so the change is visible.
     */
    private fun validateButton() {
        val animator = mSendEmailButton.animate()
        if (mConfirmEmail.text.toString().isEmpty() || mEnterEmail.text.toString().isEmpty() || !validateEmailFields()) {
            mSendEmailButton.isEnabled = false
            animator.alpha(0.3f).setDuration(200).start()
        } else {
            mSendEmailButton.isEnabled = true
            animator.alpha(1f).setDuration(200).start()
        }
    }

    internal fun showEmailSentModal(email: String) {
        // Making the button unclickable stops a second request for the same address while the
        // confirmation dialog is showing.
        mSendEmailButton.isClickable = false
        DialogUtils.showMessageDialog(this,
                "Email Sent",
                "Email sent to: $email",
                R.drawable.email_icon, Runnable {
            // The Runnable handed to DialogUtils sends the address on to the intro screen and
            // closes this one.
            val intent = Intent(this@EnterNewUserEmailActivity, UserAccessIntroActivity::class.java)
            intent.putExtra("EXTRA_SENT_EMAIL", email)
            startActivity(intent)
            finish()
        })
    }

    private fun validateEmailFields(): Boolean {
        if (mEnterEmail.text.isEmpty() || mConfirmEmail.text.isEmpty()) {
            return false
        }
        // The length check runs before the trimmed comparison, so trimming only matters when both
        // values have the same length. For example, " a" and "a " both have length 2 and trim to
        // "a", so they pass, while "a " and "a" fail here.
        if (mEnterEmail.text.length != mConfirmEmail.text.length) {
            return false
        }
        return mEnterEmail.text.toString().trim() == mConfirmEmail.text.toString().trim()
    }

    private fun animateViewScale(v: View) {
        // translationZ lifts the view above its siblings during the 150 ms pop. The end action
        // returns it to its resting height, so repeated errors do not make the elevation add up.
        v.animate().scaleX(1.3f)
                .scaleY(1.3f)
                .translationZ(2f)
                .setDuration(150)
                .withEndAction({
                    v.animate()
                            .translationZ(0f)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(150)
                            .start()
                })
                .start()
    }

    private fun sendEmailToServices(email: String) {
        Log.d(TAG, "sendEmailToServices:")
        val request = NoonInitiateStructureAccessRequest()
        // If there is no current structure the guid is null, and the request is still sent with a
        // null structure.
        request.structure = NoonModelService.getInstance().getCurrentStructure()?.guid
        request.email = email
        // Each invitation requests the same five permissions; the server decides whether to grant
        // them.
        val permissions = listOf(USER_MANAGEMENT, STRUCTURE_MANAGEMENT,
                DEVICE_CONFIG, LIGHT_CONFIG, LIGHT_CONTROL)
        request.permissions = permissions
        KushHelper.getInstance().initiateUserAccess(request, object : SimpleCallback<NoonInitiateStructureAccessResponse>("") {
            override fun onCallback(response: Response<NoonInitiateStructureAccessResponse>) {
                when (response.code()) {
                    // A 204 response may have no body, in which case the invitation is stored with
                    // a null guid. The local record is created before onSuccess so it exists when
                    // the dialog appears.
                    200, 204 -> {
                        mHandler.post(Runnable {
                            val noonInvite = NoonOutgoingInvitation()
                            noonInvite.guid = response.body()?.guid
                            noonInvite.structure = NoonModelService.getInstance().getCurrentStructure()
                            noonInvite.state = "sent"
                            noonInvite.type = "access"
                            NoonModelService.getInstance().createOutgoingInvitation(noonInvite)
                            onSuccess()
                        })
                    }
                    // The server returns 400 when the structure has no devices, as the dialog text
                    // for this case says.
                    400 -> {
                        mHandler.post(Runnable {
                            showEmptyStructureModel()
                        })
                    }
                    409 -> {
                        mHandler.post(Runnable {
                            showDupEmailErrorModal()
                        })
                    }
                    // No post is needed here because onTooManyEmailFail posts to mHandler itself.
                    429 -> {
                        onTooManyEmailFail()
                    }
                    else -> {
                        Log.e(TAG, "onFailure: ERROR - unable to initiate transfer.")
                        mHandler.post(Runnable {
                            showGenericErrorModal()
                        })
                    }
                }
            }

            fun onSuccess() {
                Log.d(TAG, "onResponse: successfully sent email.")
                // This runs inside the Runnable posted for 200/204, so sentEmail is written on the
                // main thread, and the dialog is posted again, one looper turn later.
                sentEmail = email
                mHandler.post(Runnable { showEmailSentModal(email) })
            }

            private fun onTooManyEmailFail() {
                Log.e(TAG, "onFailure: ERROR - unable to initiate transfer. Too many email requests within 24 hours.")
                mHandler.post(Runnable {
                    tooManyEmails()
                })
            }
        })
    }

    internal fun tooManyEmails() {
        DialogUtils.showMessageDialog(
                this,
                "Error",
                "You have sent too many email requests. Try back in 24 hours.",
                R.drawable.dialog_warning, null)
    }

    internal fun showGenericErrorModal() {
        DialogUtils.showMessageDialog(this,
                "User Access Error",
                "Email could not be sent to " + mEnterEmail.text + ". Please try again later.",
                R.drawable.dialog_warning, null)
    }

    internal fun showDupEmailErrorModal() {
        DialogUtils.showMessageDialog(this,
                "Duplicate Invitation",
                "An invitation has already been sent to " + mEnterEmail.text + ".",
                R.drawable.dialog_warning, null)
    }

    internal fun showEmptyStructureModel() {
        DialogUtils.showMessageDialog(this,
                "Invite Error",
                "Add devices to this home before sharing it with others.",
                R.drawable.dialog_warning, null)
    }

    companion object {
        /**
         * These strings are the permission identifiers sent in every access request from
         * sendEmailToServices.
         */
        internal val TAG = Tag.make(EnterNewUserEmailActivity::class.java)

        private val DEVICE_CONFIG = "deviceConfig"
        private val LIGHT_CONFIG = "lightConfig"
        private val USER_MANAGEMENT = "userManagement"
        private val STRUCTURE_MANAGEMENT = "structureManagement"
        private val LIGHT_CONTROL = "lightControl"
    }
}
