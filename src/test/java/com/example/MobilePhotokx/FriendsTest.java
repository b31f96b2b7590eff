/*
 * Robolectric tests that drive the app's friend features end to end against a StandInServer made
 * fresh for each test. Other phones' accounts are created first through the app's own SOAP client
 * (account, soap), and then the app is launched as one phone. The tests click through the friend
 * manager dialog or the ListActivity receiver list and check three things: the visible row texts,
 * the toasts shown so far, and the server state read back by SOAP or GetDownLoadHistory. The app's
 * requests run on their own threads and answer through the main looper, so checks wait with
 * AppDriver.waitUntil or runFor instead of asserting at once.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.soaptool.DeleteFriend;
import com.example.MobilePhotokx.soaptool.GetDownLoadHistory;
import com.example.MobilePhotokx.soaptool.http.SendRequest;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Started in setUp and stopped in tearDown, so no account or friendship outlives its test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addAFriendByNumberInTheFriendManager() throws Exception {
        // Bob's account exists before the app starts, so the number typed in is known to the
        // server.
        String bob = account("dev-bob", "Bob");
        MainActivity main = startApp("dev-me");

        Dialog manager = openFriendManager(main);
        ((EditText) manager.findViewById(R.id.buddy_id)).setText(bob);
        manager.findViewById(R.id.btn_add).performClick();

        // toasts() returns every toast shown so far, so contains matches no matter which toast
        // came last; the wait is up to 10 s.
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("添加成功"), 10000));
        // rowsText flattens a row to the nickname, a newline and the number in brackets.
        assertTrue(rowsText(manager.findViewById(R.id.friend_list1)).contains("Bob\n[" + bob + "]"));
        // Adding also leaves a notice on Bob's side; its first entry must have type "2" and carry
        // the adder's number.
        List<HashMap<String, String>> bobsNotices = notices(bob, "dev-bob");
        assertEquals("2", bobsNotices.get(0).get("type"));
        assertEquals(server.numberOf("dev-me"), bobsNotices.get(0).get("number"));
    }

    @Test
    public void manageFriendsSetsARemarkAndDeletesAFriend() throws Exception {
        String bob = account("dev-bob", "Bob");
        String carol = account("dev-carol", "Carol");
        Dialog manager = openFriendManager(startAppWithFriends("dev-me", bob, carol));
        ListView list = manager.findViewById(R.id.friend_list1);
        // Rows come in the order startAppWithFriends added them, Bob then Carol, each followed by
        // two fixed texts.
        assertEquals("Bob\n[" + bob + "]\n手机\n[备注]\nCarol\n[" + carol + "]\n手机\n[备注]\n", rowsText(list));

        row(list, carol).findViewById(R.id.user_remark).performClick();
        Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.name_textbox)).setText("老同学");
        remark.findViewById(R.id.name_ok).performClick();
        // The new remark replaces the bracketed placeholder only after the server answers, hence
        // the wait.
        assertTrue(AppDriver.waitUntil(() -> rowsText(list).contains("[老同学]"), 10000));

        // Delete buttons stay hidden until btn_edit switches the list into edit mode.
        assertEquals(View.GONE, row(list, bob).findViewById(R.id.user_delete).getVisibility());
        manager.findViewById(R.id.btn_edit).performClick();
        // The row is searched again after the click, because row() reads the list's current
        // children.
        View delete = row(list, bob).findViewById(R.id.user_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("删除该好友？", ((TextView) confirm.findViewById(R.id.info_txt)).getText().toString());
        confirm.findViewById(R.id.nickname_ok).performClick();
        assertTrue(AppDriver.waitUntil(() -> !rowsText(list).contains("Bob"), 10000));

        // The server's own list must have lost Bob and kept Carol's remark under the key "R".
        String friends = soap("Friend", "GetFriend", "MachineID", "dev-me");
        assertTrue(friends, !friends.contains(bob) && friends.contains("\"R\":\"老同学\""));
    }

    @Test
    public void addingAFriendInTheReceiverListRefusesMyNumberAFriendAndAnUnknownNumber() throws Exception {
        String bob = account("dev-bob", "Bob");
        startApp("dev-me");
        // ListActivity is opened directly with the extras it reads: one picture path and single
        // selection.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class);
        pick.putExtra("pic_path", "/sdcard/DCIM/a.jpg");
        pick.putExtra("multi_select", false);
        ListActivity receivers = Robolectric.buildActivity(ListActivity.class, pick).setup().get();

        // Entries in order are this phone's own number, a number no account has, Bob, and Bob
        // again; each must give the toast prefix at the same index in answers.
        String[] entries = {server.numberOf("dev-me"), "999999", bob, bob};
        String[] answers = {"你输入的是自己的", "此号不存在", "添加成功", "您已添加此人为好友"};
        for (int i = 0; i < entries.length; i++) {
            // The count taken before the click makes toasts().get(shown) the toast this entry
            // produced and no earlier one.
            int shown = toasts().size();
            ((EditText) receivers.findViewById(R.id.buddy_id)).setText(entries[i]);
            receivers.findViewById(R.id.btn_add).performClick();
            assertTrue(answers[i], AppDriver.waitUntil(() -> toasts().size() > shown, 10000));
            assertTrue(toasts().get(shown), toasts().get(shown).startsWith(answers[i]));
        }
        // Lets the list redraw after the last add before its text is read.
        AppDriver.runFor(100);
        assertTrue(AppDriver.screenText(receivers.findViewById(R.id.friend_list)).contains("Bob"));
    }

    @Test
    public void aRemarkWithACommaSemicolonOrQuoteIsRefused() throws Exception {
        String bob = account("dev-bob", "Bob");
        Dialog manager = openFriendManager(startAppWithFriends("dev-me", bob));
        row(manager.findViewById(R.id.friend_list1), bob).findViewById(R.id.user_remark).performClick();
        Dialog remark = ShadowDialog.getLatestDialog();
        for (String text : new String[] {"a,b", "a;b", "a'b", "a\"b"}) {
            ((EditText) remark.findViewById(R.id.name_textbox)).setText(text);
            remark.findViewById(R.id.name_ok).performClick();
            // No wait is needed: the refusal toast is shown during the click itself.
            assertTrue(toasts().get(toasts().size() - 1).startsWith("不能包含"));
        }
        // A refused remark leaves the dialog open for another try.
        assertTrue(remark.isShowing());
        AppDriver.runFor(200);
        // The remark is still the empty one startAppWithFriends stored, so nothing was sent.
        assertTrue(soap("Friend", "GetFriend", "MachineID", "dev-me").contains("\"R\":\"\""));
    }

    @Test
    public void twoFriendsDeletedBeforeTheFirstReplyAreTheOnesRemoved() throws Exception {
        String bob = account("dev-bob", "Bob");
        String carol = account("dev-carol", "Carol");
        String dave = account("dev-dave", "Dave");
        Dialog manager = openFriendManager(startAppWithFriends("dev-me", bob, carol, dave));
        ListView list = manager.findViewById(R.id.friend_list1);
        manager.findViewById(R.id.btn_edit).performClick();
        // Both rows are taken before any deletion, while the list still holds all three friends.
        View bobRow = row(list, bob);
        View carolRow = row(list, carol);
        for (View friend : new View[] {bobRow, carolRow}) {
            friend.findViewById(R.id.user_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.nickname_ok).performClick();
            // Joins the DeleteFriend thread, so its reply is queued but not yet handled when the
            // next delete is clicked. Only Dave may remain at the end.
            answered(DeleteFriend.class);
        }
        String rows = rowsText(list);
        assertTrue(rows, rows.contains("[" + dave + "]") && !rows.contains("Bob") && !rows.contains("Carol"));
    }

    // ---- helpers ----

    /** Lets the app's running requests of this type get their answers; the replies wait on the main looper. */
    static void answered(Class<? extends Thread> request) throws InterruptedException {
        // Scans every live thread and joins each instance of the request class for up to 10 s; a
        // thread that has already ended returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (request.isInstance(t)) t.join(10000);
        }
    }

    /** Launches the app on a phone and follows it into MainActivity. */
    static MainActivity startApp(String deviceId) {
        AppDriver.launch(deviceId);
        // Waits up to 15 s for the launch flow to reach MainActivity; a null result fails the
        // test.
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    /**
     * A phone whose account already has these friends on the server (added from an earlier install):
     * the app's first run fetches them into its friend list.
     */
    static MainActivity startAppWithFriends(String deviceId, String... friends) throws Exception {
        account(deviceId, "Me");
        // Each friendship is stored as deviceId's phone with an empty remark, which is why the
        // remark test expects "R":"".
        for (String f : friends) soap("Friend", "AddFriend", "MachineID", deviceId, "ToUserNumber", f, "Remark", "");
        MainActivity main = startApp(deviceId);
        // Gives the first run 500 ms to fetch the friends into its list.
        AppDriver.runFor(500);
        return main;
    }

    /** Main → btn_set → SetActivity → friend_manage: the friend manager's dialog. */
    static Dialog openFriendManager(MainActivity main) {
        main.findViewById(R.id.btn_set).performClick();
        // Running the looper after each click lets the new dialog show, so getLatestDialog returns
        // it and not the one before.
        AppDriver.runFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.friend_manage).performClick();
        AppDriver.runFor(100);
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of a list, as their visible texts. */
    static String rowsText(ListView list) {
        // Runs the looper 50 ms first so pending adapter changes reach the views.
        AppDriver.runFor(50);
        return AppDriver.screenText(list);
    }

    /** The row of a list that shows the number. */
    static View row(ListView list, String number) {
        AppDriver.runFor(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches with the brackets, so number 12 does not match a row showing [123]. Only
            // children that currently exist are searched.
            if (AppDriver.screenText(list.getChildAt(i)).contains("[" + number + "]")) return list.getChildAt(i);
        }
        throw new AssertionError("no row for " + number + " in " + AppDriver.screenText(list));
    }

    /** One SOAP call through the app's own client, as the phone named in the arguments would make it. */
    static String soap(String service, String method, String... keysAndValues) {
        HashMap<String, Object> p = new HashMap<>();
        // Arguments are key, value pairs: ("MachineID", "dev-me") becomes {MachineID=dev-me}; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) p.put(keysAndValues[i], keysAndValues[i + 1]);
        // The service name picks the endpoint, for example "Friend" gives rootUrl + "Friend.asmx".
        // The reply's first property is returned as text, which is JSON for the calls used here.
        return SendRequest.connectWebService(p, WebOperationAddress.rootUrl + service + ".asmx", method)
                .getProperty(0).toString();
    }

    /** An account on another phone, made through the app's own SOAP client as that phone would. */
    static String account(String machineId, String nickname) throws Exception {
        // GetTheNumber answers JSON whose "P" field is the new account number; TypesID is passed
        // as given.
        String number = new JSONObject(soap("Communal", "GetTheNumber", "MachineID", machineId, "TypesID", "2"))
                .getString("P");
        // The nickname is set so that rows and notices show Bob rather than a bare number.
        soap("Communal", "SetNickname", "MachineID", machineId, "Nickname", nickname);
        return number;
    }

    /** The unread notices of an account, read by the app's own GetDownLoadHistory as its phone would. */
    @SuppressWarnings("unchecked")
    static List<HashMap<String, String>> notices(String number, String machineId) {
        List<HashMap<String, String>> out = new ArrayList<>();
        // A one-element array lets the handler lambda report completion to the waiting code.
        boolean[] done = new boolean[1];
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            // The reply arrives as the serializable list under "dlist"; the wait below fails after
            // 10 s if no message comes.
            out.addAll((ArrayList<HashMap<String, String>>) msg.getData().getSerializable("dlist"));
            done[0] = true;
            return true;
        });
        new GetDownLoadHistory(handler, number, machineId).start();
        assertTrue(AppDriver.waitUntil(() -> done[0], 10000));
        return out;
    }

    /** The texts of every toast with a view (the app's InfoToast) shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Only toasts with a custom view are read, and their text is trimmed before
            // comparison.
            if (t.getView() != null) texts.add(AppDriver.screenText(t.getView()).trim());
        }
        return texts;
    }
}
