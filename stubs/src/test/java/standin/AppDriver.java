package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.MobilePhotokx.LoadingActivity;
import com.example.MobilePhotokx.soaptool.http.WebOperationAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric the way a phone would: starts the stand-in server, points the app's
 * settings at it, sends the launcher intent and follows the activities that the app starts.
 * Shared by the start (AppStart) and the tests.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Starts the stand-in server and points WebOperationAddress.rootUrl and rootUrlWCF at it. Also makes
     * the host's media provider behave like the phone's: Robolectric's refuses the _data column that a
     * phone lets this app (targetSdkVersion 19) set, so the plain resolver records the insert instead.
     */
    public static StandInServer startServer() throws Exception {
        ShadowContentResolver.registerProviderInternal("media", null);
        StandInServer server = StandInServer.start();
        WebOperationAddress.rootUrl = server.url();
        WebOperationAddress.rootUrlWCF = server.url();
        return server;
    }

    /** Runs the main looper (and its clock) in small steps until the condition holds; false on timeout. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the looper and background threads run for the given time. */
    public static void runFor(long ms) {
        waitUntil(() -> false, ms);
    }

    /** Waits for the next activity that the app starts and creates it; null if none starts in time. */
    public static <T extends Activity> T follow(Class<T> type, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i = Shadows.shadowOf(app).getNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
                i = Shadows.shadowOf(app).getNextStartedActivity();
            }
            next[0] = i;
            return i != null;
        }, timeoutMs);
        if (next[0] == null) {
            return null;
        }
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Sends LoadingActivity its launcher intent, on a phone whose ANDROID_ID is deviceId. */
    public static LoadingActivity launch(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, deviceId);
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName("com.example.MobilePhotokx", LoadingActivity.class.getName());
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
    }

    /** The visible texts of a view tree, one per line. */
    public static String screenText(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /**
     * Calls the stand-in server as another phone would, through the app's own SendRequest; params are
     * name, value pairs. Returns the text of the result.
     */
    public static String soap(String service, String method, Object... params) {
        java.util.HashMap<String, Object> p = new java.util.HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            p.put((String) params[i], params[i + 1]);
        }
        org.ksoap2.serialization.SoapObject result = com.example.MobilePhotokx.soaptool.http.SendRequest
                .connectWebService(p, WebOperationAddress.rootUrl + service, method);
        if (result == null) {
            throw new IllegalStateException(method + " got no answer");
        }
        return result.getProperty(0).toString();
    }
}
