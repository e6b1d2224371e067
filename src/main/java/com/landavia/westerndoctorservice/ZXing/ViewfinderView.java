/*
 * Draws the scan overlay: a square frame three fifths of the shorter side, centred, with a dimmed
 * area around it and a bar sweeping down inside. Each onDraw schedules the next redraw of the
 * frame area, so the bar keeps moving for as long as the view is drawn.
 */
package com.landavia.westerndoctorservice.ZXing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框：中间一个方框，框外变暗，框内一条扫描线上下移动。
 */
public final class ViewfinderView extends View {
	/**
	 * Frames are 40 ms apart, about 25 redraws a second.
	 */
	private static final long ANIMATION_DELAY = 40L;
	private static final int MASK_COLOR = 0x80000000;
	private static final int FRAME_COLOR = 0xFF33CC33;
	private static final int LASER_COLOR = 0xFFFF3333;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frame = new Rect();
	private int laserOffset;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// On 1080x1920 the side is 648, so the frame is (216, 636, 864, 1284).
		int side = Math.min(width, height) * 3 / 5;
		frame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);
		// Before layout the size is 0. Drawing is skipped, and so is the rescheduling, and the %
		// side below would divide by zero.
		if (side <= 0) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four bands cover the top, left, right and bottom, so only the frame itself stays
		// undimmed.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		float density = getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);

		// The bar moves 4 dp plus 1 pixel per frame and wraps at side: at density 3 that is 13 px
		// per frame, so a 648 px frame is crossed in about 50 frames, or 2 seconds.
		laserOffset = (laserOffset + (int) (4 * density + 1)) % side;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LASER_COLOR);
		// The bar is inset 4 dp from each side and is 2 dp tall.
		canvas.drawRect(frame.left + 4 * density, frame.top + laserOffset, frame.right - 4 * density,
				frame.top + laserOffset + 2 * density, paint);
		// Only the frame area is invalidated, since nothing outside it moves.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
