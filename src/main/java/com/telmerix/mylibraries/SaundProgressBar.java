package com.telmerix.mylibraries;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Written for this build from its caller (Biblespeechsolo) and this package's R: a horizontal
 * progress bar that draws its indicator at the current progress with the percent written on it.
 * The indicator is centred on the bar's height and moved down by offset; textAlign is 0 left,
 * 1 center, 2 right of the indicator; textStyle 0 normal, 1 bold, 2 italic.
 */
public class SaundProgressBar extends ProgressBar {
	private Drawable mIndicator;
	private int mOffset;
	private Paint mTextPaint;

	public SaundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SaundProgressBar);
		Drawable d = a.getDrawable(R.styleable.SaundProgressBar_progressIndicator);
		if (d != null) {
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			setProgressIndicator(d);
		}
		mOffset = a.getDimensionPixelOffset(R.styleable.SaundProgressBar_offset, 0);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextSize(a.getDimension(R.styleable.SaundProgressBar_textSize, 10));
		mTextPaint.setColor(a.getColor(R.styleable.SaundProgressBar_textColor, Color.WHITE));
		mTextPaint.setTypeface(Typeface.defaultFromStyle(a.getInt(R.styleable.SaundProgressBar_textStyle, Typeface.BOLD)));
		mTextPaint.setTextAlign(Paint.Align.values()[a.getInt(R.styleable.SaundProgressBar_textAlign, 1)]);
		a.recycle();
	}

	public void setProgressIndicator(Drawable indicator) {
		mIndicator = indicator;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIndicator == null)
			return;
		Rect r = mIndicator.getBounds();
		int width = getWidth() - getPaddingLeft() - getPaddingRight() - r.width();
		canvas.save();
		canvas.translate(getPaddingLeft() + width * getProgress() / getMax(), (getHeight() - r.height()) / 2 + mOffset);
		mIndicator.draw(canvas);
		float x = r.left + r.width() * mTextPaint.getTextAlign().ordinal() / 2f;
		float y = r.exactCenterY() - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
		canvas.drawText(getProgress() * 100 / getMax() + "%", x, y, mTextPaint);
		canvas.restore();
	}
}
