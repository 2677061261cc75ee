/*
 * On click, posts a task to the activity's handler that opens UserAccessIntroActivity and then
 * hides the navigation drawer. It hides the drawer by setting its alpha to zero and closing it.
 */
package co.evbedex.alaska.home

import android.content.Intent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import co.evbedex.alaska.R
import co.evbedex.alaska.settings.userAccess.UserAccessIntroActivity

internal class GridViewActivityUserAccessClickListener(private val activity: GridViewActivity) : View.OnClickListener {

    override fun onClick(view: View) {

        activity.apply {
            // Posting defers the navigation and drawer changes until the handler's queue runs
            // them.
            mHandler.post {

                //-- manage user access
                startActivity(Intent(this@apply, UserAccessIntroActivity::class.java))

                findViewById<DrawerLayout>(R.id.drawer).also {
                    //-- hide, close
                    it.alpha = 0.0f
                    findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                }
            }
        }
    }
}
