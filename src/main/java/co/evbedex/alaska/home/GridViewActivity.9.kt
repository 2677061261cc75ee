package co.evbedex.alaska.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.evbedex.alaska.R
import co.evbedex.alaska.home.fragments.SpacesFragmentPagerAdapter
import co.evbedex.alaska.home.fragments.StructuresFragmentStatePagerAdapter
import co.evbedex.alaska.kush.NoonModelService
import co.evbedex.alaska.model.NoonModel
import co.evbedex.alaska.model.NoonSpace
import co.evbedex.alaska.model.NoonStructure
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.Logger
import co.evbedex.alaska.utils.ModelUtils
import co.evbedex.alaska.utils.Tag
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class GridViewActivity :  SetupBaseActivity() {
    companion object {
        internal val TAG = Tag.make(GridViewActivity::class.java)
    }

    private var modelSubscription: Disposable? = null

    var spacesPagerAdapter: SpacesFragmentPagerAdapter? = null
    var structuresPagerAdapter: StructuresFragmentStatePagerAdapter? = null

    var current: NoonStructure? = null

    var mIsSpaceGrid = true
    private var mIsSceneView = false
    private var mIsLineView = false

    private fun subscribeToStructureMessages() {
        // Results are moved to the main thread because onNext writes to views and adapters.
        NoonModelService.instance.noonModelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<NoonModel> {
                    override fun onSubscribe(d: Disposable) {
                        // Kept so the model subscription can be disposed later.
                        modelSubscription = d
                    }

                    override fun onNext(noonModel: NoonModel) {
                        // current structure may have been removed or switched
                        var structureNameChanged = false
                        // The structure switches only when the current guid is missing from the
                        // new model and also differs from the service's current structure. When
                        // current is null, findStructure gets a null guid.
                        if (ModelUtils.findStructure(current?.guid,noonModel) == null &&
                                current?.guid != NoonModelService.instance.currentStructure?.guid) {
                            current = NoonModelService.instance.currentStructure

                            // "My Home" is shown when there is no current structure or it has no
                            // name.
                            findViewById<TextView>(R.id.structure_name).text = current?.name ?: "My Home"

                            if (findViewById<View>(R.id.settings_drawer).findViewById<TextView>(com.noonhome.alaska.R.id.home_name)
                                            .text != current?.name) {
                                findViewById<View>(R.id.settings_drawer).findViewById<TextView>(com.noonhome.alaska.R.id.home_name).text =
                                        current?.name ?: "My Home"

                            }

                            findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.home_icon)
                                    .setImageResource(getSettingsIcon(current?.icon))
                            structureNameChanged = true
                        }

                        // structure order may have changed
                        val structures = ArrayList<NoonStructure>()
                        for (lease in noonModel.leases) {
                            // Leases that are null or have no structure are skipped, so the
                            // adapter list can be shorter than the lease list.
                            val structure = lease?.structure ?: continue
                            structures.add(structure)
                            if (structure.guid == current?.guid) {
                                // Replaces current with the instance from this model, so the
                                // spaces read below come from the same emission.
                                current = structure

                                findViewById<View>(R.id.settings_drawer).findViewById<TextView>(com.noonhome.alaska.R.id.home_name).text =
                                        current?.name ?: "My Home"

                                findViewById<View>(R.id.settings_drawer).findViewById<ImageView>(com.noonhome.alaska.R.id.home_icon)
                                        .setImageResource(getSettingsIcon(current?.icon))
                            }
                        }
                        // The structure pager is refreshed only after a switch. The list is
                        // replaced when its size differs or any guid differs at the same index.
                        if (structureNameChanged) {
                            if (structuresPagerAdapter?.structures == null
                                    || structuresPagerAdapter!!.structures!!.size != structures.size) {
                                structuresPagerAdapter?.setStructures(structures)
                                structuresPagerAdapter?.notifyDataSetChanged()
                            } else {
                                for (i in structures.indices) {
                                    val structure = structures[i]
                                    try {
                                        if (structuresPagerAdapter?.structures?.get(i)?.guid != structure.guid) {
                                            structuresPagerAdapter?.setStructures(structures)
                                            structuresPagerAdapter?.notifyDataSetChanged()
                                        }
                                    } catch (e: IndexOutOfBoundsException) {
                                        structuresPagerAdapter?.setStructures(structures)
                                        structuresPagerAdapter?.notifyDataSetChanged()
                                    }

                                }
                            }
                        }

                        val spaces = ArrayList<NoonSpace>()
                        for (space in current?.spaces ?: emptyList<NoonSpace>()) {
                            spaces.add(space)
                        }

                        // Four spaces per page. Fewer than 4 spaces give one page, otherwise size
                        // / 4 + 1, e.g. 9 spaces give 3 pages.
                        val pageCount = if (spaces.size < 4 || spaces.size % 4 < 0)
                            1
                        else
                            spaces.size / 4 + 1

                        // space guid, icon or name may have changed
                        var spaceNameChanged = true
                        // Spaces are compared one by one only when the page count is unchanged.
                        // Any other case counts as a change.
                        if (spacesPagerAdapter == null || spacesPagerAdapter?.count != pageCount) {
                            spaceNameChanged = true
                        } else {
                            spaceNameChanged = false
                            // Iterates the adapter's old list. An index past the end of the new
                            // list throws and is treated as a change.
                            for (i in spacesPagerAdapter?.spaces?.indices ?: emptyList()) {
                                try {
                                    if (spacesPagerAdapter?.spaces?.get(i)?.guid != spaces[i].guid
                                            || spacesPagerAdapter?.spaces?.get(i)?.icon != spaces[i].icon
                                            || spacesPagerAdapter?.spaces?.get(i)?.name != spaces[i].name) {
                                        spaceNameChanged = true
                                    }
                                } catch (e: IndexOutOfBoundsException) {
                                    spaceNameChanged = true
                                }

                            }
                        }

                        if (spaceNameChanged) {
                            spacesPagerAdapter?.setSpaces(spaces)
                            // The adapter's current page is kept, or 0 when there is no adapter.
                            updatePageIndicator(spacesPagerAdapter?.currentPpage ?: 0,spacesPagerAdapter?.count)
                        }

                        // View modes are checked in this order. Scene and line views pass the
                        // spaces to handleSpaceMessage on every emission, not only when spaces
                        // changed.
                        if (mIsSpaceGrid) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                            }
                        } else if (mIsSceneView) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                            }
                            handleSpaceMessage(current?.spaces)
                        } else if (mIsLineView) {
                            if (spaceNameChanged) {
                                spacesPagerAdapter?.notifyDataSetChanged()
                                spacesPagerAdapter?.transitionCurrentSpaceWithoutAnimation()
                            }
                            handleSpaceMessage(current?.spaces)
                        }
                        else {
                            findViewById<OfflineStatus>(R.id.offline).hide()
                        }
                    }

                    // After onError this observer receives no further models. The error is only
                    // logged.
                    override fun onError(t: Throwable) {
                        Logger.e(TAG, "onError: ${t.message}")
                    }

                    override fun onComplete() {
                        Logger.i(TAG, "onComplete: subscribeModelObserver()")
                    }
                })
    }


}
