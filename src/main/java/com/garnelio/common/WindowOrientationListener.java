package com.garnelio.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Proposes a screen rotation (0..3, as Surface.ROTATION_0..270) from the accelerometer, whatever
 * the system's own rotation setting is. A proposal is reported only when it changes.
 */
public abstract class WindowOrientationListener {

    /** Beyond this tilt from upright (degrees) the device lies too flat to tell. */
    private static final int MAX_TILT = 70;

    /** A new rotation needs the angle this close (degrees) to its centre, as hysteresis. */
    private static final int MAX_DEVIATION = 30;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private boolean mEnabled;
    private int mProposedRotation = -1;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            double magnitude = Math.sqrt(x * x + y * y + z * z);
            if (magnitude < 1) {
                return;
            }
            double tilt = Math.toDegrees(Math.asin(z / magnitude));
            if (Math.abs(tilt) > MAX_TILT) {
                return;
            }
            // 0 when upright, growing as the device turns counter-clockwise
            double angle = Math.toDegrees(Math.atan2(x, y));
            if (angle < 0) {
                angle += 360;
            }
            int rotation = (int) ((angle + 45) / 90) % 4;
            double deviation = Math.abs(angle - rotation * 90);
            deviation = Math.min(deviation, 360 - deviation);
            if (rotation != mProposedRotation && deviation <= MAX_DEVIATION) {
                mProposedRotation = rotation;
                onProposedRotationChanged(rotation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public WindowOrientationListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void enable() {
        if (mSensor != null && !mEnabled) {
            mProposedRotation = -1;
            mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_UI);
            mEnabled = true;
        }
    }

    public void disable() {
        if (mEnabled) {
            mSensorManager.unregisterListener(mListener);
            mEnabled = false;
        }
    }

    /**
     * @param rotation 0 upright, 1 turned a quarter counter-clockwise, 2 upside down, 3 turned a
     *            quarter clockwise
     */
    public abstract void onProposedRotationChanged(int rotation);
}
