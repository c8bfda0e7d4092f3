/*
 * Fills TabelActivity's conversation list from chats, where each map has ReceiverUsername,
 * LastMessage, Timestamp, ReceiverId and IsChatBlockedBySender. In normal mode, a row tap records
 * the receiver in DataManager and calls TabelActivity.move. In edit mode, a delete control
 * replaces the time and calls TabelActivity.delete with the row position. chats must be assigned
 * by the owner before the list asks for rows, and the context must be a TabelActivity.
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

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener {

    LayoutInflater inflater;
    public ArrayList<HashMap<String,String>> chats;
    Context myContext;
    /**
     * Defaults to false, so rows start in normal mode until the owner sets it.
     */
    boolean isEditing;

    ContactAdapter(Context context){
        myContext = context;
        inflater = LayoutInflater.from(myContext);
    }
    @Override
    public int getCount() {
        return chats.size();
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

        // Row views are reused, so both branches below set visibility explicitly, otherwise a
        // reused row would keep the previous mode's state.
        if( convertView == null)
            convertView = inflater.inflate(R.layout.tabel_cell, parent, false);


        RelativeLayout cell = (RelativeLayout) convertView.findViewById(R.id.tabel_cell);
        TextView username = (TextView) convertView.findViewById(R.id.tabel_cell_first_text);
        TextView lastMessage = (TextView) convertView.findViewById(R.id.tabel_cell_second_text);
        TextView time = (TextView) convertView.findViewById(R.id.tabel_cell_time);

        HashMap<String,String> chat = chats.get(position);

        username.setText(chat.get("ReceiverUsername"));
        lastMessage.setText(chat.get("LastMessage"));
        time.setText(chat.get("Timestamp"));

        RelativeLayout deleteRow = (RelativeLayout) convertView.findViewById(R.id.deleteRow);
        if(isEditing){
            deleteRow.setVisibility(View.VISIBLE);
            deleteRow.setOnClickListener(this);
            // Both clickable views carry the position as a string tag, which onClick parses back.
            deleteRow.setTag("" + position);
            time.setVisibility(View.GONE);
        }else {
            deleteRow.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            cell.setOnClickListener(this);
            cell.setTag("" + position);

        }


        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = Integer.parseInt(v.getTag().toString());

        if(v.getId() == R.id.tabel_cell){
            // The receiver is stored before move is called, so the chat screen it leads to can
            // read currentReceiverId and receiverUsername from DataManager.
            DataManager.getInstance().currentReceiverId = chats.get(position).get("ReceiverId");
            DataManager.getInstance().receiverUsername = chats.get(position).get("ReceiverUsername");
            ((TabelActivity)myContext).move(chats.get(position).get("ReceiverId"), chats.get(position).get("IsChatBlockedBySender"));
        }else if(v.getId() == R.id.deleteRow){
            ((TabelActivity)myContext).delete(position);
        }
    }
}
