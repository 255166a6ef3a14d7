/*
 * Tests WebViewActivity, the launcher screen that shows the site in a WebView. The tests cover the
 * first load behind the logo, notification links, offline dialogs, pull to refresh, which links
 * stay in the WebView and the notification-permission dialog. launchApp and idleMain, defined
 * here, are used by every test file in the package. pull and dispatchScrollChanged use reflection
 * to fire events that would otherwise come only from real drawing.
 */
package com.elretor.student

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the activity that the manifest's launcher intent names, as the launcher would. */
fun launchApp(extras: Intent.() -> Unit = {}): WebViewActivity {
    // extras lets a test add to the launch intent, such as a notification url, before the activity
    // is built.
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras)
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(type, intent).setup().get() as WebViewActivity
}

/**
 * Moves the main looper's clock forward two seconds, running everything that falls due in that
 * time.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    private fun WebViewActivity.web() = findViewById<WebView>(R.id.webview)

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A finished pull: what SwipeRefreshLayout hands on once its spinner, which only drawing moves, settles. */
    private fun pull(layout: SwipeRefreshLayout) {
        // Reads the private mListener field and calls the refresh listener directly; if
        // SwipeRefreshLayout renamed that field, this helper would stop working.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** What the view root does once a drawn frame has moved a scroll position. */
    private fun dispatchScrollChanged(view: View) {
        // Calls the hidden dispatchOnScrollChanged, so OnScrollChangedListeners run after a
        // scrollTo.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(view.viewTreeObserver)
    }

    @Test
    fun startLoadsTheSignInPageAndShowsItOnceFinished() {
        val activity = launchApp()
        val webView = activity.web()
        assertEquals("https://elretor.com/sign-in", shadowOf(webView).lastLoadedUrl)
        // Launching must first ask for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The WebView stays hidden behind the logo until onPageFinished swaps the two.
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.collegeLogo).visibility)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elretor.com/sign-in")
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.collegeLogo).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun notificationLinkOpensInTheWebView() {
        val activity = launchApp { putExtra("url", "https://college.elretor.com/notices/7") }
        assertEquals("https://college.elretor.com/notices/7", shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun offlineDialogRetriesUntilTheNetworkIsBack() {
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A null active network counts as offline; the real network info is kept so the test can
        // go back online later.
        connectivity.setActiveNetworkInfo(null)
        val activity = launchApp()
        val first = latestDialog()
        assertEquals("No internet connection!", first.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // While offline, nothing loads and the offline dialog shows in its place.
        assertEquals(null, shadowOf(activity.web()).lastLoadedUrl)

        // Retrying while still offline must lead to a new dialog that is showing, which is why
        // assertNotSame is used.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertNotSame(first, latestDialog())
        assertTrue(latestDialog().isShowing)

        connectivity.setActiveNetworkInfo(online)
        // Once online, the same button must load the sign-in page.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("https://elretor.com/sign-in", shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsOnlineAndWarnsOffline() {
        val activity = launchApp()
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Online, a pull calls reload once. Offline, the count stays at 1 and the offline dialog
        // shows instead.
        pull(layout)
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)

        connectivity.setActiveNetworkInfo(null)
        pull(layout)
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun pullIsEnabledOnlyAtTheTopOfThePage() {
        val activity = launchApp()
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        // Scrolled 300 pixels down, pull must be disabled; back at 0 it must be enabled again.
        activity.web().scrollTo(0, 300)
        dispatchScrollChanged(activity.web())
        assertFalse(layout.isEnabled)
        activity.web().scrollTo(0, 0)
        dispatchScrollChanged(activity.web())
        assertTrue(layout.isEnabled)
    }

    @Test
    fun onlyElretorLinksLoadInTheWebView() {
        val activity = launchApp()
        val client = shadowOf(activity.web()).webViewClient
        // Gives back shouldOverrideUrlLoading's answer: false means the WebView loads the link,
        // true means it does not.
        fun refused(url: String) = client.shouldOverrideUrlLoading(activity.web(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(refused("https://elretor.com/courses"))
        assertFalse(refused("https://college.elretor.com/sign-in"))
        // Only the domain itself and its subdomains stay in the WebView. A path that contains the
        // domain, or a longer host that ends in the same letters, is refused.
        assertTrue(refused("https://example.com/elretor.com"))
        assertTrue(refused("https://notelretor.com/"))
    }

    @Test
    fun notificationPermissionDialogOpensTheAppsNotificationSettings() {
        // When a rationale is due and notifications are off, launching shows a dialog whose
        // positive button opens this app's notification settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = launchApp()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
