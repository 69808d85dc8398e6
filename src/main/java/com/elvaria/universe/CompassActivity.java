/*
 * Shows the phone's compass heading as a direction name plus whole degrees in a large label.
 * onCreate picks one sensor source in priority order: the rotation vector, then the orientation
 * sensor, then the accelerometer and magnetometer together. onResume registers the chosen source
 * and onPause unregisters it. Each reading becomes a degree value in onSensorChanged or fromAG and
 * goes to setDeg, which normalizes it, limits label updates to one per 70 ms, and repaints only
 * when the text changes.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompassActivity extends Activity implements SensorEventListener {
    private TextView big, hint;
    private SensorManager sm;
    /**
     * onCreate sets at most one of these flags, or none when no usable sensor exists, and onResume
     * checks them in the same priority order.
     */
    private boolean hasRot, hasOri, hasMag;
    /**
     * Both arrays are reused for every event; after getOrientation, ori[0] holds the azimuth in
     * radians.
     */
    private final float[] rm = new float[9], ori = new float[3];
    private final float[] grav = new float[3], geom = new float[3];
    /**
     * Each flag stays false until that sensor's first reading, so fromAG waits until both vectors
     * hold real data.
     */
    private boolean gotG, gotM;

    /**
     * Holds the latest normalized heading in [0, 360), updated on every reading even when the
     * label repaint is throttled.
     */
    private float azimuth = -1f;
    /**
     * Uptime in ms of the last repaint attempt; it starts at 0, so the first reading always passes
     * the 70 ms check.
     */
    private long lastPaint;
    private String lastText = "";
    /**
     * Eight names clockwise from north in 45-degree steps, indexed by dirOf.
     */
    private static final String[] DIRS = {
            "北","东北","东","东南","南","西南","西","西北"};

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // When this returns false, no view is set and sm stays null, so onResume and onPause do
        // nothing.
        if (!SafeLock.enter(this, "compass")) return;
        Skin.load(this);

        LinearLayout root = Ui.root(this, 18);

        root.addView(Ui.topBar(this, "指南针", () -> finish()));

        hint = Ui.label(this, "", 16, Ui.SUB, false);
        hint.setFocusable(false);
        hint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(hint, topMarginParams(4));

        // 大字
        big = Ui.label(this, "还没读到方向", 56, Ui.TEXT, true);
        big.setFocusable(true);
        root.addView(big, topMarginParams(20));

        setContentView(root);
        sm = getSystemService(SensorManager.class);
        if (sm == null) {
            hint.setText("这机器没有方向传感器，读不出方向");
            big.setText("读不出方向");
            return;
        }
        // The first available source wins, so a device with a rotation vector sensor never uses
        // the other two.
        if (sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) hasRot = true;
        else if (sm.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) hasOri = true;
        else {
            // The fallback needs both sensors, because fromAG computes the heading from gravity
            // and the magnetic field together.
            hasMag = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                    && sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
            // With no source, the labels explain the problem, and onResume registers nothing
            // because every flag is false.
            if (!hasMag) {
                hint.setText("这机器没有指南针传感器，方向读不出来");
                big.setText("读不出方向");
            }
        }
    }

    private LinearLayout.LayoutParams topMarginParams(int topDp) {
        // -1 and -2 are match_parent width and wrap_content height; only the top margin, converted
        // from dp, varies.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sm == null) return;
        // A registration failure is swallowed, and the labels keep their initial text.
        try {
            if (hasRot) sm.registerListener(this,
                    sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
            else if (hasOri) sm.registerListener(this,
                    sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
            else if (hasMag) {
                // Both sensors deliver to this one listener, and onSensorChanged tells them apart
                // by sensor type.
                sm.registerListener(this,
                        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                sm.registerListener(this,
                        sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Exception ignore) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering the listener drops every sensor it holds, including both sensors in the
        // fallback case.
        if (sm != null) sm.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        try {
            switch (e.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR: {
                    // The azimuth comes out in radians from -π to π, so after conversion it lies
                    // from -180 to 180 and setDeg wraps it.
                    SensorManager.getRotationMatrixFromVector(rm, e.values);
                    SensorManager.getOrientation(rm, ori);
                    setDeg((float) Math.toDegrees(ori[0]));
                    break;
                }
                case Sensor.TYPE_ORIENTATION:
                    // The orientation sensor reports the azimuth directly in degrees in values[0].
                    setDeg(e.values[0]);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // The copy keeps this reading until the other sensor's next event arrives for
                    // fromAG.
                    System.arraycopy(e.values, 0, grav, 0, 3);
                    gotG = true;
                    fromAG();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(e.values, 0, geom, 0, 3);
                    gotM = true;
                    fromAG();
                    break;
            }
        } catch (Exception ignore) {}
    }

    private void fromAG() {
        if (!gotG || !gotM) return;
        // getRotationMatrix returns false when it cannot form a matrix from the inputs, and that
        // reading is then dropped.
        if (SensorManager.getRotationMatrix(rm, null, grav, geom)) {
            SensorManager.getOrientation(rm, ori);
            setDeg((float) Math.toDegrees(ori[0]));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private void setDeg(float d) {
        // Maps any angle into [0, 360): -90 gives -90 % 360 = -90, then (-90 + 360) % 360 = 270;
        // 450 gives 90.
        float normalized = ((d % 360) + 360) % 360;
        azimuth = normalized;

        long nowMs = SystemClock.uptimeMillis();
        // Readings less than 70 ms after the last repaint update only azimuth.
        if (nowMs - lastPaint < 70) return;
        lastPaint = nowMs;

        int deg = Math.round(normalized);
        // Rounding can produce 360, for example from 359.6, and that value is shown as 0 so it
        // reads as north.
        if (deg >= 360) deg = 0;
        String name = dirOf(deg);

        String spokenValue = name + "，" + deg + " 度";
        // Identical text skips setText, so a steady heading does not keep rewriting the label.
        if (spokenValue.equals(lastText)) return;
        lastText = spokenValue;

        if (big != null) big.setText(name + " " + deg + " 度");
    }

    private String dirOf(int d) {
        // Adding 22 centers each 45-degree sector on its direction: 22 gives 44/45 = 0 (north), 23
        // gives 1 (northeast), 337 gives 7 (northwest), and 338 gives 8 % 8 = 0 (north again).
        int i = ((d + 22) / 45) % 8;
        return DIRS[i];
    }
}
