/*
 * Turns accelerometer and magnetometer events into compass headings. init registers one listener
 * for both sensors. Each event stores a copy of its values by sensor type, and once both kinds are
 * held a heading is computed and offered on data. cancel unregisters the listener.
 */
package dev.velberen.compass

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.channels.Channel

class SensorDataManager(context: Context) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val readings = HashMap<Int, FloatArray>()

    // Headings in degrees, 0 north, 90 east; conflated, so sending never blocks and the newest one waits.
    val data = Channel<Float>(Channel.CONFLATED)

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            readings[event.sensor.type] = event.values.clone()
            // No heading is computed until both sensors have reported, so a lone magnetic reading
            // sends nothing.
            val gravity = readings[Sensor.TYPE_ACCELEROMETER] ?: return
            val rotation = FloatArray(9)
            if (!SensorManager.getRotationMatrix(rotation, null, gravity, readings[Sensor.TYPE_MAGNETIC_FIELD] ?: return)) return
            val azimuth = SensorManager.getOrientation(rotation, FloatArray(3))[0]
            // Azimuth runs from -180 to 180 degrees, so -90 becomes (-90 + 360) % 360 = 270, which
            // is west.
            data.trySend((Math.toDegrees(azimuth.toDouble()).toFloat() + 360f) % 360f)
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    fun init() {
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun cancel() = sensorManager.unregisterListener(listener)
}
