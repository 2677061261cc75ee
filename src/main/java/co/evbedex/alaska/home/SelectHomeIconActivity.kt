/*
 * Lets the user pick one of ten home icons for a structure and saves the choice through the remote
 * alter-structure call. onCreate finds the target structure and fills a two-column grid. When
 * editing, it uses the service's current structure; otherwise it uses the structure named by the
 * guid extra. A tap stores the chosen type in selectedIcon and calls alterStructureIcon. On
 * success the local model is updated, and the screen then either closes the task (when editing) or
 * hands off to the intro through startOobeIntro.
 */
package co.evbedex.alaska.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonAlterStructureRequest
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.OobeIntroActivity
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectHomeIconActivity : SetupBaseActivity() {

    /**
     * Created at the end of onCreate on the UI thread, so blocks posted from network callbacks run
     * on that thread; it is null before then.
     */
    var handler: Handler? = null
    /**
     * The adapter reads only its size (10) as the item count. Images and type names come from the
     * position in IconViewHolder.initIcon, not from these strings.
     */
    private lateinit var mIcons: ArrayList<String>
    private var GRID_VIEW_COLUMNS = 2

    private lateinit var mRecycler: RecyclerView
    private lateinit var mAdapter: IconListAdapter
    private lateinit var mHeader: TextView
    /**
     * Type string of the last tapped icon; alterStructureIcon falls back to the default type while
     * this is null.
     */
    internal var selectedIcon: String? = null
    private var mCurrentStructureGuid: String? = null
    private var mCurrentStructure: NoonStructure? = null
    /**
     * Set from the EXTRA_EDITING_STRUCTURE flag. It decides where the structure comes from,
     * whether success finishes the task or opens the intro, and whether a failed call stays on
     * this screen.
     */
    internal var mEditingExistingStructure: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {

        // A restored instance is not rebuilt: the whole task is finished instead. super.onCreate
        // is still called first, because an Activity must call it before returning.
        if (savedInstanceState != null){
            Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
            super.onCreate(savedInstanceState)
            finishAffinity()
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_home_icon)
        this.setHeaderTitle("HOME ICON")

        subscribeToViperMsg()

        if (intent.getBooleanExtra("EXTRA_FROM_HOME", false)) {
            setNavigationToExitIcon()
        }

        mIcons = ArrayList()
        mIcons.add("Default")
        mIcons.add("House_2")
        mIcons.add("House_3")
        mIcons.add("House_4")
        mIcons.add("Townhouse_1")
        mIcons.add("Townhouse2")
        mIcons.add("Multifamily_1")
        mIcons.add("Multifamily_2")
        mIcons.add("Other_1")
        mIcons.add("Other_2")

        if(intent.getBooleanExtra("EXTRA_EDITING_STRUCTURE", false)){
            mEditingExistingStructure = true
            mCurrentStructure = NoonModelService.getInstance().getCurrentStructure()
            mCurrentStructureGuid = mCurrentStructure?.guid
        } else {
            mCurrentStructureGuid = intent.getStringExtra("EXTRA_STRUCTURE_GUID")
            // If the guid is absent or unknown, mCurrentStructure is null and the header shows no
            // name, but the request later still goes out with that guid.
            mCurrentStructure = ModelUtils.findStructure(mCurrentStructureGuid,
                    NoonModelService.getInstance().getModel())
        }

        Log.d(TAG, "onCreate: current structure = " + mCurrentStructure?.name)
        mHeader = findViewById<View>(R.id.header) as TextView
        mHeader.text = "Select an icon for your\n" + if (mCurrentStructure != null)  mCurrentStructure?.name else ""
        mRecycler = findViewById<View>(R.id.recycler) as RecyclerView
        // With two columns, the ten icons fill five rows.
        mRecycler.layoutManager = GridLayoutManager(this, GRID_VIEW_COLUMNS, GridLayoutManager.VERTICAL, false)
        mAdapter = IconListAdapter(mIcons)
        mRecycler.adapter = mAdapter
        handler = Handler()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    internal inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val icon: ImageView = itemView.findViewById(R.id.icon)
        var name = ""

        /**
         * Picks the image and type from adapterPosition alone. Position 0 is the default, 1 maps
         * to HOUSE_4 and 2 to HOUSE_2, so the grid order is not the order of mIcons. Positions
         * outside 0–9 leave the image and name as they were.
         */
        fun initIcon(){
            when(adapterPosition){
                0 -> {
                    icon.setImageResource(HomeType.DEFAULT.iconListOn)
                    name = HomeType.DEFAULT.type
                }
                1 -> {
                    icon.setImageResource(HomeType.HOUSE_4.iconListOn)
                    name = HomeType.HOUSE_4.type
                }
                2 -> {
                    icon.setImageResource(HomeType.HOUSE_2.iconListOn)
                    name = HomeType.HOUSE_2.type
                }
                3 -> {
                    icon.setImageResource(HomeType.HOUSE_3.iconListOn)
                    name = HomeType.HOUSE_3.type
                }
                4 -> {
                    icon.setImageResource(HomeType.TOWNHOUSE_1.iconListOn)
                    name = HomeType.TOWNHOUSE_1.type
                }
                5 -> {
                    icon.setImageResource(HomeType.TOWNHOUSE_2.iconListOn)
                    name = HomeType.TOWNHOUSE_2.type
                }
                6 -> {
                    icon.setImageResource(HomeType.MULTIFAMILY_1.iconListOn)
                    name = HomeType.MULTIFAMILY_1.type
                }
                7 -> {
                    icon.setImageResource(HomeType.MULTIFAMILY_2.iconListOn)
                    name = HomeType.MULTIFAMILY_2.type
                }
                8 -> {
                    icon.setImageResource(HomeType.OTHER_1.iconListOn)
                    name = HomeType.OTHER_1.type
                }
                9 -> {
                    icon.setImageResource(HomeType.OTHER_2.iconListOn)
                    name = HomeType.OTHER_2.type
                }
            }
        }

        val iconName: String
            get() = name
    }

    internal inner class IconListAdapter(private val iconResList: List<String>) : RecyclerView.Adapter<IconViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            val v = LayoutInflater.from(this@SelectHomeIconActivity)
                    .inflate(R.layout.list_item_home_icon, parent, false)
            return IconViewHolder(v)
        }

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
                if(position < iconResList.size) {
                    holder.initIcon()
                    // Each bind sets a new listener, so a recycled holder reports the type for its
                    // current position; the tap sends the request at once, with no confirm step.
                    holder.icon.setOnClickListener {
                        selectedIcon = holder.iconName
                        alterStructureIcon()
                    }
                }
        }

        override fun getItemCount(): Int {
            return iconResList.size
        }
    }

    internal fun alterStructureIcon() {

        val request = NoonAlterStructureRequest()

        // Only the icon carries a value in this request; the night-light and vacation fields are
        // set to null explicitly.
        if(selectedIcon == null) request.icon = HomeType.DEFAULT.type else request.icon = selectedIcon
        request.nightLightOn = null
        request.nightLightSpaces = null
        request.vacationOn = null
        request.vacationSpaces = null

        KushHelper.getInstance().alterStructure(mCurrentStructureGuid, request, object : Callback<NoonStructure> {

            override fun onResponse(call: Call<NoonStructure>, response: Response<NoonStructure>) {
                // A non-successful response does nothing further: no model update, no navigation,
                // and the screen stays open.
                if (response.isSuccessful) {
                    Log.d("SelectHomeIcon", "Created new structure.")
                    // The model update and navigation are posted to handler, so they run on the
                    // thread that created it. The guid is read from the response body, and a null
                    // body throws inside the posted block.
                    handler?.post {
                        NoonModelService.getInstance().alterStructureIcon(response.body()!!.guid, request.icon)
                        if(mEditingExistingStructure) {
                            finishAffinity()
                        } else {
                            startOobeIntro()
                        }
                    }

                }
            }

            override fun onFailure(call: Call<NoonStructure>, t: Throwable) {
                Log.e("SelectHomeIcon", "Unable to create structure.")
                // A failed call continues to the intro only for a new structure. When editing an
                // existing structure, the screen stays open.
                if (!mEditingExistingStructure) {
                    startOobeIntro()
                }
            }
        })
    }

    internal fun startOobeIntro() {
        // The two flags are set after initInstance so they land on the instance it sets up.
        SetupModel.initInstance()
        SetupModel.getInstance().isEditingExistingRoom = false
        SetupModel.getInstance().isAddingDirector = true

        val intent = Intent(this@SelectHomeIconActivity, OobeIntroActivity::class.java)
        startActivity(intent)
        // finishAffinity removes this screen and the earlier screens of the task, so back from the
        // intro does not return here. The transition override applies to the activity switch just
        // started.
        finishAffinity()
        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    }

    companion object {
        private val TAG = Tag.make(SelectHomeIconActivity::class.java)
    }
}
