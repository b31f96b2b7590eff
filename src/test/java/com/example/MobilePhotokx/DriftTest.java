/*
 * Exercises the drift photo lists against a server restarted for each test: the drift flow, the
 * hottest list, one user's list, the home feed and the weekly ranking. Accounts, photos, comments
 * and praises are seeded through the app's own soaptool request classes via call, which waits on
 * the main looper for the GetResponse a handler receives. The screens are then opened as the app
 * opens them and checked through rows scrolled into view, their text, toasts and the activities
 * they start. Every wait is bounded by AppDriver.waitUntil, so a missing answer fails the test
 * rather than hanging it.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.controltool.PullToRefreshGridView;
import com.example.MobilePhotokx.soaptool.AddFlowCommend;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.GetBsqNumber;
import com.example.MobilePhotokx.soaptool.GetHottestFlowPhoto;
import com.example.MobilePhotokx.soaptool.PraisePhoto;
import com.example.MobilePhotokx.soaptool.SendFlowPhoto;
import com.example.MobilePhotokx.soaptool.SendNickName;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DriftTest {

    /**
     * Started before and stopped after each test; commentOnADriftPhoto also stops it midway so
     * that a request fails.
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
    public void browseMyDriftFlow() throws Exception {
        launch("dev-a");
        prefs().edit().putBoolean("enable_blink", true).commit();
        String bob = account("dev-b", "Bob");
        // Eleven photos are one more than the first page of ten, so one of them is only listed
        // after btn_more.
        for (int i = 1; i <= 11; i++) {
            drift(bob, "photo " + i);
        }
        // The comment goes on picture id "11", and the assertions below expect it beside "photo
        // 11", so the test counts on ids following drift order from 1.
        comment(bob, "11", "first!");

        ViewFlowPhotoActivity flow = openFlow().get();
        GridView grid = grid(flow, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 10, 10000));
        assertTrue(AppDriver.screenText(grid).contains("photo 11"));
        assertTrue(AppDriver.screenText(grid).contains("first!"));

        // The grid is scrolled to its end before the screen's btn_more is checked for visibility
        // and clicked.
        scrollToEnd(grid);
        // the screen's own btn_more, not the rows' one of the same id
        View more = child((ViewGroup) flow.findViewById(R.id.flow_list).getParent(), R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 11, 10000));
        // Once all 11 are loaded, a pull-up must only report the end with a toast ("已经拉到底部") and
        // add nothing.
        pullUp(flow, R.id.flow_list);
        assertTrue(toast("已经拉到底部"));
        assertEquals(11, grid.getAdapter().getCount());

        // Each bar and button must start its own screen. nextStarted takes the started intent off
        // the recorded queue, so each check sees only what the last click started.
        flow.findViewById(R.id.btn_hottest).performClick();
        assertEquals(ViewHottestFlowsActivity.class.getName(), nextStarted(flow));
        flow.findViewById(R.id.share_bar).performClick();
        assertEquals(GetMyPhotoActivity.class.getName(), nextStarted(flow));
        flow.findViewById(R.id.blink_bar).performClick();
        assertEquals(ViewBlinkActivity.class.getName(), nextStarted(flow));
    }

    @Test
    public void theHottestDriftPhotosAndTheWeeklyRanking() throws Exception {
        // Published before anything starts, so that the reward screen's banner can later be
        // expected to show this title.
        server.publishAnnouncement("本周最热活动开始了", "0", "", "", "t1");
        MainActivity main = launch("dev-a");
        String bob = account("dev-b", "Bob");
        drift(bob, "loved");
        drift(bob, "fresh");
        // Praising picture 1, "loved", puts it ahead of the newer "fresh" on the hottest list and
        // in the ranking.
        praise(bob, "1");

        main.findViewById(R.id.btn_hot).performClick();
        ViewHottestFlowsActivity hottest = AppDriver.follow(ViewHottestFlowsActivity.class, 5000);
        assertNotNull(hottest);
        GridView hotGrid = grid(hottest, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> hotGrid.getAdapter().getCount() == 2, 10000));
        assertTrue(AppDriver.screenText(row(hotGrid, 0)).contains("loved"));
        assertTrue(AppDriver.screenText(row(hotGrid, 1)).contains("fresh"));

        GridView feed = grid(main, R.id.mainList);
        pullDown(main, R.id.mainList);
        // Four items are the menu row, the two photos and the footer. Row 0, the menu row, carries
        // its own btn_hot.
        assertTrue(AppDriver.waitUntil(() -> feed.getAdapter().getCount() == 4, 10000));
        row(feed, 0).findViewById(R.id.btn_hot).performClick();
        assertEquals(ViewHottestFlowsActivity.class.getName(), nextStarted(main));

        main.findViewById(R.id.btn_reward).performClick();
        RewardActivity reward = AppDriver.follow(RewardActivity.class, 5000);
        assertNotNull(reward);
        // Robolectric does not run started services by itself, so GetBannerService is started here
        // from the app's own request before the banner is waited on.
        startService(GetBannerService.class);
        GridView rewardGrid = grid(reward, R.id.rewardList);
        assertTrue(AppDriver.waitUntil(() -> rewardGrid.getAdapter().getCount() == 2
                && AppDriver.screenText(reward.findViewById(R.id.banner)).contains("本周最热活动开始了"), 10000));
        assertTrue(AppDriver.screenText(row(rewardGrid, 0)).contains("loved"));
    }

    @Test
    public void oneUsersDriftPhotosAndFollowingThem() throws Exception {
        launch("dev-a");
        String bob = account("dev-b", "Bob");
        for (int i = 1; i <= 6; i++) {
            drift(bob, "bob " + i);
        }
        // The controller is kept so the flow screen can be paused and resumed later, which is how
        // the test sees follow changes on its rows.
        ActivityController<ViewFlowPhotoActivity> flowScreen = openFlow();
        GridView flowGrid = grid(flowScreen.get(), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> flowGrid.getAdapter().getCount() == 6, 10000));
        assertEquals("关注", text(row(flowGrid, 0), R.id.btn_follow));

        row(flowGrid, 0).findViewById(R.id.from_sb).performClick();
        ViewSbFlowsActivity sb = AppDriver.follow(ViewSbFlowsActivity.class, 5000);
        assertNotNull(sb);
        assertEquals("B**的照片漂流", text(sb.getWindow().getDecorView(), R.id.page_title));
        GridView sbGrid = grid(sb, R.id.flow_list);
        // One user's list shows pages of five plus one more row at the end. With six photos, the
        // first page is bob 6 to bob 2 and row 5 is that extra row.
        assertTrue(AppDriver.waitUntil(() -> sbGrid.getAdapter().getCount() == 5 + 1, 10000));
        // Clicking the extra row loads the next page, after which bob 1 sits at position 5 and the
        // extra row moves to position 6.
        row(sbGrid, 5).performClick();
        Button follow = (Button) sb.findViewById(R.id.btn_follow);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();                                    // while the next page loads
        assertTrue(AppDriver.waitUntil(() -> sbGrid.getAdapter().getCount() == 6 + 1, 10000));
        assertTrue(AppDriver.screenText(row(sbGrid, 5)).contains("bob 1"));
        assertTrue(AppDriver.waitUntil(() -> "取消关注".equals(follow.getText().toString()), 10000));
        // A pause and resume of the flow screen must show the new follow state on Bob's first and
        // last rows alike.
        flowScreen.pause().resume();
        assertTrue(AppDriver.waitUntil(() -> "取消关注".equals(text(row(flowGrid, 0), R.id.btn_follow))
                && "取消关注".equals(text(row(flowGrid, 5), R.id.btn_follow)), 10000));

        // A second click unfollows, and the flow rows must turn back after another resume.
        follow.performClick();
        assertTrue(AppDriver.waitUntil(() -> "关注".equals(follow.getText().toString()), 10000));
        flowScreen.pause().resume();
        assertTrue(AppDriver.waitUntil(() -> "关注".equals(text(row(flowGrid, 5), R.id.btn_follow)), 10000));
    }

    @Test
    public void praiseADriftPhotoInEveryDriftList() throws Exception {
        MainActivity main = launch("dev-a");
        fiveDriftPhotosOfBob();
        // the home feed: p5 first, after the menu row
        GridView feed = homeFeed(main, 5);
        praised(row(feed, 1), "p5");

        // the drift flow: p4 second
        ViewFlowPhotoActivity flow = openFlow().get();
        GridView flowGrid = grid(flow, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> flowGrid.getAdapter().getCount() == 5, 10000));
        View p4 = row(flowGrid, 1);
        assertTrue(AppDriver.screenText(p4).contains("p4"));
        assertEquals("0", text(p4, R.id.collect_number));
        p4.findViewById(R.id.img_collect).performClick();
        assertTrue(AppDriver.waitUntil(() -> "1".equals(text(row(flowGrid, 1), R.id.collect_number)), 10000));
        // In the drift flow a praise goes through img_collect. The count in collect_number rises
        // to 1, and the button's background must come from icon_collected.
        assertEquals(R.drawable.icon_collected, Shadows.shadowOf(row(flowGrid, 1).findViewById(R.id.img_collect)
                .getBackground()).getCreatedFromResId());

        // the hottest: p5, p4 (one praise each), then p3
        main.findViewById(R.id.btn_hot).performClick();
        ViewHottestFlowsActivity hottest = AppDriver.follow(ViewHottestFlowsActivity.class, 5000);
        GridView hotGrid = grid(hottest, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> hotGrid.getAdapter().getCount() == 5, 10000));
        praised(row(hotGrid, 2), "p3");

        // one user's photos: p5 .. p1, p2 fourth
        row(hotGrid, 2).findViewById(R.id.from_sb).performClick();
        ViewSbFlowsActivity sb = AppDriver.follow(ViewSbFlowsActivity.class, 5000);
        GridView sbGrid = grid(sb, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> sbGrid.getAdapter().getCount() == 5 + 1, 10000));
        praised(row(sbGrid, 3), "p2");

        // the weekly ranking: p5, p4, p3, p2, then p1
        main.findViewById(R.id.btn_reward).performClick();
        RewardActivity reward = AppDriver.follow(RewardActivity.class, 5000);
        GridView rewardGrid = grid(reward, R.id.rewardList);
        assertTrue(AppDriver.waitUntil(() -> rewardGrid.getAdapter().getCount() == 5, 10000));
        // The 600 ms run gives a banner time to appear, so the isShown check does not pass merely
        // by coming too early.
        AppDriver.runFor(600);
        assertFalse(reward.findViewById(R.id.banner).isShown());   // no announcement: no banner
        praised(row(rewardGrid, 4), "p1");
    }

    @Test
    public void commentOnADriftPhoto() throws Exception {
        MainActivity main = launch("dev-a");
        String bob = account("dev-b", "Bob");
        drift(bob, "sunset");

        main.findViewById(R.id.btn_hot).performClick();
        ViewHottestFlowsActivity hottest = AppDriver.follow(ViewHottestFlowsActivity.class, 5000);
        GridView hotGrid = grid(hottest, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> hotGrid.getAdapter().getCount() == 1, 10000));
        row(hotGrid, 0).findViewById(R.id.btn_commend).performClick();
        View bar = hottest.findViewById(R.id.reply_panel);
        EditText box = (EditText) hottest.findViewById(R.id.reply_box);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Bob's nickname shows masked as B** in the reply hint, as in the page title of his own
        // list.
        assertEquals("回复 B**:", box.getHint().toString());

        // An empty reply must be refused with the "输入不能为空" toast. The typed reply must then be
        // sent, and it must appear under the photo in the drift flow.
        hottest.findViewById(R.id.btn_reply).performClick();
        assertTrue(toast("输入不能为空"));
        box.setText("真好看");
        hottest.findViewById(R.id.btn_reply).performClick();
        assertTrue(AppDriver.waitUntil(() -> toast("发送成功"), 10000));

        ViewFlowPhotoActivity flow = openFlow().get();
        GridView flowGrid = grid(flow, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> flowGrid.getAdapter().getCount() == 1, 10000));
        assertTrue(AppDriver.screenText(row(flowGrid, 0)).contains("真好看"));

        server.stop();                                            // no answer: the reply failed
        // The reply panel is opened again on the same hottest screen, so only the server's silence
        // differs from the successful reply.
        row(hotGrid, 0).findViewById(R.id.btn_commend).performClick();
        box.setText("还在吗");
        hottest.findViewById(R.id.btn_reply).performClick();
        assertTrue(AppDriver.waitUntil(() -> toast("发送失败"), 10000));
    }

    @Test
    public void driftListsAndTheirCommentsReadTimesWithAPositiveZoneOffset() throws Exception {
        // The flow, the hottest list, one user's list and the comment must all load although the
        // server dates everything with a positive zone offset.
        server.zoneOffset = "+0800";
        MainActivity main = launch("dev-a");
        String bob = account("dev-b", "Bob");
        drift(bob, "east");
        comment(bob, "1", "早上好");

        GridView flowGrid = grid(openFlow().get(), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> flowGrid.getAdapter().getCount() == 1, 10000));
        assertTrue(AppDriver.screenText(row(flowGrid, 0)).contains("早上好"));
        main.findViewById(R.id.btn_hot).performClick();
        GridView hotGrid = grid(AppDriver.follow(ViewHottestFlowsActivity.class, 5000), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> hotGrid.getAdapter().getCount() == 1, 10000));
        row(hotGrid, 0).findViewById(R.id.from_sb).performClick();
        GridView sbGrid = grid(AppDriver.follow(ViewSbFlowsActivity.class, 5000), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> sbGrid.getAdapter().getCount() == 1 + 1, 10000));
    }

    @Test
    public void flowRowsShowFiveCommentsUntilMoreAndNoFollowOnOwnPhotos() throws Exception {
        launch("dev-a");
        // The number read from the preferences is this phone's own, so the photo drifted from it
        // counts as the app user's.
        String me = myNumber();
        String bob = account("dev-b", "Bob");
        drift(bob, "chatty");
        for (int i = 1; i <= 6; i++) {
            comment(bob, "1", "c" + i);
        }
        // Drifted last, "mine" is the newest and comes first in the flow, where btn_follow is
        // hidden; "chatty" follows at row 1.
        drift(me, "mine");

        ViewFlowPhotoActivity flow = openFlow().get();
        GridView grid = grid(flow, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 2, 10000));
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.btn_follow).getVisibility());
        View chatty = row(grid, 1);
        ListView comments = (ListView) chatty.findViewById(R.id.commend_area);
        // Six comments show as five until btn_more is clicked, which then shows all six and hides
        // itself.
        assertEquals(5, comments.getAdapter().getCount());
        View more = chatty.findViewById(R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        assertEquals(6, comments.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());

        row(grid, 0).findViewById(R.id.from_sb).performClick();
        ViewSbFlowsActivity mine = AppDriver.follow(ViewSbFlowsActivity.class, 5000);
        assertEquals(View.GONE, mine.findViewById(R.id.btn_follow).getVisibility());
        GridView mineGrid = grid(mine, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> mineGrid.getAdapter().getCount() == 1 + 1, 10000));
        // One's own list with one photo plus its extra row has nothing more to load, so a pull-up
        // only gives the end toast.
        pullUp(mine, R.id.flow_list);
        assertTrue(toast("已经拉到底部"));
    }

    @Test
    public void aPhotoIsPraisedOnceAndACommentOnADeletedPhotoFails() throws Exception {
        MainActivity main = launch("dev-a");
        String bob = account("dev-b", "Bob");
        drift(bob, "gone soon");
        main.findViewById(R.id.btn_hot).performClick();
        ViewHottestFlowsActivity hottest = AppDriver.follow(ViewHottestFlowsActivity.class, 5000);
        GridView grid = grid(hottest, R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 1, 10000));
        praised(row(grid, 0), "gone soon");
        Button praise = (Button) row(grid, 0).findViewById(R.id.btn_praise);
        // A second click on the same photo must leave the count at 1 after a full second of looper
        // time.
        praise.performClick();
        AppDriver.runFor(1000);
        assertTrue(praise.getText().toString().endsWith(" 1"));

        // Picture 1 is deleted on the server through DeleteFlowPicbyID, so a reply on its
        // still-listed row must fail.
        assertTrue(call(h -> new DeleteFlowPicbyID("1", "", h).start()).success);
        row(grid, 0).findViewById(R.id.btn_commend).performClick();
        ((EditText) hottest.findViewById(R.id.reply_box)).setText("还在吗");
        hottest.findViewById(R.id.btn_reply).performClick();
        assertTrue(AppDriver.waitUntil(() -> toast("发送失败"), 10000));
    }

    @Test
    public void aPraiseReplyCountsOnTheRowItWasSentFor() throws Exception {
        MainActivity main = launch("dev-a");
        String bob = fiveDriftPhotosOfBob();
        // the home feed: praise p5, then long-press p4 before the reply
        GridView feed = homeFeed(main, 5);
        // The long press on p4 happens while p5's praise is still unanswered, yet the count must
        // land on p5's row and leave p4 at 0.
        View[] home = rowAndNext(feed, 1, "p5", "p4");
        home[0].findViewById(R.id.btn_praise).performClick();
        home[1].findViewById(R.id.gridImageView).performLongClick();
        assertTrue(AppDriver.waitUntil(() -> text(row(feed, 1), R.id.btn_praise).endsWith(" 1"), 10000));
        assertTrue(text(row(feed, 2), R.id.btn_praise).endsWith(" 0"));

        // the drift flow: praise p4 and p3 before either reply
        GridView flowGrid = grid(openFlow().get(), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> flowGrid.getAdapter().getCount() == 5, 10000));
        View[] flow = rowAndNext(flowGrid, 1, "p4", "p3");
        // Both praises go out before either answer, and each must count on its own row.
        flow[0].findViewById(R.id.img_collect).performClick();
        flow[1].findViewById(R.id.img_collect).performClick();
        assertTrue(AppDriver.waitUntil(() -> "1".equals(text(row(flowGrid, 1), R.id.collect_number))
                && "1".equals(text(row(flowGrid, 2), R.id.collect_number)), 10000));

        // the hottest: p5, p4, p3, p2, p1; Bob's praise moves p1 before p2 on the next load, which comes
        // back before the praise of p2 does
        ActivityController<ViewHottestFlowsActivity> hottest = Robolectric.buildActivity(
                ViewHottestFlowsActivity.class).setup();
        GridView hotGrid = grid(hottest.get(), R.id.flow_list);
        assertTrue(AppDriver.waitUntil(() -> hotGrid.getAdapter().getCount() == 5, 10000));
        View p2 = row(hotGrid, 3);
        assertTrue(AppDriver.screenText(p2).contains("p2"));
        praise(bob, "1");
        hottest.pause().resume();
        FriendsTest.answered(GetHottestFlowPhoto.class);
        p2.findViewById(R.id.btn_praise).performClick();
        FriendsTest.answered(PraisePhoto.class);
        AppDriver.runFor(500);
        // The reload answered before the praise, so the rows have already moved: p1 is now at row
        // 3 and p2 at row 4.
        assertTrue(AppDriver.screenText(row(hotGrid, 3)).contains("p1"));
        assertTrue(AppDriver.screenText(row(hotGrid, 4)).contains("p2"));
    }

    // ---- helpers ----

    /** Bob drifts p1 to p5; returns his number. */
    private String fiveDriftPhotosOfBob() throws Exception {
        String bob = account("dev-b", "Bob");
        for (int i = 1; i <= 5; i++) {
            drift(bob, "p" + i);
        }
        return bob;
    }

    /** The home feed pulled down until it lists this many drift photos between the menu and the footer. */
    private static GridView homeFeed(MainActivity main, int photos) {
        GridView feed = grid(main, R.id.mainList);
        pullDown(main, R.id.mainList);
        // One plus photos plus one counts the menu row, the photos and the footer, so five photos
        // mean 7 items.
        assertTrue(AppDriver.waitUntil(() -> feed.getAdapter().getCount() == 1 + photos + 1, 10000));
        return feed;
    }

    /** The views of a row and the next, both on screen, showing these captions. */
    private static View[] rowAndNext(GridView grid, int position, String caption, String nextCaption) {
        // Placing position + 1 at half the grid's height leaves the row before it above, so both
        // are laid out. With first as the first visible position, their child indexes are position
        // - first and position + 1 - first.
        grid.setSelectionFromTop(position + 1, grid.getHeight() / 2);
        AppDriver.runFor(100);
        int first = grid.getFirstVisiblePosition();
        View[] rows = {grid.getChildAt(position - first), grid.getChildAt(position + 1 - first)};
        assertTrue(AppDriver.screenText(rows[0]).contains(caption));
        assertTrue(AppDriver.screenText(rows[1]).contains(nextCaption));
        return rows;
    }

    private MainActivity launch(String deviceId) {
        AppDriver.launch(deviceId);
        MainActivity main = AppDriver.follow(MainActivity.class, 15000);
        assertNotNull(main);
        return main;
    }

    /** This phone's account number, as the app keeps it. */
    private static String myNumber() {
        // Empty when the app has not stored a number yet.
        return prefs().getString("my_number", "");
    }

    /** The account of another phone with a nickname, through the app's own GetBsqNumber and SendNickName. */
    private String account(String deviceId, String nickname) {
        new GetBsqNumber(deviceId, new Handler(Looper.getMainLooper())).start();
        assertTrue(AppDriver.waitUntil(() -> server.numberOf(deviceId) != null, 10000));
        // Unlike GetBsqNumber's answer, SendNickName's GetResponse is checked for success.
        assertTrue(call(h -> new SendNickName(deviceId, nickname, h).start()).success);
        return server.numberOf(deviceId);
    }

    /** Drifts a small photo from number through the app's own SendFlowPhoto. */
    private void drift(String number, String caption) throws Exception {
        // Every drift writes the same cache file. Since call waits for the upload's answer, each
        // drift is answered before the next one overwrites the file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drift.jpg");
        // An 8x8 bitmap compressed as JPEG at quality 90 keeps each upload small.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GetResponse response = call(h -> new SendFlowPhoto(number, file.getPath(), caption, "0", h).start());
        // The drift counts as done only when the answer's result is "1".
        assertEquals("1", response.result);
    }

    /** Comments on a drift photo through the app's own AddFlowCommend. */
    private void comment(String number, String picId, String text) {
        assertTrue(call(h -> new AddFlowCommend(number, picId, text, h).start()).success);
    }

    /** Praises a drift photo through the app's own PraisePhoto. */
    private void praise(String number, String picId) {
        assertTrue(call(h -> new PraisePhoto(picId, number, h).start()).success);
    }

    /**
     * Gives start a Handler on the main looper. The handler keeps the GetResponse found under
     * AppConstants.SOAP_RESPONSE in the message data, and the wait ends once one arrives. A
     * message without that entry leaves the slot null, so the wait fails after 10000 ms.
     */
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
    private static ActivityController<ViewFlowPhotoActivity> openFlow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetMyPhotoActivity.class);
        intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>());
        GetMyPhotoActivity photos = Robolectric.buildActivity(GetMyPhotoActivity.class, intent).setup().get();
        photos.findViewById(R.id.flow_bar).performClick();
        // The started intent is taken from GetMyPhotoActivity's record and built into a
        // controller, rather than followed, so callers can pause and resume the flow screen.
        Intent started = Shadows.shadowOf(photos).getNextStartedActivity();
        assertEquals(ViewFlowPhotoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ViewFlowPhotoActivity.class, started).setup();
    }

    /** Starts the service as the system would, from the app's latest request to start this type. */
    private static void startService(Class<? extends Service> type) {
        // Every queued start request is drained. The last one naming this type wins, and requests
        // for other types are discarded. startCommand(0, 1) passes no flags and start id 1.
        Intent latest = null;
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) latest = i;
        }
        assertNotNull(latest);
        Robolectric.buildService(type, latest).create().startCommand(0, 1);
    }

    /** Taps a drift row's btn_praise: its count goes from 0 to 1 and it turns orange. */
    private static void praised(View row, String caption) {
        assertTrue(AppDriver.screenText(row).contains(caption));
        Button button = (Button) row.findViewById(R.id.btn_praise);
        assertTrue(button.getText().toString().endsWith(" 0"));
        button.performClick();
        assertTrue(AppDriver.waitUntil(() -> button.getText().toString().endsWith(" 1"), 10000));
        // The orange text colour is read from the app's resources, so it matches whatever
        // R.color.orange holds.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.orange),
                button.getCurrentTextColor());
    }

    /** The view showing position, scrolled into sight. */
    private static View row(GridView grid, int position) {
        // setSelection scrolls position into view. After the 100 ms layout run, the child index is
        // position minus the first visible position: position 5 with first visible 3 is child 2.
        grid.setSelection(position);
        AppDriver.runFor(100);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean toast(String text) {
        return ShadowToast.showedCustomToast(text, R.id.message_display);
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
        // Null when nothing was started, so assertEquals reports a null instead of throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Only direct children are searched, whereas findViewById also descends into rows that share
     * ids such as btn_more. Returns null when none matches.
     */
    private static View child(ViewGroup parent, int id) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getId() == id) return parent.getChildAt(i);
        }
        return null;
    }

    private static void scrollToEnd(GridView grid) {
        // The 10000 px scroll after selecting the last row pushes the grid as far as it goes, so
        // the last row is fully shown.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppDriver.runFor(100);
        grid.scrollListBy(10000);
        AppDriver.runFor(100);
    }

    /** Scrolls the grid to its start and drags down, as a finger does. */
    private static void pullDown(Activity activity, int id) {
        PullToRefreshGridView view = (PullToRefreshGridView) activity.findViewById(id);
        view.getRefreshableView().setSelection(0);
        AppDriver.runFor(100);
        drag(view, 50, 450);
    }

    /** Scrolls the grid to its end and drags up, as a finger does. */
    private static void pullUp(Activity activity, int id) {
        PullToRefreshGridView view = (PullToRefreshGridView) activity.findViewById(id);
        scrollToEnd(view.getRefreshableView());
        // Dragging from y=400 up to y=50 moves in ten steps of 35 each.
        drag(view, 400, 50);
    }

    private static void drag(View view, float fromY, float toY) {
        // Ten MOVE events 10 ms apart split the way evenly, then UP comes at 120 ms. From 50 to
        // 450 each step is 40, ending at 450. The 100 ms run lets the grid react before the caller
        // checks it.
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
