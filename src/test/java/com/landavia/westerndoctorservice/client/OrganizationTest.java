/*
 * Robolectric tests of MyOrganizationActivity for a logged-in seed doctor, run against the server
 * store. Each radio tab reloads the one PullToRefreshListView, which the tests check through its
 * row views, its paging and the OrganizationDetailsActivity a row opens. The second test empties
 * the organizations table, then swaps in a stale token so that the next tab's load fails. It then
 * checks the no_data view, the dialog with id 15 appearing and going away, and the failure toast.
 */
package com.landavia.westerndoctorservice.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OrganizationTest extends ClientTest {

	/**
	 * getChildAt counts only rows that have views, so row is an index among the rows shown, not an
	 * adapter position.
	 */
	private static String name(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.org_name)).getText().toString();
	}

	@Test
	public void tabsPagingAndDetails() throws Exception {
		loginSeedDoctor();
		// Twenty-two organizations of type 2 are added for doctor 1001, with ids 890 to 8921. The
		// belong tab then shows 20 rows on its first page and 23 after one scroll to the end.
		for (int i = 0; i < 22; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("id", "89" + i);
			o.addProperty("doctor_id", "1001");
			o.addProperty("type", "2");
			o.addProperty("name", "机构" + i);
			server.store.table("organizations").add(o);
		}
		MyOrganizationActivity a = Robolectric.buildActivity(MyOrganizationActivity.class).setup().get();
		PullToRefreshListView plv = (PullToRefreshListView) a.findViewById(R.id.myorg_list);
		ListView list = plv.getListView();
		// The default tab's list has a single row; waiting for its view lets name read it.
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("朝阳健康管理中心", name(list, 0));

		a.findViewById(R.id.rb_belong).performClick();
		// The adapter's count is checked here rather than the child count, because only rows with
		// views count as children.
		waitUntil(() -> list.getAdapter().getCount() == 20);
		scrollToEnd(plv);
		waitUntil(() -> list.getAdapter().getCount() == 23);

		a.findViewById(R.id.rb_community).performClick();
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("东城社区医生联盟", name(list, 0));
		// A null view and position 0 stand for a tap on the first row; next() then yields the
		// details screen that the tap started.
		list.performItemClick(null, 0, 0);
		OrganizationDetailsActivity det = next(a, OrganizationDetailsActivity.class);
		assertEquals("东城社区医生联盟", text(det, R.id.orgdet_hos));
		assertEquals("公立", text(det, R.id.orgdet_nature));
		assertEquals("社区", text(det, R.id.orgdet_grade));
		assertEquals("北京市东城区", text(det, R.id.orgdet_area));

		// The manage tab's only row opens details whose nature differs from the community row's,
		// so the details follow the row that was tapped.
		a.findViewById(R.id.rb_manage).performClick();
		waitUntil(() -> list.getChildCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals("私立", text(next(a, OrganizationDetailsActivity.class), R.id.orgdet_nature));
	}

	@Test
	public void anEmptyTabAndAFailedLoad() throws Exception {
		loginSeedDoctor();
		server.store.table("organizations").clear();
		MyOrganizationActivity a = Robolectric.buildActivity(MyOrganizationActivity.class).setup().get();
		// Waiting for the dialog to close lets the first, empty load finish before no_data is
		// checked.
		waitUntil(() -> shadowOf(a).getDialogById(15) == null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_data).getVisibility());
		// With the stale token the next request fails, and the wait dialog is asserted to be up
		// right after the click, before that failure arrives.
		User.getInstance().setToken("stale");
		a.findViewById(R.id.rb_belong).performClick();
		assertNotNull(shadowOf(a).getDialogById(15));
		// The wait dialog goes when the load fails, and the failure is told.
		waitUntil(() -> shadowOf(a).getDialogById(15) == null);
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
	}
}
