/*
 * Opens ExploringActivity under Robolectric with the screen to explore named in the "exploration"
 * extra, then checks what that screen shows. Every test goes through show after useTestFrames has
 * run, and reads texts and semantics nodes from the returned root view or drives clicks on it.
 */
package us.zoom.zclips

import android.content.Intent
import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elretor.student.click
import com.elretor.student.semanticsNodes
import com.elretor.student.settle
import com.elretor.student.texts
import com.elretor.student.useTestFrames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploringTest {
    @Before
    fun frames() = useTestFrames()

    /**
     * Builds with setup() so the activity is created, started and resumed, then settles it before
     * returning the window's root view, so the helpers search everything the activity shows.
     */
    private fun show(exploration: String): View {
        val intent = Intent().putExtra("exploration", exploration)
        val activity = Robolectric.buildActivity(ExploringActivity::class.java, intent).setup().get()
        settle()
        return activity.window.decorView
    }

    @Test
    fun animatableCountsTaps() {
        val screen = show("AnimatableTest")
        // The second click needs the label the first tap produced, so each tap must raise the
        // count by exactly one.
        screen.click("count = 0")
        screen.click("count = 1")
        assertTrue(screen.texts().contains("count = 2"))
    }

    @Test
    fun animatedContentOffersItsTwoButtons() {
        val screen = show("AnimatedContentTest")
        val buttons = screen.semanticsNodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }
        assertEquals(2, buttons.size)
        // Each button's click action is invoked directly; with no assertion afterwards, the test
        // only checks that both clicks and the settle raise no error.
        buttons.forEach { it.config[SemanticsActions.OnClick].action!!() }
        settle()
    }

    @Test
    fun choosingATabShowsIt() {
        val screen = show("TabTest")
        assertTrue(screen.texts().contains("Text tab 1 selected"))
        screen.click("Tab 3 with lots of text bulabulabulabulabula")
        assertTrue(screen.texts().contains("Text tab 3 selected"))
    }

    @Test
    fun pagerOpensOnTheSecondOfTenPages() {
        val screen = show("PagerTest")
        // single fails unless exactly one node offers ScrollToIndex, which is how the pager is
        // picked out.
        val pager = screen.semanticsNodes().single { SemanticsActions.ScrollToIndex in it.config }
        val position = pager.config[SemanticsProperties.HorizontalScrollAxisRange]
        assertEquals(1f, position.value())
        // A lazy layout that can still scroll on reports one past its last item.
        assertEquals(11f, position.maxValue())
    }
}
