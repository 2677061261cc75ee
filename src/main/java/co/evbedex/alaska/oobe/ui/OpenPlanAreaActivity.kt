/*
 * Lets the user pick or name an area inside the current setup room, then creates a subspace for it
 * and moves on to adding devices. onCreate builds the view model from the shared SetupModel's
 * current room and adding-director flag, binds the layout to it, and puts the view model's adapter
 * in the area list. The view model calls back through Outputs to start subspace creation, open a
 * custom-name dialog or enable the next button. Creation reports success or failure through two
 * lambdas whose UI work is posted with runOnUiThread.
 */
package co.evbedex.alaska.oobe.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.evbedex.alaska.R
import co.evbedex.alaska.databinding.ActivityOpenPlanAreaBinding
import co.evbedex.alaska.mvvm.BaseViewModelActivity
import co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel
import co.evbedex.alaska.oobemodel.Room
import co.evbedex.alaska.oobemodel.SetupModel
import co.evbedex.alaska.utils.DialogUtils
import co.evbedex.alaska.utils.SubspaceUtils

class OpenPlanAreaActivity : BaseViewModelActivity<OpenPlanAreaViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        subscribeToViperMsg()

        // Must run before the layout is bound, since binding.viewModel and the list adapter both
        // read viewModel.
        setupViewModel()

        val binding = DataBindingUtil.setContentView<ActivityOpenPlanAreaBinding>(this, R.layout.activity_open_plan_area)
        binding.viewModel = viewModel
        findViewById<RecyclerView>(R.id.areaNameList).adapter = viewModel.adapter
        findViewById<RecyclerView>(R.id.areaNameList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    private fun setupViewModel() {
        val currentRoomUuid = SetupModel.getInstance().currentRoom.uuid
        val isAddingDirector = SetupModel.getInstance().isAddingDirector
        // The room uuid and director flag are read once here, so later SetupModel changes don't
        // reach this view model.
        viewModel = OpenPlanAreaViewModel(currentRoomUuid, isAddingDirector)

        viewModel.inputs = object : OpenPlanAreaViewModel.Inputs {
            override fun getPossibleAreaList(): MutableList<Room> {
                return Room.getPossibleAreas(applicationContext)
            }

            override fun getContext(): Context {
                return applicationContext
            }
        }

        viewModel.outputs = object : OpenPlanAreaViewModel.Outputs {
            override fun onStartAddDeviceToRoom(areaName: String) {
                createSubspaceAndProceed(areaName)
            }
            override fun onAddCustomNamedArea() = showCustomAreaNameDialog()

            override fun enableNextButton() {
                findViewById<Button>(R.id.nextButton).isEnabled = true
                findViewById<Button>(R.id.nextButton).alpha = 1f
            }
        }

        // Called only after inputs and outputs are assigned, so adapter setup can reach both.
        viewModel.setupAreaListAdapter()
    }

    internal fun startAddDevicesToRoomActivity() {
        startActivity(Intent(this@OpenPlanAreaActivity,
                AddDevicesToRoomActivity::class.java))
    }

    private fun showCustomAreaNameDialog() {
        DialogUtils.showTextEntryDialog(this,
                R.string.add_area,
                R.string.hint_custom_area_name,
                DialogUtils.OnTextEntryCompleteListener { areaName ->
                    if (areaName.isEmpty()) {
                        // An empty name shows a toast and creates nothing; a name of only spaces
                        // is not empty and goes on to creation.
                        Toast.makeText(applicationContext,
                                R.string.invalid_room_name,
                                Toast.LENGTH_SHORT).show()
                    } else {
                        createSubspaceAndProceed(areaName)
                    }
                }
        )
    }

    private fun createSubspaceAndProceed(areaName: String) {
        val progressDialog = DialogUtils.showProgressDialog(this, R.string.openplan_updating_space)
        // The subspace type comes from looking up the area by its name, for both listed and custom
        // names.
        val type = SubspaceUtils.Area.getArea(this, areaName).type
        viewModel.createSubspaceIfNotExist(areaName, type,
                {
                    // Both callbacks touch views and the dialog, so they run on the UI thread; the
                    // progress dialog is dismissed on either path.
                    runOnUiThread {
                        progressDialog.dismiss()
                        startAddDevicesToRoomActivity()
                    }
                },
                {
                    runOnUiThread {
                        progressDialog.dismiss()
                        // On failure the user stays on this screen with the area still unchosen.
                        DialogUtils.showServiceErrorDialog(this)
                    }
                }
        )
    }

}
