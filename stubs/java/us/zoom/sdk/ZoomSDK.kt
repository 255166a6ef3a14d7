// Stand-in for the meeting SDK (us.zoom.sdk), which is not served here: only the members that
// MeetingActivity calls. Its authentication is a sign-in with the app's token; like a licence
// server it refuses every token, so initialize always reports an error to the listener on the main
// thread and the meeting service stays null.
package us.zoom.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

interface ZoomSDKInitializeListener {
    fun onZoomSDKInitializeResult(errorCode: Int, internalErrorCode: Int)
    fun onZoomAuthIdentityExpired()
}

class ZoomSDKInitParams {
    @JvmField var jwtToken: String? = null
    @JvmField var domain: String? = null
    @JvmField var enableLog: Boolean = false
}

class JoinMeetingParams {
    @JvmField var displayName: String? = null
    @JvmField var meetingNo: String? = null
    @JvmField var password: String? = null
}

class JoinMeetingOptions {
    @JvmField var no_titlebar: Boolean = false
}

interface MeetingService {
    fun joinMeetingWithParams(context: Context, params: JoinMeetingParams, options: JoinMeetingOptions): Int
}

class MeetingSettingsHelper {
    fun disableClearWebKitCache(disable: Boolean) {}
}

class ZoomSDK private constructor() {
    var meetingService: MeetingService? = null
        private set
    var meetingSettingsHelper: MeetingSettingsHelper? = null
        private set

    fun initialize(context: Context, listener: ZoomSDKInitializeListener, params: ZoomSDKInitParams) {
        Handler(Looper.getMainLooper()).post {
            listener.onZoomSDKInitializeResult(ZOOM_ERROR_AUTHRET_TOKENWRONG, 0)
        }
    }

    companion object {
        const val ZOOM_ERROR_AUTHRET_TOKENWRONG = 3
        private val instance = ZoomSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}
