/*
 * Robolectric tests drive MainActivity through fake sensors and read its screen back. Phone
 * installs an accelerometer and a magnetometer before setting up the activity, then feeds sensor
 * events. It drains the main looper so headings reach the UI, and reads text from the Compose
 * semantics tree or draws the window into a bitmap. MainActivityTest checks the opening text,
 * headings, listener removal, theme colours and the preview. CompassLauncher renders chosen
 * headings to PNG files.
 */
package dev.velberen.compass

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensOnTheHeadingWithTheAppsResources() {
        val activity = Phone.start().get()
        assertEquals(listOf("0.0° N"), Phone.screenText(activity))
        assertEquals("Compass", activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_Compass, activity.themeResId)
    }

    @Test
    fun headingsReachTheScreenOnceBothSensorsReadUntilItCloses() {
        val controller = Phone.start()
        // Only a magnetic reading is sent, with no gravity yet, so the screen must still show the
        // opening heading.
        Phone.send(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f)
        assertEquals(listOf("0.0° N"), Phone.screenText(controller.get()))
        for ((heading, letter) in listOf(90f to "E", 270f to "W")) {
            Phone.turnTo(heading.toDouble())
            val text = Phone.screenText(controller.get()).single()
            // Readings pass through float trigonometry, so the printed heading is compared within
            // 0.1 degree.
            assertEquals(heading, text.substringBefore("°").toFloat(), 0.1f)
            assertEquals(letter, text.substringAfter("° "))
        }
        assertTrue(Phone.sensors.listeners.isNotEmpty())
        controller.pause().stop().destroy()
        Phone.idle()
        // Destroying the activity must leave no sensor listener registered with the shadow sensor
        // manager.
        assertTrue(Phone.sensors.listeners.isEmpty())
    }

    private fun assertScreenIn(scheme: ColorScheme) {
        val screen = Phone.screenshot(Phone.start().get())
        // A pixel two from the left edge and halfway down is expected to show only the scheme's
        // background colour.
        assertEquals(scheme.background.toArgb(), screen.getPixel(2, screen.height / 2))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lightByDefault() = assertScreenIn(lightColorScheme())

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "night")
    fun darkWhenThePhoneIsSetToDark() = assertScreenIn(darkColorScheme())

    @Test
    fun previewComposesTheThemeAlone() {
        val activity = Phone.start().get()
        activity.setContent { DefaultPreview() }
        Phone.idle()
        assertTrue(Phone.screenText(activity).isEmpty())
    }
}

/** The start: prints the screen's text for each of -Dheadings and saves it as target/compass-<heading>.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi") // a phone's density, so that the whole dial shows
class CompassLauncher {
    @Test
    fun launch() {
        val activity = Phone.start().get()
        // Headings come from the comma-separated headings system property, which defaults to a
        // single 0.
        for (heading in System.getProperty("headings", "0").split(",")) {
            Phone.turnTo(heading.toDouble())
            println("$heading: " + Phone.screenText(activity).joinToString(" "))
            File("target/compass-$heading.png").outputStream().use { Phone.screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

object Phone {
    val sensors get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    /**
     * Sensors are added before setup, so the activity finds a default accelerometer and
     * magnetometer when it registers.
     */
    fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensors.addSensor(SensorBuilder.newBuilder().setType(type).build())
        }
        it.setup()
    }

    fun send(type: Int, vararg values: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getSensorList(type)[0], values).build())
        // Draining the looper lets the heading travel from the listener to the screen before the
        // caller reads it.
        idle()
    }

    // A phone lying flat, its top turned to [heading]: gravity down, the Earth's field north and down.
    fun turnTo(heading: Double) {
        // With gravity straight down, the field's horizontal part (-20 sin h, 20 cos h) points
        // north in phone axes. At 90 it is (-20, 0): north lies to the left, so the top faces
        // east.
        val h = Math.toRadians(heading)
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        send(Sensor.TYPE_MAGNETIC_FIELD, (-20 * sin(h)).toFloat(), (20 * cos(h)).toFloat(), -40f)
    }

    // Tests end idle: a task Robolectric drops between tests stalls Compose's dispatcher in the next.
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun screenText(activity: Activity): List<String> {
        // The content view's first child hosts Compose, and its own first child is the root that
        // exposes the semantics tree.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Collects each node's Text entries and then its children's, depth first.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        return texts((content.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * Renders the whole window at its current size into an ARGB bitmap.
     */
    fun screenshot(activity: Activity): Bitmap = activity.window.decorView.let { view ->
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
