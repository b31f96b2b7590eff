/*
 * Drives the app's home screen under Robolectric against a server that setUp starts fresh for
 * every test and tearDown stops. Each test first builds server state through direct SOAP calls:
 * accounts, nicknames, coins, shares, drift photos and announcements. It then launches
 * MainActivity for a device id and checks the feed grid, the banner dialog, started services,
 * toasts and the new-photo notification. The helpers at the bottom wrap the repeated SOAP calls,
 * drain Robolectric's queues of started services, advance MyService's one-minute poll, and send
 * synthetic drag gestures to the pull-to-refresh grid.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.AppDriver.soap;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Toast;

import com.example.MobilePhotokx.controltool.PullToRefreshGridView;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import standin.AppDriver;
import standin.StandInServer;

/** Home screen jobs: the feed, the announcement banner, the new-photo notification and its boot start. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * One Base64 text is reused as PicByte for every upload in this class, both shares and drift
     * photos. Its content is only sent and never inspected.
     */
    private static final String JPEG = Base64.getEncoder().encodeToString(
            new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

    /**
     * Created again in setUp for each test, so no account, coin balance or photo carries over from
     * one test to the next.
     */
    private StandInServer server;
    private Application app;
    /**
     * This is the preference file the app itself writes. Tests read keys such as my_number and
     * annonce_date_main from it to see what the app stored.
     */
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
    public void homeFeedShowsReceivedPhotosTheMenuAndDriftPagesToTheEnd() {
        String me = account("dev-me");
        String friend = account("dev-friend");
        soap("Communal.asmx", "SetNickname", "MachineID", "dev-friend", "Nickname", "小红");
        // Each receiver of a share costs the sender one coin, as the coin-check test in LaunchTest
        // shows. Three coins therefore cover the two shares this test makes.
        server.setCoins(friend, 3);
        share("dev-friend", me, "第一张");
        // Twenty-five drift photos are more than one page. The first load brings 20, and the other
        // 5 arrive only after a pull-up at the end of the grid.
        for (int i = 1; i <= 25; i++) {
            assertEquals("1", soap("Drift.asmx", "SavePhoto", "PicByte", JPEG,
                    "json", "{\"UserNumber\":\"" + friend + "\",\"Messages\":\"漂流" + i + "\"}"));
        }
        MainActivity main = launch("dev-me");
        PullToRefreshGridView list = (PullToRefreshGridView) main.findViewById(R.id.mainList);
        GridView grid = list.getRefreshableView();
        // The expected count is 1 + 1 + 20: the one received photo, one drift header row, and the
        // first 20 drift photos.
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 1 + 1 + 20, 10000));

        share("dev-friend", me, "第二张");
        // A 400-pixel downward drag that starts near the top counts as a pull-down refresh, and
        // that refresh picks up the second share.
        drag(list, 50, 450);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 2 + 1 + 20, 10000));
        assertRow(grid, 0, "小红", "第二张");
        assertRow(grid, 1, "小红", "第一张");
        // Row 2 is the drift header. Drift photos follow newest first, with the sender shown as
        // "小*" rather than the full nickname. So row 3 holds drift 25, and row 22 = 3 + 19 holds
        // drift 25 − 19 = 6.
        assertRow(grid, 2, "照片漂流", "最热");
        assertRow(grid, 3, "小*", "漂流25");
        assertRow(grid, 22, "漂流6");

        // Pulling up at the end loads the last five photos plus an end row, giving 2 + 1 + 25 + 1
        // = 29. Row 27 = 3 + 24 is drift 1, and row 28 is the end row.
        pullUpAtTheEnd(list);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 2 + 1 + 25 + 1, 10000));
        assertRow(grid, 27, "漂流1");
        assertRow(grid, 28, "已经到底了");

        // A second pull-up with nothing left adds no rows; the app answers with a toast instead.
        pullUpAtTheEnd(list);
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals("已经最后一页\n", AppDriver.screenText(toast.getView()));
    }

    @Test
    public void announcementBannerIsShownAndATapOpensItsUrl() {
        // The arguments are title, state "1", image bytes, the link opened on tap, and the publish
        // date string.
        server.publishAnnouncement("新功能", "1", new byte[] {1, 2, 3}, server.url() + "news", "20240601");
        launch("dev-ann");
        // MainActivity only records a start request for GetBannerService under Robolectric. The
        // test therefore runs the service itself with that exact intent.
        Intent started = nextStartedService(GetBannerService.class);
        Robolectric.buildService(GetBannerService.class, started).create().startCommand(0, 1);

        Dialog banner = waitForDialog(R.id.imageview);
        // Showing the banner stores its publish date. The once-per-date rule tested next depends
        // on that stored value.
        assertEquals("20240601", prefs.getString("annonce_date_main", ""));
        banner.findViewById(R.id.imageview).performClick();
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.url() + "news", open.getDataString());
    }

    @Test
    public void theBannerShowsOncePerPublishDateAndNotWhenItsStateIsZero() {
        // The link is empty here, so tapping the banner must start no activity.
        server.publishAnnouncement("新功能", "1", new byte[] {1, 2, 3}, "", "20240601");
        launch("dev-once");
        runBannerService();
        Dialog first = waitForDialog(R.id.imageview);
        first.findViewById(R.id.imageview).performClick();
        assertEquals(null, Shadows.shadowOf(app).getNextStartedActivity());

        // The same date again is already stored, so no dialog appears. State "0" with a new date
        // also shows none. runFor(1000) gives any dialog time to appear before the check that the
        // latest dialog is still the first one.
        runBannerService();
        server.publishAnnouncement("只有文字", "0", new byte[] {1, 2, 3}, "", "20240602");
        runBannerService();
        AppDriver.runFor(1000);
        assertEquals(first, ShadowDialog.getLatestDialog());

        // A third date with state "1" shows the banner again. The wait compares by identity
        // against the first dialog, so only a new dialog passes.
        server.publishAnnouncement("再来一次", "1", new byte[] {4, 5, 6}, "", "20240603");
        runBannerService();
        assertTrue(AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != first, 5000));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.imageview));
    }

    @Test
    public void aNewPhotoIsNotifiedAndTheNotificationOpensGetMyPhotoActivity() throws Exception {
        launch("dev-new");
        String me = prefs.getString("my_number", "");
        // Takes the MyService intent that MainActivity started and runs the service, so its
        // polling is active before the share arrives.
        Intent started = nextStartedService(MyService.class);
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        String friend = account("dev-sender");
        server.setCoins(friend, 1);
        share("dev-sender", me, "新照片");

        Notification n = nextPoll();
        assertNotNull(n);
        assertEquals("您有新的照片", n.tickerText.toString());
        // Sending the notification's PendingIntent is what must lead to GetMyPhotoActivity.
        n.contentIntent.send();
        assertNotNull(AppDriver.follow(GetMyPhotoActivity.class, 5000));
    }

    @Test
    public void theNewPhotoPollNotifiesOncePerBatch() {
        launch("dev-batch");
        String me = prefs.getString("my_number", "");
        // This test builds the service without the started intent; starting it is all it needs
        // here.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        String friend = account("dev-sender");
        server.setCoins(friend, 3);
        // Nothing has been shared yet, so the first poll posts no notification.
        assertEquals(null, nextPoll());
        share("dev-sender", me, "一");
        share("dev-sender", me, "二");
        // Two shares made between polls produce a single notification, not one per photo.
        assertNotNull(nextPoll());
        // With no new photo, the next poll posts nothing. This check relies on nextPoll cancelling
        // the previous notification first.
        assertEquals(null, nextPoll());
        share("dev-sender", me, "三");
        assertNotNull(nextPoll());
    }

    @Test
    public void bootStartsMyServiceThroughItsAction() {
        // The broadcast reaches the boot receivers declared in the manifest. Idling the main
        // looper delivers it before the queue of started services is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The intent carries only an action. Resolving it through the package manager proves that
        // the action maps to MyService.
        assertEquals("com.example.MobilePhotokx.MyService", started.getAction());
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertEquals(MyService.class.getName(), service.serviceInfo.name);

        new BootBroadCast().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));   // the other boot receiver
        // This receiver names MyService by component instead of by action.
        started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }

    // ---- helpers ----

    private static MainActivity launch(String device) {
        AppDriver.launch(device);
        // Fifteen seconds leaves room for the whole launch sequence before MainActivity appears.
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    private static String account(String device) {
        // GetTheNumber with TypesID 2 binds an account to the device and answers JSON whose "P"
        // field is the account number. Parse errors become AssertionError, so callers need no
        // throws clause.
        try {
            return new JSONObject(soap("Communal.asmx", "GetTheNumber", "MachineID", device, "TypesID", 2))
                    .getString("P");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void share(String fromDevice, String toNumber, String message) {
        // The server answers "1" on success. Asserting it makes a failed share, for example from
        // too few coins, fail at the share itself.
        assertEquals("1", soap("UploadingShare.asmx", "FileUploadImage", "MachineID", fromDevice,
                "ToUserNumber", toNumber, "Picname", "p.jpg", "Message", message, "PicByte", JPEG));
    }

    private static void runBannerService() {
        Robolectric.buildService(GetBannerService.class).create().startCommand(0, 1);
    }

    /**
     * Drains the queue in order and discards intents for other services, so a later call cannot
     * see them again. Fails if the queue runs out without a match.
     */
    private Intent nextStartedService(Class<?> type) {
        for (Intent i = Shadows.shadowOf(app).getNextStartedService(); i != null;
                i = Shadows.shadowOf(app).getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Lets MyService's minute pass; the new-photo notification it posts, or null. */
    private Notification nextPoll() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the notifications first means a notification left from an earlier poll cannot
        // be mistaken for a new one.
        nm.cancelAll();
        // Advancing the main looper by 60 seconds fires MyService's minute timer.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The wait result is ignored. If no notification with id 1000 appears within 2 seconds,
        // the read below returns null.
        AppDriver.waitUntil(() -> Shadows.shadowOf(nm).getNotification(1000) != null, 2000);
        return Shadows.shadowOf(nm).getNotification(1000);
    }

    private static Dialog waitForDialog(int viewId) {
        // A one-element array, because the lambda cannot assign to a local variable.
        Dialog[] found = new Dialog[1];
        AppDriver.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must be both showing and contain the view. A dismissed or unrelated
            // dialog therefore never matches.
            found[0] = d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
            return found[0] != null;
        }, 5000);
        assertNotNull("no dialog with the view shown", found[0]);
        return found[0];
    }

    private static void assertRow(GridView grid, int position, String... texts) {
        // Passing a null convertView makes the adapter build a fresh row, so the text does not
        // come from a recycled view.
        String row = AppDriver.screenText(grid.getAdapter().getView(position, null, grid));
        for (String t : texts) {
            assertTrue(position + ": " + row, row.contains(t));
        }
    }

    /** Scrolls the grid to its last row, then pulls up. */
    private static void pullUpAtTheEnd(PullToRefreshGridView list) {
        GridView grid = list.getRefreshableView();
        // Selecting the last row puts the grid at its end, where a pull-up loads more. runFor(200)
        // lets the scroll settle first.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppDriver.runFor(200);
        drag(list, 450, 50);
    }

    private static void drag(PullToRefreshGridView list, float fromY, float toY) {
        // All events share the down time t, and each move is 10 ms later than the one before.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // For a drag from 50 to 450, step 5 gives 50 + 400 × 5 / 10 = 250, and step 10 lands
            // exactly on toY.
            float y = fromY + (toY - fromY) * i / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        // Lets the work posted by the refresh listener start before the caller checks the grid.
        AppDriver.runFor(100);
    }
}
