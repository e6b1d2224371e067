/*
 * Checks DataSaveToLocal's list of saved pairs: its cap, its newest-first order, and that a new
 * instance reads back the same list.
 */
package com.landavia.lib.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSaveToLocalTest {
	private static List<String> keys(DataSaveToLocal local) {
		List<String> keys = new ArrayList<String>();
		// Joins each entry's two values, so k3 with t reads as k3t.
		for (DataSaveToLocal.KeyValueModel model : local.getList())
			keys.add(model.getKvalue() + model.getTvalue());
		return keys;
	}

	@Test
	public void keepsTheNewestEntriesNewestFirstFromAFreshStart() {
		Context context = RuntimeEnvironment.getApplication();
		DataSaveToLocal local = new DataSaveToLocal(context);
		for (int i = 0; i < 17; i++)
			local.addToLacal("k" + i, "t");
		// 17 adds keep only the newest 15, from k16 down to k2.
		assertEquals("[k16t, k15t, k14t, k13t, k12t, k11t, k10t, k9t, k8t, k7t, k6t, k5t, k4t, k3t, k2t]",
				keys(local).toString());
		// adding a kept entry again moves it to the front, in memory as in the stored copy
		local.addToLacal("k10", "t");
		assertEquals("k10t", keys(local).get(0));
		// A second instance on the same context loads the stored copy.
		assertEquals(keys(new DataSaveToLocal(context)), keys(local));
	}
}
