/*
 * Edits one order field chosen by the type extra: type "1" prefills the tracking number from the
 * numbers extra, and type "2" prefills the freight from the freight extra. The toolbar function
 * button returns the typed text and the type to the caller with RESULT_OK and closes the screen.
 * The back button closes the screen without setting a result, and del_info only empties the input.
 */
package com.landavia.westerndoctorservice.client;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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
 * 修改订单的快递单号或运费
 */
public class OrderProductUpdateActivity extends SwipeBackActivity implements View.OnClickListener {
    private ToolBar bar;
    private Button delBtn;//清除输入框
    private EditText updateEdit;
    private String type, numbers, freight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_user_mobile);

        init();
    }

    private void init() {
        // The type extra must be present, because equals is called on it here and on every toolbar
        // click, and a null throws NullPointerException.
        type = getIntent().getStringExtra("type");
        numbers = getIntent().getStringExtra("numbers");
        freight = getIntent().getStringExtra("freight");
        bar = (ToolBar) findViewById(R.id.update_bar);
        bar.setBackListener(new onBackListener() {

            @Override
            public void onToolbarBackClick() {
                LandaviaApplication.getInstance().finishActivity(OrderProductUpdateActivity.this);
            }
        });
        bar.setFunctionListener(new onFunctionListener() {
            @Override
            public void onToolbarFunctionClick() {
                // Only types 1 and 2 reject a blank or whitespace-only entry, showing a toast and
                // keeping the screen open; any other type returns whatever was typed.
                if (type.equals("1") || type.equals("2")) {
                    if ("".equals(updateEdit.getText().toString().trim()) || updateEdit.getText().toString().trim() == null || updateEdit.getText().toString().trim().length() <= 0) {
                        showMsg("请输入要修改的数据");
                        return;
                    }
                }
                Intent intent = new Intent();
                // The text is returned untrimmed, so any surrounding spaces reach the caller.
                intent.putExtra("value", updateEdit.getText().toString());
                intent.putExtra("type", type);
                setResult(RESULT_OK, intent);
                LandaviaApplication.getInstance().finishActivity(OrderProductUpdateActivity.this);
            }
        });
        bar.setTitle(getIntent().getStringExtra("title"));
        delBtn = (Button) findViewById(R.id.del_info);
        delBtn.setOnClickListener(this);
        updateEdit = (EditText) findViewById(R.id.update_mobile_xiu);
        if (type.equals("1")) {
            updateEdit.setText(numbers);
            updateEdit.setHint("请输入快递单号");
        } else if (type.equals("2")) {
            updateEdit.setText(freight);
            updateEdit.setHint("请输入运费");
        }
        // Set for every type, so the keyboard offers digits only, with no decimal or sign flags.
        updateEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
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
            default:
                break;
        }
    }
}
