/*
 * Lists every space of the current structure in a vertical list and labels a row "Network Updated"
 * when its guid is in the "EXTRA_SPACES" intent extra. onCreate copies the structure's spaces into
 * mSpaces, swaps in the extra list when it is not empty, and passes both lists to SwitchesAdapter.
 * Each bind first resets the row through setSpaceName and then marks it through spaceUpdated on a
 * guid match, so a recycled row never keeps another space's updated look. A restored instance
 * state closes the task instead of rebuilding the screen.
 */
package co.evbedex.alaska.oobe.wifiTransfer

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.LocoColor

class DirectorsWifiListActivity : SetupBaseActivity() {

    private var mUpdatedSpaces = java.util.ArrayList<String>()
    private val mSpaces = java.util.ArrayList<NoonSpace>()
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    private lateinit var mAdapter: SwitchesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {

        // A non-null bundle means the activity is being recreated. super.onCreate is still called
        // because Android requires it, finishAffinity closes this activity and those below it with
        // the same affinity, and return skips all setup.
        if (null != savedInstanceState) {
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        subscribeToViperMsg()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
        this.setContentView(R.layout.activity_directors_wifi_list)

        setHeaderTitle("SETUP WIFI")

        // takeIf turns an empty list into null and orEmpty turns null into an empty list, so a
        // missing structure, null spaces or no spaces all leave mSpaces empty and the list has no
        // rows.
        for (space in NoonModelService.getInstance().getCurrentStructure(this)?.spaces.takeIf { it?.isNotEmpty() == true }.orEmpty()) {
            mSpaces.add(space)
        }

        // A missing or empty extra keeps the initial empty list, so no row gets marked.
        this.intent?.getStringArrayListExtra("EXTRA_SPACES")?.takeIf { it.isNotEmpty() == true }?.let { mUpdatedSpaces = it }

        mLinearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        findViewById<RecyclerView>(R.id.recycler).layoutManager = mLinearLayoutManager

        // The adapter keeps references to these two lists, not copies.
        mAdapter = SwitchesAdapter(mSpaces, mUpdatedSpaces, this)

        findViewById<RecyclerView>(R.id.recycler).adapter = mAdapter
    }

    /**
     * The exit animation is set after finishing so the screen slides out in the opposite direction
     * to how it came in.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)

    }

    /**
     * Either list may be null: a null mItems gives zero rows, and a null updatedSpaces marks none.
     */
    class SwitchesAdapter(private val mItems: ArrayList<NoonSpace>?, private val updatedSpaces: ArrayList<String>?, val context: Context) : RecyclerView.Adapter<SwitchesViewHolder>() {

        private val mViewHolders = ArrayList<SwitchesViewHolder>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchesViewHolder {
            val view: View = LayoutInflater.from(context).inflate(R.layout.view_item_wifi_transfer_switch_state, parent, false)
            val vh = SwitchesViewHolder(view)
            mViewHolders.add(vh)
            return vh
        }

        override fun getItemCount(): Int {
            return mItems?.size ?: 0
        }

        override fun onBindViewHolder(holder: SwitchesViewHolder, position: Int) {

            val space = mItems?.get(position)

            holder.setSpaceName(space?.name.orEmpty())

            // Example: updatedSpaces ["a", "b"] and a space with guid "b" match on the second
            // comparison, so the row is marked and the loop stops.
            if (updatedSpaces != null && updatedSpaces.isNotEmpty() == true) {

                for (spaceId in updatedSpaces) {

                    if (spaceId == space?.guid) {
                        holder.spaceUpdated()
                        break
                    }

                }

            }
        }

    }

    /**
     * Remembers each row's inflated status text, text colors and dot alpha so that later binds can
     * restore them.
     */
    class SwitchesViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val spaceName: TextView = v.findViewById(R.id.space_name)
        private val pairingStatus: TextView = v.findViewById(R.id.network_status)
        private val dot: ImageView = v.findViewById(R.id.dot)
        /**
         * These values are read at construction, before any bind changes them, so they hold the
         * layout's own defaults.
         */
        private val defaultStatus: CharSequence = pairingStatus.text
        private val defaultStatusColors = pairingStatus.textColors
        private val defaultDotAlpha = dot.alpha

        // Setting the name also restores the row's inflated status, color and dot for each bind.
        fun setSpaceName(name: String) {
            spaceName.text = name
            pairingStatus.text = defaultStatus
            pairingStatus.setTextColor(defaultStatusColors)
            dot.alpha = defaultDotAlpha
        }

        /**
         * Must run after setSpaceName within a bind, because setSpaceName restores the defaults
         * and would undo this.
         */
        fun spaceUpdated() {
            pairingStatus.text = "Network Updated"
            pairingStatus.setTextColor(LocoColor.CONFIRMATION.getColor())
            dot.alpha = 1f
        }

    }


}
