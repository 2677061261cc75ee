/*
 * Binds the activity_ota screen to an OtaViewModel: a header text and the next button's visibility
 * follow two observable fields of the view model, and the next button's clicks go to the view
 * model. Changes to those fields reach onFieldChange through registrations made in
 * executeBindings, set a bit in mDirtyFlags and trigger a rebind. executeBindings then re-reads
 * only the fields whose own bits, or the view-model or full-refresh bits, are set. The bits are
 * 0x1 header text, 0x2 button visibility, 0x4 view model replaced and 0x8 full refresh.
 */
package co.evbedex.alaska.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.evbedex.alaska.R;

public class ActivityOtaBindingImpl extends ActivityOtaBinding implements co.evbedex.alaska.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 4 to 8 hold views with ids but no expressions, after the tagged views in slots 0
        // to 3; mapBindings below sizes the array at 9.
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.cardView, 5);
        sViewsWithIds.put(co.evbedex.alaska.R.id.pager, 6);
        sViewsWithIds.put(co.evbedex.alaska.R.id.indicator, 7);
        sViewsWithIds.put(co.evbedex.alaska.R.id.setupNewRoom, 8);
    }
    private long mDirtyFlags = 0xffffffffffffffffL;
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public ActivityOtaBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ActivityOtaBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: slot 0 watches viewModel.headerText and slot 1 watches
        // viewModel.nextButtonVisibility, matching the cases in onFieldChange.
        super(bindingComponent, root, 2
            , (androidx.cardview.widget.CardView) bindings[5]
            , (co.evbedex.alaska.home.NoonPageIndicator) bindings[7]
            , (android.widget.Button) bindings[3]
            , (androidx.viewpager.widget.ViewPager) bindings[6]
            , (android.widget.TextView) bindings[8]
            , (android.view.View) bindings[4]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.nextButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new co.evbedex.alaska.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only 0x8 is enough for a full pass, because 0x8 falls inside both the
                // 0xd and 0xe masks and also attaches the click listener.
                mDirtyFlags = 0x8L;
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
        // variable id of viewModel
        if (1 == variableId) {
            setViewModel((co.evbedex.alaska.oobe.viewmodels.OtaViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable co.evbedex.alaska.oobe.viewmodels.OtaViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 lies in both masks, so a new view model makes the next pass fetch both
            // observable fields again and move the registrations to them.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // localFieldId is the slot given to updateRegistration; the casts rely on slot 0
                // holding the header field and slot 1 the visibility field.
                return onChangeViewModelHeaderText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelNextButtonVisibility((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelHeaderText(androidx.databinding.ObservableField<java.lang.String> ViewModelHeaderText, int fieldId) {
        // field id 0 stands for any change
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            // Returning true tells the base class this change needs a rebind.
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelNextButtonVisibility(androidx.databinding.ObservableField<java.lang.Integer> ViewModelNextButtonVisibility, int fieldId) {
        // As in the header handler, only a whole-value change (field id 0) sets bit 0x2.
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
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are copied and cleared under the lock, so a change during this pass leaves
            // fresh bits for another pass.
            mDirtyFlags = 0;
        }
        java.lang.String viewModelHeaderTextGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelHeaderText = null;
        co.evbedex.alaska.oobe.viewmodels.OtaViewModel viewModel = mViewModel;
        java.lang.Integer viewModelNextButtonVisibilityGet = null;
        int viewModelNextButtonVisibilityGetSafeUnbox = 0;
        androidx.databinding.ObservableField<java.lang.Integer> viewModelNextButtonVisibility = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // Mask 0xd is 0x1, 0x4 and 0x8, meaning a header change, a new view model or a full
            // refresh; a visibility-only change (0x2) skips this block.
            if ((dirtyFlags & 0xdL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.headerText
                            viewModelHeaderText = viewModel.getHeaderText();
                        }
                        // Registers a listener on the field in slot 0, or drops the old
                        // registration when the field or view model is null, so later changes
                        // arrive in onFieldChange.
                        updateRegistration(0, viewModelHeaderText);


                        if (viewModelHeaderText != null) {
                            // read viewModel.headerText.get()
                            viewModelHeaderTextGet = viewModelHeaderText.get();
                        }
            }
            // Mask 0xe is 0x2, 0x4 and 0x8, so a header-only change (0x1) leaves the visibility
            // untouched.
            if ((dirtyFlags & 0xeL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.nextButtonVisibility
                            viewModelNextButtonVisibility = viewModel.getNextButtonVisibility();
                        }
                        updateRegistration(1, viewModelNextButtonVisibility);


                        if (viewModelNextButtonVisibility != null) {
                            // read viewModel.nextButtonVisibility.get()
                            viewModelNextButtonVisibilityGet = viewModelNextButtonVisibility.get();
                        }
                        // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.nextButtonVisibility.get())
                        viewModelNextButtonVisibilityGetSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(viewModelNextButtonVisibilityGet);
            }
        }

        if ((dirtyFlags & 0xdL) != 0) {

            // A null header value leaves the text view empty.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelHeaderTextGet);
        }
        if ((dirtyFlags & 0x8L) != 0) {

            // The listener is attached only on a full refresh, since it reads mViewModel when
            // clicked.
            this.nextButton.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            // Example: a change to nextButtonVisibility sets 0x2. Since 0x2 & 0xd is 0, the header
            // is not rewritten. Since 0x2 & 0xe is 2, the button takes the new visibility value.
            this.nextButton.setVisibility(viewModelNextButtonVisibilityGetSafeUnbox);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModel
        co.evbedex.alaska.oobe.viewmodels.OtaViewModel viewModel = mViewModel;



        // mViewModel is read once into a local so it cannot become null between the check and the
        // call; clicks with no view model are dropped.
        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {


            viewModel.onClickNextButton();
        }
    }
}
