/*
 * A drawing surface that records every touch sample as a point with its position, colour, tool and
 * whether it ends a stroke, then replays the whole list on each redraw. onTouch appends a point
 * and calls invalidate, which leads to onDraw. In onDraw, pencil points are joined to the previous
 * point by a line in their own colour, and other points paint a white circle of radius 20. onTouch
 * and onDraw share the points list, the Paint, and preX/preY.
 */
package com.veltevex.cloudprint.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintPad extends View implements View.OnTouchListener {

	private static final String TAG = "DrawView";

	/**
	 * onDraw only tests for pencil, so a point with any other tool value, eraser included, is
	 * drawn as a white circle.
	 */
	public static int eraser = 0;
	public static int pencil = 1;

	/**
	 * A value of -1 in either field means there is no previous point, so the next point opens a
	 * stroke.
	 */
	float preX = -1;
	float preY = -1;

	int currentColor = Color.RED;
	private int currentTool = pencil;

	List<Point> points = new ArrayList<Point>();
	Paint paint = new Paint();

	public PrintPad(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.setOnTouchListener(this);

		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
	}

	public PrintPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);

		this.setOnTouchListener(this);

		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
	}

	public void setColor(int color) {
		this.currentColor = color;
	}

	public void setTool(int tool) {
		this.currentTool = tool;
	}

	/**
	 * The new Paint only needs antialiasing because onDraw sets the colour for each point before
	 * drawing it.
	 */
	public void clean() {
		points = new ArrayList<Point>();
		paint = new Paint();
		paint.setAntiAlias(true);
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (points.size() > 0) {
			Point tempPoint = points.get(0);
			float curX = tempPoint.x;
			float curY = tempPoint.y;
			preX = curX;
			preY = curY;
			
			Iterator<Point> iterator = points.iterator();
			while (iterator.hasNext()) {
				tempPoint = iterator.next();

				curX = tempPoint.x;
				curY = tempPoint.y;
				
				if (preX == -1.0F || preY == -1.0F) {
					preX = curX;
					preY = curY;
				}

				if (tempPoint.tool == pencil) {
					paint.setColor(tempPoint.color);
					canvas.drawLine(preX, preY, curX, curY, paint);
				} else {
					paint.setColor(Color.WHITE);
					canvas.drawCircle(curX, curY, 20, paint);
				}

				// A cut point ends the stroke; the next point starts a new one.
				if (!tempPoint.cut) {
					preX = curX;
					preY = curY;
				} else {
					preX = -1.0F;
					preY = -1.0F;
				}

			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Point point = new Point();
		
		// Only ACTION_UP marks a cut, so down and move samples keep joining the current stroke.
		if(event.getAction() == MotionEvent.ACTION_UP){
			point.cut = true;
		} 
		
		point.x = event.getX();
		point.y = event.getY();
		point.color = currentColor;
		point.tool = currentTool;

		points.add(point);
		invalidate();
		return true;
	}
}
