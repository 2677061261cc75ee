/*
 * Toolbar views set a header title from resource, string, or color.
 */
package co.evbedex.alaska.mvp

interface IBaseToolbarView {
  fun setHeaderTitle(stringResId: Int)

  fun setHeaderTitle(title: String?)

  fun setHeaderTitleColor(color: Int)
}
