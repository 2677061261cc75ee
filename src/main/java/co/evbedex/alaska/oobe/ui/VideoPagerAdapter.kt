/*
 * Supplies five ViewPager pages, each pairing a caption string with a raw video resource taken
 * from resourceIdMap. Pages reuse the OTA page layout and drop its progress container, so only the
 * caption and the video remain. Each page's own view serves as its key object, and captions also
 * serve as page titles.
 */
package co.evbedex.alaska.oobe.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import co.evbedex.alaska.R
import co.evbedex.alaska.ui.BackgroundVideoView

open class VideoPagerAdapter(
    private val context: Context
) : PagerAdapter() {

    private var firstPageText: TextView? = null

    // page position -> (text resource, video resource)
    private val resourceIdMap: MutableMap<Int, Pair<Int, Int>> = mutableMapOf(0 to Pair(R.string.ota_pager_text_1, R.raw.ota_on_off),
        1 to Pair(R.string.ota_pager_text_2, R.raw.ota_swipe),
        2 to Pair(R.string.ota_pager_text_3, R.raw.ota_grid_view),
        3 to Pair(R.string.ota_pager_text_4, R.raw.ota_dimmer),
        4 to Pair(R.string.ota_pager_text_5, R.raw.ota_whole_home))

    /**
     * Every position gets a video here. A position missing from the map throws at the !!, and
     * getCount prevents this by reporting the map size.
     */
    private fun setPageVideoAndText(inflatedView: View, position: Int){

        val pageText = inflatedView.findViewById<TextView>(R.id.text)
        val videoView = inflatedView.findViewById<BackgroundVideoView>(R.id.video)
        val progressContainer = inflatedView.findViewById<ViewGroup>(R.id.progressContainer)

        pageText.setText(resourceIdMap[position]!!.first)
        videoView.setVideoResource(resourceIdMap[position]!!.second)

        // Playback starts as soon as the page is built, so pages that ViewPager builds offscreen
        // start playing too.
        videoView.startPlayer()
        (inflatedView as ViewGroup).removeView(progressContainer)

    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.pager_item_ota_setup, container, false)
        setPageVideoAndText(inflatedView, position)

        container.addView(inflatedView)
        return inflatedView
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as? View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return resourceIdMap.size
    }

    /**
     * Returns the caption text for a known position and an empty title for any other, so position
     * 7, for example, gives an empty string rather than null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        var resources = ""
        resourceIdMap.get(position)?.let {
            resources = context.resources.getString(it.first)
        }

        return resources
    }
}
