/*
 * Draws a compass screen that turns with a heading read from a SensorDataManager. MainPage creates
 * the manager when it enters composition and collects angles from its channel into Compose state,
 * so each new angle redraws the Canvas. Inside a rotation by the negative angle, the Canvas draws
 * the dial letters, tick marks and two needle triangles. The outer ring and the top marker stay
 * fixed. When MainPage leaves composition, the disposal calls cancel on the manager and cancels
 * the collecting job.
 */
package dev.velberen.compass

import android.graphics.Paint
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.velberen.compass.ui.theme.CompassTheme
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CompassTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    MainPage()
                }
            }
        }
    }
}

@Composable
fun MainPage() {
    // Holds the heading in degrees; each write recomposes the Text and redraws the Canvas that
    // read it.
    var angle by remember { mutableStateOf(0f) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The Unit key runs this block once each time MainPage enters composition, so recomposition
    // does not create and initialise another manager.
    DisposableEffect(Unit) {
        val manager = SensorDataManager(ctx).also { it.init() }

        val job = scope.launch {
            // Each value is taken from the channel once; onEach stores it, and the empty collect
            // keeps the coroutine suspended until the job is cancelled.
            manager.data.receiveAsFlow()
                .onEach { angle = it }
                .collect {}
        }

        // Both the manager and the collector must be stopped here, or they would outlive the
        // screen.
        onDispose {
            manager.cancel()
            job.cancel()
        }
    }
    val bg = MaterialTheme.colorScheme.background
    val fg = MaterialTheme.colorScheme.onBackground
    val tertiary = MaterialTheme.colorScheme.tertiary
    val primary = MaterialTheme.colorScheme.primary
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxSize()
    ) {
        // toInt truncates toward zero before the lookup, so 359.7 is looked up as 359.
        Text(text = angle.toString() + "° " + Cardinal.fromDegree(angle.toInt()).letter)
        Canvas(
            modifier = Modifier
                .width(128.dp)
                .height(128.dp)
        ) {

            // The radius is the full width rather than half of it, so the ring reaches past the
            // 128 dp canvas, which does not clip its drawing.
            drawCircle(
                color = fg,
                style = Stroke(width = 15f),
                radius = size.width,
                center = Offset(size.width / 2, size.height / 2)
            )

            // The triangle's tip is at the bottom centre and its 90 px base lies on the horizontal
            // middle, so unrotated it points down from the centre.
            val triangle = Path().apply {
                moveTo(size.width / 2, size.height)
                lineTo((size.width / 2) + 45f, size.height / 2)
                lineTo((size.width / 2) - 45f, size.height / 2)
                lineTo(size.width / 2, size.height)
            }

            // The dial turns against the heading so its letters stay on the real directions.
            rotate(-angle) {

                // Each letter is turned about the centre by its degree and drawn with its baseline
                // w/2 + 40 px above the top edge, which is w + 40 px from the centre, just outside
                // the ring.
                for (d in Cardinal.values()) {
                    rotate(d.degree) {
                        drawIntoCanvas { cnv ->
                            cnv.nativeCanvas.drawText(
                                d.letter,
                                size.width / 2,
                                -(size.width / 2 + 40),
                                Paint().apply {
                                    textSize = 70f
                                    color = android.graphics.Color.argb(fg.alpha, fg.red, fg.green, fg.blue)
                                    textAlign = Paint.Align.CENTER
                                }
                            )
                        }
                    }
                }
                // Draws 36 ticks, 0 to 350 in steps of 10; each runs 25 px inward from the ring's
                // radius.
                for (i in 0..350 step 10) {
                    rotate(i.toFloat()) {

                        drawLine(
                            color = fg,
                            start = Offset(size.width / 2, size.height / 2 - size.width + 25),
                            end = Offset(size.width / 2, size.height / 2 - size.width),
                            strokeWidth = 5f
                        )
                    }

                }

                // The primary triangle stays pointing down, toward the dial's south side.
                drawPath(triangle, SolidColor(primary))

                // The baseline sits 10 px above the centre; turning by 180° carries the S onto the
                // downward primary triangle.
                rotate(180f) {
                    drawIntoCanvas { it.nativeCanvas.drawText(
                            Cardinal.SOUTH.letter,
                            size.width / 2,
                            size.height / 2 - 10,
                            Paint().apply {
                                textSize = 70f
                                color = android.graphics.Color.argb(bg.alpha, bg.red, bg.green, bg.blue)
                                textAlign = Paint.Align.CENTER
                            }
                        )
                    }
                }

                // Flips the triangle so that it points up, toward the north side, in the tertiary
                // colour.
                rotate(180f) {
                    drawPath(triangle, SolidColor(tertiary))

                    // This second 180° turn cancels the outer one, so the N is drawn just above
                    // the centre on the upward triangle.
                    rotate(180f) {
                        drawIntoCanvas { it.nativeCanvas.drawText(
                                Cardinal.NORTH.letter,
                                size.width / 2,
                                size.height / 2 - 10,
                                Paint().apply {
                                    textSize = 70f
                                    color = android.graphics.Color.argb(bg.alpha, bg.red, bg.green, bg.blue)
                                    textAlign = Paint.Align.CENTER
                                }
                            )
                        }
                    }

                }

            }

            // Drawn outside the rotation, so this line always marks the top of the dial, reaching
            // 30 px inside and outside the ring.
            drawLine(
                color = primary,
                start = Offset(size.width / 2, size.height / 2 - size.width + 30),
                end = Offset(size.width / 2, size.height / 2 - size.width - 30),
                strokeWidth = 10f
            )

        }
    }
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // The preview shows only an empty theme, not MainPage.
    CompassTheme {}
}
