/*
 * The app's first screen: an access-code gate plus a terms overlay. A stored "logged" flag sends
 * the user straight to LoginSreenAntivity. Accept hides alert_background and records "accepted" so
 * the overlay stays hidden on later launches. Next checks the code with NetworkManager on a worker
 * thread; a valid code records "logged" and opens the login screen, while an invalid one hides the
 * blockade and shows a toast. Register opens RegisterScreenAntivity.
 */
package com.galrerex.gait;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerex.gait.Managers.NetworkManager;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);


        // finish() does not end onCreate, so the view setup below still runs before the activity
        // closes.
        if(sharedpreferences.getString("logged","false").equals("true")){
            Intent i = new Intent(MainActivity.this, LoginSreenAntivity.class);
            startActivity(i);
            finish();
        }
        LinearLayout next = (LinearLayout) findViewById(R.id.next_btn);
        TextView register = (TextView) findViewById(R.id.regiester);
        register.setOnClickListener(this);
        next.setOnClickListener(this);

        RelativeLayout relat = (RelativeLayout) findViewById(R.id.accept_btn);
        relat.setOnClickListener(this);

        if(sharedpreferences.getString("accepted","false").equals("true")){
          RelativeLayout rel = (RelativeLayout) findViewById(R.id.alert_background);
          rel.setVisibility(View.INVISIBLE);
      }


    }

    @Override
    public void onClick(View v) {

        if ( v.getId() == R.id.next_btn){

            final View blockade = findViewById(R.id.blockade);
            blockade.setOnClickListener(null);
            EditText code = (EditText) findViewById(R.id.login_text);

            // The code is read on the UI thread and captured as a string before the worker starts;
            // an empty code is sent as it is.
            final String accescode = code.getText().toString();

            blockade.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // validateCode blocks on the network, which is why it runs off the UI thread;
                    // its boolean result picks which branch posts to the UI.
                    if (NetworkManager.getInstance().validateCode(accescode)){


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

                                final SharedPreferences.Editor editor = sharedpreferences.edit();
                                // With "logged" saved, later launches skip this screen via the
                                // check in onCreate.
                                editor.putString("logged","true");
                                editor.apply();

                                Intent i = new Intent(MainActivity.this, LoginSreenAntivity.class);
                                startActivity(i);
                                // Finishing keeps Back from returning to the code screen.
                                finish();
                            }
                        });
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockade.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, "Access Code not Valid", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();



        }else if (v.getId() == R.id.regiester){
            Intent i = new Intent(MainActivity.this, RegisterScreenAntivity.class);
            startActivity(i);
        }else if (v.getId() == R.id.accept_btn){

            final SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("accepted","true");
            editor.apply();

            RelativeLayout rel = (RelativeLayout) findViewById(R.id.alert_background);
            rel.setVisibility(View.INVISIBLE);
        }

    }
}
