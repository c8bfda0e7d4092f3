/*
 * Draws one clockwise arc starting at the top of the view, with its sweep taken from angle. Stroke
 * width and bounds come from DataManager's density, which must be set before the view is built.
 */
package com.galrerex.gait.Managers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Circle extends View {


	public final Paint paint;
	public final RectF rect;
	public float angle;
	public final static float START_ANGLE_POINT = 270;


	public Circle(Context context, AttributeSet attrs) {

		super(context, attrs);
		// Uses integer division: density 480 gives a stroke of 20 and, since 480 is above 250, a
		// square from 20 to 560.
		int strokeWidth = DataManager.getInstance().density/24;
		paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(0xFF00A2A6);

		if(DataManager.getInstance().density > 250) {
			rect = new RectF(strokeWidth, strokeWidth, strokeWidth*28, strokeWidth*28);
		} else {
			rect = new RectF(strokeWidth, strokeWidth, strokeWidth*29, strokeWidth*29);
		}
		
		angle = 0;

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		// Does not redraw by itself, so the new sweep appears only on the next draw.
		this.angle = angle;
	}
}
