/*
 * Turns incoming FCM messages that carry a notification payload into a local notification that
 * opens WebViewActivity with the message's "url" data value. onMessageReceived pulls out the
 * title, body, image URI and url. sendNotification then builds the PendingIntent, fetches the
 * image through Glide as the large icon, bolds the title, creates the channel on API 26 and above,
 * and posts the notification. Every notification uses id 0, so a new message replaces the one
 * shown before.
 */
package com.elretor.student

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FireBaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Data-only messages have no notification part and produce nothing.
        if (remoteMessage.notification != null) {
            var body = remoteMessage.notification!!.body
            var title = remoteMessage.notification!!.title
            var messageImage = remoteMessage.notification!!.imageUrl
            // The url may be null; it is still passed on as the intent extra.
            var url = remoteMessage.data["url"]

            println("$title $body $url")
            sendNotification(title, body, messageImage, url)
        }
    }

    private fun sendNotification(messageTitle: String?, messageBody: String?, messageImage : Uri?, url : String?) {
        val intent = Intent(this, WebViewActivity::class.java)
        // If WebViewActivity is already in the task, the activities above it are cleared and it is
        // brought forward.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        intent.putExtra("url", url);
        // Request code 0 together with FLAG_UPDATE_CURRENT makes each new message overwrite the
        // extras of the existing PendingIntent, so tapping opens the latest url. On S and above a
        // mutability flag is required. Below S, FLAG_ONE_SHOT lets the intent fire only once.
        val intentUpdates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        var mLargeIconForNotification : Bitmap? = null
        if(messageImage != null){
            // get() blocks until the image is downloaded. onMessageReceived runs on a background
            // thread, not the main thread. An image that fails to load leaves the large icon unset.
            val futureTarget: FutureTarget<Bitmap> =  Glide
                .with(this)
                .asBitmap()
                .load(messageImage)
                .submit()

            mLargeIconForNotification = try { futureTarget.get() } catch (e: Exception) { null }
            Glide.with(this).clear(futureTarget)
        }

        // A null title becomes an empty string. The bold span covers the whole title, which is the
        // range 0 to 0 when the title is empty.
        var mTitle = SpannableString(messageTitle.orEmpty())
        mTitle.setSpan(StyleSpan(Typeface.BOLD), 0, mTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // This id must match the channel created below on API 26 and above, or the notification
        // has no channel to post to.
        val channelId = "Channel ID"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(mTitle)
            .setColor(ContextCompat.getColor(this, R.color.elretor_notification_color))
            .setContentText(messageBody)
            .setLargeIcon(mLargeIconForNotification)
            .setContentIntent(intentUpdates)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val channelName = "Channel Name"

        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            // Creating a channel whose id already exists does not make a duplicate, so calling
            // this for every message is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Token refreshes are received here but not stored or sent anywhere.
     */
    override fun onNewToken(token: String) {}
}
