/*
 * Shows a joining screen while it starts the Zoom SDK and joins a meeting with the display name,
 * meeting number and password taken from the launching intent. onCreate sets the Compose content
 * and calls initializeZoom once, and the SDK's initialize callback then calls joinMeeting.
 * joinMeeting either hands the parameters to the meeting service and closes the activity, or runs
 * initializeZoom again. The retriesCount field is the state shared across this loop, and when it
 * reaches zero an analytics event is logged and the activity finishes.
 */
package com.elretor.student

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.firebase.analytics.FirebaseAnalytics
import com.elretor.student.ui.theme.ElretorTheme
import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.JoinMeetingParams
import us.zoom.sdk.MeetingService
import us.zoom.sdk.ZoomSDK
import us.zoom.sdk.ZoomSDKInitParams
import us.zoom.sdk.ZoomSDKInitializeListener

class MeetingActivity : ComponentActivity() {
    /**
     * Bounds how many times joinMeeting re-runs initializeZoom when no meeting service is
     * available: 3 allows three re-initializations, so four initialize attempts in all. Nothing in
     * this activity resets it.
     */
    private var  retriesCount: Int = 3

    /**
     * Created on first use, which in this class happens only on the give-up path in joinMeeting.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ElretorTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
                    Surface(modifier = Modifier.background(color = MaterialTheme.colors.background)) {
                        JoiningMeetingContent()
                    }
                    // Any missing extra is null, and the null passes unchanged into the join
                    // parameters.
                    val userName: String? = intent.getStringExtra("displayName")
                    val meetingId: String? = intent.getStringExtra("meetingId")
                    val meetingPassword: String? = intent.getStringExtra("password")

                    // Call initializeZoom once, not again on recomposition
                    LaunchedEffect(Unit) {
                        initializeZoom(applicationContext, userName, meetingId, meetingPassword)
                    }
                }
            }
        }
    }

    /**
     * Whether meetingService is null, and not the initialize error code, decides between joining
     * and retrying.
     */
    private fun joinMeeting(zoomSdk: ZoomSDK, meetingService: MeetingService?, context: Context, userName: String?, meetingId: String?, meetingPassword: String?) {
        if (zoomSdk.meetingSettingsHelper != null) {
            zoomSdk.meetingSettingsHelper?.disableClearWebKitCache(true)
        }

        val options = JoinMeetingOptions()
        val params = JoinMeetingParams().apply {
            this.displayName = userName
            this.meetingNo = meetingId
            this.password = meetingPassword
        }
        options.no_titlebar = true

        if (meetingService != null) {
            meetingService.joinMeetingWithParams(context, params, options)
            // The activity closes as soon as the join request is handed to the meeting service.
            finish()
        } else {
            // No meeting service yet: retry SDK initialization until the retries run out
            if (retriesCount == 0) {
                firebaseAnalytics.logEvent("zoom_meeting_not_started", Bundle())
                finish()
            } else {
                // Example: the count goes 3, 2, 1, 0 over three retries, and the next callback
                // with a null service takes the branch above.
                this.retriesCount = retriesCount-1;
                // Each retry registers a new listener whose callback comes back into joinMeeting.
                initializeZoom(context, userName, meetingId, meetingPassword)
            }
        }
    }

    /**
     * Each call builds a fresh listener that captures the meeting details, so the callback can
     * join without any other stored state.
     */
    fun initializeZoom(context: Context, userName: String?, meetingId: String?, password: String?) {
        val instance = ZoomSDK.getInstance()
        val sdkInitializeListener = object : ZoomSDKInitializeListener {
            override fun onZoomSDKInitializeResult(errorCode: Int, internalErrorCode: Int) {
                // Handle join meeting based on context
                joinMeeting(instance, instance.meetingService, context, userName, meetingId, password)
            }

            // Left empty, so token expiry triggers no action here.
            override fun onZoomAuthIdentityExpired() {
            }
        }

        val zoomSDKInitParams = ZoomSDKInitParams()
        with(zoomSDKInitParams) {
            jwtToken = "YOUR_ZOOM_JWT_TOKEN" // Replace with your generated JWT token
            domain = "zoom.us"
            enableLog = false // Set to true if logging is needed
        }
        // The result arrives later in the listener above, which then drives joinMeeting.
        instance.initialize(context, sdkInitializeListener, zoomSDKInitParams)
    }

}
