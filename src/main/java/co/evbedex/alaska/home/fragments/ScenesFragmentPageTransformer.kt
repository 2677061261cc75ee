package co.evbedex.alaska.home.fragments

import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Drifts each page by width/1.4 against the swipe. Example: width 700 at f=0.5 gives -250.
 */
object ScenesFragmentPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(v: View, f: Float) {
        v.translationX = (v.width / 1.4).toFloat() * -f
        if (f <= -1.0f || f >= 1.0f) {
            v.alpha = 0.0f
            v.z = 0f
        } else if (f == 0.0f) {
            v.alpha = 1.0f
            v.z = 1f
        } else {
            v.alpha = 1.0f - Math.abs(f)
            v.z = 0f
        }
    }
}
