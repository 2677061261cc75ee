/*
 * Gives typed access to the activity_open_plan_area layout and to the OpenPlanAreaViewModel bound
 * to it. Its views are the area name list, the tab indicator, the title, the next button and two
 * relative layouts. They arrive already cast through the constructor from the concrete subclass
 * and are kept in final fields. The inflate overloads build the layout through DataBindingUtil and
 * the bind overloads wrap an existing view tree; both use the default component when none is
 * given. setViewModel is left to the subclass.
 */
package co.evbedex.alaska.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.viewmodels.OpenPlanAreaViewModel;
import co.evbedex.alaska.ui.TabIndicatorLayout;

public abstract class ActivityOpenPlanAreaBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView areaNameList;

  @NonNull
  public final RelativeLayout buttonCoordinator;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TabIndicatorLayout tabs;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final RelativeLayout topLevel;

  /**
   * Parameters come in alphabetical order of the field names. Each reference is stored once in a
   * final field and never replaced, so it stays valid for the life of this binding.
   */
  protected ActivityOpenPlanAreaBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, RecyclerView areaNameList, RelativeLayout buttonCoordinator,
      Button nextButton, TabIndicatorLayout tabs, AppCompatTextView title,
      RelativeLayout topLevel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.areaNameList = areaNameList;
    this.buttonCoordinator = buttonCoordinator;
    this.nextButton = nextButton;
    this.tabs = tabs;
    this.title = title;
    this.topLevel = topLevel;
  }

  /**
   * Null until setViewModel runs, and getViewModel returns it unchanged.
   */
  @Bindable
  protected OpenPlanAreaViewModel mViewModel;

  @Nullable
  public OpenPlanAreaViewModel getViewModel() {
    return mViewModel;
  }

  public abstract void setViewModel(@Nullable OpenPlanAreaViewModel openPlanAreaViewModel);

  @NonNull
  public static ActivityOpenPlanAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, so both overloads inflate the same layout.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityOpenPlanAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // With attachToRoot true the tree is added to root. With a null root nothing is attached.
    return DataBindingUtil.<ActivityOpenPlanAreaBinding>inflate(inflater, R.layout.activity_open_plan_area, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityOpenPlanAreaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityOpenPlanAreaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent and without attaching, so the caller places the returned root.
    return DataBindingUtil.<ActivityOpenPlanAreaBinding>inflate(inflater, R.layout.activity_open_plan_area, null, false, component);
  }

  public static ActivityOpenPlanAreaBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityOpenPlanAreaBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast only holds for a view tree that was inflated from activity_open_plan_area.
    return (ActivityOpenPlanAreaBinding)bind(component, view, R.layout.activity_open_plan_area);
  }
}
