/*
 * Covers what happens when the app launches: the notices dialog, the version check and update
 * download, launching with no network, restoring an account the server already knows, and the coin
 * check that precedes a send. Each test gets a fresh server, prepares it with direct SOAP calls,
 * then calls AppDriver.launch for a device id and follows to MainActivity. After that it inspects
 * dialogs, preferences, started intents and server state. firstLaunch gives a device its number
 * through the app itself, while account creates one on the server only. check runs
 * VerificationBeforeSend on its own thread and collects its answer through a main-looper Handler.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.AppDriver.soap;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.database.ImportListbase;
import com.example.MobilePhotokx.soaptool.VerificationBeforeSend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AppDriver;
import standin.StandInServer;

/** Launch jobs: notices, the update prompt, the offline launch, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Raw bytes. share encodes them to Base64 on each call.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};

    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("Setting_Pref", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void noticesAtLaunchAreShownOnceAndClosedWithBtnKnow() throws Exception {
        // My number comes from the app's own first launch. The friend's account exists only on the
        // server.
        String me = firstLaunch("dev-me");
        String friend = account("dev-friend");
        soap("Communal.asmx", "SetNickname", "MachineID", "dev-friend", "Nickname", "小红");
        // One coin covers the single share made to me.
        server.setCoins(friend, 1);
        share("dev-friend", me);
        soap("Friend.asmx", "AddFriend", "MachineID", "dev-friend", "ToUserNumber", me, "Remark", "");
        soap("Communal.asmx", "ReplyMessage", "MachineID", "dev-friend", "ToUserNumber", friend, "UserNumber", me,
                "Message", "拍得真好");
        server.setCoins(me, 1);
        share("dev-me", friend);
        soap("UploadingShare.asmx", "DeletePicture", "MachineID", "dev-friend", "pxqNameID", me, "types", 0,
                "PicUrl", lastSegment(soap("UploadingShare.asmx", "GetMyPhotos", "UserNumber", friend,
                        "MachineID", "dev-friend")));

        AppDriver.launch("dev-me");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        Dialog notices = waitForDialog(R.id.btn_know);
        ListAdapter rows = ((ListView) notices.findViewById(R.id.notice_list)).getAdapter();
        StringBuilder text = new StringBuilder();
        // Concatenates the screen text of every row, with each row built fresh and no parent.
        for (int i = 0; i < rows.getCount(); i++) {
            text.append(AppDriver.screenText(rows.getView(i, null, null)));
        }
        // Four notices in the order the actions happened: the share, the friend request, the
        // reply, and the result of the DeletePicture call.
        assertEquals("小红\n分享给你1张新照片\n小红\n添加你为好友\n小红\n拍得真好\n小红\n收藏了你分享的1张照片\n",
                text.toString());
        notices.findViewById(R.id.btn_know).performClick();
        assertFalse(notices.isShowing());

        AppDriver.launch("dev-me");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        // The second launch gets time to show anything new. The latest dialog still being the
        // acknowledged one shows the notices appear only once.
        AppDriver.runFor(500);
        assertEquals(notices, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updatePromptDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        firstLaunch("dev-up");
        byte[] apk = new byte[20000];
        // Byte i holds i mod 256 across 20000 bytes. A truncated or reordered download would fail
        // the byte comparison below.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Version code 2, name "1.1", the flag set to true, the release notes, and the package
        // bytes.
        server.publishVersion(2, "1.1", true, "修复A\n修复B", apk);

        AppDriver.launch("dev-up");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        Dialog prompt = waitForDialog(R.id.nickname_ok);
        // The prompt text is a heading built from the version name, a blank line, then the notes.
        assertEquals("照片快享1.1新版发布\n\n修复A\n修复B", text(prompt, R.id.info_txt));
        TextView update = (TextView) prompt.findViewById(R.id.nickname_ok);
        assertEquals("更新", update.getText().toString());
        // Tapping update closes the prompt and opens a second dialog that holds the download
        // progress bar.
        update.performClick();
        assertFalse(prompt.isShowing());
        Dialog download = ShadowDialog.getLatestDialog();
        assertNotNull(download.findViewById(R.id.update_progress));

        // Waits up to 10 seconds for an ACTION_VIEW start and discards any other activity starts
        // on the way.
        Intent install = nextStarted(Intent.ACTION_VIEW, 10000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at a file whose bytes equal the published package exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // After the download the dialog reads 100 and "100%" and has been dismissed.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
        assertEquals("100%", text(download, R.id.tv_info));
        assertFalse(download.isShowing());
    }

    @Test
    public void offlineLaunchToastsAndOpensMain() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks both Wi-Fi and mobile data as disconnected, so the app sees no network at all.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            Shadows.shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        AppDriver.launch("dev-off");
        assertNotNull(AppDriver.follow(MainActivity.class, 5000));
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals("网络不给力！\n", AppDriver.screenText(toast.getView()));
        // Nothing was stored, and the server never bound an account to the device: the offline
        // launch skipped registration.
        assertEquals("", prefs.getString("my_number", ""));
        assertEquals(null, server.numberOf("dev-off"));
    }

    @Test
    public void aReinstalledPhoneGetsItsAccountNicknameAndFriendsBack() {
        // Everything is set up on the server before the device ever launches the app: the account,
        // both nicknames and the friendship. The launch must restore them locally.
        String me = account("dev-re");
        String friend = account("dev-other");
        soap("Communal.asmx", "SetNickname", "MachineID", "dev-re", "Nickname", "阿明");
        soap("Communal.asmx", "SetNickname", "MachineID", "dev-other", "Nickname", "阿花");
        soap("Friend.asmx", "AddFriend", "MachineID", "dev-re", "ToUserNumber", friend, "Remark", "");

        AppDriver.launch("dev-re");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        assertEquals(me, prefs.getString("my_number", ""));
        assertEquals("阿明", prefs.getString("my_nickname", ""));
        ImportListbase friends = new ImportListbase(app);
        // The friend reaches the local database asynchronously, so the test polls for it.
        assertTrue(AppDriver.waitUntil(() -> friends.IsExistFriend(friend), 5000));
    }

    @Test
    public void onlyANewerImportantVersionPrompts() {
        firstLaunch("dev-v");
        // Version code 2 arrives with the flag false, then code 1 with the flag true. Neither
        // prompts.
        server.publishVersion(2, "1.1", false, "小改动", null);
        AppDriver.launch("dev-v");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        server.publishVersion(1, "1.0", true, "同一版本", null);
        AppDriver.launch("dev-v");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        AppDriver.runFor(500);
        // Null means no dialog was shown during either launch.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aVersionReplyThatIsNotTheVersionXmlStillOpensMain() {
        firstLaunch("dev-page");
        // Replaces the raw version reply with an HTML page, so the app's version parse fails.
        server.versionText = "<html><body>维护中</body></html>";
        AppDriver.launch("dev-page");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
    }

    @Test
    public void theCoinCheckRefusesUntilTheBalanceCoversTheReceivers() {
        String me = account("dev-pay");
        String a = account("dev-a");
        String b = account("dev-b");
        assertEquals("您的金币余额不足", check("dev-pay", me, a, b));
        server.setCoins(me, 1);
        assertEquals("您的金币余额不足", check("dev-pay", me, a, b));
        server.setCoins(me, 2);
        assertEquals("2", check("dev-pay", me, a, b));
        // The check itself spends nothing; the balance is still 2.
        assertEquals(2, server.coins(me));
    }

    // ---- helpers ----

    /** Launches a phone with no stored number; returns the number it got. */
    private String firstLaunch(String device) {
        AppDriver.launch(device);
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        // Read only after MainActivity appears, by which time the launch has stored the number.
        return prefs.getString("my_number", "");
    }

    /** The account bound to a device, created by the server's GetTheNumber. */
    private static String account(String device) {
        try {
            // The "P" field of GetTheNumber's JSON is the number. Any failure, including a parse
            // error, becomes AssertionError.
            return new JSONObject(soap("Communal.asmx", "GetTheNumber", "MachineID", device, "TypesID", 2))
                    .getString("P");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void share(String fromDevice, String toNumber) {
        // A reply other than "1" fails the test at the share.
        assertEquals("1", soap("UploadingShare.asmx", "FileUploadImage", "MachineID", fromDevice,
                "ToUserNumber", toNumber, "Picname", "p.jpg", "Message", "",
                "PicByte", java.util.Base64.getEncoder().encodeToString(JPEG)));
    }

    private static String lastSegment(String photos) {
        // Group 1 is the text after the last slash inside the first "U" value. For example,
        // "U":"a/b/c.jpg" gives c.jpg. If nothing matches, the assertion message shows the whole
        // reply.
        Matcher m = Pattern.compile("\"U\":\"[^\"]*/([^\"/]+)\"").matcher(photos);
        assertTrue(photos, m.find());
        return m.group(1);
    }

    /** Runs the app's pre-send check from sender to the receivers; its Money text. */
    private String check(String device, String sender, String... receivers) {
        // Each receiver row carries user_number and is_refused "0", the shape this test gives
        // VerificationBeforeSend.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (String r : receivers) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("user_number", r);
            row.put("is_refused", "0");
            list.add(row);
        }
        String[] money = new String[1];
        // The answer arrives as a message on the main looper. money[0] stays null until that
        // message is handled.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                money[0] = msg.getData().getString("Money");
            }
        };
        // start() runs the check on its own thread, so the result has to be waited for.
        new VerificationBeforeSend(app, device, sender, list, handler).start();
        assertTrue(AppDriver.waitUntil(() -> money[0] != null, 5000));
        return money[0];
    }

    private static Dialog waitForDialog(int viewId) {
        Dialog[] found = new Dialog[1];
        AppDriver.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            found[0] = d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
            return found[0] != null;
        }, 5000);
        assertNotNull("no dialog with the view shown", found[0]);
        return found[0];
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The next started activity intent with the given action, skipping others. */
    private Intent nextStarted(String action, long ms) {
        Intent[] found = new Intent[1];
        // Non-matching activity starts are consumed and lost while the helper searches for the
        // action.
        AppDriver.waitUntil(() -> {
            for (Intent i = Shadows.shadowOf(app).getNextStartedActivity(); i != null;
                    i = Shadows.shadowOf(app).getNextStartedActivity()) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, ms);
        assertNotNull("nothing started with " + action, found[0]);
        return found[0];
    }
}
