/*
 * Declares the view fields and view-model slot for the activity_ota layout, leaving the binding
 * logic to a concrete subclass. The static inflate and bind methods create or look up an instance
 * for that layout. Each overload without a component argument delegates to its sibling with the
 * default data binding component.
 */
package co.evbedex.alaska.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ActivityOtaBinding extends ViewDataBinding {
    @NonNull
    public final androidx.cardview.widget.CardView cardView;
    @NonNull
    public final co.evbedex.alaska.home.NoonPageIndicator indicator;
    @NonNull
    public final Button nextButton;
    @NonNull
    public final androidx.viewpager.widget.ViewPager pager;
    @NonNull
    public final TextView setupNewRoom;
    @NonNull
    public final View toolbar;
    /**
     * Held here so getViewModel can return it; it is replaced through setViewModel, which the
     * subclass implements to schedule a rebind.
     */
    @Bindable
    protected co.evbedex.alaska.oobe.viewmodels.OtaViewModel mViewModel;
    protected ActivityOtaBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , androidx.cardview.widget.CardView cardView
        , co.evbedex.alaska.home.NoonPageIndicator indicator
        , Button nextButton
        , androidx.viewpager.widget.ViewPager pager
        , TextView setupNewRoom
        , View toolbar
    ) {
        // The local field count tells the base class how many observable values this binding may
        // watch.
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.indicator = indicator;
        this.nextButton = nextButton;
        this.pager = pager;
        this.setupNewRoom = setupNewRoom;
        this.toolbar = toolbar;
    }
    public abstract void setViewModel(@Nullable co.evbedex.alaska.oobe.viewmodels.OtaViewModel viewModel);
    @Nullable
    public co.evbedex.alaska.oobe.viewmodels.OtaViewModel getViewModel() {
        return mViewModel;
    }
    @NonNull
    public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable androidx.databinding.DataBindingComponent component) {
        return DataBindingUtil.<ActivityOtaBinding>inflate(inflater, co.evbedex.alaska.R.layout.activity_ota, root, attachToRoot, component);
    }
    @NonNull
    public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityOtaBinding inflate(@NonNull LayoutInflater inflater, @Nullable androidx.databinding.DataBindingComponent component) {
        return DataBindingUtil.<ActivityOtaBinding>inflate(inflater, co.evbedex.alaska.R.layout.activity_ota, null, false, component);
    }
    /**
     * Looks up or creates the binding for a view that was inflated from activity_ota, using the
     * default component, and casts the result to this type.
     */
    public static ActivityOtaBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    public static ActivityOtaBinding bind(@NonNull View view, @Nullable androidx.databinding.DataBindingComponent component) {
        return (ActivityOtaBinding)bind(component, view, co.evbedex.alaska.R.layout.activity_ota);
    }
}
