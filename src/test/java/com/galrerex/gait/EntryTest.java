/*
 * Tests the entry screens against the StandInServer: the access code check on MainActivity,
 * registering interest by email, and logging in on LoginSreenAntivity. On login, an unknown email
 * is signed up, while a known email has its password checked. Each success ends by finishing the
 * screen and starting the next one.
 */
package com.galrerex.gait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.galrerex.gait.Managers.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The access code, registering interest, and logging in or signing up, against the stand-in. */
public class EntryTest extends GaitTestBase {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theAccessCodeIsCheckedByTheServer() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The access code is unique to this run, so "not-" in front of it can never be valid.
        type(main, R.id.login_text, "not-" + ACCESS_CODE);
        main.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "Access Code not Valid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());

        type(main, R.id.login_text, ACCESS_CODE);
        main.findViewById(R.id.next_btn).performClick();
        // The screen finishes only after the server accepts the code. It then opens the login
        // screen and stores "logged" as "true" in MyPrefs.
        waitFor(main::isFinishing);
        assertEquals(LoginSreenAntivity.class.getName(), nextStarted(main));
        assertEquals("true", main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("logged", ""));
    }

    @Test
    public void aGoodEmailRegistersInterest() throws Exception {
        RegisterScreenAntivity register = Robolectric.setupActivity(RegisterScreenAntivity.class);
        type(register, R.id.second_screen_email, "ann@example.com");
        register.findViewById(R.id.submit).performClick();
        waitFor(register::isFinishing);
        assertEquals("ann@example.com", server.interests.get(0));
    }

    @Test
    public void logInSignsUpANewEmailThenChecksThePassword() throws Exception {
        LoginSreenAntivity login = Robolectric.setupActivity(LoginSreenAntivity.class);
        // When both fields are empty, the screen refuses with a toast before any request.
        login.findViewById(R.id.next_btn).performClick();
        assertEquals("Email/Password field is empty.", ShadowToast.getTextOfLatestToast());

        type(login, R.id.third_screen_email_text, "ann@example.com");
        type(login, R.id.third_password_text, "secret");
        // An email the server does not know is signed up, which sets DataManager's userID and
        // opens the walking screen.
        login.findViewById(R.id.next_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(W8ScreenActivity.class.getName(), nextStarted(login));
        String annId = DataManager.getInstance().userID;

        // A fresh login screen finishes at once and opens the walking screen again, with the same
        // user id and the password kept as key.
        LoginSreenAntivity again = Robolectric.setupActivity(LoginSreenAntivity.class);
        assertTrue(again.isFinishing());
        assertEquals(W8ScreenActivity.class.getName(), nextStarted(again));
        assertEquals(annId, DataManager.getInstance().userID);
        assertEquals("secret", DataManager.getInstance().key);
    }

    @Test
    public void logInWithAKnownEmail() throws Exception {
        String annId = signUp("ann@example.com", "secret");
        // Clearing userID means the id checked below must come from this login, not from signUp.
        DataManager.getInstance().userID = null;
        LoginSreenAntivity login = Robolectric.setupActivity(LoginSreenAntivity.class);
        type(login, R.id.third_screen_email_text, "ann@example.com");
        // A wrong password for a known email shows "Invalid password" and keeps the screen open.
        type(login, R.id.third_password_text, "wrong");
        login.findViewById(R.id.next_btn).performClick();
        waitFor(() -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.third_password_text, "secret");
        login.findViewById(R.id.next_btn).performClick();
        waitFor(login::isFinishing);
        assertEquals(W8ScreenActivity.class.getName(), nextStarted(login));
        assertEquals(annId, DataManager.getInstance().userID);
    }
}
