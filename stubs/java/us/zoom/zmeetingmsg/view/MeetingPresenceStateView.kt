// Stand-in for the meeting SDK's presence-state view (us.zoom.zmeetingmsg.view), which is not
// served here: a text view that shows the state.
package us.zoom.zmeetingmsg.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class MeetingPresenceStateView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
