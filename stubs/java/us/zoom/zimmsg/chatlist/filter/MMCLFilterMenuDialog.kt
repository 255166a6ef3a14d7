// Stand-in for the meeting SDK's chat-list filter menu (us.zoom.zimmsg.chatlist.filter), which is
// not served here: a list dialog of the filters; the chosen one is published as the selection.
package us.zoom.zimmsg.chatlist.filter

import android.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import us.zoom.proguard.ChatListFilter
import us.zoom.proguard.ChatListFragmentBase
import us.zoom.videomeetings.R

class MMCLFilterMenuDialog {
    private val selectedFilter = MutableLiveData<ChatListFilter?>()

    fun getSelectedFilter(): LiveData<ChatListFilter?> = selectedFilter

    fun show(fragment: ChatListFragmentBase) {
        val names = FILTERS.map { fragment.getString(it.nameRes) }.toTypedArray()
        AlertDialog.Builder(fragment.requireContext())
            .setItems(names) { _, which -> selectedFilter.value = FILTERS[which] }
            .show()
    }

    fun clearSelection() {
        selectedFilter.value = null
    }

    companion object {
        val FILTERS = listOf(
            ChatListFilter(R.string.zm_im_chatlist_filter_unread, 1) { it.unread },
            ChatListFilter(R.string.zm_im_chatlist_filter_mentions, 2) { it.mentioned },
        )
    }
}
