/*
 * Draws a saturation/value square, a hue bar, an optional alpha bar and a preview strip, all sized
 * from one bar width. Touches set hue, sat, val and alpha, and getColor rebuilds the ARGB int from
 * them. The rectangles are recomputed from the current width on every draw and every touch.
 */
package com.veltevex.cloudprint.dialog.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by hue (the bar on the right), saturation and value (the square) and, when its
 * slider is visible, alpha (the bar at the bottom). The strip below shows the colour picked.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private float hue = 0f;
	private float sat = 0f;
	private float val = 0f;
	private int alpha = 0xff;
	private boolean alphaSliderVisible = false;
	private final float bar;
	private RectF touched = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context) {
		super(context);
		// One bar is 32 dp in pixels: 32 px at density 1, 64 px at density 2.
		bar = 32 * context.getResources().getDisplayMetrics().density;
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaSliderVisible = visible;
		requestLayout();
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(alpha, new float[]{hue, sat, val});
	}

	public void setColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		alpha = Color.alpha(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With width 320 and bar 32, the height is 320 − 32 + 64 = 352, or 384 with the alpha
		// slider. The square ends at 280, so the alpha bar spans 288–320 and the preview strip
		// spans 328–384 (56 px either way).
		setMeasuredDimension(width, (int) (width - bar + (alphaSliderVisible ? 3 : 2) * bar));
	}

	private RectF squareRect() {
		// The side is width minus 1.25 bars, which leaves a quarter-bar gap before the hue bar. At
		// width 320 and bar 32 that is 280.
		float side = getWidth() - bar * 1.25f;
		return new RectF(0, 0, side, side);
	}

	private RectF hueRect() {
		return new RectF(getWidth() - bar, 0, getWidth(), squareRect().bottom);
	}

	private RectF alphaRect() {
		float top = squareRect().bottom + bar / 4;
		// When hidden, the rect has zero height, so RectF.contains never matches it and nothing is
		// drawn there.
		return alphaSliderVisible ? new RectF(0, top, getWidth(), top + bar) : new RectF(0, top, getWidth(), top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RectF square = squareRect();
		Shader valShader = new LinearGradient(0, square.top, 0, square.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader satShader = new LinearGradient(square.left, 0, square.right, 0, Color.WHITE,
				Color.HSVToColor(new float[]{hue, 1f, 1f}), Shader.TileMode.CLAMP);
		// MULTIPLY combines the white-to-black vertical gradient with the white-to-pure-hue
		// horizontal one. The top right therefore shows full hue and the bottom is black.
		paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(square, paint);

		RectF hueBar = hueRect();
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
		}
		paint.setShader(new LinearGradient(0, hueBar.top, 0, hueBar.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBar, paint);

		RectF alphaBar = alphaRect();
		int opaque = Color.HSVToColor(new float[]{hue, sat, val});
		// The bar fades left to right from the opaque colour to the same RGB with alpha 0, so a
		// high alpha sits at the left.
		paint.setShader(new LinearGradient(alphaBar.left, 0, alphaBar.right, 0, opaque, opaque & 0x00ffffff, Shader.TileMode.CLAMP));
		canvas.drawRect(alphaBar, paint);

		paint.setShader(null);
		paint.setColor(getColor());
		canvas.drawRect(0, alphaBar.bottom + bar / 4, getWidth(), getHeight(), paint);

		paint.setStyle(Paint.Style.STROKE);
		// The ring is black on light colours (value above 0.5) and white on dark ones, so it stays
		// visible.
		paint.setColor(val > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(square.left + sat * square.width(), square.top + (1f - val) * square.height(), bar / 4, paint);
		paint.setColor(Color.BLACK);
		float hueY = hueBar.top + (1f - hue / 360f) * hueBar.height();
		canvas.drawLine(hueBar.left, hueY, hueBar.right, hueY, paint);
		if (alphaSliderVisible) {
			float alphaX = alphaBar.left + (1f - alpha / 255f) * alphaBar.width();
			canvas.drawLine(alphaX, alphaBar.top, alphaX, alphaBar.bottom, paint);
		}
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = null;
			// Every rect is tested and the last one that contains the point wins. The rects do not
			// overlap, so at most one matches.
			for (RectF r : new RectF[]{squareRect(), hueRect(), alphaRect()}) {
				if (r.contains(x, y)) {
					touched = r;
				}
			}
		}
		// UP and CANCEL end the drag without changing any value. Returning false when DOWN hit
		// nothing lets the rest of that gesture go elsewhere.
		if (touched == null || (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)) {
			return touched != null;
		}
		// Clamping means a drag that leaves its rect pins the value to the nearer edge instead of
		// jumping to another control.
		float fx = Math.max(0f, Math.min(1f, (x - touched.left) / touched.width()));
		float fy = Math.max(0f, Math.min(1f, (y - touched.top) / touched.height()));
		// The touched rect is matched against freshly computed rects by coordinates, because new
		// RectF objects are built on every call.
		if (touched.equals(squareRect())) {
			sat = fx;
			val = 1f - fy;
		} else if (touched.equals(hueRect())) {
			hue = (1f - fy) * 360f;
		} else {
			// fx 0.25 gives round(0.75 × 255) = 191.
			alpha = Math.round((1f - fx) * 255);
		}
		invalidate();
		return true;
	}
}
