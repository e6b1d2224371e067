/*
 * Shows the doctor's QR code fetched from the server, or a text message when there is none.
 * onCreate shows progress dialog 15 and asks LandaviaApi for the code under DOWNLOAD_IMG_FLAG.
 * onDao parses the reply into url, and onComplete then loads that image or shows the message, and
 * removes the dialog. onError also removes the dialog; it shows the message when the server says
 * no QR code has been opened yet and hands every other error to the application.
 */
package com.landavia.westerndoctorservice.info;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

import org.json.JSONObject;

/**
 * 功能描述   查看二维码界面
 */
public class ScanCodeActivity extends SwipeBackActivity implements View.OnClickListener,NetworkListener {

    private RelativeLayout back_code;
	private ImageView scan_img;
	private TextView show_code_text;
	private String url;
	/**
	 * Used as the id for both the code lookup and the image download.
	 */
	private  final int DOWNLOAD_IMG_FLAG = 0x1234;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_code);
		back_code = (RelativeLayout) findViewById(R.id.back_code);
		back_code.setOnClickListener(this);
		scan_img = (ImageView) findViewById(R.id.scan_img);
		show_code_text = (TextView) findViewById(R.id.show_code_text);
		// Dialog 15 stays up until onComplete or onError removes it.
		showDialog(15);
		LandaviaApi.getCodeByDoctorID(DOWNLOAD_IMG_FLAG, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_code:
			LandaviaApplication.getInstance().finishActivity(ScanCodeActivity.this);
			break;
		}
	}
	public void getImg(String url) {
		NetworkHttp.getBitmapFromNetwork(DOWNLOAD_IMG_FLAG, LandaviaApplication.getInstance().saveUserCode(), url,
				new ImageLoaderListener() {
					@Override
					public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
						scan_img.setImageBitmap(imageBitmap);
					}
				});
	}


	@Override
	public void onError(int id, int errorCode, String errorMsg) {
		if (id == DOWNLOAD_IMG_FLAG) {
			removeDialog(15);
			// Only this server message switches to the text view; any other error goes to the
			// shared handler.
			if (errorMsg.contains("您还没有开通二维码")) {
				scan_img.setVisibility(View.GONE);
				show_code_text.setVisibility(View.VISIBLE);
			}else{
				LandaviaApplication.getInstance().handlerError(this, errorCode, errorMsg);
			}
		}

	}


	@Override
	public void onDao(int id, JSONObject jsonobj) {
		switch (id) {
		case DOWNLOAD_IMG_FLAG:
			url = JsonToModel.getCodeByDoctorID(jsonobj);
			break;

		default:
			break;
		}
	}


	@Override
	public void onComplete(int id) {
		switch (id) {
		case DOWNLOAD_IMG_FLAG:
			// A url holding "error1" or "error2" instead of an address shows the text in place of
			// the image.
			if ("error1".equals(url)) {
				scan_img.setVisibility(View.GONE);
				show_code_text.setVisibility(View.VISIBLE);
			} else if ("error2".equals(url)) {
				scan_img.setVisibility(View.GONE);
				show_code_text.setVisibility(View.VISIBLE);
			} else {
				// The image loads asynchronously: the view is made visible now and is filled when
				// onImageLoadComplete runs.
				getImg(url);
				scan_img.setVisibility(View.VISIBLE);
				show_code_text.setVisibility(View.GONE);
			}
			removeDialog(15);
			break;

		default:
			break;
		}
	}

}
