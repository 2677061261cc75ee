package co.evbedex.alaska.home

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import co.evbedex.alaska.R
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.wifiTransfer.WifiIntroActivity
import co.evbedex.alaska.settings.AllRoomsSettingsActivity
import co.evbedex.alaska.settings.DeveloperSettingsActivity
import co.evbedex.alaska.settings.HomeLocationSettingsIntroActivity
import co.evbedex.alaska.settings.SettingsItemView
import co.evbedex.alaska.settings.WorksWithActivity
import co.evbedex.alaska.settings.homeControl.NightLightSettingsActivity
import co.evbedex.alaska.settings.homeControl.VacationModeSettingsActivity
import co.evbedex.alaska.settings.homeTransfer.TransferIntroActivity
import co.evbedex.alaska.settings.schedule.schedule_list.ScheduleListSettingsActivity
import co.evbedex.alaska.settings.userAccess.UserAccessIntroActivity
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.ModelUtils

class GridViewActivity : SetupBaseActivity() {
    /**
     * The structure whose settings the drawer shows. When it is null, the name and icon fall back
     * to defaults and grant checks receive a null guid.
     */
    var current: NoonStructure? = null

    companion object

    /**
     * Wires every settings-drawer control from the state of current at call time. The home name,
     * the icon and the grant-based visibility are read once here, so call it after current is set
     * and again whenever current changes.
     */
    private fun setupSettingsClickListeners() {
        // The icon wrapper, the icon itself and its border all open the same picker with the same
        // two flags. The order in which the extras are put does not matter.
        findViewById<View>(R.id.settings_drawer).findViewById<ConstraintLayout>(com.noonhome.alaska.R.id.icon_wrapper).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            startActivity(intent)
            // overridePendingTransition takes effect only when called right after startActivity.
            // do_nothing keeps this screen still while the next one slides up from the bottom.
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }

        // When current is null, getSettingsIcon receives null and picks the icon from that.
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.home_icon).setImageResource(getSettingsIcon(current?.icon))
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.home_icon).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.scene_icon_border).setOnClickListener {
            val intent = Intent(this, SelectHomeIconActivity::class.java)
            intent.putExtra("EXTRA_EDITING_STRUCTURE", true)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
        }

        // "My Home" is shown both when no structure is loaded and when the structure has no name.
        findViewById<View>(R.id.settings_drawer).findViewById<TextView>(com.noonhome.alaska.R.id.home_name).text = current?.name ?: "My Home"
        // Tapping the name or the pencil icon next to it opens the same rename modal.
        findViewById<View>(R.id.settings_drawer).findViewById<TextView>(com.noonhome.alaska.R.id.home_name).setOnClickListener {
            showStructureNameModal()
        }
        findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.edit_home_name).setOnClickListener {
            showStructureNameModal()
        }

        // Settings menu
        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.rooms).setOnClickListener {
            val intent = Intent(this, AllRoomsSettingsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            // Making the drawer fully transparent before closeDrawers hides its closing slide.
            // That way only the incoming screen's slide-up is visible.
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.devices).setOnClickListener { }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.vacation_mode).setOnClickListener {
            val intent = Intent(this, VacationModeSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.nightlight).setOnClickListener {
            val intent = Intent(this, NightLightSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.schedule).setOnClickListener {
            val intent = Intent(this, ScheduleListSettingsActivity::class.java)
            intent.putExtra("EXTRA_FROM_HOME", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.works_with).setOnClickListener {
            val intent = Intent(this, WorksWithActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.home_location).setOnClickListener {
            val intent = Intent(this, HomeLocationSettingsIntroActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        // An admin grant shows transfer, remove and user access together. The else branch checks
        // each narrower grant separately and sets GONE where a grant is missing, so calling this
        // again after a grant change hides entries there. The admin branch only ever sets VISIBLE.
        if (ModelUtils.hasGrant(current?.guid, "admin")) {
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.transfer_home).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.transfer_home).setOnClickListener {
                val intent = Intent(this, TransferIntroActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.remove_home).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.remove_home).setOnClickListener {
                showRemoveHomeModal()
            }
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.VISIBLE
            findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).setOnClickListener {
                val intent = Intent(this, UserAccessIntroActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        } else {
            // userManagement on its own shows only the user-access entry. It does not depend on
            // structureManagement, and the reverse is also true.
            if (ModelUtils.hasGrant(current?.guid, "userManagement")) {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).setOnClickListener {
                    val intent = Intent(this, UserAccessIntroActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                    findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                    findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                }
            } else {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(R.id.user_access).visibility = View.GONE
            }
            // structureManagement controls remove and transfer as a pair. A user never sees one of
            // them without the other.
            if (ModelUtils.hasGrant(current?.guid, "structureManagement")) {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.remove_home).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.remove_home).setOnClickListener {
                    showRemoveHomeModal()
                }
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.transfer_home).visibility = View.VISIBLE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.transfer_home).setOnClickListener {
                    val intent = Intent(this, TransferIntroActivity::class.java)
                    startActivity(intent)
                    findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                    findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                }
            } else {
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.remove_home).visibility = View.GONE
                findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.transfer_home).visibility = View.GONE
            }
        }

        findViewById<View>(R.id.settings_drawer).findViewById<SettingsItemView>(com.noonhome.alaska.R.id.update_wifi).setOnClickListener {
            val intent = Intent(this, WifiIntroActivity::class.java)
            // The Wi-Fi flow gets EXTRA_FROM_SETTINGS rather than EXTRA_FROM_HOME, which the other
            // entries pass.
            intent.putExtra("EXTRA_FROM_SETTINGS", true)
            startActivity(intent)
            overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
            findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        }

        // The developer entry exists only in debug builds.
        if (BuildUtils.isDebug()) {
            // dev is looked up from the activity's whole view tree, not from inside
            // settings_drawer like the other entries.
            findViewById<SettingsItemView>(R.id.dev).visibility = View.VISIBLE
            findViewById<SettingsItemView>(R.id.dev).setOnClickListener {
                val intent = Intent(this, DeveloperSettingsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.bottom_slide_up, R.anim.do_nothing)
                findViewById<DrawerLayout>(R.id.drawer).alpha = 0f
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            }
        } else {
            // In non-debug builds the click handler is replaced with a no-op as well as hidden. A
            // handler left by an earlier debug-state call therefore cannot fire.
            findViewById<SettingsItemView>(R.id.dev).setOnClickListener { }
            findViewById<SettingsItemView>(R.id.dev).visibility = View.GONE
        }
    }

}
