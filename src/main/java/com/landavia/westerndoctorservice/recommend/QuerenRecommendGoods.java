/*
 * Lets the user fill in and submit a product recommendation form: a product photo, a
 * registration-proof image and several text fields. Each text row opens UpdateInfomationAcitivity
 * for a result, and onActivityResult writes the returned "value" into the row that matches the
 * request code. Picking an image goes through Icon, and the shared flag field decides whether the
 * image that comes back in updateBitmap becomes the photo or the proof. Submitting checks the
 * fields in a fixed order, shows dialog 15, calls LandaviaApi, and then waits for onDao,
 * onComplete or onError to close the dialog.
 */
package com.landavia.westerndoctorservice.recommend;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.landavia.westerndoctorservice.model.RecommendGoods;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

import org.json.JSONException;
import org.json.JSONObject;

public class QuerenRecommendGoods extends SwipeBackActivity implements
		onBackListener, DatePickerDialog.OnDateSetListener,
		Icon.onLoadLocalImageListener, NetworkListener, View.OnClickListener,
		 ImageLoaderListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
	/**
	 * Request codes for the edit screen, one per text field. onActivityResult maps each code back
	 * to the TextView it updates, so every code must stay distinct from the others and from the
	 * picker codes 65280 to 65282.
	 */
	private static final int STEP2 = 2222;// 商品名称
	private static final int STEP4 = 4;// 规格型号
	private static final int STEP6 = 6;// 生产厂商
	private static final int STEP7 = 7;// 联系人
	private static final int STEP8 = 8;// 联系人电话
	private static final int STEP9 = 9;// 商品价格
	private static final int STEP10 = 10;// 单件物流费用

	private final int Nework_User_Info = 1;
	// 标记当前选择的图片：0 商品照片，1 注册及准入证明
	public int flag = 0;
	public RecommendGoods RecommendGoods;
	/**
	 * Path of the product photo, set only when updateBitmap runs with flag 0. It stays null until
	 * then, and submit stops with a toast while it is null or empty.
	 */
	public String filePath;
	/**
	 * Path of the registration-proof image, set only when updateBitmap runs with flag 1, at the
	 * same moment the goodsRegister label changes.
	 */
	public String permitPath;
	/**
	 * Filled from the "id" field of the submit response in onDao. It keeps its previous value if
	 * that field is missing.
	 */
	public String Uid;
	private ImageView avatarData;
	private TextView name;
	private TextView type;
	private TextView goodsRegister;
	private TextView specifications;
	private TextView manufacturer;
	private TextView contact;
	private TextView phone;
	private TextView price;
	private TextView permitData;
	/**
	 * Image picker helper. It reports the chosen image back to this activity through the listener
	 * registered in initView.
	 */
	private Icon myIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recommend_goods);
		// initView looks up views with findViewById, so it only works after setContentView has set
		// the layout.
		initView();
	}

	private void initView() {
		avatarData = (ImageView) findViewById(R.id.AvatarData_by_goods);
		name = (TextView) findViewById(R.id.Name_by_goods);
		type = (TextView) findViewById(R.id.type_by_goods);
		goodsRegister = (TextView) findViewById(R.id.goods_register_by_goods);
		specifications = (TextView) findViewById(R.id.specifications_by_goods);
		manufacturer = (TextView) findViewById(R.id.manufacturer_by_goods);
		contact = (TextView) findViewById(R.id.contact_by_goods);
		phone = (TextView) findViewById(R.id.phone_by_goods);
		price = (TextView) findViewById(R.id.price_by_goods);
		permitData = (TextView) findViewById(R.id.PermitData_by_goods);
		myIcon = new Icon(this);
		myIcon.setListener(this);
		findViewById(R.id.user_icon_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.goods_register_layout_by_goods).setOnClickListener(
				this);
		findViewById(R.id.manufacturer_layout_by_goods).setOnClickListener(
				this);
		findViewById(R.id.specifications_layout_by_goods).setOnClickListener(
				this);
		findViewById(R.id.type_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.Name_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.contact_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.contact_phone_by_goods).setOnClickListener(this);
		findViewById(R.id.back_by_goods).setOnClickListener(this);
		findViewById(R.id.price_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.PermitData_layout_by_goods).setOnClickListener(this);
		findViewById(R.id.summit_by_goods).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Built on every click but used only by the edit cases. Each of those passes a title and
		// the field's current text, so the editor opens prefilled, and the step code tells
		// onActivityResult where to put the answer.
		Intent intent = new Intent(this, UpdateInfomationAcitivity.class);
		switch (v.getId()) {
		case R.id.back_by_goods:
			LandaviaApplication.getInstance().finishActivity(this);
			break;
		case R.id.user_icon_layout_by_goods:
			// Set before the picker opens so that updateBitmap treats the returned image as the
			// product photo.
			flag = 0;
			myIcon.openLocalImage();
			break;
		case R.id.Name_layout_by_goods:
			intent.putExtra("title", "商品名称");
			intent.putExtra("value", name.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP2);
			break;
		case R.id.type_layout_by_goods:
			showSinChosDia();
			break;
		case R.id.goods_register_layout_by_goods:
			// Set to 1 so the returned image is stored as the registration proof instead of the
			// photo.
			flag = 1;
			myIcon.openLocalImage();
			break;
		case R.id.specifications_layout_by_goods:
			intent.putExtra("title", "规格型号");
			intent.putExtra("value", specifications.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP4);
			break;
		case R.id.manufacturer_layout_by_goods:
			intent.putExtra("title", "生产厂商");
			intent.putExtra("value", manufacturer.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP6);
			break;
		case R.id.contact_layout_by_goods:// 联系人
			intent.putExtra("title", "联系人");
			intent.putExtra("value", contact.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP7);
			break;
		case R.id.contact_phone_by_goods:// 联系人电话
			intent.putExtra("title", "联系人电话");
			intent.putExtra("value", phone.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP8);
			break;
		case R.id.price_layout_by_goods:// 商品价格
			intent.putExtra("title", "商品价格");
			intent.putExtra("value", price.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP9);
			break;
		case R.id.PermitData_layout_by_goods:// 物流费用
			intent.putExtra("title", "单件物流费用");
			intent.putExtra("value", permitData.getText().toString());
			LandaviaApplication.getInstance().startActivityForResult(this,
					intent, STEP10);
			break;

		case R.id.summit_by_goods:

			// The checks run top to bottom, and the first one that fails shows its toast and
			// breaks out of the switch. For example, with a photo chosen but an empty name, only
			// "商品名不能为空" appears and nothing is sent.
			if (filePath == null || filePath.toString().equals("")
					|| filePath.length() <= 0) {
				showMsg("请选择商品照片");
				break;
			}

			if (name.getText().toString().equals("")
					|| name.getText().length() <= 0
					|| name.getText().toString() == null) {
				showMsg("商品名不能为空");
				break;
			}
			if (type.getText().toString().equals("")
					|| type.getText().toString().length() < 0
					|| type.getText().toString() == null) {
				showMsg("请选择商品类别");
				break;
			}
			if (specifications.getText().toString().equals("")
					|| specifications.getText().toString().length() < 0
					|| specifications.getText().toString() == null) {
				showMsg("规格型号不能为空");
				break;
			}
			if (contact.getText().toString().equals("")
					|| contact.getText().length() <= 0
					|| contact.getText().toString() == null) {
				showMsg("联系人不能为空");
				break;
			}

			if (phone.getText().toString().equals("")
					|| phone.getText().length() <= 0
					|| phone.getText().toString() == null) {
				showMsg("联系人手机号不能为空");
				break;
			}
			if (manufacturer.getText().toString().equals("")
					|| manufacturer.getText().length() <= 0
					|| manufacturer.getText().toString() == null) {
				showMsg("生产厂商不能为空");
				break;
			}
			// "已选择" is written by updateBitmap when a proof image is picked, so any other label
			// text, including "未选择", means no proof path is set yet.
			if (goodsRegister.getText().toString().equals("未选择")
					|| goodsRegister.getText().toString().equals("")
					|| goodsRegister.getText().length() <= 0
					|| goodsRegister.getText().toString() == null) {
				showMsg("请商品选择注册及准入证明");
				break;
			}
			if (price.getText().toString().equals("")
					|| price.getText().toString().equals("")
					|| price.getText().length() <= 0
					|| price.getText().toString() == null) {
				showMsg("请输入商品价格");
				break;
			}

			if (permitData.getText().toString().equals("")
					|| permitData.getText().toString().equals("")
					|| permitData.getText().length() <= 0
					|| permitData.getText().toString() == null) {
				showMsg("请输入单件物流费用");
				break;
			}
			// Format checks run only after every field has passed the emptiness checks. The
			// request is sent only when isMobile accepts the phone and isDecimal accepts both
			// amounts.
			if (phone.getText().toString() != null) {
				boolean b = LandaviaApplication.getInstance().isMobile(
						phone.getText().toString());
				if (b == false) {
					showMsg("请输入正确的手机号码");
					break;
				}
			}
			if (price.getText().toString() != null) {
				boolean b = LandaviaApplication.getInstance().isDecimal(
						price.getText().toString());
				if (b == false) {
					showMsg("请正确输入商品价格");
					break;
				}
			}

			if (permitData.getText().toString() != null) {
				boolean b = LandaviaApplication.getInstance().isDecimal(
						permitData.getText().toString());
				if (b == false) {
					showMsg("请正确输入物流费用");
					break;
				}
			}
			// Dialog 15 stays up until onComplete or onError removes it for this request id.
			showDialog(15);
			// permitPath is the registration proof path set in updateBitmap. Nework_User_Info
			// tags this request so the callbacks can pick out its results.
			LandaviaApi.getNewRecommendGoods(filePath, permitPath, name
					.getText().toString(),
					type.getText().toString(),
					specifications.getText().toString(), manufacturer.getText()
							.toString(), contact.getText().toString(), phone
							.getText().toString(),
					price.getText().toString(),
					permitData.getText().toString(), Nework_User_Info, this);
			break;

		}
	}

	/**
	 * Picker results are handed to Icon whatever the result code. Edit results are applied only on
	 * RESULT_OK, so a cancelled edit leaves the field's old text in place.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 65280~65282 为 Icon 选取图片的请求码
		if (requestCode == 65280 || requestCode == 65281
				|| 65282 == requestCode) {
			myIcon.result(requestCode, data);
		} else if (resultCode == RESULT_OK) {
			// The edit screen is expected to return the new text under the "value" extra. The
			// request code then picks which TextView receives it.
			String value = data.getExtras().getString("value");
			switch (requestCode) {
			case STEP2://商品名称
				name.setText(value);
				break;
			case STEP4://规格型号
				specifications.setText(value);
				break;
			case 65280:
			case 65281:
			case 65282:
				myIcon.result(requestCode, data);
				break;
			case STEP6://生产厂家
				manufacturer.setText(value);
				break;
			case STEP7://联系人
				contact.setText(value);
				break;
			case STEP8://手机号
				phone.setText(value);
				break;
			case STEP9:// 商品价格
				price.setText(value);
				break;
			case STEP10:// 物流价格
				permitData.setText(value);
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the four product categories with the first one preselected. The category is written
	 * into the type field only when the confirm button is pressed.
	 */
	private void showSinChosDia() {// 弹出单选按钮对话框
		final String[] mList = new String[] { "药品", "健康食品", "医疗器械", "运动器材" };
		// Reset to 0 to match the preselected index, so pressing 确定 without tapping an item sets
		// the type to "药品".
		yourChose = 0;
		AlertDialog.Builder sinChosDia = new AlertDialog.Builder(this);
		sinChosDia.setTitle("商品类别");
		sinChosDia.setSingleChoiceItems(mList, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						yourChose = which;
					}
				});

		sinChosDia.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row index; for example, tapping the third row stores
						// 2, and confirming sets the type to "医疗器械".
						if (yourChose != -1) {
							type.setText(mList[yourChose]);
						}
					}

				});
		sinChosDia.create().show();
	}

	/**
	 * Starts at -1, but showSinChosDia sets it to 0 before the dialog opens, so confirm always
	 * finds a valid index.
	 */
	int yourChose = -1;

	@Override
	public void onDismiss(DialogInterface arg0) {

	}

	@Override
	public void onShow(DialogInterface arg0) {

	}

	@Override
	public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onToolbarBackClick() {

	}

	@Override
	public void updateBitmap(Bitmap bitmap, String filePath) {
		// Routes the picked image by the flag set in onClick. Any other flag value drops the
		// image.
		if (flag == 0) {
			// The photo is shown with its corners rounded by BitmapUtils using a radius of 1000,
			// while the unchanged file path is what gets uploaded.
			avatarData.setImageBitmap(BitmapUtils.toRoundCorner(bitmap, 1000));
			this.filePath = filePath;
		} else if (flag == 1) {
			goodsRegister.setText("已选择");
			permitPath = filePath;
		}
	}

	@Override
	public void onError(int id, int code, String msg) {
		// Dialog 15 is removed only for the submit request, but the error message is shown as a
		// toast for any request id.
		if (id == Nework_User_Info) {
			removeDialog(15);
		}

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDao(int id, JSONObject data) {
		switch (id) {
		case Nework_User_Info:
			try {
				// If the response has no "id", the JSONException is printed and Uid keeps its
				// previous value. onComplete still closes the screen.
				Uid = data.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	public void onComplete(int id) {
		// On success for the submit request, the dialog is removed, a success toast is shown and
		// the activity is finished through the application.
		if (id == Nework_User_Info) {
			removeDialog(15);
			showMsg("推荐成功");
			LandaviaApplication.getInstance().finishActivity(this);
		}
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onImageLoadComplete(int id, Bitmap imageBitmap, String imageUrl) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity through LandaviaApplication, and the event is still
		// passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LandaviaApplication.getInstance().finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}
}
