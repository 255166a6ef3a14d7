/*
 * Drives a custom overlay of controls for an embedded YouTube player: a seek bar, a play/pause
 * button and a panel whose background follows player state. The init block registers a
 * YouTubePlayerTracker on the player and then wires the overlay views, so the button reads the
 * tracker's state. The duration from onVideoDuration is cached to turn seek bar percentages into
 * seconds, and the full-screen callbacks resize the overlay root.
 */
package com.elretor.student

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class CustomPlayerUiController(
    private val context: Context,
    customPlayerUi: View,
    private val youTubePlayer: YouTubePlayer,
    private val youTubePlayerView: YouTubePlayerView
) : AbstractYouTubePlayerListener(), YouTubePlayerFullScreenListener {
    private val playerUi = customPlayerUi
    /**
     * Stays 0 until onVideoDuration fires, so any seek bar move before then seeks to 0 seconds.
     */
    private var videoDuration = 0f
    /**
     * Only its state is read here; it is fed by the player once the init block adds it as a
     * listener.
     */
    private val playerTracker = YouTubePlayerTracker()
    private var panel: View? = null
    private var seekBar: SeekBar? = null

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        videoDuration = duration
    }

    /**
     * Called once from init; panel and seekBar stay null if the layout lacks those ids, and the
     * safe calls then skip them.
     */
    private fun initViews(playerUi: View) {
        panel = playerUi.findViewById(R.id.panel)
        seekBar = playerUi.findViewById(R.id.seekBar)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            // For example, progress 50 on a 200-second video seeks to 0.5 × 200 = 100 seconds; the
            // seek runs on every progress change, whatever fromUser is.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // progress is a percentage of the video duration
                youTubePlayer.seekTo((progress / 100.0 * videoDuration).toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        val playPauseButton =
            playerUi.findViewById<ImageButton>(R.id.play_pause_button)
        // The branch follows the tracker's last reported state, so any state other than PLAYING,
        // such as buffering or ended, leads to play().
        playPauseButton.setOnClickListener { view ->
            if (playerTracker.state == PlayerConstants.PlayerState.PLAYING) {
                youTubePlayer.pause()
                view.setBackgroundResource(R.drawable.pause_button)
            } else {
                youTubePlayer.play()
                view.setBackgroundResource(R.drawable.play_button)
            }
        }


    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        // Both branches apply the same transparent Material color; states outside these four leave
        // the panel background unchanged.
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.PAUSED || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            panel?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    com.google.android.material.R.color.mtrl_btn_transparent_bg_color
                )
            )
        } else if (state == PlayerConstants.PlayerState.BUFFERING) {
            panel?.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    com.google.android.material.R.color.mtrl_btn_transparent_bg_color
                )
            )
        }
    }



    override fun onYouTubePlayerEnterFullScreen() {
        // Reuses the existing layout params, so the overlay must already have params from its
        // parent; assigning them back requests a new layout.
        val params = playerUi.layoutParams
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        playerUi.layoutParams = params
    }

    override fun onYouTubePlayerExitFullScreen() {
        val params = playerUi.layoutParams
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        playerUi.layoutParams = params

    }

    /**
     * Runs after the property initializers above it, so playerTracker already exists when it is
     * registered.
     */
    init {
        youTubePlayer.addListener(playerTracker)
        initViews(customPlayerUi)
    }
}
