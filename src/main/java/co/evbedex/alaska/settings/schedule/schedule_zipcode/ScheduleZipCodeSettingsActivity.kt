/*
 * Shows the zip code entry screen and implements the View side of its contract, passing the
 * field's text to the presenter on each Enter tap. Presenter calls that may arrive from the
 * network callback post their UI work with runOnUiThread. The validation error and the progress
 * dialog are shown directly from the click path.
 */
package co.evbedex.alaska.settings.schedule.schedule_zipcode

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.DialogUtils

@Deprecated("ScheduleZipCodeSettingsActivity is no longer being used thanks to AccountMapIntroActivity")
class ScheduleZipCodeSettingsActivity: SetupBaseActivity(),
    ScheduleZipCodeContract.View {
    private lateinit var presenter: ScheduleZipCodeContract.Presenter
    /**
     * Holds the latest progress dialog so dismissProgressDialog can close it; it is null until
     * showProgressDialog runs.
     */
    private var dialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_zip_code_settings)
        setHeaderTitle(R.string.settings_schedule_zipcode_header_title)
        subscribeToViperMsg()
        // The presenter gets the application context, which it keeps for the time zone database,
        // rather than this activity.
        presenter = ScheduleZipCodePresenter(applicationContext, this)
        val enterButton = findViewById<Button>(R.id.enterButton)
        enterButton.setOnClickListener {
            val zipCodeField: EditText = findViewById(R.id.zipCodeField)
            presenter.onClickEnterZipCode(zipCodeField.text.toString())
        }

    }


    override fun navigateBackToScheduleTimeWithZipCode() {

        runOnUiThread {
            // Leaves the screen the same way the back button does, returning to the previous
            // screen.
            onBackPressed()
        }

    }

    override fun showInvalidZipCodeError() {
        DialogUtils.showMessageDialog(
            this,
            R.string.settings_schedule_zipcode_invalid_zipcode_dialog_error_title,
            R.string.settings_schedule_zipcode_invalid_zipcode_dialog_error_message,
            R.drawable.dialog_warning
        )
    }

    override fun showProgressDialog() {
        dialog = DialogUtils.showProgressDialog(
            this,
            R.string.settings_schedule_zipcode_saving_dialog_title
        )
    }

    override fun dismissProgressDialog() {
        runOnUiThread {
            dialog?.dismiss()
        }
    }

    override fun showServiceErrorDialog() {
        runOnUiThread {
            DialogUtils.showServiceErrorDialog(this)
        }
    }


}
