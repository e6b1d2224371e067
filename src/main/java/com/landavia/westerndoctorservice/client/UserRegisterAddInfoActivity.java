/*
 * Edits one text value for a caller and returns it with RESULT_OK. The type extra picks which
 * incoming extra pre-fills the field and which hint is shown ("1" id, "2" name, "3" tel, "6"
 * device). It also picks the validation run on confirm: types "1" and "3" must pass the
 * application's mobile-number check, while types "2" and "6" must be non-blank. The result Intent
 * carries the raw text under "value" and echoes the type so the caller can route it.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;
import com.landavia.westerndoctorservice.swipeView.onFunctionListener;

/**
 * 用户录入添加信息
 *
 */
public class UserRegisterAddInfoActivity extends SwipeBackActivity implements View.OnClickListener{

    private ToolBar bar;
    /**
     * Copied from the launching Intent in init; any extra the caller omitted stays null.
     */
    private String type,name,tel,id,device;
    private EditText updateEdit;
    private Button delBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_user_mobile);
		init();
	}

	private void init() {
		// type must be present, since every later branch calls type.equals on it.
		type = getIntent().getStringExtra("type");
		name = getIntent().getStringExtra("name");
		tel = getIntent().getStringExtra("tel");
		id = getIntent().getStringExtra("id");
		device = getIntent().getStringExtra("device");
		bar = (ToolBar) findViewById(R.id.update_bar);
		bar.setFunctionImage(R.drawable.sure);
		bar.setBackListener(new onBackListener() {
			@Override
			public void onToolbarBackClick() {
				LandaviaApplication.getInstance().finishActivity(UserRegisterAddInfoActivity.this);
			}
		});
		bar.setFunctionListener(new onFunctionListener() {
			@Override
			public void onToolbarFunctionClick() {
				// account and contact number must both be valid mobile numbers
				if(type.equals("3")||type.equals("1")){
					if(!LandaviaApplication.getInstance().isMobile(updateEdit.getText().toString())){
						showMsg("请输入正确的手机号码");
						return;
					}
				}else if(type.equals("2")||type.equals("6")){
					// Whitespace-only input is rejected; any other type code, such as "4", passes
					// with no check at all.
					if(("".equals(updateEdit.getText().toString().trim()))||(updateEdit.getText().toString().trim() == null)||(updateEdit.getText().toString().trim().length() <= 0)){
						showMsg("请输入要修改的数据");
						return;
					}
				}

				Intent intent = new Intent();
				// The untrimmed text is returned, so leading or trailing spaces reach the caller.
				intent.putExtra("value", updateEdit.getText().toString());
				intent.putExtra("type", type);
				setResult(RESULT_OK, intent);
				LandaviaApplication.getInstance().finishActivity(UserRegisterAddInfoActivity.this);
			}
		});
		bar.setTitle(getIntent().getStringExtra("title"));
		
		delBtn = (Button) findViewById(R.id.del_info);
		delBtn.setOnClickListener(this);
		
		// Assigned after the toolbar listener is registered; the listener reads it only when
		// tapped, by which time it is set.
		updateEdit = (EditText) findViewById(R.id.update_mobile_xiu);
		if(type.equals("1")){
			updateEdit.setText(id);
			updateEdit.setHint("请输入你的用户帐号");
		}else if(type.equals("2")){
			updateEdit.setText(name);
			updateEdit.setHint("请输入你的用户姓名");
		}else if(type.equals("3")){
			updateEdit.setText(tel);
			updateEdit.setHint("请输入你的联系电话");
		}else if(type.equals("6")){
			updateEdit.setText(device);
			updateEdit.setHint("请输入你的设备号");
		}
	}

	public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.del_info:
			// Only clears the field; the caller's value is unchanged until confirm is pressed.
			updateEdit.setText("");
			break;

		default:
			break;
		}
	}
}
