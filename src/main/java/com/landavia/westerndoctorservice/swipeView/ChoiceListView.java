/*
 * Shows a full-width, bottom-anchored dialog with a single-choice list. The class itself is both
 * the list's adapter and its click listener. showDialog stores the title, selection, listener and
 * ChoiceAdapter and then shows the dialog. getView marks the selected row. A row click moves the
 * mark and informs the listener but leaves the dialog open. The cancel button dismisses it.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.westerndoctorservice.R;

/**
 * 项目选择框
 */
public class ChoiceListView extends BaseAdapter
		implements android.widget.AdapterView.OnItemClickListener, android.view.View.OnClickListener {
	private Dialog dialog;
	private TextView titleView;
	private ChoiceAdapter adapter;
	private ListView choiceList;
	private LayoutInflater inflater;
	/**
	 * -1 matches no row, so nothing is marked.
	 */
	private int selection = -1;
	private onChoiceSelectListener listener;
	/**
	 * When false, no row shows the check mark, even the selected one.
	 */
	private boolean displayOKImageEnable = true;

	@SuppressWarnings("deprecation")
	public ChoiceListView(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(context, R.style.ChoiceDialogStyles);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setContentView(R.layout.common_dialog_choice);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(p);

		titleView = (TextView) dialog.findViewById(R.id.title);
		choiceList = (ListView) dialog.findViewById(R.id.choice_list);
		// Set before any ChoiceAdapter exists; getCount returns 0 until showDialog supplies one.
		choiceList.setAdapter(this);
		choiceList.setOnItemClickListener(this);

		dialog.findViewById(R.id.cancel).setOnClickListener(this);

	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		if (dialog != null) {
			dialog.setOnShowListener(listener);
		}
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null) {
			dialog.setOnDismissListener(listener);
		}
	}
	
	public void setDisplayOKImageEnable(boolean displayOKImageEnable) {
		this.displayOKImageEnable = displayOKImageEnable;
	}

	/**
	 * 显示弹出框
	 * 
	 * @param title
	 *            弹出框名
	 * @param selection
	 *            选择项
	 * @param listener
	 *            选择监听
	 * @param adapter
	 *            数据适配器
	 */
	public void showDialog(String title, int selection, onChoiceSelectListener listener, ChoiceAdapter adapter) {
		// Ignored completely while the dialog is showing, so the earlier title, selection,
		// listener and adapter stay in place.
		if (dialog != null && !dialog.isShowing()) {
			titleView.setText(title);
			this.selection = selection;
			this.listener = listener;
			this.adapter = adapter;
			dialog.show();
		}
	}

	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public Dialog getDialog() {
		return dialog;
	}
	/**
	 * 获取项目总数
	 */
	@Override
	public int getCount() {
			// No adapter means an empty list.
			return adapter == null ? 0 : adapter.getCount();
	}
	/**
	 * 按位置posistion获取您需要显示的项目的一个项目
	 */
	@Override
	public Object getItem(int posistion) {
		// The fallback text is returned only when there is no data. getCount is 0 then, so the
		// list does not normally ask for it.
		return (adapter != null && adapter.getCount() != 0) ? adapter.getItem(posistion) : "It is no data,Please check params";
	}
	/**
	 * 获取行id
	 */
	@Override
	public long getItemId(int posistion) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Caches a row's two TextViews in the row's tag, so recycled rows skip findViewById.
	 */
	private class HoldView {
		TextView choiceItemView;
		TextView selectChoiceView;
	}
	/**
	 * 获取每一项的视图
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView hold;
		// Inflates only when the ListView has no recycled row to reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.common_dialog_choice_item, parent, false);
			hold = new HoldView();
			hold.choiceItemView = (TextView) convertView.findViewById(R.id.choice_item);
			hold.selectChoiceView = (TextView) convertView.findViewById(R.id.select_choice);
			convertView.setTag(hold);
		} else {
			hold = (HoldView) convertView.getTag();
		}

		hold.choiceItemView.setText((String) getItem(position));

		// The mark needs both a matching position and displayOKImageEnable.
		if (selection == position && displayOKImageEnable) {
			hold.selectChoiceView.setVisibility(View.VISIBLE);
		} else {
			hold.selectChoiceView.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Redraws the list so the mark moves to the clicked row.
		selection = position;
		notifyDataSetChanged();
		if (listener != null) {
			listener.onChangeSelection(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button is registered with this listener.
		switch (v.getId()) {
		case R.id.cancel:
			dismissDialog();
			break;
		}
	}
}
