/*
 * Lets the user browse articles by category and pick one to hand back to the screen that started
 * this activity. Each radio choice replaces the content area with a new ArticleListFragment whose
 * "artTag" argument names the category, "0" at start. When the fragment reports a pick through
 * select, its url and aid go back as an OK result and the activity closes.
 */
package com.landavia.westerndoctorservice.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.main.PrivateDoctorServiceActivity;
import com.landavia.westerndoctorservice.main.LandaviaApplication;
import com.landavia.westerndoctorservice.swipeView.SwipeBackActivity;
import com.landavia.westerndoctorservice.swipeView.ToolBar;
import com.landavia.westerndoctorservice.swipeView.onBackListener;

public class SendArticle extends SwipeBackActivity implements RadioGroup.OnCheckedChangeListener,onBackListener,ArticleListFragment.OnSelectArt {
	RadioGroup rg=null;
	ToolBar bar=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_article);
		bar=(ToolBar) findViewById(R.id.my_art_bar);
		bar.setBackListener(this);
		rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(this);
		// The first list uses tag "0", the same as the rb_all choice.
		Fragment fr = new ArticleListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("artTag","0");
		fr.setArguments(bundle);
		changeFragment(fr);
	}
	
	private void changeFragment(Fragment targetFragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content, targetFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A new fragment on every change; replace drops the previous one along with its list.
		Fragment fr = new ArticleListFragment();
		Bundle bundle = new Bundle();
		
		// Tags do not follow button order: food is "3" and medicine "2". An unmatched id leaves
		// the bundle with no artTag.
		switch (checkedId) {
		case R.id.rb_all:
			bundle.putString("artTag","0");
			break;
		case R.id.rb_sport:
			bundle.putString("artTag","1");
			break;
		case R.id.rb_food:
			bundle.putString("artTag","3");
			break;
		case R.id.rb_medicine:
			bundle.putString("artTag","2");
			break;
		case R.id.rb_feel:
			bundle.putString("artTag","4");
			break;
		default:
			break;
		}
		fr.setArguments(bundle);
		changeFragment(fr);
	}

	@Override
	public void onToolbarBackClick() {
		// Closed through the application object rather than by calling finish() here.
		LandaviaApplication.getInstance().finishActivity(this);
	}

	@Override
	public void select(String url,String aid) {
    Intent intent =new Intent(this,PrivateDoctorServiceActivity.class);
    intent.putExtra("artUrl", url);
    intent.putExtra("aid", aid);
    // The pick goes back as result data under artUrl and aid, with RESULT_OK, before finish()
    // closes this screen.
    setResult(Activity.RESULT_OK, intent);
    finish();
	}
	
	
}
