/*
 * Collects an email address and registers interest in it through NetworkManager, closing the
 * screen when the server answers "Success". The click handler checks the input on the UI thread.
 * It then shows the blockade view and runs the blocking network call on a background thread. The
 * result comes back through runOnUiThread, which either finishes the screen or hides the blockade
 * and shows a failure toast.
 */
package com.galrerex.gait;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerex.gait.Managers.NetworkManager;
import com.galrerex.gait.Utils.Utils;

public class RegisterScreenAntivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_screen);

        // The submit control is a TextView used as a button.
        TextView submit = (TextView)findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is looked up and read on every click, so each attempt uses whatever
                // text is there at that moment.
                EditText email_edittext = (EditText)findViewById(R.id.second_screen_email);
                final String email = email_edittext.getText().toString();

                // An empty entry is rejected before Utils.validate_email is consulted; either
                // failure only shows a toast and sends nothing.
                if(email.length() == 0 || !Utils.validate_email(email)){
                    Toast.makeText(RegisterScreenAntivity.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                } else {
                    final View blockade = findViewById(R.id.blockade);
                    // Setting a click listener, even null, makes the view clickable, so while
                    // visible the blockade takes the taps that land on it.
                    blockade.setOnClickListener(null);
                    blockade.setVisibility(View.VISIBLE);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the exact reply "Success" closes the screen; any other string
                            // hides the blockade again so the user can retry.
                            if(NetworkManager.getInstance().registerInterest(email).equals("Success")){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        blockade.setVisibility(View.GONE);
                                        Toast.makeText(RegisterScreenAntivity.this, "Registration failed! Please try again later", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }
}
