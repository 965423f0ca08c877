package com.soltemex.easycomicviewerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as the README runs it: the launcher IntroActivity, storage permission granted
 * as a user would, run on until it hands over to the recent list, which is then started and
 * printed. Not part of the test run (no Test in its name); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		System.out.println("started: " + screen.getClass().getSimpleName());
		Intent next = null;
		// the version check starts a second after the intro shows and may take up to five
		// seconds; a dialog it raises (a newer version, the permission rationale) stops the start
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			next = shadowOf(screen).getNextStartedActivity();
		}
		if (next == null) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println("stopped at: " + screen.getClass().getSimpleName()
					+ (dialog != null && dialog.isShowing() ? " with the dialog \"" + shadowOf((AlertDialog) dialog).getTitle() + "\"" : ""));
			return;
		}
		Activity reached = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CharSequence title = ((AppCompatActivity) reached).getSupportActionBar().getTitle();
		System.out.println("reached: " + reached.getClass().getSimpleName() + " \"" + title + "\"");
	}
}
