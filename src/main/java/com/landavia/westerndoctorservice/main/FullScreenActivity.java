/*
 * Shows a full-screen trend chart of one user's health measurements, and lets the user pick the
 * measurement kind, the time granularity and the period. Four Command objects form a chain.
 * HealthType reads the chosen kind, HealthTimeType resets the granularity, HealthTime fetches the
 * dates that have data and fills the year, month and day wheels, and HealthChart fetches and plots
 * the series; each step calls done() to run the next. All steps read and write one shared Params
 * object, so a later step sees what earlier steps set. The two network steps go on with the chain
 * only from their completion callbacks, and once the chart has loaded or failed, turning the
 * device back to portrait closes the screen.
 */
package com.landavia.westerndoctorservice.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.westerndoctorservice.R;
import com.landavia.westerndoctorservice.dao.JsonToModel;
import com.landavia.westerndoctorservice.dao.LandaviaApi;
import com.landavia.westerndoctorservice.model.HealthMeasureModel;
import com.landavia.westerndoctorservice.model.MeasureInfoModel;
import com.landavia.westerndoctorservice.swipeView.AlipayDialog;
import com.landavia.westerndoctorservice.swipeView.ChartView;
import com.landavia.westerndoctorservice.swipeView.GravitySensor;
import com.landavia.westerndoctorservice.wheelview.WheelAdapter;
import com.landavia.westerndoctorservice.wheelview.WheelView;
import com.landavia.westerndoctorservice.wheelview.XOnChangedListener;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FullScreenActivity extends Activity implements
		GravitySensor.onGravitySensorListener, View.OnClickListener {

	/**
	 * Set when the chart request has completed or failed; until then a portrait reading from the
	 * sensor does not close the screen.
	 */
	private boolean isInitComplete = false;

	/**
	 * Shared selection state, read and written by every link of the command chain and by the chart
	 * adapter.
	 */
	private Params mParams;
	private String SubUserID;
	private GravitySensor mGSensor;

	private HealthType mHealthType;

	private HealthTimeType mHealthTimeType;

	private HealthTime mHealthTime;
	private HealthChart mHealthChart;
	private ProgressBar waiting;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.full_screen);

		final ImageView toolbar_bottom_type = (ImageView) findViewById(R.id.chart_type);
		toolbar_bottom_type.setOnClickListener(this);

		findViewById(R.id.time_selection).setOnClickListener(this);

		findViewById(R.id.shrink_screen).setOnClickListener(this);

		mParams = new Params();
		// Intent extras seed the selection: the kind defaults to index 3 when the extra is absent,
		// and granularity starts at 1, which Params turns into a whole-month range.
		mParams.setType(getIntent().getIntExtra("Type", 3));
		mParams.setStartTime(getIntent().getStringExtra("StartTime"));
		mParams.setEndTime(getIntent().getStringExtra("EndTime"));
		mParams.setTypeTime(1);
		SubUserID = getIntent().getStringExtra("SubUserID");
		// The same name feeds both titles and toasts, through getRelationName and
		// getUserNameString.
		name=getIntent().getStringExtra("name");
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mHealthType = new HealthType(FullScreenActivity.this, inflater);

		mHealthTimeType = new HealthTimeType(FullScreenActivity.this, inflater);

		mHealthTime = new HealthTime(FullScreenActivity.this, inflater);

		mHealthChart = new HealthChart();

		// Chain: chart type -> time type -> time range -> chart data
		mHealthType.setCommand(mHealthTimeType);

		mHealthTimeType.setCommand(mHealthTime);

		mHealthTime.setCommand(mHealthChart);

		// Starts the chain. HealthType takes the kind from its wheel, and the later links run
		// until HealthChart's request ends.
		mHealthType.execute();

		mGSensor = new GravitySensor(FullScreenActivity.this);
		mGSensor.setListener(this);
		waiting = (ProgressBar) findViewById(R.id.waiting);
	}

	@Override
	public void onResume() {
		// The sensor listens only while the activity is resumed; onPause removes the listener
		// again.
		mGSensor.registerListener();
		super.onResume();
	}

	@Override
	public void onPause() {
		mGSensor.unregisterListener();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chart_type: {
			mHealthType.show();
			break;
		}

		case R.id.time_selection: {
			mHealthTime.show();
			break;
		}

		// Leaves with RESULT_OK, the same as the back key.
		case R.id.shrink_screen:
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the day count of the month in time plus two, so "1970-2-1" gives 28 + 2 = 30. The
	 * text must be "year-month-day" with two dashes, and HealthChart caps the result to its
	 * 33-slot axis row.
	 */
	private int calculateDayLength(String time) {
		int firstLength = time.indexOf("-");
		int lastLength = time.lastIndexOf("-");

		String year = time.substring(0, firstLength);

		String month = time.substring(firstLength + 1, lastLength);

		String day = calculateDayFromYearAndMonth(year, month);

		return Integer.parseInt(day) + 2;
	}

	private String getRelationName() {
		return name;
	}

	private String getUserNameString() {
		return name;
	}

	/**
	 * A link in a chain: execute does the step's work and done runs the next link, while a null
	 * next link ends the chain. Steps that wait for the network call done from their completion
	 * callback rather than from execute.
	 */
	private abstract class Command {

		private Command mCommand;

		// Runs the next command in the chain, if any.
		public final void done() {
			if (mCommand != null) {
				mCommand.execute();
			}
		}

		protected abstract void execute();

		public final void setCommand(final Command command) {
			mCommand = command;
		}
	}

	/**
	 * Returns the day count as text. Months are compared as strings, so they must be written
	 * without leading zeros. Any month outside both lists gets the February count, which is 29
	 * when the year is divisible by 4 but not by 100, or is divisible by 400 (2000 gives 29, 1900
	 * gives 28).
	 */
	private String calculateDayFromYearAndMonth(String year, String month) {
		String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		String[] months_little = { "4", "6", "9", "11" };

		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);

		String time = "28";

		if (list_big.contains(String.valueOf(month))) {
			time = "31";
		} else if (list_little.contains(String.valueOf(month))) {
			time = "30";
		} else {
			int yearInt = Integer.parseInt(year);
			if (yearInt % 4 == 0 && yearInt % 100 != 0 || yearInt % 400 == 0) {
				time = "29";
			}
		}

		return time;
	}

	/**
	 * Closes the screen on return to portrait, but only after the first chart load has ended, so
	 * an early portrait reading does not end it.
	 */
	@Override
	public void onChangeDone(GravitySensor.GravitySensorStatus fullStatus) {
		if (fullStatus.equals(GravitySensor.GravitySensorStatus.PORTRAIT)) {
			if (isInitComplete) {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with RESULT_OK before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * First link: holds the kind-selection dialog and writes the wheel's index into Params.type,
	 * which indexes the four names both here and in Params.getTypeString.
	 */
	private class HealthType extends Command implements
			AlipayDialog.OnClickListener {

		private AlipayDialog dialog;
		private ImageView chartType;
		private WheelView typeView;

		public HealthType(Context context, final LayoutInflater inflater) {
			chartType = (ImageView) findViewById(R.id.chart_type);

			final View contentView = inflater.inflate(R.layout.timetype_dialog,
					null);

			dialog = new AlipayDialog(context, this, contentView, "选择表类型");

			typeView = (WheelView) contentView
					.findViewById(R.id.time_selection);

			typeView.setVisibleItems(3);

			typeView.setAdapter(new HealthTypeAdapter());

			typeView.setTextSize((int) UtilsMethod.getRawSize(
					FullScreenActivity.this, TypedValue.COMPLEX_UNIT_DIP, 16.0F));

			// The wheel starts at the kind passed in the intent, so the first execute keeps that
			// kind.
			typeView.setCurrentItem(mParams.getType());
		}

		private class HealthTypeAdapter implements WheelAdapter {

			private final String[] TYPE_LIST = { "收缩压", "舒张压", "心率", "血糖" };

			@Override
			public int getCount() {
				return TYPE_LIST.length;
			}

			@Override
			public String getItem(int position) {
				return TYPE_LIST[position];
			}

			@Override
			public int getMaximumLength() {
				return 0;
			}
		}

		@Override
		public void onClickSure() {
			mParams.setType(typeView.getCurrentItem());
			done();
		}

		@Override
		public void onClickCancel() {
			// Do nothing.
		}

		public void show() {
			dialog.show();
		}

		@Override
		protected void execute() {
			mParams.setType(typeView.getCurrentItem());
			done();
		}
	}

	/**
	 * Second link: three tabs choose granularity 0, 1 or 2, and the tab of the current value is
	 * drawn white while the others are grey.
	 */
	private class HealthTimeType extends Command implements View.OnClickListener {

		private static final int Type_Time_Default = 1;

		private TextView typeHour;
		private TextView typeDay;
		private TextView typeMonth;

		public HealthTimeType(Context context, final LayoutInflater inflater) {
			typeHour = (TextView) findViewById(R.id.type_hour);
			typeHour.setOnClickListener(this);

			typeDay = (TextView) findViewById(R.id.type_day);
			typeDay.setOnClickListener(this);

			typeMonth = (TextView) findViewById(R.id.type_month);
			typeMonth.setOnClickListener(this);
		}

		private void reset() {
			mParams.setTypeTime(Type_Time_Default);
			setTypeTimeToDay();
		}

		@Override
		public void execute() {
			reset();
			done();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.type_hour: {
				mParams.setTypeTime(0);
				setTypeTimeToHour();
				break;
			}

			case R.id.type_day: {
				mParams.setTypeTime(1);
				setTypeTimeToDay();
				break;
			}

			case R.id.type_month: {
				mParams.setTypeTime(2);
				setTypeTimeToMonth();
				break;
			}

			default: {
				mParams.setTypeTime(Type_Time_Default);
				break;
			}
			}

			// Any tab tap, even on the current tab, reruns the date fetch and then the chart for
			// the new granularity.
			done();
		}

		private void setTypeTimeToMonth() {
			typeHour.setTextColor(0xff686c6d);
			typeDay.setTextColor(0xff686c6d);

			typeMonth.setTextColor(0xffffffff);
		}

		private void setTypeTimeToDay() {
			typeHour.setTextColor(0xff686c6d);
			typeDay.setTextColor(0xffffffff);
			typeMonth.setTextColor(0xff686c6d);
		}

		private void setTypeTimeToHour() {
			typeHour.setTextColor(0xffffffff);
			typeDay.setTextColor(0xff686c6d);
			typeMonth.setTextColor(0xff686c6d);
		}
	}

	/**
	 * Third link: fetches the dates that have data for the current kind and offers them in the
	 * year, month and day wheels. It also drives the previous and next buttons, and turns the
	 * wheel positions into Params start and end times before the chart link runs.
	 */
	private class HealthTime extends Command implements
			AlipayDialog.OnClickListener, NetworkListener, View.OnClickListener {

		private static final int NETWORK_USER_MEASURE = 1;

		private MeasureInfoModel measureInfos;

		private AlipayDialog dialog;
		private WheelView yearView;
		private WheelView monthView;
		private WheelView dayView;
		private ImageView timePre;
		private ImageView timeNext;

		private YearAdapter yearAdapter = new YearAdapter();
		private MonthAdapter monthAdapter = new MonthAdapter();
		private DayAdapter dayAdapter = new DayAdapter();

		public HealthTime(Context context, final LayoutInflater inflater) {
			final View contentView = inflater.inflate(R.layout.time_dialog, null);
			dialog = new AlipayDialog(context, this, contentView, "选择时间");

			yearView = (WheelView) contentView.findViewById(R.id.year);
			yearView.setVisibleItems(3);
			yearView.setAdapter(yearAdapter);
			monthView = (WheelView) contentView.findViewById(R.id.month);
			monthView.setVisibleItems(3);
			monthView.setAdapter(monthAdapter);
			dayView = (WheelView) contentView.findViewById(R.id.day);
			dayView.setVisibleItems(3);
			dayView.setAdapter(dayAdapter);

			int textSize = (int) UtilsMethod.getRawSize(FullScreenActivity.this,
					TypedValue.COMPLEX_UNIT_DIP, 16.0F);

			// Changing the year puts the month at 0, and changing the month puts the day at 0, so
			// a lower wheel never keeps an index from a different parent.
			yearView.addChangingListener(new XOnChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					monthView.setCurrentItem(0);
				}

			});
			monthView.addChangingListener(new XOnChangedListener() {

				@Override
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					dayView.setCurrentItem(0);
				}

			});

			dayView.setTextSize(textSize);
			monthView.setTextSize(textSize);
			yearView.setTextSize(textSize);

			timePre = (ImageView) findViewById(R.id.time_pre);
			timePre.setOnClickListener(this);
			timeNext = (ImageView) findViewById(R.id.time_next);
			timeNext.setOnClickListener(this);
		}

		public void show() {
			// With no years loaded there is nothing to pick, so a toast replaces the dialog.
			if (yearView.getAdapter().getCount() == 0) {
				Toast.makeText(FullScreenActivity.this, "目前还没有上传的数据",
						Toast.LENGTH_LONG).show();
			} else {
				dialog.show();
			}
		}

		@Override
		public void onClickSure() {
			calculateTime();
			done();
		}

		@Override
		public void onClickCancel() {
			// Do nothing.
		}

		@Override
		public void onDao(final int id, final JSONObject result) {
			switch (id) {
			case NETWORK_USER_MEASURE:
				// The old data is cleared before the parsed result replaces it.
				if (measureInfos != null) {
					measureInfos.clear();
				}
				
				measureInfos = JsonToModel.getUserMeasureData(result);
				break;
			}
		}

		@Override
		public void onError(final int id, final int error_code,final String toast) {
			Toast.makeText(getApplicationContext(), toast,
					Toast.LENGTH_LONG).show();
			waiting.setVisibility(View.GONE);
		}

		@Override
		public void onComplete(final int id) {
			switch (id) {
			case NETWORK_USER_MEASURE: {
				reset();
				calculateTime();
				done();
				waiting.setVisibility(View.GONE);
				break;
			}
			}
		}

		private void reset() {
			yearView.setCurrentItem(0);
		}

		@Override
		public void execute() {
			// Only starts the request; the chain goes on from onComplete.
			LandaviaApi.userMeasureDate(SubUserID, mParams.getType(),
					NETWORK_USER_MEASURE, this);
		}

		private class YearAdapter implements WheelAdapter {

			@Override
			public int getCount() {
				return measureInfos == null ? 0 : measureInfos.size();
			}

			@Override
			public String getItem(int position) {
				return measureInfos == null || measureInfos.size() == 0 ? ""
						: measureInfos.getYearData(position).getValue()
								.toString();
			}

			@Override
			public int getMaximumLength() {
				return 0;
			}
		}

		private class MonthAdapter implements WheelAdapter {

			@Override
			public int getCount() {
				return measureInfos == null || measureInfos.size() == 0 ? 0
						: measureInfos.getYearData(yearView.getCurrentItem())
								.size();
			}

			@Override
			public String getItem(int position) {
				// Returns empty text at granularity 2, where only the year matters for the range.
				return measureInfos == null || measureInfos.size() == 0
						|| mParams.getTypeTime() > 1 ? "" :
					measureInfos.getYearData(yearView.getCurrentItem())
								.getMonthData(position).getValue().toString();
			}

			@Override
			public int getMaximumLength() {
				return 0;
			}
		}

		private class DayAdapter implements WheelAdapter {

			@Override
			public int getCount() {
				return measureInfos == null || measureInfos.size() == 0 ? 0
						: measureInfos
								.getYearData(yearView.getCurrentItem())
								.getMonthData(monthView.getCurrentItem()).size();
			}

			@Override
			public String getItem(int position) {
				// Returns empty text at granularity 1 or 2, where the day is not used.
				return measureInfos == null || measureInfos.size() == 0
						|| mParams.getTypeTime() > 0 ? ""
						: measureInfos
								.getYearData(yearView.getCurrentItem())
								.getMonthData(monthView.getCurrentItem())
								.getDayData(position).toString();
			}

			@Override
			public int getMaximumLength() {
				return 0;
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.time_pre: {
				calculatePreTime();
				calculateTime();
				done();
				break;
			}

			case R.id.time_next: {
				calculateNextTime();
				calculateTime();
				done();
				break;
			}
			}
		}

		/**
		 * Reads the wheels' texts, not their indexes. An empty year text, as when no data is
		 * loaded, makes Params fall back to the default range.
		 */
		private void calculateTime() {
			String year = yearView.getAdapter()
					.getItem(yearView.getCurrentItem());
			String month = monthView.getAdapter()
					.getItem(monthView.getCurrentItem());
			String day = dayView.getAdapter()
					.getItem(dayView.getCurrentItem());

			mParams.calculateTime(year, month, day);
		}

		/**
		 * Steps to the neighbouring period at the current granularity: 0 moves by day, 1 by month
		 * and 2 by year.
		 */
		private void calculatePreTime() {
			switch (mParams.getTypeTime()) {
			case 0: {
				hourPre();
				break;
			}

			case 1: {
				monthPre();
				break;
			}

			case 2: {
				yearPre();
				break;
			}
			}
		}

		private void calculateNextTime() {
			switch (mParams.getTypeTime()) {
			case 0: {
				hourNext();
				break;
			}

			case 1: {
				monthNext();
				break;
			}

			case 2: {
				yearNext();
				break;
			}
			}
		}

		/**
		 * Moves the day wheel one index up, rolling over to monthPre past the last day; the month
		 * change listener then puts the day at 0.
		 */
		private void hourPre() {

			int index = dayView.getCurrentItem();

			if (++index < dayAdapter.getCount()) {

				dayView.setCurrentItem(index);

			} else {

				monthPre();
			}
		}

		/**
		 * Rolls over to yearPre past the last month, and the year listener then puts the month at
		 * 0.
		 */
		private void monthPre() {

			int index = monthView.getCurrentItem();

			if (++index < monthAdapter.getCount()) {
				monthView.setCurrentItem(index);
			} else {
				yearPre();
			}
		}

		/**
		 * At the last year there is nowhere further to go, so a toast says so. The wheels stay
		 * put, so calculateTime and done reload the same range.
		 */
		private void yearPre() {
			int index = yearView.getCurrentItem();

			if (++index < yearAdapter.getCount()) {
				yearView.setCurrentItem(index);
			} else {
				Toast.makeText(
						FullScreenActivity.this,
						"当前日期之前" + getRelationName() + "没有检测"
								+ mParams.getTypeString() + "数据",
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Moves the day wheel one index down. From index 0 it asks monthNext for the neighbouring
		 * month and, if that worked, jumps to that month's last day; the count is read after the
		 * month change, so it matches the new month.
		 */
		private void hourNext() {

			int index = dayView.getCurrentItem();

			if (--index == -1) {
				if (monthNext()) {
					dayView.setCurrentItem(dayAdapter.getCount() - 1);
				}
			} else {
				dayView.setCurrentItem(index);
			}

		}

		/**
		 * Returns whether a move happened, so hourNext knows whether it may set the day.
		 */
		private boolean monthNext() {

			int index = monthView.getCurrentItem();

			if (--index == -1) {

				if (yearNext()) {
					monthView.setCurrentItem(monthAdapter.getCount() - 1);
					return true;
				}

				return false;

			} else {

				monthView.setCurrentItem(index);

				return true;

			}
		}

		/**
		 * Returns false with a toast when the year wheel is already at index 0.
		 */
		private boolean yearNext() {
			int index = yearView.getCurrentItem();

			if (--index == -1) {
				Toast.makeText(
						FullScreenActivity.this,
						"当前日期之后" + getRelationName() + "没有检测"
								+ mParams.getTypeString() + "数据",
						Toast.LENGTH_LONG).show();

				return false;

			} else {
				yearView.setCurrentItem(index);

				return true;
			}
		}
	}

	/**
	 * Last link: requests the series for the range in Params and serves it to the ChartView as its
	 * adapter. It also moves the floating label while the chart is touched.
	 */
	private class HealthChart extends Command implements NetworkListener,
			ChartView.ChartViewBaseAdapter, ChartView.onTouchMoveListener {
		private static final int NETWORK_MEASURE_DATA = 2;

		private HealthMeasureModel mesaureModel;

		private LinearLayout mChartViewTouchVisible;
		private LinearLayout mChartViewTouchGone;
		private FrameLayout mChartViewTouchMoveArea;
		private TextView mChartViewLable;
		private TextView mTitleView;
		private TextView mChartViewTime;
		private ProgressBar waitting;

		private ChartView chart;

		/**
		 * X-axis slot rows per granularity: 26 slots for 0, 33 for 1 and 14 for 2, and each entry
		 * equals its index.
		 */
		private final int[][] areaX = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
				12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25 },

				{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
						18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
						32 },

				{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 } };

		public HealthChart() {
			chart = (ChartView) findViewById(R.id.chart_view);

			chart.setAdapter(this);
			chart.setListener(this);

			mChartViewTouchGone = (LinearLayout) findViewById(R.id.chart_view_touch_gone);
			mChartViewTouchVisible = (LinearLayout) findViewById(R.id.chart_view_touch_visible);
			mChartViewTouchMoveArea = (FrameLayout) findViewById(R.id.chart_view_touch_move_area);
			mChartViewLable = (TextView) findViewById(R.id.chart_view_lable);
			mTitleView = (TextView) findViewById(R.id.health_title);
			mChartViewTime = (TextView) findViewById(R.id.chart_view_time);
			waitting=(ProgressBar) findViewById(R.id.waiting);
		}

		private void displayTitle(Params params) {
			mTitleView.setText(params.getTitle());
		}

		@Override
		public void onError(int id, int error_code, final String toast) {
			// The chart of the asked range could not be had: the old one goes, and the wait ends
			// as on completion.
			Toast.makeText(getApplicationContext(), toast,
					Toast.LENGTH_LONG).show();
			if (mesaureModel != null) {
				mesaureModel.clear();
			}
			chart.notifyDataChange();
			isInitComplete = true;
			if (waitting!=null) {
				waitting.setVisibility(View.GONE);
			}
		}

		@Override
		public void onDao(int id, final JSONObject result) {
			switch (id) {
			case NETWORK_MEASURE_DATA:
				if (mesaureModel != null) {
					mesaureModel.clear();
				}
				
				mesaureModel = JsonToModel.getHealthMeasureList(result);
				break;
			}
		}

		@Override
		public void onComplete(int id) {
			switch (id) {
			case NETWORK_MEASURE_DATA: {
				chart.notifyDataChange();
				isInitComplete = true;
				if (waitting!=null) {
					waitting.setVisibility(View.GONE);
				}
				break;
			}
			}
		}

		private int calculateAreaX(int typeTime, int position) {
			return areaX[typeTime][position];
		}

		@Override
		public float getX(int position) {
			return mesaureModel.getSeries(position).getxLabel();
		}

		@Override
		public float getY(int position) {
			return mesaureModel.getSeries(position).getyValue();
		}

		@Override
		public int getCount() {
			// Returns 0 when nothing is loaded or the series is empty; the position getters below
			// do not check for a missing model themselves.
			return mesaureModel == null || mesaureModel.isEmptySeries() ? 0
					: mesaureModel.sizeOfSeries();
		}

		@Override
		public int getAreaX(int position) {
			// Always reads row 1, the longest row, so every position below getAreaXSize, which is
			// at most 33, stays in range.
			return calculateAreaX(1, position);
		}

		@Override
		public int getAreaXSize() {
			int size;
			// At granularity 1 the axis spans the month's days plus two, taken from the start
			// time. A 31-day month gives 33, the full row, so the cap only guards longer results.
			// Other granularities use their full row.
			if (mParams.getTypeTime() == 1) {
				size = calculateDayLength(mParams.getStartTime());
				if (size > areaX[mParams.getTypeTime()].length) {
					size = areaX[mParams.getTypeTime()].length;
				}
			} else {
				size = areaX[mParams.getTypeTime()].length;
			}

			return size;
		}

		@Override
		public int getAreaY(int position) {
			return mesaureModel.getYBands(position).getValue();
		}

		@Override
		public int getColor(int position) {
			int color;

			// Band colours come as hex text. Replacing the leading "0x" with "ff" adds full alpha,
			// so "0x00ff00" becomes "ff00ff00"; that is parsed in base 16 and cut to its low 32
			// bits as an ARGB int. Empty or null text gives white.
			if (!TextUtils.isEmpty(mesaureModel.getYBands(position).getColor())) {
				String temp = mesaureModel.getYBands(position).getColor()
						.replaceFirst("0x", "ff");

				BigInteger result = new BigInteger(temp, 16);

				color = result.intValue();
			} else {
				color = Color.WHITE;
			}

			return color;
		}

		@Override
		public int getAreaYSize() {
			return mesaureModel == null || mesaureModel.isEmptyYBands() ? 0
					: mesaureModel.sizeOfYBands();
		}

		@Override
		public String getValue(int position) {
			return mesaureModel.getSeries(position).getyLabel();
		}

		@Override
		public void execute() {
			// The title is set from Params before the request, so it shows the new range even
			// while loading.
			displayTitle(mParams);
			LandaviaApi.measureList(SubUserID, mParams.getType(),
					mParams.getStartTime(), mParams.getEndTime(),
					mParams.getTypeTime(),
					NETWORK_MEASURE_DATA, this);
			if (waitting!=null) {
				waitting.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public String getAreaYLable(int position) {
			return mesaureModel.getYBands(position).getLabel();
		}

		@Override
		public void onEnd() {
			mChartViewTouchGone.setVisibility(View.VISIBLE);
			mChartViewTouchVisible.setVisibility(View.GONE);
		}

		@Override
		public void onBegin() {
			mChartViewTouchGone.setVisibility(View.GONE);
			mChartViewTouchVisible.setVisibility(View.VISIBLE);
		}

		@Override
		public void onMove(int x, String lable, String time) {
			// Centres the label on touch x: a label 100 wide at x 200 gives 50 - 200 = -150, and
			// adjustMoveX then keeps the label inside the area.
			mChartViewTouchMoveArea.scrollTo(
					adjustMoveX(mChartViewLable.getWidth() / 2 - x), 0);
			mChartViewLable.setText(lable);
			mChartViewTime.setText(time);
		}

		private int adjustMoveX(int x) {

			// Clamps x to the range from label width minus area width up to 0. With an area of 400
			// and a label of 100, 30 becomes 0 and -340 becomes -300, so the label never leaves
			// the area.
			int endX = -mChartViewTouchMoveArea.getWidth()
					+ mChartViewLable.getWidth();

			if (x > 0) {

				return 0;

			} else if (x < endX) {

				return endX;

			} else {

				return x;

			}
		}

		@Override
		public String getTime(int position) {

			String dateformat = "yyyy年MM月dd日";

			// The point time format follows granularity: minutes at 0, the day at 1 and the month
			// at 2.
			switch (mParams.getTypeTime()) {
			case 0: {
				dateformat = "yyyy年MM月dd日 HH:mm";
				break;
			}

			case 1: {
				dateformat = "yyyy年MM月dd日";
				break;
			}

			case 2: {
				dateformat = "yyyy年MM月";
				break;
			}
			}

			return UtilsMethod.TimeStamp2Date(
					mesaureModel.getSeries(position).getxValue(), dateformat);
		}

		@Override
		public String defaultTime() {

			// Text shown for a period with no measurement, built from the granularity and kind
			// names.
			return "当" + mParams.getTimeString() + "未检测" + mParams.getTypeString()
					+ "," + "为了" + getRelationName() + "的健康,请按规律检测"
					+ mParams.getTypeString() + "数据";
		}
	}

	/**
	 * Selection state: type is the kind index 0 to 3, and typeTime is the granularity 0 to 2.
	 * startTime and endTime are "year-month-day" texts without zero padding, as calculateMonth
	 * builds them and getTime parses them.
	 */
	private class Params {

		private int type;
		private int typeTime;
		private String startTime;
		private String endTime;

		public String getStartTime() {
			return startTime;
		}

		public String getEndTime() {
			return endTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int getTypeTime() {
			return typeTime;
		}

		public void setTypeTime(int typeTime) {
			this.typeTime = typeTime;
		}

		/**
		 * Maps granularity to a range: 0 gives one day, 1 the whole month and 2 the whole year. An
		 * empty year gives the fixed 1970 default, which getTitle treats as no data.
		 */
		public void calculateTime(String year, String month, String day) {
			if (TextUtils.isEmpty(year)) {
				calculateDefaultTime();
			} else {
				switch (getTypeTime()) {
				case 0: {
					calculateDay(year, month, day);
					break;
				}

				case 1: {
					calculateMonth(year, month);
					break;
				}

				case 2: {
					calculateYear(year);
					break;
				}
				}
			}
		}

		private void calculateDay(String year, String month, String day) {
			setStartTime(year + "-" + month + "-" + day);
			setEndTime(year + "-" + month + "-" + day);
		}

		private void calculateYear(String year) {
			setStartTime(year + "-1" + "-1");
			setEndTime(year + "-12" + "-31");
		}

		private void calculateDefaultTime() {
			setStartTime("1970-1-1");
			setEndTime("1970-1-31");
		}

		private void calculateMonth(String year, String month) {
			// The start is always day 1, and the end day comes from the month length.
			String day = calculateDayFromYearAndMonth(year, month);
			setStartTime(year + "-" + month + "-" + 1);
			setEndTime(year + "-" + month + "-" + day);
		}

		public String getTitle() {
			// The 1970 default range selects the no-data title.
			if (getTime().contains("1970")) {
				return getUserNameString() + "的" + getTypeString()
						+ "趋势图(暂无数据上传)";
			} else {
				return getUserNameString() + getTime() + getTypeString()
						+ "趋势图";
			}
		}

		// Falls through on purpose: hour adds day, month and year; day adds month and year.
		public String getTime() {
			// With a start of "Y-M-D", granularity 0 builds "D日", then "M月D日", then "Y年M月D日";
			// granularity 1 gives "Y年M月", and 2 gives "Y年".
			String result = "";
			switch (getTypeTime()) {
			case 0: {
				result = getStartTime().substring(
						getStartTime().lastIndexOf("-") + 1,
						getStartTime().length())
						+ "日";
			}

			case 1: {
				result = getStartTime().substring(
						getStartTime().indexOf("-") + 1,
						getStartTime().lastIndexOf("-"))
						+ "月" + result;
			}

			case 2: {
				result = getStartTime().substring(0,
						getStartTime().indexOf("-"))
						+ "年" + result;
				break;
			}
			}

			return result;
		}

		private String getTimeString() {
			// Indexed by granularity, so typeTime must be 0 to 2.
			String[] timeName = { "时", "日", "月" };
			return timeName[typeTime];
		}

		private String getTypeString() {
			// Indexed by kind, in the same order as the kind wheel's list.
			String[] typeName = { "收缩压", "舒张压", "心率", "血糖" };
			return typeName[type];
		}
	}
}
