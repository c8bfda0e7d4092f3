/*
 * Email and password login. If SharedPreferences records an earlier success, the stored userId,
 * userName and password go back into DataManager and the app moves straight on to
 * W8ScreenActivity. Otherwise Next checks the fields, shows the blockade overlay, and calls login
 * on a worker thread. A "signup" reply leads to createUser with the same credentials. Either kind
 * of success saves the session to "MyPrefs" and opens W8ScreenActivity; "wrong pass" and unknown
 * replies hide the overlay and show a toast.
 */
package com.galrerex.gait;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

public class LoginSreenAntivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the density scale into dots per inch: for example, 2.0 × 160 (DENSITY_DEFAULT)
        // gives 320.
        DataManager.getInstance().density = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        LinearLayout login = (LinearLayout) findViewById(R.id.next_btn);

        login.setOnClickListener(this);

        final SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // The flag is stored as the string "true", and a missing key reads as "false".
        if(sharedpreferences.getString("loginSuc","false").equals("true")){
            DataManager.getInstance().userID = sharedpreferences.getString("userId","");
            DataManager.getInstance().userName = sharedpreferences.getString("userName","");
            DataManager.getInstance().key = sharedpreferences.getString("password","");
            System.out.println("USER:" +DataManager.getInstance().userID);
            Intent i = new Intent(LoginSreenAntivity.this, W8ScreenActivity.class);
            startActivity(i);
            // Finishing removes the login screen from the back stack, so Back does not return to
            // it.
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn){
            final View blockade = findViewById(R.id.blockade);
            blockade.setOnClickListener(null);
            final EditText email = (EditText) findViewById(R.id.third_screen_email_text);
            final EditText pass = (EditText) findViewById(R.id.third_password_text);
            // DataManager.key is set from the raw field before the empty check; it is what gets
            // saved as "password" on success.
            DataManager.getInstance().key = pass.getText().toString();
            // Trimming rejects fields that hold only spaces, while the untrimmed text is what is
            // sent.
            if(email.getText().toString().trim().length() == 0 || pass.getText().toString().trim().length() == 0){
                Toast.makeText(LoginSreenAntivity.this, "Email/Password field is empty.", Toast.LENGTH_SHORT).show();
                return;
            }

            blockade.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Replies are compared with String.matches, which tests the whole string as a
                    // regex; these literals have no special characters, so it acts as an exact
                    // match.
                    String rezultat = NetworkManager.getInstance().login(email.getText().toString(), pass.getText().toString());

                    if(rezultat.matches("signup")){
                        // A "signup" reply leads to an account being created with the same
                        // credentials. The userId and userName saved below are whatever
                        // DataManager holds after that call.
                        rezultat = NetworkManager.getInstance().createUser(email.getText().toString(), pass.getText().toString());
                        if(rezultat.matches("success")){

                            // This branch saves the session and starts the next screen directly
                            // from the worker thread, while the "loginsuccess" branch does the
                            // same work through runOnUiThread.
                            final SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("loginSuc","true");
                            editor.putString("userId",DataManager.getInstance().userID);
                            editor.putString("userName",DataManager.getInstance().userName);
                            editor.putString("password",DataManager.getInstance().key);
                            editor.apply();
                            Intent i = new Intent(LoginSreenAntivity.this, W8ScreenActivity.class);
                            startActivity(i);
                            finish();
                        }else if(rezultat.matches("Can`t create user")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blockade.setVisibility(View.GONE);
                                    Toast.makeText(LoginSreenAntivity.this, "Failed to log in, please try again later!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }

                    }else if(rezultat.matches("wrong pass")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockade.setVisibility(View.GONE);
                                Toast.makeText(LoginSreenAntivity.this, "Invalid password", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }else if(rezultat.matches("loginsuccess")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final SharedPreferences sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("loginSuc","true");
                                editor.putString("userId",DataManager.getInstance().userID);
                                editor.putString("userName",DataManager.getInstance().userName);
                                editor.putString("password",DataManager.getInstance().key);
                                editor.apply();
                                Intent i = new Intent(LoginSreenAntivity.this, W8ScreenActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });

                    }else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blockade.setVisibility(View.GONE);
                                Toast.makeText(LoginSreenAntivity.this, "Failed to log in, please try again later!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }).start();




        }

    }
}
