package co.evbedex.alaska.home

import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.LinesFragment
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.settings.services.GeofenceTransitionsIntentService
import co.evbedex.alaska.settings.services.NoonForegroundService
import co.evbedex.alaska.utils.LocationUtils
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.cancelChildren

class GridViewActivity : SetupBaseActivity() {

    var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null
    var homeControlFrag: HomeControlFragment? = null
    private var scenesFrag: ScenesFragment? = null
    private var linesFrag: LinesFragment? = null

    private lateinit var mStructures: ArrayList<NoonStructure>

    private var modelSubscription: Disposable? = null
    private var viperSubscription: Disposable? = null


    override fun onPause() {
        // startForegroundService exists only from API 26, so on older versions this block neither
        // starts nor stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Keep the foreground service running only while a structure is in vacation mode
            // and location is available; otherwise stop it.
            if (mStructures.any { it?.vacationMode?.enabled == true } &&
                LocationUtils.getLocationUtilsInstance(this).isLocationEnabled()) {

                Intent(this, NoonForegroundService::class.java).apply {
                    startForegroundService(this)
                    GeofenceTransitionsIntentService.enqueueWork(this@GridViewActivity, this)
                }
            } else {
                Intent(this, NoonForegroundService::class.java).apply {
                    putExtra("EXTRA_STOP_SERVICE", true)
                    this@GridViewActivity.stopService(this)
                }
            }
        }
        super.onPause()

        // Subscriptions are disposed on every pause, after the service decision above.
        modelSubscription?.dispose()
        viperSubscription?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels child coroutines only; the parent job itself stays active.
        coroutineContext.cancelChildren()
        homeControlFrag?.let {
            homeControlFrag = null
        }
        scenesFrag?.let {
            scenesFrag = null
        }
        linesFrag?.let {
            linesFrag = null
        }
        structuresPagerAdapter?.resetFragments()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.d(TAG, "onNewIntent")
        // Replaces the stored intent so later getIntent() calls see the newest one, not the
        // launching one.
        setIntent(intent)

    }

    /** Closes the settings drawer when a touch lands outside it. */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val settingsDrawerRect = Rect()
        // Global visible rect is in screen coordinates, matching rawX/rawY; view-relative x/y
        // would not line up with it.
        findViewById<View>(R.id.settings_drawer).getGlobalVisibleRect(settingsDrawerRect)

        if (ev != null && !settingsDrawerRect
            .contains(ev.rawX.toInt(), ev.rawY.toInt()) &&
            findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(findViewById<View>(R.id.settings_drawer))) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(findViewById<View>(R.id.settings_drawer), true)
        }
        // The touch is always passed on, even when it just closed the drawer, so the tapped view
        // still receives it.
        return super.dispatchTouchEvent(ev)
    }


    companion object Extras {
        val TAG = Tag.make(GridViewActivity::class.java)
    }

}
