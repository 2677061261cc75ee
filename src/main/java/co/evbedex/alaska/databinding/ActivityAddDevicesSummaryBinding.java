/*
 * Abstract data-binding base for the add-devices-summary layout. It exposes the layout's bound
 * views as public final fields and keeps the bindable view model for subclasses. Its static
 * inflate and bind factories all go through DataBindingUtil or ViewDataBinding, and they use the
 * default binding component unless a caller passes one. The concrete subclass fills the view
 * fields and implements setViewModel.
 */
package co.evbedex.alaska.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.viewmodels.AddDevicesSummaryViewModel;

public abstract class ActivityAddDevicesSummaryBinding extends ViewDataBinding {
  @NonNull
  public final Button addButton;

  @NonNull
  public final LinearLayout deviceCount;

  @NonNull
  public final Button doneAddingSwitchesButton;

  @NonNull
  public final TextView elvisCount;

  @NonNull
  public final AppCompatTextView header;

  @NonNull
  public final TextView sativaCount;

  @NonNull
  public final ImageView switchImage;

  /**
   * Written only by the subclass's setViewModel; until then it is null, and getViewModel returns
   * null.
   */
  @Bindable
  protected AddDevicesSummaryViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable slots the base class tracks; the concrete binding
   * passes 2, one for each observable count field.
   */
  protected ActivityAddDevicesSummaryBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Button addButton, LinearLayout deviceCount,
      Button doneAddingSwitchesButton, TextView elvisCount, AppCompatTextView header,
      TextView sativaCount, ImageView switchImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addButton = addButton;
    this.deviceCount = deviceCount;
    this.doneAddingSwitchesButton = doneAddingSwitchesButton;
    this.elvisCount = elvisCount;
    this.header = header;
    this.sativaCount = sativaCount;
    this.switchImage = switchImage;
  }

  public abstract void setViewModel(@Nullable AddDevicesSummaryViewModel viewModel);

  @Nullable
  public AddDevicesSummaryViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityAddDevicesSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated layout to root; when false, root only supplies layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityAddDevicesSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<ActivityAddDevicesSummaryBinding>inflate(inflater, R.layout.activity_add_devices_summary, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAddDevicesSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityAddDevicesSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent and without attaching, so the caller must add the root view itself.
    return DataBindingUtil.<ActivityAddDevicesSummaryBinding>inflate(inflater, R.layout.activity_add_devices_summary, null, false, component);
  }

  public static ActivityAddDevicesSummaryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityAddDevicesSummaryBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // Resolves through the registered mappers, which reject a view whose tag is not
    // "layout/activity_add_devices_summary_0", then casts the result to this type.
    return (ActivityAddDevicesSummaryBinding)bind(component, view, R.layout.activity_add_devices_summary);
  }
}
