/*
 * Binds an open-plan area screen to an OpenPlanAreaViewModel, keeping the title text and two click
 * listeners in step with it. Setting the view model or invalidating sets bits in mDirtyFlags and
 * asks for a rebind. executeBindings later reads and clears those bits under the instance lock and
 * only touches views whose bits are set. Clicks from the floating action button and the next
 * button arrive through numbered callbacks in _internalCallbackOnClick, which forwards them to the
 * current view model if one is set.
 */
package co.evbedex.alaska.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evbedex.alaska.R;

public class ActivityOpenPlanAreaBindingImpl extends ActivityOpenPlanAreaBinding implements co.evbedex.alaska.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Views listed here have ids but no binding expression; they take slots 5 to 7 of the
        // bindings array, after the tagged views in slots 0 to 4.
        sViewsWithIds.put(R.id.areaNameList, 5);
        sViewsWithIds.put(co.evbedex.alaska.R.id.button_coordinator, 6);
        sViewsWithIds.put(co.evbedex.alaska.R.id.tabs, 7);
    }
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x2. Bit 0x1
     * means the view model changed and 0x2 means a full refresh.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final com.google.android.material.floatingactionbutton.FloatingActionButton mboundView3;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;

    public ActivityOpenPlanAreaBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills an 8-slot array, one slot per view index 0 to 7, which the private
        // constructor then casts into place.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityOpenPlanAreaBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are passed because no observable field of the view model is watched,
        // so onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.Button) bindings[4]
            , (co.evbedex.alaska.ui.TabIndicatorLayout) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            );
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        // Clearing the tags removes the markers used to locate these views while mapping, leaving
        // their tags free for other use.
        this.mboundView1.setTag(null);
        this.mboundView3 = (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[3];
        this.mboundView3.setTag(null);
        this.nextButton.setTag(null);
        this.title.setTag(null);
        this.topLevel.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 2);
        mCallback7 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 1);
        // Requests the first binding pass so the title and listeners are set before the screen is
        // shown.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending 0x1 bit is dropped; 0x2 alone still passes
                // the 0x3 test that refreshes the title.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit, including the all-ones start value, counts as a pending pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable id of viewModel
        if (1 == variableId) {
            setViewModel((co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Only bit 0x1 is added, so the next pass refreshes the title but does not reattach
            // the click listeners, which are under bit 0x2.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags inside the lock means a change arriving during this pass
        // sets fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelGetIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasSativaTitleContent = null;
        java.lang.String viewModelIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasElvisTitleContent = null;
        boolean viewModelIsAddingDirector = false;
        co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel viewModel = mViewModel;

        // Mask 0x3 covers both a new view model and a full refresh. With a null view model
        // isAddingDirector stays false, so the title falls back to
        // setup_select_open_plan_areas_elvis.
        if ((dirtyFlags & 0x3L) != 0) {



                if (viewModel != null) {
                    // read viewModel.isAddingDirector
                    viewModelIsAddingDirector = viewModel.isAddingDirector();
                }
            if((dirtyFlags & 0x3L) != 0) {
                if(viewModelIsAddingDirector) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
                // Only the string for the chosen branch is looked up; the other local stays null
                // and is never selected below.
                if(viewModelIsAddingDirector) {
                    // read isAddingDirector ? setup_select_open_plan_areas_sativa : setup_select_open_plan_areas_elvis
                    viewModelGetIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasSativaTitleContent = title.getResources().getString(co.evbedex.alaska.R.string.setup_select_open_plan_areas_sativa);
                }
                else {
                    // read isAddingDirector ? setup_select_open_plan_areas_sativa : setup_select_open_plan_areas_elvis
                    viewModelIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasElvisTitleContent = title.getResources().getString(co.evbedex.alaska.R.string.setup_select_open_plan_areas_elvis);
                }
        }

        if ((dirtyFlags & 0x2L) != 0) {

            // Listeners are attached only under bit 0x2 because they read mViewModel at click time
            // and need no update when the view model changes.
            this.mboundView3.setOnClickListener(mCallback7);
            this.nextButton.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Example: after setViewModel with isAddingDirector true, flags are 0x1. Since 0x1 &
            // 0x3 is nonzero, the title becomes setup_select_open_plan_areas_sativa. Since 0x1 &
            // 0x2 is zero, the listeners are left alone.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, viewModelIsAddingDirector ? viewModelGetIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasSativaTitleContent : viewModelIsAddingDirectorItTitleAreaViewTitleAndroidStringSetupSelectOpenPlanAreasElvisTitleContent);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Any source id other than 1 or 2 matches no case and the click is ignored.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel viewModel = mViewModel;



                // The view model is read once into a local, so a concurrent setViewModel cannot
                // null it between the check and the call; a click with no view model does nothing.
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onClickAddCustomNamedArea();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;
                // viewModel
                co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel viewModel = mViewModel;



                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModel.onClickNextButton();
                }
                break;
            }
        }
    }
}
