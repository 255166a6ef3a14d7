// Stand-in for the meeting SDK's chat-list classes (us.zoom.proguard), which are not served here:
// only what MMCLFilterTool and its host use.
package us.zoom.proguard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import us.zoom.videomeetings.R

/** One conversation of the chat list. */
data class ChatListItem(val title: String, val unread: Boolean, val mentioned: Boolean)

/** A filter of the chat list: the string resource of its name, its type and the items it keeps. */
class ChatListFilter(val nameRes: Int, private val type: Int, private val rule: (ChatListItem) -> Boolean) {
    fun getFilterType() = type
    fun matches(item: ChatListItem) = rule(item)
}

/** The chat-list fragment that hosts modules. */
abstract class ChatListFragmentBase : Fragment()

/** A piece of the chat list that a fragment binds and shows through getView(). */
abstract class ChatListModule {
    protected var boundFragment: Fragment? = null
        private set

    fun attach(fragment: Fragment) {
        boundFragment = fragment
    }

    fun getContext(): Context = boundFragment!!.requireContext()

    abstract fun getType(): Int
    abstract fun getView(): View
}

/** View binding of the filter bar layout, zm_chatlist_filter_bar. */
class ChatListFilterBinding private constructor(private val rootView: View) : ViewBinding {
    val filterButton: ImageButton = rootView.findViewById(R.id.filterButton)
    val clearButton: View = rootView.findViewById(R.id.clearButton)
    val filterNameText: TextView = rootView.findViewById(R.id.filterNameText)
    val selectedFilterPanel: View = rootView.findViewById(R.id.selectedFilterPanel)

    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ChatListFilterBinding {
            val view = inflater.inflate(R.layout.zm_chatlist_filter_bar, parent, false)
            if (attachToParent) parent!!.addView(view)
            return ChatListFilterBinding(view)
        }
    }
}
