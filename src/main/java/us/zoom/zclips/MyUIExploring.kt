/*
 * Four standalone composables each exercise a Compose UI feature: a click counter that drives an
 * Animatable background color, a counter feeding AnimatedContent with fade transitions, a tab row
 * with a custom bordered indicator, and a ten-page horizontal pager whose current page is watched
 * through snapshotFlow. Each keeps its own remembered state, and none calls another. A state
 * change recomposes its composable or restarts its keyed effect.
 */
package us.zoom.zclips

import androidx.compose.animation.Animatable
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.with
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp


/**
 * Tapping the centered text increments count, and each new count restarts the effect that animates
 * the full-screen background toward green or red over two seconds.
 */
@Composable
fun AnimatableTest() {

    var count by remember { mutableStateOf(0) }
    // Remembered so the animated color survives recomposition; it starts gray, and the first
    // effect run (count 0) animates it from gray to green.
    val color = remember { Animatable(Color.Gray) }
    // Remembered so every animateTo call reuses the same two-second linear spec.
    var tweenSpec: AnimationSpec<Color> = remember {
        tween(
            durationMillis = 2000,
            easing = LinearEasing,
        )
    }

    // Keyed on count, so a tap cancels any running animateTo and starts a new one from the color
    // reached so far; for example, tapping once at count 0 gives count 1, which heads toward red.
    LaunchedEffect(count) {
        // Animate to green on even counts, to red on odd ones
        color.animateTo(
            if (count % 2 == 0) Color.Green else Color.Red,
            // Animates with a constant speed
            tweenSpec,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color.value),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "count = $count",
            modifier = Modifier
                .align(Alignment.Center)
                .clickable { count++ }
        )
    }
}


/**
 * One button raises and the other lowers a shared count; each change of count becomes a new target
 * state for AnimatedContent, which fades the old content out while the new content fades in.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AnimatedContentTest() {

    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // Remembered inside the Row lambda, so both buttons and AnimatedContent read and write the
        // same value.
        var count by remember { mutableStateOf(0) }

        Button(
            onClick = { count++ },
            content = { }
        )

        Button(
            onClick = { count-- },
            content = { }
        )

        AnimatedContent(
            targetState = count,
            transitionSpec = { fadeIn() with fadeOut() },
            content = { }
        )
    }
}


@Composable
fun TabTest() {

    // Zero-based index of the selected tab; it is only ever set from forEachIndexed over titles,
    // so it stays within 0 to 2.
    var state by remember { mutableStateOf(0) }
    val titles = listOf("Tab 1", "Tab 2", "Tab 3 with lots of text bulabulabulabulabula")

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top
    ) {

        TabRow(
            selectedTabIndex = state,
            indicator = { tabPositions ->
                Box(
                    with(TabRowDefaults) {
                        // tabIndicatorOffset places and sizes the indicator to match the selected
                        // tab; the following padding insets the red rounded border by 5dp inside
                        // that area.
                        Modifier.tabIndicatorOffset(tabPositions[state])
                    }
                        .padding(5.dp)
                        .fillMaxSize()
                        .border(
                            BorderStroke(
                                width = 2.dp,
                                color = Color.Red
                            ),
                            RoundedCornerShape(size = 5.dp)
                        )
                )
            },
            tabs = {
                titles.forEachIndexed { index, title ->
                    Tab(
                        selected = state == index,
                        onClick = { state = index },
                        text = { Text(text = title) },
                        selectedContentColor = Color.Gray,
                        unselectedContentColor = Color.Blue,
                    )
                }
            }
        )

        // Adds one to the zero-based index, so the shown number runs from 1 to 3.
        Text(
            text = "Text tab ${state + 1} selected",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}


@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PagerTest() {

    // Starts on page 1, the second page, with no partial offset; it lies within the pager's 0 to 9
    // range.
    val pagerState = rememberPagerState(
        initialPage = 1,
        initialPageOffsetFraction = 0f,
    )

    // Keyed on pagerState, so the collection runs once for the state's lifetime; snapshotFlow
    // emits currentPage whenever it changes.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect { }
    }

    // The 30dp horizontal content padding lets neighboring pages show at the edges, and they are
    // separated by 5dp.
    HorizontalPager(
        pageCount = 10,
        state = pagerState,
        modifier = Modifier,
        contentPadding = PaddingValues(horizontal = 30.dp),
        pageSpacing = 5.dp,
    ) { }
}
