/*
 * Shows a settings screen for the current home. It reads the current structure from
 * NoonModelService and fills in the home name, icon and location status. Tapping the name, the
 * surrounding layout or the edit icon opens AccountMapSettingActivity. Only the edit path also
 * passes the stored latitude and longitude, read from two private shared-preference files keyed by
 * the structure's guid. The structure is fetched again in onResume, so the location line reflects
 * changes made after leaving this screen.
 */
package co.evbedex.alaska.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType

class HomeLocationSettingsIntroActivity : SetupBaseActivity() {
    private var mStructure: NoonStructure? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // When there is saved state, the screen is not rebuilt. super.onCreate still runs, then
        // finishAffinity closes this activity and the activities below it in the task that share
        // its affinity, and the method returns early.
        if (savedInstanceState != null) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_location_settings_intro)
        subscribeToViperMsg()

        setNavigationToExitIcon()

        setHeaderTitle(R.string.set_location)

        // This must happen before setHomeIcon and the name lookup, since both read mStructure. A
        // null structure leads to the default icon and the default home name.
        mStructure = NoonModelService.instance.getCurrentStructure(this)

        setHomeIcon()

        findViewById<TextView>(R.id.home_name).text = mStructure?.name ?: resources.getString(R.string.default_home_name)

        // go to Account Map Settings Activity
        findViewById<TextView>(R.id.home_name).setOnClickListener {
            val intent = Intent(this, AccountMapSettingActivity::class.java)
            startActivity(intent)
        }

        findViewById<ConstraintLayout>(R.id.constraintLayout2).setOnClickListener {
            val intent = Intent(this, AccountMapSettingActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.edit_home_location).setOnClickListener {
            val intent = Intent(this, AccountMapSettingActivity::class.java)
            // Either extra may be null when no coordinate is stored under this structure's guid or
            // when mStructure is null.
            intent.putExtra(EXTRA_SEARCH_LAT, getStoredLat())
            intent.putExtra(EXTRA_SEARCH_LON, getStoredLon())
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so a zipcode that becomes available while another screen was
        // in front is shown on return. A null zipcode or a null structure shows the prompt text
        // instead.
        mStructure = NoonModelService.instance.getCurrentStructure(this)
        if (mStructure?.zipcode != null) {
            findViewById<TextView>(R.id.zipcode_status).text = "Current location: " + mStructure?.zipcode
        } else {
            findViewById<TextView>(R.id.zipcode_status).text = "Tap to Set Location"
        }
    }

    private fun setHomeIcon() {
        val icon = mStructure?.icon
        // A null structure or null icon shows the default icon. An icon value that matches none of
        // the HomeType cases below leaves the ImageView as it was.
        if (mStructure == null || icon == null) {
            findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.DEFAULT.iconListOn)
            return
        }
        when (icon) {
            HomeType.DEFAULT.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.DEFAULT.iconListOn)
            HomeType.HOUSE_2.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.HOUSE_2.iconListOn)
            HomeType.HOUSE_3.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.HOUSE_3.iconListOn)
            HomeType.HOUSE_4.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.HOUSE_4.iconListOn)
            HomeType.TOWNHOUSE_1.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.TOWNHOUSE_1.iconListOn)
            HomeType.TOWNHOUSE_2.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.TOWNHOUSE_2.iconListOn)
            HomeType.MULTIFAMILY_1.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.MULTIFAMILY_1.iconListOn)
            HomeType.MULTIFAMILY_2.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.MULTIFAMILY_2.iconListOn)
            HomeType.OTHER_1.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.OTHER_1.iconListOn)
            HomeType.OTHER_2.type -> findViewById<ImageView>(R.id.home_icon).setImageResource(
                    HomeType.OTHER_2.iconListOn)
        }
    }

    private fun getStoredLat(): String? {
        val sharedPreferences = getSharedPreferences("HOME_LOCATION_LAT", Context.MODE_PRIVATE)
        // This returns null when nothing is stored under the current structure's guid.
        // getStoredLon reads the longitude the same way from its own preference file.
        return sharedPreferences.getString(mStructure?.guid, null)
    }

    private fun getStoredLon(): String? {
        val sharedPreferences = getSharedPreferences("HOME_LOCATION_LON", Context.MODE_PRIVATE)
        return sharedPreferences.getString(mStructure?.guid, null)
    }

    companion object {
        private const val EXTRA_SEARCH_LAT = "EXTRA_SEARCH_LAT"
        private const val EXTRA_SEARCH_LON = "EXTRA_SEARCH_LON"
    }

}
