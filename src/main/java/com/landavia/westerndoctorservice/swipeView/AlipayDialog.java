/*
 * Wraps an AlertDialog that has a confirm and a cancel button, and passes each button press on to
 * a caller-supplied listener. setInfo chooses the dialog message by comparing two amounts through
 * isEnoughMoney. The message must be set before show for it to appear.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 包含“是”和“否”的对话框。 判断当前余额和支付金额是否足够。如果足够提示是否直接使用余额支付
 * 如果余额不足。提示是否直接使用支付宝支付。
 */
public class AlipayDialog implements DialogInterface.OnClickListener {
	public interface OnClickListener {
		public void onClickSure();

		public void onClickCancel();
	}

	private AlertDialog mDialog;

	public AlipayDialog(Context context, OnClickListener listener) {
		mDialog = new AlertDialog.Builder(context).setPositiveButton("确定", this).setNegativeButton("取消", this)
				.create();
		this.mListener = listener;
	}

	public void setInfo(double allMoney, double money) {
		mDialog.setMessage(getDialogContent(allMoney, money));
	}

	/**
	 * Equal amounts count as enough. For example, 50 against 50 gives true, and 80 against 50
	 * gives false.
	 */
	public boolean isEnoughMoney(double allMoney, double money) {
		if (allMoney <= money) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, allMoney 80 and money 50 fails isEnoughMoney, so the second prompt is returned.
	 */
	public String getDialogContent(double allMoney, double money) {
		String payForMoney = "是否直接支付?";
		String payForAlipay = "余额不足,是否支付宝支付?";
		String dialogContent = payForMoney;
		if (!isEnoughMoney(allMoney, money)) {
			dialogContent = payForAlipay;
		}
		return dialogContent;
	}

	private OnClickListener mListener;

	public AlipayDialog(Context context, OnClickListener listener, View view, String title) {
		mDialog = new AlertDialog.Builder(context).setPositiveButton("确定", this).setNegativeButton("取消", this)
				.setTitle(title).setView(view).create();
		this.mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Both builders add only positive and negative buttons, so only these two values arrive.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			mListener.onClickSure();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			mListener.onClickCancel();
			break;
		}
	}

	/**
	 * The isShowing guards make repeated show or dismiss calls do nothing.
	 */
	public void show() {
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
