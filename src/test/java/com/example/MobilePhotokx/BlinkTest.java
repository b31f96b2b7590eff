/*
 * Drives the blink photo screens end to end against a server started fresh for each test. Photos
 * are added on the server for other accounts, which are made through the app's own GetBsqNumber
 * and SendNickName. The screens are then opened the way GetMyPhotoActivity's blink_bar opens them
 * and refreshed by simulated drags. Results are checked through on-screen text, toasts and the
 * content resolver's inserts. Helpers wait on the main looper with AppDriver.waitUntil and bounded
 * limits, so each assertion gives the asynchronous requests time to answer without hanging the
 * run.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.SendNickName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BlinkTest {

    /**
     * Started before and stopped after every test, so no photos or accounts carry over between
     * tests.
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
    public void blinkPhotosThenOneUsersBlinkPhotosAndSaveOne() throws Exception {
        AppDriver.launch("dev-a");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        // Blink is turned on in the app's settings before any blink screen is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Pref", 0).edit()
                .putBoolean("enable_blink", true).commit();
        ViewBlinkActivity blink = openBlink();
        PullToRefreshGridView list = (PullToRefreshGridView) blink.findViewById(R.id.blink_list);
        // Before any photo exists, the first load must end with the empty-list text ("没有新照片").
        refreshed(list);
        assertTrue(AppDriver.screenText(list).contains("没有新照片"));

        String dave = account("dev-d", "Dave");
        String carol = account("dev-c", "Carol");
        server.addBlinkPhoto(dave, new byte[] {1, 2, 3});
        server.addBlinkPhoto(carol, new byte[] {4, 5, 6});
        server.addBlinkPhoto(carol, new byte[] {7, 8, 9});
        // A pull-down from y=50 to y=450 asks for a reload that must pick up the three new photos.
        drag(list, 50, 450);
        GridView grid = list.getRefreshableView();
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 3, 10000));
        assertTrue(AppDriver.screenText(grid).contains("来自于:Carol [" + carol + "]"));

        // Row 0 is Carol's photo, so its from_sb link opens Carol's own list, which must hold her
        // two photos and none of Dave's.
        grid.getChildAt(0).findViewById(R.id.from_sb).performClick();
        ViewSbBlinkActivity sb = AppDriver.follow(ViewSbBlinkActivity.class, 5000);
        assertNotNull(sb);
        assertTrue(AppDriver.screenText(sb.findViewById(R.id.page_title)).contains("Carol的目击照片"));
        PullToRefreshGridView sbList = (PullToRefreshGridView) sb.findViewById(R.id.blink_list);
        refreshed(sbList);
        GridView sbGrid = sbList.getRefreshableView();
        assertEquals(2, sbGrid.getAdapter().getCount());
        assertFalse(AppDriver.screenText(sbGrid).contains("Dave"));

        // A tap on the first photo shows sub_bar with its save button. The save must produce
        // exactly one content-resolver insert whose _data file holds {7, 8, 9}, the photo added
        // last, so the list puts the newest first.
        tap(sbGrid.getChildAt(0).findViewById(R.id.gridImageView));
        View bar = sb.findViewById(R.id.sub_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.findViewById(R.id.btn_save).performClick();
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.showedCustomToast("已保存到本地", R.id.message_display), 10000));
        List<ShadowContentResolver.InsertStatement> inserts =
                Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        String path = inserts.get(0).getContentValues().getAsString("_data");
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void blinkPhotosDatedWithAPositiveZoneOffsetAreListed() throws Exception {
        // The server dates photos with a positive zone offset, and the list must still load the
        // photo.
        server.zoneOffset = "+0800";
        AppDriver.launch("dev-a");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Pref", 0).edit()
                .putBoolean("enable_blink", true).commit();
        server.addBlinkPhoto(account("dev-c", "Carol"), new byte[] {1, 2, 3});
        GridView grid = ((PullToRefreshGridView) openBlink().findViewById(R.id.blink_list)).getRefreshableView();
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 1, 10000));
        assertTrue(AppDriver.screenText(grid).contains("Carol"));
    }

    // ---- helpers ----

    /** GetMyPhotoActivity as its notification opens it, then its blink_bar. */
    private static ViewBlinkActivity openBlink() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetMyPhotoActivity.class);
        intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>());
        GetMyPhotoActivity photos = Robolectric.buildActivity(GetMyPhotoActivity.class, intent).setup().get();
        photos.findViewById(R.id.blink_bar).performClick();
        ViewBlinkActivity blink = AppDriver.follow(ViewBlinkActivity.class, 5000);
        assertNotNull(blink);
        return blink;
    }

    /** The account of another phone with a nickname, through the app's GetBsqNumber and SendNickName. */
    private String account(String deviceId, String nickname) {
        // GetBsqNumber registers deviceId, and its handler ignores the answer, so the test waits
        // until the server knows a number for the device instead.
        new GetBsqNumber(deviceId, new Handler(Looper.getMainLooper())).start();
        assertTrue(AppDriver.waitUntil(() -> server.numberOf(deviceId) != null, 10000));
        // A one-element array lets the anonymous handler set a flag that the wait lambda can read.
        boolean[] done = new boolean[1];
        new SendNickName(deviceId, nickname, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        }).start();
        assertTrue(AppDriver.waitUntil(() -> done[0], 10000));
        return server.numberOf(deviceId);
    }

    /** Waits until the grid's refresh indicator is gone. */
    private static void refreshed(PullToRefreshGridView list) {
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.screenText(list).contains("正在刷新"), 10000));
    }

    private static void tap(View view) {
        // A down and an up at the same point (10, 10), 50 ms apart, read as a tap rather than a
        // long press. The 50 ms run lets the work posted by the click execute.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.runFor(50);
    }

    private static void drag(View view, float fromY, float toY) {
        // Moves from fromY to toY in ten equal MOVE steps 10 ms apart, then lifts at 120 ms. From
        // 50 to 450 each step adds 40, so the moves land at 90, 130 and so on up to 450.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        AppDriver.runFor(100);
    }
}
