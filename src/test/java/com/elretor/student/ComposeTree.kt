/*
 * Lets Robolectric tests find and drive Compose content inside ordinary views. composeRoot
 * searches the view tree depth-first for the composition's root, and semanticsNodes flattens its
 * tree so text, texts and click can read it and act on it. useTestFrames pauses the choreographer
 * and settle advances the clock, so frames come only when a test asks for them; click settles by
 * itself.
 */
package com.elretor.student

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

// Compose's test rule is not served for Compose 1.4: these read the merged semantics tree of the
// composition under a view and run its actions, as an accessibility service would.

private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

/** Before each Compose test: frames come as the clock moves, since these screens animate without end. */
fun useTestFrames() = ShadowChoreographer.setPaused(true)

/** Lets frames and the work they start run, 50 ms at a time, for two seconds. */
fun settle() = repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

/**
 * Nodes come in pre-order, each parent before its children. The !! throws if the view holds no
 * composition.
 */
fun View.semanticsNodes(): List<SemanticsNode> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return composeRoot()!!.semanticsOwner.rootSemanticsNode.all()
}

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun View.texts() = semanticsNodes().mapNotNull { it.text() }

fun View.click(text: String) {
    // first throws unless some node's text equals the string exactly. A node with several Text
    // entries is matched on those entries joined with ", ".
    semanticsNodes().first { it.text() == text }.config[SemanticsActions.OnClick].action!!()
    settle()
}
