package com.teldaza.basehellowords.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: a grey full circle with a coloured arc from the top, clockwise.
 */
public class RoundProgressBar extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	/** @param progress percent, 0 to 100 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = paint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);
		paint.setColor(0xFFDDDDDD);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF4CAF50);
		canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
	}
}
