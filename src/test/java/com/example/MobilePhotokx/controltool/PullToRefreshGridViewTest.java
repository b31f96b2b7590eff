/*
 * Checks that PullToRefreshGridView in Mode.BOTH calls onPullDownToRefresh for a long downward
 * drag at the top and onPullUpToRefresh for a long upward drag, and neither for a short drag.
 * setUp places a three-item grid in a real activity and counts each callback in calls; drag feeds
 * a synthetic gesture and then idles the main looper so posted work finishes before the counts are
 * read.
 */
package com.example.MobilePhotokx.controltool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshGridViewTest {

    private PullToRefreshGridView grid;
    /**
     * Index 0 counts pull-down refreshes, index 1 pull-up loads; reset with each new test
     * instance.
     */
    private final int[] calls = new int[2];

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new PullToRefreshGridView(activity);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        grid.setMode(PullToRefreshBase.Mode.BOTH);
        grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                calls[0]++;
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                calls[1]++;
            }
        });
        activity.setContentView(grid);
        // Idling lets layout finish before any gesture is sent.
        ShadowLooper.idleMainLooper();
    }

    private void drag(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps; for drag(50, 450) the moves go 90, 130, and so on up to 450.
            float y = fromY + (toY - fromY) * i / 10;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pullAtTheTopRefreshesAndPullAtTheEndLoadsMore() {
        drag(50, 450);
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        // The second pull follows onRefreshComplete, which ends the refreshing state left by the
        // first pull.
        grid.onRefreshComplete();
        ShadowLooper.idleMainLooper();

        drag(450, 50);
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
    }

    @Test
    public void aShortPullDoesNotRefresh() {
        // Only 10 px of travel, too short to trigger either callback.
        drag(50, 60);
        assertEquals(0, calls[0] + calls[1]);
    }
}
