package app.ar.overlay;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import app.data.LocationSource;
import app.orbit.GroundStation;
import app.orbit.Vector3;

/**
 * This class provides information about the device's orientation in the "real world".
 * It does so using accelerometer and magnetometer data.
 */
public class OrientationTracker implements SensorEventListener {
    public final float[] orientation = {0f, 0f, -1f};
    public final float[] calculatedOrientation = {0f, 0f, -1f};
    /**
     * The start values lie on the -z and -y axes. This keeps the cross products in onSensorChanged
     * non-zero before both sensors have reported.
     */
    public final float[] aArr = {0f, 0f, -1f};
    public final float[] calculatedA = {0f, 0f, -1f};
    public final float[] mArr = {0f, -1f, 0f};
    public final float[] calculatedM = {0f, -1f, 0f};
    // Reused by SensorManager's static functions to avoid allocations.
    public final float[] R = new float[16];
    /**
     * Receives R after remapping.
     */
    public final float[] RR = new float[16];
    public final OrientationListener[] listeners;
    public final int displayRotation;
    public final SensorManager sensorManager;
    public final Mode mode;
    /**
     * Magnetic declination in radians. It is added to azimuth and bearing so that both are
     * measured from true north.
     */
    public final double bearingAdjustment;
    public final Vector3 vHor;
    public double azimuth;
    public double pitch;
    public double roll;
    public double bearing;
    public double magneticFieldStrength;
    public double lastA, lastP;

    /**
     * @param context   Context.
     * @param listeners Objects that have requested to be updated on this sensor's data change.
     */
    public OrientationTracker(Context context, Mode mode,
                              OrientationTracker.OrientationListener... listeners) {
        this.listeners = listeners;
        this.mode = mode;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read only once, so a later change of display rotation is not picked up
        // by this instance.
        displayRotation = (windowManager != null) ? windowManager.getDefaultDisplay().getRotation() : 0;
        GroundStation world = LocationSource.getLocationData();
        // The declination uses the location and time at construction.
        GeomagneticField magneticField = new GeomagneticField(
                (float) world.getLatitude(),
                (float) world.getLongitude(),
                (float) world.altitude,
                System.currentTimeMillis());
        bearingAdjustment = Math.toRadians(magneticField.getDeclination());
        // This is the device axis that runs across the screen for each display rotation.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                vHor = new Vector3(0.0, -1.0, 0.0);
                break;
            case Surface.ROTATION_180:
                vHor = new Vector3(-1.0, 0.0, 0.0);
                break;
            case Surface.ROTATION_270:
                vHor = new Vector3(0.0, 1.0, 0.0);
                break;
            case Surface.ROTATION_0:
            default:
                vHor = new Vector3(1.0, 0.0, 0.0);
                break;
        }
    }

    /**
     * @param current The array that shall be dampened.
     * @param source  The array to calculate deltas from.
     * @param gain    Used to set the weight of source.
     * @param sqQty   The order of the weighting.
     */
    public final void lowPass(float[] current, float[] source,
                              float gain, int sqQty) {
        // Only the first three components are filtered.
        for (int i = 0; i < 3; i++) {
            float delta = source[i] - current[i];
            float absDelta = Math.abs(delta);
            // The step grows with |delta|^(sqQty-1). With gain 0.7 and sqQty 3, a delta of 0.5
            // moves 0.0875, so small jitter is nearly ignored while large changes follow quickly.
            float step = gain * delta;
            for (int order = 1; order < sqQty; order++) {
                step *= absDelta;
            }
            // For example, a delta of 2 gives a step of 5.6, which is cut to 2.
            if (step > absDelta || step < -absDelta) {
                // Never step past the source value.
                step = delta;
            }
            current[i] = current[i] + step;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The raw values feed getRotationMatrix below, and the filtered values feed azimuth
            // and pitch.
            System.arraycopy(event.values, 0, aArr, 0, 3);
            lowPass(calculatedA, event.values, 0.7f, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mArr, 0, 3);
            lowPass(calculatedM, event.values, 0.05f, 3);
            // The length of the filtered magnetic vector.
            magneticFieldStrength = Math.sqrt(
                    calculatedM[0] * calculatedM[0]
                            + calculatedM[1] * calculatedM[1]
                            + calculatedM[2] * calculatedM[2]);
        }
        // Everything below runs on every event, whichever sensor sent it.
        double ax = calculatedA[0];
        double ay = calculatedA[1];
        double az = calculatedA[2];
        double mx = calculatedM[0];
        double my = calculatedM[1];
        double mz = calculatedM[2];
        // Magnetic east: magnetic field x gravity
        double eastX = my * az - mz * ay;
        double eastY = mz * ax - az * mx;
        double eastZ = mx * ay - my * ax;
        // Magnetic north: gravity x magnetic east
        Vector3 magNorth = new Vector3(ay * eastZ - az * eastY,
                az * eastX - eastZ * ax,
                eastY * ax - eastX * ay);
        // Display-bound horizontal axis x gravity
        Vector3 realEast = new Vector3(vHor.yComponent * az - vHor.zComponent * ay,
                vHor.zComponent * ax - az * vHor.xComponent,
                vHor.xComponent * ay - vHor.yComponent * ax);
        // lookVector is realEast crossed with gravity.
        Vector3 lookVector = new Vector3(realEast.yComponent * az - realEast.zComponent * ay,
                realEast.zComponent * ax - az * realEast.xComponent,
                realEast.xComponent * ay - realEast.yComponent * ax);
        // Whether magnetic north lies within 90 degrees of the look vector decides the sign and
        // offset applied to the angle to realEast.
        azimuth = magNorth.angleTo(lookVector) < Math.PI / 2 ?
                Math.PI - magNorth.angleTo(realEast) + bearingAdjustment
                : magNorth.angleTo(realEast) - Math.PI + bearingAdjustment;
        // Pitch uses the filtered accelerometer axis that matches screen-up for each rotation.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                pitch = Math.atan2(-calculatedA[2], calculatedA[0]);
                break;
            case Surface.ROTATION_180:
                pitch = Math.atan2(-calculatedA[2], -calculatedA[1]);
                break;
            case Surface.ROTATION_270:
                pitch = Math.atan2(-calculatedA[2], -calculatedA[0]);
                break;
            case Surface.ROTATION_0:
            default:
                pitch = Math.atan2(-calculatedA[2], calculatedA[1]);
                break;
        }
        // This uses the raw arrays; the orientation is filtered afterwards instead. The
        // inclination matrix is not needed.
        SensorManager.getRotationMatrix(R, null, aArr, mArr);
        // The X/Z remap gives headings for a device held upright, as when looking through the
        // screen.
        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, RR);
        SensorManager.getOrientation(RR, orientation);
        lowPass(calculatedOrientation, orientation, 0.34f, 3);
        // bearing comes from the rotation-matrix path and is independent of azimuth.
        bearing = calculatedOrientation[0] + bearingAdjustment;
        roll = -calculatedOrientation[1];
        // lastA and lastP change only when listeners are notified. Slow drift therefore adds up
        // until it passes the threshold. Both start at 0.
        double stateChange = Math.abs(azimuth - lastA) + Math.abs(pitch - lastP);
        if (stateChange > (mode == Mode.UI ? 0.005 : 0.001)) {
            lastA = azimuth;
            lastP = pitch;
            for (int l = 0; l < listeners.length; l++) {
                listeners[l].onOrientationChanged(this);
            }
        }
    }

    /**
     * Required to implement SensorEventListener, but not needed.
     *
     * @param sensor   the sensor that changed
     * @param accuracy the new accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Objects that want to be notified about new orientation information.
     */
    public interface OrientationListener {
        /**
         * Notifies listeners about changed orientation information.
         *
         * @param source The sensor reporting new orientation data.
         */
        void onOrientationChanged(OrientationTracker source);
    }

    /**
     * Selects how large an orientation change must be before listeners are notified:
     * UI uses a larger threshold than AR.
     */
    public enum Mode {
        UI,
        AR;
    }
}
