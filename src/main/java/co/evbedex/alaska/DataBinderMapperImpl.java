/*
 * Turns layout resource ids into generated binding objects for this module's five layouts. A
 * static table maps each R.layout id to a small local constant, and getDataBinder switches on that
 * constant. Before constructing the matching binding class, it checks that the view's tag equals
 * the expected "layout/<name>_0" string. getLayoutId does the reverse lookup from tag to layout
 * id, and convertBrIdToString maps binding variable ids to their names. collectDependencies adds
 * the base-adapters mapper from the data binding library alongside this one.
 */
package co.evbedex.alaska;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import co.evbedex.alaska.databinding.ActivityAddDevicesSummaryBindingImpl;
import co.evbedex.alaska.databinding.ActivityAddDevicesToRoomBindingImpl;
import co.evbedex.alaska.databinding.ActivityMultiwaySummaryBindingImpl;
import co.evbedex.alaska.databinding.ActivityOpenPlanAreaBindingImpl;
import co.evbedex.alaska.databinding.ActivityOtaBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is kept to
   * mean "not one of this module's layouts".
   */
  private static final int LAYOUT_ACTIVITYADDDEVICESSUMMARY = 1;

  private static final int LAYOUT_ACTIVITYADDDEVICESTOROOM = 2;

  private static final int LAYOUT_ACTIVITYMULTIWAYSUMMARY = 3;

  private static final int LAYOUT_ACTIVITYOPENPLANAREA = 4;

  private static final int LAYOUT_ACTIVITYOTA = 5;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_devices_summary, LAYOUT_ACTIVITYADDDEVICESSUMMARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_add_devices_to_room, LAYOUT_ACTIVITYADDDEVICESTOROOM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_multiway_summary, LAYOUT_ACTIVITYMULTIWAYSUMMARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_open_plan_area, LAYOUT_ACTIVITYOPENPLANAREA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_ota, LAYOUT_ACTIVITYOTA);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.activity_ota looks up to 5 and reaches the LAYOUT_ACTIVITYOTA case,
    // while any unknown layout id gives 0 and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag is an error rather than a null result, since the
      // tag is needed to check the layout variant.
      if(tag == null) {
        throw new java.lang.RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYADDDEVICESSUMMARY: {
          // Only the exact tag string is accepted; any other tag on a known layout throws instead
          // of returning null.
          if ("layout/activity_add_devices_summary_0".equals(tag)) {
            return new ActivityAddDevicesSummaryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_devices_summary is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYADDDEVICESTOROOM: {
          if ("layout/activity_add_devices_to_room_0".equals(tag)) {
            return new ActivityAddDevicesToRoomBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_devices_to_room is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMULTIWAYSUMMARY: {
          if ("layout/activity_multiway_summary_0".equals(tag)) {
            return new ActivityMultiwaySummaryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_multiway_summary is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYOPENPLANAREA: {
          if ("layout/activity_open_plan_area_0".equals(tag)) {
            return new ActivityOpenPlanAreaBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_open_plan_area is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYOTA: {
          if ("layout/activity_ota_0".equals(tag)) {
            return new ActivityOtaBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_ota is invalid. Received: " + tag);
        }
      }
    }
    // Null means this mapper has no binding for the given layout id.
    return null;
  }

  /**
   * Array variant: after the null/empty check it only verifies that the first view has a tag for
   * known layouts. It has no cases, so it returns null for every input that does not throw.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new java.lang.RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value used for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // For example, "layout/activity_ota_0" gives R.layout.activity_ota; an unlisted tag misses the
    // map and gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0 or 1, because SparseArray.get yields null for missing
    // keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      // These ids match the binding code: 0 (_all) is the field id checked in onChange handlers,
      // and 1 is the viewModel variable id used by setVariable.
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys must be the same strings that getDataBinder compares tags against; otherwise
     * getLayoutId and getDataBinder would disagree.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/activity_add_devices_summary_0", R.layout.activity_add_devices_summary);
      sKeys.put("layout/activity_add_devices_to_room_0", R.layout.activity_add_devices_to_room);
      sKeys.put("layout/activity_multiway_summary_0", R.layout.activity_multiway_summary);
      sKeys.put("layout/activity_open_plan_area_0", R.layout.activity_open_plan_area);
      sKeys.put("layout/activity_ota_0", R.layout.activity_ota);
    }
  }
}
