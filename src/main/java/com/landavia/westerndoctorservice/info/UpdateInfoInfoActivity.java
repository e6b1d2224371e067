/*
 * Shows and edits a doctor's profile: init binds the views, starts downloads of the certificate,
 * avatar and code images, and posts message 1 so that handler fills the text rows from the shared
 * User model. Most row taps in onClick start an editor activity for a result, pick a local image
 * through Icon, or open a SelectDialog. Which list the dialog shows depends on one of four flags
 * (isCheckClinical, isCheckOrder, isCheckhospital, codeID), which must be set before the dialog is
 * built. Pick lists are fetched on first use: onDao stores the parsed list and onComplete then
 * opens the dialog. Edits that come back through onActivityResult reload the user info, and the
 * code image can be shared to QQ or WeChat or saved to external storage.
 */
package com.landavia.westerndoctorservice.info;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.FileLoaderListener;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.client.SelectDoctorActivity;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.login.WebviewActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.model.Clinical;
import com.landavia.westerndoctorservice.model.Department;
import com.landavia.westerndoctorservice.model.Hospital;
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

import org.json.JSONObject;

/**
 * Profile settings screen. Free-text rows open UpdateUserInfoActivity, the hospital row opens
 * SelectDoctorActivity, and the other rows open a SelectDialog list. Picks are sent with
 * LandaviaApi.getUpdateInfo using type "5" for department, "6" for clinical title, "7" for
 * bookable and "8" for hospital.
 */
public class UpdateInfoInfoActivity extends SwipeBackActivity implements
		onBackListener, DatePickerDialog.OnDateSetListener, Icon.onLoadLocalImageListener,NetworkListener,View.OnClickListener,DialogInterface.OnShowListener,DialogInterface.OnDismissListener{
	
	/**
	 * Picks a local image for the avatar or the certificate. onActivityResult passes request codes
	 * 65280 to 65282 to it, and init registers this activity as its listener, whose updateBitmap
	 * receives the chosen file.
	 */
	private Icon myIcon;
	private ToolBar bar;
	private ImageView Filedata,qualification_icon;
	private TextView name_messageText,worker_messageText,hospital_messageText,category_messageText;
	private TextView mobile_messageText,city_messageText,good_at_messageText,IntroductionText,certificate_messageText;
	private TextView name_update_Text,referce_text;
	private ImageView code_img;

	/**
	 * Id returned by SelectDoctorActivity, sent as the value of the type "8" update.
	 */
	private String hospital_id;

	/**
	 * Request code for SelectDoctorActivity; onActivityResult reads the hospital extras under it.
	 */
	private static final int SELECT_DOCTOR = 0x200;
	public static final int Dialog_Selection_Id = 0;
	/**
	 * Request id for getUserInfo, matched in onDao, onComplete and onError; its reply replaces the
	 * whole cached user model.
	 */
	private final int Nework_User_Info = 1;

	/**
	 * Request id passed with every getUpdateInfo call. onDao has no case for it, so for an update
	 * reply onComplete only removes dialog 15.
	 */
	private static final int UPDATA = 0x00000408;
	/**
	 * Result codes for the editor screens; each row sends its own code, for example the
	 * introduction row sends UPDATE_FLAG3, and each code reloads the user info when isChange is
	 * set.
	 */
	private final int UPDATE_FLAG1 = 0x00000401;
	private final int UPDATE_FLAG2 = 0x00000402;
	private final int UPDATE_FLAG3 = 0x00000403;
	private final int UPDATE_FLAG4 = 0x00000404;
	
	/**
	 * Request ids for the three pick lists: onDao fills the matching list field and onComplete
	 * opens its dialog.
	 */
	private static final int DEPARTMENTLIST =0x00000405;;
	private static final int CLINICALLIST = 0x00000406;
	private static final int HOSPITALLIST = 0x00000407;

	/**
	 * Cached pick lists, null until their first fetch; once set, a tap opens the dialog without a
	 * new request.
	 */
	private List<Clinical> clinicaltypes=null;
	private List<Department> departmentType=null;
	private List<Hospital>hospitalType=null;
	/**
	 * Created on the thread that constructs the activity, so a posted message 1 updates the views
	 * on that thread. Message 1 copies every profile field from User into its row; any other code
	 * is ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
			    name_messageText.setText(User.getInstance().getUserInfoModel().getUserName());
			    worker_messageText.setText(User.getInstance().getUserInfoModel().getClinical());
			    hospital_messageText.setText(User.getInstance().getUserInfoModel().getHospital());
			    category_messageText.setText(User.getInstance().getUserInfoModel().getDept());
			    mobile_messageText.setText(User.getInstance().getUserInfoModel().getClinical());
			    city_messageText.setText(User.getInstance().getUserInfoModel().getCity());
			    name_update_Text.setText(User.getInstance().getUserInfoModel().getUserName());
			    good_at_messageText.setText(User.getInstance().getUserInfoModel().getGoodAtField());
				IntroductionText.setText(User.getInstance().getUserInfoModel().getIntroduction());
				referce_text.setText(User.getInstance().getUserInfoModel().getReferce());
				// The order dialog lists 否 at index 0 and 是 at index 1, and the pick stores that
				// index, so a stored "1" shows 是 and anything else shows 否. equals is called on
				// the value, so it must be non-null here.
				if (User.getInstance().getUserInfoModel().getIs_order().equals("1")) {
					certificate_messageText.setText("是");
				} else {
					certificate_messageText.setText("否");
				}
				break;
			}
		}
	
	};

	/**
	 * These flags choose the list a SelectDialog shows. The constructor, showDialog and
	 * onChangeSelection each read them, so a flag must stay set from the tap until the pick. With
	 * none set the dialog shows departments.
	 */
	private boolean isCheckClinical=false;
	private boolean isCheckOrder=false;
	private boolean isCheckhospital=false;
	private boolean codeID=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_setting);
		instance = this;
		// wxApi is registered here because wechatShare sends only through it; instance is a static
		// reference to this activity.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");
		shareDialog = new Dialog(this);
		init();
	
	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages keeps a pending message 1 from writing to views after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);// 清空回调，防止内存泄露
		super.onDestroy();
	}

	
	/**
	 * Must run after setContentView, since every findViewById here reads the personal_setting
	 * layout.
	 */
	public void init() {
		myIcon = new Icon(this);
		myIcon.setListener(this);
		bar = (ToolBar)this.findViewById(R.id.info_bar);
		bar.setBackListener(this);
		qualification_icon=(ImageView)this.findViewById(R.id.qualification_icon);
		Filedata = (ImageView) this.findViewById(R.id.Filedata);
		name_messageText=(TextView)this.findViewById(R.id.name_message);
		worker_messageText=(TextView)this.findViewById(R.id.worker_message);
		hospital_messageText=(TextView)this.findViewById(R.id.hospital_message);
		category_messageText=(TextView)this.findViewById(R.id.category_message);
		mobile_messageText=(TextView)this.findViewById(R.id.mobile_message);
		city_messageText=(TextView)this.findViewById(R.id.city_message);
		certificate_messageText=(TextView)this.findViewById(R.id.certificate_message);
		good_at_messageText=(TextView)this.findViewById(R.id.good_at_message);
		IntroductionText=(TextView)this.findViewById(R.id.Introduction_message);
		name_update_Text=(TextView)this.findViewById(R.id.name_update_text);
		referce_text = (TextView)this.findViewById(R.id.referce_text);
		code_img=(ImageView)this.findViewById(R.id.code_img);
	
		// Both the row containers and the value texts route to onClick; a text with no case of its
		// own, such as name_messageText, falls to default and does nothing.
		code_img.setOnClickListener(this);
		findViewById(R.id.mobile_layout_info).setOnClickListener(this);
		findViewById(R.id.city_layout_info).setOnClickListener(this);
		findViewById(R.id.good_layout_info).setOnClickListener(this);
		findViewById(R.id.introduction_layout_info).setOnClickListener(this);
		findViewById(R.id.worker_code).setOnClickListener(this);
        findViewById(R.id.user_name_update).setOnClickListener(this);
        findViewById(R.id.de_layout_info).setOnClickListener(this);
        findViewById(R.id.hospital_layout_info).setOnClickListener(this);
        findViewById(R.id.statistics_update).setOnClickListener(this);
        findViewById(R.id.code_layout_info).setOnClickListener(this);
        name_messageText.setOnClickListener(this);
        worker_messageText.setOnClickListener(this);
        category_messageText.setOnClickListener(this);
        mobile_messageText.setOnClickListener(this);
        city_messageText.setOnClickListener(this);
        certificate_messageText.setOnClickListener(this);
        good_at_messageText.setOnClickListener(this);
        IntroductionText.setOnClickListener(this);
        Filedata.setOnClickListener(this);
        qualification_icon.setOnClickListener(this);
        
        //从网络获取资质图片和头像数据
        if(User.getInstance().getUserInfoModel().getCertifi()!=null){
 
      	 // The certificate is downloaded to a local file and decoded in the callback; if
      	 // decodeFile fails it returns null and the view is cleared.
      	 NetworkHttp.getFileFromNetwork(this, 1, 1, User.getInstance().getUserInfoModel().getCertifi(),true,
      	 new FileLoaderListener(){

			@Override
			public void onFileLoadComplete(int id, String filePath) {
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);  
         	 qualification_icon.setImageBitmap(bitmap);

			}
      	 });
        }else{
      	  Filedata.setImageResource(R.drawable.icon_user_def); 
        }
        // Same download path for the avatar; a null avatar URL shows the default user icon
        // instead.
        if(User.getInstance().getUserInfoModel().getAvatar()!=null){
    
         	 NetworkHttp.getFileFromNetwork(this, 1, 1, User.getInstance().getUserInfoModel().getAvatar(),true,
         	 new FileLoaderListener(){

				@Override
				public void onFileLoadComplete(int id, String filePath) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);  
            	 Filedata.setImageBitmap(bitmap);

				}
         	 });
        }else{
        	  Filedata.setImageResource(R.drawable.icon_user_def); 
          }
     	
        // The code URL carries the user id, for example id 42 gives API_INFO_CODE + "u=42&kid=1".
        // It is kept in urlCode because shareToQQ sends it as the target URL.
        urlCode=LandaviaApi.API_INFO_CODE+"u="+User.getInstance().getId()+"&kid=1";
        System.out.println(urlCode+"-----------");
     	NetworkHttp.getFileFromNetwork(this, 1, 1, urlCode,true,
      	 new FileLoaderListener(){

			@Override
			public void onFileLoadComplete(int id, String filePath) {
		       	 // codeBitmap holds the decoded code image, which is null until this download
		       	 // finishes or if decoding fails. Saving and both share paths read it.
		       	 codeBitmap = BitmapFactory.decodeFile(filePath);  
	            	 code_img.setImageBitmap(codeBitmap);

			}
      	 });
     	// Fills the rows at once from the cached model, without waiting for any download or reply.
     	handler.sendEmptyMessage(1);
      
	}

	@Override
	public void onClick(View v) {
       // Built up front for the free-text editor rows; the hospital case replaces it with its own
       // intent.
       Intent intent = new Intent(this, UpdateUserInfoActivity.class);
       // A pick list closed without a choice keeps its flag, so each tap starts with none set.
       isCheckClinical = isCheckOrder = isCheckhospital = codeID = false;
		switch (v.getId()) {
		case R.id.code_img:     
			// The code can be shared or saved only once its image has been loaded.
			if (codeBitmap == null) {
				break;
			}
			// codeID must be set before the constructor so it builds the QQ, WeChat and save
			// entries.
			codeID=true;
			dialog =new SelectDialog(this);
			dialog.showDialog();
		    break;
		
		case R.id.Filedata:
			LandaviaApplication.getInstance().isChange = false;
			flag = 0;
			myIcon.openLocalImage();
			break;
		case R.id.qualification_icon:
			flag = 1;
			myIcon.openLocalImage();
			break;
		case R.id.code_layout_info://登入二维码
	       Intent code=new Intent(this,CodeActivity.class); 
	       LandaviaApplication.getInstance().startActivity(this, code);
			break;
		case R.id.user_name_update://姓名修改
			// isChange is cleared before launching, so onActivityResult reloads only if the editor
			// sets it again.
			LandaviaApplication.getInstance().isChange = false;
			// Each editor gets a type code, a title and the current value; the name editor uses
			// type "4" and returns under UPDATE_FLAG4.
			intent.putExtra("type", "4");
			intent.putExtra("title", "姓名修改");
			intent.putExtra("value", this.name_messageText.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,UPDATE_FLAG4);
			break;
		case R.id.hospital_layout_info://医院
			LandaviaApplication.getInstance().isChange = false;
		    intent =new Intent(this,SelectDoctorActivity.class);
			LandaviaApplication.getInstance().startActivityForResult(this, intent, SELECT_DOCTOR);
			break;
		case R.id.de_layout_info://科室
			LandaviaApplication.getInstance().isChange = false;
			// No flag is set here, so SelectDialog falls to its department branch. On the first
			// tap dialog 15 is shown, and the list dialog opens later from onComplete once
			// departmentType is set.
			if(departmentType!=null){
				dialog=new SelectDialog(this);
				dialog.showDialog();
			}else{
			showDialog(15);
			LandaviaApi.departmentList(DEPARTMENTLIST, this);
			}

			break;
		case R.id.mobile_layout_info://职务

			LandaviaApplication.getInstance().isChange = false;
			// Set before the cache check, because on a first fetch the dialog is built later in
			// onComplete and reads the flag there.
			isCheckClinical=true;
			if(clinicaltypes!=null){
			dialog=new SelectDialog(this);
			dialog.showDialog();
			}else{
			showDialog(15);	
			LandaviaApi.clinicalList(CLINICALLIST, this);
			}

			break;
		case R.id.worker_code://是否可以预约
			LandaviaApplication.getInstance().isChange = false;
			// The yes/no list is fixed, so this row never needs a fetch.
			isCheckOrder=true;
			dialog=new SelectDialog(this);
			dialog.showDialog();

			break;
		case R.id.statistics_update:
			Intent ug=new Intent(this,WebviewActivity.class);
			ug.putExtra("title", "统计");
			// The statistics page gets the user id and token as query parameters.
			ug.putExtra("url", LandaviaApi.SCOUNTER+"userID="+User.getInstance().getId()+"&token="+User.getInstance().getToken());
			LandaviaApplication.getInstance().startActivity(this, ug);
			break;
		case R.id.good_layout_info:
			intent.putExtra("type", "2");
			intent.putExtra("title", "擅长主治");
			intent.putExtra("value", good_at_messageText.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,UPDATE_FLAG2);	
			break;
		case R.id.introduction_layout_info:
			LandaviaApplication.getInstance().isChange = false;
			intent.putExtra("type", "3");
			intent.putExtra("title", "个人简介");
			intent.putExtra("value", IntroductionText.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,intent,UPDATE_FLAG3);
			break;
		default:
			break;
		}
	}

	//网络请求回调
	@Override
	public void onError(int id, int code, String msg) {
		// Dialog 15 is removed here only for the user-info request.
		if (id == Nework_User_Info) {
			removeDialog(15);
		}
	}

	@Override
	public void onDao(int id, JSONObject data) {
		// Parses each reply into the model or list that its request id names; views are changed
		// only later, in onComplete.
		switch(id){
		case Nework_User_Info:
			User.getInstance().setUserInfoModel(JsonToModel.getUserInfo(data));
			break;
		case DEPARTMENTLIST:
			departmentType = JsonToModel.getDepartmentList(data);
			break;
		case CLINICALLIST:
			clinicaltypes = JsonToModel.getClinicalList(data);
			break;
		case HOSPITALLIST:
		    hospitalType = JsonToModel.getHospitalList(data);
		    break;
		}
	} 

	@Override
	public void onComplete(int id) {
		// Dialog 15 is removed for every id, UPDATA included, before the per-id work.
		removeDialog(15);
		switch(id){
		case Nework_User_Info:	 
	  	 // Message 1 redraws all rows from the model that onDao just replaced.
	  	 handler.sendEmptyMessage(1);
		  break;
		case DEPARTMENTLIST:
			// If onDao left the list null, no dialog opens and the tap has no visible result.
			if (departmentType != null) {
				dialog=new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		case CLINICALLIST:
			if(clinicaltypes!=null){
				dialog=new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		case HOSPITALLIST:
			if (hospitalType != null) {
				dialog=new SelectDialog(this);
				dialog.showDialog();
			}
			break;
		}
	}

	//时间选择回调
	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		setResult(RESULT_OK);
	}

	@Override
	public void onToolbarBackClick() {
		LandaviaApplication.getInstance().finishActivity(this);
	}

	/**
	 * Set in onClick before openLocalImage: 0 sends the picked image to the avatar, any other
	 * value to the certificate.
	 */
	int flag=0;
	@Override
	public void updateBitmap(Bitmap bitmap, String filePath) {
		if (flag == 0) {
		// The picked file is decoded again and passed to toRoundCorner with its larger side, 300
		// for a 200 x 300 image; headIcon must be non-null.
		Bitmap headIcon = BitmapFactory.decodeFile(filePath);
		Filedata.setImageBitmap(BitmapUtils.toRoundCorner(headIcon, Math.max(headIcon.getHeight(), headIcon.getWidth())));
			// Upload replies are ignored, so the screen keeps the local image whatever the server
			// returns.
			LandaviaApi.UpdateAvatar(filePath, 1,new NetworkListener() {
				@Override
				public void onError(int id, int code, String msg) {
				}
				@Override
				public void onDao(int id, JSONObject data) {
				}
				@Override
				public void onComplete(int id) {
				}
			});
		}else{
			// The certificate upload reply is not read, so the row text changes before the upload
			// ends.
			certificate_messageText.setText("已选择");
			LandaviaApi.updateDoctorWorkCode(filePath, 1, new NetworkListener(){
				@Override
				public void onError(int id, int code, String msg) {
					
				}

				@Override
				public void onDao(int id, JSONObject data) {
			
				}

				@Override
				public void onComplete(int id) {
				
				}
				
			});
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
       // Once shareToQQ has created mTencent, every result passes through it before the
       // request-code switch.
       if(mTencent!=null){
    	  mTencent.onActivityResult(requestCode, resultCode, data);
       }
		switch (requestCode) {

		case SELECT_DOCTOR:
			// 未选择医院直接返回时没有数据
			if (data == null) {
				break;
			}
 			// The chosen name is shown and stored in the model at once, before the type "8" update
 			// reply arrives.
 			String hospital_name = data.getStringExtra("hospital_name");
 			 hospital_id = data.getStringExtra("hospital_id");
			hospital_messageText.setText(hospital_name);
			User.getInstance().getUserInfoModel().setHospital(hospital_name);
			LandaviaApi.getUpdateInfo("8", hospital_id, this,UPDATA);
			break;
		case UPDATE_FLAG1:
			// Reload only when the editor set isChange; dialog 15 stays up until the user-info
			// reply reaches onComplete or onError.
			if (LandaviaApplication.getInstance().isChange) {
				showDialog(15);
				// The reply is stored in onDao, and onComplete then posts message 1 to refresh
				// every field.
				LandaviaApi.getUserInfo(Nework_User_Info,UpdateInfoInfoActivity.this);
			}
			break;
		case UPDATE_FLAG2:
			if (LandaviaApplication.getInstance().isChange) {
				showDialog(15);
				LandaviaApi.getUserInfo(Nework_User_Info,UpdateInfoInfoActivity.this);
			}
			break;
		case UPDATE_FLAG3:  
			if (LandaviaApplication.getInstance().isChange) {
				showDialog(15);			
				LandaviaApi.getUserInfo(Nework_User_Info,UpdateInfoInfoActivity.this);
			}
			break;
		case UPDATE_FLAG4:
			if (LandaviaApplication.getInstance().isChange) {
				showDialog(15);
				LandaviaApi.getUserInfo(Nework_User_Info, UpdateInfoInfoActivity.this);
			}
			break;

		// These codes are passed to Icon, which init gave this activity as its listener.
		case 65280:
		case 65281:
		case 65282:
			myIcon.result(requestCode, data);
			break;
		}
	}


	private boolean isInitComplete = false;
	
	private void setInitCompleteDisable() {
		isInitComplete = false;
	}
	private void setInitCompleteEnable() {
		isInitComplete = true;
	}
	@Override
	public void onShow(DialogInterface dialog) {

		setInitCompleteDisable();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	
		setInitCompleteEnable();
	}

	/**
	 * Entries are fixed in the constructor, while showDialog and onChangeSelection read the flags
	 * again, so the flags must not change while a dialog is open.
	 */
	private class SelectDialog implements ChoiceAdapter, onChoiceSelectListener {
		
		private ChoiceListView choiceListView;
		
		/**
		 * Labels in list order; position i matches index i of the source list, which
		 * onChangeSelection uses to look up the id to send.
		 */
		private List<String> selectData = new ArrayList<String>();

		public SelectDialog(Context context) {
			choiceListView = new ChoiceListView(context);
			choiceListView.setDisplayOKImageEnable(false);
			// Flags are checked in the order clinical, order, hospital, code; with none set the
			// department list is used and must already be non-null.
			if (isCheckClinical) {
			for (Clinical item : clinicaltypes) {
				selectData.add(item.getTitle_name());
			}
			} else if(isCheckOrder){
				selectData.add("否");
				selectData.add("是");
			}else if(isCheckhospital){
				for (Hospital item : hospitalType) {
					selectData.add(item.getTitle_name());
				}
			}else if(codeID){
				selectData.add("分享到QQ");
				selectData.add("分享到微信");
				selectData.add("保存到手机");
			}
			else {
				
				for (Department item : departmentType) {
					selectData.add(item.getTitle_name());
				}
			}

		}

		@Override
		public void onChangeSelection(int selection) {

			// The list closes before the pick is applied.
			choiceListView.dismissDialog();
			if (isCheckClinical) {
				// Inside this branch the flag is true, so this always clears it. The flags are
				// cleared here, once an item is picked, and at every row tap in onClick.
				isCheckClinical=isCheckClinical?false:true;
				// The chosen title is written to both the worker and mobile rows and to the model.
				mobile_messageText.setText(getItem(selection));
				User.getInstance().getUserInfoModel().setCertificate(getItem(selection));
				worker_messageText.setText(getItem(selection));
				User.getInstance().getUserInfoModel().setCertificate(getItem(selection));
				// The updates pass UPDATA as their request id, which onDao and onComplete do not read
				// as a list.
				LandaviaApi.getUpdateInfo("6", clinicaltypes.get(selection).getId(), UpdateInfoInfoActivity.this,UPDATA);
			} else if(isCheckhospital){
				isCheckhospital=isCheckhospital?false:true;
				hospital_messageText.setText(getItem(selection));
				User.getInstance().getUserInfoModel().setHospital(getItem(selection));
				LandaviaApi.getUpdateInfo("8", hospitalType.get(selection).getId(), UpdateInfoInfoActivity.this,UPDATA);
			}else if(isCheckOrder){
				isCheckOrder=isCheckOrder?false:true;
				//是否预约检查
				certificate_messageText.setText(getItem(selection));
				// The index is the stored value: 0 for 否 and 1 for 是, which the "1" check in
				// handler reads back.
				User.getInstance().getUserInfoModel().setIs_order(selection+"");
				//修改预约
				LandaviaApi.getUpdateInfo("7", selection+"", UpdateInfoInfoActivity.this,UPDATA);
			}
			else if(codeID){
				codeID=codeID?false:true;
				// Indices follow the constructor entries: 0 shares to QQ, 1 to WeChat, 2 saves to
				// the phone.
				switch (selection) {
				case 0:
					shareToQQ();
					break;
				case 1:
					// 0 selects the chat session scene in wechatShare rather than the timeline.
					wechatShare(0);
					
					break;
				case 2:
					// Saving runs on the UI thread, and its result is reported only through the
					// toast.
					if (saveImageToGallery(UpdateInfoInfoActivity.this, codeBitmap)) {
						Toast.makeText(UpdateInfoInfoActivity.this, "保存图片成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(UpdateInfoInfoActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
				}
			}else{
				// Department is the fallback branch, so it has no flag to clear.
				User.getInstance().getUserInfoModel().setDept(getItem(selection));
				LandaviaApi.getUpdateInfo("5", departmentType.get(selection).getId(), UpdateInfoInfoActivity.this,UPDATA);
				category_messageText.setText(getItem(selection));
			}
		}

		/**
		 * Titles follow the same flag order as the constructor, so the title always matches the
		 * entries.
		 */
		public void showDialog() {
			if (isCheckClinical) {

				choiceListView.showDialog("选择职称", 0, this, this);
			} 
			 else if(isCheckOrder){
				  
				choiceListView.showDialog("是否可预约", 0, this, this);	  
			}
			else if(isCheckhospital){
				choiceListView.showDialog("选择医院", 0, this, this);
			}else if(codeID){
				choiceListView.showDialog("请选择", 0, this, this);
			}
			else{
			
				choiceListView.showDialog("选择科室", 0, this, this);
			}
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

	private SelectDialog dialog=null;
	
	//获得图片资源
	public static UpdateInfoInfoActivity instance;
	private Bitmap codeBitmap;
	/**
	 * Writes a JPEG at quality 100 to the app folder on external storage, named by the current
	 * millisecond, for example <millis>.jpg. mkdir creates only that one level. A file that cannot
	 * be written is printed and false returned, with no MediaStore insert.
	 */
	public static  boolean saveImageToGallery(Context context, Bitmap bmp) {
		// 首先保存图片
		File appDir = new File(Environment.getExternalStorageDirectory(),
				"sununionwesterndoctorservice");
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		// fileName and imgFile are static and overwritten by every save; shareToQQ reads imgFile
		// right after its own save.
		fileName = System.currentTimeMillis() + ".jpg";
		
		File file = new File(appDir, fileName);
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// bmp must be non-null; the code_img tap checks codeBitmap before the save entry can
			// be picked.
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
		// A failed MediaStore insert is only printed; the file is already written, so true is
		// still returned.
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					file.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		imgFile = file.getAbsolutePath();
		// 最后通知图库更新
		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return true;
	}
	private static String getSavePath() {
		return Environment.getExternalStorageDirectory().toString()+"/landavia/";
	}
	
	//分享到qq
	private Tencent mTencent;
	private String mAppid;
	private static String imgFile;
	private static String fileName;
private String urlCode;
private Dialog shareDialog;


	/**
	 * The image is saved first because the QQ share takes a local path, imgFile, rather than the
	 * bitmap; urlCode goes as the target URL.
	 */
	private void shareToQQ(){
		saveImageToGallery(this, codeBitmap);
		mAppid = AppConstants.APP_ID;
		mTencent = Tencent.createInstance(mAppid, this);
        
        final Bundle params = new Bundle();
        params.putString("title","我的二维码");
        params.putString("imageLocalUrl", imgFile);
        params.putString("targetUrl", urlCode);
        params.putInt("req_type", 1);
        doshareToQQ(params);
		
	}
	private void doshareToQQ(final Bundle params) {
		// The share call runs on a new thread; the listener keeps its error text and response in
		// locals only.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mTencent.shareToQQ(UpdateInfoInfoActivity.this,params, new IUiListener() {
					
					@Override
					public void onError(UiError e) {
						String errorMessage=e.errorMessage;
					}
					
					@Override
					public void onComplete(Object response) {
 						String result = response.toString();
					}
					
					@Override
					public void onCancel() {
					}
				});
			}
		}).start();
	}

    private IWXAPI wxApi;

    /**
     * 分享图片到微信
     *
     * @param flag(0:分享到微信好友，1：分享到微信朋友圈)
     */
    private void wechatShare(int flag) {
        // Wraps codeBitmap, which the code_img tap has already checked is non-null.
        WXImageObject imgObj = new WXImageObject(codeBitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        // The transaction id ends up as the current millisecond, replacing the value
        // buildTransaction set just before.
        req.transaction=String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // flag 0 sends to a chat session; any other value posts to the timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Appends the millisecond time to type, so "img" at time 12345 gives "img12345"; a null
        // type gives the time alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
