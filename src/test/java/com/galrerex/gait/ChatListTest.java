/*
 * Tests the chat list (TabelActivity) and NetworkManager's chat and match calls against the
 * StandInServer. Users are created in walking order, so that the last walker is signed in and
 * matched with everyone before them. The tests then check rows, the placeholder, the block, delete
 * and cancel choices in edit mode, a poll that drops a chat while a dialog is open, and opening a
 * chat. Each test destroys the activities it builds, so their polls stop.
 */
package com.galrerex.gait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galrerex.gait.Managers.DataManager;
import com.galrerex.gait.Managers.NetworkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/** The chat list, editing it, and a user's matches, against the stand-in. */
public class ChatListTest extends GaitTestBase {

    /**
     * These ids are set by matchAnnWithBobAndCat and used by the assertions.
     */
    String annId, bobId, catId;

    /** Bob and Cat walk first, then Ann: Ann is matched with both, and is the signed-in user. */
    void matchAnnWithBobAndCat() throws Exception {
        // The walking order sets the row order. Bob's chat comes first and Cat's second in Ann's
        // list.
        bobId = walker("bob");
        catId = walker("cat");
        annId = walker("ann");
    }

    /**
     * Waits until both the adapter and the ListView hold count rows. It is used again after each
     * change, to wait for the list to settle.
     */
    static ListView rowsOf(TabelActivity tabel, int count) throws Exception {
        ListView list = tabel.findViewById(R.id.tabel);
        // The adapter count and the child count must agree, because rows are read through
        // getChildAt.
        waitFor(() -> list.getAdapter().getCount() == count && list.getChildCount() == count);
        // onCreate and onResume each start a poll: let the second one land too.
        Thread.sleep(300);
        // This second wait catches a poll that lands after the sleep and briefly changes the child
        // count.
        waitFor(() -> list.getChildCount() == count);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsEachChatOrThePlaceholder() throws Exception {
        matchAnnWithBobAndCat();
        NetworkManager.getInstance().createMessage("hi bob", annId, bobId);
        // The stored Timestamp is treated as seconds. It is multiplied by 1000 to build the Date
        // and formatted as HH:mm, to match the cell's time text.
        String sent = new SimpleDateFormat("HH:mm").format(new Date(server.messages.get(0).getLong("Timestamp") * 1000));

        ActivityController<TabelActivity> controller = Robolectric.buildActivity(TabelActivity.class).setup();
        TabelActivity tabel = controller.get();
        ListView list = rowsOf(tabel, 2);
        assertEquals("ann", ((TextView) tabel.findViewById(R.id.title_text_2)).getText().toString());
        assertEquals(View.GONE, tabel.findViewById(R.id.empty_screen).getVisibility());
        assertEquals("bob", text(list.getChildAt(0), R.id.tabel_cell_first_text));
        assertEquals("hi bob", text(list.getChildAt(0), R.id.tabel_cell_second_text));
        // A message from the same day shows as "Today", a line break, then HH:mm. For example,
        // 14:05 shows as "Today\n14:05".
        assertEquals("Today\n" + sent, text(list.getChildAt(0), R.id.tabel_cell_time));
        assertEquals("cat", text(list.getChildAt(1), R.id.tabel_cell_first_text));
        // A chat with no messages shows an empty second line instead of a preview.
        assertEquals("", text(list.getChildAt(1), R.id.tabel_cell_second_text));
        controller.destroy();

        // Dan signs up as the signed-in user and has no matches, so his list is empty and the
        // empty_screen placeholder must become visible.
        signUp("dan@example.com", "danpass");
        controller = Robolectric.buildActivity(TabelActivity.class).setup();
        View placeholder = controller.get().findViewById(R.id.empty_screen);
        waitFor(() -> placeholder.getVisibility() == View.VISIBLE);
        controller.destroy();
    }

    @Test
    public void editingOffersBlockDeleteAndCancel() throws Exception {
        matchAnnWithBobAndCat();
        ActivityController<TabelActivity> controller = Robolectric.buildActivity(TabelActivity.class).setup();
        TabelActivity tabel = controller.get();
        ListView list = rowsOf(tabel, 2);
        // Edit mode reveals a deleteRow control on every row. Tapping one opens a dialog whose
        // buttons choose the action.
        tabel.findViewById(R.id.editButton).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.deleteRow).getVisibility() == View.VISIBLE);

        list.getChildAt(0).findViewById(R.id.deleteRow).performClick();
        // The negative button cancels, so the chat stays and stays unblocked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ArrayList<HashMap<String, String>> chats = NetworkManager.getInstance().getMessages(annId);
        assertEquals(2, chats.size());
        assertEquals("false", chats.get(0).get("IsChatBlockedBySender"));

        list.getChildAt(0).findViewById(R.id.deleteRow).performClick();
        // The positive button blocks. The server marks the chat blocked by the sender on Ann's
        // side.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "bob has been blocked.".equals(ShadowToast.getTextOfLatestToast()));
        chats = NetworkManager.getInstance().getMessages(annId);
        assertEquals("true", chats.get(0).get("IsChatBlockedBySender"));
        chats = NetworkManager.getInstance().getMessages(bobId);
        // Bob walked before Cat and Ann, so his second chat is the one with Ann. On his side the
        // same block reads as blocked by the receiver.
        assertEquals(annId, chats.get(1).get("ReceiverId"));
        assertEquals("true", chats.get(1).get("IsChatBlockedByReceiver"));

        list.getChildAt(1).findViewById(R.id.deleteRow).performClick();
        // The neutral button deletes the chat. Only Bob's chat remains, both on the server and in
        // the list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "cat has been deleted.".equals(ShadowToast.getTextOfLatestToast()));
        rowsOf(tabel, 1);
        chats = NetworkManager.getInstance().getMessages(annId);
        assertEquals(1, chats.size());
        assertEquals(bobId, chats.get(0).get("ReceiverId"));
        controller.destroy();
    }

    @Test
    public void aPollThatDropsAChatReachesTheListOnItsThreadAndDeleteKeepsTheChosenChat() throws Exception {
        matchAnnWithBobAndCat();
        ActivityController<TabelActivity> controller = Robolectric.buildActivity(TabelActivity.class).setup();
        TabelActivity tabel = controller.get();
        ListView list = rowsOf(tabel, 2);
        tabel.findViewById(R.id.editButton).performClick();
        waitFor(() -> list.getChildAt(1).findViewById(R.id.deleteRow).getVisibility() == View.VISIBLE);
        // Cat's row is chosen here, while Bob's chat is still at row 0.
        list.getChildAt(1).findViewById(R.id.deleteRow).performClick();

        // Bob's chat goes while the dialog is open, and a poll drops it.
        NetworkManager.getInstance().blockUser(2, bobId);
        // startTImer starts a fresh poll, so the dropped chat reaches the adapter without waiting
        // for the next scheduled one.
        tabel.startTImer();
        Thread.sleep(1000);
        // Until the list view is told, the adapter must hold the count that the view last saw.
        assertEquals(list.getCount(), tabel.adapter.getCount());
        rowsOf(tabel, 1);

        // Deleting now must still act on Cat's chat, even though the poll moved it from row 1 to
        // row 0. Ann's chats then become empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> "cat has been deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(NetworkManager.getInstance().getMessages(annId).isEmpty());
        rowsOf(tabel, 0);
        controller.destroy();
    }

    @Test
    public void tappingARowOpensThatChat() throws Exception {
        matchAnnWithBobAndCat();
        // After this call Cat's chat opens with senderBlocked set to "true", as the assertion
        // below shows.
        NetworkManager.getInstance().blockUser(1, catId);
        ActivityController<TabelActivity> controller = Robolectric.buildActivity(TabelActivity.class).setup();
        TabelActivity tabel = controller.get();
        ListView list = rowsOf(tabel, 2);

        // Tapping Cat's cell starts ChatActivity and first stores Cat's id, name and block flag in
        // DataManager for the chat screen to read.
        list.getChildAt(1).findViewById(R.id.tabel_cell).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(tabel).getNextStartedActivity().getComponent().getClassName());
        assertEquals(catId, DataManager.getInstance().currentReceiverId);
        assertEquals("cat", DataManager.getInstance().receiverUsername);
        assertEquals("true", DataManager.getInstance().senderBlocked);
        controller.destroy();
    }

    @Test
    public void getMatchListsEachMatchedUser() throws Exception {
        matchAnnWithBobAndCat();
        ArrayList<HashMap<String, String>> matches = NetworkManager.getInstance().getMatch(annId);
        assertEquals(2, matches.size());
        // getMatch returns matches in walking order, each with the matched user's id under
        // "matchedusers" and the name under "matchedusername".
        assertEquals(bobId, matches.get(0).get("matchedusers"));
        assertEquals("bob", matches.get(0).get("matchedusername"));
        assertEquals(catId, matches.get(1).get("matchedusers"));
        assertEquals("cat", matches.get(1).get("matchedusername"));
        // Each match also carries the asking user's own id under "userIDD".
        assertTrue(matches.get(1).get("userIDD").equals(annId));
    }
}
