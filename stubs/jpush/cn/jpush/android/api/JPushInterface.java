// Stand-in for the JPush push SDK's JPushInterface. There is no push service here: the calls only
// log what they were asked and no notification ever arrives. The action and extra names are the
// ones the SDK's broadcasts carry, for receivers such as util.MyReceiver.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String TAG = "JPushInterface";

	public static void init(Context context) {
		Log.i(TAG, "init: no push service in this build");
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		Log.i(TAG, "setAliasAndTags: alias=" + alias + " tags=" + tags);
	}

	public static void resumePush(Context context) {
		Log.i(TAG, "resumePush");
	}

	public static void stopPush(Context context) {
		Log.i(TAG, "stopPush");
	}

	/**
	 * Does nothing, not even log; in the JPush SDK onResume and onPause feed its page statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
