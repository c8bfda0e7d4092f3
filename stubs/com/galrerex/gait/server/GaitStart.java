/*
 * Runs the app's launcher activity under Robolectric against the in-memory server, then walks the
 * visible view tree depth-first and records each TextView's text, or its hint when the text is
 * empty, before stopping the server.
 */
package com.galrerex.gait.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrerex.gait.Managers.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as its host: starts the server stand-in on 127.0.0.1
 * with the access code given as -DaccessCode, points NetworkManager.host at it, launches the
 * manifest's launcher activity and prints what its first screen shows. Not a test: it runs only
 * when named, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class GaitStart {

    @Test
    public void start() throws Exception {
        String accessCode = System.getProperty("accessCode");
        if (accessCode == null) {
            throw new IllegalArgumentException("Give the server's access code: -DaccessCode=...");
        }
        StandInServer server = new StandInServer(accessCode);
        NetworkManager.host = server.url();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        StringBuilder shown = new StringBuilder();
        texts(activity.getWindow().getDecorView(), shown);
        System.out.println(activity.getLocalClassName() + " is up, server stand-in at " + server.url() + "; it shows:" + shown);
        server.stop();
    }

    private static void texts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            shown.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
