/*
 * Drives the app from its launcher screen to the login screen and records each screen on the way.
 * The start test builds StartActivity, captures it, waits for it to fire its next intent, then
 * builds LoginActivity from that same intent and captures it too. show renders a window's decor
 * view into a fixed-size bitmap, writes it as a PNG named after the screen, and prints the visible
 * text that texts gathers by walking the view tree depth-first.
 */
package com.landavia.westerndoctorservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavia.westerndoctorservice.login.LoginActivity;
import com.landavia.westerndoctorservice.login.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (README): the host's part only. Starts the server stand-in, launches the
 * launcher, lets the splash's version check lead on, and saves a PNG and the text of each screen
 * it reaches under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

	@Test
	public void start() throws Exception {
		final StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		show(start, "1-start");
		// The next activity is started asynchronously, so peek is polled without taking it off the
		// queue; getNextStartedActivity then consumes it.
		waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
		Intent next = shadowOf(start).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		show(login, "2-login");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out by hand with EXACTLY specs fixes the tree at 720 by 1280
		// whatever the test display is, so every capture matches the bitmap's frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists; the result is ignored, and a folder
		// that cannot be made only shows up as the FileOutputStream failing.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder();
		texts(root, text);
		// One line per screen: its name, the activity's simple class name, then the bracketed
		// texts in tree order.
		System.out.println("Screen " + name + " (" + activity.getClass().getSimpleName() + "):" + text);
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden and gone subtrees are skipped entirely, so only what a user could see is printed;
		// each non-empty TextView, buttons and edit fields included, adds itself as " [text]"
		// before its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
