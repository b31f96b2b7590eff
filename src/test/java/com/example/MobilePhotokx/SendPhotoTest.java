/*
 * Drives the app end to end under Robolectric against a local StandInServer and checks how it
 * sends photos to friends and to the drift, with or without a message, a nickname or enough coins.
 * Each test first creates accounts through the app's own request threads with call(). It writes
 * real JPEGs that the Gallery provider serves as MediaStore rows, then launches the app and walks
 * its screens by clicking views and following the activities they start. Activity results are
 * handed back by hand. The outcome is read from the server (deliveries, coins, nicknames, drift
 * captions) and from the toasts shown. Photos must be written before a screen queries the gallery,
 * and accounts must exist before launch.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.MobilePhotokx.soaptool.AddFriend;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetMyFlowList;
import com.example.MobilePhotokx.soaptool.GetMyPhotos;
import com.example.MobilePhotokx.soaptool.GetSbFlowList;
import com.example.MobilePhotokx.soaptool.SendNickName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import standin.AppDriver;
import standin.StandInServer;

/** Sending photos: one to friends, several at once, to the drift, with a message; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown; tests set balances on it and
     * read deliveries, coins, nicknames and drift captions from it.
     */
    private StandInServer server;
    /**
     * The Robolectric application, used for the external files folder the photos go in, the
     * Setting_Pref preferences and the list of shown toasts.
     */
    private Application app;
    /**
     * Registered under MediaStore's authority, so the app's image queries reach it; photo() adds
     * one row for every file it writes.
     */
    private Gallery gallery;

    /**
     * A new provider is set up for every test, so photo ids start at 1 again in each test.
     */
    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = RuntimeEnvironment.getApplication();
        gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Five coins become four: one photo to one friend costs one coin. The 80x40 photo carries a
     * 90-degree EXIF turn, so the half-size preview of 40x20 is shown as 20x40, and the upload
     * arrives as 40x80.
     */
    @Test
    public void sendOnePhotoToAFriend() throws Exception {
        String friend = account("dev-friend", "Bob");
        String me = account("dev-me", "Ann");
        // The friend added here is the only one, so it is row 0 of the list that tickFriend taps
        // later.
        call(h -> new AddFriend("dev-me", friend, "", h));
        server.setCoins(me, 5);
        MainActivity main = launch("dev-me");

        DisplayPhotoActivity display = pickFromGallery(main, photo("turned.jpg", 80, 40,
                ExifInterface.ORIENTATION_ROTATE_90));
        Bitmap shown = preview(display, null);
        assertEquals(20, shown.getWidth());          // half size, turned upright by its EXIF orientation
        assertEquals(40, shown.getHeight());
        ListActivity list = confirm(display);
        tickFriend(list, 0);
        Button send = list.findViewById(R.id.button_confirm);
        assertEquals("发  送", send.getText().toString());
        send.performClick();

        // The list closes once the send is under way; the delivery and the coin are then awaited
        // on the server separately.
        assertTrue(AppDriver.waitUntil(list::isFinishing, 10000));
        assertTrue(toasts().contains("已发送"));
        assertTrue(AppDriver.waitUntil(() -> !server.deliveries(friend).isEmpty(), 10000));
        assertEquals(4, server.coins(me));
        // The friend's inbox is read with the friend's own number and device.
        List<HashMap<String, String>> inbox = inbox(friend, "dev-friend");
        assertEquals("turned.jpg", inbox.get(0).get("pic_name"));
        assertEquals(me, inbox.get(0).get("fromNumber"));
        // Opening pic_url downloads the stored file, so its size shows what was uploaded rather
        // than what was previewed.
        Bitmap received = BitmapFactory.decodeStream(new URL(inbox.get(0).get("pic_url")).openStream());
        assertEquals(40, received.getWidth());       // uploaded upright
        assertEquals(80, received.getHeight());
    }

    /**
     * Seven photos are offered but at most six can be picked at once. After one is given back, one
     * is deleted and one is added, five go out, and ten coins fall to five, one per photo.
     */
    @Test
    public void sendSeveralPhotosToAFriend() throws Exception {
        String friend = account("dev-friend", "Bob");
        String me = account("dev-me", "Ann");
        call(h -> new AddFriend("dev-me", friend, "", h));
        server.setCoins(me, 10);
        for (int i = 1; i <= 7; i++) {
            photo("p" + i + ".jpg", 200, 150, ExifInterface.ORIENTATION_NORMAL);
        }
        MainActivity main = launch("dev-me");
        // Multi_select in Setting_Pref makes the select button open the multi-select picker rather
        // than a gallery pick; it has to be set before the click.
        prefs().edit().putBoolean("Multi_select", true).commit();
        main.findViewById(R.id.button_select).performClick();
        MultiSelectPhotoActivity picker = AppDriver.follow(MultiSelectPhotoActivity.class, 5000);

        // The folder list names the Camera folder with its count of seven files.
        assertTrue(AppDriver.screenText(picker.findViewById(R.id.fileListView)).contains("Camera(7)"));
        GridView grid = openCameraFolder(picker);
        Instrumentation away = ShadowInstrumentation.getInstrumentation();    // leave and come back, the folder open
        away.callActivityOnPause(picker);
        away.callActivityOnResume(picker);
        // The seventh tap goes over the limit: it brings the toast, and the bar below still holds
        // six thumbnails.
        for (int i = 0; i < 7; i++) {
            grid.performItemClick(null, i, 0);
        }
        assertTrue(toasts().contains("最多选择6张！"));
        LinearLayout bar = picker.findViewById(R.id.childView);
        assertEquals(6, bar.getChildCount());
        bar.getChildAt(5).performClick();                          // the selected bar gives the sixth back
        // The button shows the picked count against the limit: five of six after the sixth was
        // given back.
        assertEquals("(5/6)确认", ((Button) picker.findViewById(R.id.btn_sure)).getText().toString());
        picker.findViewById(R.id.btn_sure).performClick();

        DisplayMultiPhotoActivity review = AppDriver.follow(DisplayMultiPhotoActivity.class, 5000);
        GridView picked = review.findViewById(R.id.gridImageView);
        picked.performItemClick(null, 0, 0);                       // rotate the first and keep the turned copy
        Dialog one = ShadowDialog.getLatestDialog();
        one.findViewById(R.id.btn_rotate).performClick();
        one.findViewById(R.id.btn_sure).performClick();
        // The grid is looked up again after the dialog. The item now records rotate "1" and a path
        // to a file taller than wide, the 200x150 photo turned.
        picked = review.findViewById(R.id.gridImageView);
        HashMap<?, ?> turned = (HashMap<?, ?>) picked.getAdapter().getItem(0);
        assertEquals("1", turned.get("rotate"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) turned.get("path"), bounds);
        assertTrue(bounds.outHeight > bounds.outWidth);
        picked.performItemClick(null, 1, 0);                       // remove the second
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        // Five picked, one deleted: four remain.
        assertEquals(4, picked.getAdapter().getCount());

        review.findViewById(R.id.btn_add).performClick();          // add one more
        MultiSelectPhotoActivity more = AppDriver.follow(MultiSelectPhotoActivity.class, 5000);
        // Position 6 was never picked before, because the seventh tap was refused.
        openCameraFolder(more).performItemClick(null, 6, 0);
        more.findViewById(R.id.btn_sure).performClick();
        // Robolectric does not carry the picker's result back by itself, so the review screen's
        // pending request and the picker's result are paired here by hand.
        shadowOf(review).receiveResult(shadowOf(review).getNextStartedActivityForResult().intent,
                shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        // Four kept plus one added make five.
        assertEquals(5, ((GridView) review.findViewById(R.id.gridImageView)).getAdapter().getCount());

        review.findViewById(R.id.button_confirm).performClick();
        ListActivity list = AppDriver.follow(ListActivity.class, 5000);
        tickFriend(list, 0);
        list.findViewById(R.id.button_confirm).performClick();
        // Five uploads take longer, hence the 20-second waits.
        assertTrue(AppDriver.waitUntil(list::isFinishing, 20000));
        assertTrue(toasts().contains("发送完毕"));
        assertTrue(AppDriver.waitUntil(() -> server.deliveries(friend).size() == 5, 20000));
        // Ten coins less one for each of the five delivered photos leaves five.
        assertEquals(5, server.coins(me));
    }

    /**
     * No coins are set, yet the drift send succeeds. With two accounts, the drift photo reaches
     * the other one, and each side's flow list holds it once.
     */
    @Test
    public void sendOnePhotoToTheDrift() throws Exception {
        String other = account("dev-other", "Bob");
        String me = account("dev-me", "Ann");
        MainActivity main = launch("dev-me");
        ListActivity list = confirm(pickFromGallery(main, photo("drift.jpg", 80, 40,
                ExifInterface.ORIENTATION_NORMAL)));

        // A single-photo send shows the drift row on the list screen.
        assertEquals(View.VISIBLE, list.findViewById(R.id.flow_line).getVisibility());
        list.findViewById(R.id.flow_checkbox).performClick();
        list.findViewById(R.id.button_confirm).performClick();
        // Checked straight after the click without waiting: the drift send closes the list at
        // once, and its result arrives later as a toast.
        assertTrue(list.isFinishing());
        assertTrue(AppDriver.waitUntil(() -> toasts().contains("漂流照片发送成功"), 10000));   // no coins needed

        assertEquals(1, call(h -> new GetMyFlowList(app, other, 20, 1, h)).getInt("total_length"));
        assertEquals(1, call(h -> new GetMyFlowList(app, me, 20, 1, h)).getInt("total_length"));
        // GetSbFlowList for the pair also counts the one photo.
        assertEquals(1, call(h -> new GetSbFlowList(app, me, "Ann", other, 0, 1, h)).getInt("total_length"));
    }

    /**
     * With the server down, the test asserts only that no success toast appears and that nothing
     * throws.
     */
    @Test
    public void aDriftPhotoSentWhileTheServerIsDownFailsWithoutACrash() throws Exception {
        account("dev-me", "Ann");
        ListActivity list = confirm(pickFromGallery(launch("dev-me"), photo("off.jpg", 80, 40,
                ExifInterface.ORIENTATION_NORMAL)));
        list.findViewById(R.id.flow_checkbox).performClick();
        // Stopped after the list is open, so only the send itself meets a down server.
        server.stop();
        list.findViewById(R.id.button_confirm).performClick();
        AppDriver.runFor(2000);                                   // the failed send's reply arrives in this time
        assertFalse(toasts().contains("漂流照片发送成功"));
    }

    /**
     * One message goes with both sends: the friend's copy carries it under Message, and the drift
     * photo gets it as its caption.
     */
    @Test
    public void leaveAMessageWithThePhoto() throws Exception {
        String friend = account("dev-friend", "Bob");
        String me = account("dev-me", "Ann");
        call(h -> new AddFriend("dev-me", friend, "", h));
        server.setCoins(me, 5);
        MainActivity main = launch("dev-me");
        ListActivity list = confirm(pickFromGallery(main, photo("note.jpg", 80, 40,
                ExifInterface.ORIENTATION_NORMAL)));

        // Ticking the message box changes the button label and stores has_message, so the tap
        // opens the message screen instead of sending.
        list.findViewById(R.id.mess_checkbox).performClick();
        Button confirm = list.findViewById(R.id.button_confirm);
        assertEquals("确  认", confirm.getText().toString());
        assertTrue(prefs().getBoolean("has_message", false));
        tickFriend(list, 0);
        list.findViewById(R.id.flow_checkbox).performClick();
        confirm.performClick();
        LeaveMessageActivity leave = AppDriver.follow(LeaveMessageActivity.class, 5000);
        ((EditText) leave.findViewById(R.id.edit_message)).setText("晚上见");
        leave.findViewById(R.id.btn_send).performClick();
        assertTrue(AppDriver.waitUntil(leave::isFinishing, 10000));
        // The list learns of the message only through this hand-off of LeaveMessageActivity's
        // result, and it closes once it has it.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(leave).getResultCode(), shadowOf(leave).getResultIntent());
        assertTrue(list.isFinishing());

        // Both sends run in the background, so the test waits for both.
        assertTrue(AppDriver.waitUntil(() -> !server.deliveries(friend).isEmpty()
                && !server.driftCaptions(me).isEmpty(), 10000));
        assertEquals("晚上见", inbox(friend, "dev-friend").get(0).get("Message"));
        assertEquals(List.of("晚上见"), server.driftCaptions(me));
    }

    @Test
    public void sendingWithoutANicknameAsksForOneFirstThenSends() throws Exception {
        String friend = account("dev-friend", "Bob");
        // An empty nickname makes account() skip SendNickName, so this account starts without one.
        String me = account("dev-me", "");
        call(h -> new AddFriend("dev-me", friend, "", h));
        server.setCoins(me, 5);
        MainActivity main = launch("dev-me");
        ListActivity list = confirm(pickFromGallery(main, photo("a.jpg", 80, 40, ExifInterface.ORIENTATION_NORMAL)));
        Button send = list.findViewById(R.id.button_confirm);

        send.performClick();                                       // nobody ticked, no drift
        assertTrue(toasts().contains("未选用户"));
        // The refused tap leaves the button label unchanged.
        assertEquals("发  送", send.getText().toString());

        tickFriend(list, 0);
        // With a receiver ticked, the tap shows the name dialog instead of sending.
        send.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.name_textbox)).setText("Ann");
        ask.findViewById(R.id.name_ok).performClick();
        // Confirming stores the nickname in Setting_Pref and on the server, but it sends nothing
        // and keeps the list open.
        assertTrue(AppDriver.waitUntil(() -> "Ann".equals(prefs().getString("my_nickname", "")), 10000));
        assertEquals("Ann", server.nickname(me));
        assertTrue(server.deliveries(friend).isEmpty());
        assertFalse(list.isFinishing());

        assertEquals("发  送", send.getText().toString());       // the same screen sends now
        send.performClick();
        assertTrue(AppDriver.waitUntil(() -> !server.deliveries(friend).isEmpty(), 10000));
    }

    /**
     * No balance is set, so every send meets zero coins. Each refused tap leaves the list open
     * with its button enabled.
     */
    @Test
    public void coinCheckStopsTheSendAtBalanceZero() throws Exception {
        String friend = account("dev-friend", "Bob");
        String me = account("dev-me", "Ann");
        call(h -> new AddFriend("dev-me", friend, "", h));
        MainActivity main = launch("dev-me");
        ListActivity list = confirm(pickFromGallery(main, photo("a.jpg", 80, 40, ExifInterface.ORIENTATION_NORMAL)));

        tickFriend(list, 0);
        list.findViewById(R.id.flow_checkbox).performClick();     // friends and the drift: one coin check for both
        Button send = list.findViewById(R.id.button_confirm);
        assertEquals("您的金币余额不足", nextToast(send));           // told, and the button sends again
        list.findViewById(R.id.flow_checkbox).performClick();     // friends only
        assertEquals("您的金币余额不足", nextToast(send));
        // AppDriver.soap calls the server directly as the friend's device, outside the app.
        AppDriver.soap("Friend.asmx", "AddShieldFriend", "MachineID", "dev-friend", "pxqNameID", me);
        assertEquals("发送失败", nextToast(send));                  // the one receiver shields me: nothing to send
        assertFalse(list.isFinishing());

        list.findViewById(R.id.mess_checkbox).performClick();      // the same through the message screen
        send.performClick();
        LeaveMessageActivity leave = AppDriver.follow(LeaveMessageActivity.class, 5000);
        // The friendship is deleted while the message screen is open; the send from that screen
        // still ends with the same toast as the coin checks above.
        AppDriver.soap("Friend.asmx", "DeleteFriend", "MachineID", "dev-friend", "pxqNameID", me);
        assertEquals("您的金币余额不足", nextToast(leave.findViewById(R.id.btn_send)));
        assertFalse(leave.isFinishing());
        // The drift box was ticked twice above, so by now only friends were chosen, and neither
        // server list received anything.
        assertTrue(server.deliveries(friend).isEmpty());
        assertTrue(server.driftCaptions(me).isEmpty());
    }

    /**
     * At zero coins, a multi-photo send keeps its progress dialog up and sends nothing. Back asks
     * whether to cancel, and confirming closes the dialog but leaves the list open.
     */
    @Test
    public void multiSendStopsAtTheCoinCheckAndBackCancelsIt() throws Exception {
        String friend = account("dev-friend", "Bob");
        account("dev-me", "Ann");
        call(h -> new AddFriend("dev-me", friend, "", h));
        ListActivity list = multiSendToTheFriend();

        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.sending_progress));
        // A second of running does not end the wait.
        AppDriver.runFor(1000);
        assertTrue(progress.isShowing());
        assertTrue(server.deliveries(friend).isEmpty());
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.screenText(ask.getWindow().getDecorView()).contains("取消发送？"));
        // nickname_ok is the id of the confirm button in this dialog.
        ask.findViewById(R.id.nickname_ok).performClick();
        assertFalse(progress.isShowing());
        assertFalse(list.isFinishing());
        assertTrue(server.deliveries(friend).isEmpty());
    }

    /**
     * With five coins the send would go through, so a cancel made at once must leave both the
     * inbox and the balance untouched.
     */
    @Test
    public void multiSendCancelledBeforeTheCoinCheckAnswersSendsNothing() throws Exception {
        String friend = account("dev-friend", "Bob");
        String me = account("dev-me", "Ann");
        call(h -> new AddFriend("dev-me", friend, "", h));
        server.setCoins(me, 5);
        multiSendToTheFriend();

        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.nickname_ok).performClick();   // before the check answers
        // waitUntil returns false once its 3 seconds pass without a delivery.
        assertFalse(AppDriver.waitUntil(() -> !server.deliveries(friend).isEmpty(), 3000));
        assertEquals(5, server.coins(me));
    }

    /**
     * Each screen is built with a bare intent and must still get through setup. Twenty preview
     * decodes must then not leave twenty files open.
     */
    @Test
    public void sendingScreensOpenWithoutExtrasAndPreviewsCloseTheirFiles() throws Exception {
        photo("a.jpg", 80, 40, ExifInterface.ORIENTATION_NORMAL);
        for (Class<? extends Activity> screen : List.of(ListActivity.class, DisplayPhotoActivity.class,
                MultiSelectPhotoActivity.class, LeaveMessageActivity.class)) {
            assertNotNull(Robolectric.buildActivity(screen).setup().get());
        }
        // The same path that photo() wrote a.jpg to.
        String path = new File(app.getExternalFilesDir(null), "Camera/a.jpg").getPath();
        // On Linux, /proc/self/fd lists the process's open descriptors; the count is taken before
        // the loop.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNotNull(DisplayPhotoActivity.readBitMap(path));
        }
        // A margin of ten allows for descriptors opened elsewhere, while twenty left open would
        // exceed it.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /**
     * A picked Uri without a gallery row opens nothing and changes nothing. A camera result that
     * brings no Uri makes the preview show the newest gallery photo.
     */
    @Test
    public void aPickWithoutAFileChangesNothingAndACameraShotShowsTheNewestPhoto() throws Exception {
        account("dev-me", "Ann");
        MainActivity main = launch("dev-me");
        // Id 99 is not in the gallery, whose ids run from 1 up to the number of photos written.
        Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99);
        main.findViewById(R.id.button_select).performClick();
        answerPick(main, gone);                                    // the gallery has no such row
        // follow returns null here after 500 ms, because no preview screen opened.
        assertNull(AppDriver.follow(DisplayPhotoActivity.class, 500));
        DisplayPhotoActivity display = pickFromGallery(main, photo("wide.jpg", 80, 40,
                ExifInterface.ORIENTATION_NORMAL));
        Bitmap wide = preview(display, null);
        display.findViewById(R.id.btn_back).performClick();
        answerPick(display, gone);
        // A re-pick answered with the missing row keeps the very same bitmap object in the
        // preview.
        assertSame(wide, preview(display, null));

        // Source 3 with pic_path opens the preview as after a camera shot, showing wide.jpg first.
        Intent camera = new Intent(app, DisplayPhotoActivity.class).putExtra("source", 3)
                .putExtra("pic_path", new File(app.getExternalFilesDir(null), "Camera/wide.jpg").getPath());
        DisplayPhotoActivity shot = Robolectric.buildActivity(DisplayPhotoActivity.class, camera).setup().get();
        Bitmap before = preview(shot, null);
        photo("shot.jpg", 40, 80, ExifInterface.ORIENTATION_NORMAL);   // the camera saved it to the gallery
        // shot.jpg is id 2 with datetaken 2000, the newest row, ahead of wide.jpg at 1000.
        swipe(shot.findViewById(R.id.img_preview));
        ShadowLooper.idleMainLooper();
        Intent take = shadowOf(shot).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        shadowOf(shot).receiveResult(take, Activity.RESULT_OK, new Intent());   // with no URI
        // shot.jpg is 40x80, so the half-size preview is 20x40 and 40 high, where wide.jpg's would
        // be 20.
        assertEquals(40, preview(shot, before).getHeight());
    }

    /**
     * The swipe on a preview opened from the gallery starts another gallery pick, and it still
     * does so on the preview reached by going back from the list.
     */
    @Test
    public void rePickingOpensTheGalleryAgainAlsoAfterComingBackFromTheList() throws Exception {
        account("dev-me", "Ann");
        MainActivity main = launch("dev-me");
        DisplayPhotoActivity display = pickFromGallery(main, photo("wide.jpg", 80, 40,
                ExifInterface.ORIENTATION_NORMAL));
        Bitmap first = preview(display, null);

        display.findViewById(R.id.btn_back).performClick();        // 重选
        // tall.jpg is 40x80, so the half-size preview is 40 high, against 20 for wide.jpg.
        answerPick(display, photo("tall.jpg", 40, 80, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(40, preview(display, first).getHeight());
        swipe(display.findViewById(R.id.img_preview));
        assertPickPending(display);

        ListActivity list = confirm(display);
        // Back on the list leads to a new preview screen that still shows tall.jpg.
        list.findViewById(R.id.btn_back).performClick();
        DisplayPhotoActivity again = AppDriver.follow(DisplayPhotoActivity.class, 5000);
        assertEquals(40, preview(again, null).getHeight());
        swipe(again.findViewById(R.id.img_preview));
        assertPickPending(again);                                  // the gallery, not the camera
    }

    // ---- helpers ----
    @Test
    public void thePickerOnAPhoneWithoutPhotosListsNoFolders() {
        // No photo is written, so the gallery query has no rows and the folder list stays empty.
        MainActivity main = launch("dev-me");
        prefs().edit().putBoolean("Multi_select", true).commit();
        main.findViewById(R.id.button_select).performClick();
        MultiSelectPhotoActivity picker = AppDriver.follow(MultiSelectPhotoActivity.class, 5000);
        assertEquals(0, ((ListView) picker.findViewById(R.id.fileListView)).getAdapter().getCount());
    }

    /**
     * Stands in for the phone's MediaStore: one image row (_id, _data, datetaken) per file the test wrote,
     * newest first; no thumbnails.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Index i holds the file with id i + 1; rows are only appended, so ids never change.
         */
        private final List<String> paths = new ArrayList<>();

        /**
         * Ids are 1-based: the first file added gets .../media/1 and the third gets .../media/3.
         */
        Uri add(File file) {
            paths.add(file.getPath());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Without a projection, the three columns that the rows fill are returned.
            String[] columns = projection != null ? projection : new String[] {"_id", "_data", "datetaken"};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Any other path, such as a thumbnail query, gets an empty cursor with the asked-for
            // columns.
            if (!uri.getPath().startsWith("/external/images/media")) {
                return cursor;
            }
            // A path like /external/images/media/5 has four segments and selects id 5 alone. The
            // bare collection path has three and lists every row. Zero matches no id, so it means
            // no filter.
            long only = uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : 0;
            // Counting down gives newest first: for three photos, the rows come out with ids 3, 2,
            // 1.
            for (int id = paths.size(); id >= 1; id--) {
                if (only != 0 && id != only) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = switch (columns[i]) {
                        case "_id" -> id;
                        case "_data" -> paths.get(id - 1);
                        // Taken times rise with the id, so the last photo added is also the latest
                        // taken; for example, id 2 gets 2000.
                        case "datetaken" -> 1000L * id;
                        // Columns not named here are null.
                        default -> null;
                    };
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A real JPEG of noise (so it is not skipped as too small) in the gallery's Camera folder. */
    private Uri photo(String name, int width, int height, int orientation) throws IOException {
        File file = new File(app.getExternalFilesDir(null), "Camera/" + name);
        // The Camera subfolder is created on first use.
        file.getParentFile().mkdirs();
        int[] noise = new int[width * height];
        // Seeding with the name's hash makes the same name give the same pixels on every run.
        Random random = new Random(name.hashCode());
        for (int i = 0; i < noise.length; i++) {
            // Alpha is forced to opaque, and the colour is random over the 24 bits below it.
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(noise, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Normal orientation writes no EXIF tag; any other value is stored as its number string,
        // which the app uses to turn the picture upright.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // The returned content Uri is what answerPick hands back as the gallery's choice.
        return gallery.add(file);
    }

    /** Creates the account of a device through the app's own calls; returns its number. */
    private String account(String device, String nickname) {
        // GetBsqNumber reports the number for the device under the Number key of its bundle.
        String number = call(h -> new GetBsqNumber(device, h)).getString("Number");
        // An empty nickname sends nothing, which leaves the account without a nickname.
        if (!nickname.isEmpty()) {
            call(h -> new SendNickName(device, nickname, h));
        }
        return number;
    }

    private static MainActivity launch(String device) {
        // The main screen is given up to 15 seconds to appear after start-up.
        AppDriver.launch(device);
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    /** Starts one of the app's request threads and returns the bundle it reports. */
    private static Bundle call(Function<Handler, Thread> request) {
        // A one-element array lets the anonymous handler store the reply that the wait below
        // checks.
        Bundle[] got = new Bundle[1];
        // Bound to the main looper, which under Robolectric runs on the test's own thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = msg.getData();
            }
        };
        // The request is a Thread built around the handler; it is started at once and reports by
        // message.
        request.apply(handler).start();
        // Fails the test if no message arrives within 10 seconds; the first bundle to arrive is
        // returned.
        assertTrue(AppDriver.waitUntil(() -> got[0] != null, 10000));
        return got[0];
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, String>> inbox(String number, String device) {
        // Each map in img_list is one received photo; the tests read pic_name, fromNumber, pic_url
        // and Message from it.
        return (List<HashMap<String, String>>) call(h -> new GetMyPhotos(app, number, device, h))
                .getSerializable("img_list");
    }

    /** Picks one photo in multi-select mode and sends it to the one friend: the coin check starts. */
    private ListActivity multiSendToTheFriend() throws Exception {
        // Writes its own photo, so callers supply only the accounts and any balance; the method
        // returns right after the send tap, while the coin check is still running.
        photo("p1.jpg", 200, 150, ExifInterface.ORIENTATION_NORMAL);
        MainActivity main = launch("dev-me");
        prefs().edit().putBoolean("Multi_select", true).commit();
        main.findViewById(R.id.button_select).performClick();
        MultiSelectPhotoActivity picker = AppDriver.follow(MultiSelectPhotoActivity.class, 5000);
        openCameraFolder(picker).performItemClick(null, 0, 0);
        picker.findViewById(R.id.btn_sure).performClick();
        AppDriver.follow(DisplayMultiPhotoActivity.class, 5000).findViewById(R.id.button_confirm).performClick();
        ListActivity list = AppDriver.follow(ListActivity.class, 5000);
        tickFriend(list, 0);
        list.findViewById(R.id.button_confirm).performClick();
        return list;
    }

    private SharedPreferences prefs() {
        // Mode 0 is private. This is the file whose Multi_select, has_message and my_nickname keys
        // the tests set and read.
        return app.getSharedPreferences("Setting_Pref", 0);
    }

    /** Main's floating button, then the picture chosen in the gallery. */
    private static DisplayPhotoActivity pickFromGallery(MainActivity main, Uri picture) {
        main.findViewById(R.id.button_select).performClick();
        answerPick(main, picture);
        return AppDriver.follow(DisplayPhotoActivity.class, 5000);
    }

    /** Taps the first folder of the picker's list; returns its grid. */
    private static GridView openCameraFolder(MultiSelectPhotoActivity picker) {
        ListView folders = picker.findViewById(R.id.fileListView);
        // Robolectric lays out no list rows by itself; populateItems creates them so that row 0
        // can be tapped.
        shadowOf(folders).populateItems();
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        return picker.findViewById(R.id.gridImageView);
    }

    private static void assertPickPending(Activity activity) {
        // Running posted work first means a pick started from a posted task is already recorded.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, next.getAction());
        // Data set to the external images collection marks a gallery pick rather than a camera
        // capture.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next.getData());
    }

    /** Answers the gallery the activity opened with the picture's content Uri. */
    private static void answerPick(Activity activity, Uri picture) {
        // Takes the oldest unhandled request started for a result and requires it to be a pick.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is delivered to the activity's onActivityResult with the Uri as its data;
        // idling then lets any posted loading run.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
    }

    /** The preview's bitmap once it differs from before. */
    private static Bitmap preview(DisplayPhotoActivity display, Bitmap before) {
        ImageView view = display.findViewById(R.id.img_preview);
        // Bitmaps are compared by identity, so a reloaded copy of the same picture counts as new,
        // and with null any bitmap does.
        assertTrue(AppDriver.waitUntil(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != before, 5000));
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static ListActivity confirm(DisplayPhotoActivity display) {
        display.findViewById(R.id.button_confirm).performClick();
        return AppDriver.follow(ListActivity.class, 5000);
    }

    private static void tickFriend(ListActivity list, int row) {
        ListView friends = list.findViewById(R.id.friend_list);
        // Rows exist only after populateItems, so the row asked for has to be within the adapter's
        // count.
        shadowOf(friends).populateItems();
        // The checkbox inside the row is clicked, not the row itself.
        friends.getChildAt(row).findViewById(R.id.checkbox).performClick();
    }

    private static void swipe(View view) {
        // A left swipe at constant height from x 300 to 50, 250 pixels in 20 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
    }

    /** Taps the button; the text of the toast it leads to, once the button sends again. */
    private String nextToast(View button) {
        // Counting the toasts before the tap lets the wait tell a new one from older ones.
        int shown = shadowOf(app).getShownToasts().size();
        button.performClick();
        assertTrue(AppDriver.waitUntil(() -> shadowOf(app).getShownToasts().size() > shown, 10000));
        // An enabled button after the toast shows the screen is ready to send again.
        assertTrue(button.isEnabled());
        List<Toast> all = shadowOf(app).getShownToasts();
        // The last toast is the newest one; its text is trimmed of padding.
        return AppDriver.screenText(all.get(all.size() - 1).getView()).trim();
    }

    /** The texts of every toast shown so far. */
    private String toasts() {
        StringBuilder all = new StringBuilder();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Toasts without a view have no text to read and are skipped.
            if (toast.getView() != null) {
                all.append(AppDriver.screenText(toast.getView()));
            }
        }
        // All texts are joined, so a contains check matches any toast shown earlier in the test.
        return all.toString();
    }
}
