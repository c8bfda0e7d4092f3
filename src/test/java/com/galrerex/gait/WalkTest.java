/*
 * Tests the walking screen, W8ScreenActivity. The screen starts AccService, and the test drives
 * that service with shadow sensor events. The server's progress then moves the percentage text and
 * the circle, and a complete walk matches the user and opens the chat list. A second test checks
 * that overlapping checks open the list only once, and that a destroyed screen opens nothing.
 */
package com.galrerex.gait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.galrerex.gait.Managers.Circle;
import com.galrerex.gait.Managers.NetworkManager;
import com.galrerex.gait.server.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** The walking screen, from AccService's readings to the chat list. */
public class WalkTest extends GaitTestBase {

    @Test
    public void walkingFillsTheCircleThenMatchesAndOpensTheChatList() throws Exception {
        // Bob walks first, so Ann's walk matches her with him.
        String bobId = walker("bob");
        String annId = signUp("ann@example.com", "annpass");

        W8ScreenActivity screen = Robolectric.setupActivity(W8ScreenActivity.class);
        // The walking screen starts AccService itself. The intent it used is taken from the
        // application and reused to build the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AccService.class.getName(), started.getComponent().getClassName());

        // The host's part: run the service and give the device an accelerometer that reads.
        ServiceController<AccService> service = Robolectric.buildService(AccService.class, started).create();
        SensorManager sensors = (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before startCommand, so that getDefaultSensor in
        // onStartCommand finds it and the listener is registered.
        shadowOf(sensors).addSensor(accelerometer);
        service.startCommand(0, 1);

        TextView percent = screen.findViewById(R.id.walk_proc);
        Circle circle = screen.findViewById(R.id.circle);
        // AccService sends only full batches of BATCH_SIZE, so 50% shows once this half has gone
        // out in whole batches.
        step(sensors, accelerometer, StandInServer.READINGS_FOR_MATCH / 2);
        waitFor(() -> "50%".equals(percent.getText().toString()));
        // Running the main looper two seconds ahead lets the circle's angle animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The angle is 360 degrees times the fraction walked: at 50%, 0.5 × 360 = 180.
        assertEquals(180f, circle.getAngle(), 0.01f);

        step(sensors, accelerometer, StandInServer.READINGS_FOR_MATCH / 2);
        // The second half completes the walk. The server matches Ann with Bob, and the screen
        // opens TabelActivity and finishes.
        waitFor(screen::isFinishing);
        assertEquals("100%", percent.getText().toString());
        assertEquals(TabelActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        List<HashMap<String, String>> annChats = NetworkManager.getInstance().getMessages(annId);
        List<HashMap<String, String>> bobChats = NetworkManager.getInstance().getMessages(bobId);
        // The match created a chat on each side, each pointing at the other user.
        assertEquals(bobId, annChats.get(0).get("ReceiverId"));
        assertEquals(annId, bobChats.get(0).get("ReceiverId"));
        service.destroy();
    }

    @Test
    public void theListOpensOnceWhenChecksOverlapAndNotAfterTheScreenIsLeft() throws Exception {
        // Ann's walk is already complete before the screen opens, so every check finds 100%.
        walker("ann");
        W8ScreenActivity screen = Robolectric.setupActivity(W8ScreenActivity.class);
        // On a slow network two checks overlap, and both find 100%.
        screen.check();
        screen.check();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TabelActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Both overlapping checks found 100%, yet only one activity was started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        String bobId = signUp("bob@example.com", "bobpass");
        // This screen is destroyed before Bob's walk completes, so any check that finishes later
        // must not start the list.
        ActivityController<W8ScreenActivity> left = Robolectric.buildActivity(W8ScreenActivity.class).setup();
        left.destroy();
        walk(bobId, "bobpass");
        // The sleep gives any check still running time to finish and post its result before the
        // looper is idled.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /**
     * Sends readings events through the shadow SensorManager to the registered listeners. The Z
     * value cycles through 0, 1 and 2, and the event timestamp is the loop index.
     */
    private static void step(SensorManager sensors, Sensor accelerometer, int readings) {
        for (int i = 0; i < readings; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setTimestamp(i).setValues(new float[]{0.1f, 9.8f, i % 3}).build());
        }
    }
}
