/*
 * Drives a progress ring and percentage label from a value polled from the server every three
 * seconds. On creation it starts AccService with the stored key and user id, unless that service
 * is already listed as running. Each poll runs on its own thread and calls NetworkManager.getExtra
 * with the user id. It then updates the label and animates the ring on the UI thread. A static
 * application context is kept so the static isServiceRunning can reach the ActivityManager.
 */
package com.galrerex.gait;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrerex.gait.Managers.Circle;
import com.galrerex.gait.Managers.CircleAngleAnimation;
import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class W8ScreenActivity extends AppCompatActivity implements View.OnClickListener{


    /**
     * The current ring animation, replaced whenever the polled percentage changes.
     */
    CircleAngleAnimation animation;
    Circle circle;
    Circle circle0;
    Timer timer;
    /**
     * Last percentage drawn; a poll returning the same value leaves the ring untouched.
     */
    float lastPercent;

    /**
     * Set in onCreate; isServiceRunning reads it through getAppContext, so it depends on an
     * instance having been created first.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w8_screen);

        ImageButton walkingman = (ImageButton) findViewById(R.id.fourth_screen_man);
        walkingman.setOnClickListener(this);

        circle = (Circle) findViewById(R.id.circle);
        circle0 = (Circle) findViewById(R.id.circle0);
        // circle0 is a faint background track for the progress ring.
        circle0.setAlpha(0.3f);
        lastPercent = 0;

        CircleAngleAnimation animation0 = new CircleAngleAnimation(circle0, 360);
        animation0.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // A 360-degree animation lasting 1 ms draws the background ring complete almost
        // immediately.
        animation0.setDuration(1);
        circle0.startAnimation(animation0);

        // Must be assigned before isServiceRunning on the next line, which reads it.
        context = getApplicationContext();
        // Compared against the fully qualified class names of running services.
        if(!isServiceRunning("com.galrerex.gait.AccService")){
            Intent srv   = new Intent(getBaseContext(),AccService.class);
            srv.putExtra("key", DataManager.getInstance().key);
            srv.putExtra("userId", DataManager.getInstance().userID);
            startService(srv);
        }

        TimerTask task = new TimerTask() {
            public void run() {
                check();
            }
        };
        timer = new Timer();
        // The first check comes after 3000 ms, then one every 3000 ms.
        timer.scheduleAtFixedRate( task, 3000, 3000);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fourth_screen_man){
        }
    }

    public static boolean isServiceRunning(String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service with no limit.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (runningServiceInfo.service.getClassName().equals(serviceClassName)){
                return true;
            }
        }
        return false;
    }

    public static Context getAppContext() {
        return W8ScreenActivity.context;
    }

    public void check(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int percent = NetworkManager.getInstance().getExtra(DataManager.getInstance().userID);
                // A reply of -1 is skipped, leaving the label and ring as they were.
                if(percent != -1){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView view = (TextView) findViewById(R.id.walk_proc);
                            view.setText(percent + "%");

                            // Percentages map to degrees at 3.6 per percent. Example: lastPercent
                            // 40 and a reply of 55 give diff 54 and target 198, so the ring
                            // animates to 198 degrees over one second. diff only tells whether the
                            // value changed.
                            float diff = (float)((percent - lastPercent) * 3.6);
                            lastPercent = percent;
                            float perc = (float)(lastPercent * 3.6);
                            if(diff != 0){
                                animation = new CircleAngleAnimation(circle, perc);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                animation.setDuration(1000);
                                circle.startAnimation(animation);
                            }

                            // At the first 100%, polling stops and the chat list opens. This screen
                            // finishes so Back does not return to it.
                            if(percent == 100 && timer != null){
                                timer.cancel();

                                // Nulling the timer means the 100% branch runs once even if
                                // another in-flight poll also reports 100, and lets onDestroy skip
                                // the cancel.
                                timer = null;
                                Intent i = new Intent(W8ScreenActivity.this, TabelActivity.class);
                                startActivity(i);

                                finish();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops polling once the screen is gone; at 100% it has stopped already.
        if(timer != null){
            timer.cancel();
        }
    }
}
