/*
 * Lists every room icon except the add-room entry in a two-column grid and returns the tapped one
 * to the calling activity as its result. The adapter shows each RoomIcon's settings drawable. On
 * click it sets RESULT_OK with the icon under EXTRA_ICON_DATA, then leaves through onBackPressed
 * so the exit animation plays. A launch that comes with saved state closes the task instead of
 * building the screen.
 */
package co.evbedex.alaska.settings

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.evbedex.alaska.R
import co.evbedex.alaska.oobe.SetupBaseActivity
import co.evbedex.alaska.utils.RoomIcon
import co.evbedex.alaska.utils.Tag
import java.io.Serializable
import kotlin.jvm.JvmField

class ChooseIconActivity : SetupBaseActivity() {

  private val TAG = Tag.make(javaClass)

  companion object {
    @JvmField
    val ICON_TRANSITION_NAME = "icon_transition_name"

    // Key of the result extra that holds the chosen RoomIcon.
    @JvmField
    var EXTRA_ICON_DATA = "extra_icon_data"
  }

  override fun onCreate(state: Bundle?) {
    // super.onCreate still runs before finishing, because an Activity that skips it fails at
    // runtime. finishAffinity then closes this activity together with those below it in the same
    // task.
    if (state != null) {
      Log.e(TAG, "Permissions were revoked and our context has changed. Relaunch app.")
      super.onCreate(state)
      finishAffinity()
      return
    }

    super.onCreate(state)

    // Slide in right animation.
    overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out)
    setContentView(R.layout.activity_choose_icon)
    setHeaderTitle(R.string.settings_room_header_title)

    subscribeToViperMsg()

    // Filter out ADD_ROOM
    val iconList = RoomIcon.values().toMutableList()
    iconList.remove(RoomIcon.ADD_ROOM)

    findViewById<RecyclerView>(R.id.iconList).layoutManager =
        GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)

    val adapter = IconListAdapter(iconList)
    findViewById<RecyclerView>(R.id.iconList).adapter = adapter

  }

  override fun onBackPressed() {
    super.onBackPressed()
    finish()

    // Slide out right animation.
    overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out)
  }

  inner class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.icon)
  }

  inner class IconListAdapter(private val iconResList: List<RoomIcon>) :
      RecyclerView.Adapter<IconViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
      val itemView = LayoutInflater.from(applicationContext)
          .inflate(R.layout.list_item_space_icon, parent, false)
      return IconViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
      // A position past the end of the list leaves the holder unbound.
      if (position < iconResList.size) {
        val icon = iconResList[position]
        holder.icon.setImageResource(icon.drawableResourceIdSettings)
        holder.icon.setOnClickListener {
          // The cast makes putExtra store the enum constant as a Serializable extra.
          val intent = Intent().putExtra(EXTRA_ICON_DATA, icon as Serializable)
          setResult(RESULT_OK, intent)
          // Going through onBackPressed instead of calling finish alone means the result is set
          // before the activity finishes, and the slide-out animation runs.
          this@ChooseIconActivity.onBackPressed()
        }
      }
    }

    override fun getItemCount(): Int {
      return iconResList.size
    }
  }
}
