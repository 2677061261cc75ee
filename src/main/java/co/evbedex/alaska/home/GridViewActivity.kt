package co.evbedex.alaska.home

import android.os.Handler
import androidx.fragment.app.FragmentManager
import co.evbedex.alaska.home.fragments.HomeControlFragment
import co.evbedex.alaska.home.fragments.LinesFragment
import co.evbedex.alaska.home.fragments.ScenesFragment
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Tag
import io.reactivex.disposables.Disposable

class GridViewActivity : SetupBaseActivity() {

    //region Variables
    //================================================
    private lateinit var fm: FragmentManager

    /**
     * Each fragment reference stays null until that fragment is created.
     */
    private var linesFrag: LinesFragment? = null

    private var scenesFrag: ScenesFragment? = null

    private var homeControlFrag: HomeControlFragment? = null

    private var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null

    private var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, as does fm.
     */
    private lateinit var mHandler: Handler

    /**
     * Both stay null until a subscription is made.
     */
    private var modelSubscription: Disposable? = null
    private var viperSubscription: Disposable? = null

    private var hasCheckedForIntroFlow = false
    private var hasDismissedTransferModal = false
    private var hasSentToInvitationsActivity = false

    private var mIsHomeControl: Boolean = false
    private var mIsHomeGrid: Boolean = false
    private var mIsLineView: Boolean = false
    private var mIsSceneView: Boolean = false
    /**
     * The only view flag that starts true; the other four start false.
     */
    private var mIsSpaceGrid: Boolean = true

    private var mainHomeY: Float = 0f
    private var mainHomeTargetX: Float = 0f
    private var mainHomeTargetY: Float = 0f

    private var mRemoveHomeFromSettings: Boolean = false

    private var mCurrentSpace: NoonSpace? = null

    private var mAccountSettingsDialog: AccountSettingsDialog? = null

    private var current: NoonStructure? = null

    private var mStructures: ArrayList<NoonStructure>? = null

    //endregion

    //region SaveState constants
    //================================================

    companion object {
        internal val TAG = Tag.make(GridViewActivity::class.java)

        private const val ACCOUNT_LAST_AUTHENTICATED = "ACCOUNT_LAST_AUTHENTICATED"
        private const val HOME_LOCATION_LAT = "HOME_LOCATION_LAT"
        private const val HOME_LOCATION_LON = "HOME_LOCATION_LON"
        /**
         * These keys differ from HOME_LOCATION_LAT and HOME_LOCATION_LON, so a value stored under
         * one pair is not found under the other.
         */
        private const val home_lat = "lat"
        private const val home_lon = "lon"

        // View states of the activity
        private const val SPACES_GRID_STATE = 1
        /**
         * View-state codes are distinct integers from 1 to 4, so a new state needs a value not
         * already used.
         */
        private const val STRUCTURES_GRID_STATE = 2
        private const val HOME_CONTROL_STATE = 3
        private const val SCENES_VIEW_STATE = 4
    }
    //endregion
}
