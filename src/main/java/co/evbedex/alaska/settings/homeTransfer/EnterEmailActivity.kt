/*
 * Collects the new owner's email twice and sends a transfer of the current structure once both
 * entries match. A shared text watcher checks the fields again after every edit, and sets the send
 * button's enabled state and fade. A successful send stores a local outgoing invitation in state
 * "sent" and sets sentEmail. It then shows a dialog whose action goes back to
 * TransferIntroActivity. The back button takes the same return path, so either way the intro
 * screen is started fresh and this one finishes.
 */
package co.evbedex.alaska.settings.homeTransfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Button
import android.widget.EditText
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonInitiateStructureTransferRequest
import co.evbedex.alaska.model.NoonInitiateStructureTransferResponse
import co.evbedex.alaska.model.NoonOutgoingInvitation
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import retrofit2.Response

/**
 * Asks for the new owner's email and sends the home transfer invitation. The sent email goes back
 * to TransferIntroActivity as EXTRA_SENT_EMAIL with EXTRA_INVITE_TYPE "transfer". It uses the
 * layout EnterNewUserEmailActivity reuses.
 */
class EnterEmailActivity : SetupBaseActivity() {

    /**
     * All three views are bound in onCreate before validateButton first reads them.
     */
    private lateinit var mEnterEmail: EditText
    private lateinit var mConfirmEmail: EditText
    private lateinit var mSendEmailButton: Button
    /**
     * returnToTransferIntro reads this to decide whether to pass the email back.
     */
    var sentEmail: String? = null
    /**
     * A Handler bound to the thread that creates the activity; replies to the transfer call are
     * posted to it.
     */
    var mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored instance is not rebuilt. super.onCreate still has to run, and then
        // finishAffinity closes this activity and the ones below it that share its affinity.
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
        setHeaderTitle("CHANGE OWNER")

        mEnterEmail = findViewById(R.id.enter_email)
        mConfirmEmail = findViewById(R.id.confirm_email)
        mSendEmailButton = findViewById(R.id.send_email_button)
        // Runs once before any typing, so the button starts disabled and faded while the fields
        // are empty.
        validateButton()

        mSendEmailButton.setOnClickListener {
            // The fields are checked again when the button is tapped, and the trimmed first field
            // is the address that is sent.
            if (validateEmailFields()) {
                sendTransferInvitation(mEnterEmail.text.toString().trim())
            }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateButton()
            }
        }
        mEnterEmail.addTextChangedListener(watcher)
        mConfirmEmail.addTextChangedListener(watcher)
    }

    /**
     * Back does not pop the stack. It starts a new TransferIntroActivity, finishes this one, and
     * then plays the reverse slide.
     */
    override fun onBackPressed() {
        returnToTransferIntro()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    private fun returnToTransferIntro() {
        val intent = Intent(this, TransferIntroActivity::class.java)
        // sentEmail is set only after a successful send.
        if (sentEmail != null) {
            intent.putExtra("EXTRA_SENT_EMAIL", sentEmail)
            intent.putExtra("EXTRA_INVITE_TYPE", "transfer")
        }
        startActivity(intent)
        finish()
    }

    private fun validateButton() {
        mSendEmailButton.isEnabled = validateEmailFields()
        // A disabled button fades to 30% opacity and an enabled one to full, over 200 ms.
        mSendEmailButton.animate().alpha(if (mSendEmailButton.isEnabled) 1f else 0.3f).setDuration(200).start()
    }

    private fun validateEmailFields(): Boolean {
        if (mEnterEmail.text.isEmpty() || mConfirmEmail.text.isEmpty()) {
            return false
        }
        return mEnterEmail.text.toString().trim() == mConfirmEmail.text.toString().trim()
    }

    private fun sendTransferInvitation(email: String) {
        val request = NoonInitiateStructureTransferRequest()
        // The request carries the current structure's guid, read at send time.
        request.structure = NoonModelService.getInstance().getCurrentStructure()?.guid
        request.email = email
        KushHelper.getInstance().initiateStructureTransfer(request, object : SimpleCallback<NoonInitiateStructureTransferResponse>("initiateStructureTransfer") {
            override fun onCallback(response: Response<NoonInitiateStructureTransferResponse>) {
                // The callback runs on a background thread; model and dialogs go to this thread.
                mHandler.post {
                    if (response.isSuccessful) {
                        // A local copy of the sent invitation is built from the reply's guid and
                        // the current structure, then stored in the model.
                        val invite = NoonOutgoingInvitation()
                        invite.guid = response.body()?.guid
                        invite.structure = NoonModelService.getInstance().getCurrentStructure()
                        invite.state = "sent"
                        invite.type = "transfer"
                        NoonModelService.getInstance().createOutgoingInvitation(invite)
                        // Set before the dialog opens, so the dialog's Runnable passes the email
                        // back to TransferIntroActivity.
                        sentEmail = email
                        DialogUtils.showMessageDialog(this@EnterEmailActivity, "Email Sent",
                                "Email sent to: $email", R.drawable.email_icon, Runnable { returnToTransferIntro() })
                    } else {
                        Log.e(TAG, "onFailure: ERROR - unable to initiate transfer. " + response.code())
                        // The error dialog has no action, so the user stays on this screen and can
                        // send again.
                        DialogUtils.showMessageDialog(this@EnterEmailActivity, "Transfer Error",
                                "Email could not be sent to $email. Please try again later.", R.drawable.dialog_warning, null)
                    }
                }
            }
        })
    }

    companion object {
        internal val TAG = Tag.make(EnterEmailActivity::class.java)
    }
}
