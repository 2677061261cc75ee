/*
 * Shows a window of up to four structures taken from the model's leases, each as an icon,
 * background, name and ring slot, and animates the current structure between its grid cell and a
 * target spot while the other slots fade. Slot i always pairs mStructures[i] with the i-th icon,
 * background, name and ring views, and every lookup finds the current structure's slot by
 * comparing guids in slot order. A model observer rebuilds the window on each update and refreshes
 * lights, vacation styling and icons, while setupStructure binds names, rings and tap handlers.
 * The host sets currentViewState through setViewState, and that state decides what a tap does, and
 * it receives taps back through two callbacks.
 */
package co.evbedex.alaska.home.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.evbedex.alaska.R
import co.evbedex.alaska.home.HomeButton
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobemodel.HomeType
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lifecycle order matters: onCreateView binds every slot view and builds the first window,
 * onActivityCreated registers the one-shot target listener, onResume resubscribes and restores the
 * current icon for the stored view state, and onPause drops the model subscription so updates stop
 * reaching the views while paused.
 */
class StructuresGridFragment : Fragment() {

    /**
     * Slot icons 1 to 4. Slot i shows mStructures[i], and the same index selects the matching
     * background, name and ring below.
     */
    private var mFirstHome: HomeButton? = null
    private var mSecondHome: HomeButton? = null
    private var mThirdHome: HomeButton? = null
    private var mFourthHome: HomeButton? = null


    /**
     * Backgrounds drawn behind each icon. The current one moves and scales together with the
     * current icon in every transition below.
     */
    private var mFirstHomeBG: ImageView? = null
    private var mSecondHomeBG: ImageView? = null
    private var mThirdHomeBG: ImageView? = null
    private var mFourthHomeBG: ImageView? = null

    private var mFirstHomeName: TextView? = null
    private var mSecondHomeName: TextView? = null
    private var mThirdHomeName: TextView? = null
    private var mFourthHomeName: TextView? = null

    /**
     * Selection rings. setupStructure shows only the current structure's ring and only in the
     * structures grid, updateStructureRings hides the others, and moving the current icon home
     * collapses its ring.
     */
    private var mRingOne: ImageView? = null
    private var mRingTwo: ImageView? = null
    private var mRingThree: ImageView? = null
    private var mRingFour: ImageView? = null

    /**
     * Set by the host through setHomeControlCallback. Spaces-grid and home-control taps invoke it
     * right after starting the icon animation.
     */
    private var animateStructuresToHomeControlCb: (() -> Unit)? = null
    /**
     * Set through setStructuresFadeOutCallback. A structures-grid tap invokes it after the tapped
     * structure has been made current.
     */
    private var structuresFadeOutCb: (() -> Unit)? = null

    private var mHandler = Handler()

    /**
     * Anchor view whose x becomes the home position of the current icon. It is lateinit, so
     * onCreateView must bind it before onActivityCreated registers the layout listener on it.
     */
    private lateinit var mTarget: ImageView

    /**
     * Window of at most four structures. Entries may be null because lease structures are nullable
     * here. Its size drives every when block, and a size of 0 matches no branch, so no slot is
     * touched.
     */
    private var mStructures = ArrayList<NoonStructure?>()
    /**
     * Home x used by setCurrentStructureToHomePosition. It keeps this starting value until the
     * first global layout replaces it with the target's x.
     */
    private var x = 353f

    /**
     * One of the four state constants below. It chooses what a tap does and whether rings and
     * vacation styling are shown.
     */
    private var currentViewState = SPACES_GRID_STATE
    /**
     * First lease position shown by this fragment, read from the arguments in onCreateView.
     */
    private var startIndex: Int = 0
    /**
     * Handle of the active model subscription, stored in onSubscribe so that a later subscribe
     * call or onPause can dispose it.
     */
    private var modelSubscription: Disposable? = null

    private lateinit var mModel: NoonModel

    companion object {
        private val TAG = Tag.make(StructuresGridFragment::class.java)
        private const val AVG_ANIMATION = 350L
        private const val SHORT_ANIMATION = 150L
        /**
         * Argument key under which newInstance stores the first lease position.
         */
        private const val START_INDEX = "START_INDEX"
        private const val ANIMATE_OUT = 100L
        private const val ANIMATION_DELAY = 200L
        /**
         * View states. The tap handlers have branches for the first three only, so in
         * SCENES_VIEW_STATE a tap on a slot does nothing.
         */
        private const val SPACES_GRID_STATE = 1
        private const val STRUCTURES_GRID_STATE = 2
        private const val HOME_CONTROL_STATE = 3
        private const val SCENES_VIEW_STATE = 4


        /**
         * Passes startIndex through the arguments Bundle so that it survives fragment recreation.
         * onCreateView reads it back.
         */
        @JvmStatic
        fun newInstance(startIndex: Int): StructuresGridFragment {
            val fragment = StructuresGridFragment()
            val bundle = Bundle()
            bundle.putInt(START_INDEX, startIndex)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_structures_grid, container, false)
        // getInt returns 0 for a missing key, and the Elvis covers missing arguments, so the
        // window starts at lease 0 in both cases.
        startIndex = arguments?.getInt(START_INDEX) ?: 0

        mFirstHome = view.findViewById(R.id.first_home)
        mSecondHome = view.findViewById(R.id.second_home)
        mThirdHome = view.findViewById(R.id.third_home)
        mFourthHome = view.findViewById(R.id.fourth_home)

        mFirstHomeBG = view.findViewById(R.id.first_home_bg)
        mSecondHomeBG = view.findViewById(R.id.second_home_bg)
        mThirdHomeBG = view.findViewById(R.id.third_home_bg)
        mFourthHomeBG = view.findViewById(R.id.fourth_home_bg)

        mFirstHomeName = view.findViewById(R.id.first_home_name)
        mSecondHomeName = view.findViewById(R.id.second_home_name)
        mThirdHomeName = view.findViewById(R.id.third_home_name)
        mFourthHomeName = view.findViewById(R.id.fourth_home_name)

        mRingOne = view.findViewById(R.id.structure_1_ring)
        mRingTwo = view.findViewById(R.id.structure_2_ring)
        mRingThree = view.findViewById(R.id.structure_3_ring)
        mRingFour = view.findViewById(R.id.structure_4_ring)

        mTarget = view.findViewById(R.id.target)

        // Starts empty, so when the model has no leases every size switch below matches nothing
        // and no slot is bound.
        mStructures = ArrayList(4)
        // The model comes from the service singleton. The subscription set up below keeps mModel
        // and the window up to date after this first read.
        mModel = NoonModelService.getInstance().model
        // Keeps lease positions startIndex through startIndex + 3 inclusive. With startIndex 4 and
        // ten leases, positions 4, 5, 6 and 7 fill slots 1 to 4. With six leases only 4 and 5
        // remain, giving size 2. A startIndex past the end leaves the window empty.
        if (NoonModelService.getInstance().model.leases != null) {
            mStructures = mModel.leases.map { l -> l.structure }
                    .filterIndexed { index, _ -> (index in (startIndex)..(startIndex + 3)) } as ArrayList<NoonStructure?>
        }
        // Must run after the window is built, because it binds one slot per window entry.
        setupClickListeners()

        // Subscribes here already. onResume calls this again, and the method disposes the earlier
        // subscription first, so only one stays active.
        subscribeToStructureMessages()
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // mTarget is bound by this point. Its x is read only in the layout pass that follows, when
        // the view has a real position.
        getTargetCoordinates()
    }

    override fun onResume() {
        Logger.d(TAG, "OnResume")
        super.onResume()
        subscribeToStructureMessages()
        // Restores the current icon without animation for the stored state. In the structures grid
        // every slot is reset and the current icon goes back to its cell. In the spaces grid the
        // icon snaps to the home x. Other states leave positions unchanged.
        when (currentViewState) {
            STRUCTURES_GRID_STATE -> {
                setVisible()
                setCurrentStructureToGridPosition()
            }
            SPACES_GRID_STATE -> setCurrentStructureToHomePosition()
        }
        // Refreshes lights, vacation styling and icons and hides unused slots, because updates
        // that arrived while paused were not observed.
        handleStructures()
    }

    override fun onPause() {
        Logger.d(TAG, "onPause")
        super.onPause()
        // Stops model updates while paused. onResume subscribes again.
        modelSubscription?.dispose()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the icon, background and name references. The rings and mTarget keep theirs.
        mFirstHome = null
        mSecondHome = null
        mThirdHome = null
        mFourthHome = null
        mFirstHomeBG = null
        mSecondHomeBG = null
        mThirdHomeBG = null
        mFourthHomeBG = null
        mFirstHomeName = null
        mSecondHomeName = null
        mThirdHomeName = null
        mFourthHomeName = null
    }

    /**
     * Fades in every filled slot. Icons and backgrounds go to alpha 1 over 350 ms, and names go to
     * alpha 1 after a 200 ms delay. animateStructureName divides the duration by 6, so names take
     * 58 ms. Icons and backgrounds also animate their translation to the sX and sY passed, here 1.
     */
    fun fadeHomesIn() {
        when (mStructures.size) {
            1 -> {
                animateStructureIcon(mFirstHome, 1f, 1f, 1f, 350)
                animateStructureName(mFirstHomeName, 1f, 1f, 1f, 350, 200)
                animateBG(mFirstHomeBG, 1f, 1f, 1f, 350)
            }
            2 -> {
                animateStructureIcon(mFirstHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mSecondHome, 1f, 1f, 1f, 350)
                animateStructureName(mFirstHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mSecondHomeName, 1f, 1f, 1f, 350, 200)
                animateBG(mFirstHomeBG, 1f, 1f, 1f, 350)
                animateBG(mSecondHomeBG, 1f, 1f, 1f, 350)
            }
            3 -> {
                animateStructureIcon(mFirstHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mSecondHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mThirdHome, 1f, 1f, 1f, 350)

                animateStructureName(mFirstHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mSecondHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mThirdHomeName, 1f, 1f, 1f, 350, 200)

                animateBG(mFirstHomeBG, 1f, 1f, 1f, 350)
                animateBG(mSecondHomeBG, 1f, 1f, 1f, 350)
                animateBG(mThirdHomeBG, 1f, 1f, 1f, 350)

            }
            4 -> {
                animateStructureIcon(mFirstHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mSecondHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mThirdHome, 1f, 1f, 1f, 350)
                animateStructureIcon(mFourthHome, 1f, 1f, 1f, 350)

                animateStructureName(mFirstHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mSecondHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mThirdHomeName, 1f, 1f, 1f, 350, 200)
                animateStructureName(mFourthHomeName, 1f, 1f, 1f, 350, 200)

                animateBG(mFirstHomeBG, 1f, 1f, 1f, 350)
                animateBG(mSecondHomeBG, 1f, 1f, 1f, 350)
                animateBG(mThirdHomeBG, 1f, 1f, 1f, 350)
                animateBG(mFourthHomeBG, 1f, 1f, 1f, 350)
            }
        }

        // The current structure's name is faded in again with a 150 ms delay and an accelerating
        // curve. This second alpha animation on the same view replaces the one started in the size
        // switch.
        val tv = getCurrentStructureTextView()
        tv?.clearAnimation()
        tv?.animate()
                ?.setStartDelay(150)
                ?.setDuration(350)
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(1f)
                ?.start()
        // Rebinds names, images, rings and tap handlers, which fadeHomesOut had replaced with
        // empty listeners. updateStructureRings then hides every ring except the current one.
        setupClickListeners()
        updateStructureRings()
    }

    /**
     * Leaves only the current structure on screen. Every tap handler is replaced with an empty
     * listener so slots cannot be tapped mid-transition. All names fade out in 100 / 6 = 16 ms,
     * the other icons and rings fade over 350 ms, and the current icon flies to the target. When
     * the current structure is outside the window, every icon and ring fades and nothing moves.
     */
    fun fadeHomesOut() {
        val currentStructure = NoonModelService.getInstance().getCurrentStructure()
        val currentStructureGuid = currentStructure?.guid

        // Each branch compares the current guid with the slots in order, and the first equal slot
        // wins. A null current guid equals a slot whose structure or guid is null.
        when (mStructures.size) {
            1 -> {
                // Slot 1's icon is not faded here. animateCurrentStructureToHomePosition keeps it
                // at alpha 1 while it moves.
                if (currentStructureGuid == mStructures[0]?.guid) {
                    mFirstHome?.setOnClickListener { }
                    animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                    animateCurrentStructureToHomePosition()
                } else {
                    mFirstHome?.setOnClickListener { }
                    // Translation animates to 0 as well, the sX and sY passed.
                    animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                    animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                    // The ring fades to alpha 0 over 350 ms with no delay.
                    animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                }
            }
            2 -> {
                when (currentStructureGuid) {
                    // Current structure in slot 1: slot 2 fades and slot 1 moves home. Ring 1 is
                    // not faded here because animateCurrentStructureToHomePosition collapses it at
                    // once.
                    mStructures[0]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateCurrentStructureToHomePosition()
                    }
                    // Current structure in slot 2: slot 1 and its ring fade while slot 2 moves
                    // home.
                    mStructures[1]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateCurrentStructureToHomePosition()
                    }
                    else -> {
                        // The current structure is not in this window, so both slots and both
                        // rings fade and no icon moves.
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                    }
                }
            }
            3 -> {
                when (currentStructureGuid) {
                    // Three slots with slot 1 current: slots 2 and 3 fade with their rings, and
                    // slot 1 flies to the target.
                    mStructures[0]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    // Slot 2 current: slots 1 and 3 and their rings fade, and slot 2 moves home.
                    mStructures[1]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    // Slot 3 current. This branch and the next also replace the fourth slot's
                    // listener, although a three-slot window does not bind that slot.
                    mStructures[2]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    else -> {
                        // No slot in the three-slot window is current, so all three icons and
                        // rings fade.
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)
                    }
                }
            }
            4 -> {
                when (currentStructureGuid) {
                    // Full window with slot 1 current: the other three icons and rings fade, and
                    // every name fades.
                    mStructures[0]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mFourthHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mFourthHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingFour!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    mStructures[1]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mFourthHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mFourthHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingFour!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    mStructures[2]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mFourthHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mFourthHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingFour!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    // Slot 4 current: the three other icons and rings fade, and slot 4 flies to
                    // the target.
                    mStructures[3]?.guid -> {
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mFourthHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)

                        animateCurrentStructureToHomePosition()
                    }
                    else -> {
                        // No slot holds the current structure, so all four icons and rings fade
                        // and nothing moves.
                        mFirstHome?.setOnClickListener { }
                        mSecondHome?.setOnClickListener { }
                        mThirdHome?.setOnClickListener { }
                        mFourthHome?.setOnClickListener { }
                        animateStructureIcon(mFirstHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mSecondHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mThirdHome, 0f, 0f, 0f, 350)
                        animateStructureIcon(mFourthHome, 0f, 0f, 0f, 350)

                        animateStructureName(mFirstHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mSecondHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mThirdHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureName(mFourthHomeName, 0f, 0f, 0f, 100, 0)
                        animateStructureRing(mRingOne!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingTwo!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingThree!!, 0f, 0f, 0f, 0, 350)
                        animateStructureRing(mRingFour!!, 0f, 0f, 0f, 0, 350)
                    }
                }
            }
        }
    }

    /**
     * Maps the structure's icon key to a drawable resource through HomeType.getGridIcon. A null
     * structure or icon passes an empty key.
     */
    private fun getIcon(structure: NoonStructure?): Int =
            HomeType.getGridIcon(structure?.icon ?: "")

    /**
     * True when at least one space reports lightsOn == true. A null structure, null spaces, null
     * entries or an empty list all give false.
     */
    private fun areLightsOn(structure: NoonStructure?): Boolean =
            structure?.spaces?.any { it?.lightsOn == true }
                    ?: false


    /**
     * Updates the service only while the fragment is attached, meaning context is non-null. The
     * structure and its guid must be non-null, or the !! throws NullPointerException.
     */
    private fun setCurrentStructure(structure: NoonStructure?) {
        context?.let { NoonModelService.getInstance().setCurrentStructure(structure?.guid!!, it) }
    }


    /**
     * Stores the callback that runs after a structures-grid tap makes a structure current. A later
     * call replaces it.
     */
    fun setStructuresFadeOutCallback(cb: () -> Unit) {
        structuresFadeOutCb = cb
    }

    /**
     * Stores the callback run by spaces-grid and home-control taps. A later call replaces it.
     */
    fun setHomeControlCallback(func: () -> Unit) {
        animateStructuresToHomeControlCb = func
    }

    /**
     * Binds one slot to a structure: icon key, image, lights-on selection, name and visibility,
     * then the ring state and three identical tap handlers on icon, name and ring. Each call
     * overwrites the previous handlers, which is how fadeHomesIn restores taps after fadeHomesOut
     * emptied them.
     */
    private fun setupStructure(structure: NoonStructure?, homeBG: ImageView?, homeIcon: HomeButton?,
                               homeName: TextView?, homeRing: ImageView?) {
        // The key is stored on the button so that checkLightsOn can skip reloading the image when
        // the key is unchanged.
        homeIcon?.icon = structure?.icon ?: "default"

        homeIcon?.setImageResource(getIcon(structure))
        homeIcon?.setSelected(areLightsOn(structure))


        // Grid icons sit at z 10. The current icon is raised to 15 when it moves, so it draws
        // above the other slots.
        homeIcon?.setZ(10f)
        homeName?.text = structure?.name
        homeIcon?.visibility = View.VISIBLE
        homeName?.visibility = View.VISIBLE

        homeBG?.alpha = 1f
        homeBG?.visibility = View.VISIBLE


        // The ring appears only for the current structure and only in the structures grid, growing
        // in after 100 ms. In every other case its animation is cancelled and it collapses to
        // alpha and scale 0.
        if (structure?.guid != NoonModelService.getInstance().getCurrentStructure()?.guid) {
            homeRing?.alpha = 0f
            homeRing?.scaleX = 0f
            homeRing?.scaleY = 0f
        } else {
            if (currentViewState == STRUCTURES_GRID_STATE) {
                homeRing?.animate()?.cancel()
                homeRing?.animate()?.alpha(1f)?.scaleX(1f)?.scaleY(1f)
                        ?.setInterpolator(AccelerateDecelerateInterpolator())
                        ?.setStartDelay(100)
                        ?.start()
            } else {
                homeRing?.animate()?.cancel()
                homeRing?.alpha = 0f
                homeRing?.scaleX = 0f
                homeRing?.scaleY = 0f
            }
        }
        // The branch is chosen from currentViewState at tap time, not at bind time, so a state
        // change through setViewState takes effect without rebinding.
        homeIcon?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (currentViewState) {
                    SPACES_GRID_STATE -> {
                        // Shrinks the icon to 0.65 and lifts it 40 px after 250 ms over 400 ms.
                        // translationYBy is relative, so the lift is undone only by the +40 of the
                        // home-control branch or by a translation reset.
                        homeIcon?.animate()
                                ?.scaleX(0.65f)
                                ?.scaleY(0.65f)
                                ?.translationYBy(-40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        // The host callback runs immediately, before the 250 ms animation delay
                        // has passed.
                        animateStructuresToHomeControlCb?.invoke()
                    }

                    STRUCTURES_GRID_STATE -> {
                        // This lookup runs before setCurrentStructure below, so it hides the
                        // previously current ring at once, while the tapped slot's own ring fades
                        // over 350 ms.
                        getCurrentStructureRing()?.alpha = 0f
                        getCurrentStructureRing()?.scaleX = 0f
                        getCurrentStructureRing()?.scaleY = 0f

                        homeRing?.animate()?.alpha(0f)
                                ?.scaleX(0f)
                                ?.scaleY(0f)
                                ?.setInterpolator(AccelerateInterpolator())
                                ?.setDuration(350)?.start()
                        // The tapped structure becomes current before the callback is invoked, so
                        // methods here that look up the current slot, such as fadeHomesOut,
                        // already see the tapped one.
                        setCurrentStructure(structure)
                        structuresFadeOutCb?.invoke()
                    }

                    HOME_CONTROL_STATE -> {
                        // Reverses the spaces-grid tap: scale 0.9, the same scale used at the home
                        // position, and 40 px back down.
                        homeIcon?.animate()
                                ?.scaleX(0.9f)
                                ?.scaleY(0.9f)
                                ?.translationYBy(40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        animateStructuresToHomeControlCb?.invoke()
                    }
                }
            }
        })
        // Same three branches as the icon handler, so tapping the name acts exactly like tapping
        // the icon.
        homeName?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (currentViewState) {
                    SPACES_GRID_STATE -> {
                        homeIcon?.animate()
                                ?.scaleX(0.65f)
                                ?.scaleY(0.65f)
                                ?.translationYBy(-40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        animateStructuresToHomeControlCb?.invoke()
                    }

                    STRUCTURES_GRID_STATE -> {
                        getCurrentStructureRing()?.alpha = 0f
                        getCurrentStructureRing()?.scaleX = 0f
                        getCurrentStructureRing()?.scaleY = 0f

                        homeRing?.animate()?.alpha(0f)
                                ?.scaleX(0f)
                                ?.scaleY(0f)
                                ?.setInterpolator(AccelerateInterpolator())
                                ?.setDuration(350)?.start()
                        setCurrentStructure(structure)
                        structuresFadeOutCb?.invoke()
                    }

                    HOME_CONTROL_STATE -> {
                        homeIcon?.animate()
                                ?.scaleX(0.9f)
                                ?.scaleY(0.9f)
                                ?.translationYBy(40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        animateStructuresToHomeControlCb?.invoke()
                    }
                }
            }
        })

        // Same handler again. The ring receives taps even at alpha 0, because alpha does not
        // change whether a view is clickable.
        homeRing?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (currentViewState) {
                    SPACES_GRID_STATE -> {
                        homeIcon?.animate()
                                ?.scaleX(0.65f)
                                ?.scaleY(0.65f)
                                ?.translationYBy(-40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        animateStructuresToHomeControlCb?.invoke()
                    }

                    STRUCTURES_GRID_STATE -> {
                        getCurrentStructureRing()?.alpha = 0f
                        getCurrentStructureRing()?.scaleX = 0f
                        getCurrentStructureRing()?.scaleY = 0f

                        homeRing?.animate()?.alpha(0f)
                                ?.scaleX(0f)
                                ?.scaleY(0f)
                                ?.setInterpolator(AccelerateInterpolator())
                                ?.setDuration(350)?.start()
                        setCurrentStructure(structure)
                        structuresFadeOutCb?.invoke()
                    }

                    HOME_CONTROL_STATE -> {
                        homeIcon?.animate()
                                ?.scaleX(0.9f)
                                ?.scaleY(0.9f)
                                ?.translationYBy(40f)
                                ?.setStartDelay(250)
                                ?.setDuration(400)
                                ?.start()
                        animateStructuresToHomeControlCb?.invoke()
                    }
                }
            }
        })
    }

    /**
     * Calls setupStructure once per window entry, pairing entry i with slot i's views. Rings are
     * passed with !!, so every ring view for a filled slot must be bound.
     */
    private fun setupClickListeners() {
        when (mStructures.size) {
            1 -> {
                val firstStructure = mStructures[0]
                setupStructure(firstStructure, mFirstHomeBG, mFirstHome, mFirstHomeName, mRingOne!!)
            }
            2 -> {
                val firstStructure = mStructures[0]
                setupStructure(firstStructure, mFirstHomeBG, mFirstHome, mFirstHomeName, mRingOne!!)

                val secondStructure = mStructures[1]
                setupStructure(secondStructure, mSecondHomeBG, mSecondHome, mSecondHomeName, mRingTwo!!)
            }
            3 -> {
                val firstStructure = mStructures[0]
                setupStructure(firstStructure, mFirstHomeBG, mFirstHome, mFirstHomeName, mRingOne!!)

                val secondStructure = mStructures[1]
                setupStructure(secondStructure, mSecondHomeBG, mSecondHome, mSecondHomeName, mRingTwo!!)

                val thirdStructure = mStructures[2]
                setupStructure(thirdStructure, mThirdHomeBG, mThirdHome, mThirdHomeName, mRingThree!!)
            }
            4 -> {
                val firstStructure = mStructures[0]
                setupStructure(firstStructure, mFirstHomeBG, mFirstHome, mFirstHomeName, mRingOne!!)

                val secondStructure = mStructures[1]
                setupStructure(secondStructure, mSecondHomeBG, mSecondHome, mSecondHomeName, mRingTwo!!)

                val thirdStructure = mStructures[2]
                setupStructure(thirdStructure, mThirdHomeBG, mThirdHome, mThirdHomeName, mRingThree!!)

                val fourthStructure = mStructures[3]
                setupStructure(fourthStructure, mFourthHomeBG, mFourthHome, mFourthHomeName, mRingFour!!)
            }
        }
    }

    /**
     * Resets each filled slot to visible with no translation, full alpha and scale 1, cancelling
     * any running icon animation. onResume calls it in the structures-grid state before it places
     * the current icon.
     */
    fun setVisible() {
        when (mStructures.size) {
            1 -> {
                // The last argument, 0, is passed straight to the views as their visibility; it
                // equals View.VISIBLE.
                updateStructureVisibility(mStructures[0], mFirstHome, mFirstHomeBG, mFirstHomeName, 0)
            }
            2 -> {
                updateStructureVisibility(mStructures[0], mFirstHome, mFirstHomeBG, mFirstHomeName, 0)
                updateStructureVisibility(mStructures[1], mSecondHome, mSecondHomeBG, mSecondHomeName, 0)
            }
            3 -> {
                updateStructureVisibility(mStructures[0], mFirstHome, mFirstHomeBG, mFirstHomeName, 0)
                updateStructureVisibility(mStructures[1], mSecondHome, mSecondHomeBG, mSecondHomeName, 0)
                updateStructureVisibility(mStructures[2], mThirdHome, mThirdHomeBG, mThirdHomeName, 0)
            }
            4 -> {
                updateStructureVisibility(mStructures[0], mFirstHome, mFirstHomeBG, mFirstHomeName, 0)
                updateStructureVisibility(mStructures[1], mSecondHome, mSecondHomeBG, mSecondHomeName, 0)
                updateStructureVisibility(mStructures[2], mThirdHome, mThirdHomeBG, mThirdHomeName, 0)
                updateStructureVisibility(mStructures[3], mFourthHome, mFourthHomeBG, mFourthHomeName, 0)
            }
        }
    }

    /**
     * Backgrounds get their translation and alpha reset but keep their scale, and names keep their
     * translation.
     */
    private fun updateStructureVisibility(structure: NoonStructure?, homeIcon: HomeButton?,
                                          homeBackground: ImageView?, homeName: TextView?, isVisible: Int) {
        // The pending icon animation is cancelled first so that it cannot overwrite the values
        // written below.
        homeIcon?.animate()?.cancel()
        homeIcon?.setTranslationX(0f)
        homeIcon?.setTranslationY(0f)
        homeBackground?.setTranslationX(0f)
        homeBackground?.setTranslationY(0f)

        homeIcon?.visibility = isVisible
        homeName?.visibility = isVisible
        homeBackground?.visibility = isVisible


        homeIcon?.alpha = 1f
        homeName?.alpha = 1f
        homeBackground?.alpha = 1f

        homeIcon?.scaleX = 1f
        homeName?.scaleX = 1f
        homeIcon?.scaleY = 1f
        homeName?.scaleY = 1f
    }

    /**
     * Cancels any running ring animation, then fades the ring to alpha a after startDelay over
     * duration. sX and sY are accepted, but the ring's scale is left as it is.
     */
    private fun animateStructureRing(ring: ImageView, a: Float, sX: Float, sY: Float, startDelay: Long, duration: Long) {
        ring.animate().cancel()
        ring.animate()
                .setStartDelay(startDelay)
                .setDuration(duration)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .alpha(a)
                .start()
    }

    /**
     * Runs for one sixth of duration using integer division: 350 becomes 58 ms and 100 becomes 16
     * ms. Only alpha changes, and the scale arguments are not applied.
     */
    private fun animateStructureName(tv: TextView?, a: Float, sX: Float, sY: Float, duration: Long, delay: Long) {
        tv?.animate()?.cancel()
        tv?.animate()
                ?.setDuration(duration / 6)
                ?.setStartDelay(delay)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.alpha(a)
                ?.start()
    }

    /**
     * Animates alpha and sets translation to sX and sY, so callers' sX and sY act as translations,
     * not scales. In the structures grid the vacation look is cleared first.
     */
    private fun animateStructureIcon(sI: HomeButton?, a: Float, sX: Float, sY: Float, duration: Long) {
        if (currentViewState == STRUCTURES_GRID_STATE)
            sI?.setVacation(false)
        sI?.animate()?.cancel()
        sI?.animate()
                ?.setDuration(duration)
                ?.translationX(sX)
                ?.translationY(sY)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.alpha(a)
                ?.start()
    }

    /**
     * Same animation as animateStructureIcon, for a background, without the vacation step.
     */
    private fun animateBG(bg: ImageView?, a: Float, sX: Float, sY: Float, duration: Long) {
        bg?.animate()?.cancel()
        bg?.animate()
                ?.setDuration(duration)
                ?.translationX(sX)
                ?.translationY(sY)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.alpha(a)
                ?.start()
    }

    /**
     * Returns the current icon and background from the home spot to their grid cell by animating
     * translation back to 0, because x() moves a view only by changing its translation. The ring
     * reappears and grows in after 150 ms.
     */
    fun animateCurrentStructureToGridPosition() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        val structureRing = getCurrentStructureRing()
        structureIcon?.animate()
                ?.translationX(0f)
                ?.translationY(0f)
                ?.alpha(1f)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(300)
                ?.setInterpolator(AccelerateInterpolator())
                ?.start()
        structureIconBG?.animate()
                ?.translationX(0f)
                ?.translationY(0f)
                ?.alpha(1f)
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(300)
                ?.setInterpolator(AccelerateInterpolator())
                ?.start()
        // handleStructures or updateStructureRings may have made the ring invisible, so visibility
        // is restored before it grows.
        structureRing?.visibility = View.VISIBLE
        structureRing?.animate()
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setStartDelay(150)
                ?.setDuration(300)
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(1f)
                ?.start()
    }

    /**
     * Applies vacation styling from the current structure, gives the icon a border and raises it,
     * then flies the icon and background to the target's x at the top with scale 0.9 and
     * overshoot. The ring collapses immediately.
     */
    fun animateCurrentStructureToHomePosition() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        val structureRing = getCurrentStructureRing()
        // Vacation styling here follows the structure in every view state, unlike checkLightsOn,
        // which suppresses it in the structures grid.
        if (NoonModelService.getInstance().getCurrentStructure()?.vacationMode?.enabled == true) {
            structureIcon?.setVacation(true)
        } else {
            structureIcon?.setVacation(false)
        }

        structureIcon?.setBorderless(false)
        // z 15 is above the z 10 set in setupStructure, so the moving icon draws over the other
        // slots.
        structureIcon?.setZ(15f)
        // Moves to mTarget.x, the target's x within its parent. setCurrentStructureToHomePosition
        // uses the same value once it is stored in the field.
        structureIcon?.animate()
                ?.x(mTarget.x)
                ?.y(0f)
                ?.alpha(1f)
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setInterpolator(OvershootInterpolator())
                ?.setStartDelay(50)
                ?.setDuration(300)
                ?.start()
        structureIconBG?.animate()
                ?.x(mTarget.x)
                ?.y(0f)
                ?.alpha(1f)
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setInterpolator(OvershootInterpolator())
                ?.setStartDelay(50)
                ?.setDuration(300)
                ?.start()

        // Cancelled first so that a pending ring grow-in cannot bring the ring back after this
        // reset.
        structureRing?.animate()?.cancel()
        structureRing?.alpha = 0f
        structureRing?.scaleX = 0f
        structureRing?.scaleY = 0f
    }

    /**
     * Shrinks the current icon and background to scale 0 over 300 ms.
     * animateCurrentStructureFromScenesView grows them back.
     */
    fun animateCurrentStructureToScenesView() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        structureIcon?.setZ(15f)
        structureIcon?.animate()
                ?.scaleX(0f)
                ?.scaleY(0f)?.
                setDuration(300)
                ?.setInterpolator(LinearInterpolator())
                ?.start()
        structureIconBG?.animate()
                ?.scaleX(0f)
                ?.scaleY(0f)
                ?.setDuration(300)
                ?.setInterpolator(LinearInterpolator())
                ?.start()
    }

    /**
     * Grows both back to 0.9, the home scale, after 100 ms. Position is not touched, so the icon
     * reappears wherever it was when it shrank.
     */
    fun animateCurrentStructureFromScenesView() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        structureIcon?.setZ(15f)
        structureIcon?.animate()
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setStartDelay(100)
                ?.setDuration(300)
                ?.setInterpolator(LinearInterpolator())
                ?.start()
        structureIconBG?.animate()
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setStartDelay(100)
                ?.setDuration(300)
                ?.setInterpolator(LinearInterpolator())
                ?.start()
    }

    /**
     * Moves the current icon from the home spot into the home-control layout. The icon becomes
     * borderless, the icon scales to 0.65 and the background to 0.45, and both rise 50 px from
     * their current position over 600 ms.
     */
    fun animateCurrentStructureToHomeControl() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        structureIcon?.setBorderless(true)
        structureIcon?.animate()
                ?.scaleX(0.65f)
                ?.scaleY(0.65f)
                ?.translationYBy(-50f)
                ?.setInterpolator(LinearInterpolator())
                ?.setDuration(600)
                ?.start()
        structureIconBG?.animate()
                ?.scaleX(0.45f)
                ?.scaleY(0.45f)
                ?.translationYBy(-50f)
                ?.setInterpolator(LinearInterpolator())
                ?.setDuration(600)
                ?.start()
    }

    /**
     * Reaches the same scales as animateCurrentStructureToHomeControl without animating. It first
     * snaps to the home position, then applies the 50 px upward shift and the scales with zero
     * duration.
     */
    fun setCurrentStructureToHomeControlPosition() {
        setCurrentStructureToHomePosition()
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        structureIcon?.setBorderless(true)
        structureIcon?.animate()
                ?.translationYBy(-50f)
                ?.scaleX(0.65f)
                ?.scaleY(0.65f)?.setInterpolator(LinearInterpolator())
                ?.setDuration(0)
                ?.start()
        structureIconBG?.animate()
                ?.translationYBy(-50f)
                ?.scaleX(0.45f)
                ?.scaleY(0.45f)
                ?.setInterpolator(LinearInterpolator())
                ?.setDuration(0)
                ?.start()
    }

    /**
     * Instant form of animateCurrentStructureToGridPosition: it cancels running animations and
     * writes translation, scale and alpha directly. The ring uses a 1 ms animation to reach alpha
     * and scale 1.
     */
    private fun setCurrentStructureToGridPosition() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()
        val structureRing = getCurrentStructureRing()

        structureIcon?.animate()?.cancel()
        structureIcon?.translationX = 0f
        structureIcon?.translationY = 0f
        structureIcon?.scaleX = 1f
        structureIcon?.scaleY = 1f
        structureIcon?.alpha = 1f

        structureIconBG?.animate()?.cancel()
        structureIconBG?.translationX = 0f
        structureIconBG?.translationY = 0f
        structureIconBG?.scaleX = 1f
        structureIconBG?.scaleY = 1f
        structureIconBG?.alpha = 1f

        structureRing?.visibility = View.VISIBLE
        structureRing?.animate()
                ?.scaleX(1f)
                ?.scaleY(1f)
                ?.setDuration(1)
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(1f)
                ?.start()
    }

    /**
     * Jumps with zero duration to the field x. Before the first layout pass that is still the
     * starting value, and afterwards it is the target's x within its parent.
     */
    private fun setCurrentStructureToHomePosition() {
        val structureIcon = getCurrentStructureIcon()
        val structureIconBG = getCurrentStructureIconBG()

        structureIcon?.setZ(15f)
        structureIcon?.alpha = 1f
        structureIcon?.visibility = View.VISIBLE
        structureIcon?.animate()
                ?.x(x)
                ?.y(0f)
                ?.alpha(1f)
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setInterpolator(OvershootInterpolator())
                ?.setDuration(0)
                ?.start()
        // The background receives the same values, so it stays aligned behind the icon.
        structureIconBG?.animate()
                ?.x(x)
                ?.y(0f)
                ?.alpha(1f)
                ?.scaleX(0.9f)
                ?.scaleY(0.9f)
                ?.setInterpolator(OvershootInterpolator())
                ?.setDuration(0)
                ?.start()
    }

    /**
     * One-shot layout listener. It reads the target's x within its parent after layout, snaps the current
     * icon there, then removes itself so later layouts do not move the icon again.
     */
    private fun getTargetCoordinates() {
        mTarget.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // View.x is the left position plus translationX in parent coordinates, the same
                // frame animate().x() uses, so the icon lines up with the target when both are in
                // the same parent.
                x = mTarget.x
                setCurrentStructureToHomePosition()

                mTarget.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * One-shot listener that stores the target's x in window coordinates rather than parent
     * coordinates. Unlike getTargetCoordinates, it does not move the icon.
     */
    private fun checkTargetCoordinates() {
        mTarget.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val location = IntArray(2)
                // getLocationInWindow fills [x, y], and only x is kept.
                mTarget.getLocationInWindow(location)
                x = location[0].toFloat()

                mTarget.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Only stores the state; no view changes here. The new state applies from the next tap,
     * refresh or onResume onward.
     */
    fun setViewState(state: Int) {
        if (currentViewState == state) return
        currentViewState = state
    }

    /**
     * Returns the slot icon whose structure guid equals the current structure's guid, checking
     * slots in order. Returns null when there is no current structure, when it is outside the
     * window, or when the window is empty.
     */
    private fun getCurrentStructureIcon(): HomeButton? {
        // Unlike the three lookups below, this one returns early when the service has no current
        // structure.
        val currentStructure = NoonModelService.getInstance().getCurrentStructure() ?: return null
        val guid = currentStructure.guid
        when (mStructures.size) {
            1 -> {
                if (guid == mStructures[0]?.guid) {
                    return mFirstHome
                }
                return null
            }
            2 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHome
                    mStructures[1]?.guid -> return mSecondHome
                    else -> return null
                }
            }
            3 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHome
                    mStructures[1]?.guid -> return mSecondHome
                    mStructures[2]?.guid -> return mThirdHome
                    else -> return null
                }
            }
            4 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHome
                    mStructures[1]?.guid -> return mSecondHome
                    mStructures[2]?.guid -> return mThirdHome
                    mStructures[3]?.guid -> return mFourthHome
                    else -> return null
                }
            }
            else -> return null
        }
    }

    /**
     * Same guid-to-slot lookup, for the background. With no current structure the guid is null,
     * and it then equals a slot whose structure or guid is null.
     */
    private fun getCurrentStructureIconBG(): ImageView? {
        val guid = NoonModelService.getInstance().getCurrentStructure()?.guid
        when (mStructures.size) {
            1 -> {
                if (guid == mStructures[0]?.guid) {
                    return mFirstHomeBG
                }
                return null
            }
            2 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeBG
                    mStructures[1]?.guid -> return mSecondHomeBG
                    else -> return null
                }
            }
            3 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeBG
                    mStructures[1]?.guid -> return mSecondHomeBG
                    mStructures[2]?.guid -> return mThirdHomeBG
                    else -> return null
                }
            }
            4 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeBG
                    mStructures[1]?.guid -> return mSecondHomeBG
                    mStructures[2]?.guid -> return mThirdHomeBG
                    mStructures[3]?.guid -> return mFourthHomeBG
                    else -> return null
                }
            }
            else -> return null
        }
    }

    /**
     * Same lookup, for the ring. The tap handlers call it before changing the current structure,
     * so there it returns the previous structure's ring.
     */
    private fun getCurrentStructureRing(): ImageView? {
        val guid = NoonModelService.getInstance().getCurrentStructure()?.guid
        when (mStructures.size) {
            1 -> {
                if (guid == mStructures[0]?.guid) {
                    return mRingOne
                }
                return null
            }
            2 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mRingOne
                    mStructures[1]?.guid -> return mRingTwo
                    else -> return null
                }
            }
            3 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mRingOne
                    mStructures[1]?.guid -> return mRingTwo
                    mStructures[2]?.guid -> return mRingThree
                    else -> return null
                }
            }
            4 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mRingOne
                    mStructures[1]?.guid -> return mRingTwo
                    mStructures[2]?.guid -> return mRingThree
                    mStructures[3]?.guid -> return mRingFour
                    else -> return null
                }
            }
            else -> return null
        }
    }

    /**
     * Same lookup, for the name view. fadeHomesIn uses it to give the current name its separate
     * fade.
     */
    private fun getCurrentStructureTextView(): TextView? {
        val guid = NoonModelService.getInstance().getCurrentStructure()?.guid
        when (mStructures.size) {
            1 -> {
                if (guid == mStructures[0]?.guid) {
                    return mFirstHomeName
                }
                return null
            }
            2 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeName
                    mStructures[1]?.guid -> return mSecondHomeName
                    else -> return null
                }
            }
            3 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeName
                    mStructures[1]?.guid -> return mSecondHomeName
                    mStructures[2]?.guid -> return mThirdHomeName
                    else -> return null
                }
            }
            4 -> {
                when (guid) {
                    mStructures[0]?.guid -> return mFirstHomeName
                    mStructures[1]?.guid -> return mSecondHomeName
                    mStructures[2]?.guid -> return mThirdHomeName
                    mStructures[3]?.guid -> return mFourthHomeName
                    else -> return null
                }
            }
            else -> return null
        }
    }


    /**
     * Listens on the model stream on the main thread. Each update ignores the emitted model and
     * rereads the service's model, rebuilds the window from startIndex, and then refreshes the
     * slots.
     */
    private fun subscribeToStructureMessages() {
        // Disposes the previous subscription, so the calls from onCreateView and onResume do not
        // stack.
        modelSubscription?.dispose()
        NoonModelService.getInstance()
                .noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onSubscribe(d: Disposable) {
                        // Stored here because subscribe with an Observer returns nothing. This
                        // handle is what onPause and the next subscribe dispose.
                        modelSubscription = d
                    }

                    override fun onNext(t: NoonModel) {
                        // The old size decides whether new slots need binding. A shrink skips
                        // rebinding, and handleStructures hides the slots that are no longer used.
                        val previousSize = mStructures.size
                        // Reset first so that a model with null leases leaves an empty window, and
                        // handleStructures then changes nothing.
                        mStructures = ArrayList(4)
                        if (NoonModelService.getInstance().model.leases != null) {
                            mModel = NoonModelService.getInstance().model
                            mStructures = mModel.leases.map { l -> l.structure }
                                    .filterIndexed { index, _ -> (index in (startIndex)..(startIndex + 3)) } as ArrayList<NoonStructure?>
                        }
                        // Names, backgrounds, rings and click listeners are bound only in
                        // setupClickListeners. This update rebinds them when the slot count grows,
                        // and otherwise refreshes only lights, vacation state, icons and the
                        // hiding of unused slots.
                        if (mStructures.size > previousSize) setupClickListeners()
                        // Runs on every update, including updates where the window did not change.
                        handleStructures()
                    }

                    // After completion no further updates arrive until onResume subscribes again.
                    override fun onComplete() {
                        Logger.i(TAG, "onComplete: subscribeModelObserver()")
                    }

                    override fun onError(e: Throwable) {
                        // An error ends the Rx stream, so updates stop until the next subscribe in
                        // onResume.
                        Logger.e(TAG, "onError: ${e?.message}")
                    }
                })
    }

    /**
     * Refreshes lights, vacation styling and the icon for each filled slot, and hides every slot
     * view beyond the window's size. It never makes slots visible again; setupStructure does that
     * for icons, names and backgrounds when the window grows.
     */
    private fun handleStructures() {
        when (mStructures.size) {
            1 -> {
                // Each entry goes to the first slot with an equal guid, so two entries that share
                // a guid both update that slot.
                for (structure in mStructures) {
                    when (structure?.guid) {
                        mStructures[0]?.guid -> checkLightsOn(structure, mFirstHome)
                    }
                }
                mSecondHome?.visibility = View.INVISIBLE
                mSecondHomeBG?.visibility = View.INVISIBLE
                mSecondHomeName?.visibility = View.INVISIBLE
                mRingTwo?.visibility = View.INVISIBLE

                mThirdHome?.visibility = View.INVISIBLE
                mThirdHomeBG?.visibility = View.INVISIBLE
                mThirdHomeName?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE

                mFourthHome?.visibility = View.INVISIBLE
                mFourthHomeBG?.visibility = View.INVISIBLE
                mFourthHomeName?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            2 -> {
                for (structure in mStructures) {
                    when (structure?.guid) {
                        mStructures[0]?.guid -> {
                            checkLightsOn(structure, mFirstHome)
                        }
                        mStructures[1]?.guid -> {
                            checkLightsOn(structure, mSecondHome)
                        }
                    }
                }
                mThirdHome?.visibility = View.INVISIBLE
                mThirdHomeBG?.visibility = View.INVISIBLE
                mThirdHomeName?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE

                mFourthHome?.visibility = View.INVISIBLE
                mFourthHomeBG?.visibility = View.INVISIBLE
                mFourthHomeName?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            3 -> {
                for (structure in mStructures) {

                    when (structure?.guid) {
                        mStructures[0]?.guid -> {
                            checkLightsOn(structure, mFirstHome)
                        }
                        mStructures[1]?.guid -> {
                            checkLightsOn(structure, mSecondHome)
                        }
                        mStructures[2]?.guid -> {
                            checkLightsOn(structure, mThirdHome)
                        }
                    }
                }

                mFourthHome?.visibility = View.INVISIBLE
                mFourthHomeBG?.visibility = View.INVISIBLE
                mFourthHomeName?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            // A full window leaves every slot visible.
            4 -> {
                for (structure in mStructures) {
                    when (structure?.guid) {
                        mStructures[0]?.guid -> {
                            checkLightsOn(structure, mFirstHome)
                        }
                        mStructures[1]?.guid -> {
                            checkLightsOn(structure, mSecondHome)
                        }
                        mStructures[2]?.guid -> {
                            checkLightsOn(structure, mThirdHome)
                        }
                        mStructures[3]?.guid -> {
                            checkLightsOn(structure, mFourthHome)
                        }
                    }
                }
            }
        }
    }

    /**
     * Outside the structures grid, a structure with vacation mode on gets vacation styling and its
     * selected state is left as it was. Otherwise vacation styling is cleared and selected mirrors
     * the lights. The image is reloaded only when the icon key has changed.
     */
    private fun checkLightsOn(structure: NoonStructure?, icon: HomeButton?) {
        val lightsOn = areLightsOn(structure)
        val vacationEnabled = currentViewState != STRUCTURES_GRID_STATE
                && structure?.vacationMode?.enabled == true
        if (vacationEnabled) {
            icon?.setVacation(true)
        } else {
            icon?.setVacation(false)
            // isSelected is written only when it differs, so an unchanged model emission leaves
            // the selection state untouched.
            if (icon?.isSelected != lightsOn)
                icon?.isSelected = lightsOn
        }

        if (icon?.icon != structure?.icon) {
            icon?.setImageResource(getIcon(structure))
            icon?.icon = structure?.icon ?: "default"
        }
    }

    /**
     * Hides every ring except the current structure's, and returns without change when there is no
     * current structure. It never makes the current ring visible.
     */
    private fun updateStructureRings() {
        val currentStructureGuid = NoonModelService.getInstance().getCurrentStructure()?.guid ?: return
        // indexOfFirst gives -1 when the current structure is outside this window; that falls into
        // the else branch, which hides all four rings.
        val i = mStructures.indexOfFirst { it?.guid == currentStructureGuid }

        when (i) {
            0 -> {
                mRingTwo?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            1 -> {
                mRingOne?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            2 -> {
                mRingOne?.visibility = View.INVISIBLE
                mRingTwo?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
            3 -> {
                mRingOne?.visibility = View.INVISIBLE
                mRingTwo?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE
            }
            else -> {
                mRingOne?.visibility = View.INVISIBLE
                mRingTwo?.visibility = View.INVISIBLE
                mRingThree?.visibility = View.INVISIBLE
                mRingFour?.visibility = View.INVISIBLE
            }
        }
    }
}
