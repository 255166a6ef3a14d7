// Stand-in for the meeting SDK's chat-list view (us.zoom.zimmsg.chatlist), which is not served here.
package us.zoom.zimmsg.chatlist

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class MMChatListRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)
