/*
 * Turns device orientation sensors into one compass heading in degrees within [0, 360), published
 * through userHeadingFlow. start registers only the best source found at construction: the
 * rotation vector, else the magnetometer and accelerometer pair, else the legacy orientation
 * sensor; stop unregisters them all. Each sample's rotation matrix is corrected for display
 * rotation, then applySmoothedHeading eases the published value towards it. GPS bearings and the
 * manual setters overwrite both the published value and smoothedHeading, so later sensor samples
 * ease on from that value.
 */
package com.renvavan.localchat.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.view.WindowManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages the device's compass sensor to read orientation and handle heading indicators dynamically.
 */
class CompassManager(
    private val context: Context,
) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var isListening = false

    // Sensors
    private var rotationVectorSensor: Sensor? = null
    private var magneticSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var orientationSensor: Sensor? = null

    // Accessors
    private val _userHeading = MutableStateFlow(0f)
    /**
     * Starts at 0 before any reading arrives, so collectors see north until a sensor, GPS or
     * manual value is applied.
     */
    val userHeadingFlow: StateFlow<Float> = _userHeading.asStateFlow()

    private val _hasHardwareCompass = MutableStateFlow(false)
    /**
     * Set once, at construction, by detectSensors; onLocationUpdate reads it to decide whether GPS
     * bearings may replace the sensor heading.
     */
    val hasHardwareCompassFlow: StateFlow<Boolean> = _hasHardwareCompass.asStateFlow()

    // Sensors buffers
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    /**
     * The pair path needs one reading from each sensor before it can build a matrix; these flags
     * are never reset, so after the first pair every sample from either sensor is combined with
     * the latest value of the other.
     */
    private var hasAccelReading = false
    private var hasMagReading = false

    // Smoothing state
    private var smoothedHeading = 0f

    init {
        detectSensors()
    }

    private fun detectSensors() {
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotationVectorSensor == null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        }
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)

        // True if any of the three paths that start can use exists; the pair path counts only when
        // both sensors are present.
        val hasHardware =
            rotationVectorSensor != null ||
                (magneticSensor != null && accelerometerSensor != null) ||
                orientationSensor != null
        _hasHardwareCompass.value = hasHardware
    }

    fun start() {
        if (isListening) return
        isListening = true

        if (rotationVectorSensor != null) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)
        } else if (magneticSensor != null && accelerometerSensor != null) {
            sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
        } else if (orientationSensor != null) {
            sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        if (!isListening) return
        isListening = false
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) return

        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                computeAzimuth()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Only the first three axis values are copied; the matrix is rebuilt whenever
                // either sensor reports and the other has already reported.
                System.arraycopy(event.values, 0, accelerometerReading, 0, 3)
                hasAccelReading = true
                if (hasMagReading) {
                    // getRotationMatrix returns false when the readings cannot produce a matrix;
                    // the sample is then dropped and the heading keeps its previous value.
                    if (SensorManager.getRotationMatrix(
                        rotationMatrix,
                        null,
                        accelerometerReading,
                        magnetometerReading
                    )
                    ) {
                        computeAzimuth()
                    }
                }
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, 3)
                hasMagReading = true
                if (hasAccelReading) {
                    if (SensorManager.getRotationMatrix(
                        rotationMatrix,
                        null,
                        accelerometerReading,
                        magnetometerReading
                    )
                    ) {
                        computeAzimuth()
                    }
                }
            }
            Sensor.TYPE_ORIENTATION -> {
                // The legacy sensor already reports azimuth in degrees, so it skips the matrix
                // steps and only wraps negatives into [0, 360).
                var azimuth = event.values[0]
                if (azimuth < 0f) azimuth += 360f
                applySmoothedHeading(azimuth)
            }
        }
    }

    private fun computeAzimuth() {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // Display rotation is read on every sample, so turning the device takes effect at once;
        // without a WindowManager the natural orientation is used.
        val rotation = windowManager?.defaultDisplay?.rotation ?: android.view.Surface.ROTATION_0

        // Remapping swaps and negates axes so the azimuth follows the screen's current up
        // direction rather than the device's natural one; in ROTATION_90, for example, the device
        // Y axis becomes the new X.
        when (rotation) {
            android.view.Surface.ROTATION_90 ->
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_Y,
                    SensorManager.AXIS_MINUS_X,
                    remappedMatrix
                )
            android.view.Surface.ROTATION_180 ->
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_MINUS_X,
                    SensorManager.AXIS_MINUS_Y,
                    remappedMatrix
                )
            android.view.Surface.ROTATION_270 ->
                SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_MINUS_Y,
                    SensorManager.AXIS_X,
                    remappedMatrix
                )
            else -> System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9)
        }

        SensorManager.getOrientation(remappedMatrix, orientationAngles)

        // azimuth is in radians, range is -PI to PI. Convert to degrees and wrap negatives into [0, 360).
        var azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
        if (azimuth < 0f) {
            azimuth += 360f
        }
        applySmoothedHeading(azimuth)
    }

    /**
     * Low-pass filters the heading, moving towards the raw azimuth along the shortest angular path.
     */
    private fun applySmoothedHeading(rawAzimuth: Float) {
        // Reduces the gap to within [-180, 180] so the heading turns the short way across north:
        // from 350 to 10 the raw difference -340 becomes +20.
        var shortestDiff = (rawAzimuth - smoothedHeading) % 360f
        while (shortestDiff < -180f) {
            shortestDiff += 360f
        }
        while (shortestDiff > 180f) {
            shortestDiff -= 360f
        }

        // Smoothly rotate
        smoothedHeading = ((smoothedHeading + shortestDiff * 0.28f) % 360f)
        // Each sample moves 28 percent of the gap; continuing the example, 350 + 20 * 0.28 gives
        // 355.6, and a result below zero is wrapped back, such as -2 becoming 358.
        if (smoothedHeading < 0f) {
            smoothedHeading += 360f
        }

        _userHeading.value = smoothedHeading
    }

    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int,
    ) { }

    /**
     * Takes the heading from the GPS bearing when no hardware compass is available or the device is moving.
     */
    fun onLocationUpdate(location: Location) {
        // A bearing is used only when the fix carries one and either no compass exists or speed is
        // at least 0.6 m/s; otherwise the fix leaves the heading untouched.
        if (location.hasBearing() && (!_hasHardwareCompass.value || location.speed >= 0.6f)) {
            // Filter bearings if we are in motion or hardware is missing.
            var bearing = location.bearing
            if (bearing < 0f) bearing += 360f
            _userHeading.value = bearing
            // Assigned without smoothing, and smoothedHeading is reset so the next sensor sample
            // eases from the GPS value instead of jumping back.
            smoothedHeading = bearing
        }
    }

    /**
     * Manually rotates the compass heading by the given delta in degrees.
     */
    fun adjustManualHeadingDelta(delta: Float) {
        // Wraps the sum into [0, 360): 350 plus 20 gives 10, and 10 minus 30 gives -20, which
        // becomes 340.
        var newHeading = (_userHeading.value + delta) % 360f
        if (newHeading < 0f) newHeading += 360f
        _userHeading.value = newHeading
        smoothedHeading = newHeading
    }

    /**
     * Sets the heading directly.
     */
    fun setManualHeading(heading: Float) {
        var value = heading % 360f
        if (value < 0f) value += 360f
        _userHeading.value = value
        smoothedHeading = value
    }
}
