/*
 * A screen with a single chat icon that opens TabelActivity; this activity does not finish, so
 * Back returns to it.
 */
package com.galrerex.gait;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class EnterChatAntivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_chat);

        ImageView chat = (ImageView) findViewById(R.id.fifth_activity_chat);
        chat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fifth_activity_chat){
            Intent i = new Intent(EnterChatAntivity.this, TabelActivity.class);
            startActivity(i);
        }
    }
}
