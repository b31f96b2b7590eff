package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.SendFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DriftTest {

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
    public void browseMyDriftFlow() throws Exception {
        launch("dev-a");
        prefs().edit().putBoolean("enable_blink", true).commit();
        String bob = otherAccount("dev-b");
        for (int i = 1; i <= 11; i++) {
            drift(bob, "photo " + i);
        }
        comment(bob, "11", "first!");

        ViewFlowPhotoActivity flow = openFlow();
        GridView grid = grid(flow, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 10, 10000));
        assertTrue(AppDriver.screenText(grid).contains("photo 11"));
        assertTrue(AppDriver.screenText(grid).contains("first!"));

        scrollToEnd(grid);
        // the screen's own btn_more, not the rows' one of the same id
        View more = child((ViewGroup) flow.findViewById(R.id.flow_list).getParent(), R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 11, 10000));
        pullUp(flow, R.id.flow_list);
        assertTrue(ShadowToast.showedCustomToast("已经拉到底部", R.id.message_display));
        assertEquals(11, grid.getAdapter().getCount());

        flow.findViewById(R.id.btn_hottest).performClick();
        assertEquals(ViewHottestFlowsActivity.class.getName(), nextStarted(flow));
        flow.findViewById(R.id.share_bar).performClick();
        assertEquals(GetMyPhotoActivity.class.getName(), nextStarted(flow));
        flow.findViewById(R.id.blink_bar).performClick();
        assertEquals(ViewBlinkActivity.class.getName(), nextStarted(flow));
    }

    static void dump(View v, String ind) {
        System.out.println("DBG " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    // ---- helpers ----

    private MainActivity launch(String deviceId) {
        AppDriver.launch(deviceId);
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    /** The account of another phone, got through the app's own GetBsqNumber. */
    private String otherAccount(String deviceId) {
        new GetBsqNumber(deviceId, new Handler(Looper.getMainLooper())).start();
        assertTrue(AppDriver.waitUntil(() -> server.numberOf(deviceId) != null, 10000));
        return server.numberOf(deviceId);
    }

    /** Drifts a small photo from number through the app's own SendFlowPhoto. */
    private void drift(String number, String caption) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drift.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GetResponse response = call(h -> new SendFlowPhoto(number, file.getPath(), caption, "0", h).start());
        assertEquals("1", response.result);
    }

    /** Comments on a drift photo through the app's own AddFlowCommend. */
    private void comment(String number, String picId, String text) {
        assertTrue(call(h -> new AddFlowCommend(number, picId, text, h).start()).success);
    }

    private GetResponse call(java.util.function.Consumer<Handler> start) {
        GetResponse[] result = new GetResponse[1];
        start.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = (GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE);
            }
        });
        assertTrue(AppDriver.waitUntil(() -> result[0] != null, 10000));
        return result[0];
    }

    /** GetMyPhotoActivity as its notification opens it, then its flow_bar. */
    private ViewFlowPhotoActivity openFlow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetMyPhotoActivity.class);
        intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>());
        GetMyPhotoActivity photos = Robolectric.buildActivity(GetMyPhotoActivity.class, intent).setup().get();
        photos.findViewById(R.id.flow_bar).performClick();
        ViewFlowPhotoActivity flow = AppDriver.follow(ViewFlowPhotoActivity.class, 5000);
        assertNotNull(flow);
        return flow;
    }

    private static GridView grid(Activity activity, int id) {
        return ((PullToRefreshGridView) activity.findViewById(id)).getRefreshableView();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Pref", 0);
    }

    /** The class name of the next activity the given one started. */
    private static String nextStarted(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View child(ViewGroup parent, int id) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getId() == id) return parent.getChildAt(i);
        }
        return null;
    }

    private static void scrollToEnd(GridView grid) {
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppDriver.runFor(100);
        grid.scrollListBy(10000);
        AppDriver.runFor(100);
    }

    /** Scrolls the grid to its end and drags up, as a finger does. */
    private static void pullUp(Activity activity, int id) {
        PullToRefreshGridView view = (PullToRefreshGridView) activity.findViewById(id);
        scrollToEnd(view.getRefreshableView());
        drag(view, 400, 50);
    }

    private static void drag(View view, float fromY, float toY) {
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
