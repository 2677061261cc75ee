/*
 * Holds typed references to the views of the activity_multiway_summary layout and to the
 * MultiwaySummaryViewModel bound to it. The constructor receives every view already cast by the
 * concrete subclass and stores it in a final field, so callers reach the buttons, switch images
 * and connector lines without lookups. The static inflate overloads build the layout through
 * DataBindingUtil and can attach it to a parent. The bind overloads wrap an existing view tree,
 * and any overload without a component uses the default one. setViewModel is abstract: the
 * subclass stores the model and schedules the view update.
 */
package co.evbedex.alaska.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import co.evbedex.alaska.R;
import co.evbedex.alaska.oobe.viewmodels.MultiwaySummaryViewModel;

public abstract class ActivityMultiwaySummaryBinding extends ViewDataBinding {
  @NonNull
  public final Button doneButton;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guidelineCenterHorizontal;

  @NonNull
  public final Guideline guidelineCenterVertical;

  /**
   * Shows one of two strings, chosen by whether the model reports the maximum number of devices.
   */
  @NonNull
  public final AppCompatTextView header;

  @NonNull
  public final View lineHorizontalLeft;

  @NonNull
  public final View lineHorizontalRight;

  @NonNull
  public final Button noButton;

  /**
   * Shows the director drawable when the model's multiwayHasSativa is true, and the extension
   * drawable otherwise.
   */
  @NonNull
  public final ImageView switch1;

  @NonNull
  public final ImageView switch2;

  /**
   * VISIBLE from two devices upward. It shows the success drawable from three devices and the
   * placeholder below that.
   */
  @NonNull
  public final ImageView switch3;

  @NonNull
  public final View switch3Line;

  /**
   * VISIBLE from three devices upward. It shows the success drawable only when the maximum is
   * reached, so with three devices below the maximum it shows the placeholder.
   */
  @NonNull
  public final ImageView switch4;

  @NonNull
  public final View switch4Line;

  @NonNull
  public final RelativeLayout topLevel;

  @NonNull
  public final Button yesButton;

  /**
   * Parameters follow the alphabetical order of the field names, not the layout order. The
   * subclass passes each view from its own bindings slot; for example, topLevel comes from slot 0
   * and doneButton from slot 10.
   */
  protected ActivityMultiwaySummaryBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, Button doneButton, Guideline guideline3,
      Guideline guidelineCenterHorizontal, Guideline guidelineCenterVertical,
      AppCompatTextView header, View lineHorizontalLeft, View lineHorizontalRight,
      Button noButton, ImageView switch1, ImageView switch2, ImageView switch3, View switch3Line,
      ImageView switch4, View switch4Line, RelativeLayout topLevel, Button yesButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.doneButton = doneButton;
    this.guideline3 = guideline3;
    this.guidelineCenterHorizontal = guidelineCenterHorizontal;
    this.guidelineCenterVertical = guidelineCenterVertical;
    this.header = header;
    this.lineHorizontalLeft = lineHorizontalLeft;
    this.lineHorizontalRight = lineHorizontalRight;
    this.noButton = noButton;
    this.switch1 = switch1;
    this.switch2 = switch2;
    this.switch3 = switch3;
    this.switch3Line = switch3Line;
    this.switch4 = switch4;
    this.switch4Line = switch4Line;
    this.topLevel = topLevel;
    this.yesButton = yesButton;
  }

  /**
   * Null until setViewModel runs. The concrete executeBindings and click handler check for null
   * before reading it.
   */
  @Bindable
  protected MultiwaySummaryViewModel mViewModel;

  @Nullable
  public MultiwaySummaryViewModel getViewModel() {
    return mViewModel;
  }

  public abstract void setViewModel(@Nullable MultiwaySummaryViewModel multiwaySummaryViewModel);

  @NonNull
  public static ActivityMultiwaySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityMultiwaySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
    // With attachToRoot true the tree is added to root. With a null root nothing is attached and
    // no parent layout params are applied.
    return DataBindingUtil.<ActivityMultiwaySummaryBinding>inflate(inflater, R.layout.activity_multiway_summary, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMultiwaySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityMultiwaySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    // Inflates with no parent and without attaching, so the caller places the returned root.
    return DataBindingUtil.<ActivityMultiwaySummaryBinding>inflate(inflater, R.layout.activity_multiway_summary, null, false, component);
  }

  public static ActivityMultiwaySummaryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static ActivityMultiwaySummaryBinding bind(@NonNull View view,
      @Nullable DataBindingComponent component) {
    // The cast only holds for a view tree that was inflated from activity_multiway_summary.
    return (ActivityMultiwaySummaryBinding)bind(component, view, R.layout.activity_multiway_summary);
  }
}
