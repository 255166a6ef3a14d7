// Example host for MMCLFilterTool: the part that the meeting SDK's chat list plays. A chat-list
// fragment binds the tool, puts its filter bar as the first row of the list and the sticky copy's
// container above the list.
package com.belrozo.videobox.chatlist.example

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrozo.videobox.chatlist.module.MMCLFilterTool
import us.zoom.proguard.ChatListFragmentBase
import us.zoom.proguard.ChatListItem
import us.zoom.zimmsg.chatlist.MMChatListRecyclerView

/**
 * Hosts the example fragment in a bare FrameLayout whose id is generated, so the fragment
 * transaction has a container to add into.
 */
class ChatListExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(root)
        // commitNow adds the fragment at once, so it is already in supportFragmentManager when
        // onCreate returns; ChatListTest.open finds it there with fragments.single().
        supportFragmentManager.beginTransaction().add(root.id, ChatListExampleFragment()).commitNow()
    }
}

class ChatListExampleFragment : ChatListFragmentBase() {
    /**
     * Twenty fixed rows, Chat 1 to Chat 20: every third is unread and every fifth is mentioned.
     * For example, Chat 6 is unread only, and Chat 15 is both unread and mentioned.
     */
    val items = (1..20).map { ChatListItem("Chat $it", unread = it % 3 == 0, mentioned = it % 5 == 0) }
    lateinit var filterTool: MMCLFilterTool
    lateinit var list: MMChatListRecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val stickyContainer = LinearLayout(context)
        list = MMChatListRecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        // The tool takes both the sticky container and the list, and attach(this) ties it to this
        // fragment. Both steps happen here, before onViewCreated asks the tool for its view.
        filterTool = MMCLFilterTool(stickyContainer, list)
        filterTool.attach(this)
        // The sticky container is added after the list, so it is drawn over the list's top edge.
        return FrameLayout(context).apply {
            addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(stickyContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val filterBar = filterTool.getView()
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The list has one extra row: position 0 is the filter bar, so item i sits at position
            // i + 1, which is why onBindViewHolder reads items[position - 1].
            override fun getItemCount() = items.size + 1
            override fun getItemViewType(position: Int) = if (position == 0) 0 else 1
            // The single filterBar instance goes to the type-0 holder. Type-1 rows are plain
            // TextViews 120 pixels tall.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                if (viewType == 0) filterBar else TextView(parent.context).apply { height = 120 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as? TextView)?.text = items[position - 1].title
            }
        }
    }
}
