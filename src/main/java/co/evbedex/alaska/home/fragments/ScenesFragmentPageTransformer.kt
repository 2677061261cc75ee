/*
 * Page transformer that slides pages with a parallax offset and fades them by distance from the
 * center. Only the page exactly at position 0 gets z 1 and draws above its neighbours.
 */
package co.evbedex.alaska.home.fragments

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Drifts each page by width/1.4 against the swipe. Example: width 700 at position 0.5 gives -250.
 */
object ScenesFragmentPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        page.translationX = (page.width / 1.4).toFloat() * -position
        // Pages one full width or more away are fully transparent.
        if (position <= -1.0f || position >= 1.0f) {
            page.alpha = 0.0f
            page.z = 0f
        } else if (position == 0.0f) {
            page.alpha = 1.0f
            page.z = 1f
        } else {
            // Example: position -0.25 gives alpha 0.75.
            page.alpha = 1.0f - Math.abs(position)
            page.z = 0f
        }
    }
}
