// Stand-in for the meeting SDK's logger (us.zoom.core.helper), which is not served here: Android's log.
package us.zoom.core.helper

import android.util.Log

object ZMLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
