/*
 * Drives the settings dialog opened from the main screen's btn_set end to end under Robolectric,
 * against a StandInServer started before each test and stopped after it. Each test launches the
 * app with its own device id through openSettings, then taps views in the settings dialog and in
 * the dialogs it opens, always taking each new dialog as ShadowDialog's latest one. Results are
 * checked in three places: the toast text, the server's records and the "Setting_Pref" shared
 * preferences. Server replies arrive asynchronously, so they are awaited with AppDriver.waitUntil
 * up to a timeout, and each later dialog is looked up only after the step that opens it.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.SetPassword;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.AppDriver;
import standin.StandInServer;

/** Issue 7: the settings dialog (SetActivity) and the jobs it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StandInServer server;
    /**
     * MainActivity of the latest launch; reassigned by openSettings and by the switching test,
     * then used for string resources and for the shadow that records started intents.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a server is never left running into the next test's
        // setUp.
        server.stop();
    }

    @Test
    public void setNickname() {
        Dialog settings = openSettings("dev-nick");
        settings.findViewById(R.id.txt_nickname).performClick();
        // The nickname dialog is whichever dialog is latest right after the tap, so this lookup
        // has to follow the click directly.
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.name_textbox)).setText("小明");
        nick.findViewById(R.id.name_ok).performClick();

        TextView shown = settings.findViewById(R.id.txt_nickname);
        // The label changes only after the server's reply is handled, hence polling for up to 5000
        // ms; the next two checks confirm the name reached both the server record for this phone's
        // number and the "my_nickname" preference.
        assertTrue(AppDriver.waitUntil(() -> "小明".contentEquals(shown.getText()), 5000));
        assertEquals("小明", server.nickname(myNumber()));
        assertEquals("小明", prefs().getString("my_nickname", ""));
    }

    @Test
    public void nicknameRefusesEmptyAndSpecialCharacters() {
        Dialog settings = openSettings("dev-nick-bad");
        settings.findViewById(R.id.txt_nickname).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        EditText box = nick.findViewById(R.id.name_textbox);
        box.setText("");
        nick.findViewById(R.id.name_ok).performClick();
        assertEquals("不能为空", lastToast());
        // Comma, semicolon, single quote and double quote are each tried alone; the refused input
        // is the assertion message, so a failure names the character that got through, and only
        // the "不能包含" prefix of the toast is compared.
        for (String bad : new String[] {"a,b", "a;b", "a'b", "a\"b"}) {
            box.setText(bad);
            nick.findViewById(R.id.name_ok).performClick();
            assertTrue(bad, lastToast().startsWith("不能包含"));
        }
        // Lets 300 ms of pending work run, so a refused name that had been sent anyway would have
        // time to reach the server before the empty-nickname check.
        AppDriver.runFor(300);
        assertTrue(nick.isShowing());
        assertEquals("", server.nickname(myNumber()));
    }

    @Test
    public void setAndChangePassword() {
        Dialog settings = openSettings("dev-pwd");
        // The password and number-change rows are used only after a tap on page_title; the next
        // assertion checks password_protect is visible at that point.
        settings.findViewById(R.id.page_title).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.password_protect).getVisibility());

        settings.findViewById(R.id.password_protect).performClick();
        Dialog set = ShadowDialog.getLatestDialog();                // typed with the Enter key
        ((EditText) set.findViewById(R.id.pwd1)).setText("1234");
        // Enter in pwd1 moves focus to pwd2 and Enter there submits, so this path never taps
        // btn_sure.
        pressEnter(set);
        assertTrue(set.findViewById(R.id.pwd2).isFocused());
        ((EditText) set.findViewById(R.id.pwd2)).setText("1234");
        pressEnter(set);
        assertTrue(AppDriver.waitUntil(() -> "设置成功".equals(lastToast()), 5000));
        assertEquals("1234", server.password(myNumber()));
        assertTrue(prefs().getBoolean("set_password", false));

        // Now the old password is asked for first.
        settings.findViewById(R.id.password_protect).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.name_textbox)).setText("1234");
        verify.findViewById(R.id.pwd_ok).performClick();
        // The verify dialog stays latest until the old password is accepted and a new set dialog
        // replaces it, so the wait compares identity with verify.
        assertTrue(AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != verify, 5000));
        assertFalse(verify.isShowing());
        submitPassword(ShadowDialog.getLatestDialog(), "5678", "5678");
        // Success of the change is judged by the password the server stores, polled because the
        // request is asynchronous.
        assertTrue(AppDriver.waitUntil(() -> "5678".equals(server.password(myNumber())), 5000));
    }

    @Test
    public void passwordRefusesMismatchAndWrongOldPassword() {
        Dialog settings = openSettings("dev-pwd-bad");
        settings.findViewById(R.id.page_title).performClick();
        settings.findViewById(R.id.password_protect).performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        // A mismatch is refused before anything is stored: the server holds no password at all
        // (null, not empty) for this number.
        submitPassword(set, "1234", "4321");
        assertEquals("两次输入不一致", lastToast());
        assertNull(server.password(myNumber()));

        // The same set dialog is reused, since it stayed open after the mismatch.
        submitPassword(set, "1234", "1234");
        assertTrue(AppDriver.waitUntil(() -> "设置成功".equals(lastToast()), 5000));
        settings.findViewById(R.id.password_protect).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.name_textbox)).setText("9999");
        verify.findViewById(R.id.pwd_ok).performClick();
        assertTrue(AppDriver.waitUntil(() -> "密码错误".equals(lastToast()), 5000));
        assertTrue(verify.isShowing());
        // A wrong old password leaves verify open and opens no further dialog.
        assertSame(verify, ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchToAnotherAccountNumber() throws Exception {
        // Three accounts plus other, which has password pw9; dev-other befriends yan and zoe,
        // while xia is given only to the switching phone, so after the switch yan and zoe must be
        // listed and xia must not.
        String xia = FriendsTest.account("dev-xia", "Xia");
        String yan = FriendsTest.account("dev-yan", "Yan");
        String zoe = FriendsTest.account("dev-zoe", "Zoe");
        String other = accountWithPassword("dev-other", "pw9");
        for (String friend : new String[] {yan, zoe}) {
            FriendsTest.soap("Friend", "AddFriend", "MachineID", "dev-other", "ToUserNumber", friend, "Remark", "");
        }
        // Yan receives StandInServer.PRICE coins before uploading yan.jpg to other; that share is
        // what makes "Yan" appear in the restarted app's main list.
        server.setCoins(yan, StandInServer.PRICE);
        FriendsTest.soap("UploadingShare", "FileUploadImage", "MachineID", "dev-yan", "ToUserNumber", other,
                "Picname", "yan.jpg", "PicByte", "AQID");
        main = FriendsTest.startAppWithFriends("dev-switch", xia);
        // The number before the switch, kept so the later assertNotEquals shows the number really
        // changed.
        String mine = myNumber();
        main.findViewById(R.id.btn_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.page_title).performClick();
        settings.findViewById(R.id.number_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.pwd1)).setText(other);
        ((EditText) change.findViewById(R.id.pwd2)).setText("pw9");
        change.findViewById(R.id.btn_sure).performClick();

        assertTrue(AppDriver.waitUntil(() -> "切换成功".equals(lastToast()), 5000));
        // The server now maps dev-switch to other, and the my_number preference follows it.
        assertEquals(other, server.numberOf("dev-switch"));
        assertEquals(other, myNumber());
        assertNotEquals(mine, other);
        assertEquals("倍视亲号[" + other + "]", ((TextView) settings.findViewById(R.id.txt_number)).getText().toString());
        assertTrue(main.isFinishing());                           // setDone closes the home screen
        // friendRows first waits for zoe to be stored locally, which marks the friend fetch for
        // the new number as done.
        String rows = friendRows(settings, zoe);
        assertTrue(rows, rows.contains("[" + yan + "]") && rows.contains("[" + zoe + "]") && !rows.contains("[" + xia + "]"));

        main = FriendsTest.startApp("dev-switch");                // the next start
        main.findViewById(R.id.btn_set).performClick();
        // The rows after a fresh start equal those seen right after the switch, so the new friend
        // list survived the restart.
        assertEquals(rows, friendRows(ShadowDialog.getLatestDialog(), zoe));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(main.findViewById(R.id.mainList)).contains("Yan"), 10000));
    }

    @Test
    public void switchRefusesWrongPasswordAndUnknownNumber() {
        // Wrong password is tried first, then "999999" with the right password, which is expected
        // to be unknown to the server.
        String other = accountWithPassword("dev-other2", "pw9");
        Dialog settings = openSettings("dev-switch-bad");
        String mine = myNumber();
        settings.findViewById(R.id.page_title).performClick();
        settings.findViewById(R.id.number_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        EditText number = change.findViewById(R.id.pwd1);
        EditText pwd = change.findViewById(R.id.pwd2);

        number.setText(other);
        pwd.setText("wrong");
        change.findViewById(R.id.btn_sure).performClick();
        assertTrue(AppDriver.waitUntil(() -> "密码不正确".equals(lastToast()), 5000));

        number.setText("999999");
        pwd.setText("pw9");
        change.findViewById(R.id.btn_sure).performClick();
        assertTrue(AppDriver.waitUntil(() -> "号码不存在".equals(lastToast()), 5000));

        // Neither refusal closes the dialog or changes the number held by the server or the
        // preference.
        assertTrue(change.isShowing());
        assertEquals(mine, server.numberOf("dev-switch-bad"));
        assertEquals(mine, myNumber());
    }

    @Test
    public void passwordAndSwitchSayTheyFailedWhileTheServerIsDown() {
        Dialog settings = openSettings("dev-off");
        String mine = myNumber();
        settings.findViewById(R.id.page_title).performClick();
        // Stopping the server with the dialog already open makes both later requests fail; each
        // failure has its own toast, keeps its dialog open and changes no stored state; tearDown
        // calls stop again afterwards.
        server.stop();
        settings.findViewById(R.id.password_protect).performClick();
        Dialog set = ShadowDialog.getLatestDialog();
        submitPassword(set, "1234", "1234");
        assertTrue(AppDriver.waitUntil(() -> "网络不给力".equals(lastToast()), 5000));
        assertTrue(set.isShowing());
        assertFalse(prefs().getBoolean("set_password", false));

        settings.findViewById(R.id.number_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.pwd1)).setText("100009");
        ((EditText) change.findViewById(R.id.pwd2)).setText("pw9");
        change.findViewById(R.id.btn_sure).performClick();
        assertTrue(AppDriver.waitUntil(() -> "服务器工作异常".equals(lastToast()), 5000));
        assertTrue(change.isShowing());
        assertEquals(mine, myNumber());
    }

    @Test
    public void switches() {
        Dialog settings = openSettings("dev-switch-es");
        TextView data = settings.findViewById(R.id.switcher);
        TextView multi = settings.findViewById(R.id.switcher_multi);
        TextView flow = settings.findViewById(R.id.switcher_flow);
        TextView blink = settings.findViewById(R.id.switcher_blink);

        // Each preference is read with a default opposite to the expected value, so a check passes
        // only if the tap actually wrote it.
        data.performClick();
        assertEquals("关", data.getText().toString());
        assertFalse(prefs().getBoolean("enable3G", true));

        multi.performClick();
        assertEquals("开", multi.getText().toString());
        assertTrue(prefs().getBoolean("Multi_select", false));
        // Multi-select shows its introduction as a toast, while flow and blink show theirs in the
        // latest dialog's intro_txt, read through introText.
        assertEquals(main.getString(R.string.multi_introduction), lastToast());

        flow.performClick();
        // The flow label changes only after asynchronous work, so it is polled both ways; the
        // other switches change at once.
        assertTrue(AppDriver.waitUntil(() -> "关".contentEquals(flow.getText()), 5000));
        assertFalse(prefs().getBoolean("enable_flow", true));
        flow.performClick();
        assertTrue(AppDriver.waitUntil(() -> "开".contentEquals(flow.getText()), 5000));
        assertTrue(prefs().getBoolean("enable_flow", false));
        assertEquals(main.getString(R.string.flow_introduction), introText());

        blink.performClick();
        assertEquals("开", blink.getText().toString());
        assertTrue(prefs().getBoolean("enable_blink", false));
        assertEquals(main.getString(R.string.blink_introduction), introText());
    }

    @Test
    public void checkForAnUpdateByHand() throws Exception {
        // These bytes are compared at the end with the file the install intent points to, proving
        // the download stored exactly what was published.
        byte[] apk = "not really an apk".getBytes("UTF-8");
        server.publishVersion(99, "9.9", false, "新功能", apk);
        Dialog settings = openSettings("dev-update");
        settings.findViewById(R.id.btn_update).performClick();
        // The offer dialog replaces settings, which is closed by then.
        assertTrue(AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != settings, 5000));
        Dialog confirm = ShadowDialog.getLatestDialog();
        String offer = ((TextView) confirm.findViewById(R.id.info_txt)).getText().toString();
        assertTrue(offer, offer.contains("9.9新版发布") && offer.endsWith("新功能"));
        assertFalse(settings.isShowing());

        confirm.findViewById(R.id.nickname_ok).performClick();
        // One-element array so the lambda can keep the intent it polls for; getNextStartedActivity
        // removes the intent it returns, so it must be stored on the first non-null call.
        Intent[] install = new Intent[1];
        assertTrue(AppDriver.waitUntil(
                () -> (install[0] = Shadows.shadowOf(main).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data path is read as a file, so the download must be complete on disk
        // before the install intent starts.
        assertEquals("not really an apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void updateCheckWithoutNewerVersion() {
        Dialog settings = openSettings("dev-no-update");
        settings.findViewById(R.id.btn_update).performClick();
        // With no newer version only a toast appears: settings stays open and no new dialog is
        // shown.
        assertTrue(AppDriver.waitUntil(() -> "当前已是最新版本".equals(lastToast()), 5000));
        assertTrue(settings.isShowing());
        assertSame(settings, ShadowDialog.getLatestDialog());

        server.versionText = "<html><body>维护中</body></html>";  // no version in the reply: nothing offered
        settings.findViewById(R.id.btn_update).performClick();
        // No toast is expected here, so the test runs 2000 ms and then checks that no error
        // reached the server and no dialog was offered.
        AppDriver.runFor(2000);
        assertTrue(server.errorReports().isEmpty());
        assertSame(settings, ShadowDialog.getLatestDialog());
    }

    @Test
    public void help() {
        Dialog settings = openSettings("dev-help");
        settings.findViewById(R.id.btn_qrcode).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertNotSame(settings, qr);
        assertTrue(qr.isShowing());
        // The QR dialog's content view's first child holds the ImageView at index 1; its drawable
        // must come from R.drawable.sqcode.
        ViewGroup qrView = (ViewGroup) ((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.sqcode, Shadows.shadowOf(((ImageView) qrView.getChildAt(1)).getDrawable()).getCreatedFromResId());

        settings.findViewById(R.id.ask_answer).performClick();
        Dialog faq = ShadowDialog.getLatestDialog();
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        // The FAQ lists 9 groups; the first child of group 1 is compared by its full text.
        assertEquals(9, list.getExpandableListAdapter().getGroupCount());
        assertEquals("不需要。随时随地，联网就行。", list.getExpandableListAdapter().getChild(1, 0));
        faq.findViewById(R.id.btn_back).performClick();
        assertFalse(faq.isShowing());

        // Each link row must start an ACTION_VIEW intent with the expected address, checked
        // through browsed.
        assertEquals("http://www.photoapp.example/", browsed(settings, R.id.bsq_url));
        assertEquals("http://www.photoapp.example/phone/download.html", browsed(settings, R.id.blink_url));
        assertEquals("http://www.photoapp.example/phone/download.html", browsed(settings, R.id.photoArt_url));
    }

    // ---- helpers ----

    /** Launches on a phone with the given device id, follows into Main and taps btn_set; the shown settings dialog. */
    private Dialog openSettings(String deviceId) {
        AppDriver.launch(deviceId);
        // Waits up to 15000 ms for MainActivity to come up after launch; null means it never did.
        main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        main.findViewById(R.id.btn_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // A txt_nickname view proves the latest dialog is the settings dialog and not some other
        // one.
        assertNotNull(settings.findViewById(R.id.txt_nickname));
        return settings;
    }

    /** Waits until the app's friend list holds last (its fetch is done), then the friend manager's rows. */
    private static String friendRows(Dialog settings, String last) {
        // A new ImportListbase is built on every poll from the dialog's context, so each check
        // reads the current local store.
        assertTrue(AppDriver.waitUntil(() -> new ImportListbase(settings.getContext()).IsExistFriend(last), 10000));
        // Gives the screen 200 ms more once the database has the row, before the friend manager is
        // opened.
        AppDriver.runFor(200);
        settings.findViewById(R.id.friend_manage).performClick();
        return FriendsTest.rowsText(ShadowDialog.getLatestDialog().findViewById(R.id.friend_list1));
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Pref", 0);
    }

    private String myNumber() {
        // Empty string while no number has been assigned yet.
        return prefs().getString("my_number", "");
    }

    /** Types both entries of a SetPasswordDialog, the second one last, and taps btn_sure. */
    private static void submitPassword(Dialog set, String pwd, String confirm) {
        ((EditText) set.findViewById(R.id.pwd1)).setText(pwd);
        EditText second = set.findViewById(R.id.pwd2);
        second.requestFocus();
        second.setText(confirm);
        set.findViewById(R.id.btn_sure).performClick();
    }

    private static void pressEnter(Dialog dialog) {
        // Down then up, like a real key press, dispatched to the dialog so it reaches the focused
        // field.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Text of the latest toast: the app's own toasts carry it in message_display. */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown in this test.
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        // The app's custom toasts carry their text in message_display; plain toasts fall back to
        // ShadowToast's text.
        if (view != null && view.findViewById(R.id.message_display) != null) {
            return ((TextView) view.findViewById(R.id.message_display)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String introText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.intro_txt)).getText().toString();
    }

    /** Taps a link row; the address of the browser intent it starts. */
    private String browsed(Dialog settings, int id) {
        settings.findViewById(id).performClick();
        // Takes the next recorded intent, so each call must match exactly one tap.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** A second account (another phone) with a password, made through the app's own soaptool calls. */
    private String accountWithPassword(String deviceId, String pwd) {
        // Used only for SetPassword, whose replies are ignored; success is read from the server
        // instead.
        Handler handler = new Handler(Looper.getMainLooper());
        String[] number = new String[1];
        // GetBsqNumber's reply handler stores the "Number" field, which the polling loop below
        // waits for.
        new GetBsqNumber(deviceId, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                number[0] = msg.getData().getString("Number");
            }
        }).start();
        assertTrue(AppDriver.waitUntil(() -> number[0] != null, 5000));
        new SetPassword(deviceId, number[0], pwd, handler).start();
        // The password is confirmed by the server's record, not by any message.
        assertTrue(AppDriver.waitUntil(() -> pwd.equals(server.password(number[0])), 5000));
        return number[0];
    }
}
