/*
 * Builds the picker's views in code and drives three WheelViews from nested lists. setPicker
 * stores the lists and loads each wheel through setWheel. With linkage, the changing listeners on
 * the first two wheels swap the next wheel's adapter and reset it to 0; because setCurrentItem
 * always notifies, one change runs down the whole chain. show adds the dim layer to the activity's
 * content frame, and dismiss removes it only after the out animation, with showing and dismissing
 * keeping the two from overlapping.
 */
package com.landavia.westerndoctorservice.widget.listviewcity;

import java.util.ArrayList;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavia.westerndoctorservice.wheelview.WheelView;
import com.landavia.westerndoctorservice.wheelview.XOnChangedListener;

/**
 * 三级联动选择器: three wheels in a panel that slides up from the bottom of the activity, over a
 * dimmed screen. With linkage, the second wheel shows the items under the first wheel's current
 * item and the third those under the first two; moving a wheel puts the wheels after it back to
 * their first item. 确定 hands the three indices to the OnOptionsSelectListener and closes the
 * panel; 取消 or a touch on the dimmed part closes it.
 */
public class OptionsPickerView<T> {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private Activity activity;
	private FrameLayout rootView;
	private LinearLayout panel;
	private TextView titleView;
	private WheelView[] wheels = new WheelView[3];
	/**
	 * True from show until the removal posted by dismiss has run.
	 */
	private boolean showing;
	/**
	 * Set while the out animation runs, so further taps on 取消, 确定 or the dim layer start no second
	 * removal.
	 */
	private boolean dismissing;
	/**
	 * Bound to the main looper, so the delayed removal touches the views on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private ArrayList<T> options1Items;
	private ArrayList<ArrayList<T>> options2Items;
	private ArrayList<ArrayList<ArrayList<T>>> options3Items;
	private boolean linkage;

	private OnOptionsSelectListener optionsSelectListener;
	private OnDismissListener dismissListener;

	public OptionsPickerView(Activity activity) {
		this.activity = activity;
		float density = activity.getResources().getDisplayMetrics().density;
		// 12 dp in pixels, used as the padding of the bar texts.
		int pad = (int) (12 * density);

		rootView = new FrameLayout(activity);
		rootView.setBackgroundColor(0x60000000);
		// A tap outside the panel lands on the dim layer and closes the picker.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		// A clickable panel takes the taps on itself, so they do not fall through to the dim
		// layer's click and close the picker.
		panel.setClickable(true);

		LinearLayout topBar = new LinearLayout(activity);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Color.rgb(0xf0, 0xf0, 0xf0));
		TextView cancel = barText("取消", pad);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		topBar.addView(cancel);
		titleView = barText("", pad);
		titleView.setGravity(Gravity.CENTER);
		// Zero width with weight 1 gives the title all the space between 取消 and 确定.
		topBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView submit = barText("确定", pad);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (optionsSelectListener != null) {
					// Reports the wheels' indices as they stand at the tap, then closes the panel.
					optionsSelectListener.onOptionsSelect(wheels[0].getCurrentItem(), wheels[1].getCurrentItem(),
							wheels[2].getCurrentItem());
				}
				dismiss();
			}
		});
		topBar.addView(submit);
		panel.addView(topBar);

		LinearLayout wheelRow = new LinearLayout(activity);
		for (int i = 0; i < 3; i++) {
			wheels[i] = new WheelView(activity);
			wheels[i].setVisibleItems(5);
			wheels[i].setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
					activity.getResources().getDisplayMetrics()));
			// Zero widths with equal weights split the row into three equal columns.
			wheelRow.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		panel.addView(wheelRow);

		rootView.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		wheels[0].addChangingListener(new Selected(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				// Without linkage, or when index has no list under it, the second wheel keeps its
				// items.
				if (linkage && options2Items != null && index < options2Items.size()) {
					setWheel(1, options2Items.get(index));
					// Resetting to 0 also fires the second wheel's listener, which reloads the
					// third wheel for the new pair of indices.
					wheels[1].setCurrentItem(0);
				}
			}
		}));
		wheels[1].addChangingListener(new Selected(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index) {
				// The third list depends on both indices, so the first wheel's current item is
				// read here.
				int first = wheels[0].getCurrentItem();
				if (linkage && options3Items != null && first < options3Items.size()
						&& index < options3Items.get(first).size()) {
					setWheel(2, options3Items.get(first).get(index));
					wheels[2].setCurrentItem(0);
				}
			}
		}));
	}

	private TextView barText(String text, int pad) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setPadding(pad, pad, pad, pad);
		return view;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * The wheels' items: options1Items, the lists under each of them, and the lists under each of
	 * those. The id lists, of the same shape, stay with the caller, which reads them itself. Without linkage the second and
	 * third wheels show the first list of their level.
	 */
	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
			ArrayList<ArrayList<ArrayList<T>>> options3Items, ArrayList<T> ids1, ArrayList<ArrayList<T>> ids2,
			ArrayList<ArrayList<ArrayList<T>>> ids3, boolean linkage) {
		this.options1Items = options1Items;
		this.options2Items = options2Items;
		this.options3Items = options3Items;
		this.linkage = linkage;
		setWheel(0, options1Items);
		// A null or empty level leaves its wheel empty, since ArrayWheelAdapter takes null as an
		// empty list.
		setWheel(1, options2Items == null || options2Items.isEmpty() ? null : options2Items.get(0));
		setWheel(2, options3Items == null || options3Items.isEmpty() || options3Items.get(0).isEmpty() ? null
				: options3Items.get(0).get(0));
		// With linkage, this runs the listener chain from index 0, loading the same first lists
		// again.
		setSelectOptions(0, 0, 0);
	}

	/** The wheels here never wrap around; callers ask for none. */
	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
	}

	/** Selects the three items; each wheel's linked items follow the one before it. */
	public void setSelectOptions(int option1, int option2, int option3) {
		// Order matters: with linkage, setting a wheel replaces the next wheel's items and resets
		// it to 0, so the wheels must be set first to last. For (2, 1, 0), wheel 0 at 2 loads
		// options2Items.get(2) and options3Items.get(2).get(0). Wheel 1 at 1 then loads
		// options3Items.get(2).get(1), and wheel 2 is set to 0. Indices out of range are clamped
		// by setCurrentItem.
		wheels[0].setCurrentItem(option1);
		wheels[1].setCurrentItem(option2);
		wheels[2].setCurrentItem(option3);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		optionsSelectListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	boolean isShowing() {
		return showing;
	}

	public void show() {
		// Adding rootView a second time would throw, since a view can have only one parent.
		if (showing) {
			return;
		}
		showing = true;
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(rootView);
		// Only the panel slides in; the dim layer appears at once.
		panel.startAnimation(AnimationUtils.loadAnimation(activity,
				PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, true)));
	}

	private void dismiss() {
		if (!showing || dismissing) {
			return;
		}
		dismissing = true;
		Animation out = AnimationUtils.loadAnimation(activity,
				PickerViewAnimateUtil.getAnimationResource(Gravity.BOTTOM, false));
		panel.startAnimation(out);
		// The removal waits for the out animation's duration, so the panel is seen leaving.
		// showing stays true until then, so show does nothing in the meantime.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) activity.findViewById(android.R.id.content)).removeView(rootView);
				// Both flags clear only after rootView is gone, so show can add it again.
				showing = false;
				dismissing = false;
				if (dismissListener != null) {
					dismissListener.onDismiss(OptionsPickerView.this);
				}
			}
		}, out.getDuration());
	}

	private void setWheel(int wheel, ArrayList<T> items) {
		// A fresh adapter each time makes WheelView measure again, so the column width follows the
		// new items.
		wheels[wheel].setAdapter(new TextAdapter(new ArrayWheelAdapter<T>(items)));
	}

	/** A WheelAdapter over a list; null is an empty list. */
	private static class ArrayWheelAdapter<T> implements WheelAdapter<T> {
		private ArrayList<T> items;

		ArrayWheelAdapter(ArrayList<T> items) {
			this.items = items == null ? new ArrayList<T>() : items;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public T getItem(int index) {
			// An index out of range gives null instead of throwing.
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}

		@Override
		public int indexOf(T item) {
			return items.indexOf(item);
		}
	}

	/** Shows a WheelAdapter's items in a WheelView as their text. */
	private static class TextAdapter implements com.landavia.westerndoctorservice.wheelview.WheelAdapter {
		private WheelAdapter<?> adapter;

		TextAdapter(WheelAdapter<?> adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return adapter.getItemsCount();
		}

		@Override
		public int getMaximumLength() {
			return 0;
		}

		@Override
		public String getItem(int index) {
			Object item = adapter.getItem(index);
			// Null items, including those out of range, show as empty text.
			return item == null ? "" : item.toString();
		}
	}

	/** Hands a wheel's new current item to an OnItemSelectedListener. */
	private static class Selected implements XOnChangedListener {
		private OnItemSelectedListener listener;

		Selected(OnItemSelectedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// oldValue is dropped, and equal old and new values still pass, so selecting the same
			// index again reloads the next wheel.
			listener.onItemSelected(newValue);
		}
	}
}
