/*
 * Shows one page of up to four spaces from the current structure as tappable slots, each made of a
 * RoomButton, a background image and a title, with an add-a-room tile in the first free slot when
 * the page holds fewer than four. onResume copies a window of at most four spaces, starting at the
 * startIndex argument, sets up the slots and subscribes to model updates; those updates refresh
 * titles, icons and light states until onPause disposes the subscription. A tap checks vacation
 * mode, completeness and update state, then opens a dialog or an activity, or moves the tapped
 * slot onto the target view, fades the others and passes the space to the callback registered with
 * setRunnable. selectedSpacePosition and selectedSpaceGuid carry that selection through every
 * fade, hide and refresh, and resetSelectedSpace clears it while animating the slots back.
 */
package co.evbedex.alaska.home.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import co.evbedex.alaska.R
import co.evbedex.alaska.home.AddRoomUtils
import co.evbedex.alaska.home.GridViewActivity
import co.evbedex.alaska.home.IncompleteUtils
import co.evbedex.alaska.home.RoomButton
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.OtaActivity
import co.evbedex.alaska.oobe.SetupRoomSelectActivity
import co.evbedex.alaska.oobe.WiFiSelectionActivity
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.LocoColor
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.OfflineUtils
import co.evbedex.alaska.utils.OtaUtils
import co.evbedex.alaska.utils.RoomIcon
import co.evbedex.alaska.utils.Tag
import co.evbedex.alaska.utils.VacationModeUtils

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlin.text.Regex

import java.util.ArrayList

/**
 * Slot n (1 to 4) always shows spaces[n - 1] and gets position n - 1 in its click handler. The
 * public fade, hide, set and reset methods let the host move slots between the grid and the
 * selected state without rebuilding the fragment.
 */
class SpacesGridFragment : Fragment() {

    /**
     * Stays null until setRunnable is called. It is invoked only at the end of
     * transitionCurrentSpace(space, bg, v), after the move animations have started, so selection
     * still works visually without it.
     */
    private var mSelectedSpace: ((NoonSpace) -> Unit)? = null      // The function to run when the user selects a space.
    /**
     * Must be set through exitSceneViewCallback before a user taps an already selected space that
     * has scenes. Reading an unset lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var mDismissSceneViewCallback: () -> Unit      // Callback for dismissing the scene view.
    /**
     * getTargetCoordinates makes this view visible and reads its screen position into x and y.
     */
    private lateinit var mTarget: ImageView                         // The big space button that is used when viewing a Space.

    // Spaces
    private var space1: RoomButton? = null
    /**
     * All four slots are looked up in onCreateView and set to null in onDestroy, which is why
     * every access is null-safe. The places that use !! on a title or on areLightsOn need the
     * views to exist.
     */
    private var space2: RoomButton? = null
    private var space3: RoomButton? = null
    private var space4: RoomButton? = null

    // Space backgrounds
    private var bg1: ImageView? = null
    private var bg2: ImageView? = null
    private var bg3: ImageView? = null
    private var bg4: ImageView? = null

    // Titles
    private var title1: TextView? = null
    private var title2: TextView? = null
    private var title3: TextView? = null
    private var title4: TextView? = null

    // Spaces data
    private var spaces = ArrayList<NoonSpace>()
    /**
     * Null means no space is selected; otherwise it is 0 to 3, the slot index. fadeAllSpaces,
     * hideSpaces and resetSelectedSpace use it to pick the slot that stays in place.
     * handleSpaceStatus and setCurrentSpace set it; resetSelectedSpace and an out-of-range value
     * in transitionCurrentSpace() clear it.
     */
    private var selectedSpacePosition: Int? = null                       // Position of the current selected Space.
    /**
     * The empty string means nothing is selected. Other methods test for that with isEmpty,
     * isBlank or length > 1. fadeSpaceIn compares it with each slot's guid to skip the selected
     * slot.
     */
    private var selectedSpaceGuid = ""                                   // GUID of the current selected Space.
    /**
     * Example: with ten spaces and startIndex 4, this page shows spaces 4 to 7 of the structure.
     */
    private var startIndex: Int = 0                                      // The starting position when attempting to fetch the first 4 spaces from the list.

    // Coordinates for animating the selected Space to the "big" tap target.
    private var oX: Float = 0f
    private var oY: Float = 0f
    /**
     * x and y hold the target's screen location from the last getTargetCoordinates call. The
     * selection animations move the slot horizontally to x and vertically to 0, and x stays 0
     * until a space has been tapped.
     */
    private var x: Float = 0f
    private var y: Float = 0f

    // Service Subscription
    private var modelSubscription: Disposable? = null

    /**
     * Only binds views and reads the start index here; spaces is left empty, and the slots are
     * filled in onResume once the structure is read.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_spaces_grid, container, false)

        val args = arguments
        // Falls back to 0 when the fragment was made without arguments; newInstance always
        // supplies the key.
        startIndex = if (args != null) args.getInt(SPACE_START_INDEX, 0) else 0

        mTarget = view.findViewById(R.id.target)

        // Spaces
        space1 = view.findViewById(R.id.space_1)
        space2 = view.findViewById(R.id.space_2)
        space3 = view.findViewById(R.id.space_3)
        space4 = view.findViewById(R.id.space_4)

        // Space backgrounds
        bg1 = view.findViewById(R.id.bg_1)
        bg2 = view.findViewById(R.id.bg_2)
        bg3 = view.findViewById(R.id.bg_3)
        bg4 = view.findViewById(R.id.bg_4)

        // Space titles
        title1 = view.findViewById(R.id.title_1)
        title2 = view.findViewById(R.id.title_2)
        title3 = view.findViewById(R.id.title_3)
        title4 = view.findViewById(R.id.title_4)

        // A recreated view starts from an empty list, so stale spaces from a previous view are not
        // shown before onResume refills it.
        spaces = ArrayList<NoonSpace>()

        return view
    }

    /**
     * Order matters here: the list is rebuilt, the slots are set up from it, and only then does
     * the subscription start.
     */
    override fun onResume() {
        super.onResume()

        val structure = NoonModelService.getInstance().getCurrentStructure()
        // When there is no structure, or it has no spaces, the list keeps its previous contents,
        // which are empty right after onCreateView, so only the add-a-room tile in slot 1 appears.
        if (structure?.spaces != null && !structure.spaces.isEmpty()) {
            val tempSpaces = ArrayList<NoonSpace>(4)
            // Takes at most four spaces from startIndex on. With six spaces and startIndex 4, the
            // page gets spaces 4 and 5 and shows the add tile in slot 3. With startIndex 8,
            // tempSpaces stays empty and still replaces the list.
            if (structure.spaces.size > startIndex) {
                for (i in structure.spaces.indices) {
                    if (i >= startIndex && tempSpaces.size < 4) {
                        tempSpaces.add(structure.spaces[i])
                    }
                }
            }

            spaces = tempSpaces
        }

        IncompleteUtils.validateSpaces(spaces)
        setupSpaces()
        // A new subscription is made on every resume, and onPause disposes it, so at most one is
        // active while the fragment is resumed.
        subscribeToSpaceMessages()

        // setupSpaces has just made every slot visible, so a selection that survived the pause
        // must be hidden again around the selected slot.
        if (selectedSpaceGuid.length > 1) { // Hide the spaces since one is currently selected.
            hideSpaces()
        }
    }

    override fun onPause() {
        super.onPause()
        // modelSubscription is captured in onSubscribe, so this disposes the subscription made in
        // the matching onResume.
        modelSubscription?.dispose()
    }

    /**
     * After this, every slot field is null, so the null-safe fade and hide methods do nothing to
     * the slots.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Spaces
        space1 = null
        space2 = null
        space3 = null
        space4 = null

        // Space backgrounds
        bg1 = null
        bg2 = null
        bg3 = null
        bg4 = null

        // Space titles
        title1 = null
        title2 = null
        title3 = null
        title4 = null
    }

    // Initial setup of Space icon and click listeners.
    private fun setupSpace(space: NoonSpace?, v: RoomButton?, t: TextView?, bg: ImageView?,
                           p: Int) {
        val spaceIcon = space?.icon

        var icon: Drawable? = null

        v?.visibility = View.VISIBLE
        // Making the background visible undoes the hidden background of an add-a-room tile when a
        // slot changes back into a space. Alpha and scale are not reset, so a slot that was faded
        // out stays transparent until a fade-in animates it back.
        bg?.visibility = View.VISIBLE
        t?.visibility = View.VISIBLE

        // Set the icon for this space, replacing any earlier one such as the add-a-room icon.
        if (v != null) {
            // Set icon
            var iconName: String? = spaceIcon
            // An explicit icon name from the space takes priority over the name-based one. If both
            // icon and name are null, iconName stays null and is passed to getRoomIcon as null.
            if (spaceIcon == null) {
                // Only use the first Word of the space name to relate to icon
                val name: String? = space?.name
                if (name != null) {
                    // "Living Room" gives "room_living". Trailing empty parts are dropped, so a
                    // name that is empty or only spaces leaves no part and gives "room_". A leading
                    // space yields "room_".
                    iconName = "room_" + name.toLowerCase().split(Regex(" ")).dropLastWhile { it.isEmpty() }.firstOrNull().orEmpty()
                }
            }

            val roomIcon: RoomIcon? = RoomIcon.getRoomIcon(iconName)
            // When no RoomIcon matches, the button keeps whatever drawable it had before, for
            // example the add-room image, and only an error is logged.
            if (roomIcon != null) {
                icon = roomIcon.getDrawable(context)
                v?.setImageDrawable(icon)
            } else {
                Logger.e(TAG, "setupSpace: Error icon was null.")
            }
        }

        // Click listeners
        if (space?.guid != null) {
            // The button and the title share one handler. It captures this slot's bg and v so that
            // the move animation acts on the tapped slot.
            v?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    handleSpaceStatus(space, p, bg, v)
                }
            })

            t?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    handleSpaceStatus(space, p, bg, v)
                }
            })
        }

        // Lights on
        val lightsOn : Boolean = space?.lightsOn ?: false
        if (lightsOn == true) {
            v?.setLightsOn()
        } else {
            v?.setLightsOff()
        }

        setSpaceStatus(space, t!!)
    }

    /**
     * Note the parameter order: the title comes first, then the button, then the background,
     * unlike setupSpace. The structure is read once here, so the tap handlers check the vacation
     * flag as it was at setup time, not at tap time.
     */
    private fun setupAddARoomSpace(t: TextView?, v: ImageView?, bg: ImageView?) {
        t?.text = resources.getString(R.string.add_a_room)

        val structure = NoonModelService.getInstance().getCurrentStructure()
        // Vacation mode greys out the add tile's label, matching the inactive colour that
        // setSpaceStatus gives to spaces.
        if (structure?.vacationMode?.enabled == true) {
            t?.setTextColor(LocoColor.INACTIVE.color)
        } else {
            t?.setTextColor(LocoColor.BLACK.color)
        }

        // The tile stays hidden while a space is selected, so it does not show beside the enlarged
        // selected slot.
        if (selectedSpaceGuid.isEmpty()) {
            t?.visibility = View.VISIBLE
        } else { // User has tapped into a space.
            t?.visibility = View.GONE
        }

        t?.alpha = 1f
        t?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (selectedSpaceGuid.length > 1) { // Hide the spaces since one is currently selected.
                    hideSpaces()
                } else {
                    // Check if home vacation mode is enabled.
                    if (structure?.vacationMode?.enabled == true) {
                        showVacationModal()
                    } else {
                        // Check if user has already entered a WiFi credentials.
                        // If so we can skip to the room selection screen.
                        if (SetupModel.getInstance().wiFiPassword != null && SetupModel.getInstance().wiFiSsid != null) {
                            val wiFiPassword = SetupModel.getInstance().wiFiPassword
                            val wiFiSsid = SetupModel.getInstance().wiFiSsid

                            // Clear previous setup model values
                            SetupModel.initInstance()

                            // The credentials were read before initInstance and are written back
                            // after it, so they survive the reset of the setup model.
                            SetupModel.getInstance().wiFiPassword = wiFiPassword
                            SetupModel.getInstance().wiFiSsid = wiFiSsid
                            SetupModel.getInstance().setEditingExistingRoom(false)
                            SetupModel.getInstance().addingDirector = true

                            val intent = Intent(context, SetupRoomSelectActivity::class.java)
                            startActivity(intent)
                        } else { // Go through the WiFi selection screen.
                            SetupModel.initInstance()
                            SetupModel.getInstance().setEditingExistingRoom(false)
                            SetupModel.getInstance().addingDirector = true
                            val intent = Intent(context, WiFiSelectionActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }
            }
        })

        // The add tile has no background; setupSpace makes it visible again if this slot later
        // holds a space.
        bg?.visibility = View.GONE
        v?.setImageResource(R.drawable.room_add_room)

        if (selectedSpaceGuid.isEmpty()) {
            v?.visibility = View.VISIBLE
        } else { // User has tapped into a space.
            v?.visibility = View.GONE
        }
        v?.alpha = 1f
        // Same flow as the title's listener above, so tapping either the icon or the label starts
        // adding a room.
        v?.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View) {
                if (selectedSpaceGuid.length > 1) { // Hide the spaces since one is currently selected.
                    hideSpaces()
                } else {
                    // Check if home vacation mode is enabled.
                    if (structure?.vacationMode?.enabled == true) {
                        showVacationModal()
                    } else {
                        // Check if user has already entered a WiFi credentials.
                        // If so we can skip to the room selection screen.
                        if (SetupModel.getInstance().wiFiPassword != null && SetupModel.getInstance().wiFiSsid != null) {
                            val wiFiPassword = SetupModel.getInstance().wiFiPassword
                            val wiFiSsid = SetupModel.getInstance().wiFiSsid

                            // Clear previous setup model values
                            SetupModel.initInstance()

                            SetupModel.getInstance().wiFiPassword = wiFiPassword
                            SetupModel.getInstance().wiFiSsid = wiFiSsid
                            SetupModel.getInstance().setEditingExistingRoom(false)
                            SetupModel.getInstance().addingDirector = true

                            val intent = Intent(context, SetupRoomSelectActivity::class.java)
                            startActivity(intent)
                        } else { // Go through the WiFi selection screen.
                            SetupModel.initInstance()
                            SetupModel.getInstance().setEditingExistingRoom(false)
                            SetupModel.getInstance().addingDirector = true
                            val intent = Intent(context, WiFiSelectionActivity::class.java)
                            startActivity(intent)
                        }
                    }
                }
            }
        })
    }

    /**
     * Each call passes 150 as the fade duration, not a delay. For the selected slot only the title
     * is faded, so its button and background stay on the target. A position outside 0 to 3 matches
     * no branch, and nothing fades.
     */
    fun fadeAllSpaces() {
        if (selectedSpacePosition == null) {
            fadeSpaceOut(space1, bg1, title1, null, 150)
            fadeSpaceOut(space2, bg2, title2, null, 150)
            fadeSpaceOut(space3, bg3, title3, null, 150)
            fadeSpaceOut(space4, bg4, title4, null, 150)
        } else {
            when (selectedSpacePosition) {
                0 -> {
                    fadeSpaceOut(null, null, title1, null, 150)
                    fadeSpaceOut(space2, bg2, title2, null, 150)
                    fadeSpaceOut(space3, bg3, title3, null, 150)
                    fadeSpaceOut(space4, bg4, title4, null, 150)
                }

                1 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 150)
                    fadeSpaceOut(null, null, title2, null, 150)
                    fadeSpaceOut(space3, bg3, title3, null, 150)
                    fadeSpaceOut(space4, bg4, title4, null, 150)
                }

                2 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 150)
                    fadeSpaceOut(space2, bg2, title2, null, 150)
                    fadeSpaceOut(null, null, title3, null, 150)
                    fadeSpaceOut(space4, bg4, title4, null, 150)
                }

                3 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 150)
                    fadeSpaceOut(space2, bg2, title2, null, 150)
                    fadeSpaceOut(space3, bg3, title3, null, 150)
                    fadeSpaceOut(null, null, title4, null, 150)
                }
            }
        }
    }

    /**
     * Sets alpha and scale to 0 at once, with no animation. Visibility and click listeners are
     * left unchanged, so the slots stay in the layout, invisible, until one of the fade-in methods
     * scales them back to 1.
     */
    fun hideViewsAfterStructureSwitch() {
        space1?.alpha = 0f
        space1?.scaleX = 0f
        space1?.scaleY = 0f

        space2?.alpha = 0f
        space2?.scaleX = 0f
        space2?.scaleY = 0f

        space3?.alpha = 0f
        space3?.scaleX = 0f
        space3?.scaleY = 0f

        space4?.alpha = 0f
        space4?.scaleX = 0f
        space4?.scaleY = 0f

        bg1?.alpha = 0f
        bg1?.scaleX = 0f
        bg1?.scaleY = 0f

        bg2?.alpha = 0f
        bg2?.scaleX = 0f
        bg2?.scaleY = 0f

        bg3?.alpha = 0f
        bg3?.scaleX = 0f
        bg3?.scaleY = 0f

        bg4?.alpha = 0f
        bg4?.scaleX = 0f
        bg4?.scaleY = 0f

        title1?.alpha = 0f
        title1?.scaleX = 0f
        title1?.scaleY = 0f

        title2?.alpha = 0f
        title2?.scaleX = 0f
        title2?.scaleY = 0f

        title3?.alpha = 0f
        title3?.scaleX = 0f
        title3?.scaleY = 0f

        title4?.alpha = 0f
        title4?.scaleX = 0f
        title4?.scaleY = 0f
    }

    /**
     * setupSpaces runs only while attached, since it needs resources; it re-attaches the click
     * listeners that fadeSpaceOut cleared. Only used slots plus the next slot, for the add tile,
     * are animated in, with a 500 ms start delay. Example: two spaces animate slots 1 to 3 and
     * leave slot 4 alone.
     */
    fun fadeAllSpacesIn() {
        if (context != null) {
            setupSpaces()
        }

        when (spaces.size) {
            0 -> {
                fadeSpaceIn(null, space1, null, title1, 500)
            }

            1 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 500)
                fadeSpaceIn(null, space2, null, title2, 500)
            }

            2 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 500)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 500)
                fadeSpaceIn(null, space3, null, title3, 500)
            }

            3 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 500)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 500)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 500)
                fadeSpaceIn(null, space4, null, title4, 500)
            }

            4 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 500)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 500)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 500)
                fadeSpaceIn(spaces[3], space4, bg4, title4, 500)
            }
        }
    }

    /**
     * Same as fadeAllSpacesIn with a 225 ms start delay. resetSelectedSpace uses it while the
     * selected slot animates home.
     */
    fun fadeAllSpacesInFromScenes() {
        if (context != null) {
            setupSpaces()
        }

        when (spaces.size) {
            0 -> {
                fadeSpaceIn(null, space1, null, title1, 225)
            }

            1 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 225)
                fadeSpaceIn(null, space2, null, title2, 225)
            }

            2 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 225)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 225)
                fadeSpaceIn(null, space3, null, title3, 225)
            }

            3 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 225)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 225)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 225)
                fadeSpaceIn(null, space4, null, title4, 225)
            }

            4 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 225)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 225)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 225)
                fadeSpaceIn(spaces[3], space4, bg4, title4, 225)
            }
        }
    }

    /**
     * Animates at once with no delay and, unlike the two methods above, does not call setupSpaces.
     * Click listeners cleared by fadeSpaceOut and the slot contents are left as they are.
     */
    fun fadeSpacesInFromScenesView() {
        when (spaces.size) {
            0 -> {
                fadeSpaceIn(null, space1, null, title1, 0)
            }

            1 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 0)
                fadeSpaceIn(null, space2, null, title2, 0)
            }

            2 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 0)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 0)
                fadeSpaceIn(null, space3, null, title3, 0)
            }

            3 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 0)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 0)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 0)
                fadeSpaceIn(null, space4, null, title4, 0)
            }

            4 -> {
                fadeSpaceIn(spaces[0], space1, bg1, title1, 0)
                fadeSpaceIn(spaces[1], space2, bg2, title2, 0)
                fadeSpaceIn(spaces[2], space3, bg3, title3, 0)
                fadeSpaceIn(spaces[3], space4, bg4, title4, 0)
            }
        }
    }

    // Fade in a Space that has previously been faded out.
    private fun fadeSpaceIn(noonSpace: NoonSpace?, v: RoomButton?, bg: ImageView?, t: TextView?, delay: Long) {
        // The selected slot is skipped, because cancelling its animator here would stop the slot's
        // move to or from the target. The add tile passes a null space, and a null guid never
        // equals the String selectedSpaceGuid, so the add tile is always animated in.
        if (selectedSpaceGuid == noonSpace?.guid) {
            return
        }

        v?.visibility = View.VISIBLE
        // Cancelling first stops a running fade-out. On Android, a cancelled ViewPropertyAnimator
        // does not run its withEndAction, so the pending GONE is never applied after the view has
        // been made visible.
        v?.animate()?.cancel()
        // The slot grows from its faded scale of 0 back to full size. The overshoot makes it pop
        // slightly past 1 before it settles, over 300 ms after the given delay.
        v?.animate()?.setInterpolator(OvershootInterpolator())
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.alpha(1f)
                ?.setDuration(300)
                ?.setStartDelay(delay)
                ?.start()

        t?.visibility = View.VISIBLE
        t?.animate()?.cancel()
        t?.animate()?.setInterpolator(OvershootInterpolator())
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.alpha(1f)
                ?.setDuration(300)
                ?.setStartDelay(delay)
                ?.start()
        bg?.visibility = View.VISIBLE
        bg?.animate()?.cancel()
        bg?.animate()?.setDuration(300)
                ?.setStartDelay(delay)
                ?.setInterpolator(OvershootInterpolator())
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.alpha(1f)
                ?.start()
    }

    // Set the Spaces click runnable.
    fun setRunnable(func: (NoonSpace) -> Unit) {
        // Replaces any earlier callback. It is called once for each space that a tap selects.
        this.mSelectedSpace = func
    }

    /**
     * The target is made visible before its location is read. getLocationOnScreen fills the array
     * with screen coordinates, with x first and then y.
     */
    private fun getTargetCoordinates() {
        val location = intArrayOf(0, 0)
        mTarget.visibility = View.VISIBLE
        mTarget.getLocationOnScreen(location)
        x = location[0].toFloat() // The X coordinate of the target that the selected Space animates to.
        y = location[1].toFloat() // The Y coordinate of the target that the selected Space animates to.
    }

    // Action event for tapping the Space button.
    private fun handleSpaceStatus(space: NoonSpace, p: Int, bg: ImageView?, v: ImageView?) {
        // Order of checks: an incomplete space shows the vacation dialog, the update screen or the
        // incomplete handling, and never the scene view. A complete space then goes through
        // vacation, exhausted update retries, an update in progress, then okayIsUpdating, and
        // finally a plain selection. Example: a complete space, vacation off, not updating,
        // okayIsUpdating true with scenes, and a guid different from the selection gets selected.
        val isMaxOtaRetriesFailed = OtaUtils.maxOtaRetriesReachedForAllSativas(space)
        val isRoomUpdating = OtaUtils.spaceIsUpdatingSativas(space)
        val isIncompleteSpace = IncompleteUtils.isIncomplete(space)
        val okayIsUpdating = OtaUtils.spaceUpdatingComplete(space)
        val model = NoonModelService.getInstance().model
        val isVacationOn = ModelUtils.isCurrentStructureOnVacation(context, model)

        // An incomplete space is never selected; each branch here either shows a dialog or leaves
        // for another screen.
        if (isIncompleteSpace) {
            if (isVacationOn) {         // Show vacation modal if vacation is on
                showVacationModal()
            } else if (isRoomUpdating) {
                resumeOtaActivityForSpace(space)
            } else {    // Handle incomplete room and don't allow to go to room view
                IncompleteUtils.handleIncompleteRoom(context, space)
            }
        } else if (isVacationOn) {      // Show vacation modal if vacation is on
            showVacationModal()
        } else if (isMaxOtaRetriesFailed) {
            IncompleteUtils.handleIncompleteRoom(context, space)
        } else if (isRoomUpdating) {     // Check if room is updating for okay
            resumeOtaActivityForSpace(space)
        } else if (okayIsUpdating) {
            if (space?.scenes != null && !space.scenes.isEmpty()) {
                // Tapping the already selected space again dismisses the scene view. This works
                // because fadeAllSpaces leaves the selected button's click listener in place.
                if (!selectedSpaceGuid.equals(space.guid)) {

                    selectedSpacePosition = p
                    // space.guid is non-null here, because setupSpace attaches this handler only
                    // when the guid is not null.
                    selectedSpaceGuid = space.guid!!

                    transitionCurrentSpace(space, bg, v)
                } else {
                    mDismissSceneViewCallback()
                }
            } else {
                // Without scenes the space cannot show the scene view, so the user is sent back to
                // the update screen.
                resumeOtaActivityForSpace(space)
            }
        } else {
            // This final path has no same-guid check, so tapping the selected space again runs the
            // move animation once more.
            selectedSpacePosition = p
            selectedSpaceGuid = space.guid!!

            transitionCurrentSpace(space, bg, v)
        }
    }

    /**
     * Fills SetupModel's current room from the space's name and guid, with GridViewActivity as the
     * origin. Only then is OtaActivity started. If the fragment is detached, context is null and
     * no activity starts.
     */
    private fun resumeOtaActivityForSpace(space: NoonSpace) {
        SetupModel.getInstance().clearCurrentRoom()
        SetupModel.getInstance().currentRoom = Room(space.name)
        SetupModel.getInstance().currentRoom.uuid = space.guid
        SetupModel.getInstance().originActivityClass = GridViewActivity::class.java

        context?.startActivity(Intent(context, OtaActivity::class.java))
    }

    // Check status of the Space.
    private fun setSpaceStatus(space: NoonSpace?, mName: TextView) {
        // The first matching branch sets the colour and text. Exhausted retries on an incomplete
        // space come first, then okayIsUpdating, updating, incomplete and vacation. Example: a
        // space that is updating and has no scenes reads as updating in the updating colour; with
        // scenes it shows its name in black, even when vacation mode is on.
        val isAddRoom = AddRoomUtils.isAddRoom(space)
        val isMaxOtaRetriesFailed = OtaUtils.maxOtaRetriesReachedForAllSativas(space)
        val isRoomUpdating = OtaUtils.spaceIsUpdatingSativas(space)
        val isIncompleteSpace = IncompleteUtils.isIncomplete(space)
        val okayIsUpdating = OtaUtils.spaceUpdatingComplete(space)
        val model = NoonModelService.getInstance().model
        val isVacationOn = ModelUtils.isCurrentStructureOnVacation(context, model)

        if (isMaxOtaRetriesFailed && isIncompleteSpace) {
            mName.setTextColor(LocoColor.DANGER.color)
            mName.text = resources.getString(R.string.room_incomplete)
        } else if (okayIsUpdating) {     // Able to go to room view
            if (space?.scenes != null && !space.scenes.isEmpty()) {
                if (isVacationOn) {
                    mName.setTextColor(LocoColor.INACTIVE.color)
                    mName.text = space.name
                } else {
                    mName.setTextColor(LocoColor.BLACK.color)
                    mName.text = space.name
                }
            } else {
                mName.setTextColor(LocoColor.DANGER.color)
                mName.text = resources.getString(R.string.room_incomplete)
            }
        } else if (isRoomUpdating) {          // Check to see if updating
            if (space?.scenes != null && !space.scenes.isEmpty()) {
                mName.setTextColor(LocoColor.BLACK.color)
                mName.text = space.name
            } else {
                mName.setTextColor(LocoColor.UPDATING.color)
                mName.text = resources.getString(R.string.room_updating)
            }
        } else if (isIncompleteSpace) {       // Check if it was an incomplete room
            mName.setTextColor(LocoColor.DANGER.color)
            mName.text = resources.getString(R.string.room_incomplete)
        } else if (isVacationOn) {  // Check if vacation is on
            mName.setTextColor(LocoColor.INACTIVE.color)
            mName.text = space?.name
        } else {
            mName.setTextColor(LocoColor.BLACK.color)
            mName.text = space?.name
        }

        // The offline marker is added to whichever text was chosen above, including the incomplete
        // or updating text. The add-a-room case is excluded.
        if (!ModelUtils.areAllSwitchesOnline(space) && !isAddRoom) {
            mName.text = OfflineUtils.addDot(context, mName.text.toString())
        }
    }

    // Reset the selected Space so taps will register to select spaces again.
    fun resetSelectedSpace() {
        // Picks the selected slot's views from selectedSpacePosition. With no selection all three
        // stay null, so only the fade-in of the other slots and the clearing below take effect.
        var v: RoomButton? = null
        var bg: ImageView? = null
        var t: TextView? = null

        when (selectedSpacePosition) {
            0 -> {
                v = space1
                bg = bg1
                t = title1
            }

            1 -> {
                v = space2
                bg = bg2
                t = title2
            }

            2 -> {
                v = space3
                bg = bg3
                t = title3
            }

            3 -> {
                v = space4
                bg = bg4
                t = title4
            }
        }

        v?.animate()?.cancel()
        // ViewPropertyAnimator.x and y work through the translation properties, so returning the
        // translation to 0 puts the slot back at its layout position. The scale goes from 0.60
        // back to 1.
        v?.animate()?.translationX(0f)
                ?.translationY(0f)
                ?.scaleY(1f)
                ?.scaleX(1f)
                ?.setInterpolator(FastOutSlowInInterpolator())
                ?.setDuration(350)
                ?.setStartDelay(150)
                ?.start()

        bg?.animate()?.cancel()
        // The background goes back to its layout position and from 0.85 scale to 1, with the same
        // timing as the button.
        bg?.animate()?.translationX(0f)
                ?.translationY(0f)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(350)
                ?.setStartDelay(150)
                ?.setInterpolator(FastOutSlowInInterpolator())
                ?.start()

        t?.animate()?.cancel()
        // fadeAllSpaces faded the selected slot's title to alpha and scale 0, so it is animated
        // back in slightly after the button starts moving.
        t?.animate()?.alpha(1f)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(350)
                ?.setStartDelay(225)
                ?.setInterpolator(OvershootInterpolator())
                ?.start()

        // Must run before the selection is cleared. While selectedSpaceGuid still names this slot,
        // fadeSpaceIn skips it and does not cancel the return animations started above.
        fadeAllSpacesInFromScenes()
        selectedSpacePosition = null
        selectedSpaceGuid = ""
    }

    // Set exit scene callback function.
    fun exitSceneViewCallback(func: () -> Unit) {
        // Replaces any earlier callback. handleSpaceStatus calls it when the selected space is
        // tapped again.
        mDismissSceneViewCallback = func
    }

    // Show vacation modal dialog.
    private fun showVacationModal() {
        // Needs the fragment to be attached to an Activity, because a null context fails the cast.
        // The supplied Runnable turns vacation mode off both through VacationModeUtils and on the
        // current structure in NoonModelService. That second call needs a current structure,
        // because of the !!.
        DialogUtils.showConfirmationDialog(context as Activity, R.string.home_control_settings_vacation,
                R.string.vacation_explain, R.drawable.icon_home_vacation,
                R.string.ok, R.string.disable, null,
                Runnable {
                    VacationModeUtils.setVacationMode(context, false, null)
                    NoonModelService.getInstance().alterVacationMode(NoonModelService.getInstance().getCurrentStructure()!!.guid, false, null)
                }
        )
    }

    // The initial startup of the spaces.
    private fun setupSpaces() {
        // n spaces fill slots 1 to n, and the add tile goes in slot n + 1. Example: two spaces set
        // up slots 1 and 2 and put the add tile in slot 3; slot 4 is not touched. With four spaces
        // there is no add tile.
        when (spaces.size) {
            0 -> {
                setupAddARoomSpace(title1, space1, bg1)
            }

            1 -> {
                setupSpace(spaces[0], space1, title1, bg1, 0)
                setupAddARoomSpace(title2, space2, bg2)
            }

            2 -> {
                setupSpace(spaces[0], space1, title1, bg1, 0)
                setupSpace(spaces[1], space2, title2, bg2, 1)
                setupAddARoomSpace(title3, space3, bg3)
            }

            3 -> {
                setupSpace(spaces[0], space1, title1, bg1, 0)
                setupSpace(spaces[1], space2, title2, bg2, 1)
                setupSpace(spaces[2], space3, title3, bg3, 2)
                setupAddARoomSpace(title4, space4, bg4)
            }

            4 -> {
                setupSpace(spaces[0], space1, title1, bg1, 0)
                setupSpace(spaces[1], space2, title2, bg2, 1)
                setupSpace(spaces[2], space3, title3, bg3, 2)
                setupSpace(spaces[3], space4, title4, bg4, 3)
            }
        }
    }

    // Set the current Space.
    fun setCurrentSpace(space: NoonSpace) {
        // Records a selection without any animation. If the guid is not on this page,
        // selectedSpacePosition keeps its previous value, which may be null.
        selectedSpaceGuid = space.guid!!
        for (i in spaces.indices) {
            if (spaces[i].guid == selectedSpaceGuid) {
                selectedSpacePosition = i
                break
            }
        }
    }

    // Animate the selected NoonSpace to the "Target" position to allow the user to select a Scene.
    private fun transitionCurrentSpace(space: NoonSpace, bg: ImageView?, v: ImageView?) {
        // The tapped slot's button and background must both be non-null, because of the !!. The
        // starting position is saved before the slot moves.
        oX = v!!.x
        oY = v.y

        getTargetCoordinates()

        v.animate().cancel()
        // The button shrinks to 0.60 and the background to 0.85 while both move to the target's x
        // and to y 0, over 250 ms. Starting at the same moment keeps them aligned.
        v.animate()
                .x(x)
                .y(0f)
                .scaleX(0.60f)
                .scaleY(0.60f)
                .setStartDelay(0)
                .setInterpolator(AccelerateInterpolator())
                .setDuration(250)
                .start()

        bg!!.animate().cancel()
        bg.animate()
                .x(x)                           // The big X tap target.
                .y(0f)
                .scaleX(0.85f)
                .scaleY(0.85f)
                .setDuration(250)
                .setStartDelay(0)
                .setInterpolator(AccelerateInterpolator())
                .start()

        // selectedSpacePosition was set before this call in handleSpaceStatus, so this slot keeps
        // its button and background while the others fade out.
        fadeAllSpaces()

        // Notify the selected Space listener.
        mSelectedSpace?.invoke(space)
    }

    /**
     * Snaps the selected slot onto the target with a 1 ms animation instead of 250 ms. It looks
     * the slot's views up again from the current view and uses the x from the last
     * getTargetCoordinates call; that x is 0 if no space has been tapped yet.
     */
    private fun transitionCurrentSpace() {
        var v: RoomButton? = null
        var bg: ImageView? = null

        when (selectedSpacePosition) {
            0 -> {
                space1 = view?.findViewById(R.id.space_1)
                bg1 = view?.findViewById(R.id.bg_1)
                v = space1
                bg = bg1
            }

            1 -> {
                space2 = view?.findViewById(R.id.space_2)
                bg2 = view?.findViewById(R.id.bg_2)
                v = space2
                bg = bg2
            }

            2 -> {
                space3 = view?.findViewById(R.id.space_3)
                bg3 = view?.findViewById(R.id.bg_3)
                v = space3
                bg = bg3
            }

            3 -> {
                space4 = view?.findViewById(R.id.space_4)
                bg4 = view?.findViewById(R.id.bg_4)
                v = space4
                bg = bg4
            }

            else -> selectedSpacePosition = null
        }

        // Both views are null when the position is outside 0 to 3, which also clears it above, or
        // when the fragment has no view.
        if (v == null && bg == null) {
            return
        }

        v?.animate()?.x(x)
                ?.y(0f)
                ?.scaleX(0.60f)
                ?.scaleY(0.60f)
                ?.setInterpolator(AccelerateInterpolator())
                ?.setDuration(1)
                ?.start()

        bg?.animate()?.x(x)
                ?.y(0f)
                ?.scaleX(0.85f)
                ?.scaleY(0.85f)
                ?.setDuration(1)
                ?.setInterpolator(AccelerateInterpolator())
                ?.start()

        fadeAllSpaces()
    }

    // Fade out all the Spaces properly (used when the user has selected a Space to view in the SpaceView).
    fun fadeOutAllSpacesWithoutAnimation() {
        // A duration of 0 hides the slots at once; each view still becomes GONE through its end
        // action. The selected slot is then snapped to the target by transitionCurrentSpace().
        if (selectedSpacePosition == null) {
            fadeSpaceOut(space1, bg1, title1, null, 0)
            fadeSpaceOut(space2, bg2, title2, null, 0)
            fadeSpaceOut(space3, bg3, title3, null, 0)
            fadeSpaceOut(space4, bg4, title4, null, 0)
        } else {
            when (selectedSpacePosition) {
                0 -> {
                    fadeSpaceOut(null, null, title1, null, 0)
                    fadeSpaceOut(space2, bg2, title2, null, 0)
                    fadeSpaceOut(space3, bg3, title3, null, 0)
                    fadeSpaceOut(space4, bg4, title4, null, 0)
                }

                1 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 0)
                    fadeSpaceOut(null, null, title2, null, 0)
                    fadeSpaceOut(space3, bg3, title3, null, 0)
                    fadeSpaceOut(space4, bg4, title4, null, 0)
                }

                2 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 0)
                    fadeSpaceOut(space2, bg2, title2, null, 0)
                    fadeSpaceOut(null, null, title3, null, 0)
                    fadeSpaceOut(space4, bg4, title4, null, 0)
                }

                3 -> {
                    fadeSpaceOut(space1, bg1, title1, null, 0)
                    fadeSpaceOut(space2, bg2, title2, null, 0)
                    fadeSpaceOut(space3, bg3, title3, null, 0)
                    fadeSpaceOut(null, null, title4, null, 0)
                }
            }
        }

        transitionCurrentSpace()
    }

    // Handles fading out the Spaces after the user has selected a Space to view.
    // Parameters:
    //      v: The Space button.
    //      bg: The Space background.
    //      t: The Space title.
    //      l: The click listener to set on the views.
    //      duration: The duration for the animation.
    private fun fadeSpaceOut(v: RoomButton?, bg: ImageView?, t: TextView?, l: View.OnClickListener?, duration: Long) {
        // Every caller passes null for l, so the faded views lose their click listeners until
        // setupSpace or setupAddARoomSpace attaches them again. A null v or bg, as passed for the
        // selected slot, leaves that view and its listener untouched.
        v?.setOnClickListener(l)
        v?.animate()?.cancel()
        // Shrinks to scale and alpha 0 with no delay. GONE is applied only when the animation ends
        // normally; fadeSpaceIn cancels it to keep the view shown.
        v?.animate()
                ?.setDuration(duration)
                ?.setStartDelay(0)
                ?.setInterpolator(AccelerateInterpolator())
                ?.scaleX(0f)
                ?.scaleY(0f)
                ?.alpha(0f)
                ?.withEndAction { v?.visibility = View.GONE }
                ?.start()

        bg?.setOnClickListener(l)
        bg?.animate()?.cancel()
        bg?.animate()
                ?.setDuration(duration)
                ?.setStartDelay(0)
                ?.setInterpolator(AccelerateInterpolator())
                ?.scaleX(0f)
                ?.scaleY(0f)
                ?.alpha(0f)
                ?.withEndAction { bg?.visibility = View.GONE }
                ?.start()

        t?.setOnClickListener(l)
        t?.animate()?.cancel()
        t?.animate()
                ?.setDuration(duration)
                ?.setStartDelay(0)
                ?.setInterpolator(AccelerateInterpolator())
                ?.scaleX(0f)
                ?.scaleY(0f)
                ?.alpha(0f)
                ?.withEndAction { t?.visibility = View.GONE }
                ?.start()
    }

    // Subscribe to space list changes.
    private fun subscribeToSpaceMessages() {
        // Results are delivered on the main thread because the handlers change views. Each emitted
        // model is searched for the structure whose guid matches the current one. A structure that
        // is not found gives null, and handleSpaceUpdates ignores it.
        NoonModelService.getInstance().noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onSubscribe(d: Disposable) {
                        // Kept so that onPause can dispose this subscription.
                        modelSubscription = d

                    }

                    override fun onNext(model: NoonModel) {
                        val updatedStructure = ModelUtils.findStructure(NoonModelService.getInstance().getCurrentStructure()?.guid, model)

                        handleSpaceUpdates(updatedStructure)
                    }

                    override fun onError(e: Throwable) {
                        Logger.e(TAG, "onError: " + e?.message)
                    }

                    override fun onComplete() {
                        Logger.i(TAG, "onComplete: subscribeModelObserver()")
                    }
                })
    }

    // Handles any space changes
    private fun handleSpaceUpdates(current: NoonStructure?) {
        // A model without the current structure leaves the grid unchanged.
        if (current == null) {
            return
        }

        // The same page window as in onResume: at most four spaces from startIndex on, or an empty
        // list when startIndex is past the end.
        if (current.spaces != null && !current.spaces.isEmpty()) {
            val tempSpaces = ArrayList<NoonSpace>(4)

            if (current.spaces.size > startIndex) {
                for (i in current.spaces.indices) {
                    if (i >= startIndex && tempSpaces.size < 4) {
                        tempSpaces.add(current.spaces[i])
                    }
                }
            }

            spaces = tempSpaces
        }

        IncompleteUtils.validateSpaces(spaces)

        // Refreshes the slots in place instead of rebuilding them. An empty list matches no
        // branch, so nothing is redrawn. Entries are matched to slots by guid: if two entries
        // share a guid, both refresh the earlier slot.
        when (spaces.size) {
            1 -> {
                for (s in spaces) {
                    if (s.guid == spaces[0].guid) {
                        spaces[0] = s
                        // Status text and colour are refreshed on every update, so changes in
                        // update, incomplete, vacation or online state show up without a tap.
                        setSpaceStatus(spaces[0], title1!!)

                        // The icon is replaced only while the button is not visible; a visible
                        // button keeps the icon set in setupSpace. When space1 is null the safe
                        // call does nothing.
                        if (space1 == null || space1?.visibility != View.VISIBLE) {
                            space1?.setImageDrawable(getSpaceIcon(s))
                        }

                        // With nothing selected, slot 1 is set up as a space again, since it may
                        // have held the add-a-room tile.
                        if (selectedSpaceGuid.isBlank()) {
                            setupSpace(s, space1, title1, bg1, 0)
                        }

                        if (s.lightsOn == true) {
                            // areLightsOn is reached through a safe call and then !!, so slot 1
                            // must exist here. The state is toggled only when it differs, so
                            // unchanged lights trigger no change.
                            if (!space1?.areLightsOn()!!) {
                                space1?.setLightsOn()
                            }
                        } else {
                            if (space1?.areLightsOn()!!) {
                                space1?.setLightsOff()
                            }
                        }
                    }
                }

                // The add tile is set up again on every update, which refreshes its label colour,
                // its visibility for the current selection and its listeners.
                setupAddARoomSpace(title2, space2, bg2)
            }

            2 -> {
                for (s in spaces) {
                    if (s.guid == spaces[0].guid) {
                        if (space1 == null || space1?.visibility != View.VISIBLE) {
                            space1?.setImageDrawable(getSpaceIcon(s))
                        }

                        spaces[0] = s
                        setSpaceStatus(spaces[0], title1!!)

                        if (s.lightsOn == true) {
                            if (!space1?.areLightsOn()!!) {
                                space1?.setLightsOn()
                            }
                        } else {
                            if (space1?.areLightsOn()!!) {
                                space1?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces[1].guid) {
                        if (space2 == null || space2?.visibility != View.VISIBLE) {
                            space2?.setImageDrawable(getSpaceIcon(s))
                        }

                        spaces[1] = s
                        // With nothing selected, slot 2 is set up as a space again, since it may
                        // have held the add-a-room tile.
                        if (selectedSpaceGuid.isBlank()) {
                            setupSpace(s, space2, title2, bg2, 1)
                        }
                        setSpaceStatus(spaces[1], title2!!)

                        if (s.lightsOn == true) {
                            if (!space2?.areLightsOn()!!) {
                                space2?.setLightsOn()
                            }
                        } else {
                            if (space2?.areLightsOn()!!) {
                                space2?.setLightsOff()
                            }
                        }
                    }
                }

                setupAddARoomSpace(title3, space3, bg3)
            }

            3 -> {
                for (s in spaces) {
                    if (s.guid == spaces!![0].guid) {
                        if (space1 == null || space1?.visibility != View.VISIBLE) {
                            space1?.setImageDrawable(getSpaceIcon(s))
                        }

                        spaces[0] = s
                        setSpaceStatus(spaces!![0], title1!!)

                        if (s.lightsOn == true) {
                            if (!space1?.areLightsOn()!!) {
                                space1?.setLightsOn()
                            }
                        } else {
                            if (space1?.areLightsOn()!!) {
                                space1?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces!![1].guid) {
                        // Unlike the other slots, slot 2's icon is replaced on every update,
                        // whether or not the button is visible.
                        space2?.setImageDrawable(getSpaceIcon(s))

                        spaces[1] = s
                        setSpaceStatus(spaces!![1], title2!!)

                        if (s.lightsOn == true) {
                            if (!space2?.areLightsOn()!!) {
                                space2?.setLightsOn()
                            }
                        } else {
                            if (space2?.areLightsOn()!!) {
                                space2?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces!![2].guid) {
                        spaces[2] = s
                        setSpaceStatus(spaces!![2], title3!!)

                        if (s.lightsOn == true) {
                            if (!space3?.areLightsOn()!!) {
                                space3?.setLightsOn()
                            }
                        } else {
                            if (space3?.areLightsOn()!!) {
                                space3?.setLightsOff()
                            }
                        }

                        // With nothing selected, slot 3 is forced fully visible, given its space
                        // icon, has its background drawable cleared and is set up as a space again.
                        // This covers slot 3 having held the add-a-room tile, which hid bg3, set
                        // the add icon and its click listeners.
                        if (selectedSpaceGuid.isBlank()) {
                            space3?.visibility = View.VISIBLE
                            title3?.visibility = View.VISIBLE
                            bg3?.visibility = View.VISIBLE

                            space3?.alpha = 1f
                            title3?.alpha = 1f
                            bg3?.alpha = 1f

                            space3?.setImageDrawable(getSpaceIcon(s))
                            bg3?.setImageDrawable(null)
                            setupSpace(s, space3, title3, bg3, 2)
                        }

                        // The icon is replaced only while the button is not visible, as for the
                        // other slots.
                        if (space3 == null || space3?.visibility != View.VISIBLE) {
                            space3?.setImageDrawable(getSpaceIcon(s))
                        }
                    }
                }

                setupAddARoomSpace(title4, space4, bg4)
            }

            // A full page has no add tile. The entries are not reassigned, so the status and light
            // values come from the list as it is.
            4 -> {
                for (s in spaces) {
                    if (s.guid == spaces!![0].guid) {
                        if (space1 == null || space1?.visibility != View.VISIBLE) {
                            space1?.setImageDrawable(getSpaceIcon(s))
                        }

                        setSpaceStatus(spaces!![0], title1!!)

                        // The light state is read from spaces[0], the same entry that matched s.
                        if (spaces!![0].lightsOn == true) {
                            if (!space1?.areLightsOn()!!) {
                                space1?.setLightsOn()
                            }
                        } else {
                            if (space1?.areLightsOn()!!) {
                                space1?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces!![1].guid) {
                        if (space2 == null || space2?.visibility != View.VISIBLE) {
                            space2?.setImageDrawable(getSpaceIcon(s))
                        }

                        setSpaceStatus(spaces!![1], title2!!)

                        if (s.lightsOn == true) {
                            if (!space2?.areLightsOn()!!) {
                                space2?.setLightsOn()
                            }
                        } else {
                            if (space2?.areLightsOn()!!) {
                                space2?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces!![2].guid) {
                        if (space3 == null || space3?.visibility != View.VISIBLE) {
                            space3?.setImageDrawable(getSpaceIcon(s))
                        }

                        setSpaceStatus(spaces!![2], title3!!)

                        if (s.lightsOn == true) {
                            if (!space3?.areLightsOn()!!) {
                                space3?.setLightsOn()
                            }
                        } else {
                            if (space3?.areLightsOn()!!) {
                                space3?.setLightsOff()
                            }
                        }
                    } else if (s.guid == spaces!![3].guid) {
                        if (space4 == null || space4?.visibility != View.VISIBLE) {
                            space4?.setImageDrawable(getSpaceIcon(s))
                        }

                        // With nothing selected, slot 4 is set up as a space again, since it may
                        // have held the add-a-room tile.
                        if (selectedSpaceGuid.isBlank()) {
                            setupSpace(s, space4, title4, bg4, 3)
                        }

                        setSpaceStatus(spaces!![3], title4!!)

                        if (s.lightsOn == true) {
                            if (!space4?.areLightsOn()!!) {
                                space4?.setLightsOn()
                            }
                        } else {
                            if (space4?.areLightsOn()!!) {
                                space4?.setLightsOff()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same name rule as setupSpace: without an explicit icon, the name "Kitchen Nook"
     * gives "room_kitchen". When both icon and name are null, null is passed to getRoomIcon.
     */
    private fun getSpaceIcon(noonSpace: NoonSpace?): Drawable? {
        var icon: String? = noonSpace?.icon

        if (icon == null) {
            // Only use the first Word of the space name to relate to icon
            icon = noonSpace?.name
            if (icon != null) {
                icon = "room_" + icon.toLowerCase().split(Regex(" ")).dropLastWhile { it.isEmpty() }.firstOrNull().orEmpty()
            }
        }

        val roomIcon = RoomIcon.getRoomIcon(icon)
        // Gives null while the fragment is detached, even when an icon matched. A caller that
        // passes this result to setImageDrawable clears the button's image.
        if (context == null) {
            return null
        }

        return roomIcon?.getDrawable(context)
    }

    /**
     * Sets visibility instantly, with no animation. Only the selected slot's button and background
     * stay; its title is hidden too. Listeners, alpha and scale are untouched, and a null or
     * out-of-range position hides nothing.
     */
    private fun hideSpaces() {
        when (selectedSpacePosition) {
            0 -> {
                title1?.visibility = View.GONE
                space2?.visibility = View.GONE
                bg2?.visibility = View.GONE
                title2?.visibility = View.GONE
                space3?.visibility = View.GONE
                bg3?.visibility = View.GONE
                title3?.visibility = View.GONE
                space4?.visibility = View.GONE
                bg4?.visibility = View.GONE
                title4?.visibility = View.GONE
            }

            1 -> {
                space1?.visibility = View.GONE
                bg1?.visibility = View.GONE
                title1?.visibility = View.GONE
                title2?.visibility = View.GONE
                space3?.visibility = View.GONE
                bg3?.visibility = View.GONE
                title3?.visibility = View.GONE
                space4?.visibility = View.GONE
                bg4?.visibility = View.GONE
                title4?.visibility = View.GONE
            }

            2 -> {
                space1?.visibility = View.GONE
                bg1?.visibility = View.GONE
                title1?.visibility = View.GONE
                space2?.visibility = View.GONE
                bg2?.visibility = View.GONE
                title2?.visibility = View.GONE
                title3?.visibility = View.GONE
                space4?.visibility = View.GONE
                bg4?.visibility = View.GONE
                title4?.visibility = View.GONE
            }

            3 -> {
                space1?.visibility = View.GONE
                bg1?.visibility = View.GONE
                title1?.visibility = View.GONE
                space2?.visibility = View.GONE
                bg2?.visibility = View.GONE
                title2?.visibility = View.GONE
                space3?.visibility = View.GONE
                bg3?.visibility = View.GONE
                title3?.visibility = View.GONE
                title4?.visibility = View.GONE
            }
        }
    }

    companion object {

        /**
         * Bundle key for the index of the first space shown on this page.
         */
        private const val SPACE_START_INDEX = "SPACE_START_INDEX"

        private val TAG = Tag.make(SpacesGridFragment::class.java)

        /**
         * Example: newInstance(4) makes a page showing the fifth to eighth spaces of the current
         * structure, as far as they exist.
         */
        @JvmStatic
        fun newInstance(startIndex: Int) =
                SpacesGridFragment().apply {
                    arguments = Bundle().apply {
                        putInt(SPACE_START_INDEX, startIndex)
                    }
                }
    }
}
