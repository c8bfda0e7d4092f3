/*
 * Shows the user's chats in a ListView and refreshes them by polling NetworkManager.getMessages
 * every five seconds. Each Timer tick starts a thread for the request. The result replaces the
 * adapter's list on the UI thread, which also shows or hides an empty-state view. move stores the
 * receiver id and blocked flag in DataManager, stops polling and starts ChatActivity; onResume
 * restarts polling. The edit button toggles the adapter's editing mode, and delete offers to block
 * or delete a chat through NetworkManager.blockUser.
 */
package com.galrerex.gait;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class TabelActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Replaced on each startTImer call and cancelled by move and onDestroy.
     */
    Timer timer;

    ContactAdapter adapter;
    RelativeLayout viewEmptyUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabel);

        viewEmptyUsers = (RelativeLayout)findViewById(R.id.empty_screen);

        adapter = new ContactAdapter(this);
        // Created empty here and then refilled in place by every poll, so the adapter keeps
        // working on this same list object.
        adapter.chats = new ArrayList<>();

        ListView list = (ListView)findViewById(R.id.tabel);
        list.setAdapter(adapter);
        Log.d("GAIT", "User: " + DataManager.getInstance().userID);
        TextView usernameText = (TextView)findViewById(R.id.title_text_2);
        usernameText.setText(DataManager.getInstance().userName);

        RelativeLayout editButton = (RelativeLayout)findViewById(R.id.editButton);
        editButton.setOnClickListener(this);

        startTImer();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.editButton){
            // The flag alone changes nothing on screen; notifyDataSetChanged rebuilds the rows so
            // they can reflect the new mode.
            adapter.isEditing = !adapter.isEditing;

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * ischatblocked is stored as given, as a string, in DataManager.senderBlocked.
     */
    public void move(String receiverID,String ischatblocked){
        // Polling stops before leaving; onResume starts it again when this screen comes back.
        timer.cancel();

        DataManager.getInstance().currentReceiverId = receiverID;
        DataManager.getInstance().senderBlocked = ischatblocked;

        Intent i = new Intent(this, ChatActivity.class);
        startActivity(i);
    }

    public void delete(final int index){
        // The chat map is captured here, so the Delete handler later removes this object by
        // reference rather than whatever sits at index by then.
        final HashMap<String,String> chat = adapter.chats.get(index);
        new AlertDialog.Builder(this)
            .setMessage("Deleting the chat will also delete the match. This action cannot be undone. Maybe you want to block instead?")
            .setPositiveButton("Block", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // blockUser is passed 1 for Block here and 2 in the Delete handler
                            // below.
                            String retval = NetworkManager.getInstance().blockUser(1, chat.get("ReceiverId"));

                            // Only the lowercase reply "success" shows a toast; any other reply
                            // shows nothing.
                            if(retval.equals("success")){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TabelActivity.this, chat.get("ReceiverUsername") + " has been blocked.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
              })

            .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Editing mode is switched off before the request; the rows are
                            // redrawn with that mode on the UI thread below.
                            adapter.isEditing = false;
                            // The reply is not checked; the chat is removed locally and the toast
                            // shown whatever the server returns.
                            NetworkManager.getInstance().blockUser(2, chat.get("ReceiverId"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TabelActivity.this, chat.get("ReceiverUsername") + " has been deleted.", Toast.LENGTH_SHORT).show();
                                    adapter.chats.remove(chat);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }).start();
                }
              })

            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTImer();
    }

    public void startTImer(){
        // onCreate and onResume both start polling; stop the previous timer so only one runs
        if(timer != null){
            timer.cancel();
        }
        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList chatarray = NetworkManager.getInstance().getMessages(DataManager.getInstance().userID);

                        // The list is replaced on the UI thread, where the ListView is told.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.chats.clear();
                                adapter.chats.addAll(chatarray);
                                adapter.notifyDataSetChanged();
                                // Called after the list is refilled, so it sees the new size.
                                toggleEmptyUsers();
                            }
                        });
                    }
                }).start();
            }
        };

        // The first poll runs at once with delay 0, then every 5000 ms. Each tick starts its own
        // thread, so a slow reply can overlap the next poll.
        timer.scheduleAtFixedRate(timerTask, 0, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scheduled polling once the activity is destroyed.
        timer.cancel();
    }

    private void toggleEmptyUsers() {
        // The empty-state layout shows only when the latest poll returned no chats.
        if(adapter.chats.size() == 0) {
            viewEmptyUsers.setVisibility(View.VISIBLE);
        } else {
            viewEmptyUsers.setVisibility(View.GONE);
        }
    }
}
