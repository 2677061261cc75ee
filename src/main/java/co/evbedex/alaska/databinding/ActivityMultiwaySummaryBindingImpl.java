/*
 * Turns MultiwaySummaryViewModel state into the multiway summary screen: the header text, which
 * switch images and connector lines show, and whether the done button appears. setViewModel stores
 * the model, sets dirty bit 0x1 and requests a rebind. executeBindings then reads three values
 * from the model, derives visibilities, a string and drawables, and pushes them to the views.
 * Click listeners are attached only when bit 0x2 from invalidateAll is set. Each listener calls
 * back into _internalCallbackOnClick with its own source id, which forwards the click to whichever
 * model is current.
 */
package co.evbedex.alaska.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import co.evbedex.alaska.R;

public class ActivityMultiwaySummaryBindingImpl extends ActivityMultiwaySummaryBinding implements co.evbedex.alaska.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // These views have ids but no expressions. They get slots 11 to 15, after the bound views
        // in slots 0 to 10.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.guideline_center_vertical, 11);
        sViewsWithIds.put(R.id.guideline_center_horizontal, 12);
        sViewsWithIds.put(R.id.line_horizontal_left, 13);
        sViewsWithIds.put(R.id.switch2, 14);
        sViewsWithIds.put(R.id.guideline3, 15);
    }
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;

    public ActivityMultiwaySummaryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 is the size of the bindings array: slots 0 to 10 hold the tagged views and slots 11
        // to 15 the id-only views listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private ActivityMultiwaySummaryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes zero observed local fields; onFieldChange returns false to match. Each cast must
        // match the view stored in that slot, or construction throws ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[10]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (androidx.constraintlayout.widget.Guideline) bindings[12]
            , (androidx.constraintlayout.widget.Guideline) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (android.view.View) bindings[13]
            , (android.view.View) bindings[2]
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[5]
            , (android.view.View) bindings[4]
            , (android.widget.ImageView) bindings[7]
            , (android.view.View) bindings[6]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.Button) bindings[8]
            );
        // Only the tagged views have their tags cleared. The guidelines, the left line and
        // switch2, which are found by id, are left alone.
        this.doneButton.setTag(null);
        this.header.setTag(null);
        this.lineHorizontalRight.setTag(null);
        this.noButton.setTag(null);
        this.switch1.setTag(null);
        this.switch3.setTag(null);
        this.switch3Line.setTag(null);
        this.switch4.setTag(null);
        this.switch4Line.setTag(null);
        this.topLevel.setTag(null);
        this.yesButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback6 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 3);
        // Source ids 3, 2 and 1 are later set on the done, no and yes buttons. They must stay in
        // step with the cases in _internalCallbackOnClick.
        mCallback5 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 2);
        mCallback4 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 1);
        // Invalidating last, after all fields and listeners exist, lets the first executeBindings
        // apply every value and attach the listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 alone triggers listener attachment, and it also passes the 0x3 mask. The
            // first pass therefore applies values even with no model: count 0 and both flags false
            // give a GONE done button, the plain header, the extension image on switch1, and
            // INVISIBLE switch3, switch4 and lines.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 1 is viewModel. Other ids return false and change nothing.
        if (1 == variableId) {
            setViewModel((co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 passes the 0x3 mask but not the 0x2 test. A later model swap therefore
            // reapplies the values without attaching the listeners again.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of property id 1 on this binding before scheduling the view update.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and cleared together under the lock, so a setViewModel that runs
            // during this pass marks a fresh bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the field once, so the whole pass uses one model even if it is replaced meanwhile.
        co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel viewModel = mViewModel;
        boolean viewModelHasMaxNumberOfDevicesInMulitway = false;
        java.lang.String viewModelHasMaxNumberOfDevicesInMulitwayMultiwayHeaderMaxSwitchesMultiwayHeader = null;
        boolean viewModelMultiwayHasSativa = false;
        android.graphics.drawable.Drawable viewModelMultiwayHasSativaSwitch1DrawableAddDeviceSummaryDirectorSwitch1DrawableAddDeviceSummaryExtension = null;
        boolean viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3 = false;
        android.graphics.drawable.Drawable viewModelHasMaxNumberOfDevicesInMulitwaySwitch4DrawableAddDeviceExtensionSuccessSwitch4DrawableMultiwaySummaryExtensionPlaceholder = null;
        int viewModelHasMaxNumberOfDevicesInMulitwayVISIBLEGONE = 0;
        android.graphics.drawable.Drawable viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3Switch3DrawableAddDeviceExtensionSuccessSwitch3DrawableMultiwaySummaryExtensionPlaceholder = null;
        int viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3VISIBLEInvisible = 0;
        int viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2VISIBLEInvisible = 0;
        boolean viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2 = false;
        int viewModelGetNumberOfDevicesInMultiway = 0;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null model the defaults stay in place: a count of 0 and both booleans
                // false.
                if (viewModel != null) {
                    // read viewModel.getNumberOfDevicesInMultiway()
                    viewModelGetNumberOfDevicesInMultiway = viewModel.getGetNumberOfDevicesInMultiway();
                    // read viewModel.multiwayHasSativa
                    viewModelMultiwayHasSativa = viewModel.getMultiwayHasSativa();
                    // read viewModel.hasMaxNumberOfDevicesInMulitway
                    viewModelHasMaxNumberOfDevicesInMulitway = viewModel.getHasMaxNumberOfDevicesInMulitway();
                }


                // These higher bits record which branch each choice takes. The assignments further
                // down choose their values directly from the booleans, not from these bits.
                if((dirtyFlags & 0x3L) != 0) {
                    if(viewModelHasMaxNumberOfDevicesInMulitway) {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x4000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(viewModelMultiwayHasSativa) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                // read viewModel.getNumberOfDevicesInMultiway() >= 3
                viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3 = viewModelGetNumberOfDevicesInMultiway >= 3;
                // read viewModel.getNumberOfDevicesInMultiway() >= 2
                viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2 = viewModelGetNumberOfDevicesInMultiway >= 2;
            // For example, with 2 devices the >= 2 test is true and the >= 3 test false. switch3
            // and its line become VISIBLE with the placeholder image, while switch4, its line and
            // the right line stay INVISIBLE.
            if((dirtyFlags & 0x3L) != 0) {
                if(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x10L;
                }
            }
            if ((dirtyFlags & 0x3L) != 0) {

                    // GONE removes the done button from the layout. The switches and lines use
                    // INVISIBLE, so they keep their space and the diagram does not shift.
                    viewModelHasMaxNumberOfDevicesInMulitwayVISIBLEGONE = viewModelHasMaxNumberOfDevicesInMulitway ? android.view.View.VISIBLE : android.view.View.GONE;
                    // The string is loaded through the header view's resources each time this
                    // block runs.
                    viewModelHasMaxNumberOfDevicesInMulitwayMultiwayHeaderMaxSwitchesMultiwayHeader = viewModelHasMaxNumberOfDevicesInMulitway ? header.getResources().getString(R.string.multiway_header_max_switches) : header.getResources().getString(R.string.multiway_header);
                    viewModelMultiwayHasSativaSwitch1DrawableAddDeviceSummaryDirectorSwitch1DrawableAddDeviceSummaryExtension = viewModelMultiwayHasSativa ? getDrawableFromResource(this.switch1, R.drawable.add_device_summary_director) : getDrawableFromResource(this.switch1, R.drawable.add_device_summary_extension);
                    // switch4's image depends on the maximum flag, but its visibility depends on
                    // the >= 3 test. With 3 devices below the maximum it is visible with the
                    // placeholder image.
                    viewModelHasMaxNumberOfDevicesInMulitwaySwitch4DrawableAddDeviceExtensionSuccessSwitch4DrawableMultiwaySummaryExtensionPlaceholder = viewModelHasMaxNumberOfDevicesInMulitway ? getDrawableFromResource(this.switch4, R.drawable.add_device_extension_success) : getDrawableFromResource(this.switch4, R.drawable.multiway_summary_extension_placeholder);
                    // switch3 shows the success image from three devices up. At exactly two it is
                    // visible but shows the placeholder.
                    viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3Switch3DrawableAddDeviceExtensionSuccessSwitch3DrawableMultiwaySummaryExtensionPlaceholder = viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3 ? getDrawableFromResource(this.switch3, R.drawable.add_device_extension_success) : getDrawableFromResource(this.switch3, R.drawable.multiway_summary_extension_placeholder);
                    viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2VISIBLEInvisible = viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2 ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
                    viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3VISIBLEInvisible = viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3 ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Every value computed above is applied together, so the views never mix the old and
            // new model state.
            this.doneButton.setVisibility(viewModelHasMaxNumberOfDevicesInMulitwayVISIBLEGONE);
            TextViewBindingAdapter.setText(this.header, viewModelHasMaxNumberOfDevicesInMulitwayMultiwayHeaderMaxSwitchesMultiwayHeader);
            this.lineHorizontalRight.setVisibility(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3VISIBLEInvisible);
            ImageViewBindingAdapter.setImageDrawable(this.switch1, viewModelMultiwayHasSativaSwitch1DrawableAddDeviceSummaryDirectorSwitch1DrawableAddDeviceSummaryExtension);
            this.switch3.setVisibility(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2VISIBLEInvisible);
            ImageViewBindingAdapter.setImageDrawable(this.switch3, viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3Switch3DrawableAddDeviceExtensionSuccessSwitch3DrawableMultiwaySummaryExtensionPlaceholder);
            this.switch3Line.setVisibility(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual2VISIBLEInvisible);
            ImageViewBindingAdapter.setImageDrawable(this.switch4, viewModelHasMaxNumberOfDevicesInMulitwaySwitch4DrawableAddDeviceExtensionSuccessSwitch4DrawableMultiwaySummaryExtensionPlaceholder);
            this.switch4.setVisibility(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3VISIBLEInvisible);
            this.switch4Line.setVisibility(viewModelGetNumberOfDevicesInMultiwayGreaterThanEqual3VISIBLEInvisible);
        }
        // Only the full-refresh bit from invalidateAll reaches this block, so the three listeners
        // are set once per invalidation.
        if ((dirtyFlags & 0x2L) != 0) {

            this.doneButton.setOnClickListener(mCallback6);
            this.noButton.setOnClickListener(mCallback5);
            this.yesButton.setOnClickListener(mCallback4);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg) {
        switch(sourceId) {
            // Yes button: asks the current model to add another device. If there is no model, the
            // click is ignored.
            case 1: {
                // yes button
                co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onClickAddNewDevice();
                }
                break;
            }
            // The no and done buttons both finish the multiway setup through the same model call.
            case 2: {
                // no button
                co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel viewModel = mViewModel;
                if (viewModel != null) {
                    viewModel.onCompleteMultiwaySetup();
                }
                break;
            }
            case 3: {
                // done button
                co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel viewModel = mViewModel;
                // The model is read when the click happens, so the click goes to the model current
                // at that moment, not the one present when the listener was attached.
                if (viewModel != null) {
                    viewModel.onCompleteMultiwaySetup();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
