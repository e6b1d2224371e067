/*
 * Draws a line chart from a ChartViewBaseAdapter onto a white canvas. The area X and area Y
 * entries give the axis ranges and the coloured horizontal bands, and the data points are drawn as
 * rings joined by lines. Each onDraw first runs initDrawParams, which sets mRect and both scales;
 * every pixel mapping depends on these. A touch shows a vertical marker line and reports the
 * nearest point, or a placeholder, through onTouchMoveListener. When the adapter is missing or
 * either area list is empty, the view draws nothing and ignores touches.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.landavia.lib.android.utils.UtilsMethod;

/**
 * 自定义图表
 */
public class ChartView extends View {
	public interface onTouchMoveListener {
		void onMove(int pointX, String value, String time);

		void onEnd();

		void onBegin();
	}

	private TextPaint mTextPaint;
	private Paint mPaint;
	private ChartViewBaseAdapter mAdapter;
	private Rect mRect;
	// 点 去对应刻度时，X轴比例，Y轴比例
	private float mScaleX;
	private float mScaleY;
	/**
	 * The x of the last touch, in view pixels.
	 */
	private float mTouchMovePointX = 0;
	private boolean isTouchMove = false;
	private boolean isTouchable = true;

	private onTouchMoveListener mListener;

	private static final float POINT_RADIUS = 8.0f;
	private static final int LINES_COLOR = 0xFF2D7889;

	/**
	 * Scale value to real size
	 */
	private final float calculateScale(int max, int min, float origin,
			float screen) {
		float scale;
		// The screen span divided by the data span. For example, a width of 600 over area X 0..24
		// gives 25. max must differ from min, or float division gives infinity or NaN.
		scale = (screen - origin) / (max - min);
		return scale;
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private final void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		mTextPaint.setTextAlign(Align.CENTER);
		mTextPaint.setColor(0xFFAAAAAA);
		mTextPaint.setTextSize(UtilsMethod.getRawSize(getContext(), TypedValue.COMPLEX_UNIT_DIP, 14));
		mTextPaint.drawableState = getDrawableState();
		mRect = new Rect();
		// Installs a no-op listener, so onTouchEvent can call mListener without a null check
		// unless null is later passed to setListener.
		this.setListener(new onTouchMoveListener() {
			@Override
			public void onMove(int pointX, String valut, String time) {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onBegin() {
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This guard also protects the size-minus-one lookups in initDrawParams.
		if (isEmpty()) {
			return;
		}
		// The order matters. Scales come first, then bands and labels. Next come the filled
		// coloured circles and the lines, and then the smaller white circles, which turn each
		// point into a ring. The marker comes last so it sits on top.
		initDrawParams(canvas);
		drawBackgroundY(canvas);
		drawCoordinatesX(canvas);
		drawCoordinatesY(canvas);
		drawPointExcircle(canvas);
		drawLines(canvas);
		drawPointCircle(canvas);
		drawTouchMoveLine(canvas);
	}

	private void drawTouchMoveLine(Canvas canvas) {
		if (isTouchMove) {
			// The stroke width is still 3, left over from drawPointExcircle.
			mPaint.setColor(0xFFFFB400);
			canvas.drawLine(mTouchMovePointX, mRect.top, mTouchMovePointX,
					mRect.bottom, mPaint);
		}
	}

	private void drawPointCircle(Canvas canvas) {
		mPaint.setColor(Color.WHITE);
		// A radius 5 white fill over the radius 8 coloured fill leaves a 3 pixel ring.
		drawPoints(canvas, POINT_RADIUS - 3);
	}

	private void drawPointExcircle(Canvas canvas) {
		mPaint.setColor(LINES_COLOR);
		mPaint.setStrokeWidth(3);
		drawPoints(canvas, POINT_RADIUS);
	}

	private void initDrawParams(Canvas canvas) {
		mRect.top = 0;
		mRect.left = 0;
		// The origin is the bottom-left corner of the whole measured view.
		mRect.right = getMeasuredWidth();
		mRect.bottom = getMeasuredHeight();
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(1);

		// The first and last area X entries are treated as the axis ends.
		mScaleX = calculateScale(
				mAdapter.getAreaX(mAdapter.getAreaXSize() - 1),
				mAdapter.getAreaX(0), getOriginX(), mRect.right);

		// The axis maps bottom to top. For example, area Y 0..120 on a height of 480 gives -4, so
		// a value of 30 lands at 480 - 120 = 360.
		mScaleY = calculateScale(
				mAdapter.getAreaY(mAdapter.getAreaYSize() - 1),
				mAdapter.getAreaY(0), getOriginY(), mRect.top);

		canvas.drawColor(Color.WHITE);
	}

	private String[] getLables(int selectionPoint) {
		String title = mAdapter.getValue(selectionPoint);
		int index = title.indexOf("\n");
		String[] result = { title.substring(0, index), title.substring(index) };
		return result;
	}

	private String getLable(int selectionPoint) {
		return mAdapter.getValue(selectionPoint);
	}

	private final boolean isEmpty() {
		// The chart needs an adapter and at least one entry in each area list.
		return isAdapterNull() || mAdapter.getAreaXSize() == 0 || mAdapter.getAreaYSize() == 0;
	}

	private boolean isAdapterNull() {
		return mAdapter == null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false does not consume the gesture, so the later move and up events are not
		// delivered here.
		if (isEmpty() || !isTouchable()) {
			return false;
		}
		switch (event.getAction()) {
		// DOWN falls through into MOVE, so the first touch places the marker and reports a point
		// at once.
		case MotionEvent.ACTION_DOWN:
			initTouchMove();
			mListener.onBegin();
		case MotionEvent.ACTION_MOVE:
			setTouchPointX(event);
			checkSelectionPoint();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetTouchMove();
			mListener.onEnd();
			break;
		}
		// Returns true for every handled action, which keeps the rest of the gesture coming to
		// this view.
		postInvalidate();
		return true;
	}

	private void initTouchMove() {
		isTouchMove = true;
	}

	private void checkSelectionPoint() {
		boolean isFind = false;
		// Half the pixel gap between neighbouring area X ticks, plus 2. Integer division is used:
		// for width 600 and 25 entries, 600/24 = 25, /2 = 12, +2 = 14. At least two area X entries
		// are required.
		int pointWeight = mRect.width() / (mAdapter.getAreaXSize() - 1) / 2 + 2;
		// Every point within range triggers onMove, so several close points each report. The
		// placeholder text and defaultTime are reported only when none matched.
		for (int index = 0; index < mAdapter.getCount(); index++) {
			if (Math.abs(mTouchMovePointX - (getXRealValue(getOriginX(), mAdapter.getX(index)))) < pointWeight) {
				mListener.onMove((int) mTouchMovePointX, getLable(index),mAdapter.getTime(index));
				isFind = true;
			}
		}
		if (!isFind) {
			mListener.onMove((int) mTouchMovePointX, "暂未检测",mAdapter.defaultTime());
		}
	}

	private void setTouchPointX(MotionEvent event) {
		mTouchMovePointX = event.getX();
	}

	private void resetTouchMove() {
		isTouchMove = false;
	}

	private void drawLines(Canvas canvas) {
		// Joins points in adapter order, using the LINES_COLOR paint at width 3 set earlier. Fewer
		// than two points draws no line.
		for (int pointPosition = 1; pointPosition < mAdapter.getCount(); pointPosition++) {
			canvas.drawLine(
					getXRealValue(getOriginX(),mAdapter.getX(pointPosition - 1)),
					getYRealValue(getOriginY(),mAdapter.getY(pointPosition - 1)),
					getXRealValue(getOriginX(),mAdapter.getX(pointPosition)),
					getYRealValue(getOriginY(),mAdapter.getY(pointPosition)),
					mPaint);
		}
	}

	private void drawPoints(Canvas canvas, float pointRadius) {
		for (int index = 0; index < mAdapter.getCount(); index++) {
			canvas.drawCircle(getXRealValue(getOriginX(), mAdapter.getX(index)),
					getYRealValue(getOriginY(), mAdapter.getY(index)), pointRadius,
					mPaint);
		}
	}

	private void drawCoordinatesY(Canvas canvas) {
		// The width of "120" pushes the centred labels just inside the left edge.
		float maxWidth = (float) Math.ceil(Layout.getDesiredWidth("120", mTextPaint));
		// Each baseline sits one text height below its band boundary. Index 0, the bottom
		// boundary, gets no label.
		float lableOffsetTop = mTextPaint.getTextSize();
		mPaint.setColor(Color.BLACK);
		for (int index = 1; index < mAdapter.getAreaYSize(); index++) {
			canvas.drawText(mAdapter.getAreaYLable(index), getOriginX() + maxWidth / 2, getYRealValue(getOriginY() + lableOffsetTop, mAdapter.getAreaY(index)), mTextPaint);
		}
	}

	private void drawCoordinatesX(Canvas canvas) {
		mPaint.setColor(Color.BLACK);
		// Labels every second tick and skips both ends. For example, 25 entries label indices 2,
		// 4, ..., 22, drawn 5 pixels above the bottom.
		for (int index = 0; index < mAdapter.getAreaXSize(); index += 2) {
			if(index==0||index==(mAdapter.getAreaXSize()-1))continue;
			canvas.drawText(mAdapter.getAreaX(index) + "", getXRealValue(getOriginX(), mAdapter.getAreaX(index)), getOriginY() - 5, mTextPaint);
		}
	}

	private void drawBackgroundY(Canvas canvas) {
		mPaint.setStyle(Style.FILL);
		// Band index spans from boundary index-1 up to boundary index. stopX holds the lower
		// boundary's y and startY the upper one's. The FILL style stays on mPaint, so the point
		// circles are filled too.
		for (int index = 1; index < mAdapter.getAreaYSize(); index++) {
			mPaint.setColor(mAdapter.getColor(index));
			float stopX = getYRealValue(getOriginY(), mAdapter.getAreaY(index - 1));
			float startY = getYRealValue(getOriginY(), mAdapter.getAreaY(index));
			canvas.drawRect(getOriginX(), startY, mRect.right, stopX,mPaint);
		}
	}

	private final float getXRealValue(float offset, float xOrigin) {
		// offset plus scale times the distance from the first area X. For example, value 12 with
		// scale 25 and offset 0 gives 300.
		return offset + mScaleX * (xOrigin - mAdapter.getAreaX(0));
	}

	private final float getYRealValue(float offset, float yOrigin) {
		return offset + mScaleY * (yOrigin - mAdapter.getAreaY(0));
	}

	private final float getOriginY() {
		return mRect.bottom;
	}

	private final float getOriginX() {
		return mRect.left;
	}

	/**
	 * getColor is called with band indices 1 to getAreaYSize()-1. getValue and getTime give the
	 * texts reported on touch, and defaultTime is used when no point is near.
	 */
	public static interface ChartViewBaseAdapter {
		int getAreaX(int index);

		int getAreaXSize();

		int getAreaY(int index);

		String getAreaYLable(int index);

		int getAreaYSize();
		
		float getX(int index);

		float getY(int index);

		int getCount();

		int getColor(int areaYIndex);
		
		String getValue(int index);

		String getTime(int index);
		
		String defaultTime();
	}

	/**
	 * Hides the marker and requests a redraw; setAdapter alone does not redraw.
	 */
	public void notifyDataChange() {
		resetTouchMove();
		postInvalidate();
	}

	public ChartViewBaseAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ChartViewBaseAdapter adapter) {
		this.mAdapter = adapter;
	}

	public void setListener(onTouchMoveListener listener) {
		this.mListener = listener;
	}

	public boolean isTouchable() {
		return isTouchable;
	}

	public void setTouchable(boolean isTouchable) {
		// With false, onTouchEvent declines every event, so no marker appears.
		this.isTouchable = isTouchable;
	}
}
