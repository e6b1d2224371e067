// Stand-in for the JPush push SDK's InstrumentedActivity: an Activity that reports its resume and
// pause to JPushInterface. No push service runs here.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
}
