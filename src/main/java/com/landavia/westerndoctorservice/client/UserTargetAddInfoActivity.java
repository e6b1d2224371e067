/*
 * Lets the user edit one profile value passed in by intent and hands it back to the caller as an
 * activity result. The "type" extra picks which incoming value fills the text field and which
 * check runs on confirm: "1" name, "2" mobile, "4" age. The toolbar confirm action validates the
 * text, then returns "value" and the same "type" with RESULT_OK. The back action finishes without
 * setting a result, and the delete button only clears the field.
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

public class UserTargetAddInfoActivity extends SwipeBackActivity implements View.OnClickListener {

    private ToolBar bar;
    private Button delBtn;
    private EditText updateEdit;
    private String type;
    private String name;
    private String mobile;
    private String age;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_user_mobile);
        init();
    }

    private void init() {
        //判断获取的标志
        type = getIntent().getStringExtra("type");
        name = getIntent().getStringExtra("name");
        mobile = getIntent().getStringExtra("mobile");
        age = getIntent().getStringExtra("age");

        bar = (ToolBar) findViewById(R.id.update_bar);
        bar.setFunctionImage(R.drawable.sure);
        bar.setBackListener(new onBackListener() {
            @Override
            public void onToolbarBackClick() {
                LandaviaApplication.getInstance().finishActivity(UserTargetAddInfoActivity.this);
            }
        });
        bar.setFunctionListener(new onFunctionListener() {
            @Override
            public void onToolbarFunctionClick() {
                // Type "2" passes only if the application's isMobile accepts the raw text. Types
                // "1" and "4" only need non-blank text, so "  " is rejected. Any other type
                // returns the text unchecked.
                if (type.equals("2")) {
                    if (!LandaviaApplication.getInstance()
                            .isMobile(updateEdit.getText().toString())) {
                        showMsg("请输入正确的手机号码");
                        return;
                    }
                } else if (type.equals("1") || type.equals("4")) {
                    if ("".equals(updateEdit.getText().toString().trim())
                            || updateEdit.getText().toString().trim() == null
                            || updateEdit.getText().toString().trim().length() <= 0) {
                        showMsg("请输入要修改的数据");
                        return;
                    }
                }
                // The untrimmed text is returned, so leading or trailing spaces around an accepted
                // entry reach the caller.
                Intent i = new Intent();
                i.putExtra("value", updateEdit.getText().toString());
                i.putExtra("type", type);
                setResult(RESULT_OK, i);
                LandaviaApplication.getInstance().finishActivity(UserTargetAddInfoActivity.this);
            }
        });
        bar.setTitle(getIntent().getStringExtra("title"));

        delBtn = (Button) findViewById(R.id.del_info);
        delBtn.setOnClickListener(this);

        updateEdit = (EditText) findViewById(R.id.update_mobile_xiu);
        // Only types 1, 2 and 4 prefill the field and set a hint; for any other type the field
        // starts empty with the layout's own hint.
        if (type.equals("1")) {
            updateEdit.setText(name);
            updateEdit.setHint("请输入你的姓名");
        } else if (type.equals("2")) {
            updateEdit.setText(mobile);
            updateEdit.setHint("请输入你的手机号码");
        } else if (type.equals("4")) {
            updateEdit.setText(age);
            updateEdit.setHint("请输入你的年龄");
        }
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_info:
                updateEdit.setText("");
                break;
        }
    }
}
