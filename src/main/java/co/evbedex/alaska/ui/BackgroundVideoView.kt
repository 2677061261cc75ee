/*
 * Plays a raw resource video on its own surface, looped and muted. Three flags track state.
 * playWanted is set by startPlayer and cleared by pausePlayer. surfaceReady follows the surface
 * callbacks. prepared is set when the async prepare completes. A MediaPlayer is built only once
 * the surface exists and a resource is set. Losing the surface or changing the resource releases
 * the player, and it is built again later if playWanted is still set.
 */
package co.evbedex.alaska.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Plays a raw video, looped and muted, behind a screen. The video starts once both
 * startPlayer() was called and the surface exists.
 */
class BackgroundVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : SurfaceView(context, attrs), SurfaceHolder.Callback {

    /**
     * 0 means no video is set, and startPlayer builds nothing until a resource is given.
     */
    private var videoResId = 0
    private var player: MediaPlayer? = null
    private var surfaceReady = false
    private var playWanted = false
    private var prepared = false

    init {
        holder.addCallback(this)
    }

    fun setVideoResource(rawResId: Int) {
        if (rawResId != videoResId) {
            videoResId = rawResId
            releasePlayer()
            if (playWanted) startPlayer()
        }
    }

    fun startPlayer() {
        playWanted = true
        // playWanted is set before this check, so surfaceCreated or setVideoResource can start the
        // video later.
        if (!surfaceReady || videoResId == 0) return
        val current = player
        if (current != null) {
            if (prepared) current.start()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://${context.packageName}/$videoResId"))
            mediaPlayer.setDisplay(holder)
            mediaPlayer.isLooping = true
            mediaPlayer.setVolume(0f, 0f)
            // If pausePlayer runs before prepare finishes, playWanted is false here and the
            // prepared player stays stopped.
            mediaPlayer.setOnPreparedListener { prepared = true; if (playWanted) it.start() }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // A setup error drops the half-built player. playWanted stays set, so the next surface
            // or resource change tries again.
            releasePlayer()
        }
    }

    fun pausePlayer() {
        playWanted = false
        player?.let { if (it.isPlaying) it.pause() }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        prepared = false
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        if (playWanted) startPlayer()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        releasePlayer()
    }
}
