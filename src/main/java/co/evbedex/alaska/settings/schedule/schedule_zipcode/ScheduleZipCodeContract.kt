/*
 * Defines the MVP contract for zip code entry: the Presenter validates and saves a typed zip code,
 * and the View shows progress, validation and service errors, then navigates back.
 */
package co.evbedex.alaska.settings.schedule.schedule_zipcode

import co.evbedex.alaska.mvp.IBasePresenter
import co.evbedex.alaska.mvp.IBaseToolbarView

object ScheduleZipCodeContract {


    interface View : IBaseToolbarView {
        fun navigateBackToScheduleTimeWithZipCode()
        fun showInvalidZipCodeError()
        fun showProgressDialog()
        fun dismissProgressDialog()
        fun showServiceErrorDialog()
    }

    interface Presenter : IBasePresenter<View> {
        fun onClickEnterZipCode(zipCodeString: String)
    }
}
