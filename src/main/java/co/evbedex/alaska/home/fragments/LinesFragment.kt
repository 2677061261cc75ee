/*
 * Shows the lines of one space as rows with an on/off switch and a brightness slider, split into a
 * light tab and, when the space has fan lines, a fan tab. The fragment finds its space from the
 * guid given to newInstance, builds a LineLevelAdapter for the selected tab, and while resumed
 * listens to NoonModelService so that each model update swaps in the fresh space and line objects.
 * Each row's switch and slider send requests through KushHelper and, on success, write the change
 * back into NoonModelService. Slider positions map linearly onto the [1, 100] level range, and
 * each slider listener keeps at most one level request in flight, sending only the newest pending
 * value.
 */
package co.evbedex.alaska.home.fragments

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.kush.KushHelper
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonExternalDevice
import co.evbedex.alaska.model.NoonLine
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonScene
import co.evbedex.alaska.model.NoonSetLineLightLevelRequest
import co.evbedex.alaska.model.NoonSetLineLightsOnRequest
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.oobemodel.BulbType
import co.evbedex.alaska.oobemodel.FixtureType
import co.evbedex.alaska.utils.BuildUtils
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.OfflineUtils
import co.evbedex.alaska.utils.SimpleCallback
import co.evbedex.alaska.utils.Tag
import com.google.android.material.tabs.TabLayout
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.Semaphore
import okhttp3.ResponseBody
import org.apache.commons.lang.builder.ToStringBuilder
import org.apache.commons.lang.builder.ToStringStyle

/**
 * The adapter, recycler and tabs are held only between onCreateView and onDestroy, and space is
 * assigned in onCreateView, so it must be set before any tab or model callback reads it.
 */
class LinesFragment : Fragment() {

    /**
     * Replaced by a new instance on every tab change, so handleUpdate always works on the list
     * that is currently shown.
     */
    private var adapter: LineLevelAdapter? = null
    private var spaceGuid: String? = null
    private var recycler: RecyclerView? = null
    private var tabs: TabLayout? = null
    /**
     * Set by onSubscribe on every resume and disposed in onPause, so model updates reach this
     * fragment only while it is resumed.
     */
    private var modelSubscription: Disposable? = null

    /**
     * Replaced by each model update in handleUpdate and read by the tab listener whenever it
     * builds a new adapter.
     */
    private lateinit var space: NoonSpace

    companion object {
        /**
         * Passed to the adapter as its view type; it decides which lines are listed, how the "on"
         * state is compared, and whether space-wide light flags are updated.
         */
        const val LIGHT_LINE_TYPE: Int = 1
        const val FAN_LINE_TYPE: Int = 2

        private val TAG: String = Tag.make(LinesFragment::class.java)

        private const val SPACE_GUID = "SPACE_GUID"
        @JvmStatic
        fun newInstance(spaceGuid: String?) = LinesFragment().apply {
            arguments = Bundle().apply {
                putString(SPACE_GUID, spaceGuid)
            }
        }
    }

    /**
     * Builds a whole new adapter from the current space instead of swapping the list: position 0
     * lists light lines, position 1 lists fan lines, and any other position leaves the adapter
     * unchanged.
     */
    private val onTabSelectedListener = object: TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (tabs?.selectedTabPosition == 0) {
                adapter = LineLevelAdapter(space, ModelUtils.getLightLines(space), context, null, currentViewType = LinesFragment.LIGHT_LINE_TYPE, sceneActivity = false)
                recycler?.setAdapter(adapter)
                recycler?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
                adapter?.notifyDataSetChanged()
            } else if (tabs?.selectedTabPosition == 1) {
                adapter = LineLevelAdapter(space, ModelUtils.getFanLines(space), context, null, currentViewType = LinesFragment.FAN_LINE_TYPE, sceneActivity = false)
                recycler?.setAdapter(adapter)
                recycler?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
                adapter?.notifyDataSetChanged()            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            spaceGuid = it.getString(SPACE_GUID)
        }

        // Requires a guid in the arguments and a matching space in the current structure; if
        // either is missing, the !! operators throw a NullPointerException.
        space = ModelUtils.findSpaceInCurrentStructure(spaceGuid!!)!!

        val hasFanLines = ModelUtils.getFanLines(space).size > 0
        val view = inflater.inflate(R.layout.fragment_lines, container, false)
        tabs = view.findViewById(R.id.line_control_tabs)
        // Removing tab 1 when there are no fan lines leaves only the light tab, so the listener
        // and handleUpdate never see position 1 for such a space.
        if (!hasFanLines) {
            tabs?.removeTabAt(1)
        }
        recycler = view.findViewById(R.id.recycler)
        // The first adapter always lists light lines, which matches tab 0 being selected at
        // creation; context!! throws if the fragment is not attached.
        adapter = LineLevelAdapter(space, ModelUtils.getLightLines(space), context!!, null, currentViewType = LinesFragment.LIGHT_LINE_TYPE, sceneActivity = false)
        recycler?.setAdapter(adapter)
        recycler?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))

        tabs?.setTabTextColors(Color.GRAY, Color.BLACK)
        tabs?.setBackgroundColor(Color.TRANSPARENT)
        tabs?.setSelectedTabIndicatorColor(Color.BLACK)
        // The listener is attached last, so the tab removal and styling above do not rebuild the
        // adapter.
        tabs?.addOnTabSelectedListener(onTabSelectedListener)
        return view
    }

    /**
     * Subscribing here and disposing in onPause pairs each subscription with exactly one disposal.
     */
    override fun onResume() {
        super.onResume()
        subscribeToSpaceMessages()
    }

    override fun onPause() {
        super.onPause()
        // Dispose model observer subscription
        modelSubscription?.dispose()
    }

    /**
     * Drops the view and adapter references so they are not kept alive by the fragment instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        recycler?.removeAllViews()
        recycler = null

        tabs?.removeAllViews()
        tabs = null


        adapter = null
    }

    /**
     * Listener for NoonModelObservable to get NoonModel updates and pass this fragment's space to the adapter.
     */
    private fun subscribeToSpaceMessages() {

        // observeOn moves delivery to the main thread, because handleUpdate writes to adapter
        // state and triggers view rebinding.
        NoonModelService.getInstance().noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onNext(model: NoonModel) {
                        // Updates whose model does not contain this space's guid are ignored.
                        val updatedSpace = ModelUtils.findSpace(space.guid, model)
                        updatedSpace?.let {
                            handleUpdate(it)
                        }
                    }

                    override fun onError(error: Throwable) {
                        // In RxJava an error ends the stream, so no further updates arrive until
                        // the next onResume subscribes again.
                        Logger.e(TAG, "onError: ${error?.message}")
                    }

                    override fun onComplete() {
                        Logger.i(TAG, "onComplete: subscribeModelObserver()")
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Keeps the disposable so that onPause can end this subscription.
                        modelSubscription = d
                    }
                })
    }

    /**
     * The space is swapped and each line in the adapter's list is replaced by its updated
     * counterpart, keeping the list order. Every row rebinds against the new space.
     */
    private fun handleUpdate(noonSpace: NoonSpace) {
        // The adapter's space is replaced too, so its online checks and area names use the new
        // data on the next bind.
        space = noonSpace
        adapter?.space = space
        // The selected tab decides which group to look up, matching the group the current adapter
        // was built from.
        val freshLines = if (tabs?.selectedTabPosition == 1) ModelUtils.getFanLines(space) else ModelUtils.getLightLines(space)
        adapter?.mLines?.let { lines ->
            for (i in lines.indices) {
                // Lines are matched by guid and replaced in place, which keeps the sorted order.
                // Example: with the list [A, B] and fresh lines [B', C], the result is [A, B']; A
                // keeps its old object and C is not added.
                freshLines.firstOrNull { it.guid == lines[i].guid }?.let { lines[i] = it }
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Binds one row per line in mLines: space is used for online checks and area names,
     * currentViewType selects light or fan behaviour, sceneActivity selects text colours, and
     * lineStateToggleListener is told after each toggle sent to the server.
     */
    class LineLevelAdapter(var space: NoonSpace, var mLines: MutableList<NoonLine>? = null,
                           var context: Context?, var lineStateToggleListener: LineStateToggleListener?,
                           private var currentViewType: Int, var sceneActivity: Boolean)
        : RecyclerView.Adapter<LineLevelViewHolder>() {

        /**
         * Only a scene whose type is "default" makes dimmable rows show the recommended range
         * band.
         */
        private var mScene: NoonScene? = null
        /**
         * Handler() binds to the looper of the thread that builds the adapter, and the delayed
         * throttle retries run there.
         */
        private val handler = Handler()

        /**
         * Indicates whether we're editing a scene. This shows the info icon that toggles the line description.
         *
         */
        private var isEditingScene: Boolean = false
        /**
         * Copied from sceneActivity in onCreateViewHolder, so it reads false until the first
         * holder has been created.
         */
        private var parentIsSceneActivity: Boolean = false
        /**
         * Track whether any setLineState or line altering calls have been made.
         */
        var isLineChanged = false

        /**
         * A null list shows no rows.
         */
        override fun getItemCount(): Int {
            return mLines?.size ?: 0
        }

        override fun onBindViewHolder(holder: LineLevelViewHolder,
                                      position: Int) {
            // mLines is non-null whenever getItemCount is above zero, so a row position always has
            // a list behind it.
            val line: NoonLine? = mLines?.get(position)

            // Runs first so the switch and slider reflect the online and on state before the rest
            // of the row is filled in.
            updateSliderState(line, space, holder)

            if (isEditingScene) {
                holder.mInfoIcon?.visibility = View.VISIBLE

                holder.mInfoIcon?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Only VISIBLE and GONE are toggled; setDescription resets the description
                        // to GONE on every bind, so each bind starts collapsed.
                        when (holder.mDescription?.visibility) {
                            View.VISIBLE -> holder.mDescription?.visibility = View.GONE
                            View.GONE -> holder.mDescription?.visibility = View.VISIBLE
                        }
                    }
                })
            } else {
                holder.mInfoIcon?.visibility = View.GONE
            }


            updateOfflineStatus(holder, line)

            // A line counts as dimmable only when its bulb type is set and BulbType reports it as
            // dimmable; a null or unknown type is treated as non-dimmable.
            val lineBulb = line?.bulbType?.let { BulbType.findBulbType(it) }
            val isDimmable = lineBulb?.isDimmable ?: false

            // Dimmable rows get the visible thumb, and their progress is synced, possibly sending
            // the 80 default level to the server.
            if (isDimmable) {
                holder.mSlider!!.thumb = context?.getDrawable(R.drawable.seekbar_thumb)

                updateProgressLevel(holder, line)
            } else {
                // Non-dimmable rows get a disabled slider with a transparent thumb, and a label
                // takes the slider's place.
                enableSlider(holder, false)
                holder.mSlider!!.thumb = context?.getDrawable(R.drawable.seekbar_thumb_transparent)
                holder.mSlider!!.isEnabled = false

                updateNonDimmableText(holder, line)
            }

            val hasDefaultScene = (mScene?.type == "default")

            // The band needs a default scene, a dimmable line and a light level for this line in
            // that scene; otherwise it is hidden but keeps its layout space.
            if (hasDefaultScene && isDimmable) {
                val light = ModelUtils.findLightLevel(line?.guid, mScene)
                light?.let {
                    val maxLevel = ModelUtils.value(it.recommendedMax, 0L)
                    val minLevel = ModelUtils.value(it.recommendedMin, 0L)

                    displayRecommendedRange(holder, minLevel, maxLevel)
                }

            } else {
                holder.mRecommendedRange!!.visibility = View.INVISIBLE
            }

            if (holder.itemViewType == 0) {
                enableSlider(holder, false)
            }

            setDescription(holder, line)


            // A new handler is installed on every bind, and it captures this row's line.
            holder.mSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    // isPressed filters out isChecked writes made by code, such as those from
                    // enableSlider, so only user taps send requests.
                    if (buttonView.isPressed) { // only listen to touch events
                        val isOnline = ModelUtils.isOnline(line, space)
                        if (!isOnline){
                            // The listener is removed first so that reverting the switch does not
                            // re-enter this handler. It is reinstalled right after the revert.
                            holder.mSwitch!!.setOnCheckedChangeListener(null)
                            holder.mSwitch!!.isChecked = !isChecked
                            holder.mSwitch!!.setOnCheckedChangeListener(this)
                            // Installs a new slider listener, which comes with its own semaphore
                            // and throttler.
                            holder.mSlider!!.setOnSeekBarChangeListener(getSeekBarChangeListener(line))
                            // The cast requires the adapter's context to be an Activity; any other
                            // context throws ClassCastException.
                            DialogUtils.showMessageDialog(context as Activity,
                                    R.string.scene_toggle_offline_line_dialog_title,
                                    R.string.scene_toggle_offline_line_dialog_message
                            )
                        }
                        else {
                            // Local state is updated before the request, so the UI and the all-off
                            // check below already see the new state.
                            enableSlider(holder, isChecked)
                            line?.lineState = if (isChecked) "on" else "off"
                            val request: NoonSetLineLightsOnRequest =
                                    NoonSetLineLightsOnRequest(line?.guid, isChecked, 200L)
                            KushHelper.getInstance().setLineLightsOn(request, object : SimpleCallback<ResponseBody>("") {
                                override fun onCallback(isSuccessful: Boolean, responseBody: ResponseBody?) {
                                    if (isSuccessful) {
                                        // On success the model gets the new state together with
                                        // the line's current dimming level.
                                        NoonModelService.getInstance().alterLine(
                                                line!!.guid!!,
                                                line?.lineState,
                                                null,
                                                line?.dimmingLevel,
                                                null,
                                                null,
                                                null,
                                                null
                                        )

                                        // For light lines, turning one on marks the space as lit
                                        // and its light configuration as modified; turning one off
                                        // clears the lit flag only when every listed line is off.
                                        if (currentViewType == LinesFragment.LIGHT_LINE_TYPE) {
                                            if (isChecked) {
                                                NoonModelService.getInstance().alterLightsOn(space.guid, true)
                                                NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, true)
                                            } else {
                                                // make sure all the lights are off to turn lights_on off!
                                                val areAllLightsOff : Boolean? = mLines?.all {
                                                    it.lineState == "off"
                                                }
                                                if (areAllLightsOff == true) {
                                                    NoonModelService.getInstance().alterLightsOn(space.guid, false)
                                                    NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, false)
                                                } else {
                                                    NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, true)
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            // These model writes run at once, without waiting for the server:
                            // light lines lose the active scene schedule, and the line state is
                            // stored; a null line or state throws here.
                            isLineChanged = true
                            if (isLineChanged) {
                                if (currentViewType == LinesFragment.LIGHT_LINE_TYPE) {
                                    NoonModelService.getInstance().alterSpaceActiveSceneSchedule(space.guid, null)
                                }

                                NoonModelService.getInstance().alterLine(line?.guid!!, line?.lineState!!, null,null, null, null, null, null)
                            }
                            // The listener is notified for every toggle that reached the online
                            // branch, whatever the server later answers.
                            lineStateToggleListener?.onLineStateToggled()
                        }
                    }
                }
            })
        }

        /**
         * Called by RecyclerView for partial updates; payload may carry a NoonLine to render
         * instead of the list entry.
         */
        override fun onBindViewHolder(holder: LineLevelViewHolder,
                                      position: Int, payload: MutableList<Any>) {

            // Null these out so we don't reassign them
            holder.mSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {                }
            })
            // Listeners are removed first so that the progress and isChecked writes below do not
            // fire the handlers of the line this row showed before.
            holder.mSlider!!.setOnSeekBarChangeListener(null)

            // RecyclerView.Adapter's default for this overload calls the two-argument
            // onBindViewHolder, so a full bind runs first and the payload tweaks follow; the
            // switch handler it installs is replaced below.
            super.onBindViewHolder(holder, position, payload)
            var line: NoonLine?

            if (payload.isEmpty()) {
                line = mLines?.get(position)
            } else {
                try {
                    line = payload[0] as NoonLine
                } catch (e: ClassCastException) {
                    Logger.e(TAG, "Payload passed should be of type NoonLine!")
                    line = null
                }
            }

            if (BuildUtils.isDebug()) {
                // The reflective dump of the line runs only in debug builds.
                Logger.i(TAG, "Line payload: " + ToStringBuilder.reflectionToString(line, ToStringStyle.MULTI_LINE_STYLE))
            }

            if (line != null) {
                Logger.d(TAG, "Updating viewHolder")

                // Only a non-null, non-zero dimming level moves the slider; for example, 100 maps
                // to position 96, while null or 0 keeps the progress from the full bind.
                if (line.dimmingLevel != null && (line.dimmingLevel == null || line.dimmingLevel != 0L)) {
                    if (BuildUtils.isDebug()) {
                        Logger.d(TAG, "line.getDimmingLevel() = " + line.dimmingLevel)
                    }

                    holder.mSlider!!.progress = kushValueToSeekProgress(line.dimmingLevel!!)
                }

                // The switch is checked only when the line is online and its state is exactly
                // "on", and the slider is enabled to match.
                if (line.lineState != null) {
                    val shouldEnable : Boolean
                    shouldEnable = ModelUtils.isOnline(line, space) && line!!.lineState.equals("on")
                    holder.mSwitch!!.isChecked = shouldEnable
                    enableSlider(holder, shouldEnable)
                }
            }

            // Recomputes the final switch and slider state; because it clears the switch listener,
            // the handler below has to be installed after it.
            updateSliderState(line, space, holder)

            // The same toggle flow as in the full bind, bound to the line chosen above.
            holder.mSwitch?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                    if (buttonView.isPressed) { // only listen to touch events
                        val isOnline = ModelUtils.isOnline(line, space)
                        if (!isOnline){
                            holder.mSwitch!!.setOnCheckedChangeListener(null)
                            holder.mSwitch!!.isChecked = !isChecked
                            holder.mSwitch!!.setOnCheckedChangeListener(this)
                            holder.mSlider!!.setOnSeekBarChangeListener(getSeekBarChangeListener(line))
                            DialogUtils.showMessageDialog(context as Activity,
                                    R.string.scene_toggle_offline_line_dialog_title,
                                    R.string.scene_toggle_offline_line_dialog_message
                            )
                        }                                                    
                        else {
                            enableSlider(holder, isChecked)
                            line?.lineState = if (isChecked) "on" else "off"
                            val request: NoonSetLineLightsOnRequest =
                                    NoonSetLineLightsOnRequest(line?.guid, isChecked, 200L)
                            KushHelper.getInstance().setLineLightsOn(request, object : SimpleCallback<ResponseBody>("") {
                                override fun onCallback(isSuccessful: Boolean, responseBody: ResponseBody?) {
                                    if (isSuccessful) {
                                        NoonModelService.getInstance().alterLine(
                                                line!!.guid!!,
                                                line?.lineState,
                                                null,
                                                line?.dimmingLevel,
                                                null,
                                                null,
                                                null,
                                                null
                                        )

                                        if (currentViewType == LinesFragment.LIGHT_LINE_TYPE) {
                                            if (isChecked) {
                                                NoonModelService.getInstance().alterLightsOn(space.guid, true)
                                                NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, true)
                                            } else {
                                                // make sure all the lights are off to turn lights_on off!
                                                val areAllLightsOff : Boolean? = mLines?.all {
                                                    it.lineState == "off"
                                                }
                                                if (areAllLightsOff == true) {
                                                    NoonModelService.getInstance().alterLightsOn(space.guid, false)
                                                    NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, false)
                                                } else {
                                                    NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, true)
                                                }
                                            }
                                        }
                                    }
                                }
                            })
                            isLineChanged = true
                            if (isLineChanged) {
                                if (currentViewType == LinesFragment.LIGHT_LINE_TYPE) {
                                    NoonModelService.getInstance().alterSpaceActiveSceneSchedule(space.guid, null)
                                }

                                NoonModelService.getInstance().alterLine(line?.guid!!, line?.lineState!!, null,null, null, null, null, null)
                            }
                            lineStateToggleListener?.onLineStateToggled()
                        }
                    }
                }
            })

            // The slider listener is attached last, after every progress write in this bind, so
            // none of those writes queues a level request.
            holder.mSlider!!.setOnSeekBarChangeListener(getSeekBarChangeListener(line))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineLevelViewHolder {
            // Inflates a list_item_line_level row for each new holder.
            val view = LayoutInflater.from(context).inflate(R.layout.list_item_line_level, parent, false)
            // Copies sceneActivity and sorts mLines in place each time a holder is created, so the
            // order is fixed before any row is bound.
            parentIsSceneActivity = sceneActivity
            sortLines()
            return LineLevelViewHolder(view)
        }

        private fun sortLines() {
            // Lines are compared by their displayed names, so in open-plan spaces the area prefix
            // is part of the compared text.
            mLines?.sortWith(Comparator { line1, line2 ->
                ModelUtils.compareDisplayNames(getLineNameToDisplay(line1), getLineNameToDisplay(line2))
            })
        }

        /**
         * Gives "Area | Name" for lines in an "openPlan" space, for example "Kitchen | Pendant",
         * and just the display name otherwise.
         */
        private fun getLineNameToDisplay(line: NoonLine?): String {
            var lineName = ""

            if (space.type == "openPlan") {
                lineName += ModelUtils.getAreaNameFromLine(space, line) + " | "
            }

            lineName += line?.displayName

            return lineName
        }

        /**
         * Clears the switch listener first, because enableSlider writes isChecked; callers install
         * their handler afterwards. An offline line is always shown off with a disabled slider,
         * whatever its stored state.
         */
        private fun updateSliderState(line: NoonLine?, space: NoonSpace, holder: LineLevelViewHolder) {
            holder.mSwitch!!.setOnCheckedChangeListener(null)

            val isOnline = ModelUtils.isOnline(line, space)
            
            if (!isOnline) {
                holder.mSwitch!!.isChecked = false
                enableSlider(holder, false)
            } else {
                enableSlider(holder, shouldEnableSlider(line))
            }
        }

        /**
         * The switch's checked state always mirrors enable; the slider track is always coloured
         * INACTIVE, and only the text colours depend on enable and on parentIsSceneActivity.
         */
        internal fun enableSlider(holder: LineLevelViewHolder, enable: Boolean) {
            if (enable) {
                // Inside a scene activity the name and label use the INACTIVE colour whether the
                // line is on or off.
                if (parentIsSceneActivity) {
                    holder.mLineName!!.setTextColor(LocoColor.INACTIVE.getColor())
                    holder.mNonDimmableText!!.setTextColor(LocoColor.INACTIVE.getColor())
                } else {
                    holder.mLineName!!.setTextColor(LocoColor.HOME_SCENE_NAME_FONT.getColor())
                    holder.mNonDimmableText!!.setTextColor(LocoColor.HOME_SCENE_NAME_FONT.getColor())
                }

                holder.mSlider!!.isEnabled = true
                holder.mSliderTrack!!.setBackgroundColor(LocoColor.INACTIVE.getColor())
                holder.mSwitch!!.isChecked = true
            } else {
                if (parentIsSceneActivity) {
                    holder.mLineName?.setTextColor(LocoColor.INACTIVE.getColor())
                    holder.mNonDimmableText?.setTextColor(LocoColor.INACTIVE.getColor())

                } else {
                    holder.mLineName!!.setTextColor(LocoColor.SECONDARY_FONT.getColor())
                    holder.mNonDimmableText?.setTextColor(LocoColor.SECONDARY_FONT.getColor())
                }

                holder.mSliderTrack!!.setBackgroundColor(LocoColor.INACTIVE.getColor())
                holder.mSlider!!.isEnabled = false
                holder.mSwitch!!.isChecked = false
            }
        }

        /**
         * Light lines need exactly "on", while fan lines accept "on" in any letter case; any other
         * view type gives false.
         */
        private fun shouldEnableSlider(line: NoonLine?): Boolean {
            var isOn = false

            when (currentViewType) {
                LinesFragment.LIGHT_LINE_TYPE -> {
                    isOn = (line?.lineState == "on")
                }
                LinesFragment.FAN_LINE_TYPE -> {
                    isOn = line?.lineState?.equals("on", ignoreCase = true) ?: false
                }
            }

            return isOn
        }

        private fun updateOfflineStatus(h: LineLevelViewHolder, line: NoonLine?) {
            // An offline line gets the dot that OfflineUtils adds to the displayed name.
            val lineName = getLineNameToDisplay(line)
            if (!ModelUtils.isOnline(line, space)) {
                h.mLineName!!.setText(OfflineUtils.addDot(context, lineName))
            } else {
                h.mLineName!!.setText(lineName)
            }

            //LIFX, HUE Case
            if (line?.bulbType != null) {
                // For LIFX and HUE bulbs, the external devices are also checked, and the name text
                // is set again for each device in the list.
                if (line.bulbType == BulbType.LIFX.bulbId || line.bulbType == BulbType.HUE.bulbId) {
                    if (line.externalDevices != null) {
                        for (externalDevice: NoonExternalDevice? in line.externalDevices!!) {
                            if (externalDevice != null && externalDevice.isOnline == false) {
                                h.mLineName!!.setText(OfflineUtils.addDot(context, lineName))
                            } else {
                                h.mLineName!!.setText(lineName)
                            }
                        }
                    }
                }
            }
        }

        /**
         * A missing dimming level defaults to 80: it is written into the line, the slider moves to
         * position 77, and the level is also sent to the server with a 200 transition.
         */
        private fun updateProgressLevel(h: LineLevelViewHolder, line: NoonLine?) {
            if (line?.dimmingLevel == null) {
                line?.dimmingLevel = 80L

                h.mSlider!!.progress = kushValueToSeekProgress(80L)

                val request = NoonSetLineLightLevelRequest()
                request.line = line?.guid
                request.lightLevel = 80L
                request.transitionTime = 200L

                KushHelper.getInstance().setLineLightLevel(request,
                        SimpleCallback<ResponseBody>("LightingLevelAdapter - setLineLightLevel - 80L"))
            } else {
                h.mSlider!!.progress = kushValueToSeekProgress(line.dimmingLevel!!)
            }
            // The non-dimmable label is hidden, because the slider itself shows the level.
            h.mNonDimmableText!!.visibility = View.INVISIBLE
        }

        private fun updateNonDimmableText(holder: LineLevelViewHolder, line: NoonLine?) {

            // The recommended band is removed from layout, and the label takes the slider's place.
            holder.mNonDimmableText!!.visibility = View.VISIBLE
            holder.mRecommendedRange!!.visibility = View.GONE

            when (currentViewType) {
                LinesFragment.LIGHT_LINE_TYPE -> holder.mNonDimmableText!!.setText(R.string.scene_info_slider_non_dimmable_label)
                // Fan lines get an empty label, while light lines get the non-dimmable text.
                LinesFragment.FAN_LINE_TYPE -> holder.mNonDimmableText!!.text = ""
            }

            // Text colour follows the state case-insensitively, so "ON" also counts as on.
            if (line?.lineState?.equals("on", ignoreCase = true) == true) {
                holder.mLineName!!.setTextColor(LocoColor.HOME_SCENE_NAME_FONT.getColor())
                holder.mNonDimmableText!!.setTextColor(LocoColor.HOME_SCENE_NAME_FONT.getColor())
            } else {
                holder.mLineName!!.setTextColor(LocoColor.SECONDARY_FONT.getColor())
                holder.mNonDimmableText!!.setTextColor(LocoColor.SECONDARY_FONT.getColor())
            }
        }

        /**
         * Positions the recommended band by its margins, expressed as percentages of the screen
         * width minus 60 dp.
         */
        private fun displayRecommendedRange(holder: LineLevelViewHolder, minLevel: Long, maxLevel: Long) {
            holder.mRecommendedRange!!.visibility = View.VISIBLE

            val displayMetrics = context?.resources?.configuration?.screenWidthDp

            val totalWidth = (displayMetrics?.minus(60))?.toFloat()

            val layoutParams = holder.mRecommendedRange!!.layoutParams as ViewGroup.MarginLayoutParams
            var leftMargin = 30.toFloat()
            // Example: with screenWidthDp 360 the total width is 300, and a minimum of 20 gives a
            // left margin of 30 + 60 = 90 dp.
            totalWidth?.let { leftMargin += (totalWidth * (minLevel.toFloat() / 100f)).toInt() }

            var rightMargin = 30.toFloat()
            // With a maximum of 80 the right margin is 30 + (300 - 240) = 90 dp; with no context
            // it falls back to 30 + 100 = 130 dp.
            rightMargin += totalWidth?.let { (totalWidth - (totalWidth * (maxLevel.toFloat() / 100f))).toInt() } ?: 100

            // The margins are computed in dp and converted to pixels with the display metrics
            // before they are applied.
            layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin, context?.resources?.displayMetrics).toInt()
            layoutParams.rightMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMargin, context?.resources?.displayMetrics).toInt()

            holder.mRecommendedRange!!.layoutParams = layoutParams
            holder.mRecommendedRange!!.invalidate()
        }

        private fun setDescription(holder: LineLevelViewHolder, line: NoonLine?) {

            val description = StringBuilder()

            // LIFX lines get a fixed blurb; other lines get one paragraph per light, based on its
            // fixture type, separated by a blank line.
            if (line != null && line.bulbType == BulbType.LIFX.bulbId) {
                description.append(context?.getString(R.string.lifx_blurb))
            } else {
                // A null line reaches line!! here and throws.
                line!!.lights.run {
                    for (light in this) {
                        if (description.isNotEmpty()) {
                            description.append("\n\n")
                        }
                        val fixtureType = FixtureType.getFixtureTypeEnum(light.fixtureType)

                        description.append(context?.getString(fixtureType.getSceneInfoResId()))
                    }
                }
            }

            holder.mDescription!!.text = description.toString()
            // Each bind starts with the description collapsed; the info icon opens it.
            holder.mDescription!!.visibility = View.GONE
        }

        /**
         * Each listener created here owns its own semaphore and throttler, so throttling is per
         * listener object and starts fresh whenever a row gets a new listener.
         */
        internal fun getSeekBarChangeListener(line: NoonLine?): SeekBar.OnSeekBarChangeListener {
            return object : SeekBar.OnSeekBarChangeListener {

                /**
                 * A single fair permit allows only one level request from this listener at a time.
                 */
                val semaphore = Semaphore(1, true)
                val bobbajoSync = BobbajoThrottler()

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // The track background is tinted with the primary colour while the thumb is
                    // being dragged.
                    seekBar.progressBackgroundTintList =
                            context?.let { ContextCompat.getColor(it, R.color.primary) }?.let { ColorStateList.valueOf(it) }
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    var prog = progress
                    Logger.d(TAG, "onProgressChanged")

                    // Positions are clamped to [4, 96]; writing seekBar.progress calls this method
                    // again with the clamped value.
                    if (prog > MAX_SLIDER_POSITION) {
                        seekBar.progress = MAX_SLIDER_POSITION
                        prog = MAX_SLIDER_POSITION
                    } else if (prog < MIN_SLIDER_POSITION) {
                        seekBar.progress = MIN_SLIDER_POSITION
                        prog = MIN_SLIDER_POSITION
                    }
                    // fromUser is not checked, so any progress change while this listener is
                    // attached counts as a change and, for dimmable lines, queues a request.
                    isLineChanged = true

                    val lineBulb = line?.bulbType?.let { BulbType.findBulbType(it) }
                    val isDimmable = lineBulb?.isDimmable ?: false

                    if (isDimmable) {

                        val kushValue = seekProgressToKushValue(prog)

                        // Overwrites any level not yet sent, so only the newest position goes out.
                        bobbajoSync.setPendingLightLevel(kushValue)

                        throttleSetLightLevel(line, semaphore, bobbajoSync)
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Remove the fill
                    seekBar.progressBackgroundTintList =
                            context?.let { ContextCompat.getColor(it, R.color.transparent) }?.let { ColorStateList.valueOf(it) }
                }
            }
        }

        // maps a slider position in [4, 96] to a kush value in [1, 100]
        private fun seekProgressToKushValue(progress: Int): Long {
            // Example: position 50 gives 46 / 92 * 99 + 1 = 50.5, which truncates to 50; position
            // 4 gives 1 and position 96 gives 100.
            val kushValue = ((progress - MIN_SLIDER_POSITION).toFloat() /
                    (MAX_SLIDER_POSITION - MIN_SLIDER_POSITION).toFloat() *
                    (MAX_KUSH_LINE_VALUE - MIN_KUSH_LINE_VALUE) + MIN_KUSH_LINE_VALUE).toLong()
            return kushValue
        }

        /**
         * Trickles kush calls to the server for setting line level.
         *
         * kush service only allows 1 request at a time per line - handled by the semaphore
         * if multiple calls are made to this in succession, only the latest pending level
         * is sent once the throttle delay has passed.
         */
        internal fun throttleSetLightLevel(line: NoonLine?, semaphore: Semaphore, throttler: BobbajoThrottler) {
            // Example: three slider events within 250 ms. The first sets isThrottled and is sent
            // at once; the other two only overwrite the pending level. After THROTTLE_DELAY the
            // retry sends the latest one if the semaphore is free; otherwise the response callback
            // triggers the send.
            if (!throttler.isThrottled && throttler.hasPendingLightLevel()) {
                throttler.isThrottled = true

                // The delayed retry is posted even when syncSetLightLevel skipped its send because
                // a request was still in flight.
                syncSetLightLevel(line, semaphore, throttler).run {
                    handler.postDelayed(object: Runnable {
                        override fun run() {
                            throttler.isThrottled = false
                            throttleSetLightLevel(line, semaphore, throttler)
                        }
                    }, THROTTLE_DELAY)
                }
            }
        }

        /**
         * Synchronized kush calls to the server for setting line light level.
         * Limit requests to a single call at a time.
         */
        private fun syncSetLightLevel(line: NoonLine?, semaphore: Semaphore, throttler: BobbajoThrottler) {
            // tryAcquire does not block; when a request is in flight the pending level is kept for
            // the next retry or response.
            if (semaphore.tryAcquire()) {

                val kushValue = throttler.getPendingLightLevel()

                // Cleared before sending, so slider moves during the request queue a new value
                // instead of resending this one.
                throttler.clearPendingLightLevel()

                // The local line takes the new level right away, before the server answers.
                line?.dimmingLevel = kushValue

                val request = NoonSetLineLightLevelRequest()
                request.line = line?.guid
                request.lightLevel = Math.max(kushValue, 1L) // make sure that we DON'T go below 1 %
                request.transitionTime = 200L

                KushHelper.getInstance().setLineLightLevel(request, object : SimpleCallback<ResponseBody>(
                        "setLineLightLevel - ${line?.guid}, dimmingLevel: ${Math.max(kushValue, 1L)}") {
                    override fun onCallback(isSuccessful: Boolean, responseBody: ResponseBody?) {
                        // The permit is released and the throttle re-run whether or not the call
                        // succeeded, so a queued level is still sent after a failure.
                        semaphore.release()
                        throttleSetLightLevel(line, semaphore, throttler)
                        if (isSuccessful) {
                            // On success the model gets the level that was sent, while the line
                            // state stays as it was.
                            NoonModelService.getInstance().alterLine(
                                    line!!.guid!!,
                                    line?.lineState,
                                    null,
                                    kushValue,
                                    null,
                                    null,
                                    null,
                                    null
                            )

                            // For light lines a level change clears the active scene schedule and
                            // marks the space's light configuration as modified.
                            if (currentViewType == LinesFragment.LIGHT_LINE_TYPE) {
                                NoonModelService.getInstance().alterSpaceActiveSceneSchedule(space.guid, null)
                                NoonModelService.getInstance().alterSpaceLightConfigModified(space.guid, true)

                            }
                        }
                    }
                })
            } else {
                Logger.d(TAG, "BobbaJo call in progress - only 1 call at a time per line ")
            }
        }

        fun setScene(scene: NoonScene) {

        }

        /**
         * Returns the adapter's own list, so changes made through it show up in the adapter and
         * the other way round.
         */
        fun getLines(): List<NoonLine>? {
            return mLines
        }

        fun setEditingScenes(editingScenes: Boolean) {
            // Affects only rows bound after this call, since nothing is notified here.
            isEditingScene = editingScenes
        }

        /**
         * Example: level 80 gives 79 / 99 * 92 + 4 = 77.4, which truncates to 77, while position
         * 77 maps back to 79, so a round trip can drift by a step or two.
         */
        private fun kushValueToSeekProgress(value: Long): Int {
            // a kush range is [1, 100]

            return ((value - MIN_KUSH_LINE_VALUE).toFloat() / (MAX_KUSH_LINE_VALUE - MIN_KUSH_LINE_VALUE) * (MAX_SLIDER_POSITION - MIN_SLIDER_POSITION)
                    + MIN_SLIDER_POSITION).toInt()
        }

        /**
         * Implemented by the owner of the adapter to hear about toggles; the fragment passes null.
         */
        interface LineStateToggleListener {
            fun onLineStateToggled()
        }

        /**
         * BobbaJo is a throttler referenced as synchronizer =)
         */
        class BobbajoThrottler() {
            /**
             * True for THROTTLE_DELAY after each send attempt; while true, new levels only wait in
             * the pending slot.
             */
            var isThrottled: Boolean = false
            /**
             * The newest level not yet sent; null means nothing is pending.
             */
            private var lightLevelToSet: Long? = null

            fun hasPendingLightLevel(): Boolean {
                return lightLevelToSet != null
            }

            fun getPendingLightLevel(): Long {
                // Throws when nothing is pending; throttleSetLightLevel checks
                // hasPendingLightLevel before any path reaches this call.
                return lightLevelToSet!!
            }

            fun clearPendingLightLevel() {
                lightLevelToSet = null
            }

            fun setPendingLightLevel(value: Long?) {
                // Overwrites unconditionally, which is what lets rapid slider moves collapse into
                // one request.
                lightLevelToSet = value
            }
        }

        companion object {
            private val TAG = Tag.make(LineLevelAdapter::class.java)
            // slider positions are clamped to [MIN_SLIDER_POSITION, MAX_SLIDER_POSITION]
            // and mapped linearly onto the kush range [MIN_KUSH_LINE_VALUE, MAX_KUSH_LINE_VALUE].
            private const val MIN_SLIDER_POSITION = 4
            /**
             * Positions outside this range are clamped in onProgressChanged.
             */
            private const val MAX_SLIDER_POSITION = 96
            private const val MAX_KUSH_LINE_VALUE = 100L
            private const val MIN_KUSH_LINE_VALUE = 1L
            /**
             * The retry delay is 250 ms.
             */
            private const val THROTTLE_DELAY = 1000L / 4
        }
    }

    /**
     * Looks up each row view once, when the holder is created; a view missing from the layout
     * stays null, and the adapter's !! accesses throw for it.
     */
    class LineLevelViewHolder(var v: View)
        : RecyclerView.ViewHolder(v) {

        var mLineName: TextView? = v.findViewById(R.id.line_name)
        var mSwitch: SwitchCompat? = v.findViewById(R.id.line_level_switch)
        var mSlider: AppCompatSeekBar? = v.findViewById(R.id.line_level_slider)
        var mSliderTrack: View? = v.findViewById(R.id.slider_track)
        var mNonDimmableText: TextView? = v.findViewById(R.id.non_dimmable_text)
        var mInfoIcon: AppCompatImageView? = v.findViewById(R.id.info_icon)
        var mDescription: TextView? = v.findViewById(R.id.description)
        var mRecommendedRange: View? = v.findViewById(R.id.recommended_range)
    }
}
