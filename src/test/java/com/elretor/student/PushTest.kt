/*
 * Tests the app's Firebase messaging paths. The Retrofit token services are run against a
 * MockWebServer. The bridge's token calls must return quietly when Firebase fails to get a token.
 * FireBaseMessagingService must turn incoming messages into notifications. deliver finds the
 * service the manifest registers for the messaging event and calls onMessageReceived on its own
 * thread. startProviders must run before anything touches FirebaseMessaging.
 */
package com.elretor.student

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.style.StyleSpan
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Android starts the manifest's content providers with the process; Robolectric does not. */
    private fun startProviders() {
        // GET_PROVIDERS fills info.providers; the !! fails if the manifest lists no providers.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers!!) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    /** Firebase hands a message to the service that the manifest registers, on a background thread. */
    private fun deliver(payload: Map<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() requires exactly one service in this package that answers the messaging event.
        val name = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
        // The RemoteMessage is built straight from a Bundle of string pairs.
        val message = RemoteMessage(Bundle().apply { payload.forEach { (key, value) -> putString(key, value) } })
        // The cast expects the registered service to be FireBaseMessagingService. join makes sure
        // the notification has been posted before the test goes on.
        val thread = Thread { (service as FireBaseMessagingService).onMessageReceived(message) }
        thread.start()
        thread.join()
    }

    @Test
    fun tokenRequestsPostTheTokenToTheCollegesApi() {
        MockWebServer().use { server ->
            val retrofit = Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(GsonConverterFactory.create()).build()
            // Queues one empty 200 response for each call; takeRequest later returns the requests
            // in the order they were sent.
            server.enqueue(MockResponse())
            server.enqueue(MockResponse())
            // Both calls put user id 42 in the path and send the token as the JSON field named
            // token.
            retrofit.create(postFCMTokenService::class.java).postFcmToken("42", FCMTokenBody("tok-1")).execute()
            retrofit.create(clearFCMTokenService::class.java).clearFcmToken("42", FCMTokenBody("tok-1")).execute()
            for (path in listOf("/api/users/update-fcm/42", "/api/users/clear-fcm/42")) {
                val request = server.takeRequest()
                assertEquals("POST", request.method)
                assertEquals(path, request.path)
                assertEquals("{\"token\":\"tok-1\"}", request.body.readUtf8())
            }
        }
    }

    @Test
    fun bridgeTokenCallsEndQuietlyWhenFirebaseRefusesThePlaceholderKeys() {
        startProviders()
        val activity = launchApp()
        // Both bridge calls must return without throwing even though the token fetch fails.
        activity.bridge().postFCMToken("42")
        activity.bridge().clearFCMToken("42")
        val token = FirebaseMessaging.getInstance().token
        // Waits until Firebase's token task has ended, then expects it to have failed.
        waitFor { token.isComplete }
        assertFalse(token.isSuccessful)
        // Runs any main-thread work the failure posted, so a crash there fails this test.
        idleMain()
    }

    @Test
    fun notificationMessagesAreShownAndEachTapOpensItsOwnLink() {
        val image = File(app.cacheDir, "notice.png")
        // Writes an 8x8 PNG into the cache and passes it as the message image through a file URI.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        deliver(mapOf("gcm.n.e" to "1", "gcm.n.title" to "Exam", "gcm.n.body" to "Room 4",
            "gcm.n.image" to image.toURI().toString(), "url" to "https://college.elretor.com/exams"))

        val notification = notifications.allNotifications.single()
        val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE) as Spanned
        assertEquals("Exam", title.toString())
        // The title must arrive as a Spanned carrying one bold StyleSpan.
        assertEquals(Typeface.BOLD, title.getSpans(0, title.length, StyleSpan::class.java).single().style)
        assertEquals("Room 4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Channel ID", notification.channelId)
        assertEquals(ContextCompat.getColor(app, R.color.elretor_notification_color), notification.color)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())

        // The tap intent must build a WebViewActivity that loads the message's url.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val page = Robolectric.buildActivity(WebViewActivity::class.java, tap).setup().get()
        assertEquals("https://college.elretor.com/exams", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)

        // The second message has no title, and its image file does not exist. It must still post
        // with its body, and single() shows that it replaced the first notification.
        deliver(mapOf("gcm.n.e" to "1", "gcm.n.body" to "Results are out",
            "gcm.n.image" to File(app.cacheDir, "missing.png").toURI().toString(), "url" to "https://college.elretor.com/results"))
        val next = notifications.allNotifications.single()
        assertEquals("Results are out", next.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("https://college.elretor.com/results", shadowOf(next.contentIntent).savedIntent.getStringExtra("url"))
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        // A message with only a url and no notification fields must post nothing.
        deliver(mapOf("url" to "https://college.elretor.com/exams"))
        assertEquals(0, notifications.allNotifications.size)
    }
}
