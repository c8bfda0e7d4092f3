/*
 * Supplies ChatActivity's message rows. Each row is a map with SenderId, ReceiverId, Timestamp and
 * Text. Rows sent by the current user use chat_cell_one and all others use chat_cell_two. When
 * isEditing is set, each row shows a delete button that removes the message on the server and then
 * from the list. The context passed in is cast to ChatActivity, so only that activity can host
 * this adapter.
 */
package com.galrerex.gait;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

    LayoutInflater inflater;
    String lastTimeStamp;
    /**
     * Filled only by ChatActivity.check(), which appends, and emptied only by row deletion here.
     */
    ArrayList<HashMap<String,String>> messages = new ArrayList<>();
    Context myContext;
    /**
     * Set by ChatActivity's edit menu row; it is read on each getView call.
     */
    boolean isEditing = false;

    ChatAdapter(Context context){
        inflater = LayoutInflater.from(context);
        myContext = context;
        lastTimeStamp = null;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = null;
        // A message counts as the user's own when its SenderId equals DataManager.userID. A new
        // row view is inflated on every call.
        if (DataManager.getInstance().userID.equals(messages.get(position).get("SenderId"))){
            cell  = inflater.inflate(R.layout.chat_cell_one, null);
        }else {
            cell = inflater.inflate(R.layout.chat_cell_two, null);
        }

        RelativeLayout deleteButton = (RelativeLayout) cell.findViewById(R.id.deleteBtn);
        if (isEditing){
            // The row position is stored as a string tag and parsed back in onClick to find the
            // message.
            deleteButton.setTag("" + position);
            deleteButton.setOnClickListener(this);
            deleteButton.setVisibility(View.VISIBLE);
        }

        TextView my_text = (TextView) cell.findViewById(R.id.chat_my_text);
        my_text.setText(messages.get(position).get("Text"));




        return  cell;
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.deleteBtn){
            // The map is captured before the worker thread starts, and removal is by object, so
            // the right entry is removed even if polls append rows in the meantime.
            final HashMap<String,String> message = messages.get(Integer.parseInt(v.getTag().toString()));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The server reply is not checked; the row is removed locally whatever the
                    // outcome.
                    NetworkManager.getInstance().deleteMessege(message.get("SenderId"),
                                                               message.get("ReceiverId"),
                                                               message.get("Timestamp"),
                                                               DataManager.getInstance().userID);

                    ((ChatActivity)myContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messages.remove(message);
                            ((ChatActivity)myContext).adapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }

    }
}
