/*
 * Tests ChatActivity against the StandInServer, for chats opened as a tap on a TabelActivity row
 * opens them. Helpers match Ann with Bob, open the chat, and work the menu. The fields chatScreen,
 * chat and messages are set by openChat and read by every helper. Tests wait for polls to reach
 * the list and check the server's stored messages and reports. They cover message order and side,
 * sending, block and unblock, deleting a message (including a double tap), and the report screen's
 * success, failure and cancel paths.
 */
package com.galrerex.gait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrerex.gait.Managers.NetworkManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** The chat screen: messages, send, block and unblock, deleting messages and reporting. */
public class ChatTest extends GaitTestBase {

    /**
     * Every test calls openChat, which sets chatScreen, chat and messages. closeChat destroys
     * chatScreen after each test.
     */
    String annId, bobId;
    ActivityController<ChatActivity> chatScreen;
    ChatActivity chat;
    ListView messages;

    /** Bob walks first, then Ann, who is the signed-in user: they are matched. */
    void matchAnnWithBob() throws Exception {
        bobId = walker("bob");
        // Ann walks last, so she is the signed-in user and her only chat is with Bob.
        annId = walker("ann");
    }

    /** Ann's chat with Bob, opened once each of them has said something. */
    void openChatWith(String annSays, String bobSays) throws Exception {
        // Both messages are created before the chat opens, so the first fetch must return both of
        // them, oldest first.
        matchAnnWithBob();
        NetworkManager.getInstance().createMessage(annSays, annId, bobId);
        NetworkManager.getInstance().createMessage(bobSays, bobId, annId);
        // The client asks for messages from the second of its last fetch on: start a second later.
        Thread.sleep(1100);
        openChat(0, 1);
        waitForMessages(2);
    }

    /** Opens the chat of the given row of the list, as tapping it does. */
    void openChat(int row, int rows) throws Exception {
        ActivityController<TabelActivity> list = Robolectric.buildActivity(TabelActivity.class).setup();
        // Tapping the row stores the receiver in DataManager and starts ChatActivity. The started
        // intent is captured so the chat can be built from it.
        ChatListTest.rowsOf(list.get(), rows).getChildAt(row).findViewById(R.id.tabel_cell).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        // The list activity is destroyed before the chat is built, so its poll stops running
        // alongside the chat's.
        list.destroy();
        chatScreen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        chat = chatScreen.get();
        messages = chat.findViewById(R.id.chat_list_view);
    }

    @After
    public void closeChat() {
        chatScreen.destroy();
    }

    void menu(int item) {
        chat.findViewById(R.id.detailsButton).performClick();
        // The menu is shown when details is tapped and hidden after any item is chosen. Each call
        // checks both states.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.menu_background).getVisibility());
        chat.findViewById(item).performClick();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.menu_background).getVisibility());
    }

    String label(int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    String blockedBySender() {
        List<HashMap<String, String>> chats = NetworkManager.getInstance().getMessages(annId);
        // Ann has only one chat in these tests, so row 0 is always the chat with Bob.
        return chats.get(0).get("IsChatBlockedBySender");
    }

    void waitForMessages(int count) throws Exception {
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == count
                && messages.getChildCount() == count);
    }

    /**
     * A cell counts as sent by the signed-in user when its text is right-aligned, that is, when
     * ALIGN_PARENT_RIGHT holds a rule value other than 0.
     */
    static boolean mine(View cell) {
        RelativeLayout.LayoutParams text = (RelativeLayout.LayoutParams) cell.findViewById(R.id.chat_my_text).getLayoutParams();
        return text.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
    }

    static String text(View cell) {
        return ((TextView) cell.findViewById(R.id.chat_my_text)).getText().toString();
    }

    @Test
    public void theChatShowsBothSidesOldestFirstAndNewMessagesOnThePoll() throws Exception {
        // Ann's message was created first, so it must sit at row 0 on the right, and Bob's reply
        // at row 1 on the left.
        openChatWith("hello bob", "hello ann");
        assertEquals("bob", label(R.id.name_chat_person));
        assertEquals("hello bob", text(messages.getChildAt(0)));
        assertTrue(mine(messages.getChildAt(0)));
        assertEquals("hello ann", text(messages.getChildAt(1)));
        assertTrue(!mine(messages.getChildAt(1)));

        // A message created after the chat opened must appear through the chat's own poll, as a
        // third row on Bob's side.
        NetworkManager.getInstance().createMessage("are you there?", bobId, annId);
        waitForMessages(3);
        assertEquals("are you there?", text(messages.getChildAt(2)));
        assertTrue(!mine(messages.getChildAt(2)));
    }

    @Test
    public void sendingReachesTheOtherUserAndABlockedChatOffersUnblock() throws Exception {
        matchAnnWithBob();
        openChat(0, 1);
        chat.findViewById(R.id.chat_send_btn).performClick();
        // An empty message is refused with a toast before any request is made.
        assertEquals("Please enter a message before submitting", ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.chat_text)).setText("see you at the caf\u00e9");
        chat.findViewById(R.id.chat_send_btn).performClick();
        waitFor(() -> server.messages.size() == 1);
        // Reading the chat from Bob's side proves that the server stored the text under Ann as
        // sender.
        List<HashMap<String, String>> bobSees = NetworkManager.getInstance().getMessage(bobId, annId, null);
        assertEquals("see you at the caf\u00e9", bobSees.get(0).get("Text"));
        assertEquals(annId, bobSees.get(0).get("SenderId"));
        waitFor(() -> messages.getChildCount() > 0 && text(messages.getChildAt(0)).equals("see you at the caf\u00e9"));

        menu(R.id.block_btn);
        waitFor(() -> "true".equals(blockedBySender()));
        ((EditText) chat.findViewById(R.id.chat_text)).setText("still there?");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // Sending in a chat Ann has blocked opens a dialog. Its positive button unblocks the chat
        // instead of sending, so the server still holds one message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "bob has been unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("false", blockedBySender());
        assertEquals("Block", label(R.id.block_txt));
        assertEquals(1, server.messages.size());
    }

    @Test
    public void theMenuBlocksAndUnblocks() throws Exception {
        matchAnnWithBob();
        openChat(0, 1);
        menu(R.id.block_btn);
        waitFor(() -> "bob has been blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Unblock", label(R.id.block_txt));
        assertEquals("true", blockedBySender());

        menu(R.id.block_btn);
        waitFor(() -> "bob has been unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Block", label(R.id.block_txt));
        assertEquals("false", blockedBySender());
    }

    @Test
    public void editMessagesDeletesAMessage() throws Exception {
        openChatWith("typo", "hello ann");

        menu(R.id.edit_messages);
        // In edit mode the menu item's label changes to "Save messages", and every cell shows a
        // deleteBtn.
        assertEquals("Save messages", label(R.id.edit_txt));
        waitFor(() -> messages.getChildAt(0).findViewById(R.id.deleteBtn).getVisibility() == View.VISIBLE);
        // Deleting row 0 removes "typo" from the server and from the list, which leaves Bob's
        // reply as the only row.
        messages.getChildAt(0).findViewById(R.id.deleteBtn).performClick();
        waitForMessages(1);
        assertEquals("hello ann", text(messages.getChildAt(0)));
        assertEquals(1, server.messages.size());
        assertEquals("hello ann", server.messages.get(0).getString("Text"));
    }

    @Test
    public void aPollAddsMessagesOnTheListsThreadAndTwoTapsOnDeleteRemoveOneMessage() throws Exception {
        openChatWith("typo", "hello ann");
        // Only this test's calls poll from here on.
        chat.timer.cancel();
        NetworkManager.getInstance().createMessage("are you there?", bobId, annId);
        // This waits past the next second, for the reason given in openChatWith, so the next fetch
        // includes the new message.
        Thread.sleep(1100);
        // check runs a single poll by hand, now that the timer is cancelled.
        chat.check();
        Thread.sleep(1000);
        // Until the list view is told, the adapter must hold the count that the view last saw.
        assertEquals(messages.getCount(), chat.adapter.getCount());
        waitForMessages(3);

        menu(R.id.edit_messages);
        waitFor(() -> messages.getChildAt(0).findViewById(R.id.deleteBtn).getVisibility() == View.VISIBLE);
        View delete = messages.getChildAt(0).findViewById(R.id.deleteBtn);
        delete.performClick();
        // The second tap on the same button must not delete another message. The server goes from
        // three messages to two, and "typo" is the one removed.
        delete.performClick();
        Thread.sleep(1000);
        waitForMessages(2);
        assertEquals("hello ann", text(messages.getChildAt(0)));
        assertEquals(2, server.messages.size());
    }

    @Test
    public void reportingSendsTheOpenChatsUser() throws Exception {
        bobId = walker("bob");
        walker("cat");
        annId = walker("ann");
        // Bob walked first, so his chat is row 0 of Ann's two chats.
        openChat(0, 2);
        menu(R.id.report_btn);
        Intent reportIntent = shadowOf(chat).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, reportIntent).setup().get();
        assertEquals("Report bob", ((TextView) report.findViewById(R.id.reportUsernameTextView)).getText().toString());

        ((EditText) report.findViewById(R.id.reportText)).setText("rude messages all day");
        // Pointing the client's host at a path the server fails on makes the report fail. The
        // screen shows "Failed to report bob" and stays open.
        NetworkManager.host = server.url() + "/down";
        report.findViewById(R.id.sendReportButton).performClick();
        // Each dialog button sends the report. This send goes to the failing host.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "Failed to report bob".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!report.isFinishing());

        NetworkManager.host = server.url();
        report.findViewById(R.id.sendReportButton).performClick();
        // With the host restored, the positive button sends a report with Reason "Abusive User"
        // and Ann as reporter, then closes the screen with a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(report::isFinishing);
        assertEquals("bob has been reported.", ShadowToast.getTextOfLatestToast());
        JSONObject sent = server.reports.get(0);
        assertEquals(bobId, sent.getString("ReportedUserId"));
        assertEquals(annId, sent.getString("ReporterUserId"));
        assertEquals("Abusive User", sent.getString("Reason"));
        assertEquals("rude messages all day", sent.getString("Comment"));

        // A second report screen built from the same intent closes on Cancel without sending, so
        // the server still holds one report.
        ReportActivity cancelled = Robolectric.buildActivity(ReportActivity.class, reportIntent).setup().get();
        cancelled.findViewById(R.id.cancelReportButton).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(1, server.reports.size());
    }
}
