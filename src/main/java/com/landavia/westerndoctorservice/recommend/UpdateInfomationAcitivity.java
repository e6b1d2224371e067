/*
 * Shows one editable field, prefilled from the "title" and "value" extras, and returns the edited
 * text to the caller. Confirm rejects empty input with a toast; otherwise it sets RESULT_OK with
 * the text under "value" and finishes, and the caller reads that in onActivityResult. A "STEP0"
 * extra of 0 makes the field multi-line, and a clear button appears once the text reaches 10
 * characters.
 */
package com.landavia.westerndoctorservice.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

/**
 * 输入信息页面
 */
public class UpdateInfomationAcitivity extends SwipeBackActivity implements View.OnClickListener {
	private TextView title;
	private EditText edit;
	private Button unllButton;
	private String value;
	private String titleStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_layout);
		init();
	}

	public void init() {
		title = (TextView) findViewById(R.id.title);
		findViewById(R.id.back_update).setOnClickListener(this);
		findViewById(R.id.ok_update).setOnClickListener(this);
		edit = (EditText) findViewById(R.id.edit);
		unllButton = (Button) findViewById(R.id.unll_btn);
		unllButton.setOnClickListener(this);

		// Defaults to 1 when the extra is absent, so only callers that pass 0 get a multi-line
		// field.
		int id = getIntent().getIntExtra("STEP0", 1);
		titleStr = getIntent().getStringExtra("title");
		title.setText(titleStr);
		edit.setSingleLine(true);

		if (id == 0) {
			edit.setSingleLine(false);
			value = getIntent().getStringExtra("value");
			edit.setText(value);
		} else {
			edit.setSingleLine(true);
			value = getIntent().getStringExtra("value");
			edit.setText(value);
		}
		// The watcher is added after the prefill, so the clear button's visibility first updates
		// on the next edit, not for the initial value.
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			   // The threshold is 10 characters: at 9 the button is gone, typing the 10th shows
			   // it, and deleting back below 10 hides it again.
			   if(edit.getText().length()>=10){
			       unllButton.setVisibility(View.VISIBLE);
			   }else if(edit.getText().length()<10){
			       unllButton.setVisibility(View.GONE);
			   }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok_update) {
			// An empty field keeps the page open and names the missing item using the title text.
			if (edit.getText().toString() == null || edit.getText().toString().length() <= 0) {
				Toast.makeText(this, "请输入" + title.getText().toString(), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("value", edit.getText().toString());
				setResult(RESULT_OK, intent);
				LandaviaApplication.getInstance().finishActivity(this);
			}
		}
		if(v.getId() == R.id.unll_btn){
		    // Clearing the text fires onTextChanged, which hides this button again.
		    edit.setText("");
		}
		if (v.getId() == R.id.back_update) {
			// Finishing without setResult means the caller sees no RESULT_OK and leaves its field
			// unchanged.
			LandaviaApplication.getInstance().finishActivity(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LandaviaApplication.getInstance().finishActivity(this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
