/*
 * A send button stays disabled and greyed until the description reaches ten characters, and a live
 * character count is recoloured to match. Pressing send opens a dialog with two reason buttons.
 * Each starts a thread that calls NetworkManager.reportUser with its reason, the stored receiver
 * id and the description. That thread then returns to the UI thread to toast the outcome. The
 * dialog's own Cancel just dismisses it, while the screen's cancel button closes the screen.
 */
package com.galrerex.gait;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

/**
 * Reports the open chat's user, held in DataManager's receiverUsername and currentReceiverId,
 * with a free-text description.
 */
public class ReportActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Kept as fields so the text watcher can read the description and recolour the counter on
     * every edit.
     */
    EditText reportText;
    TextView reportChars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        TextView sendButton = (TextView)findViewById(R.id.sendReportButton);
        sendButton.setOnClickListener(this);
        // Disabled from the start because the description is empty, which is below the
        // ten-character minimum checked in afterTextChanged.
        sendButton.setEnabled(false);
        sendButton.setTextColor(Color.parseColor("#E4E4E4"));

        TextView cancelButton = (TextView)findViewById(R.id.cancelReportButton);
        cancelButton.setOnClickListener(this);

        TextView username = (TextView)findViewById(R.id.reportUsernameTextView);
        // The receiver name is read once here, so the title shows whatever DataManager held when
        // the screen was created.
        username.setText("Report " + DataManager.getInstance().receiverUsername);

        reportChars = (TextView)findViewById(R.id.reportChars);

        reportText = (EditText)findViewById(R.id.reportText);
        reportText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, so typing, deleting and pasting all re-evaluate.
                // Example: at 9 characters send stays disabled in the same grey as at creation;
                // the tenth character enables it and darkens both labels.
                int length = reportText.getText().toString().length();

                if(length >= 10){
                    reportChars.setTextColor(Color.parseColor("#323232"));

                    TextView sendButton = (TextView)findViewById(R.id.sendReportButton);
                    sendButton.setTextColor(Color.parseColor("#323232"));
                    sendButton.setEnabled(true);
                } else {
                    reportChars.setTextColor(Color.parseColor("#7D0000"));

                    TextView sendButton = (TextView)findViewById(R.id.sendReportButton);
                    sendButton.setTextColor(Color.parseColor("#E4E4E4"));
                    sendButton.setEnabled(false);
                }

                // Concatenating with "" turns the int into text; passing the int alone to setText
                // would be taken as a string resource id.
                reportChars.setText(""+length);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Both screen buttons share this listener, so the view id decides the action.
        if(v.getId() == R.id.sendReportButton){
            new AlertDialog.Builder(this)
                    .setMessage("Reason:")
                    .setPositiveButton("Abusive User", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The description is read on the worker thread at send time.
                                    // On failure the screen stays, with its text, to send again.
                                    final String text = NetworkManager.getInstance().reportUser("Abusive User", DataManager.getInstance().currentReceiverId, reportText.getText().toString());

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only these two reply strings count as failure; any
                                            // other reply, including an empty one, is treated as
                                            // success and closes the screen.
                                            if(text.equals("error") || text.equals("Chat Problem!!!")){
                                                Toast.makeText(ReportActivity.this, "Failed to report " + DataManager.getInstance().receiverUsername, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            Toast.makeText(ReportActivity.this, DataManager.getInstance().receiverUsername + " has been reported.", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            }).start();
                        }
                    })

                    .setNeutralButton("Solictation/Spam", new DialogInterface.OnClickListener() {
                        // Same flow as the abusive-user button, but the reason passed to
                        // reportUser is "Solicitation/Spam".
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The user sees the same toasts and finish as for the other
                                    // reason.
                                    final String text = NetworkManager.getInstance().reportUser("Solicitation/Spam", DataManager.getInstance().currentReceiverId, reportText.getText().toString());
                                    // Writes the raw server reply to standard output before it is
                                    // checked.
                                    System.out.println("TEXT:" + text);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(text.equals("error") || text.equals("Chat Problem!!!")){
                                                Toast.makeText(ReportActivity.this, "Failed to report " + DataManager.getInstance().receiverUsername, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            Toast.makeText(ReportActivity.this, DataManager.getInstance().receiverUsername + " has been reported.", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            }).start();
                        }
                    })

                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Empty handler: the dialog closes, nothing is sent, and the typed
                        // description stays for another try.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else if(v.getId() == R.id.cancelReportButton){
            // Leaves without sending anything.
            finish();
        }
    }
}
