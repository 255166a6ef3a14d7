package com.elretor.student

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /** Starts the activity that the manifest's launcher intent names, as the launcher would. */
    private fun launch(): WebViewActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(type, intent).setup().get() as WebViewActivity
    }

    @Test
    fun launcherLoadsTheSignInPage() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://elretor.com/sign-in", shadowOf(webView).lastLoadedUrl)
    }
}
