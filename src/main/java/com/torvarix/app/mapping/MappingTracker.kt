/*
 * Pedestrian dead reckoning from phone sensors: a rotation-vector sensor gives heading relative to
 * the first reading after begin(), and each step-detector event or simulateStep moves the position
 * one stride along that heading. Every change replaces the immutable TrackingSnapshot and hands it
 * to onSnapshot. begin() resets and unregisters, so resume() must follow to start the sensors;
 * pause() stops them, and rebase() moves the position without touching heading or step count.
 */
package com.torvarix.app.mapping

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class MappingTracker(context: Context, private val onSnapshot: (TrackingSnapshot) -> Unit) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Prefers the game rotation vector, which ignores the magnetometer, and falls back to the
     * standard rotation vector.
     */
    private val rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val stepSensor = sensors.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private var snapshot = TrackingSnapshot()
    private var strideMeters = 0.75
    private var latestHeading = 0.0
    private var initialYaw: Double? = null
    private var registered = false

    fun begin(strideMeters: Double) {
        pause()
        this.strideMeters = strideMeters
        snapshot = TrackingSnapshot()
        latestHeading = 0.0
        initialYaw = null
        onSnapshot(snapshot)
    }

    fun resume(): String? {
        // Already registered counts as success; a null result means the listeners are running.
        if (registered) return null
        val rotation = rotationSensor
            ?: return "This phone has no supported rotation sensor."
        val steps = stepSensor
            ?: return "This phone has no step detector."
        // The non-short-circuit and attempts both registrations; if either fails, pause() removes
        // whichever one succeeded.
        registered = sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME) and
            sensors.registerListener(this, steps, SensorManager.SENSOR_DELAY_NORMAL)
        if (!registered) {
            pause()
            return "The motion sensors could not be started."
        }
        return null
    }

    fun pause() {
        sensors.unregisterListener(this)
        registered = false
    }

    fun rebase(x: Double, y: Double) {
        snapshot = snapshot.copy(x = x, y = y)
        onSnapshot(snapshot)
    }

    fun simulateStep() {
        applyStep()
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR -> updateHeading(event.values)
            Sensor.TYPE_STEP_DETECTOR -> applyStep()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    // Heading is measured relative to the first yaw seen after begin().
    private fun updateHeading(rotationVector: FloatArray) {
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, rotationVector)
        SensorManager.getOrientation(rotation, orientation)
        val yaw = orientation[0].toDouble()
        // The first yaw after begin() becomes the zero heading.
        initialYaw = initialYaw ?: yaw
        // Example: initial yaw 1.0, later yaw -2.5 gives -3.5, normalized to about 2.78 radians.
        latestHeading = normalizeRadians(yaw - initialYaw!!)
        snapshot = snapshot.copy(headingRadians = latestHeading)
        onSnapshot(snapshot)
    }

    private fun applyStep() {
        // Heading 0 moves along +y and heading π/2 adds a full stride to x; the latest heading is
        // used, not one matched to the step's time.
        snapshot = snapshot.copy(
            x = snapshot.x + sin(latestHeading) * strideMeters,
            y = snapshot.y + cos(latestHeading) * strideMeters,
            headingRadians = latestHeading,
            stepCount = snapshot.stepCount + 1,
        )
        onSnapshot(snapshot)
    }

    private fun normalizeRadians(value: Double): Double {
        var normalized = value
        // Loops rather than one subtraction so any multiple of 2π is folded into -π..π.
        while (normalized > PI) normalized -= 2.0 * PI
        while (normalized < -PI) normalized += 2.0 * PI
        return normalized
    }
}
