/*
 * Plays a YouTube video inside a player view with a custom overlay, and switches fullscreen on and
 * off with the device orientation. onCreate inflates the layout, ties the player view to the
 * activity lifecycle, inflates the overlay and then starts the player. Only when onReady fires
 * does it build CustomPlayerUiController and register it for both player events and fullscreen
 * events. onConfigurationChanged relies on youTubePlayerView having been assigned in onCreate.
 */
package com.elretor.student

import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.loadOrCueVideo
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class CustomYoutubeActivity: AppCompatActivity()  {
    lateinit var youTubePlayerView: YouTubePlayerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_youtube)

        youTubePlayerView = findViewById(R.id.youtube_player_view)
        // Registering the view as an observer lets it react to this activity's lifecycle events.
        lifecycle.addObserver(youTubePlayerView)

        val customPlayerUi: View = youTubePlayerView.inflateCustomPlayerUi(R.layout.custom_player_ui)

        youTubePlayerView.initialize(object: AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // The controller is created here, not in onCreate, because it needs the ready
                // YouTubePlayer instance.
                val customPlayerUiController = CustomPlayerUiController(this@CustomYoutubeActivity, customPlayerUi, youTubePlayer, youTubePlayerView)
                youTubePlayer.addListener(customPlayerUiController)

                youTubePlayerView.addFullScreenListener(customPlayerUiController)

                // Without a "videoId" extra the player stays ready but empty. loadOrCueVideo plays
                // from 0 seconds when the lifecycle is resumed, and otherwise only cues the video.
                var videoId = intent.getStringExtra("videoId")
                if (videoId != null) {
                    youTubePlayer.loadOrCueVideo(lifecycle, videoId, 0f)
                }
            }
        }, IFramePlayerOptions.Builder().controls(1).build())

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Orientations other than landscape or portrait leave the fullscreen state unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            youTubePlayerView.enterFullScreen()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            youTubePlayerView.exitFullScreen()
        }
    }
}
