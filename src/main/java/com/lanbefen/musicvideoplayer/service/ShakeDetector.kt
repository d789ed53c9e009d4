/*
 * Single shared accelerometer listener. start registers it and stores the listener, stop
 * unregisters and clears both, and update retunes sensitivity without restarting. State lives in
 * the object, so it serves one listener at a time.
 */
package com.lanbefen.musicvideoplayer.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Listens to the accelerometer and calls onShake after shakeCount shakes in a row. A shake is an
 * acceleration more than threshold g above gravity; shakes count once per 250 ms and the run
 * restarts after 1500 ms without one.
 */
object ShakeDetector : SensorEventListener {
    interface OnShakeListener {
        fun onShake()
    }

    private var sensorManager: SensorManager? = null
    private var listener: OnShakeListener? = null
    private var threshold = 1f
    private var shakeCount = 1
    private var shakes = 0
    private var lastShakeTime = 0L

    fun start(context: Context, listener: OnShakeListener) {
        this.listener = listener
        shakes = 0
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager?.let {
            it.registerListener(this, it.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        listener = null
    }

    fun update(threshold: Float, shakeCount: Int) {
        this.threshold = threshold
        this.shakeCount = shakeCount
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // Magnitude in g: with threshold 1, a reading must exceed 2 g, about 19.6 m/s², to count.
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        if (g - 1f <= threshold) return
        // Event timestamps are nanoseconds; dividing by 1,000,000 gives milliseconds.
        val now = event.timestamp / 1_000_000
        // A spike within 250 ms of the last counted one is ignored and does not move
        // lastShakeTime.
        if (now - lastShakeTime < 250) return
        if (now - lastShakeTime > 1500) shakes = 0
        lastShakeTime = now
        // With shakeCount 3, the third spike in a run fires onShake and restarts the count; spikes
        // must be 250 to 1500 ms apart. A shakeCount of 1 or less fires on every counted shake.
        if (++shakes >= shakeCount) {
            shakes = 0
            listener?.onShake()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
