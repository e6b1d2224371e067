/*
 * Hosts a ProductFragment under a toolbar. It passes the intent extras ProductType, SalesType and
 * identify on as fragment arguments and uses the tileName extra as the title.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

public class ProductSalesActivity extends SwipeBackActivity implements
		onBackListener,ProductFragment.ChangeTitle {
	ToolBar toolbar;
	private int productType = 0;
	private int salesType = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_sales);
		productType = getIntent().getIntExtra("ProductType", 0);
		salesType = getIntent().getIntExtra("SalesType", 0);
		identify = getIntent().getStringExtra("identify");
		tileName = getIntent().getStringExtra("tileName");
		toolbar = (ToolBar) findViewById(R.id.toolbar);
		toolbar.setBackListener(this);
		toolbar.setTitle(tileName);
		
		// The fragment goes into R.id.product_sales, the same container where ProductFragment's
		// buy and sale clicks add their new fragments.
		FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		Fragment fm=new ProductFragment();
		ft.add(R.id.product_sales,fm);
		Bundle bundle = new Bundle();
		bundle.putInt("ProductType",
				productType);
		bundle.putInt("SalesType",
				salesType);
		bundle.putString("identify", identify);
		fm.setArguments(bundle);
		ft.commit();
	}

	private String identify;
	private String tileName;

	@Override
	public void onToolbarBackClick() {
		// The toolbar's back button closes the screen.
		finish();
	}

	@Override
	public void changeTitle() {
		toolbar.setTitle(tileName);
		
	}

}
