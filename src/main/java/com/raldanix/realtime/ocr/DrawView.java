/*
 * Draws an adjustable rectangle with four corner handles over the camera image, fills the area
 * outside it with black, and records its edges in the static fields on each draw. Each ColorBall
 * holds the same Point object stored in points, so moving a ball also moves the corner that onDraw
 * reads. The first touch places four default handles. After that, ACTION_DOWN picks a handle,
 * ACTION_MOVE drags it and realigns the other corners, and ACTION_UP asks the camera to focus.
 * Every event is also passed to the activity's scale gesture detector.
 */
package com.raldanix.realtime.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawView extends View {

	/**
	 * Screen coordinates of the rectangle's top, right, bottom and left edges, updated by every
	 * onDraw that has all four corners.
	 */
	public static int partesuperiore, partedestra, parteinferiore, partesinistra;
	/**
	 * Static, so the default handles are placed only on the first touch seen by any DrawView in
	 * the process, not once per instance.
	 */
	static boolean inizio = true;
	Paint paint;
	Canvas canvas;
	/**
	 * Corner positions in list order 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right. Each
	 * entry is shared with the ColorBall at the same index.
	 */
	Point[] points = new Point[4];
	/**
	 * 1 when ball 0 or 2 leads a drag, 2 when ball 1 or 3 leads, and -1 when no ball is selected.
	 */
	int groupId = -1;
	private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();
	/**
	 * Index of the ball being dragged, or -1 after a down event that hit no ball.
	 */
	private int balID = 0;

	public DrawView(Context context) {
		super(context);
		paint = new Paint();
		setFocusable(true);
		canvas = new Canvas();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		setFocusable(true);
		canvas = new Canvas();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		setFocusable(true);
		canvas = new Canvas();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until all four corners exist, and the first touch is what creates them.
		if (points[3] != null) {
			// Bounding box of the four corners, so the order of the points does not matter.
			int left = points[0].x;
			int top = points[0].y;
			int right = points[0].x;
			int bottom = points[0].y;
			for (int i = 1; i < points.length; i++) {
				if (left > points[i].x)
					left = points[i].x;
				if (top > points[i].y)
					top = points[i].y;
				if (right < points[i].x)
					right = points[i].x;
				if (bottom < points[i].y)
					bottom = points[i].y;
			}

			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(5f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(3);
			// Ball bitmaps are drawn from their top-left corner, so adding half a bitmap width
			// moves each edge onto the handle centres. For example, with corners at 320 and 520
			// and a 40-pixel bitmap, the rectangle spans 340 to 540.
			canvas.drawRect(colorballs.get(0).getWidthOfBall() / 2 + left,
					colorballs.get(0).getWidthOfBall() / 2 + top, colorballs.get(2).getWidthOfBall() / 2 + right,
					colorballs.get(2).getWidthOfBall() / 2 + bottom, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0f);
			// Four black fills cover the strips above, left of, right of and below the rectangle.
			canvas.drawRect(0, 0, canvas.getWidth(), colorballs.get(0).getWidthOfBall() / 2 + top, paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0f);
			canvas.drawRect(0, colorballs.get(0).getWidthOfBall() / 2 + top,
					colorballs.get(0).getWidthOfBall() / 2 + left, colorballs.get(2).getWidthOfBall() / 2 + bottom,
					paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0f);
			canvas.drawRect(colorballs.get(2).getWidthOfBall() / 2 + right,
					colorballs.get(0).getWidthOfBall() / 2 + top, canvas.getWidth(),
					colorballs.get(2).getWidthOfBall() / 2 + bottom, paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0f);
			canvas.drawRect(0, colorballs.get(2).getWidthOfBall() / 2 + bottom, canvas.getWidth(), canvas.getHeight(),
					paint);

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.TRANSPARENT);
			paint.setStrokeWidth(0f);
			canvas.drawRect(colorballs.get(0).getWidthOfBall() / 2 + left,
					colorballs.get(0).getWidthOfBall() / 2 + top, colorballs.get(2).getWidthOfBall() / 2 + right,
					colorballs.get(2).getWidthOfBall() / 2 + bottom, paint);

			// These edges use the same half-width offsets as the drawn rectangle, so the published
			// bounds match what is on screen.
			partesuperiore = colorballs.get(0).getWidthOfBall() / 2 + top;
			partesinistra = colorballs.get(0).getWidthOfBall() / 2 + left;
			partedestra = colorballs.get(2).getWidthOfBall() / 2 + right;
			parteinferiore = colorballs.get(2).getWidthOfBall() / 2 + bottom;

			paint.setColor(Color.BLUE);
			paint.setTextSize(18);
			paint.setStrokeWidth(0f);
			// Handles are drawn last so they appear above the black fills.
			for (int i = 0; i < colorballs.size(); i++) {
				ColorBall color = colorballs.get(i);
				canvas.drawBitmap(color.getBitmap(), color.getX(), color.getY(), paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (inizio) {
			inizio = false;
			if (points[0] == null) {
				points[0] = new Point();
				points[0].x = 120;
				points[0].y = 120;
				points[1] = new Point();
				points[1].x = 120;
				points[1].y = 150;
				points[2] = new Point();
				points[2].x = 150;
				points[2].y = 150;
				points[3] = new Point();
				points[3].x = 150;
				points[3].y = 120;
				balID = 2;
				groupId = 1;
				ColorBall.count = 0;
				for (Point pt : points) {
					colorballs.add(new ColorBall(getContext(), R.drawable.ic_circle, pt));
				}
				colorballs.get(balID).setX(canvas.getWidth() / 2);
				colorballs.get(balID).setY(canvas.getHeight() / 2);
				paint.setColor(Color.CYAN);
				// These positions replace the seed points, giving an initial 200-pixel square from
				// 320 to 520.
				colorballs.get(0).setX(320);
				colorballs.get(0).setY(320);
				colorballs.get(1).setX(320);
				colorballs.get(1).setY(520);
				colorballs.get(2).setX(520);
				colorballs.get(2).setY(520);
				colorballs.get(3).setX(520);
				colorballs.get(3).setY(320);
			}
			invalidate();
		}

		// Each event reaches the pinch detector before it is handled as a drag.
		OcrCaptureActivity.scaleGestureDetector.onTouchEvent(event);

		int eventaction = event.getAction();
		final int X = (int) event.getX();
		final int Y = (int) event.getY();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			if (points[0] == null) {
				points[0] = new Point();
				points[0].x = X;
				points[0].y = Y;
				points[1] = new Point();
				points[1].x = X;
				points[1].y = (Y + 30);
				points[2] = new Point();
				points[2].x = (X + 30);
				points[2].y = (Y + 30);
				points[3] = new Point();
				points[3].x = (X + 30);
				points[3].y = Y;
				balID = 2;
				groupId = 1;
				ColorBall.count = 0;
				for (Point pt : points) {

					colorballs.add(new ColorBall(getContext(), R.drawable.ic_circle, pt));
				}
			} else {
				balID = -1;
				groupId = -1;
				// The loop searches from the end of the list and stops at the first hit. A touch
				// counts as a hit when it lies within one full bitmap width of a ball's centre.
				for (int i = colorballs.size() - 1; i >= 0; i--) {
					ColorBall ball = colorballs.get(i);
					int centerX = ball.getX() + ball.getWidthOfBall() / 2;
					int centerY = ball.getY() + ball.getHeightOfBall() / 2;
					paint.setColor(Color.CYAN);
					// calculate the radius from the touch to the center of the ball
					double radCircle = Math
							.sqrt(((centerX - X) * (centerX - X)) + (centerY - Y) * (centerY - Y));

					// if the radius is smaller than the ball radius, we're inside the ball
					if (radCircle < ball.getWidthOfBall()) {
						balID = ball.getID();
						// Diagonal pairs decide which corners are held fixed and which follow
						// during a move.
						if (balID == 1 || balID == 3) {
							groupId = 2;
						} else {
							groupId = 1;
						}

						invalidate();
						break;
					} else {
						invalidate();
					}

				}

			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (balID > -1) {

				// An id of 4 or more is clamped to the last ball so the list lookup stays in
				// range.
				if (balID >= 4) {
					balID = 3;
					groupId = 1;
					invalidate();
				}
				colorballs.get(balID).setX(X);
				colorballs.get(balID).setY(Y);
				paint.setColor(Color.CYAN);

				// keep the rectangle corners aligned with the dragged ball
				if (groupId == 1) {
					colorballs.get(1).setX(colorballs.get(0).getX());
					colorballs.get(1).setY(colorballs.get(2).getY());
					colorballs.get(3).setX(colorballs.get(2).getX());
					colorballs.get(3).setY(colorballs.get(0).getY());

				} else {
					colorballs.get(0).setX(colorballs.get(1).getX());
					colorballs.get(0).setY(colorballs.get(3).getY());
					colorballs.get(2).setX(colorballs.get(3).getX());
					colorballs.get(2).setY(colorballs.get(1).getY());

				}
				invalidate();
			}

			break;
		case MotionEvent.ACTION_UP:
			// Lifting the finger asks the activity's camera source to refocus.
			OcrCaptureActivity.mCameraSource.focusOnTouch();
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * A corner handle made of a bitmap and a Point. Its setters write straight into the shared
	 * Point.
	 */
	public static class ColorBall {
		Bitmap bitmap;
		Context mContext;
		Point point;
		/**
		 * Shared across all instances; each DrawView sets it back to 0 before making its four balls,
		 * so their ids match their places in its list.
		 */
		static int count = 0;
		/**
		 * The id comes from the running counter when the object is created, which is why resetting
		 * the counter before the four balls are added gives ids 0 to 3.
		 */
		int id = count++;

		public ColorBall(Context context, int resourceId, Point point) {
			// Each ball decodes its own copy of the bitmap. Its width and height set the drawing
			// offset and the touch radius.
			this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			this.mContext = context;
			this.point = point;
		}

		public int getWidthOfBall() {
			return bitmap.getWidth();
		}

		public int getHeightOfBall() {
			return bitmap.getHeight();
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getX() {
			return point.x;
		}

		public int getY() {
			return point.y;
		}

		public int getID() {
			return id;
		}

		public void setX(int x) {
			point.x = x;
		}

		public void setY(int y) {
			point.y = y;
		}
	}
}
