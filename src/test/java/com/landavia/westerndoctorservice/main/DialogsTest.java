/*
 * Tests the app's dialogs: the choice list behind the sex field of UserRegisterAddActivity, where
 * ShowDialog places itself, and cancelling the chart type picker of FullScreenActivity. Each test
 * gets its dialog from ShadowDialog.getLatestDialog right after the click that opens it.
 */
package com.landavia.westerndoctorservice.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ServerTest;
import com.landavia.westerndoctorservice.client.UserRegisterAddActivity;
import com.landavia.westerndoctorservice.swipeView.ShowDialog;
import com.landavia.westerndoctorservice.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends ServerTest {

	@Test
	public void theChoiceListPicksTheSexAndCancelCloses() throws Exception {
		Activity a = Robolectric.buildActivity(UserRegisterAddActivity.class, new Intent()).setup().get();
		a.findViewById(R.id.sex_update).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertEquals("请选择性别", ((TextView) choice.findViewById(R.id.title)).getText().toString());
		ListView list = choice.findViewById(R.id.choice_list);
		// There are two choices; getView builds each row directly, with the list as its parent.
		assertEquals(2, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("女", ((TextView) second.findViewById(R.id.choice_item)).getText().toString());
		// Row 0 is not the current choice, so its check mark is hidden.
		assertEquals("no check mark here", View.GONE,
				list.getAdapter().getView(0, null, list).findViewById(R.id.select_choice).getVisibility());
		// Picking row 1 writes its text into sex_text and closes the list.
		list.performItemClick(second, 1, 0);
		assertEquals("女", ((TextView) a.findViewById(R.id.sex_text)).getText().toString());
		assertFalse(choice.isShowing());

		a.findViewById(R.id.sex_update).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		// Cancel closes a new list and keeps the earlier choice of 女.
		again.findViewById(R.id.cancel).performClick();
		assertFalse(again.isShowing());
		assertEquals("女", ((TextView) a.findViewById(R.id.sex_text)).getText().toString());
	}

	@Test
	public void showDialogSitsAtTheBottomOrInTheMiddle() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShowDialog bottom = new ShowDialog(a);
		bottom.setLayoutID(R.layout.true_or_false_dialog);
		bottom.show();
		// The layout's views are looked up after show(), once the layout is in place.
		assertTrue(bottom.findViewById(R.id.confirm) != null);
		// By default ShowDialog sits at the bottom; after setShowPosition(false) the test only
		// checks that its gravity is something other than BOTTOM.
		assertEquals(Gravity.BOTTOM, bottom.getWindow().getAttributes().gravity);
		ShowDialog middle = new ShowDialog(a);
		middle.setLayoutID(R.layout.true_or_false_dialog);
		middle.setShowPosition(false);
		middle.show();
		assertTrue(middle.findViewById(R.id.dialog_context) != null);
		assertTrue(middle.getWindow().getAttributes().gravity != Gravity.BOTTOM);
	}

	@Test
	public void cancellingThePickerLeavesTheChart() throws Exception {
		loginSeedDoctor();
		// Type 3 for patient 2001 gives a chart whose title ends in 血糖趋势图.
		Intent in = new Intent().putExtra("Type", 3).putExtra("SubUserID", "2001").putExtra("name", "张建国");
		FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, in).setup().get();
		TextView title = full.findViewById(R.id.health_title);
		waitUntil(() -> title.getText().toString().endsWith("血糖趋势图"));
		full.findViewById(R.id.chart_type).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(types.isShowing());
		((WheelView) types.findViewById(R.id.time_selection)).setCurrentItem(1);
		types.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(types.isShowing());
		assertTrue(title.getText().toString().endsWith("血糖趋势图"));
	}
}
