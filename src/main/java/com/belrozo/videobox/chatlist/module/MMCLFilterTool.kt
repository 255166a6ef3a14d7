/*
 * Drives a chat-list filter bar kept in two copies: getView returns one inflated binding for the
 * list, and a second sticky copy is added to the container and shown only after the inline one
 * scrolls away. Selections come from a filter menu dialog's LiveData. A non-null filter goes
 * through applyFilter and null goes through clearFilter. Both update the two copies alike and
 * publish the result through getFilterLiveData. getView needs a bound fragment, because it
 * observes on that fragment's view lifecycle and wires the buttons of both bars.
 */
package com.belrozo.videobox.chatlist.module

import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.ChatListFilter
import us.zoom.proguard.ChatListFilterBinding
import us.zoom.proguard.ChatListModule
import us.zoom.proguard.ChatListFragmentBase
import us.zoom.proguard.ChatListItem
import us.zoom.videomeetings.R
import us.zoom.zimmsg.chatlist.MMChatListRecyclerView
import us.zoom.zimmsg.chatlist.filter.MMCLFilterMenuDialog
import us.zoom.zmsg.dataflow.filter.DataFilter

class MMCLFilterTool(private val container: ViewGroup, private val recyclerView: MMChatListRecyclerView) : ChatListModule() {

    companion object {
        private const val TAG = "MMCLFilterTool"
    }

    override fun getType(): Int = 3

    /**
     * Holds the active filter wrapped as a DataFilter, or null when none is selected; only
     * applyFilter and clearFilter write it.
     */
    private val filterLiveData = MutableLiveData<DataFilter<ChatListItem>>()
    /**
     * Both bindings are inflated without a parent on first access, so getContext must be usable by
     * then; reading bindingResources also forces this inflation.
     */
    private val bindingLazy = lazy {
        ChatListFilterBinding.inflate(LayoutInflater.from(getContext()), null, false)
    }

    private val binding: ChatListFilterBinding get() = bindingLazy.value

    private val stickyBindingLazy = lazy {
        ChatListFilterBinding.inflate(LayoutInflater.from(getContext()), null, false)
    }

    private val stickyBinding: ChatListFilterBinding get() = stickyBindingLazy.value

    private val bindingResources: Resources get() = binding.root.resources

    fun getFilterLiveData(): LiveData<DataFilter<ChatListItem>> = filterLiveData

    private val filterMenuDialog = MMCLFilterMenuDialog()

    override fun getView(): View {
        val fragment = boundFragment
            ?: throw IllegalStateException("Module is not binded to a fragment")

        // Observing on viewLifecycleOwner stops delivery once the fragment's view is destroyed, so
        // bar updates never reach a torn-down view.
        filterMenuDialog.getSelectedFilter().observe(fragment.viewLifecycleOwner) {
            ZMLog.d(TAG, "onFilterUpdate: $it")
            if (it == null) {
                clearFilter()
            } else {
                applyFilter(it)
            }
        }

        // The inline buttons are wired first, then the sticky copy is set up and added, so both
        // bars respond before the inline root is handed back.
        bindFragment(fragment)
        setupLayout(fragment)
        return binding.root
    }

    private fun setupLayout(fragment: Fragment) {
        bindClickListeners(stickyBinding, fragment)

        val view = stickyBinding.root

        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
            }

        // Starts INVISIBLE, which in a LinearLayout still reserves its height, until the scroll
        // listener decides it should show.
        view.visibility = View.INVISIBLE
        view.setBackgroundColor(view.context.getColor(R.color.zm_white))

        // Show the sticky copy once the inline filter bar has scrolled out of view
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                        ?: return

                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // Only a view attached as a RecyclerView child carries
                    // RecyclerView.LayoutParams; otherwise the position falls back to NO_POSITION
                    // (-1).
                    val viewPosition = if (binding.root.layoutParams is RecyclerView.LayoutParams) {
                        layoutManager.getPosition(binding.root)
                    } else {
                        RecyclerView.NO_POSITION
                    }

                    // Example: with the inline bar at position 0, a first visible item of 0 hides
                    // the sticky copy and a first visible item of 3 shows it; with viewPosition
                    // -1, any first visible item from 0 up shows it.
                    if (firstVisibleItemPosition <= viewPosition) {
                        stickyBinding.root.visibility = View.INVISIBLE
                    } else {
                        stickyBinding.root.visibility = View.VISIBLE
                    }
                }
            }
        )

        container.addView(stickyBinding.root)
    }

    /**
     * Both copies share the same handlers, so a tap on either one opens the same dialog or clears
     * the same selection.
     */
    private fun bindClickListeners(viewBinding: ChatListFilterBinding, fragment: Fragment) {
        viewBinding.filterButton.setOnClickListener {
            onFilterButtonClick(fragment, this, it)
        }

        viewBinding.clearButton.setOnClickListener {
            onClearButtonClick(this, it)
        }
    }

    private fun bindFragment(fragment: Fragment) {
        bindClickListeners(binding, fragment)
    }

    /**
     * Publishes the wrapper first, then resolves the filter's name once and writes it into both
     * copies, along with the selected icon and a clear-button description formatted with that
     * name.
     */
    private fun applyFilter(filter: ChatListFilter) {
        filterLiveData.value = FilterHolder(filter)

        val filterName = bindingResources.getString(
            filter.nameRes
        )
        for (viewBinding in listOf(binding, stickyBinding)) {
            viewBinding.filterNameText.text = filterName
            viewBinding.selectedFilterPanel.visibility = View.VISIBLE
            viewBinding.filterButton.setImageDrawable(
                bindingResources.getDrawable(R.drawable.ic_im_chatlist_filter_selected, null)
            )

            viewBinding.clearButton.contentDescription = bindingResources.getString(
                R.string.zm_im_chatlist_filter_clear_description_516881,
                filterName
            )
        }
    }

    /**
     * Reached when the dialog's selection emits null; publishes null and restores the unselected
     * state in both copies.
     */
    private fun clearFilter() {
        filterLiveData.value = null
        for (viewBinding in listOf(binding, stickyBinding)) {
            viewBinding.selectedFilterPanel.visibility = View.GONE
            viewBinding.filterButton.setImageDrawable(
                bindingResources.getDrawable(R.drawable.ic_im_chatlist_filter, null)
            )
        }
    }

    /**
     * Adapts a ChatListFilter to DataFilter: accept delegates to matches and the type comes from
     * the wrapped filter, so consumers apply that filter's own rules.
     */
    private class FilterHolder(var filter: ChatListFilter) : DataFilter<ChatListItem> {
        override fun accept(item: ChatListItem): Boolean {
            return filter.matches(item)
        }

        override fun getFilterType(): Int {
            return filter.getFilterType()
        }
    }

    private fun onFilterButtonClick(fragment: Fragment, tool: MMCLFilterTool, view: View) {
        // The dialog opens only for ChatListFragmentBase fragments; for any other fragment the tap
        // does nothing.
        if (fragment !is ChatListFragmentBase) {
            return
        }

        filterMenuDialog.show(fragment)
    }

    private fun onClearButtonClick(tool: MMCLFilterTool, view: View) {
        // Resetting goes through the dialog rather than calling clearFilter directly, so the bars
        // change only when the observer in getView receives the dialog's new selection.
        filterMenuDialog.clearSelection()
    }
}
