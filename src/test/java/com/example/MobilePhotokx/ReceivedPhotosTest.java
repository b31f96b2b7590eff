/*
 * Tests what the phone does with photos it receives: the list of senders, each sender's photo
 * grid, the newest-photos screen opened from the new-photo notification, private replies, remarks,
 * blocking, the empty list, and the post time shown in the home feed. Every test starts with
 * server accounts for bob and me, made through FriendsTest.account, and gives bob ten coins so his
 * shares pass the coin check. Shares carry a real encoded image. The tests then start the app
 * through FriendsTest helpers and walk the screens with clicks and synthetic drags. They follow
 * each new activity and poll with waitUntil until the expected content appears.
 */
package com.example.MobilePhotokx;

import static com.example.MobilePhotokx.FriendsTest.account;
import static com.example.MobilePhotokx.FriendsTest.soap;
import static com.example.MobilePhotokx.FriendsTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.database.ImportListbase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceivedPhotosTest {

    private StandInServer server;
    /**
     * Account numbers for the two devices, filled in again by setUp before each test.
     */
    private String me, bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        bob = account("dev-bob", "Bob");
        me = account("dev-me", "Me");
        // Ten coins are enough for every share bob makes in any single test here.
        server.setCoins(bob, 10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void photosReceivedAreListedBySenderAndOpenPerSender() throws Exception {
        share("dev-bob", "sea.jpg", "");
        ReceiveActivity senders = openSenders(FriendsTest.startApp("dev-me"));
        ListView list = senders.findViewById(R.id.import_list);
        // A sender row shows the nickname, the number in brackets, and the photo count.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(list).contains("Bob\n[" + bob + "]\n1张照片"), 10000));

        share("dev-bob", "hill.jpg", "看山");
        // The refresh button picks up the second photo. The count becomes 2, and the app confirms
        // with a toast.
        senders.findViewById(R.id.btn_refresh).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(list).contains("2张照片"), 10000));
        assertTrue(toasts().contains("刷新成功"));

        ImportDetailActivity photos = openRow(senders, 0);
        assertEquals("Bob", ((TextView) photos.findViewById(R.id.imprt_list_name)).getText().toString());
        PullToRefreshGridView grid = photos.findViewById(R.id.detail_list);
        // The two cells appear first; the message text is then awaited on its own.
        assertTrue(AppDriver.waitUntil(() -> cells(grid) == 2, 10000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(grid).contains("看山"), 5000));

        share("dev-bob", "lake.jpg", "");
        // Pulling down on the grid brings in the third photo without leaving the screen.
        pullDown(grid);
        assertTrue(AppDriver.waitUntil(() -> cells(grid) == 3, 10000));

        // The long click selects the first cell, so the save button has exactly one photo to
        // store.
        grid.getRefreshableView().getChildAt(0).findViewById(R.id.gridImageView).performLongClick();
        photos.findViewById(R.id.btn_save).performClick();        // kept in the sender's folder
        ShadowContentResolver media = Shadows.shadowOf(photos.getContentResolver());
        // Exactly one MediaStore insert is expected; its _data value is the saved file's path.
        assertTrue(AppDriver.waitUntil(() -> media.getInsertStatements().size() == 1, 10000));
        String saved = media.getInsertStatements().get(0).getContentValues().getAsString("_data");
        assertEquals(bob, new File(saved).getParentFile().getName());
    }

    @Test
    public void theNewestPhotosOnAPhoneWithNoNumberYetKeepTheNumberTheyFetch() {
        Context app = RuntimeEnvironment.getApplication();
        // Setting ANDROID_ID makes the app identify as dev-me, whose account setUp already
        // created.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-me");
        new ImportListbase(app).getCount();                       // the tables, as the app's start makes them
        Intent intent = new Intent(app, GetMyPhotoActivity.class);
        // An empty notice list is supplied as the extra the activity reads.
        intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>());
        Robolectric.buildActivity(GetMyPhotoActivity.class, intent).setup();   // its photo refresh starts too
        SharedPreferences prefs = app.getSharedPreferences("Setting_Pref", 0);
        // The number and nickname in the preferences are filled only by the activity's own
        // refresh.
        assertTrue(AppDriver.waitUntil(() -> me.equals(prefs.getString("my_number", "")), 10000));
        assertEquals("Me", prefs.getString("my_nickname", ""));
    }

    @Test
    public void newestPhotosOpenFromTheNewPhotoNotification() throws Exception {
        String carol = account("dev-carol", "Carol");
        server.setCoins(carol, 10);
        MainActivity main = FriendsTest.startApp("dev-me");
        AppDriver.runFor(500);                                    // the home feed has loaded, empty
        share("dev-carol", "lake.jpg", "");
        // Bob's two shares come after Carol's, so the first grid cell holds Bob's newest photo.
        share("dev-bob", "sea.jpg", "");
        share("dev-bob", "hill.jpg", "看山");
        GetMyPhotoActivity newest = tapNewPhotoNotification(main);

        PullToRefreshGridView grid = newest.findViewById(R.id.newest_list);   // on mobile data, without a pull-down
        assertTrue(AppDriver.waitUntil(() -> cells(grid) == 3, 10000));   // Carol's is the oldest, last
        // The newest cell names its sender together with Bob's number in brackets.
        assertTrue(AppDriver.screenText(grid).contains("来自: Bob\n[" + bob + "]\n"));
        assertTrue(AppDriver.screenText(grid).contains("看山"));

        // findViewById returns the first match, so the reply goes to the first cell, which is
        // Bob's photo.
        grid.findViewById(R.id.btn_reply).performClick();
        reply(newest.findViewById(R.id.toolbar), "真美");
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("发送成功"), 10000));

        grid.findViewById(R.id.from_sb).performClick();           // the sender is not known yet
        ReceiveActivity senders = AppDriver.follow(ReceiveActivity.class, 5000);
        assertNotNull(senders);
        ListView list = senders.findViewById(R.id.import_list);
        // The senders list shows Bob's two photos.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(list).contains("2张照片"), 10000));
        senders.findViewById(R.id.btn_back).performClick();

        grid.findViewById(R.id.from_sb).performClick();           // now its photos open
        ImportDetailActivity photos = AppDriver.follow(ImportDetailActivity.class, 5000);
        assertEquals("Bob", ((TextView) photos.findViewById(R.id.imprt_list_name)).getText().toString());
        assertTrue(AppDriver.waitUntil(() -> cells(photos.findViewById(R.id.detail_list)) == 2, 10000));

        newest.findViewById(R.id.btn_more).performClick();
        assertNotNull(AppDriver.follow(ReceiveActivity.class, 5000));
        // The reply made above reached Bob as a notice keyed by my number.
        assertTrue(notices(bob).contains("4:" + me + ":真美"));
    }

    @Test
    public void replyPrivatelyToASenderFromTheHomeFeedAndTheSendersPhotos() throws Exception {
        share("dev-bob", "sea.jpg", "");
        MainActivity main = FriendsTest.startApp("dev-me");
        ViewGroup feed = main.findViewById(R.id.mainList);
        // The commend button exists only once the feed has loaded its rows.
        assertTrue(AppDriver.waitUntil(() -> feed.findViewById(R.id.btn_commend) != null, 10000));
        feed.findViewById(R.id.btn_commend).performClick();
        reply(main.findViewById(R.id.reply_panel), "谢谢");
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("发送成功"), 10000));

        ImportDetailActivity photos = openRow(openSenders(main), 0);
        ViewGroup grid = photos.findViewById(R.id.detail_list);
        assertTrue(AppDriver.waitUntil(() -> grid.findViewById(R.id.btn_commend) != null, 10000));
        grid.findViewById(R.id.btn_commend).performClick();
        reply(photos.findViewById(R.id.reply_panel), "");
        // This is asserted without waiting: the refusal toast is shown as soon as the empty send
        // is tapped.
        assertTrue(toasts().contains("输入不能为空"));
        reply(photos.findViewById(R.id.reply_panel), "好看");
        // Counting occurrences makes sure both the feed reply and this one succeeded.
        assertTrue(AppDriver.waitUntil(() -> Collections.frequency(toasts(), "发送成功") == 2, 10000));

        // An exact list: Bob got these two replies in this order and nothing else.
        assertEquals(List.of("4:" + me + ":谢谢", "4:" + me + ":好看"), notices(bob));
    }

    @Test
    public void setARemarkForASenderAfterAddingThemAsAFriend() throws Exception {
        share("dev-bob", "sea.jpg", "");
        ImportDetailActivity photos = openRow(openSenders(FriendsTest.startApp("dev-me")), 0);
        Button remark = photos.findViewById(R.id.setRemark);
        // The remark button stays hidden while Bob is not yet a friend.
        assertEquals(View.GONE, remark.getVisibility());

        PullToRefreshGridView grid = photos.findViewById(R.id.detail_list);
        // Waits for the opening refresh to finish, so the pull-down below starts a new one.
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.screenText(grid).contains("正在刷新…"), 10000));
        pullDown(grid);
        photos.findViewById(R.id.addFriend).performClick();         // while the pulled refresh runs
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("已加对方为好友"), 10000));
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("刷新成功"), 10000));
        // Adding a friend while a refresh runs must not fail.
        assertFalse(toasts().contains("添加失败"));
        assertEquals(View.VISIBLE, remark.getVisibility());
        assertEquals("[备注]", remark.getText().toString());
        remark.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_textbox)).setText("阿布");
        dialog.findViewById(R.id.name_ok).performClick();
        assertTrue(AppDriver.waitUntil(() -> remark.getText().toString().equals("[阿布]"), 10000));
        // The server's friend list now carries the remark for Bob.
        assertTrue(soap("Friend", "GetFriend", "MachineID", "dev-me").contains("\"R\":\"阿布\""));
    }

    @Test
    public void blockASenderUntilISendThemAPhoto() throws Exception {
        share("dev-bob", "sea.jpg", "");
        // Starts the app with Bob already in my friends.
        ImportDetailActivity photos = openRow(openSenders(FriendsTest.startAppWithFriends("dev-me", bob)), 0);
        photos.findViewById(R.id.btn_ignore).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("屏蔽后不会再收到对方的照片。", ((TextView) dialog.findViewById(R.id.info_txt)).getText().toString());
        dialog.findViewById(R.id.nickname_ok).performClick();
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("给对方发送照片可解除屏蔽。"), 10000));
        share("dev-bob", "hill.jpg", "");
        // After blocking, the second share was not delivered to me.
        assertEquals(List.of("sea.jpg"), server.deliveries(me));

        // One coin covers one receiver.
        server.setCoins(me, 1);
        File jpeg = new File(photos.getCacheDir(), "beach.jpg");
        // A real image file in the cache directory, passed to ListActivity as pic_path.
        Files.write(jpeg.toPath(), jpeg());
        Intent pick = new Intent(photos, ListActivity.class);
        pick.putExtra("pic_path", jpeg.getPath());
        pick.putExtra("multi_select", false);
        ListActivity receivers = Robolectric.buildActivity(ListActivity.class, pick).setup().get();
        FriendsTest.row(receivers.findViewById(R.id.friend_list), bob).findViewById(R.id.checkbox).performClick();
        receivers.findViewById(R.id.button_confirm).performClick();
        // Sending Bob a photo lifts the block.
        assertTrue(AppDriver.waitUntil(() -> server.deliveries(bob).size() == 1, 10000));
        share("dev-bob", "lake.jpg", "");
        // The next share reaches me again. The photo sent while blocked never arrives.
        assertEquals(List.of("sea.jpg", "lake.jpg"), server.deliveries(me));
    }

    @Test
    public void withNothingReceivedTheSendersListSaysSoInItsGreyText() throws Exception {
        FriendsTest.startApp("dev-me");
        Intent more = new Intent(RuntimeEnvironment.getApplication(), ReceiveActivity.class);
        // first_open is set, and the same intent is reused for the offline launch further down.
        more.putExtra("first_open", true);
        ReceiveActivity senders = Robolectric.buildActivity(ReceiveActivity.class, more).setup().get();
        assertTrue(AppDriver.waitUntil(() -> senders.findViewById(R.id.import_list).getVisibility() == View.GONE, 10000));
        ViewGroup content = senders.findViewById(android.R.id.content);
        // The empty-state text is the last child added to the content view.
        TextView empty = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("没有新照片", empty.getText().toString());
        assertEquals(senders.getResources().getColor(R.color.list_left), empty.getCurrentTextColor());
        senders.findViewById(R.id.btn_refresh).performClick();
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("刷新成功"), 10000));
        // split with limit -1 keeps trailing empty pieces, so the number of occurrences is pieces
        // − 1. For example, "x没有新照片" splits into 2 pieces, giving 1. Exactly one means the refresh
        // did not add a second empty text.
        assertEquals(1, AppDriver.screenText(content).split("没有新照片", -1).length - 1);

        ConnectivityManager cm = (ConnectivityManager) senders.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            Shadows.shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // A new senders screen, this time with both networks down.
        ReceiveActivity offline = Robolectric.buildActivity(ReceiveActivity.class, more).setup().get();
        pullDown(offline.findViewById(R.id.import_list));         // the header closes again
        // After the pull-down, the header's progress bar is hidden again.
        assertEquals(View.GONE, offline.findViewById(R.id.lvHeaderProgressBar).getVisibility());
    }

    @Test
    public void aPhotoPostedInTheNoonHourShowsItsAfternoonTimeInTheHomeFeed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The time zone is UTC while the photo is posted and its post time is read back.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            share("dev-bob", "sea.jpg", "");
            // The GetMyPhotos reply lacks outer braces, so they are added before parsing.
            String posted = new JSONObject("{" + soap("UploadingShare", "GetMyPhotos", "UserNumber", me,
                    "MachineID", "dev-me") + "}").getJSONArray("list").getJSONObject(0).getString("PT");
            // the phone's zone puts the post time, yyyy/MM/dd HH:mm:ss, in the 12 o'clock hour
            int hour = Integer.parseInt(posted.substring(11, 13));
            // The shift moves the posted hour to 12 on the same date. UTC hour 9 gives UTC+3, hour
            // 0 gives +12, and hour 23 gives −11.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - hour)));
            ViewGroup feed = FriendsTest.startApp("dev-me").findViewById(R.id.mainList);
            assertTrue(AppDriver.waitUntil(() -> feed.findViewById(R.id.send_time) != null, 10000));
            assertEquals("今天, 下午12:" + posted.substring(14, 16),
                    ((TextView) feed.findViewById(R.id.send_time)).getText().toString());
        } finally {
            // Restores the JVM-wide default zone, so other tests keep their own.
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers ----

    /** Types a reply into a reply bar and taps its send button. */
    private static void reply(View bar, String text) {
        // Fails early if the reply bar never opened.
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((TextView) bar.findViewById(R.id.reply_box)).setText(text);
        bar.findViewById(R.id.btn_reply).performClick();
    }

    private static byte[] jpeg() throws Exception {
        // A 40×30 RGB image encoded as JPEG by ImageIO, so the app receives a decodable picture.
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** A friend's phone shares one photo with me through the app's own SOAP client (FileUploadImage). */
    private void share(String device, String picName, String message) throws Exception {
        // The capture-detail fields are sent empty, with Orientation "0".
        soap("UploadingShare", "FileUploadImage", "MachineID", device, "ToUserNumber", me, "Picname", picName,
                "PicByte", Base64.getEncoder().encodeToString(jpeg()), "Take_time", "", "F_len", "",
                "Exposure", "", "Aperture", "", "Camera", "", "Iso", "", "Orientation", "0", "Message", message);
    }

    /**
     * MyService, which MainActivity starts, polls after a minute; its notification, tapped, opens
     * GetMyPhotoActivity.
     */
    private static GetMyPhotoActivity tapNewPhotoNotification(MainActivity main) throws Exception {
        ShadowApplication app = Shadows.shadowOf(main.getApplication());
        Intent started = app.getNextStartedService();
        // Skips every started service until MyService's intent comes up.
        while (!started.getComponent().getClassName().equals(MyService.class.getName())) {
            started = app.getNextStartedService();
        }
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        // Advancing 60 seconds fires MyService's poll.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ShadowNotificationManager notices = Shadows.shadowOf(
                (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(AppDriver.waitUntil(() -> notices.getNotification(1000) != null, 10000));
        // Notification id 1000 is the one the poll posts. Sending its PendingIntent is the tap.
        notices.getNotification(1000).contentIntent.send();
        GetMyPhotoActivity newest = AppDriver.follow(GetMyPhotoActivity.class, 5000);
        assertNotNull(newest);
        return newest;
    }

    /** The notices of an account as "type:number:count-or-text", read as its phone would. */
    private static List<String> notices(String number) {
        List<String> out = new ArrayList<>();
        // The entries keep the order FriendsTest.notices returns, which the exact-list assertions
        // depend on.
        for (HashMap<String, String> n : FriendsTest.notices(number, "dev-bob")) {
            out.add(n.get("type") + ":" + n.get("number") + ":" + n.get("count"));
        }
        return out;
    }

    /** Main → tap the sender of the first received photo: with no sender known yet, ReceiveActivity. */
    private static ReceiveActivity openSenders(MainActivity main) {
        ViewGroup feed = main.findViewById(R.id.mainList);
        // The sender button exists only once the feed has loaded a received photo.
        assertTrue(AppDriver.waitUntil(() -> feed.findViewById(R.id.from_sb) != null, 10000));
        feed.findViewById(R.id.from_sb).performClick();
        ReceiveActivity senders = AppDriver.follow(ReceiveActivity.class, 5000);
        assertNotNull(senders);
        return senders;
    }

    /** Taps a sender's row in ReceiveActivity (the list's header comes first) and follows to its photos. */
    private static ImportDetailActivity openRow(ReceiveActivity senders, int row) {
        ListView list = senders.findViewById(R.id.import_list);
        // Header rows count as list positions. With one header, row 0 is position 1.
        int position = row + list.getHeaderViewsCount();
        // Waits until the row has been laid out as a child before clicking it.
        assertTrue(AppDriver.waitUntil(() -> list.getChildAt(position) != null, 10000));
        list.performItemClick(list.getChildAt(position), position, 0);
        ImportDetailActivity photos = AppDriver.follow(ImportDetailActivity.class, 5000);
        assertNotNull(photos);
        return photos;
    }

    /** The cells of a PullToRefreshGridView (its adapter's count). */
    private static int cells(PullToRefreshGridView grid) {
        // Lets pending UI work run before the count is read, since waitUntil calls this
        // repeatedly.
        AppDriver.runFor(50);
        return grid.getRefreshableView().getAdapter().getCount();
    }

    /** A finger drags down over a view from its top. */
    private static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at y 50, moves down 60 pixels per step to 650, and lifts there.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 50 + 60 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 650, 0));
    }
}
