/*
 * Validates a typed zip code, looks up its time zone in a bundled SQLite asset database and sends
 * both to the server as a change to the current structure. The progress dialog opens before the
 * lookup, and the network callback closes it before either navigating back or showing a service
 * error.
 */
package co.evbedex.alaska.settings.schedule.schedule_zipcode

import android.content.Context

import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.mvp.BasePresenter
import co.evbedex.alaska.utils.ModelUtils

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper

import java.time.ZoneId

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScheduleZipCodePresenter(
    private val context: Context,
    view: ScheduleZipCodeContract.View
) : BasePresenter<ScheduleZipCodeContract.View>(view),
    ScheduleZipCodeContract.Presenter {

    override fun onClickEnterZipCode(zipCodeString: String) {
        try {
            Integer.parseInt(zipCodeString)
        } catch (e: NumberFormatException) {
            view?.showInvalidZipCodeError()
            return
        }
        // parseInt alone admits signs and other lengths, so this check also demands exactly five
        // ASCII digits: "02134" passes, while "+1234" and "123456" parse but are rejected here.
        if (zipCodeString.length < 5 || zipCodeString.length > 5 || !zipCodeString.all { it in '0'..'9' }) {
            view?.showInvalidZipCodeError()
        } else {
            saveZipCode(zipCodeString)
        }
    }

    private fun saveZipCode(zipCodeString: String) {

        view?.showProgressDialog()

        // The device's zone is kept when no table row covers the zip code.
        var tzString: String = ZoneId.systemDefault().id

        // Finds a row whose begin to end range contains the zip code and takes the first match's
        // tz; use closes the cursor and the database even on exceptions. The query runs
        // synchronously on the calling thread.
        ZipTzDatabase(context).readableDatabase.use { db ->
            db.query(
                "ziptz",
                arrayOf("tz"),
                "begin <= ? AND end >= ?",
                arrayOf(zipCodeString, zipCodeString),
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    tzString = cursor.getString(0)
                }
            }
        }


        val kushModel = NoonModelService.getInstance().model
        val currentStructure = ModelUtils.getCurrentStructure(context, kushModel)

        val zipCodeRequest = NoonAlterStructureRequest()
        zipCodeRequest.zipcode = zipCodeString
        zipCodeRequest.timezone = tzString
        KushHelper.getInstance().alterStructure(
            currentStructure?.guid,
            zipCodeRequest,
            object : Callback<NoonStructure> {
                // The response body and status are not inspected; any response counts as saved.
                override fun onResponse(
                    call: Call<NoonStructure>?,
                    response: Response<NoonStructure>?
                ) {
                    view?.dismissProgressDialog()
                    view?.navigateBackToScheduleTimeWithZipCode()
                }

                override fun onFailure(call: Call<NoonStructure>?, t: Throwable?) {
                    view?.dismissProgressDialog()
                    view?.showServiceErrorDialog()
                }
            })
    }

    /**
     * Opens the zip_tz.db database shipped in the app's assets through SQLiteAssetHelper, at
     * version 1.
     */
    class ZipTzDatabase(private val context: Context) : SQLiteAssetHelper(context, ZIPDB_NAME, null, ZIPDB_VERSION)
    companion object { private const val ZIPDB_NAME = "zip_tz.db"; private const val ZIPDB_VERSION = 1 }

}
