package com.ixnovio.tremol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start in its host (see README): pairs the printer stand-in, launches the activity that
 * the manifest names as launcher, as the launcher would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		PrinterStandIn.pair();
		Activity a = launch();
		System.out.println("Screen: " + a.getTitle());
		print(a.getWindow().getDecorView());
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) System.out.println("Menu: " + menu.getItem(i).getTitle());
	}

	/** Launches the manifest's launcher activity with the launcher's intent. */
	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The manifest's MAIN/LAUNCHER intent; null if none is declared, and then getComponent
		// throws.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Unchecked cast: the launcher component must be an Activity.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		// Runs the work posted during creation before a test clicks anything.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void print(View v) {
		// Only visible TextViews print; Buttons are TextViews, so their labels print too.
		if (v instanceof TextView && v.isShown()) System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
