/*
 * Drives the example chat list under Robolectric to check the filter tool. Picking a filter from
 * its dialog must update both the inline bar (list row 0) and its sticky copy, and must publish a
 * filter through getFilterLiveData; clearing the filter undoes both. Scrolling must show the
 * sticky copy only while the inline bar is off screen. A separate test checks the inflate and bind
 * rules of MeetingPresenceStateBinding. Every list test starts from open().
 */
package com.belrozo.videobox.chatlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.belrozo.videobox.chatlist.example.ChatListExampleActivity
import com.belrozo.videobox.chatlist.example.ChatListExampleFragment
import com.elretor.student.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import us.zoom.proguard.MeetingPresenceStateBinding
import us.zoom.videomeetings.R
import us.zoom.zmeetingmsg.view.MeetingPresenceStateView

@RunWith(RobolectricTestRunner::class)
class ChatListTest {

    /**
     * setup() takes the activity to resumed, and idleMain then lets layout run, so
     * list.getChildAt(0) exists when the tests read it.
     */
    private fun open(): ChatListExampleFragment {
        val activity = Robolectric.buildActivity(ChatListExampleActivity::class.java).setup().get()
        idleMain()
        return activity.supportFragmentManager.fragments.single() as ChatListExampleFragment
    }

    /**
     * Gets the resource id that the ImageView's current drawable was made from, so the icon swap
     * can be checked by id.
     */
    private fun ImageView.iconRes() = shadowOf(drawable).createdFromResId

    @Test
    fun choosingAFilterShowsAndPublishesItAndClearingRemovesIt() {
        val fragment = open()
        val bar = fragment.list.getChildAt(0)
        // The fragment's root holds the list at index 0 and the sticky container at index 1; the
        // sticky bar is that container's first child.
        val sticky = ((fragment.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)
        bar.findViewById<View>(R.id.filterButton).performClick()
        // Item 0 of the filter dialog is the choice that afterwards reads "Unread".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleMain()

        for (copy in listOf(bar, sticky)) {
            assertEquals("Unread", copy.findViewById<TextView>(R.id.filterNameText).text)
            assertEquals(View.VISIBLE, copy.findViewById<View>(R.id.selectedFilterPanel).visibility)
            assertEquals(R.drawable.ic_im_chatlist_filter_selected, copy.findViewById<ImageView>(R.id.filterButton).iconRes())
            assertEquals("Clear filter: Unread", copy.findViewById<View>(R.id.clearButton).contentDescription)
        }
        val filter = fragment.filterTool.getFilterLiveData().value!!
        // The published filter must accept exactly the unread items, in order: of the 20 items
        // that is Chat 3, 6, 9, 12, 15 and 18.
        assertEquals(fragment.items.filter { it.unread }, fragment.items.filter(filter::accept))

        // Only the inline bar's clear button is clicked, yet the sticky copy must reset too, so
        // the two copies share one state.
        bar.findViewById<View>(R.id.clearButton).performClick()
        idleMain()
        assertNull(fragment.filterTool.getFilterLiveData().value)
        for (copy in listOf(bar, sticky)) {
            assertEquals(View.GONE, copy.findViewById<View>(R.id.selectedFilterPanel).visibility)
            assertEquals(R.drawable.ic_im_chatlist_filter, copy.findViewById<ImageView>(R.id.filterButton).iconRes())
        }
    }

    @Test
    fun stickyBarShowsOnlyWhileTheInlineBarIsScrolledAway() {
        val fragment = open()
        val sticky = ((fragment.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0)
        // At the top the sticky copy must be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, sticky.visibility)
        // Scrolling to position 15 pushes row 0, the inline bar, out of view.
        fragment.list.scrollToPosition(15)
        idleMain()
        assertEquals(View.VISIBLE, sticky.visibility)
        fragment.list.scrollToPosition(0)
        idleMain()
        assertEquals(View.INVISIBLE, sticky.visibility)
    }

    @Test
    fun presenceStateBindingInflatesIntoAParentOnlyWhenAskedAndBindsAView() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)
        // With attachToParent false the root is built but not added to parent; with true it is
        // added, which root.parent confirms.
        val detached = MeetingPresenceStateBinding.inflate(inflater, parent, false)
        assertTrue(detached.root is MeetingPresenceStateView)
        assertEquals(0, parent.childCount)
        assertSame(parent, MeetingPresenceStateBinding.inflate(inflater, parent, true).root.parent)
        // bind on an existing view gives back a binding whose presenceStateView is that same view.
        assertSame(detached.root, MeetingPresenceStateBinding.bind(detached.root).presenceStateView)
    }
}
