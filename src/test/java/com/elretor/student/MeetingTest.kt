/*
 * Follows a meeting from the web page's bridge into MeetingActivity. The started intent must carry
 * the display name with the id in brackets, plus the meeting number and password taken from the
 * link. The meeting screen must first show "Joining meeting" and then finish within the ten
 * seconds given to waitFor.
 */
package com.elretor.student

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingTest {

    @Before
    fun frames() = useTestFrames()

    @Test
    fun meetingShowsTheJoinScreenThenClosesOnceTheRefusedSdkRetriesAreSpent() {
        val page = launchApp()
        page.bridge().startMeeting("https://zoom.us/j/123?pwd=abc", "7", "Asha")
        val intent = shadowOf(page).nextStartedActivity
        assertEquals("Asha(7)", intent.getStringExtra("displayName"))
        assertEquals("123", intent.getStringExtra("meetingId"))
        assertEquals("abc", intent.getStringExtra("password"))

        val meeting = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup().get()
        idleMain()
        assertTrue(meeting.window.decorView.texts().contains("Joining meeting"))
        waitFor(10) { meeting.isFinishing }
    }
}
