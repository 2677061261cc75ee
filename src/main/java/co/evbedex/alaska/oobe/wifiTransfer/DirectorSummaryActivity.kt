/*
 * Runs the Wi-Fi update screen of setup. It shows the SSID held by SetupModel and offers two
 * paths: open the list screen, or switch to an add mode where a pulsing circle plays and the done
 * button, relabelled Next, starts DirectorPairingActivity for a result. Each returned space guid
 * is appended to mUpdatedSpaces and plays a border and dot animation. Finishing forwards the first
 * guid to HowToVideosActivity. The pulse is a loop that mHandler reposts, and onResume resets
 * every view and the done listener, so add mode ends whenever the screen comes back.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.Tag

class DirectorSummaryActivity : SetupBaseActivity()
{
    /**
     * Space guids in the order their results arrived, with no duplicate check. The whole list goes
     * to the list screen, but only element 0 goes to HowToVideosActivity.
     */
    private var mUpdatedSpaces: ArrayList<String> = ArrayList()
    /**
     * Set only in onCreate. It decides whether done moves on to the videos screen or closes the
     * task.
     */
    private var isFromSettings: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // A non-null bundle means the system recreated the activity. super.onCreate must still run
        // before finishing, or Android throws; the early return skips all layout and listener
        // setup.
        if (savedInstanceState != null)
        {
            // Log this.
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")

            super.onCreate(savedInstanceState)

            // Clear out the stack
            finishAffinity()

            return
        }

        super.onCreate(savedInstanceState)

        subscribeToViperMsg()

        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)

        setContentView(R.layout.activity_director_summary)
        setHeaderTitle(resources.getString(R.string.update_wifi))

        // If the extra is missing, the default is false, which is the first-setup path.
        if(intent.getBooleanExtra("EXTRA_FROM_SETTINGS", false))
        {
            isFromSettings = true
        }

        val currentNetwork = findViewById<TextView>(R.id.current_network)

        val instance = SetupModel.getInstance()

        currentNetwork.text = instance.wiFiSsid

        // Hides the dot, so it shows again only after another space result arrives.
        findViewById<ImageView>(R.id.switch_and_list).setOnClickListener(object: View.OnClickListener{

            override fun onClick(v: View) {
                val greenDot= findViewById<ImageView>(R.id.dot)
                greenDot.alpha = 0f

                val intent = Intent(this@DirectorSummaryActivity, DirectorsWifiListActivity::class.java)
                intent.putStringArrayListExtra("EXTRA_SPACES", mUpdatedSpaces)
                intent.putExtra("OK", true)
                startActivity(intent)
            }

        })

        // Enters add mode: the add button, dot and SSID are hidden, the solid circle fades in over
        // 500 ms, and the menu image and done button are shown.
        findViewById<Button>(R.id.add_button).setOnClickListener(object: View.OnClickListener{

            override fun onClick(v: View)
            {
                val addButton = findViewById<Button>(R.id.add_button)
                addButton.alpha = 0f

                val greenDot= findViewById<ImageView>(R.id.dot)
                greenDot.alpha = 0f

                val solidPress = findViewById<ImageView>(R.id.circle_press_solid)
                solidPress.animate().alpha(1f).setDuration(500).start()

                val techMenu = findViewById<ImageView>(R.id.tech_menu)
                techMenu.alpha = 1f

                val doneBut = findViewById<Button>(R.id.done_button)
                doneBut.alpha = 1f

                val wifiHeader = findViewById<TextView>(R.id.wifi_header)
                wifiHeader.text = resources.getString(R.string.wifi_director_directions)

                val currentNetwork = findViewById<TextView>(R.id.current_network)
                currentNetwork.alpha = 0f

                // Replaces the done listener for add mode. onActivityResult checks only the result
                // code, never the request code 2 passed here. The pulse loop is stopped before
                // leaving.
                findViewById<Button>(R.id.done_button).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v:View)
                    {
                        val intent = Intent(this@DirectorSummaryActivity,DirectorPairingActivity::class.java)
                        startActivityForResult(intent, 2)
                        mHandler.removeCallbacks(mAnimateReadyCircleOutRunnable)
                        findViewById<ImageView>(R.id.circle_press).clearAnimation()
                        findViewById<ImageView>(R.id.circle_press).alpha = 0f
                    }
                })

                val pluslist = findViewById<ImageView>(R.id.switch_and_list)
                pluslist.visibility = View.GONE

                val greyBox = findViewById<ImageView>(R.id.grey_border)
                greyBox.visibility = View.GONE

                val doneBut2 = findViewById<Button>(R.id.done_button)
                doneBut2.text = resources.getString(R.string.next)

                animateReadyCirclesAndHidePlusViews()
            }

        })

        // onResume runs after onCreate and calls resetViews, which installs its own done listener
        // on this same button. That listener is the one in effect once the screen is shown.
        findViewById<Button>(R.id.done_button).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View)
            {
                // This is the first wifi setup launch
               if (!isFromSettings)
               {
                   val intent = Intent(this@DirectorSummaryActivity, HowToVideosActivity::class.java)

                   // Only the first collected guid is forwarded; with an empty list the extra is
                   // left out.
                   if (!mUpdatedSpaces.isEmpty() && mUpdatedSpaces.size > 0)
                   {
                       intent.putExtra("extra_space_guid", mUpdatedSpaces[0])
                   }

                   startActivity(intent)
                   finish()
                   overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
               }

                // This is the settings activity launch
                else
               {
                   // Closes this activity and those below it in the same task affinity, which
                   // returns the user out of the settings-launched flow.
                   finishAffinity()
               }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // On return from the pairing or list screen, the initial layout and done behaviour are
        // restored and any running pulse is dropped.
        resetViews()
    }

    override fun onDestroy()
    {
        // Cancels the animator and any pending runnable, so the loop cannot touch views after
        // destroy.
        findViewById<ImageView>(R.id.circle_press)?.animate()?.cancel()
        mHandler.removeCallbacks(mAnimateReadyCircleOutRunnable)
        super.onDestroy()
    }

    override fun onBackPressed()
    {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_CODE_UPDATED_SPACE_GUID is handled. A result without the guid extra, or with
        // any other code, changes nothing.
        when (resultCode)
        {
            RESULT_CODE_UPDATED_SPACE_GUID ->
            {
                val spaceGuid = data?.getStringExtra("extra_space_guid")

                if (spaceGuid != null)
                {
                    mUpdatedSpaces.add(spaceGuid)

                    animateGreenBorder()
                }
            }
            else ->
            {
                // not supported
            }
        }
    }

    /**
     * Both alpha requests go to the same view's animator. The second starts 300 ms later, matching
     * the first's 300 ms length, and its end action snaps green to 0 and grey to 1.
     */
    private fun animateGreenBorder()
    {
        findViewById<ImageView>(R.id.grey_border).visibility = View.VISIBLE

        // Fade out alpha of green switching border
        findViewById<ImageView>(R.id.green_border).animate().alpha(0f).setDuration(300).start()

        findViewById<ImageView>(R.id.green_border)
            .animate()
            .alpha(1f)
            .setInterpolator(FastOutSlowInInterpolator())
            .setStartDelay(300)
            .setDuration(500)
            .withEndAction(object:Runnable{
                override fun run() {
                    findViewById<ImageView>(R.id.green_border).alpha = 0f

                    findViewById<ImageView>(R.id.grey_border).alpha = 1f
                }
            })
            .start()

        // The dot fades in with the same 300 ms delay and 500 ms duration to mark a new update.
        findViewById<ImageView>(R.id.dot)
            .animate()
            .alpha(1f)
            .setInterpolator(FastOutSlowInInterpolator())
            .setStartDelay(300)
            .setDuration(500)
            .start()
    }

    /**
     * Brings the circle to scale 1 and alpha 0.5 over 1000 ms. The end action then calls the
     * runnable directly, which starts the repeating pulse.
     */
    internal fun animateReadyCirclesAndHidePlusViews()
    {
        findViewById<ImageView>(R.id.circle_press).clearAnimation()
        findViewById<ImageView>(R.id.circle_press).animate()
            .setDuration(1000)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .alpha(0.5f)
            .withEndAction(mAnimateReadyCircleOutRunnable)
            .start()
    }

    /**
     * Returns every view to the state it had before add mode and relabels done from Next back to
     * done.
     */
    private fun resetViews()
    {
        findViewById<ImageView>(R.id.tech_menu).alpha = 0f
        findViewById<ImageView>(R.id.circle_press).alpha = 0f
        findViewById<ImageView>(R.id.circle_press_solid).alpha = 0f
        findViewById<ImageView>(R.id.circle_press).clearAnimation()
        mHandler.removeCallbacks(mAnimateReadyCircleOutRunnable)
        findViewById<ImageView>(R.id.switch_and_list).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.grey_border).visibility = View.VISIBLE
        findViewById<TextView>(R.id.wifi_header).text = resources.getString(R.string.wifi_transfer_intial_directions)
        findViewById<TextView>(R.id.current_network).alpha = 1f
        findViewById<Button>(R.id.add_button).alpha = 1f
        findViewById<Button>(R.id.done_button).alpha = 1f
        findViewById<Button>(R.id.done_button).text = resources.getString(R.string.done)

        // Same logic as the onCreate listener, except that no slide-out transition is set after
        // finish.
        findViewById<Button>(R.id.done_button).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                if(!isFromSettings)
                {
                    val intent = Intent(this@DirectorSummaryActivity, HowToVideosActivity::class.java)

                    if (!mUpdatedSpaces.isEmpty() && mUpdatedSpaces.size > 0)
                    {
                        intent.putExtra("extra_space_guid", mUpdatedSpaces[0])
                    }

                    startActivity(intent)
                    finish()
                }
                else
                {
                    finishAffinity()
                }
            }
        }
        )
    }

    /**
     * Each run snaps the circle to alpha 0.5 and scale 1 with a zero-length animation. It then
     * expands it to scale 2 and alpha 0 over 2000 ms; that pair of steps appears twice.
     */
    private inner class AnimateReadyCircleOutRunnable : Runnable
    {
        override fun run()
        {
            findViewById<ImageView>(R.id.circle_press).clearAnimation()
            findViewById<ImageView>(R.id.circle_press).animate()?.setDuration(0)?.alpha(0.5f)?.scaleX(1.0f)?.scaleY(1.0f)?.start()
            findViewById<ImageView>(R.id.circle_press).animate()?.setDuration(CIRCLE_ANIM_DURATION)?.scaleX(2.0f)?.scaleY(2.0f)?.alpha(0.0f)?.start()

            findViewById<ImageView>(R.id.circle_press).clearAnimation()
            findViewById<ImageView>(R.id.circle_press).animate()?.setDuration(0)?.alpha(0.5f)?.scaleX(1.0f)?.scaleY(1.0f)?.start()
            findViewById<ImageView>(R.id.circle_press).animate()?.setDuration(CIRCLE_ANIM_DURATION)?.scaleX(2.0f)?.scaleY(2.0f)?.alpha(0.0f)?.start()

            // Removing callbacks before posting keeps at most one pending copy, even when run is
            // also called from an animation end action. Pulses repeat every 2000 ms until
            // something removes the callbacks.
            mHandler.removeCallbacks(this)
            mHandler.postDelayed(this, CIRCLE_ANIM_DURATION)
        }
    }

    internal var mHandler = Handler()

    /**
     * A single instance, so every removeCallbacks call matches the runnable that was posted.
     */
    private val mAnimateReadyCircleOutRunnable = AnimateReadyCircleOutRunnable()

    companion object
    {
        private val TAG = Tag.make(DirectorSummaryActivity::class.java)

        private const val RESULT_SPACE_UPDATED = 2

        private const val REQUEST_CODE_UPDATED_DIRECTOR_GUID = 12

        // Serves both as the length of each expand-and-fade and as the repost delay, so each pulse
        // ends just as the next begins.
        private const val CIRCLE_ANIM_DURATION = 2000L

        // The result code that onActivityResult matches to collect a space guid.
        private const val RESULT_CODE_UPDATED_SPACE_GUID = 6
    }
}
