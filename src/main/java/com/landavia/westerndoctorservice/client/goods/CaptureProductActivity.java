/*
 * Runs a barcode entry screen. While the input panel is shown, the camera decoder behind
 * CaptureActivityHandler fills the serial field, and the user may also type the serial by hand.
 * Confirming a non-empty serial stops decoding and swaps to a panel where one of two operation
 * types is picked; back returns to input and resumes decoding. Sending maps the picked option to
 * an operation code, first fetching a client from SalesListActivity for a sale of product type 0,
 * and posts it through LandaviaApi, whose completion callback closes the screen. The isInput flag
 * and the handler field together decide which panel shows and whether decoding runs.
 */
package com.landavia.westerndoctorservice.client.goods;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.zxing.Result;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.ZXing.CameraManager;
import com.landavia.westerndoctorservice.ZXing.CaptureActivityHandler;
import com.landavia.westerndoctorservice.ZXing.CaptureListener;
import com.landavia.westerndoctorservice.ZXing.ViewfinderView;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

import java.io.IOException;

import org.json.JSONObject;

public class CaptureProductActivity extends SwipeBackActivity implements SurfaceHolder.Callback, NetworkListener, View.OnClickListener, CaptureListener, RadioGroup.OnCheckedChangeListener {
	// ===========================================================
	// Constants
	// ===========================================================

	private final int Network_Product = 1;
	/**
	 * Shares the value 1 with Network_Product, but one is an activity request code and the other a
	 * network call id, so the two never meet.
	 */
	private final int Request_Code_Client = 1;
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private int productType;
	/**
	 * With the value 1 set in onCreate, option 0 maps to operation 2 and option 1 to operation 5.
	 */
	private int salesType;
	/**
	 * True while the serial input panel is shown and decoding may run; false while the
	 * option-and-send panel is shown.
	 */
	private boolean isInput= true;
	/**
	 * Stays -1 until a radio button is checked, and the send button refuses to submit in that
	 * state.
	 */
	private int selectOptionNumber = -1;
	/**
	 * Stays empty unless a client comes back from SalesListActivity; submit sends these values as
	 * they stand either way.
	 */
	private String anotherUserID="";
	private String anotherUserCode="";
	private ViewfinderView viewfinderView;
	/**
	 * Non-null only while decoding runs, since startCapture and stopCapture keep that pairing;
	 * getHandler hands it to the decoder.
	 */
	private CaptureActivityHandler handler;
	private EditText inputDeviceSn;
	private Beep beep = new Beep();
	private SurfaceView surfaceView;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_camera);
		setSwipeBackEnable(false);
		// Defaults to 0 when the extra is missing, and 0 is the value that routes a sale through
		// client selection.
		productType = getIntent().getIntExtra("ProductType", 0);
		salesType = 1;
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.select_option).setOnClickListener(this);
		findViewById(R.id.check_device_sn).setOnClickListener(this);
		inputDeviceSn = (EditText) findViewById(R.id.input_device_sn);
		RadioButton option1 = (RadioButton) findViewById(R.id.first);
		// Labels come from the same mapping used at submit, so the text shown matches the
		// operation sent.
		option1.setText(computeOperateTypeName(computeOperateType(0)));
		RadioButton option2 = (RadioButton) findViewById(R.id.second);
		option2.setText(computeOperateTypeName(computeOperateType(1)));
		RadioGroup option = (RadioGroup) findViewById(R.id.select_options); 
		option.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// In input mode back leaves the screen; in option mode it returns to input and resumes
			// decoding.
			if(isInputVisible())
				finish();
			else
				handlerBack();
			break;
		case R.id.select_option:
			if(selectOptionNumber == -1)
				Toast.makeText(this, "请先选择操作类型", Toast.LENGTH_LONG).show();
			else {
				// A sale of product type 0 needs a client first, so the submit happens in
				// onActivityResult once one is picked.
				if(productType==0&&computeOperateType(selectOptionNumber)==2)
				{
					Intent intent = new Intent(CaptureProductActivity.this,SalesListActivity.class);
					startActivityForResult(intent, Request_Code_Client);
				}
				else
					submit();
			}
			break;
		case R.id.check_device_sn:
			if(!TextUtils.isEmpty(getInputDeviceSn())){
				// Decoding stops before the panel flips, so no later scan can overwrite the
				// confirmed serial.
				stopCapture();
				changeInputType();
				hideSoftInput();
			}else
				Toast.makeText(this, "请先输入条形码", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(inputDeviceSn.getWindowToken(), 0); 
        }
	}

	private void handlerBack() {
		// stopCapture cleared the handler, so startCapture builds a fresh one and restartCapture
		// then asks it to resume preview and decode.
		startCapture();
		restartCapture();
		changeInputType();
	}

	private String getInputDeviceSn() {
		return inputDeviceSn.getEditableText().toString();
	}

	private boolean isInputVisible() {
		return isInput;
	}

	/**
	 * Flips isInput and shows exactly one of the two panels; callers pair it with a capture start
	 * or stop so the mode and the decoder stay in step.
	 */
	private void changeInputType() {
		isInput = !isInput;
		if(isInput){
			findViewById(R.id.select_option_and_send).setVisibility(View.GONE);
			findViewById(R.id.input).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.select_option_and_send).setVisibility(View.VISIBLE);
			findViewById(R.id.input).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The holder callback is added on every resume and removed in surfaceDestroyed, so each
		// surface cycle reopens the camera through surfaceCreated.
		initCapture();
		beep.initBeepSound();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException e) {
			e.printStackTrace();
			// Without an open camera driver the screen cannot scan, so it closes.
			finish();
		}
		
		// If the surface returns while the option panel is shown, decoding stays off until back is
		// pressed.
		if(isInputVisible())
			startCapture();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Decoding stops before the driver closes, so the handler is not left using a closed
        // camera.
        stopCapture();
        CameraManager.get().closeDriver();
        if (holder != null) {
            holder.removeCallback(this);
        }
	}
	
	private void startCapture() {
		if (handler == null) {
            handler = new CaptureActivityHandler(this, this,null,"UTF8");
        }
	}
	
	private void stopCapture(){
		if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
	}
	
	private void restartCapture(){
		if (handler != null) {
			handler.restartPreviewAndDecode();
        }
	}
	
	private void initCapture() {
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Removes every space, not just the outer ones: " 69 01 " becomes "6901".
		String code = rawResult.getText().toString().trim().replace(" ", "");
		if(!TextUtils.isEmpty(code)){
			// A repeat scan of the code already in the field gives no beep or toast, so holding
			// the camera on one barcode stays quiet.
			if(!code.equals(getInputDeviceSn())){
		        beep.playBeepSoundAndVibrate();
		        inputDeviceSn.setText(code);
		        Toast.makeText(this, "扫描成功", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "扫描失败", Toast.LENGTH_LONG).show();
		}
        // Runs on every result, failures included, so the decoder keeps scanning.
        restartCapture();
	}
	
	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}
	
	@Override
	public void onError(int objID, int statusCode, String result) {
		// Dismisses the progress dialog shown by submit, whatever the call id.
		dismissDialog(15);
		LandaviaApplication.getInstance().handlerError(this, statusCode, result);
	}

	@Override
	public void onDao(int objID, JSONObject daoResult) {
		
	}

	@Override
	public void onComplete(int objID) {
		switch (objID) {
		case Network_Product:
			dismissDialog(15);
			// selectOptionNumber still holds the choice that was sent, so the toast names that
			// operation.
			Toast.makeText(this, computeOperateTypeName(computeOperateType(selectOptionNumber))+"成功!", Toast.LENGTH_SHORT).show();
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.first:
			selectOptionNumber = 0;
			break;
		case R.id.second:	
			selectOptionNumber = 1;
			break;
		}
	}
	/**
	 * Maps radio position and salesType to an operation code: with salesType 1, option 0 gives 2
	 * and option 1 gives 5; with salesType 0 they give 3 and 4; any other input gives 0.
	 */
	private int computeOperateType(int optionNumber) {
		int result = 0;
		if (optionNumber==0) {//进货或出售
			if (salesType==0) {//进货
				result = 3;
			}else if (salesType==1) {//出售
				result = 2;
			}
		}else if (optionNumber==1) {//退货或回收
			if (salesType==0) {//退货
				result = 4;
			}else if (salesType==1) {//回收
				result = 5;
			}
		}
		return result;
	}
	/**
	 * Codes outside 2 to 5, including 0, give an empty name.
	 */
	private String computeOperateTypeName(int operateType) {
		String result = "";
		switch (operateType) {
		case 2:
			result = "出售";
			break;
		case 3:
			result = "进货";
			break;
		case 4:
			result = "退货";
			break;
		case 5:
			result = "回收";
			break;
		}
		return result;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back in the option panel returns to input mode instead of leaving; other keys, and back
		// in input mode, take the default path.
		if (keyCode != KeyEvent.KEYCODE_BACK || isInputVisible()){
			flag = super.onKeyDown(keyCode, event);
		} else {
			handlerBack();
			flag = true;
		}
		return flag;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean flag;
		// Applies the same test as onKeyDown, on key release.
		if (keyCode != KeyEvent.KEYCODE_BACK || isInputVisible()){
			flag = super.onKeyUp(keyCode, event);
		} else {
			handlerBack();
			flag = true;
		}
		return flag;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Request_Code_Client:
			// Only a client picked from the list goes on to the sale; backing out sends nothing.
			if(resultCode == RESULT_OK && data != null){
				anotherUserID = data.getStringExtra("UserID");
				anotherUserCode = data.getStringExtra("UserCode" );
				submit();
			}
			break;
		}
	}
	/**
	 * Sends the code for the current option, productType, the field's serial and any client ids;
	 * the result arrives at onComplete or onError tagged with Network_Product.
	 */
	private void submit() {
		// The same dialog id is dismissed by onComplete and onError.
		showDialog(15);
		LandaviaApi.deviceOperate(computeOperateType(selectOptionNumber), productType, getInputDeviceSn(),
				anotherUserID, anotherUserCode, Network_Product, this);
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	private class Beep implements MediaPlayer.OnCompletionListener {
		private final float BEEP_VOLUME = 1.0f;
	    private final long VIBRATE_DURATION = 200L;

		private MediaPlayer mediaPlayer;
	    private boolean playBeep;
	    private boolean vibrate;

	    public void playBeepSoundAndVibrate() {
	        // Stays silent when initBeepSound turned sound off or failed to load the clip.
	        if (playBeep && mediaPlayer != null) {
	          mediaPlayer.start();
	        }
	        if (vibrate) {
	          ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
	        }
	    }
	    
		public void initBeepSound() {
			playBeep = true;
	        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
	        // Any ringer mode other than normal skips the sound, though vibration still runs.
	        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
	        	playBeep = false;
	        }
	        
	        // The player is built once and kept across resumes; later calls only refresh playBeep.
	        if (playBeep && mediaPlayer == null) {
	        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    		mediaPlayer = new MediaPlayer();
	    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    		mediaPlayer.setOnCompletionListener(this);
	    		AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.qq);
	    		try {
	    			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
					file.close();
	    			mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					mediaPlayer.prepare();
				} catch (IOException e) {
					// A failed load leaves no player, and playBeepSoundAndVibrate then skips the
					// sound.
					mediaPlayer = null;
				}
	        }
	        vibrate = true;
		}
		
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds the clip so the next start plays it from the beginning.
			mediaPlayer.seekTo(0);
		}
	}
}
