/*
 * Defines the home structure types. Each one pairs three drawables (an on-grid icon, an off-grid
 * icon and a list icon) with the string key that identifies it. The companion lookups take such a
 * key, which may be null, and compare it with each constant's type in declaration order. They
 * return a drawable for the first match and fall back to a default icon when nothing matches.
 */
package co.evbedex.alaska.oobemodel

import androidx.annotation.DrawableRes
import co.evbedex.alaska.R

/**
 * Home structure types with their icons.
 * If you add/remove a structure type, make sure the corresponding icon
 * exist in addition to any string literals referencing them.
 */
enum class HomeType(@DrawableRes val homeTypeOnIcon: Int, @DrawableRes val homeTypeOffIcon: Int,
                    @DrawableRes val iconListOn: Int, val type: String) {
  /**
   * The constructor takes, in order, the on-grid icon, the off-grid icon, the list icon, and the
   * type key that the lookups compare against.
   */
  DEFAULT(R.drawable.default_on_grid, R.drawable.default_off_grid, R.drawable.default_on,
          "structure_default"),
  HOUSE_2(R.drawable.house_2_on_grid, R.drawable.house_2_off_grid, R.drawable.house_2_on,
          "structure_house_2"),
  HOUSE_3(R.drawable.house_3_on_grid, R.drawable.house_3_off_grid, R.drawable.house_3_on,
          "structure_house_3"),
  HOUSE_4(R.drawable.house_4_on_grid, R.drawable.house_4_off_grid, R.drawable.house_4_on,
          "structure_house_4"),
  TOWNHOUSE_1(R.drawable.townhouse_1_on_grid, R.drawable.townhouse_1_off_grid,
              R.drawable.townhouse_1_on, "structure_townhouse_1"),
  TOWNHOUSE_2(R.drawable.townhouse_2_on_grid, R.drawable.townhouse_2_off_grid,
              R.drawable.townhouse_2_on, "structure_townhouse_2"),
  MULTIFAMILY_1(R.drawable.multifamily_1_on_grid, R.drawable.multifamily_1_off_grid,
                R.drawable.multifamily_1_on, "structure_multifamily_1"),
  MULTIFAMILY_2(R.drawable.multifamily_2_on_grid, R.drawable.multifamily_2_off_grid,
                R.drawable.multifamily_2_on, "structure_multifamily_2"),
  OTHER_1(R.drawable.other_1_on_grid, R.drawable.other_1_off_grid, R.drawable.other_1_on,
          "structure_other_1"),
  OTHER_2(R.drawable.other_2_on_grid, R.drawable.other_2_off_grid, R.drawable.other_2_on,
          "structure_other_2");

  companion object {

    //returns icon for grid activity
    fun getGridIcon(type: String?): Int {
      // This fallback covers null and unrecognised keys. DEFAULT maps to the same drawable, so its
      // branch changes nothing. The grid drawables are not stored on the constants, so any
      // constant without its own branch below also gets this icon.
      var icon = R.drawable.home_selector
      // Kotlin == compares the strings by value, so a null type matches no branch and keeps the
      // fallback. For example, "structure_house_3" fails the first three tests, matches the fourth
      // and returns R.drawable.house_3.
      if (type == DEFAULT.type) {
        icon = R.drawable.home_selector
      } else if (type == HOUSE_2.type) {
        icon = R.drawable.house_2
      } else if (type == HOUSE_3.type) {
        icon = R.drawable.house_3
      } else if (type == HOUSE_4.type) {
        icon = R.drawable.house_4
      } else if (type == TOWNHOUSE_1.type) {
        icon = R.drawable.townhouse_1
      } else if (type == TOWNHOUSE_2.type) {
        icon = R.drawable.townhouse_2
      } else if (type == MULTIFAMILY_1.type) {
        icon = R.drawable.multifamily_1
      } else if (type == MULTIFAMILY_2.type) {
        icon = R.drawable.multifamily_2
      } else if (type == OTHER_1.type) {
        icon = R.drawable.other_1
      } else if (type == OTHER_2.type) {
        icon = R.drawable.other_2
      }
      return icon
    }

    /**
     * Each branch returns the iconListOn drawable of the matching constant. For example,
     * "structure_townhouse_2" gives R.drawable.townhouse_2_on. Null or unknown keys give
     * default_on, the same drawable DEFAULT returns.
     */
    fun getSettingsIcon(type: String?): Int {
      var icon = R.drawable.default_on
      if (type == DEFAULT.type) {
        icon = R.drawable.default_on
      } else if (type == HOUSE_2.type) {
        icon = R.drawable.house_2_on
      } else if (type == HOUSE_3.type) {
        icon = R.drawable.house_3_on
      } else if (type == HOUSE_4.type) {
        icon = R.drawable.house_4_on
      } else if (type == TOWNHOUSE_1.type) {
        icon = R.drawable.townhouse_1_on
      } else if (type == TOWNHOUSE_2.type) {
        icon = R.drawable.townhouse_2_on
      } else if (type == MULTIFAMILY_1.type) {
        icon = R.drawable.multifamily_1_on
      } else if (type == MULTIFAMILY_2.type) {
        icon = R.drawable.multifamily_2_on
      } else if (type == OTHER_1.type) {
        icon = R.drawable.other_1_on
      } else if (type == OTHER_2.type) {
        icon = R.drawable.other_2_on
      }
      return icon
    }
  }
}
