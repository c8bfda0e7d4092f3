/*
 * Base class for the Robolectric tests. Before each test it starts a new StandInServer and points
 * NetworkManager.host at it, and after each test it stops the server. It also provides helpers
 * that call NetworkManager directly to sign users up and send walks. waitFor lets results from the
 * app's worker threads reach the main looper, which Robolectric runs only when a test drives it.
 */
package com.galrerex.gait;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;
import com.galrerex.gait.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Starts the server stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GaitTestBase {

    /**
     * The nanoTime suffix gives each test run its own access code, so a made-up or altered code
     * never matches.
     */
    static final String ACCESS_CODE = "walk-" + System.nanoTime();

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(ACCESS_CODE);
        // host is static, so every NetworkManager call in the test, from the app or from the
        // helpers, goes to this server.
        NetworkManager.host = server.url();
        // The device's clock shows the real time, as the server's does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the app's worker threads have made the condition true. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms for up to 20 seconds before the test fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Idling the main looper runs work that worker threads have posted to it. Without
            // this, UI updates would never land and the condition would stay false.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs anything posted during the last check, so the test sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a user up through the app's client and makes them the signed-in user. */
    static String signUp(String email, String password) {
        // The key is set before createUser, so the signed-in user's key and id belong to the same
        // account. createUser leaves the new id in DataManager.userID.
        DataManager.getInstance().key = password;
        NetworkManager.getInstance().createUser(email, password);
        return DataManager.getInstance().userID;
    }

    /**
     * Signs the user up as the signed-in user and sends a walk's worth of readings for them, as
     * AccService does: the stand-in matches them with everyone who walked before.
     */
    static String walker(String name) throws Exception {
        String id = signUp(name + "@example.com", name + "pass");
        walk(id, name + "pass");
        return id;
    }

    /** Sends a walk's worth of readings for the user, as AccService does. */
    static void walk(String id, String key) throws Exception {
        JSONArray readings = new JSONArray();
        // READINGS_FOR_MATCH readings, sent in one call, are what the server needs to match the
        // user.
        for (int i = 0; i < StandInServer.READINGS_FOR_MATCH; i++) {
            // Every reading has the same values and no Timestamp, which is enough for the server
            // to count them.
            readings.put(new JSONObject().put("X", 0.1).put("Y", 9.8).put("Z", 0.2));
        }
        NetworkManager.getInstance().sendReadings(id, key, readings);
    }
}
