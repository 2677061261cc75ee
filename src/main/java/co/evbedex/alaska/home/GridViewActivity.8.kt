package co.evbedex.alaska.home

import android.content.Intent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.LinesFragment
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.ui.TabIndicatorLayout

class GridViewActivity : SetupBaseActivity() {

    internal var mIsHomeGrid = false
    private var mIsLineView = false
    private var mIsSceneView = false
    private var mainHomeY: Float = 0f

    internal var mIsSpaceGrid: Boolean = true

    internal var mCurrentSpace: NoonSpace? = null

    private lateinit var fm: FragmentManager

    internal var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    internal var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null

    private var scenesFrag: ScenesFragment? = null
    private var linesFrag: LinesFragment? = null


    /**
     * Returns from a space's scene view to the spaces grid by reversing the scene-view layout. The
     * drawer is unlocked here because it stays locked only while scenes are shown.
     */
    internal fun hideSelectedSpaceScenes() {
        mIsSceneView = false
        mIsSpaceGrid = true
        findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        structuresPagerAdapter?.fadeCurrentStructureIconBackInFromScenesView()
        findViewById<TextView>(R.id.space_name)
            .animate()
            .alpha(0f)
            .zBy(-1f)
            .setInterpolator(LinearInterpolator())
            .setDuration(200)
            .setStartDelay(0)
            .start()
        // Fades in 50 ms after the space name starts fading, so SpaceScenesEndAction runs at about
        // 300 ms, after the other 200–300 ms animations.
        findViewById<TextView>(R.id.structure_name)
            .animate()
            .alpha(1f)
            .zBy(1f)
            .setInterpolator(LinearInterpolator())
            .setDuration(250)
            .setStartDelay(50)
            .withEndAction(SpaceScenesEndAction(this))
            .start()
        findViewById<SwipingViewPager>(R.id.structures)
            .z = 0f
        findViewById<SwipingViewPager>(R.id.spaces)
            .visibility = View.VISIBLE
        findViewById<SwipingViewPager>(R.id.spaces)
            .setSwipePagingEnabled(true)
        findViewById<SwipingViewPager>(R.id.spaces)
            .animate().z(0f).start()
        findViewById<ConstraintLayout>(R.id.top)
            .animate()
            .scaleY(1f)
            .setDuration(300)
            .setStartDelay(0)
            .setInterpolator(AccelerateInterpolator())
            .start()
        findViewById<ConstraintLayout>(R.id.bottom)
            .animate()
            .translationY(0f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(300)
            .setStartDelay(0).start()
        findViewById<ImageView>(R.id.back_arrow).setOnClickListener(BackArrowClickListener)
        // Hidden with GONE only after the 100 ms fade, so the arrow stays visible for the fade and
        // then takes no touches.
        findViewById<ImageView>(R.id.back_arrow)
            .animate()
            .alpha(0f)
            .setDuration(100)
            .withEndAction {
                findViewById<ImageView>(R.id.back_arrow).visibility = View.GONE
            }
            .start()
        findViewById<ImageView>(R.id.settings).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.settings)
            .animate()
            .alpha(1f)
            .scaleX(1f).scaleY(1f)
            .setDuration(200).setStartDelay(200).start()

        findViewById<ImageView>(R.id.account_icon).isClickable = true
        findViewById<ImageView>(R.id.account_icon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.account_icon)
            .animate()
            .alpha(1f)
            .scaleX(1f).scaleY(1f)
            .z(10f)
            .setDuration(200).setStartDelay(200).start()

        findViewById<ImageView>(R.id.home_dropdown)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The flag is read before showHideStructuresAndSpaces runs, so the arrow turns
                    // according to the state before the toggle. Two clicks turn it by 180 and then
                    // -180 degrees, back to its start.
                    if (mIsHomeGrid) {
                        findViewById<ImageView>(R.id.home_dropdown)
                            .animate()
                            .rotationBy(180f).start()
                        findViewById<SwipingViewPager>(R.id.spaces).let {
                            it.isClickable = false
                        }
                    } else {
                        findViewById<ImageView>(R.id.home_dropdown)
                            .animate()
                            .rotationBy(-180f).start()
                    }
                    showHideStructuresAndSpaces()
                }
            })
        findViewById<ImageView>(R.id.home_dropdown).animate().alpha(1f).start()

        // Its z is reset only in the end action, so it stays above other views until it has slid
        // out.
        findViewById<ConstraintLayout>(R.id.scene_middle)
            .animate()
            .alpha(0f).translationY(800f)
            .translationX(0f)
            .withEndAction {
                findViewById<ConstraintLayout>(R.id.scene_middle).z = 0f
            }.setInterpolator(AccelerateInterpolator()).setDuration(200).setStartDelay(100).start()

        findViewById<TuneButton>(R.id.tune_scene).setOnClickListener(TuneSceneClickListener)
        findViewById<TuneButton>(R.id.tune_scene).animate().translationY(500f).setDuration(300).setStartDelay(0)
            .setInterpolator(AccelerateInterpolator()).start()

        findViewById<ConstraintLayout>(R.id.scene_bottom)
            .animate()
            .translationY(500f)
            .setInterpolator(AccelerateInterpolator())
            .setDuration(300)
            .setStartDelay(0)
            .start()

        // Cancels any view Animation still running on the scenes list so it cannot undo this
        // property fade.
        findViewById<LinearLayout>(R.id.scenes).clearAnimation()
        findViewById<LinearLayout>(R.id.scenes)
            .animate()
            .alpha(0f)
            .setDuration(200).setStartDelay(0).withEndAction {
                findViewById<LinearLayout>(R.id.scenes).visibility = View.GONE
            }.setInterpolator(AccelerateInterpolator()).start()

        findViewById<TextView>(R.id.edit).setOnClickListener(EditClickListener)
        // The scenes fragment is removed only after the 200 ms fade, so its views stay on screen
        // while they fade. commitNow removes it at once, before scenesFrag is cleared.
        findViewById<TextView>(R.id.edit).animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                findViewById<TextView>(R.id.edit).visibility = View.GONE
                scenesFrag?.let { fm.beginTransaction().remove(it).commitNow() }
                scenesFrag = null
            }
            .start()
        spacesPagerAdapter?.fadeSpacesInFromScenes()

        findViewById<OfflineStatus>(R.id.offline).hide()
    }

    /**
     * Switches between the scene list and the line list of a space. It does nothing when neither
     * view flag is set.
     */
    private fun showHideScenesAndLines(space: NoonSpace?) {
        if (mIsSceneView) {
            mIsSceneView = false
            mIsLineView = true
            if (isGridViewEnabled(space?.guid)) {
                findViewById<LinearLayout>(R.id.scenes)
                    .animate()
                    .scaleX(.95f).scaleY(.95f)
                    .alpha(0f)
                    .setDuration(200)
                    .setStartDelay(0)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction { findViewById<LinearLayout>(R.id.scenes).visibility = View.GONE }
                    .start()
            } else {
                findViewById<LinearLayout>(R.id.scenes)
                    .animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .y(-mainHomeY)
                    .alpha(0f)
                    .setDuration(200)
                    .setInterpolator(AccelerateInterpolator())
                    .start()
            }

            findViewById<LinearLayout>(R.id.lines).visibility = View.VISIBLE
            // The scenes fragment is paused by hand because it stays added while the lines
            // fragment is shown over it.
            scenesFrag?.onPause()
            linesFrag = LinesFragment.newInstance(space?.guid)
            fm.beginTransaction().add(com.noonhome.alaska.R.id.lines, linesFrag!!).commitAllowingStateLoss()

            findViewById<TextView>(R.id.edit).setOnClickListener(EditLinesClickListener)
            findViewById<TextView>(R.id.edit).animate().alpha(0f).start()
            // Alpha starts at 0 so the lines fade in after the 100 ms delay. They move to the top
            // guideline's y times two, so a guideline at 120 px puts them at 240 px.
            findViewById<LinearLayout>(R.id.lines).alpha = 0f
            findViewById<LinearLayout>(R.id.lines)
                .animate()
                .setInterpolator(FastOutSlowInInterpolator())
                .setStartDelay(100)
                .setDuration(200)
                .x(findViewById<ConstraintLayout>(R.id.scene_middle).x)
                .y(findViewById<Guideline>(R.id.structures_and_scenes_top).y * 2)
                .alpha(1f).start()
            // Direct control is on only while the line view is shown and is turned off again when
            // the scene view returns.
            findViewById<TuneButton>(R.id.tune_scene).setDirectControl(true)
        } else if (mIsLineView) {
            mIsLineView = false
            mIsSceneView = true
            scenesFrag?.onResume()

            // The lines fragment is removed only after the list has faded out toward scene_bottom.
            // linesFrag is cleared after the removal.
            findViewById<LinearLayout>(R.id.lines)
                .animate()
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(200)
                .setStartDelay(0)
                .alpha(0f)
                .x(findViewById<ConstraintLayout>(R.id.scene_bottom).x)
                .y(findViewById<ConstraintLayout>(R.id.scene_bottom).y)
                .withEndAction {
                    fm.beginTransaction().remove(linesFrag!!).commitNow()
                    linesFrag = null
                }.start()

            findViewById<TextView>(R.id.edit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@GridViewActivity, SceneSelectionActivity::class.java)
                    intent.putExtra("key_space_guid", mCurrentSpace?.guid)
                    startActivity(intent)
                }
            })
            findViewById<TextView>(R.id.edit).animate().alpha(1f).start()
            findViewById<LinearLayout>(R.id.scenes).visibility = View.VISIBLE
            // Scale 1, alpha 1 and the scene_middle position are set again here, so the scenes
            // list comes back from either exit animation above.
            findViewById<LinearLayout>(R.id.scenes)
                .animate()
                .scaleX(1f).scaleY(1f)
                .x(findViewById<ConstraintLayout>(R.id.scene_middle).x)
                .y(findViewById<ConstraintLayout>(R.id.scene_middle).y)
                .setStartDelay(150)
                .setDuration(200)
                .alpha(1f).setInterpolator(FastOutSlowInInterpolator()).start()
            findViewById<TuneButton>(R.id.tune_scene).setDirectControl(false)
            // The coroutine scope is handed over again when the scene view becomes active.
            scenesFrag?.setCoroutineScope(coroutineScope)
        }
    }

    private fun setCurrentStructure(structure: NoonStructure) {
        NoonModelService.instance.setCurrentStructure(structure.guid, this)
    }

    /**
     * The indicator is hidden for null, 0 or 1 page and shown only for two or more. Tabs are
     * cleared before they are added, so repeated calls do not stack dashes. For example, total 3
     * and currentPage 1 give three dashes with the second one selected.
     */
    internal fun updatePageIndicator(currentPage: Int, total: Int?) {
        if (total == null || total == 0) {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.GONE
        } else if (total == 1) {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.GONE
        } else {
            findViewById<TabIndicatorLayout>(R.id.tab_layout).visibility = View.VISIBLE
            findViewById<TabIndicatorLayout>(R.id.tab_layout).clearTabs()
            findViewById<TabIndicatorLayout>(R.id.tab_layout).setTabDrawableResId(R.drawable.dash_tab_oobe)
            findViewById<TabIndicatorLayout>(R.id.tab_layout).addTabs(total)
            findViewById<TabIndicatorLayout>(R.id.tab_layout).selectTabAtPosition(currentPage)
        }
    }

    private fun getSettingsIcon(type: String?): Int {
        return HomeType.getSettingsIcon(type)
    }

    companion object {
    }
}
