/*
 * Robolectric tests of the full-screen photo viewer and the photo action sheet: fitting, panning,
 * pinch zoom, saving into MediaStore, deleting, and handing a saved photo to the share SDKs. Each
 * test first registers phones and puts photos on a fresh StandInServer through the app's own
 * soaptool threads (GetBsqNumber, UploadImage, SendFlowPhoto). These threads run through call()
 * with a main-looper handler. The app is then launched as ME and driven with clicks and
 * MotionEvents built by touch(). Results are read from the image matrix, the latest toast, the
 * shadow content resolver's inserts, the server, and the SDKs' recorded lastRequest. The
 * lastRequest fields are static, so setUp clears them.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.SendFlowPhoto;
import com.example.MobilePhotokx.soaptool.UploadImage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppDriver;
import standin.StandInServer;

/**
 * The full-screen photo (issue 8): view, save, delete and share. The photos reach the server from a
 * friend's phone through the app's own calls; this phone then opens them as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPhotoTest {

    /**
     * ME is the phone the app runs as; FRIEND is the phone whose photos reach it.
     */
    private static final String ME = "dev-me", FRIEND = "dev-friend";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Cleared so that a request recorded by an earlier test cannot end a wait early.
        WXAPIFactory.lastRequest = null;
        WeiboShareSDK.lastRequest = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tapOpensThePhotoFittedThenDragPansPinchZoomsAndTapCloses() throws Exception {
        String friend = register(FRIEND);
        share(friend, register(ME), photo(800, 600, false));
        MainActivity main = launchMain();
        // Adapter view type 1 is the row a received photo appears in; row() finds rows by view
        // type.
        awaitRow(grid(main, R.id.mainList), 1).findViewById(R.id.gridImageView).performClick();
        ViewWebPictureActivity viewer = openedViewer();
        ImageView image = viewer.findViewById(R.id.imgView);

        // The bitmap is shown at full size; fitting is done by the matrix alone.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        assertEquals(600, shown.getHeight());
        int screenW = viewer.getWindowManager().getDefaultDisplay().getWidth();
        int screenH = viewer.getWindowManager().getDefaultDisplay().getHeight();
        // Fit is the smaller ratio. On a 480x800 screen, min(0.6, 1.333) = 0.6 gives 480x360,
        // centred at MTRANS_Y = (800 - 360) / 2 = 220.
        float fit = Math.min(screenW / 800f, screenH / 600f);
        float[] m = values(image);
        assertEquals(fit, m[Matrix.MSCALE_X], 1e-4);
        assertEquals((screenW - fit * 800) / 2, m[Matrix.MTRANS_X], 0.5);
        assertEquals((screenH - fit * 600) / 2, m[Matrix.MTRANS_Y], 0.5);

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 150));
        // A one-finger drag of (+30, +50) moves the translation by exactly that amount.
        assertEquals(m[Matrix.MTRANS_X] + 30, values(image)[Matrix.MTRANS_X], 0.5);
        assertEquals(m[Matrix.MTRANS_Y] + 50, values(image)[Matrix.MTRANS_Y], 0.5);
        // A second finger goes down as pointer index 1, with the index packed into the action. The
        // fingers start 100 px apart; the move below spreads them to 200 px, which doubles the
        // scale.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                130, 150, 230, 150));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 150, 280, 150));
        assertEquals(2 * fit, values(image)[Matrix.MSCALE_X], 1e-4);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                80, 150, 280, 150));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 80, 150));
        // Ending a drag or pinch must not close the viewer.
        assertFalse(viewer.isFinishing());

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // A tap without movement finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void actionSheetSaveWritesThePhotoUnderMySharePhotoAndIntoMediaStore() throws Exception {
        String friend = register(FRIEND);
        register(ME);
        drift(friend, photo(640, 480, false), "晚霞");
        MainActivity main = launchMain();
        GridView grid = grid(main, R.id.mainList);
        // View type 3 is a drift photo row (the grid holds a menu row, the drift rows and an end
        // row).
        View drift = awaitRow(grid, 3);
        // A long click on the drift photo brings up MainActivity's action buttons, including
        // btn_save.
        drift.findViewById(R.id.gridImageView).performLongClick();
        main.findViewById(R.id.btn_save).performClick();

        assertEquals("已保存到本地", toast());
        ContentValues row = onlyMediaStoreRow(main);
        File saved = new File(row.getAsString("_data"));
        // The saved file must sit in MySharePhoto/<sender's number>.
        assertEquals("MySharePhoto/" + friend, saved.getParentFile().getParentFile().getName() + "/"
                + saved.getParentFile().getName());
        // The image view's tag holds the photo URL. Comparing the download with the saved file
        // shows the bytes were stored unchanged.
        String url = (String) drift.findViewById(R.id.gridImageView).getTag();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
        assertEquals("image/jpeg", row.getAsString("mime_type"));
    }

    @Test
    public void deletingAReceivedPhotoInTheViewerRemovesItForGood() throws Exception {
        String friend = register(FRIEND);
        String me = register(ME);
        share(friend, me, photo(800, 600, false));
        MainActivity main = launchMain();
        GridView grid = grid(main, R.id.mainList);
        awaitRow(grid, 1).findViewById(R.id.gridImageView).performClick();
        ViewWebPictureActivity viewer = openedViewer();
        // The long press opens the action panel that holds btn_delete.
        longPress(viewer.findViewById(R.id.imgView));
        viewer.findViewById(R.id.btn_delete).performClick();

        assertTrue(AppDriver.waitUntil(viewer::isFinishing, 10000));
        // The server must no longer hold any delivery for this phone.
        assertTrue(server.deliveries(me).isEmpty());
        ShadowActivity shadowViewer = Shadows.shadowOf(viewer);
        // The viewer's result is handed back to MainActivity by hand, using the intent
        // MainActivity started it with; the test does not rely on Robolectric delivering it.
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivityForResult().intent,
                shadowViewer.getResultCode(), shadowViewer.getResultIntent());
        // The received photo's type 1 row must go and a type 2 row must appear.
        assertTrue(AppDriver.waitUntil(() -> row(grid, 2) != null && row(grid, 1) == null, 10000));
        // The local NetworkPhotoBase list must be empty too.
        assertEquals(0, new com.example.MobilePhotokx.database.NetworkPhotoBase(main).GetAllImageList().size());
    }

    @Test
    public void viewerSaveWritesThePhotoIntoMediaStore() throws Exception {
        String friend = register(FRIEND);
        share(friend, register(ME), photo(800, 600, false));
        ViewWebPictureActivity viewer = viewerOfReceivedPhoto();
        longPress(viewer.findViewById(R.id.imgView));
        viewer.findViewById(R.id.btn_save).performClick();

        assertEquals("已保存到本地", toast());
        // Width 800 shows the full-size photo was saved, not a scaled copy.
        assertEquals(800, BitmapFactory.decodeFile(onlyMediaStoreRow(viewer).getAsString("_data")).getWidth());
    }

    @Test
    public void shareToWeChatChatHandsOverTheSavedPhotoWithASmallThumbnail() throws Exception {
        String friend = register(FRIEND);
        // A noisy 400x1200 picture compresses badly, so the thumbnail has to be made small in
        // pixels to fit the byte limit.
        share(friend, register(ME), photo(400, 1200, true));
        ViewWebPictureActivity viewer = viewerOfReceivedPhoto();
        GridView targets = shareTargets(viewer);
        assertEquals("微信\n", AppDriver.screenText(targets.getChildAt(0)));
        targets.performItemClick(targets.getChildAt(0), 0, 0);

        assertTrue(AppDriver.waitUntil(() -> WXAPIFactory.lastRequest != null, 10000));
        SendMessageToWX.Req req = WXAPIFactory.lastRequest;
        // Scene 0 is the chat target; the moments test below expects 1.
        assertEquals(0, req.scene);
        // The photo is handed over as the path of the file saved into MediaStore.
        assertEquals(onlyMediaStoreRow(viewer).getAsString("_data"), req.message.mediaObject.imagePath);
        Bitmap photo = BitmapFactory.decodeFile(req.message.mediaObject.imagePath);
        assertEquals(400, photo.getWidth());
        byte[] thumb = req.message.thumbData;
        // The thumbnail may be at most 32 KiB.
        assertTrue(thumb.length + " bytes", thumb.length <= 32 * 1024);
        Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertTrue(small.getWidth() < 150);
        // Height three times width, within 1 px, keeps the 400x1200 shape of the photo.
        assertEquals(3 * small.getWidth(), small.getHeight(), 1);
    }

    @Test
    public void driftPhotoDeleteRemovesMyOwnForEveryoneButSomeoneElsesOnlyFromMyList() throws Exception {
        String friend = register(FRIEND);
        String me = register(ME);
        drift(friend, photo(640, 480, false), "朋友的");
        drift(me, photo(640, 480, false), "我的");
        MainActivity main = launchMain();
        GridView grid = grid(main, R.id.mainList);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 4, 10000));   // menu, 2 drift, end

        row(grid, 3).findViewById(R.id.gridImageView).performLongClick();   // newest first: mine
        main.findViewById(R.id.btn_delete).performClick();
        // Deleting this phone's own drift photo removes it from the server.
        assertTrue(AppDriver.waitUntil(() -> server.driftCaptions(me).isEmpty(), 10000));
        // After the first delete, the friend's drift photo is the first type 3 row.
        row(grid, 3).findViewById(R.id.gridImageView).performLongClick();
        main.findViewById(R.id.btn_delete).performClick();
        // With both drift rows gone, the end row (type 4) remains and no type 3 row does.
        assertTrue(AppDriver.waitUntil(() -> row(grid, 4) != null && row(grid, 3) == null, 10000));

        // The friend's photo stays on the server; it only left this phone's list.
        assertEquals(List.of("朋友的"), server.driftCaptions(friend));
        assertTrue(AppDriver.waitUntil(() -> {                  // the row goes at once, its request after
            // GetMyFlowList is polled until it reports success with total_length 0.
            Bundle feed = call(h -> new com.example.MobilePhotokx.soaptool.GetMyFlowList(main, me, 20, 1, h));
            return feed.getBoolean("get_success") && feed.getInt("total_length") == 0;
        }, 10000));
    }

    @Test
    public void savingAPhotoTheServerNoLongerHasSaysServerErrorAndSavesNothing() throws Exception {
        String friend = register(FRIEND);
        register(ME);
        // The blink photo's URL points at a file the server does not have.
        server.addBlinkPhoto(friend, server.url() + "files/gone.jpg");
        launchMain();
        ViewBlinkActivity blink = Robolectric.buildActivity(ViewBlinkActivity.class).setup().get();
        GridView grid = grid(blink, R.id.blink_list);
        assertTrue(AppDriver.waitUntil(() -> grid.getChildCount() > 0, 10000));
        View image = grid.getChildAt(0).findViewById(R.id.gridImageView);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A plain down/up tap on the image brings up the sub_bar holding btn_save.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        View bar = blink.findViewById(R.id.sub_bar);
        assertTrue(AppDriver.waitUntil(bar::isShown, 2000));
        bar.findViewById(R.id.btn_save).performClick();

        assertEquals("服务器工作异常", toast());
        // A failed download must not leave any MediaStore insert.
        assertTrue(Shadows.shadowOf(blink.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void momentsAndWeiboGetTheSameSavedPhotoWithoutASecondDownload() throws Exception {
        String friend = register(FRIEND);
        share(friend, register(ME), photo(800, 600, false));
        ViewWebPictureActivity viewer = viewerOfReceivedPhoto();
        GridView targets = shareTargets(viewer);
        assertEquals("朋友圈\n", AppDriver.screenText(targets.getChildAt(1)));
        assertEquals("微博\n", AppDriver.screenText(targets.getChildAt(2)));

        // Scene 1 is the moments target.
        targets.performItemClick(targets.getChildAt(1), 1, 1);
        assertTrue(AppDriver.waitUntil(() -> WXAPIFactory.lastRequest != null, 10000));
        assertEquals(1, WXAPIFactory.lastRequest.scene);
        targets.performItemClick(targets.getChildAt(2), 2, 2);
        assertTrue(AppDriver.waitUntil(() -> WeiboShareSDK.lastRequest != null, 10000));
        // onlyMediaStoreRow asserts a single insert, so both shares used the one saved file and no
        // second download was saved.
        String path = onlyMediaStoreRow(viewer).getAsString("_data");
        assertEquals(path, WXAPIFactory.lastRequest.message.mediaObject.imagePath);
        assertEquals(path, WeiboShareSDK.lastRequest.multiMessage.imageObject.imagePath);
    }

    // ---- steps ----

    /** Runs one of the app's soaptool threads with a main-looper handler; returns the reply bundle. */
    private static Bundle call(Function<Handler, Thread> task) {
        // A one-element array lets the anonymous handler hand the reply data out; it is set only
        // when the main looper handles the message.
        Bundle[] reply = new Bundle[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.getData();
            }
        };
        // task builds the soaptool thread around the handler; it is started here, and no reply
        // within 10 s fails the test.
        task.apply(handler).start();
        assertTrue(AppDriver.waitUntil(() -> reply[0] != null, 10000));
        return reply[0];
    }

    /** The account number of the phone machineId, as GetBsqNumber gets it. */
    private static String register(String machineId) {
        // The reply bundle carries the account number under "Number".
        return call(h -> new GetBsqNumber(machineId, h)).getString("Number");
    }

    /** The friend's phone sends the photo to receiver (paying the one coin it costs). */
    private void share(String friend, String receiver, File photo) {
        // Gives the sender exactly StandInServer.PRICE coins, enough for this one send.
        server.setCoins(friend, StandInServer.PRICE);
        HashMap<String, Object> info = new HashMap<>();
        info.put("pic_name", photo.getName());
        info.put("pic_path", photo.getPath());
        info.put("orientation", "0");
        HashMap<String, Object> to = new HashMap<>();
        to.put("user_number", receiver);
        ArrayList<HashMap<String, Object>> receivers = new ArrayList<>(List.of(to));
        // The sender is named by the FRIEND machine id, with one receiver map keyed "user_number".
        call(h -> new UploadImage(info, FRIEND, receivers, "", h));
        // The receiver's deliveries must be exactly this file name before the test goes on.
        assertEquals(List.of(photo.getName()), server.deliveries(receiver));
    }

    private static void drift(String owner, File photo, String caption) {
        call(h -> new SendFlowPhoto(owner, photo.getPath(), caption, "0", h));
    }

    /** A JPEG file; noisy pictures compress badly, as large photos do. */
    private static File photo(int w, int h, boolean noisy) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The seed depends only on the size, so each size gives the same pixels on every run.
        Random random = new Random(w * 31 + h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // Random colours compress badly; the xor pattern of coordinates compresses well.
                img.setRGB(x, y, noisy ? random.nextInt() : (x * 7) ^ (y * 13));
            }
        }
        File file = File.createTempFile("photo", ".jpg");
        file.deleteOnExit();
        ImageIO.write(img, "jpg", file);
        return file;
    }

    private static MainActivity launchMain() {
        AppDriver.launch(ME);
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    private static GridView grid(Activity activity, int id) {
        // The PullToRefreshGridView wraps the GridView that holds the rows.
        return ((PullToRefreshGridView) activity.findViewById(id)).getRefreshableView();
    }

    /** Scrolls the grid to its first row of the adapter's view type and returns that row; null if none. */
    private static View row(GridView grid, int type) {
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            if (grid.getAdapter().getItemViewType(pos) == type) {
                int p = pos;
                // setSelection scrolls the row into view. Once it shows, its child index is its
                // adapter position minus the first visible position.
                grid.setSelection(pos);
                AppDriver.waitUntil(() -> p >= grid.getFirstVisiblePosition() && p <= grid.getLastVisiblePosition(),
                        2000);
                return grid.getChildAt(pos - grid.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Waits until the grid holds a row of that view type; returns it. */
    private static View awaitRow(GridView grid, int type) {
        // The row is looked up again after the wait, which scrolls to it once more.
        assertTrue(AppDriver.waitUntil(() -> row(grid, type) != null, 10000));
        return row(grid, type);
    }

    /** The viewer the app started, once its photo is downloaded and fitted. */
    private static ViewWebPictureActivity openedViewer() {
        ViewWebPictureActivity viewer = AppDriver.follow(ViewWebPictureActivity.class, 5000);
        ImageView image = viewer.findViewById(R.id.imgView);
        // The switch to ScaleType.MATRIX marks that the photo has been downloaded and fitted.
        assertTrue(AppDriver.waitUntil(() -> image.getScaleType() == ImageView.ScaleType.MATRIX, 10000));
        return viewer;
    }

    private static ViewWebPictureActivity viewerOfReceivedPhoto() {
        MainActivity main = launchMain();
        GridView grid = grid(main, R.id.mainList);
        awaitRow(grid, 1).findViewById(R.id.gridImageView).performClick();
        return openedViewer();
    }

    /** Long press on the photo, then 分享: the share dialog's grid of targets. */
    private static GridView shareTargets(ViewWebPictureActivity viewer) {
        longPress(viewer.findViewById(R.id.imgView));
        viewer.findViewById(R.id.btn_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView targets = dialog.findViewById(R.id.gridView);
        // The share dialog must show exactly three targets within 2 s.
        assertTrue(AppDriver.waitUntil(() -> targets.getChildCount() == 3, 2000));
        return targets;
    }

    private static void longPress(View view) {
        // The finger stays down until the action panel shows, so the press counts as long, and is
        // lifted afterwards.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The panel is found through the root view, so the same helper works in MainActivity and
        // in the viewer.
        View panel = view.getRootView().findViewById(R.id.action_panel);
        assertTrue(AppDriver.waitUntil(panel::isShown, 3000));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
    }

    /** A touch event now; xy holds x, y for each finger. */
    private static MotionEvent touch(int action, float... xy) {
        // Each finger takes one x, y pair: touch(ACTION_DOWN, 100, 100) is one finger at (100,
        // 100).
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 to n-1 match their indexes, which the POINTER_DOWN and POINTER_UP
            // actions above refer to.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, buttons, device, edge flags, source
        // and flags are zero, and precision is 1.
        return MotionEvent.obtain(now, now, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float[] values(ImageView image) {
        // getValues fills the nine entries of the 3x3 matrix, read with indexes such as
        // Matrix.MSCALE_X.
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v;
    }

    /** The text of the toast shown next (the app's toasts carry their own view). */
    private static String toast() {
        // Waits up to 10 s for any toast, then reads the newest one's view text, trimmed.
        assertTrue(AppDriver.waitUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        Toast toast = ShadowToast.getLatestToast();
        return AppDriver.screenText(toast.getView()).trim();
    }

    private static ContentValues onlyMediaStoreRow(Activity activity) {
        List<ShadowContentResolver.InsertStatement> inserts =
                Shadows.shadowOf(activity.getContentResolver()).getInsertStatements();
        // Exactly one insert is allowed, and it must go to the external images table; its values
        // give the file path in "_data" and the "mime_type".
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        return inserts.get(0).getContentValues();
    }
}
