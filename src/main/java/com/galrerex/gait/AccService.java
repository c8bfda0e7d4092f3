/*
 * Gathers accelerometer readings into a JSON array and, each time the array reaches BATCH_SIZE,
 * passes the whole array to NetworkManager.sendReadings on a new thread. Each batch is sent with
 * the user id and key taken from the start intent. onStartCommand stores those extras and
 * registers the listener. onSensorChanged appends each reading and sends full batches. onDestroy
 * unregisters the listener, so no readings arrive after the service is gone.
 */
package com.galrerex.gait;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.galrerex.gait.Managers.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to the accelerometer while the user walks and sends the readings to the server in
 * batches, for the user and with the key it was started with.
 */
public class AccService extends Service implements SensorEventListener {

    /**
     * onSensorChanged checks the length after every append and swaps in an empty array when it
     * reaches this size, so every batch sent holds exactly 100 readings.
     */
    static final int BATCH_SIZE = 100;

    SensorManager sensorManager;
    String key;
    String userId;
    /**
     * Only onSensorChanged touches this array. It is replaced, never cleared, so a batch already
     * handed to a sending thread is never changed afterwards.
     */
    JSONArray readings = new JSONArray();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with a null intent keeps the key and user id from the previous start instead of
        // clearing them.
        if (intent != null) {
            key = intent.getStringExtra("key");
            userId = intent.getStringExtra("userId");
        }
        // Registering only while sensorManager is still null means a second start command updates
        // key and userId without adding a second listener.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // START_REDELIVER_INTENT has the system restart the service with its last intent, so the
        // key and user id extras come back after a restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            JSONObject reading = new JSONObject();
            reading.put("X", event.values[0]);
            reading.put("Y", event.values[1]);
            reading.put("Z", event.values[2]);
            // The timestamp is wall-clock milliseconds taken when the event is handled, not the
            // event's own timestamp.
            reading.put("Timestamp", System.currentTimeMillis());
            readings.put(reading);
        } catch (Exception e) {
            // A reading that fails to build is logged and dropped. The batch check below still
            // runs.
            e.printStackTrace();
        }

        if (readings.length() >= BATCH_SIZE) {
            // The full array is taken aside and replaced before the thread starts. The thread then
            // owns its batch alone, and later readings go into the fresh array.
            final JSONArray batch = readings;
            readings = new JSONArray();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NetworkManager.getInstance().sendReadings(userId, key, batch);
                }
            }).start();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
