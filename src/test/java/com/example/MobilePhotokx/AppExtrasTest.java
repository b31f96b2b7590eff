/*
 * Runs the app under Robolectric against a local server that is started before each test and
 * stopped after it. One test crashes a worker thread and checks that exactly one report reaches
 * the server. It also checks that the crash is handed on once to a previous handler put in place
 * by HarmlessPreviousHandlerApp. The other test launches the app, then opens MyActivity directly
 * and presses its receive, settings and select buttons. It checks the activity each button starts,
 * the number shown and the pick result.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.example.MobilePhotokx.update.CrashHandler;
import com.example.MobilePhotokx.update.CrashReportTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import standin.AppDriver;
import standin.StandInServer;

/** Issue 7: the crash report and the older home screen MyActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppExtrasTest {

    /** Where the CrashHandler hands crashes on in this test: it records them instead of ending the process. */
    static final ArrayList<Throwable> handedOn = new ArrayList<>();

    /** The app's Application, started after a harmless default handler is in place for CrashHandler to hand on to. */
    public static class HarmlessPreviousHandlerApp extends CrashReportTool {
        /**
         * The recording handler is set before super.attachBaseContext, so it is already the
         * default when the app's start-up installs CrashHandler, which keeps it as the previous
         * handler.
         */
        @Override
        protected void attachBaseContext(Context base) {
            // Adds the throwable to handedOn instead of ending the process, so the test can count
            // hand-ons.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            super.attachBaseContext(base);
        }
    }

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
    @Config(application = HarmlessPreviousHandlerApp.class)
    public void uncaughtExceptionIsReportedToTheServer() throws Exception {
        try {
            // The Application start-up must already have made CrashHandler the default before the
            // test body runs.
            assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            // The Application starting again in the same process must leave one handler in the chain.
            RuntimeEnvironment.getApplication().onCreate();

            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom in a worker");
            });
            worker.start();
            // Waits up to 10 seconds, since the crash handler itself may wait up to 3 seconds for
            // the report to go out.
            worker.join(10000);

            // The report arrives from another thread, so it is polled for up to 5 seconds.
            assertTrue(AppDriver.waitUntil(() -> !server.errorReports().isEmpty(), 5000));
            assertEquals(1, server.errorReports().size());
            // The report holds the stack trace text, so the exception class and message appear in
            // it.
            assertTrue(server.errorReports().get(0).contains("IllegalStateException: boom in a worker"));
            // Exactly one hand-on shows that the previous handler got the same exception once.
            assertEquals(1, handedOn.size());
            assertEquals("boom in a worker", handedOn.get(0).getMessage());
        } finally {
            // As in a fresh test JVM: no default handler until the next Application installs CrashHandler.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void myActivityStartedByItsIntentOpensWithWorkingButtons() {
        // "dev-my" is the device id used for the launch; the server assigns it the number checked
        // later.
        AppDriver.launch("dev-my");
        // Waits up to 15 seconds for MainActivity, so start-up has talked to the server before
        // MyActivity is built.
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.example.MobilePhotokx", MyActivity.class.getName());
        // An empty notice list and is_update set to false are the extras MyActivity is started
        // with.
        intent.putExtra("notice_list", new ArrayList<HashMap<String, String>>());
        intent.putExtra("is_update", false);
        MyActivity my = Robolectric.buildActivity(MyActivity.class, intent).setup().get();

        my.findViewById(R.id.button_receive).performClick();
        // Takes the next started intent off the queue, so each button is checked against its own
        // intent.
        Intent receive = Shadows.shadowOf(my).getNextStartedActivity();
        assertEquals(ViewFlowPhotoActivity.class.getName(), receive.getComponent().getClassName());
        // Building from that intent shows ViewFlowPhotoActivity can start with what the receive
        // button sends.
        assertNotNull(Robolectric.buildActivity(ViewFlowPhotoActivity.class, receive).setup().get());

        my.findViewById(R.id.btn_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        String number = server.numberOf("dev-my");
        // The settings dialog shows, inside the brackets, the number the server gave this device.
        assertEquals("倍视亲号[" + number + "]", ((TextView) settings.findViewById(R.id.txt_number)).getText().toString());

        my.findViewById(R.id.button_select).performClick();
        Intent pick = Shadows.shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Registers the test gallery provider under the MediaStore authority before the pick
        // result comes back.
        Robolectric.setupContentProvider(SendPhotoTest.Gallery.class, MediaStore.AUTHORITY);
        // Returns picture id 9 as if the user had chosen it.
        Shadows.shadowOf(my).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9)));
        assertNull(Shadows.shadowOf(my).getNextStartedActivity());    // the gallery has no such picture
    }
}
