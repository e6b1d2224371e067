/*
 * Shows the signed-in user's QR code and lets the user share it to QQ or WeChat or save it to
 * external storage. onCreate builds the code URL from the user id, downloads the image and decodes
 * it into codeBitmap. A tap on the image opens SelectDialog only once that bitmap exists, and the
 * dialog's choice calls shareToQQ, wechatShare or saveImageToGallery, each of which reads
 * codeBitmap. shareToQQ saves the image first because the QQ request names the saved file through
 * the static imgFile. onActivityResult forwards results to the Tencent instance that shareToQQ
 * creates.
 */
package com.landavia.westerndoctorservice.info;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.User;
import com.landavia.westerndoctorservice.swipeView.ChoiceAdapter;
import com.landavia.westerndoctorservice.swipeView.ChoiceListView;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onChoiceSelectListener;
import com.landavia.westerndoctorservice.wxapi.AppConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述   我的二维码界面
 */
public class CodeActivity extends SwipeBackActivity implements View.OnClickListener {

   
    /**
     * Holds the decoded QR bitmap. It stays null until the download callback runs, and
     * saving and both share actions all read it.
     */
    private Bitmap codeBitmap;
    /**
     * Download address of the QR image, built in onCreate; shareToQQ also sends it as the share's
     * target URL.
     */
    private String urlCode;

    /**
     * Created only in shareToQQ, so onActivityResult forwards nothing before a QQ share has
     * started.
     */
    private  Tencent mTencent;
    private  String mAppid;
    /**
     * Set by saveImageToGallery only after a successful write; being static, it keeps the last
     * saved path across instances.
     */
    private  static String imgFile; //生成二维码的地址
    private IWXAPI wxApi;
    /**
     * Timestamp name of the last saved JPEG, also passed as the gallery title.
     */
    private static String fileName;
	private ImageView code_img;
	private ToolBar toolBar;
	/**
	 * Request id handed to getFileFromNetwork for the QR download.
	 */
	private final int Nework_User_Code=256;
	private SelectDialog dialog;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        // The WeChat API handle is created and registered here so that wechatShare can later call
        // sendReq on it.
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		toolBar=(ToolBar) findViewById(R.id.toolbar);
		toolBar.setBackListener(new onBackListener() {
			
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(CodeActivity.this);
			}
		});
		code_img=(ImageView) findViewById(R.id.code_img);
		code_img.setOnClickListener(this);
    	//获取二维码
		urlCode=LandaviaApi.API_INFO_CODE+"u="+User.getInstance().getId()+"&kid=1";
		// The QR image is fetched as a file tagged with request id 256. The callback decodes it
		// into codeBitmap and only then shows it.
		NetworkHttp.getFileFromNetwork(this, Nework_User_Code, 1, urlCode, true, new FileLoaderListener() {
			@Override
			public void onFileLoadComplete(int id, String filePath) {
				// decodeFile returns null when the file cannot be decoded, which leaves the image
				// empty and keeps taps on it ignored.
				codeBitmap = BitmapFactory.decodeFile(filePath);
				code_img.setImageBitmap(codeBitmap);
			}
		});
    }




	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.code_img:
			// The code can be shared or saved only once its image has been loaded.
			if (codeBitmap == null) {
				break;
			}
			// A new dialog is built on each tap, so its choice list starts fresh every time.
			dialog=new SelectDialog(this, true);
			dialog.showDialog();
			break;
		}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode,final Intent data)
    {
    	// Results reach the Tencent instance only when a QQ share has created it; before that
    	// there is nothing to pass them to.
    	if(null!=mTencent)
    	  mTencent.onActivityResult(requestCode, resultCode, data);
    }

    
    /**
     * 保存文件到SD卡并刷新图库
     * 
     * @param context
     * @param bmp
     * @return false when the file could not be written; nothing is then added to the gallery
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp) {
	    // Writes into a "sununionagency" folder at the root of external storage; the mkdir result
	    // is not checked, so a failure surfaces as FileNotFoundException below and the method
	    // returns false.
	    File appDir = new File(Environment.getExternalStorageDirectory(), "sununionagency");
	    if (!appDir.exists()) {
		appDir.mkdir();
	    }
	    // 拿当前时间命名，免得同名覆盖
	    fileName = System.currentTimeMillis() + ".jpg";
	    // Example: a save at millisecond 12345 writes 12345.jpg, so a new save does not overwrite
	    // an earlier one.
	    File file = new File(appDir, fileName);
	    try {
		FileOutputStream fos = new FileOutputStream(file);
		// JPEG at quality 100 is written through fos, which is closed before the gallery step
		// reads the file.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
		return false;
	    } catch (IOException e) {
		e.printStackTrace();
		return false;
	    }
	    try {
		// A failed gallery insert only prints its trace; the file is already on disk, so the
		// method still returns true.
		MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
	    }
	    // Set only after the write succeeded, so shareToQQ reads the path of the file just saved.
	    imgFile=file.getAbsolutePath();

	    // 最后通知图库更新
	    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	    return true;
	}
  
        /**
     * 获取图库扫描路径
     */
    private static String getSavePath() {
		// Returns a "landavia" folder under external storage with a trailing slash, not the folder
		// that saveImageToGallery writes to.
		return Environment.getExternalStorageDirectory().toString() + "/landavia/";
    }
    
    /**
	 * 分享至QQ
	 */
	private void shareToQQ(){
		// Saves first so imgFile names a file on disk to pass as imageLocalUrl. codeBitmap must
		// already be loaded.
		saveImageToGallery(CodeActivity.this, codeBitmap);
		// A fresh Tencent instance is made for each share, and onActivityResult then forwards
		// results to it.
		mAppid =AppConstants.APP_ID;
		mTencent = Tencent.createInstance(mAppid, this);
        final Bundle params = new Bundle();
        params.putString("title", "我的二维码");
        // Reads the static path set by the save above; a failed save leaves the previous value in
        // place.
        params.putString("imageLocalUrl", CodeActivity.imgFile);
        params.putString("targetUrl", urlCode);
        params.putInt("req_type", 1);
        doshareToQQ(params);
        
	}
	private void  doshareToQQ(final Bundle params){
		// The share call runs on a new worker thread, and its listener's callbacks do nothing with
		// the outcome.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mTencent.shareToQQ(CodeActivity.this, params,new IUiListener() {
							
							@Override
							public void onCancel() {
								//分享取消回调
								
							}
							
							@Override
							public void onComplete(Object response) {
								//分享完成回调
								response.toString();
							}
							
							@Override
							public void onError(UiError e) {
								//分享失败回调
								String errorMessage=e.errorMessage;
								
							}
						});
			}
		}).start();
        
	}

	/**
	 * 微信图片分享
	 * 
	 * @param flag
	 */
	private void wechatShare(int flag) {
		//初始化一个WXImageObject对象
		WXImageObject imgObj = new WXImageObject(codeBitmap);
		
		//初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		// The full bitmap travels as the message's image object; no thumbnail is set.
		msg.mediaObject = imgObj;
		
		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img"); //transaction字段用于唯一标识一个请求
		// The transaction ends up as the current time in milliseconds, which tells requests apart.
		req.transaction=String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// flag 0 sends to a chat (WXSceneSession) and any other value posts to Moments
		// (WXSceneTimeline); the dialog always passes 0.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		//调用api接口发送数据到微信
		wxApi.sendReq(req);
	}


	/**
	 * @return 返回用于唯一标识请求的transaction字段
	 */
	private String buildTransaction(final String type) {
		// Example: type "img" at millisecond 500 gives "img500"; a null type gives "500".
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
    
	/**
	 * Supplies the three choices and handles the pick; the order in which the items are added
	 * fixes the index that each case in onChangeSelection handles.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {

		private ChoiceListView choiceListView;
		private List<String> selectData;

		public SelectDialog(Context context, boolean isCam) {
			selectData = new ArrayList<String>();

			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);

			selectData.add("分享到QQ");
			selectData.add("分享到微信");
			selectData.add("保存到手机");

		}

		/**
		 * Closes the list and then acts on the position: 0 shares to QQ, 1 shares to a WeChat
		 * chat, 2 saves and shows a toast for the boolean result.
		 */
		public void onChangeSelection(int index) {
			choiceListView.dismissDialog();
			switch (index) {
			case 0:
				shareToQQ();
				break;
			case 1:
				wechatShare(0);
				break;
			case 2:
				if (CodeActivity.saveImageToGallery(CodeActivity.this, codeBitmap)) {
					Toast.makeText(CodeActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CodeActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		public void showDialog() {
			// Passes this object as both the item source and the selection callback.
			choiceListView.showDialog("请选择", 0, this, this);
		}

		@Override
		public int getCount() {
			return selectData.size();
		}

		@Override
		public String getItem(int position) {
			return selectData.get(position);
		}
	}
}
