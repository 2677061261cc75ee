/*
 * Gives typed access to the activity_add_devices_to_room layout and to the
 * AddDevicesToRoomViewModel it holds. The static inflate overloads build the view tree through
 * DataBindingUtil and return the binding tied to it, while the bind overloads wrap a view tree
 * that already exists. Overloads without a DataBindingComponent pass DataBindingUtil's default
 * component. The concrete subclass supplies setViewModel, which stores the model that getViewModel
 * reads back.
 */
package co.evbedex.alaska.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.viewmodels.AddDevicesToRoomViewModel;

public abstract class ActivityAddDevicesToRoomBinding extends ViewDataBinding {
  @Bindable
  protected AddDevicesToRoomViewModel mViewModel;

  protected ActivityAddDevicesToRoomBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static ActivityAddDevicesToRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with the default component, so both paths inflate the
    // same layout.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityAddDevicesToRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<ActivityAddDevicesToRoomBinding>inflate(inflater, R.layout.activity_add_devices_to_room, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAddDevicesToRoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityAddDevicesToRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Uses a null parent and attachToRoot false, so the returned root has no parent and the caller
    // must place it, for example with setContentView.
    return DataBindingUtil.<ActivityAddDevicesToRoomBinding>inflate(inflater, R.layout.activity_add_devices_to_room, null, false, component);
  }

  public static ActivityAddDevicesToRoomBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityAddDevicesToRoomBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast only holds for a view tree that was inflated from activity_add_devices_to_room.
    return (ActivityAddDevicesToRoomBinding)bind(component, view, R.layout.activity_add_devices_to_room);
  }

  @Nullable
  public AddDevicesToRoomViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Abstract, so the concrete binding decides what storing a new model triggers.
   */
  public abstract void setViewModel(@Nullable AddDevicesToRoomViewModel viewModel);
}
