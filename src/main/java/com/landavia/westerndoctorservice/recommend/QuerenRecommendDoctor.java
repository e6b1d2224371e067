/*
 * Lets the user fill in a doctor's name, phone, hospital, department and grade, then submits them
 * as a recommendation and can upload an avatar as well. Tapping a text row opens
 * UpdateInfomationAcitivity for a result, and onActivityResult writes the returned "value" into
 * the matching TextView. The grade comes from a single-choice dialog, and the avatar comes through
 * the Icon helper, which calls updateBitmap with the image and its path. Submitting checks the
 * fields and sends request 1; onDao keeps the returned id in Uid, and onComplete then either
 * starts the avatar upload (request 2) or closes the screen.
 */
package com.landavia.westerndoctorservice.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.ImageLoaderListener;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.BitmapUtils;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.client.Icon;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
* @Description: 确认推荐医生
*/
public class QuerenRecommendDoctor  extends SwipeBackActivity implements
			  onBackListener,DatePickerDialog.OnDateSetListener,Icon.onLoadLocalImageListener,
			NetworkListener, View.OnClickListener,ImageLoaderListener,DialogInterface.OnShowListener,DialogInterface.OnDismissListener{

    /**
     * Request codes given to startActivityForResult in onClick and matched again in
     * onActivityResult, so each edited value goes back to its own row.
     */
    private static final int STEP2 = 2222;//name
    private static final int STEP3 = 3333; //phone
    private static final int STEP5= 5;//hospital
    private static final int STEP6= 6; //dept
    private static final int STEP7= 7; //hospitalLevel
	//data
  	public String name;
  	public String phone;
  	public String hospital;
  	public String dept;
  	public String hospitalLevel;
  	public String permitData;
  	/**
  	 * Local path of the chosen avatar, set in updateBitmap; onComplete uploads the image only when
  	 * this is non-empty.
  	 */
  	public String avatarData1;
  	public String goodAtField;
  	public String city;
  	
  	private TextView Name;
  	private TextView Phone;
  	private TextView Hospital;
  	private TextView Dept;
  	private TextView HospitalLevel;//医师级别
  	
	private ImageView AvatarData;//头像
  	
  	/**
  	 * Id returned by the recommend request, read from the "id" key in onDao and needed by the
  	 * avatar upload.
  	 */
  	public String Uid;
	private Icon myIcon;
	
	/**
	 * Request ids passed to LandaviaApi; they come back in onDao, onComplete and onError to tell
	 * the two requests apart.
	 */
	private final int Nework_User_Info=1;
    private final int Nework_User_Icon=2;
    private final int Nework_Logout=3;
    /**
     * Set to 0 before the image picker opens, and updateBitmap only applies a picked image while
     * it is 0.
     */
    int flag = 0; //0表示是头像  其他
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.recommended_by_doctors);   
       setEdgeLeft();
       initView();
    }


    private void initView(){
    	
    	AvatarData=(ImageView)findViewById(R.id.AvatarData_by_doctor);
    	AvatarData.setOnClickListener(this);
    	Name=(TextView)findViewById(R.id.Name_by_tuijain_doctor);
    	Phone=(TextView)findViewById(R.id.Phone_by_tuijain_doctor);
    	Hospital=(TextView)findViewById(R.id.Hospital_by_tuijain_doctor);
    	Dept=(TextView)findViewById(R.id.Dept_by_tuijain_doctor);
    	HospitalLevel=(TextView)findViewById(R.id.HospitalLevel_by_tuijain_doctor);

    	
    	// The helper gets this activity, and its listener is this class, so picked images come
    	// back through updateBitmap.
    	myIcon=new Icon(this);
    	myIcon.setListener(this);
    	

    	
    	findViewById(R.id.queren_doctors_by_doctor).setOnClickListener(this);
    	findViewById(R.id.Name_layout_by_doctor).setOnClickListener(this);
    	findViewById(R.id.Phone_layout_by_doctor).setOnClickListener(this);
    	findViewById(R.id.Hospital_layout_by_doctor).setOnClickListener(this);
    	findViewById(R.id.Dept_layout_by_doctor).setOnClickListener(this);
    	findViewById(R.id.hospitalLevel_layout_bydoctor).setOnClickListener(this);
    	findViewById(R.id.back_by_doctor).setOnClickListener(this);
    }
    @Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
	

	}

	@Override
	public void onShow(DialogInterface dialog) {


	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		
	}

	@Override
	public void onImageLoadComplete(int loadId, Bitmap bitmap, String url) {
		/// the image  bitmap
		if(AvatarData != null){
			AvatarData.setImageBitmap(BitmapUtils.toRoundCorner(bitmap, 1000));
		}		
	}
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        
	        // image picker / camera / crop results go straight to the icon helper
	        if (requestCode == 65280 || requestCode == 65281 || 65282 == requestCode) {
	            myIcon.result(requestCode, data);
	        } else if (resultCode == Activity.RESULT_OK) {
	            // Editor results carry the edited text under "value", the same key onClick used to
	            // send the current text.
	            String value = data.getStringExtra("value");
	            switch (requestCode) {
	                case STEP2:
	                    Name.setText(value);
	                    break;
	                case STEP3:
	                    Phone.setText(value);
	                    break;
	                case STEP5:
	                    Hospital.setText(value);
	                    break;
	                case STEP6:
	                    Dept.setText(value);
	                    break;
	                case STEP7:
	                    Hospital.setText(value);
	                    break;
	                case 65280:
	                case 65281:
	                case 65282:
	                    myIcon.result(requestCode, data);
	                    break;
	            }
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	 /**
	  * Index of the chosen grade in the dialog's list; -1 means none is chosen.
	  */
	 int yourChose = -1;
	    private void showSinChosDia() {
	        final String[] mList = {"住院医师", "主治医师", "副主任医师", "主任医师"};
	        //设置默认选中的项  
	        yourChose = 0;
	        AlertDialog.Builder sinChosDia = new AlertDialog.Builder(this);
	        sinChosDia.setTitle("医师级别");
	        sinChosDia.setSingleChoiceItems(mList, 0, 
	                new DialogInterface.OnClickListener() {                 
	                    public void onClick(DialogInterface dialog,int which) { 
	                        yourChose = which;         
	                    }  
	                }
	        );
	        sinChosDia.setPositiveButton("确定", 
	        new DialogInterface.OnClickListener() {                 
	            public void onClick(DialogInterface dialog, int which) {
	                // Only a valid index is turned into text, so mList[yourChose] stays in range.
	                if(yourChose != -1){
	                	HospitalLevel.setText(mList[yourChose]);
	                }                  
	            }  
	        });
	        sinChosDia.create().show();
	    }
		@Override
		public void onClick(View v) {
			// Built on every click, but only the name, phone, hospital and department rows use it.
			Intent intent=new Intent(this, UpdateInfomationAcitivity.class);
			switch(v.getId()){
			
			case R.id.back_by_doctor:
				LandaviaApplication.getInstance().finishActivity(this);
				break;
			case R.id.AvatarData_by_doctor:
	            flag = 0;
	            myIcon.openLocalImage();
	            break;
			// Each editor row sends a title and the row's current text, and uses its own request
			// code so the result can be routed back.
			case R.id.Name_layout_by_doctor:
                intent.putExtra("title", "医生名称");
                intent.putExtra("value", Name.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP2);
                break;
			case R.id.Phone_layout_by_doctor:
	            intent.putExtra("title", "联系电话");
                intent.putExtra("value", Phone.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP3);
                break;
			case R.id.Hospital_layout_by_doctor:
                intent.putExtra("title", "所属医院");
                intent.putExtra("value", Hospital.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP5);
                break;
			case R.id.Dept_layout_by_doctor:
                intent.putExtra("title", "所在科室");
                intent.putExtra("value", Dept.getText().toString());
                LandaviaApplication.getInstance().startActivityForResult(this, intent, STEP6);
                break;
			case R.id.hospitalLevel_layout_bydoctor:
				showSinChosDia();
				break;
			case R.id.queren_doctors_by_doctor:
				// The checks run in order, and the first one that fails shows a toast and breaks
				// out before any request is made. For example, a filled name with an empty phone
				// only shows the empty-phone toast. The name is also refused while it still shows
				// the placeholder text "请填写".
				if(Name.getText().toString().equals("")||Name.getText().toString().equals("请填写")){
					showMsg("医生姓名不能为空");
					break;
				}else if (Phone.getText().toString().equals("")) {
					showMsg("电话不能为空");
					break;
				}else if(Hospital.getText().toString().equals("")){
					showMsg("所属医院不能为空");
					break;
				}else if(Dept.getText().toString().equals("")){
					showMsg("所在科室不能为空");
					break;
				}else if(HospitalLevel.getText().toString().equals("")){
					showMsg("请选择医师级别");
					break;
				}else if(Phone.getText().toString()!=null){
					// The number format is checked through the application's isMobile only after
					// every field is non-empty.
					boolean b=LandaviaApplication.getInstance().isMobile(Phone.getText().toString());
					if(!b){
						showMsg("请输入正确的手机号码");
						break;
					}
				}
					// Progress dialog 15 is shown before the request; onError or the success
					// branch of onComplete removes it.
					showDialog(15);
					// Sent as request 1, so the reply is handled by the Nework_User_Info branches
					// of onDao and onComplete.
					LandaviaApi.getRecommendDoctor(Name.getText().toString(), Phone.getText().toString(), Hospital.getText().toString(), Dept.getText().toString(), HospitalLevel.getText().toString(), Nework_User_Info, this);
				

				break;
			}
		}
		@Override
		public void onError(int id, int code, String msg) {
			   // A failure of the recommend request (id 1) or of the upload (id 2) hides dialog 15.
	           removeDialog(15);
	           // Shows the message passed in with the failure.
	           Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		@Override
		public void onDao(int id, JSONObject data) {
			switch(id){
			case Nework_User_Info:
				try {
					// If the key is missing, Uid stays as it was; if it is still empty, onComplete
					// skips the upload and reports success.
					Uid = data.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		@Override
		public void onComplete(int id) {
			// Both an id and an avatar path are needed to chain the upload. The upload is tagged
			// "doctor" and 1 and sent as request 2, whose completion returns here and takes the
			// success branch below.
			if (id == Nework_User_Info && !TextUtils.isEmpty(Uid) && !TextUtils.isEmpty(avatarData1)) {
	            LandaviaApi.getThreeUploadImg(Uid, avatarData1, "doctor", 1, Nework_User_Icon, this);
	        } else if (id == Nework_User_Info || id == Nework_User_Icon) {
				// The upload finishing (id 2), or the recommendation when there is no avatar or no
				// id to upload it for, counts as success: it hides progress dialog 15, shows the
				// toast and closes the screen.
	            removeDialog(15);
	            showMsg("推荐成功");
	            LandaviaApplication.getInstance().finishActivity(this);
	        }
		}
		@Override
		public void updateBitmap(Bitmap bitmap, String path) {
			if(flag == 0){
			// The corner radius is the larger side, so a 200x300 image is rounded with radius 300.
			AvatarData.setImageBitmap(BitmapUtils.toRoundCorner(bitmap, Math.max(bitmap.getHeight(), bitmap.getWidth())));
			// Kept so that onComplete can upload this file once the recommendation has returned an
			// id.
			avatarData1 = path;
			}
		}
		@Override
		public void onToolbarBackClick() {
			
		}
		/**
		 * Every validation and success message goes through this long toast.
		 */
		private void showMsg(String msg){
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The back key closes the screen through the application helper, and the event is
			// still passed on to super.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				LandaviaApplication.getInstance().finishActivity(this);
			}
			return super.onKeyDown(keyCode, event);
		}
}
