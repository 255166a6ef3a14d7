/*
 * Shows a loading indicator for joining a meeting: the text centered in a padded 400 dp box, over
 * a teal circle outline with a yellow quarter arc that spins around it. An infinite transition
 * supplies the arc's start angle, and reading that animated value inside the draw lambda makes the
 * arc canvas redraw every frame while the circle canvas stays still.
 */
package com.elretor.student

import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun JoiningMeetingContent() {
    val infiniteTransition = rememberInfiniteTransition()
    // Sweeps 0 to 360 linearly every 2000 ms; Restart jumps back to 0, the same position as 360,
    // so the rotation looks continuous. At 500 ms the angle is 90, so the 90-degree arc covers 90
    // to 180 degrees, measured clockwise from the 3 o'clock position.
    val angle by infiniteTransition.animateFloat(
        initialValue = 0F,
        targetValue = 360F,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        )
    )

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(28.dp))

        // Each child uses align(Center), which overrides the TopStart content alignment, so the
        // text and both canvases share one centre.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .size(400.dp)
                .padding(24.dp)
        ) {
            Text(
                "Joining meeting",
                modifier = Modifier.align(Alignment.Center),
                color = Color(AndroidColor.parseColor("#08C5A7"))
            )

            // Both canvases have the same size and alignment, so the later arc canvas is drawn
            // over this circle; the 5F stroke widths are pixels, not dp.
            Canvas(
                modifier = Modifier.align(Alignment.Center).size(150.dp),
                onDraw = {

                    drawCircle(
                        color = Color(AndroidColor.parseColor("#08C5A7")),
                        style = Stroke(width = 5F)
                    )

                }
            )

            // Rotating arc drawn over the circle, driven by the animated angle
            Canvas(
                modifier = Modifier.align(Alignment.Center).size(150.dp),
                onDraw = {
                    drawArc(
                        color = Color(0xFFF9D71C),
                        startAngle = angle,
                        sweepAngle = 90F,
                        useCenter = false,
                        style = Stroke(
                            width = 5F,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round
                        )
                    )
                }
            )
        }
    }
}
