// Example host for the UI explorations in MyUIExploring.kt: shows the one named by the
// "exploration" extra (AnimatableTest, AnimatedContentTest, TabTest or PagerTest).
package us.zoom.zclips

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class ExploringActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Chooses the composable from the exploration extra. If the extra is missing or
            // unknown, no branch matches and the activity stays empty.
            when (intent.getStringExtra("exploration")) {
                "AnimatableTest" -> AnimatableTest()
                "AnimatedContentTest" -> AnimatedContentTest()
                "TabTest" -> TabTest()
                "PagerTest" -> PagerTest()
            }
        }
    }
}
