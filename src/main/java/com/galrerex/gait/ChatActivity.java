/*
 * Shows one conversation, with the receiver taken from DataManager, and keeps it current by
 * polling the server. check() fetches messages on a worker thread, then appends them to
 * ChatAdapter on the UI thread; a Timer repeats it every 3 seconds until onDestroy cancels it. A
 * menu overlay (menu_background) holds cancel, report, block/unblock and edit rows. Block state
 * lives in DataManager.senderBlocked as the string "true" or "false"; it is flipped at once and
 * restored if the server call fails. Sending posts the text on a worker thread and sets
 * DataManager.chat_dirty, so the next refresh scrolls the list to the end.
 */
package com.galrerex.gait;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ChatActivity extends AppCompatActivity implements View.OnClickListener {

    LayoutInflater inflater;
    ListView chatlist;
    /**
     * Holds the start time of the last fetch in whole seconds since the epoch, as a string. It is
     * passed to getMessage and then replaced, and it is only read and written while holding the
     * activity's lock in check().
     */
    String lastTimeStamp = "0";
    /**
     * Not attached to chatlist here; the first completed check() attaches it.
     */
    ChatAdapter adapter;
    /**
     * Runs check() repeatedly and is cancelled in onDestroy, which stops further polling.
     */
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastTimeStamp = "0";
        setContentView(R.layout.activity_chat);


        TextView send = (TextView) findViewById(R.id.chat_send_btn);
        send.setOnClickListener(this);

        adapter = new ChatAdapter(this);

        chatlist = (ListView) findViewById(R.id.chat_list_view);
        lastTimeStamp = null;

        TextView username = (TextView) findViewById(R.id.name_chat_person);
        username.setText(DataManager.getInstance().receiverUsername);

        ImageView detailsButton = (ImageView) findViewById(R.id.detailsButton);
        detailsButton.setOnClickListener(this);


        RelativeLayout rel = (RelativeLayout) findViewById(R.id.cancel_btn);
        rel.setOnClickListener(this);

         rel = (RelativeLayout) findViewById(R.id.report_btn);
        rel.setOnClickListener(this);

         rel = (RelativeLayout) findViewById(R.id.block_btn);
        rel.setOnClickListener(this);

        // The label shows the action the block row will take, so a chat that is already blocked
        // offers "Unblock".
        TextView tx = (TextView) findViewById(R.id.block_txt);
        if(DataManager.getInstance().senderBlocked.equals("true")){
            tx.setText("Unblock");
        }
        rel = (RelativeLayout) findViewById(R.id.edit_messages);
        rel.setOnClickListener(this);

        rel = (RelativeLayout) findViewById(R.id.menu_background);
        rel.setOnClickListener(this);

        // Fetches at once so the list fills without waiting for the first timer tick, which only
        // comes 3 seconds later.
        check();
        // Poll the server for new messages every 3 seconds
        TimerTask task = new TimerTask()
        {
            public void run() {
                check();
            }
        };
        timer = new Timer();
        // Fixed rate means a first run after 3000 ms and then one every 3000 ms. Each run starts
        // its own thread, so a slow request can overlap the next one; the lock in check() makes
        // them run one at a time.
        timer.scheduleAtFixedRate(task, 3*1000, 3*1000);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.detailsButton){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.cancel_btn){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.INVISIBLE);
        }else if(v.getId() == R.id.report_btn){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.INVISIBLE);
            Intent i = new Intent(this, ReportActivity.class);
            startActivity(i);

        }else if(v.getId() == R.id.block_btn){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.INVISIBLE);
            final TextView tx = (TextView) findViewById(R.id.block_txt);
            // Blocking is optimistic: the label and flag flip at once, then blockUser runs off the
            // UI thread with 0 to unblock or 1 to block. Any reply other than "success" makes the
            // UI thread restore the old flag and label and show a failure toast.
            if(DataManager.getInstance().senderBlocked.equals("true")){
                tx.setText("Block");
                DataManager.getInstance().senderBlocked = "false";

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = NetworkManager.getInstance().blockUser(0,DataManager.getInstance().currentReceiverId);

                        if(result.equals("success")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChatActivity.this, DataManager.getInstance().receiverUsername + " has been unblocked", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rollback runs on the UI thread because it touches tx, and so
                                    // that it does not race with the flag being read there.
                                    DataManager.getInstance().senderBlocked = "true";
                                    tx.setText("Unblock");
                                    Toast.makeText(ChatActivity.this, "Failed to unblock " + DataManager.getInstance().receiverUsername, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }).start();

            }else {
                DataManager.getInstance().senderBlocked = "true";
                tx.setText("Unblock");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result = NetworkManager.getInstance().blockUser(1,DataManager.getInstance().currentReceiverId);
                        if(result.equals("success")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ChatActivity.this, DataManager.getInstance().receiverUsername + " has been blocked", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DataManager.getInstance().senderBlocked = "false";
                                    tx.setText("Block");
                                    Toast.makeText(ChatActivity.this, "Failed to block " + DataManager.getInstance().receiverUsername, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();

            }

        }else if(v.getId() == R.id.edit_messages){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.INVISIBLE);
            TextView txt = (TextView) findViewById(R.id.edit_txt);


            // isEditing makes ChatAdapter.getView show a delete button on each message, and
            // notifyDataSetChanged redraws every row with it. The label names the next action:
            // "Save messages" while editing.
            if(adapter.isEditing){
                txt.setText("Edit messages");
                adapter.isEditing = false;
                adapter.notifyDataSetChanged();
            }else {
                txt.setText("Save messages");
                adapter.isEditing = true;
                adapter.notifyDataSetChanged();
            }


        }else if(v.getId() == R.id.menu_background){
            RelativeLayout rel = (RelativeLayout) findViewById(R.id.menu_background);
            rel.setVisibility(View.INVISIBLE);
        }else if(v.getId() == R.id.chat_send_btn){

            EditText ed = (EditText) findViewById(R.id.chat_text);
            // Only an empty field is rejected; text made of spaces is not trimmed and is sent.
            if(ed.getText().toString().length() == 0){
                Toast.makeText(this, "Please enter a message before submitting", Toast.LENGTH_SHORT).show();
            }else {

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                // While blocked, nothing is sent and the text stays in the field. The dialog's
                // Unblock follows the same optimistic unblock-and-rollback path as the menu, so
                // the user can then press send again.
                if(DataManager.getInstance().senderBlocked.equals("true")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                    builder.setMessage("Current chat is blocked. In order to send messages you need to unblock")
                            .setPositiveButton("Unblock", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    DataManager.getInstance().senderBlocked = "false";
                                    TextView tx = (TextView) findViewById(R.id.block_txt);
                                    tx.setText("Block");

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String result = NetworkManager.getInstance().blockUser(0,DataManager.getInstance().currentReceiverId);
                                            if(result.equals("success")){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(ChatActivity.this, DataManager.getInstance().receiverUsername + " has been unblocked", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DataManager.getInstance().senderBlocked = "true";
                                                        tx.setText("Unblock");
                                                        Toast.makeText(ChatActivity.this, "Failed to unblock " + DataManager.getInstance().receiverUsername, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }

                                        }
                                    }).start();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                }else {

                    // The message is read before the field is cleared, and the worker thread gets
                    // the captured string rather than the widget.
                    final EditText text = (EditText) findViewById(R.id.chat_text);
                    final String message = text.getText().toString();
                    text.setText("");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting chat_dirty to 1 tells the next check() to switch the list to
                            // always-scroll, so the sent message comes into view. The reply from
                            // createMessage is not checked.
                            DataManager.getInstance().chat_dirty = 1;
                            NetworkManager.getInstance().createMessage(message, DataManager.getInstance().userID, DataManager.getInstance().currentReceiverId);
                        }
                    }).start();
                }
            }
        }

    }

    /**
     * Fetches new messages between DataManager.userID and currentReceiverId off the UI thread,
     * then hands them to the UI thread. It is called once from onCreate and then by the timer.
     */
    public  void check(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                final ArrayList<HashMap<String, String>> messages;
                // The lock makes overlapping polls take turns, so each one reads the timestamp the
                // previous one stored. fetchTime is taken before the request, so the stored cutoff
                // is never later than the moment this request started.
                synchronized (ChatActivity.this) {
                    String fetchTime = "" + (System.currentTimeMillis()/1000);
                    messages = NetworkManager.getInstance().getMessage(DataManager.getInstance().userID, DataManager.getInstance().currentReceiverId, lastTimeStamp);
                    lastTimeStamp = fetchTime;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // New messages are appended, never replacing the list, which keeps growing
                        // for the life of the activity.
                        adapter.messages.addAll(messages);
                        // The first result attaches the adapter, which draws the rows itself, so
                        // notifyDataSetChanged is only needed on later polls.
                        if (chatlist.getAdapter() == null){
                            chatlist.setAdapter(adapter);
                        }else {
                            // With chat_dirty at 0, transcript mode is off, so incoming messages
                            // do not move a user who has scrolled up. After a send, the list
                            // scrolls to the end once, and resetting the flag keeps later polls
                            // from scrolling.
                            if(DataManager.getInstance().chat_dirty == 0){
                                chatlist.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                            }else {
                                chatlist.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                DataManager.getInstance().chat_dirty = 0;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only stops future timer runs; a check() thread already started still posts its result to
        // the UI thread.
        timer.cancel();
    }
}
