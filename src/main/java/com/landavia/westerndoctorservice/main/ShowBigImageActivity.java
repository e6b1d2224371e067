/*
 * Shows an image full screen and closes when tapped. onCreate first displays a Bitmap passed in
 * the launching Intent under "btmap", if there is one. When the "url" extra is non-empty, it then
 * asks NetworkHttp to fetch that image and replaces the shown bitmap when the load completes.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.R;

/****************************************************************
 * ClassName:ShowBigImageActivity
 * Description: (点击详情中的图片显示大图)
 ***************************************************************/
public class ShowBigImageActivity extends Activity {
	private ImageView iv_big;
	private String imageUrl;
	private Bitmap bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		iv_big = (ImageView) findViewById(R.id.iv_big);

		imageUrl = getIntent().getStringExtra("url");
		// The parcelled bitmap gives an immediate picture while the network copy, if any, is still
		// loading.
		bt = (Bitmap) getIntent().getExtras().getParcelable("btmap");
		if (bt != null) {
			iv_big.setImageBitmap(bt);
		}
		if (!"".equals(imageUrl) && imageUrl != null) {
			NetworkHttp.getBitmapFromNetwork(0, LandaviaApplication
					.getInstance().saveBigImg(), imageUrl,
					new ImageLoaderListener() {
						@Override
						public void onImageLoadComplete(int id,
								Bitmap imageBitmap, String imageUrl) {
							// The load callback arrives later than onCreate, so the view reference
							// is checked before the downloaded bitmap is set.
							if (iv_big != null) {
								iv_big.setImageBitmap(imageBitmap);
							}
						}
					});
		}

		// Any tap on the image closes the activity and returns to the caller.
		iv_big.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowBigImageActivity.this.finish();
			}
		});
	}
}
