/*
 * An AlertDialog whose content comes from a layout resource id. By default it sits at the bottom
 * of the screen with a custom window animation. onCreate reads layoutID and isBottom once, so
 * setLayoutID and setShowPosition must be called before the dialog is first shown.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import com.landavia.westerndoctorservice.R;

public class ShowDialog extends AlertDialog {
	/**
	 * Must be a real layout id before the first show, because onCreate passes it straight to
	 * setContentView.
	 */
	private int layoutID = 0;
	private boolean isBottom = true;

	public ShowDialog(Context context) {
	    super(context, 0);
	}

	public ShowDialog(Context context, int theme) {
	    super(context, theme);
	}

	public ShowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
	    super(context, cancelable, cancelListener);
	}

	public void setShowPosition(boolean isBottom){
		this.isBottom=isBottom;
	}
	public void setLayoutID(int layoutID) {
		this.layoutID=layoutID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(layoutID);
	    // False keeps the default window gravity and animation.
	    if(isBottom){
	    	  Window w = getWindow();
	  	      w.setGravity(Gravity.BOTTOM);
	  	      w.setWindowAnimations(R.style.dialogStyles);
	    }
	    
	}
}
