/*
 * Draws a banner that slides one word at a time from right to left across its own width, cycling
 * through a fixed word list. The animation is built lazily in the first onDraw, because the width
 * is only known after layout. Each repeat advances the word and forces a redraw.
 */
package com.lannora.watersporter.views.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class TickerLabel extends View {
	/**
	 * Static, so every TickerLabel shares one position, and a repeat in any label advances the
	 * word all of them show.
	 */
	private static byte index = 0;
	private Paint paint = new Paint();
	private Paint whitePaint = new Paint();
	private Animation animation = null;
	private String[] texts = new String[] {"Foo", "bar", "Lorum", "Ipsum", "Jan", "Veldhuis", "Pieter", "Molenaar"};
	public boolean isSecond = false;
	
	public TickerLabel(Context context, String startText) {
		super(context);
		// An alpha of 0xEE makes the background nearly opaque white.
		whitePaint.setColor(0xEEFFFFFF);
		whitePaint.setStyle(Paint.Style.FILL);

		setMinimumWidth(200);
		setMinimumHeight(30);
		
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextSize(20);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(animation == null) {
			// Moves the view from +width to -width over 5000 ms, so at 200 px wide the text enters
			// from x = 200 and has fully left at x = -200; the linear interpolator keeps the speed
			// constant.
			animation = new TranslateAnimation(getWidth(), -getWidth(), 0, 0);
			animation.setRepeatMode(Animation.RESTART);
			animation.setRepeatCount(Animation.INFINITE);
			animation.setDuration(5000);
			
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {
					index++;
					// Wraps after the last of the eight entries back to 0, so the byte never
					// exceeds 7.
					if(index >= texts.length) {
						index = 0;
					}
					invalidate();
				}
				
			});
			
			animation.setInterpolator(new LinearInterpolator());
			startAnimation(animation);
		}
		
		canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), whitePaint);
		// A baseline at y = 20 with 20 px text fits inside the 30 px minimum height, with a 5 px
		// left margin.
		canvas.drawText(texts[index], 5, 20, paint);
	}
}
