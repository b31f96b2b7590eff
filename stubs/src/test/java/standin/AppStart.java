package standin;

import android.app.Activity;

import com.example.MobilePhotokx.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): runs the app in Robolectric as the phone's launcher would, against the
 * stand-in server on a free local port, follows LoadingActivity into MainActivity and prints what is on
 * screen: the activity in front and its visible texts. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = AppDriver.startServer();
        try {
            AppDriver.launch("a1b2c3d4e5f60718");
            Activity main = AppDriver.follow(MainActivity.class, 15000);
            if (main == null) {
                throw new IllegalStateException("LoadingActivity did not open MainActivity");
            }
            AppDriver.runFor(3000);
            System.out.println("== In front: " + main.getClass().getSimpleName()
                    + " (stand-in server at " + server.url() + ")");
            System.out.println(AppDriver.screenText(main.getWindow().getDecorView()));
        } finally {
            server.stop();
        }
    }
}
