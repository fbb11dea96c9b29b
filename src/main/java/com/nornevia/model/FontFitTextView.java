/*
 * Shrinks the text size until the whole text, measured as one line, fits the view's width minus
 * its horizontal padding. onMeasure, onSizeChanged and onTextChanged each call fitText, which
 * measures with a private Paint copy and then sets the size it found on the view. Text that
 * already fits keeps its current size.
 */
package com.nornevia.model;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {
	
	/**
	 * Scratch copy of the view's paint, so trial sizes during the search never change the size the
	 * view draws with.
	 */
	private Paint paint;
	
	public FontFitTextView(Context context) {
		super(context);
		initPaint();
	}
	
	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.set(this.getPaint());
	}
	
	void fitText(String text, int viewWidth) {
		if (viewWidth <= 0) {
			return;
		}
		
		int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		paint.set(this.getPaint());
		if (paint.measureText(text) <= targetWidth) {
			return;
		}
		
		// binary search for the largest size whose text stays narrower than the target width
		float lowerbound = 2;
		float upperbound = 100;
		float textSize = 0;
		// Halves the 2..100 interval until it is at most 0.5 wide, which takes 8 rounds. The first
		// trial is 51, and the second is 26.5 or 75.5.
		while (upperbound - lowerbound > 0.5f) {
			textSize = (upperbound + lowerbound) / 2;
			paint.setTextSize(textSize);
			if (paint.measureText(text) >= targetWidth) {
				upperbound = textSize;
			} else {
				lowerbound = textSize;
			}
		}

		// lowerbound is the last size that measured narrower than the target, or 2 if every trial
		// was too wide.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerbound);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		fitText(getText().toString(), parentWidth);
		this.setMeasuredDimension(parentWidth, height);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitText(getText().toString(), w);
		}
	}
	
	@Override
	protected void onTextChanged (CharSequence text, int start, int before, int after) {
		// Before layout getWidth() is 0, so fitText returns without changing anything.
		fitText(text.toString(), getWidth());
	}
}
