package com.example.MobilePhotokx;

import static com.example.MobilePhotokx.FriendsTest.account;
import static com.example.MobilePhotokx.FriendsTest.soap;
import static com.example.MobilePhotokx.FriendsTest.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceivedPhotosTest {

    private StandInServer server;
    private String me, bob;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        bob = account("dev-bob", "Bob");
        me = account("dev-me", "Me");
        server.setCoins(bob, 10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void photosReceivedAreListedBySenderAndOpenPerSender() throws Exception {
        share("sea.jpg", "");
        ReceiveActivity senders = openSenders(FriendsTest.startApp("dev-me"));
        ListView list = senders.findViewById(R.id.import_list);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(list).contains("Bob\n[" + bob + "]\n1张照片"), 10000));

        share("hill.jpg", "看山");
        senders.findViewById(R.id.btn_refresh).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(list).contains("2张照片"), 10000));
        assertTrue(toasts().contains("刷新成功"));

        ImportDetailActivity photos = openRow(senders, 0);
        assertEquals("Bob", ((TextView) photos.findViewById(R.id.imprt_list_name)).getText().toString());
        ViewGroup grid = photos.findViewById(R.id.detail_list);
        assertTrue(AppDriver.waitUntil(() -> cells(grid) == 2, 10000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText(grid).contains("看山"), 5000));

        share("lake.jpg", "");
        pullDown(grid);
        assertTrue(AppDriver.waitUntil(() -> cells(grid) == 3, 10000));
    }

    // ---- helpers ----

    /** Bob's phone shares one photo with me through the app's own SOAP client (FileUploadImage). */
    private void share(String picName, String message) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", jpeg);
        soap("UploadingShare", "FileUploadImage", "MachineID", "dev-bob", "ToUserNumber", me, "Picname", picName,
                "PicByte", Base64.getEncoder().encodeToString(jpeg.toByteArray()), "Take_time", "", "F_len", "",
                "Exposure", "", "Aperture", "", "Camera", "", "Iso", "", "Orientation", "0", "Message", message);
    }

    /** Main → tap the sender of the first received photo: with no sender known yet, ReceiveActivity. */
    private static ReceiveActivity openSenders(MainActivity main) {
        ViewGroup feed = main.findViewById(R.id.mainList);
        assertTrue(AppDriver.waitUntil(() -> feed.findViewById(R.id.from_sb) != null, 10000));
        feed.findViewById(R.id.from_sb).performClick();
        ReceiveActivity senders = AppDriver.follow(ReceiveActivity.class, 5000);
        assertNotNull(senders);
        return senders;
    }

    /** Taps a sender's row in ReceiveActivity (the list's header comes first) and follows to its photos. */
    private static ImportDetailActivity openRow(ReceiveActivity senders, int row) {
        ListView list = senders.findViewById(R.id.import_list);
        int position = row + list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(position), position, 0);
        ImportDetailActivity photos = AppDriver.follow(ImportDetailActivity.class, 5000);
        assertNotNull(photos);
        return photos;
    }

    /** The cells of a PullToRefreshGridView (its adapter's count). */
    private static int cells(ViewGroup pullToRefreshGrid) {
        AppDriver.runFor(50);
        return findGrid(pullToRefreshGrid).getAdapter().getCount();
    }

    private static AbsListView findGrid(View v) {
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView g = findGrid(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    /** A finger drags down over a view from its top. */
    private static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 50 + 60 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 650, 0));
    }
}
