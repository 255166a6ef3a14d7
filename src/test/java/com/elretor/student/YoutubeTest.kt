/*
 * Drives CustomYoutubeActivity's custom player by playing the iframe player's side through its
 * YouTubePlayerBridge. openReadyPlayer opens the video from the page, finds the player's WebView
 * and sends the ready and duration events. Player commands are read back as the last javascript:
 * URL the WebView loaded. openReadyPlayer sets controller and player, which state, lastCall and
 * the rotation test need, so every test calls it first.
 */
package com.elretor.student

import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class YoutubeTest {
    private lateinit var controller: ActivityController<CustomYoutubeActivity>
    private lateinit var player: WebView

    /**
     * Searches depth-first and returns the first WebView in the tree, or null if there is none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /** Opens the video from the page and plays the iframe player's part through its bridge. */
    private fun openReadyPlayer(): CustomYoutubeActivity {
        val page = launchApp()
        page.bridge().playYoutubeVideo("abc123")
        controller = Robolectric.buildActivity(CustomYoutubeActivity::class.java, shadowOf(page).nextStartedActivity).setup()
        // Android hands a newly registered receiver the sticky connectivity broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        player = find(controller.get().window.decorView)!!
        val iframe = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // The API-ready event is sent and idled first, then sendReady, then a duration of 200
        // seconds that the seek check depends on.
        iframe.sendYouTubeIFrameAPIReady()
        idleMain()
        iframe.sendReady()
        iframe.sendVideoDuration("200")
        idleMain()
        return controller.get()
    }

    private fun state(state: String) {
        (shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge).sendStateChange(state)
        idleMain()
    }

    private fun lastCall() = shadowOf(player).lastLoadedUrl

    @Test
    fun playsTheVideoAndSeeksToAShareOfItsDuration() {
        val activity = openReadyPlayer()
        // Once ready, the video loads at second 0.0.
        assertEquals("javascript:loadVideo('abc123', 0.0)", lastCall())

        // With a 200-second duration, progress 25 must seek to 50.0, a quarter of the video, which
        // fits a bar of 100 steps.
        activity.findViewById<SeekBar>(R.id.seekBar).progress = 25
        idleMain()
        assertEquals("javascript:seekTo(50.0)", lastCall())

        state("PLAYING")
        // Once playing, the panel background must be the transparent button colour.
        val panelColor = (activity.findViewById<View>(R.id.panel).background as ColorDrawable).color
        assertEquals(ContextCompat.getColor(activity, com.google.android.material.R.color.mtrl_btn_transparent_bg_color), panelColor)
    }

    @Test
    fun playPauseButtonTogglesAndSwapsItsImage() {
        val activity = openReadyPlayer()
        val button = activity.findViewById<View>(R.id.play_pause_button)
        state("PLAYING")
        // The click acts on the last reported state: when playing it sends pauseVideo and shows
        // pause_button; when paused it sends playVideo and shows play_button.
        button.performClick()
        idleMain()
        assertEquals("javascript:pauseVideo()", lastCall())
        assertEquals(R.drawable.pause_button, shadowOf(button.background).createdFromResId)

        state("PAUSED")
        button.performClick()
        idleMain()
        assertEquals("javascript:playVideo()", lastCall())
        assertEquals(R.drawable.play_button, shadowOf(button.background).createdFromResId)
    }

    @Test
    fun landscapeEntersFullScreenAndPortraitLeavesIt() {
        val activity = openReadyPlayer()
        // inflateCustomPlayerUi hands back the player view that holds custom_player_ui.
        val customUi = activity.findViewById<View>(R.id.panel).parent as View
        val playerView = activity.findViewById<YouTubePlayerView>(R.id.youtube_player_view)
        // Changes the qualifier and then hands the new landscape configuration to the running
        // activity through the controller.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertTrue(playerView.isFullScreen())
        // Full screen stretches the custom UI to MATCH_PARENT; portrait brings it back to
        // WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, customUi.layoutParams.height)

        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertFalse(playerView.isFullScreen())
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, customUi.layoutParams.height)
    }
}
