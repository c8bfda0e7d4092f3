/*
 * Tests screens whose outcome needs no server reply. They cover accepting the terms alert, email
 * validation on the register screen, the ten-character minimum on the report screen, and the chat
 * image that opens the chat list.
 */
package com.galrerex.gait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrerex.gait.Managers.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs that need no server answer. */
public class AppTest extends GaitTestBase {

    @Test
    public void acceptingTheTermsHidesTheAlertForGood() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // On a first launch the terms alert shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.alert_background).getVisibility());

        main.findViewById(R.id.accept_btn).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.alert_background).getVisibility());

        // A fresh MainActivity still hides the alert, which proves the acceptance outlives the
        // activity that recorded it.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.alert_background).getVisibility());
    }

    @Test
    public void registerRefusesAnEmptyOrInvalidEmail() {
        RegisterScreenAntivity register = Robolectric.setupActivity(RegisterScreenAntivity.class);
        // These inputs are an empty string, a string with no @, and one with no domain after the
        // @. Each must be refused in the same way.
        for (String email : new String[]{"", "ann.example.com", "ann@"}) {
            ((EditText) register.findViewById(R.id.second_screen_email)).setText(email);
            register.findViewById(R.id.submit).performClick();
            assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
            // The blockade staying GONE shows that no request was started for the refused email.
            assertEquals(View.GONE, register.findViewById(R.id.blockade).getVisibility());
        }
        assertFalse(register.isFinishing());
        // No interest reached the server, so validation stops every one of the three inputs before
        // any network call.
        assertTrue(server.interests.isEmpty());
    }

    @Test
    public void reportSendNeedsTenCharacters() {
        // The report screen reads the username from DataManager, so it must be set before the
        // activity is created.
        DataManager.getInstance().receiverUsername = "bob";
        ReportActivity report = Robolectric.setupActivity(ReportActivity.class);
        TextView send = report.findViewById(R.id.sendReportButton);
        TextView counter = report.findViewById(R.id.reportChars);
        EditText text = report.findViewById(R.id.reportText);
        assertEquals("Report bob", ((TextView) report.findViewById(R.id.reportUsernameTextView)).getText().toString());
        assertFalse(send.isEnabled());

        // Exactly ten characters enables Send, and the counter shows the text's length.
        text.setText("0123456789");
        assertTrue(send.isEnabled());
        assertEquals("10", counter.getText().toString());

        // At nine characters Send is disabled again, so the limit works in both directions.
        text.setText("012345678");
        assertFalse(send.isEnabled());
        assertEquals("9", counter.getText().toString());
    }

    @Test
    public void theChatImageOpensTheChatList() {
        EnterChatAntivity enter = Robolectric.setupActivity(EnterChatAntivity.class);
        enter.findViewById(R.id.fifth_activity_chat).performClick();
        Intent started = shadowOf(enter).getNextStartedActivity();
        assertEquals(TabelActivity.class.getName(), started.getComponent().getClassName());
    }
}
