/*
 * Gives the client screen tests user-level actions on top of ServerTest's server, login and
 * waiting. These actions read stored rows, press toolbar buttons, follow started activities and
 * hand back their results, and simulate pulls, end-of-list scrolls, typed fields and dialog picks.
 * The helpers chain screens the way the system would. Each one relies on Robolectric having
 * recorded the next activity a screen started, or the result a finished screen set.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.swipeView.ToolBar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screens of the client jobs: taps, typing, pulls, scrolls, results. */
public abstract class ClientTest extends ServerTest {

	/** A value of the first row of a server table whose key has the value. */
	protected String stored(String table, String key, String value, String field) {
		return server.store.find(table, key, value).get(field).getAsString();
	}

	/** The text a view shows. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the toolbar's function button. */
	protected static void function(Activity a, int barId) {
		((ToolBar) a.findViewById(barId)).getChildAt(2).performClick();
	}

	/** Waits until the view shows the text. */
	protected static void shows(TextView view, String text) throws Exception {
		try {
			// A failed wait is rethrown naming the text the view actually showed.
			waitUntil(() -> text.contentEquals(view.getText()));
		} catch (AssertionError e) {
			throw new AssertionError("shows " + view.getText() + ", not " + text);
		}
	}

	/** The toolbar's title. */
	protected static TextView title(Activity a) {
		// Child 1 of the toolbar is its title, and child 2, which function() clicks, is its action
		// button.
		return (TextView) ((ToolBar) a.findViewById(R.id.info_bar)).getChildAt(1);
	}

	/** Starts the intent the activity started last, as the system would. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the recorded intent off the queue, so the next call sees the following start. The
		// assertion fails if the started class is not type.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	protected static void result(Activity to, Activity from) {
		// The finished screen's result code and data are read from its shadow and delivered to the
		// starting screen, addressed by the finished screen's class.
		returnResult(to, new Intent(to, from.getClass()), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
	}

	/** The views of a type under root, in layout order. */
	protected static <T extends View> List<T> all(View root, Class<T> type) {
		// Depth-first with the root before its children, so index 0 is the outermost match.
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}
	/**
	 * Sends a down at y 10, moves to y 100, 300 and 500 at 20 ms steps, then an up at y 500 at 100
	 * ms. That makes a downward drag of 490 pixels, the gesture the pull list turns into a
	 * refresh.
	 */
	protected static void pull(PullToRefreshListView plv) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 100, 300, 500 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			plv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 50, ys[i], 0));
		}
		plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 500, 0));
	}

	protected static void scrollToEnd(PullToRefreshListView plv) {
		ListView list = plv.getListView();
		int n = list.getAdapter().getCount();
		// Reports the last five items as visible, then an idle scroll state, which is how the list
		// learns its end was reached. For n = 20 the call is onScroll(list, 15, 5, 20); for n = 3
		// it is onScroll(list, 0, 3, 3).
		plv.onScroll(list, Math.max(0, n - 5), Math.min(5, n), n);
		plv.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Opens a field's editor from the add screen, types the value and confirms; returns the pre-fill. */
	protected static String enter(Activity form, int row, String value) throws Exception {
		// Tapping the row starts an editor, which is built from the recorded intent's class. Any
		// editor works as long as it has update_mobile_xiu and update_bar.
		form.findViewById(row).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		EditText edit = (EditText) editor.findViewById(R.id.update_mobile_xiu);
		String prefill = edit.getText().toString();
		edit.setText(value);
		function(editor, R.id.update_bar);
		// A refused value toasts and leaves the editor open. No result is handed back then, so the
		// form keeps its old value.
		if (editor.isFinishing()) {
			result(form, editor);
		}
		return prefill;
	}

	/**
	 * Taps the row, then clicks the item by position in the first list found in the picker dialog.
	 */
	protected static void choose(Activity form, int row, int item) throws Exception {
		form.findViewById(row).performClick();
		// Polls until a showing dialog with a cancel view is the latest one, so a dialog that
		// appears later is still caught.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cancel) != null);
		all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0)
				.performItemClick(null, item, 0);
	}
}
