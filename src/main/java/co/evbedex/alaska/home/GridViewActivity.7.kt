package co.evbedex.alaska.home

import android.content.Intent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.LocoColor

class GridViewActivity : SetupBaseActivity() {
    companion object

    private lateinit var fm: FragmentManager

    private var mCurrentSpace: NoonSpace? = null

    private var mIsSceneView: Boolean = false

    private var scenesFrag: ScenesFragment? = null

    private var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    private var mIsSpaceGrid: Boolean = true

    /**
     * Switches from the space grid to the scene view for the given space. The space and its guid
     * must be non-null, or the scenesFrag!! calls below throw.
     */
    private fun showSelectedSpaceScenes(space: NoonSpace?) {
        mIsSpaceGrid = false
        mIsSceneView = true
        // The drawer stays closed so it cannot be swiped open over the scene view.
        findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Paging is turned off so the selected space stays in place while its scenes are shown.
        findViewById<SwipingViewPager>(R.id.spaces).setSwipePagingEnabled(false)
        findViewById<SwipingViewPager>(R.id.spaces).animate().z(4f).start()

        findViewById<ImageView>(R.id.add_home_icon).visibility = View.GONE

        // The no-op listener keeps the faded-out dropdown from reacting to taps, since an alpha of
        // zero still receives clicks.
        findViewById<ImageView>(R.id.home_dropdown).setOnClickListener { }
        findViewById<ImageView>(R.id.home_dropdown).animate().alpha(0f).start()

        structuresPagerAdapter?.setViewState(4)
        structuresPagerAdapter?.fadeStructuresOutToScenesView()

        findViewById<TextView>(R.id.space_name).text = space?.name
        findViewById<TextView>(R.id.space_name).animate().alpha(1f).zBy(1f).setInterpolator(LinearInterpolator())
            .setDuration(250).setStartDelay(50).start()

        findViewById<TextView>(R.id.structure_name).animate().alpha(0f).zBy(-1f).setInterpolator(LinearInterpolator())
            .setDuration(200).setStartDelay(0)
            .start()
        findViewById<TextView>(R.id.structure_name).setOnClickListener { }

        // Visibility becomes GONE only in the end action, so the icon fades out before the layout
        // drops it.
        findViewById<ImageView>(R.id.settings).animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.settings).visibility = View.GONE
            }.start()

        // Clicks are blocked at once because the fade takes 100 ms.
        findViewById<ImageView>(R.id.account_icon).isClickable = false
        findViewById<ImageView>(R.id.account_icon).animate().alpha(0f).scaleX(0f).scaleY(0f).z(0f).setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.account_icon).visibility = View.GONE
            }.start()

        findViewById<ImageView>(R.id.back_arrow).run {
            visibility = View.VISIBLE
            setOnClickListener {
                onBackPressed()
            }
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(200).setStartDelay(150).start()
        }

        // The panel is moved to the bottom panel's current position, and its alpha is reset to
        // zero. The fade then always starts from hidden, even if an earlier animation was cut
        // short.
        findViewById<LinearLayout>(R.id.scenes).run {
            this.x = this@GridViewActivity.findViewById<ConstraintLayout>(R.id.bottom).x
            this.y = this@GridViewActivity.findViewById<ConstraintLayout>(R.id.bottom).y
            visibility = View.VISIBLE
            clearAnimation()
            scaleX = 1f
            scaleY = 1f
            alpha = 0f
            animate().alpha(1f).scaleX(1f).scaleY(1f)
                .setStartDelay(200).setDuration(200)
                .setInterpolator(AccelerateInterpolator()).start()
        }

        // The later setStartDelay(0) replaces the 100, so the collapse starts at once.
        findViewById<ConstraintLayout>(R.id.top).animate().setStartDelay(100).setDuration(300).scaleY(0f)
                .setStartDelay(0)
                .setInterpolator(AccelerateInterpolator()).start()

        findViewById<ConstraintLayout>(R.id.bottom).run {
            animate().y(0f).setInterpolator(AccelerateInterpolator()).setDuration(330).setStartDelay(0).start()
        }

        findViewById<ConstraintLayout>(R.id.scene_middle).animate().alpha(1f).translationY(0f).setInterpolator(AccelerateInterpolator()).setDuration(300)
            .setStartDelay(0)
            .start()

        findViewById<TuneButton>(R.id.tune_scene).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                showHideScenesAndLines(space)
            }
            animate().translationY(0f).setDuration(300).setStartDelay(0)
                .setInterpolator(AccelerateInterpolator()).start()
        }

        findViewById<ConstraintLayout>(R.id.scene_bottom).animate().translationY(0f).setInterpolator(AccelerateInterpolator())
            .setDuration(300).setStartDelay(0).start()

        if (scenesFrag == null) {
            scenesFrag = space?.guid?.let { ScenesFragment.newInstance(it) }
            fm.beginTransaction().add(com.noonhome.alaska.R.id.scenes, scenesFrag!!).commit()

        } else {
            // commitNow finishes the removal before the new fragment is added to the same
            // container.
            fm.beginTransaction().remove(scenesFrag!!).commitNow()
            scenesFrag = null
            scenesFrag = space?.guid?.let { ScenesFragment.newInstance(it) }

            fm.beginTransaction().add(com.noonhome.alaska.R.id.scenes, scenesFrag!!).commit()
            space?.guid?.let { scenesFrag!!.setSpace(it) }
        }

        findViewById<TextView>(R.id.edit).apply {
            visibility = View.VISIBLE
            setTextColor(LocoColor.SECONDARY_FONT.getColor())
            text = this@GridViewActivity.resources.getString(R.string.edit_scene_label)
            setOnClickListener {
                startActivity(Intent(this@GridViewActivity, SceneSelectionActivity::class.java).apply {
                    // The guid is read from mCurrentSpace at click time, not from the space
                    // parameter.
                    putExtra("key_space_guid", mCurrentSpace?.guid)
                })
            }
            animate().alpha(1f).setStartDelay(100).setDuration(200).start()
        }

        findViewById<OfflineStatus>(R.id.offline).run {
            setSpace(space)
        }
        // A null space leaves the tune button unselected.
        findViewById<TuneButton>(R.id.tune_scene).setSelected(space?.lightsOn ?: false)
        // Provide the scenes fragment with a coroutine scope and an offline handler
        scenesFrag?.setCoroutineScope(coroutineScope)
        scenesFrag?.setOfflineCallback {
            handleOffline(it)
        }
    }
}
