/*
 * Shows a pager of how-to videos with a page indicator and a header that follows the current page
 * title, plus a button that stores a room in SetupModel and moves on to ReviewScenesActivity.
 * onCreate builds the pager before the indicator, because the indicator's count and the first
 * header both read the pager's adapter. It then picks a space: the one whose guid is passed in
 * "extra_space_guid", otherwise the first space with scenes. Last, it fetches the model and writes
 * leases, user, preferences and lines into NoonModelService, and only logs a failure.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import co.evbedex.alaska.R
import co.evbedex.alaska.home.NoonPageIndicator
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonLease
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonPreference
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.ReviewScenesActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobe.ui.VideoPagerAdapter
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HowToVideosActivity : SetupBaseActivity() {

    private var space: NoonSpace? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        if (null != savedInstanceState) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }


        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        setContentView(R.layout.activity_how_to_videos)
        // Order matters: setupPageIndicator and the header line below read the adapter that
        // setupPagerAdapter installs.
        setupPagerAdapter()
        setupPageIndicator()

        // ViewPager does not call onPageSelected for the first page, so page 0's title is set
        // here.
        findViewById<TextView>(R.id.video_header).text = findViewById<ViewPager>(R.id.pager).adapter?.getPageTitle(0)

        findViewById<TextView>(R.id.take_me_home).setOnClickListener {

            // The click reads space when it happens, so the space chosen later in onCreate is
            // used. If no space was found, Room gets null name and type and uuid stays null.
            val room = Room(this@HowToVideosActivity.space?.name, this@HowToVideosActivity.space?.type)

            room.uuid = this@HowToVideosActivity.space?.guid

            SetupModel.getInstance().setCurrentRoom(room)

            val intent = Intent(this@HowToVideosActivity, ReviewScenesActivity::class.java)
            // SINGLE_TOP reuses an instance already on top. finishAffinity then closes this
            // activity and those below it with the same affinity.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            this@HowToVideosActivity.startActivity(intent)
            finishAffinity()
        }

        // If the guid is not in the current structure the lookup gives null and the fallback below
        // runs.
        if ((intent.getStringExtra("extra_space_guid")) != null) {
            space = ModelUtils.findSpaceInCurrentStructure(intent.getStringExtra("extra_space_guid"))
        }

        // Fall back to the first space that has scenes
        if (space == null) {
            for (structSpace in NoonModelService.getInstance().getCurrentStructure(this)?.spaces.takeIf { it?.isNotEmpty() == true }.orEmpty()) {

                // Spaces with null or empty scenes are skipped. Example: spaces [A with no scenes,
                // B with 2, C with 1] picks B.
                if (structSpace?.scenes != null && structSpace?.scenes?.isNotEmpty() == true) {
                    space = structSpace
                    break
                }
            }
        }

        // The request runs asynchronously. Retrofit delivers these callbacks after onCreate has
        // returned.
        KushHelper.getInstance().fetchModel(object : Callback<NoonModel> {

            override fun onResponse(call: Call<NoonModel>, response: Response<NoonModel>) {

                Log.d(TAG, "onResponse: ")
                val model = response.body()

                // The body is applied in this order: leases, then user with its other arguments
                // null, then preferences, then lines.
                NoonModelService.getInstance().alterLeases(model?.leases as ArrayList<NoonLease>)

                NoonModelService.getInstance().alterUser(model?.user, null, null, null, null, null)

                NoonModelService.getInstance().alterPreferences(model?.preferences as ArrayList<NoonPreference>)

                NoonModelService.getInstance().alterLinesInStructure(model)

            }

            override fun onFailure(call: Call<NoonModel>, t: Throwable) {

                Log.e(TAG, "onFailure: unable to update model from modelViperObserver")

            }
        })

    }

    /**
     * Back closes the whole task instead of returning to the previous screen.
     */
    override fun onBackPressed() {
        finishAffinity()
    }

    private fun setupPagerAdapter() {
        findViewById<ViewPager>(R.id.pager).adapter = VideoPagerAdapter(this)
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                findViewById<NoonPageIndicator>(R.id.indicator).setCurrentItem(position)
                findViewById<TextView>(R.id.video_header).text = findViewById<ViewPager>(R.id.pager).adapter?.getPageTitle(position)
            }

            // During a drag, position is the leftmost page shown, so the indicator tracks that
            // page until a new one is selected.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                findViewById<NoonPageIndicator>(R.id.indicator).setCurrentItem(position)
            }
        })
    }

    private fun setupPageIndicator() {
        findViewById<NoonPageIndicator>(R.id.indicator).setOrientation(LinearLayout.HORIZONTAL)
        findViewById<NoonPageIndicator>(R.id.indicator).setFillColor(LocoColor.PRIMARY.getColor())
        // With no adapter the indicator still shows one dot.
        findViewById<NoonPageIndicator>(R.id.indicator).setCount(findViewById<ViewPager>(R.id.pager).adapter?.count ?: 1)
        findViewById<NoonPageIndicator>(R.id.indicator).setCurrentItem(0)
        findViewById<NoonPageIndicator>(R.id.indicator).visibility = View.VISIBLE
    }

    companion object {
        internal val TAG = Tag.make(HowToVideosActivity::class.java)
    }
}
