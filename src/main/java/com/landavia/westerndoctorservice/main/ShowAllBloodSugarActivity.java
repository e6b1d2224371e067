/*
 * Shows one client's health data under four tabs, with the client id "cid" and the display "name"
 * taken from the launching intent. onCreate wires the tab bar, sets the title from name and loads
 * the table fragment as the default tab. Each tab tap restyles all four tabs, showing only the
 * chosen tab's indicator, and swaps a new fragment into the container through changeFragment.
 * Every fragment receives cid, and the two web-page tabs also get a url.
 */
package com.landavia.westerndoctorservice.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;

public class ShowAllBloodSugarActivity extends SwipeBackActivity implements View.OnClickListener {
	/**
	 * The tab widgets: each tab has an icon, a label and an indicator layout, and onClick sets
	 * every one of them on each tap.
	 */
	private RelativeLayout back_blood;
	private LinearLayout show_flag_table, show_flag_log, show_flag_other,his_other;
	private ImageView table_blood_img, log_blood_img, other_blood_img,his_img;
	private TextView table_blood_text, log_blood_text, other_blood_text,his_text;
	private String cid, name;
	private TextView showUserTitleNamePrivate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_user_blood_sugars);
		back_blood = (RelativeLayout) findViewById(R.id.back_blood);
		back_blood.setOnClickListener(this);
		table_blood_img = (ImageView) findViewById(R.id.table_blood_img);
		table_blood_text = (TextView) findViewById(R.id.table_blood_text);
		log_blood_img = (ImageView) findViewById(R.id.log_blood_img);
		log_blood_text = (TextView) findViewById(R.id.log_blood_text);
		other_blood_img = (ImageView) findViewById(R.id.other_blood_img);
		his_img=(ImageView) findViewById(R.id.his_img);
		other_blood_text = (TextView) findViewById(R.id.other_blood_text);
		other_blood_text = (TextView) findViewById(R.id.other_blood_text);
		his_text=(TextView) findViewById(R.id.his_text);
		show_flag_log = (LinearLayout) findViewById(R.id.show_flag_log);
		show_flag_table = (LinearLayout) findViewById(R.id.show_flag_table);
		show_flag_other = (LinearLayout) findViewById(R.id.show_flag_other);
		his_other= (LinearLayout) findViewById(R.id.his_other);
		showUserTitleNamePrivate = (TextView) findViewById(R.id.showUserTitleNamePrivate);
	

		findViewById(R.id.table_blood_LinearLayout).setOnClickListener(this);
		findViewById(R.id.log_blood_LinearLayout).setOnClickListener(this);
		findViewById(R.id.other_blood_LinearLayout).setOnClickListener(this);
		findViewById(R.id.his).setOnClickListener(this);

		// cid goes to every fragment and into both web-page URLs; the title is name plus a fixed
		// suffix, so a missing extra shows as "null".
		cid = getIntent().getStringExtra("cid");
		name = getIntent().getStringExtra("name");
		showUserTitleNamePrivate.setText(name + "的健康数据");

		// The table tab is loaded as the default without a tap.
		Fragment fr = new ShowUserBloodDataByTableActivity();
		Bundle arguments=new Bundle();
		arguments.putString("cid", cid);
		fr.setArguments(arguments);
		changeFragment(fr);
	}


	/**
	 * replace leaves a single tab fragment in the container, and with no back stack entry, Back
	 * does not step through earlier tabs.
	 */
	private void changeFragment(Fragment targetFragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.show_user_blood_fragment, targetFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_blood:
			// The back button closes the screen through LandaviaApplication.
			LandaviaApplication.getInstance().finishActivity(this);
			break;
		case R.id.table_blood_LinearLayout:
			// The chosen tab gets its "b" icon and white text, the others their "a" icon and blue
			// text; the four cases differ only in which tab is chosen and which fragment is shown.
			table_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.table_blood_b));
			table_blood_text.setTextColor(getResources().getColor(R.color.font_white));
			log_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			log_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			other_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.other_imga));
			other_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			// The history tab uses the log icons for both of its states.
			his_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			his_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			show_flag_table.setVisibility(View.VISIBLE);
			show_flag_log.setVisibility(View.INVISIBLE);
			show_flag_other.setVisibility(View.INVISIBLE);
			his_other.setVisibility(View.INVISIBLE);
			// A new fragment is created on every tap, even when this tab is already showing.
			Fragment fr = new ShowUserBloodDataByTableActivity();
			Bundle arguments=new Bundle();
			arguments.putString("cid", cid);
			fr.setArguments(arguments);
			changeFragment(fr);
			break;
		case R.id.log_blood_LinearLayout:
			table_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.table_blood_a));
			table_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			log_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_b));
			log_blood_text.setTextColor(getResources().getColor(R.color.font_white));
			other_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.other_imga));
			other_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			his_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			his_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			show_flag_table.setVisibility(View.INVISIBLE);
			show_flag_log.setVisibility(View.VISIBLE);
			show_flag_other.setVisibility(View.INVISIBLE);
			his_other.setVisibility(View.INVISIBLE);
			Fragment fr1 = new ShowUserBloodDataByLogActivity();
			Bundle arguments1=new Bundle();
			arguments1.putString("cid", cid);
			fr1.setArguments(arguments1);
			changeFragment(fr1);
			break;
		case R.id.other_blood_LinearLayout:
			table_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.table_blood_a));
			table_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			log_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			log_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			other_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.other_imgb));
			other_blood_text.setTextColor(getResources().getColor(R.color.font_white));
			his_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			his_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			show_flag_table.setVisibility(View.INVISIBLE);
			show_flag_log.setVisibility(View.INVISIBLE);
			show_flag_other.setVisibility(View.VISIBLE);
			his_other.setVisibility(View.INVISIBLE);
			// The other and history tabs share ShowUserBloodDataByOther and differ only in the url
			// argument.
			Fragment fr2 = new ShowUserBloodDataByOther();
			Bundle arguments2=new Bundle();
			// The host comes from LandaviaApi.usingUrl, with cid as the last path segment; e.g.
			// cid 42 ends the URL in /baseDataWebView/42.
			String url = "http://api." + LandaviaApi.usingUrl + "/api.php/doctorappApiV3/baseDataWebView/" + cid;
		
			arguments2.putString("url", url);
			arguments2.putString("cid", cid);
			fr2.setArguments(arguments2);
			changeFragment(fr2);
			break;
		case R.id.his:
			table_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.table_blood_a));
			table_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			log_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_a));
			log_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			other_blood_img.setImageDrawable(getResources().getDrawable(R.drawable.other_imga));
			other_blood_text.setTextColor(getResources().getColor(R.color.font_blue_blood));
			his_img.setImageDrawable(getResources().getDrawable(R.drawable.log_blood_b));
			his_text.setTextColor(getResources().getColor(R.color.font_white));
			show_flag_table.setVisibility(View.INVISIBLE);
			show_flag_log.setVisibility(View.INVISIBLE);
			show_flag_other.setVisibility(View.INVISIBLE);
			his_other.setVisibility(View.VISIBLE);
			Fragment fr3 = new ShowUserBloodDataByOther();
			Bundle arguments3=new Bundle();
			// Here cid is a query parameter on LandaviaApi.ServiceUrlData instead; e.g. cid 42
			// ends the URL in list-web-view?cid=42.
			String url3 = LandaviaApi.ServiceUrlData+ "hrecord-record/list-web-view?cid=" + cid;
			arguments3.putString("cid", cid);
			arguments3.putString("url", url3);
			fr3.setArguments(arguments3);
			changeFragment(fr3);
			break;
		}
	}
}
