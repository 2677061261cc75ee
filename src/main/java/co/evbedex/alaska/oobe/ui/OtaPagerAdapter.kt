/*
 * Supplies five ViewPager pages from one shared layout. Page 0 shows update progress with a
 * progress bar, time-left text and a completion checkmark, and pages 1 to 4 each start a
 * BackgroundVideoView under a caption. The constructor subscribes to three observable fields on
 * the view model. Each callback caches the latest value in a field and, on the UI thread, pushes
 * it into whichever page-0 views were bound last. Because ViewPager can destroy and rebuild page
 * 0, setPageVideoAndText replays those cached fields onto fresh views, so the displayed state
 * survives page recreation.
 */
package co.evbedex.alaska.oobe.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.Observable
import androidx.viewpager.widget.PagerAdapter
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.viewmodels.OtaViewModel
import co.evbedex.alaska.ui.BackgroundVideoView

class OtaPagerAdapter(
    private val context: Context,
    otaViewModel: OtaViewModel
) : PagerAdapter() {


    /**
     * Cached copies of the view model's latest values, set in init and afterwards written by the
     * callbacks inside runOnUiThread, so a rebuilt page 0 can be restored to the current state.
     */
    private var timeLeftMinutes : String?
    private var leftText : String

    private var leftVisibility: Int
    private var checkmarkVisibility : Int
    private var otaProgress : Int = 0

    /**
     * These point at the views of the most recently built page 0 and are null until it is first
     * created. destroyItem does not clear them, so after page 0 is destroyed they still refer to
     * its detached views until the page is rebuilt.
     */
    private var leftTextView : TextView? = null
    private var timeLeftTextView : TextView? = null
    private var checkmarkImageView : ImageView? = null
    private var otaProgressBar : ProgressBar? = null

    private var firstPageText: TextView? = null

    // Used in place of a video resource: the page with this value shows the OTA progress instead
    private val displayTimer = -1337

    // page position -> (text resource, video resource or displayTimer)
    private val resourceIdMap: MutableMap<Int, Pair<Int, Int>> = mutableMapOf(0 to Pair(R.string.ota_pager_text_0_ota_in_progress, displayTimer),
        1 to Pair(R.string.ota_pager_text_1, R.raw.ota_on_off),
        2 to Pair(R.string.ota_pager_text_2, R.raw.ota_swipe),
        3 to Pair(R.string.ota_pager_text_3, R.raw.ota_grid_view),
        4 to Pair(R.string.ota_pager_text_4, R.raw.ota_dimmer))

    // Drops a callback once the activity it updates is gone, so the view model stops holding it.
    private fun detachIfDestroyed(sender: Observable?, callback: Observable.OnPropertyChangedCallback): Boolean {
        // Returns false, meaning keep listening, only when the context is an Activity that is
        // still alive. A non-Activity context counts as gone, so with such a context every
        // callback removes itself on its first event.
        val activity = context as? Activity
        if (activity != null && !activity.isDestroyed) return false
        sender?.removeOnPropertyChangedCallback(callback)
        return true
    }

    /**
     * Each callback first checks detachIfDestroyed, then does its work through runOnUiThread so
     * view writes happen on the main thread whichever thread set the field.
     */
    private fun listenToOtaViewModelUpdates(otaViewModel: OtaViewModel){

        otaViewModel.otaProgress.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (detachIfDestroyed(sender, this)) return
                (context as? Activity)?.runOnUiThread{
                    // The !! throws if the progress field is set to null. Caching the value lets a
                    // rebuilt page 0 show the bar at the same position.
                    otaProgress = otaViewModel.otaProgress.get()!!
                    otaProgressBar?.progress = otaProgress
                }

            }
        })

        otaViewModel.timeLeftText.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (detachIfDestroyed(sender, this)) return
                (context as? Activity)?.runOnUiThread{

                    timeLeftMinutes = otaViewModel.timeLeftText.get()
                    timeLeftTextView?.setText(timeLeftMinutes)

                    // Any time-left text other than the updating placeholder shows the left label
                    // and uses the primary colour, while the placeholder hides the label and uses
                    // the secondary colour. The test reads the TextView, so before page 0 exists
                    // (null) the first branch runs because null differs from the placeholder.
                    if ((timeLeftTextView?.text?.toString()) != (context.getString(R.string.ota_circle_text_updating))){
                        leftVisibility = View.VISIBLE
                        leftTextView?.setText(leftText)
                        leftTextView?.setVisibility(leftVisibility)
                        timeLeftTextView?.setTextColor(ContextCompat.getColor(context, R.color.primaryFont));
                    }
                    else if ((timeLeftTextView?.text?.toString()) == (context.getString(R.string.ota_circle_text_updating))){
                        leftVisibility = View.INVISIBLE
                        leftTextView?.setText(leftText)
                        leftTextView?.setVisibility(leftVisibility)
                        timeLeftTextView?.setTextColor(ContextCompat.getColor(context, R.color.secondaryFont));
                    }

                }
            }
        })

        otaViewModel.nextButtonVisibility.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                if (detachIfDestroyed(sender, this)) return
                (context as? Activity)?.runOnUiThread {

                    // The !! throws on a null value. Any change, whatever visibility value
                    // arrives, also switches page 0's caption to the completion text.
                    checkmarkVisibility = otaViewModel.nextButtonVisibility.get()!!
                    checkmarkImageView?.setVisibility(checkmarkVisibility)

                    firstPageText?.setText(context.getString(R.string.ota_pager_text_0_ota_complete))
                }
            }
        })

    }

    /**
     * The layout holds both a video view and a progress container, and one of them is removed
     * depending on whether the page's map entry carries displayTimer. A position outside 0..4
     * makes the !! throw, and getCount keeps ViewPager within that range.
     */
    private fun setPageVideoAndText(inflatedView: View, position: Int){

        val pageText = inflatedView.findViewById<TextView>(R.id.text)
        val videoView = inflatedView.findViewById<BackgroundVideoView>(R.id.video)
        val progressContainer = inflatedView.findViewById<ViewGroup>(R.id.progressContainer)

        pageText.setText(resourceIdMap[position]!!.first)

        // Page 0 path: rebinds the shared view references to this new page and replays the cached
        // state onto them.
        if (resourceIdMap[position]!!.second == displayTimer){
            otaProgressBar = inflatedView.findViewById<ProgressBar>(R.id.progress)
            otaProgressBar?.progress = otaProgress

            timeLeftTextView = inflatedView.findViewById<TextView>(R.id.timeLeft)
            timeLeftTextView?.setText(timeLeftMinutes)
            leftTextView = inflatedView.findViewById<TextView>(R.id.leftText)
            // Uses the same placeholder test as the timeLeftText callback to pick the time colour
            // for the freshly inflated views.
            if ((timeLeftTextView?.text?.toString()) == (context.getString(R.string.ota_circle_text_updating))){
                leftTextView?.setVisibility(leftVisibility)
                timeLeftTextView?.setTextColor(ContextCompat.getColor(context, R.color.secondaryFont));
            }
            else{
                timeLeftTextView?.setTextColor(ContextCompat.getColor(context, R.color.primaryFont));
            }


            checkmarkImageView = inflatedView.findViewById<ImageView>(R.id.checkmark)
            checkmarkImageView?.setVisibility(checkmarkVisibility)

            // If completion already arrived before this page was built, the caption would
            // otherwise stay at the in-progress text set above, so it is replaced here.
            if (checkmarkVisibility == View.VISIBLE && pageText != null){
                pageText.setText(context.getString(R.string.ota_pager_text_0_ota_complete))
            }

            // Kept so the nextButtonVisibility callback can later switch this caption to the
            // completion text.
            firstPageText = pageText
            progressContainer.setVisibility(View.VISIBLE)
            videoView.setVisibility(View.INVISIBLE)
            (inflatedView as ViewGroup).removeView(videoView)
        } else {
            videoView.setVideoResource(resourceIdMap[position]!!.second)
            videoView.startPlayer()
            (inflatedView as ViewGroup).removeView(progressContainer)
        }

    }

    /**
     * Defaults describe an update still running: checkmark hidden, time left shown as the updating
     * placeholder, and the left label hidden.
     */
    init {
        listenToOtaViewModelUpdates(otaViewModel)
        checkmarkVisibility = View.INVISIBLE
        timeLeftMinutes = context.getString(R.string.ota_circle_text_updating)
        leftVisibility = View.INVISIBLE
        leftText = context.getString(R.string.ota_left_text)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflatedView = LayoutInflater.from(context).inflate(R.layout.pager_item_ota_setup, container, false)
        setPageVideoAndText(inflatedView, position)

        // The page view is both added to the container and returned as the key object, which is
        // why isViewFromObject can compare the two with equality.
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
}
