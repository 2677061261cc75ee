/*
 * Concrete binding for the add-devices-summary layout. It collects the layout's views into an
 * indexed array and tracks pending work in a dirty-flag bitmask. executeBindings reads only the
 * view-model values whose bits are set, then pushes the counts, header text, switch image and
 * click listeners into the views. The view model's two observable count fields are registered
 * under local ids 0 and 1, so changing them sets bits 0x1 and 0x2. Setting the view model sets
 * 0x4, and invalidateAll sets 0x8. Clicks on the two buttons go through generated listeners with
 * source ids 1 and 2, which call the matching view-model method.
 */
package co.evbedex.alaska.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import co.evbedex.alaska.R;
import co.evbedex.alaska.generated.callback.OnClickListener;

public class ActivityAddDevicesSummaryBindingImpl extends ActivityAddDevicesSummaryBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.deviceCount, 7);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public ActivityAddDevicesSummaryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the size of the bindings array, covering indexes 0 through 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityAddDevicesSummaryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The constructor arguments come from the bindings array by index: 3 is the add button, 7
        // is deviceCount, 6 is the done button, 5 and 4 are the two count texts, 1 is the header
        // and 2 is the image.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[3]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.Button) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            );
        // Clears the tags that mapBindings read from these views, then setRootTag stores this
        // binding on the root view.
        this.addButton.setTag(null);
        this.doneAddingSwitchesButton.setTag(null);
        this.elvisCount.setTag(null);
        this.header.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.sativaCount.setTag(null);
        this.switchImage.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        mCallback1 = new OnClickListener(this, 1);
        // Schedules the first full binding pass, so listeners and all values are applied once the
        // views are built.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x8 is contained in every mask that executeBindings
                // tests (0xf, 0xd, 0xc, 0xe and 0x8), so one full pass refreshes every view and
                // attaches the listeners.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own flags are checked; any nonzero bit means a rebind is still
            // due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only variable id 1 (viewModel) is accepted; for any other id, nothing is set and false
        // is returned.
        boolean variableSet = true;
        // 1 is the binding id of viewModel
        if (1 == variableId) {
            setViewModel((co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 is in masks 0xd, 0xc and 0xe, so a new view model refreshes every value-driven
            // view. It is not in 0x8, so the click listeners stay as they are; they read
            // mViewModel only at click time.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids match the updateRegistration slots in executeBindings: 0 is the extension
        // count field and 1 is the director count field. Any other id is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelExtensionCountField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelDirectorCountField((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelExtensionCountField(androidx.databinding.ObservableField<java.lang.String> ViewModelExtensionCountField, int fieldId) {
        // 0 is the binding id of _all
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDirectorCountField(androidx.databinding.ObservableField<java.lang.String> ViewModelDirectorCountField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock, so a change that arrives during this pass
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.databinding.ObservableField<java.lang.String> viewModelExtensionCountField = null;
        boolean viewModelIsAddingDirector = false;
        androidx.databinding.ObservableField<java.lang.String> viewModelDirectorCountField = null;
        int viewModelHeaderStringRes = 0;
        android.graphics.drawable.Drawable drawableSwitchImageAndroidDrawableAddDeviceSummaryExtensionSwitchImageAndroidDrawableAddDeviceSummaryDirector = null;
        co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel viewModel = mViewModel;
        java.lang.String viewModelExtensionCountFieldViewModel1 = null;
        java.lang.String viewModelDirectorCountFieldViewModel = null;

        if ((dirtyFlags & 0xfL) != 0) {
                // 0xd is bits 0, 2 and 3. For example, a change to the extension field alone (0x1)
                // gives 0x1 & 0xd = 1 and re-reads only that text, while a director-only change
                // (0x2) skips this block.
                if ((dirtyFlags & 0xdL) != 0) {
                        if (viewModel != null) {
                            // read viewModel.extensionCountField
                            viewModelExtensionCountField = viewModel.getExtensionCountField();
                        }
                        // Called even when the field is null, so slot 0 always follows the current
                        // view model's field and drops the old one.
                        updateRegistration(0, viewModelExtensionCountField);


                        if (viewModelExtensionCountField != null) {
                            // read viewModel.extensionCountField.get()
                            viewModelExtensionCountFieldViewModel1 = viewModelExtensionCountField.get();
                        }
                }
                // 0xc is bits 2 and 3: the header and the image depend only on the view model
                // itself, not on either count field.
                if ((dirtyFlags & 0xcL) != 0) {



                        if (viewModel != null) {
                            // read viewModel.isAddingDirector()
                            viewModelIsAddingDirector = viewModel.isAddingDirector();
                            // read viewModel.headerStringRes
                            viewModelHeaderStringRes = viewModel.getHeaderStringRes();
                        }
                    // Records which drawable branch was chosen in bits 4 and 5 of the local copy,
                    // as listed in the flag mapping.
                    if((dirtyFlags & 0xcL) != 0) {
                        if(viewModelIsAddingDirector) {
                                dirtyFlags |= 0x20L;
                        }
                        else {
                                dirtyFlags |= 0x10L;
                        }
                    }


                        // read viewModelIsAddingDirector ? @drawable/add_device_summary_director : @drawable/add_device_summary_extension
                        drawableSwitchImageAndroidDrawableAddDeviceSummaryExtensionSwitchImageAndroidDrawableAddDeviceSummaryDirector = viewModelIsAddingDirector ? getDrawableFromResource(switchImage, R.drawable.add_device_summary_director) : getDrawableFromResource(switchImage, R.drawable.add_device_summary_extension);
                }
                // 0xe is bits 1, 2 and 3: director field changes, view model changes, and full
                // invalidation.
                if ((dirtyFlags & 0xeL) != 0) {
                        if (viewModel != null) {
                            // read viewModel.directorCountField
                            viewModelDirectorCountField = viewModel.getDirectorCountField();
                        }
                        updateRegistration(1, viewModelDirectorCountField);


                        // When the field or the view model is null, the text stays null and the
                        // count view is given null.
                        if (viewModelDirectorCountField != null) {
                            // read viewModel.directorCountField.get()
                            viewModelDirectorCountFieldViewModel = viewModelDirectorCountField.get();
                        }
                }
        }
        // Listeners are attached only on a full invalidate, since they do not depend on any
        // view-model value.
        if ((dirtyFlags & 0x8L) != 0) {

            this.addButton.setOnClickListener(mCallback1);
            this.doneAddingSwitchesButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.elvisCount, viewModelExtensionCountFieldViewModel1);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            this.header.setText(viewModelHeaderStringRes);
            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.switchImage, drawableSwitchImageAndroidDrawableAddDeviceSummaryExtensionSwitchImageAndroidDrawableAddDeviceSummaryDirector);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sativaCount, viewModelDirectorCountFieldViewModel);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // The view model is copied into a local variable and null-checked, so a click that happens
        // while no view model is set does nothing.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel viewModel = mViewModel;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onClickAddSwitch();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel viewModel = mViewModel;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModel.onClickDoneAddingSwitch();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.extensionCountField
        flag 1 (0x2L): viewModel.directorCountField
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
        flag 4 (0x10L): viewModel.isAddingDirector() ? director drawable : extension drawable (false)
        flag 5 (0x20L): viewModel.isAddingDirector() ? director drawable : extension drawable (true)
    flag mapping end*/
}
