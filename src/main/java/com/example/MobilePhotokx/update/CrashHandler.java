/*
 * Installs itself as the process-wide default handler for uncaught exceptions once init has run.
 * On a crash it builds a text report of app version, device and stack trace, logs it and sends it
 * on a SendErrorMessage thread. It waits up to three seconds for that thread, then passes the same
 * exception to the handler that was the default before init. The single instance holds both the
 * Context and that previous handler, so init must run before any crash.
 */
package com.example.MobilePhotokx.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches exceptions no thread handled, sends a report (app version, device, stack trace) to the
 * server through SendErrorMessage, then hands the exception on to the handler that was the
 * default before init.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Created eagerly, so getInstance always returns the same object on any thread.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// Another Application start in the same process (test runners make one per test) finds this
		// handler installed already; it must not become its own previous handler.
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			return;
		}
		// Saved before being replaced; it may be null when nothing was installed.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String report = buildReport(ex);
		Log.e("crash", report);
		SendErrorMessage sendErrorMessage = new SendErrorMessage(mContext, report);
		sendErrorMessage.start();
		// The previous handler ends the process, so the report gets a few seconds to go out first.
		try {
			// Waits at most 3000 ms and returns sooner if the send finishes. A slower send is left
			// running when the previous handler takes over.
			sendErrorMessage.join(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// No previous handler (a plain JVM, not a phone): only the trace, as the JVM prints it.
			ex.printStackTrace();
		}
	}

	/**
	 * When package info is missing, only the two version lines are dropped; the device lines and
	 * the trace are always there.
	 */
	private String buildReport(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			sb.append("versionName=").append(pi.versionName).append("\n");
			sb.append("versionCode=").append(pi.versionCode).append("\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("manufacturer=").append(Build.MANUFACTURER).append("\n");
		sb.append("model=").append(Build.MODEL).append("\n");
		sb.append("release=").append(Build.VERSION.RELEASE).append("\n");
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append("\n");

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// The full trace, causes included, is written into the StringWriter.
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString());
		return sb.toString();
	}
}
