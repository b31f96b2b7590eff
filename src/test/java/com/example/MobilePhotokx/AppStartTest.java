/*
 * Launches the app twice for one device id against a server started fresh for the test. The first
 * launch must end on MainActivity and store in Setting_Pref the number and nickname the server
 * holds for that device.
 */
package com.example.MobilePhotokx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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
    public void firstLaunchGetsANumberAndEndsInMainActivity() {
        AppDriver.launch("dev-start");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Setting_Pref", 0);
        String number = prefs.getString("my_number", "");
        assertEquals(server.numberOf("dev-start"), number);
        assertEquals(server.nickname(number), prefs.getString("my_nickname", null));

        // A relaunch must not register again: the number read after the first launch is still the
        // stored one.
        AppDriver.launch("dev-start");
        assertNotNull(AppDriver.follow(MainActivity.class, 15000));
        assertEquals(number, prefs.getString("my_number", ""));
    }
}
