package com.elretor.student

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

// Compose's test rule is not served for Compose 1.4: these read the merged semantics tree of the
// composition under a view and run its actions, as an accessibility service would.

private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

fun View.semanticsNodes(): List<SemanticsNode> {
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return composeRoot()!!.semanticsOwner.rootSemanticsNode.all()
}

fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

fun View.texts() = semanticsNodes().mapNotNull { it.text() }

fun View.click(text: String) {
    semanticsNodes().first { it.text() == text }.config[SemanticsActions.OnClick].action!!()
    idleMain()
}
