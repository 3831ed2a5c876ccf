package com.veltevex.cloudprint.utils.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.veltevex.cloudprint.BaseActivity;
import com.veltevex.cloudprint.R;
import com.veltevex.cloudprint.utils.Log;

import java.io.FileOutputStream;

/**
 * Crops the picture at the "image-path" extra in place: the user drags a frame over it, and Save
 * writes the framed part back to the same path as a JPEG and answers RESULT_OK. Cancel, or a
 * picture that can't be read, answers RESULT_CANCELED.
 */
public class CropImage extends BaseActivity {

	public static final String TAG = "cloudprint:"+CropImage.class.getSimpleName();
	private final static int MENU_SAVE = Menu.FIRST;
	private final static int MENU_CANCEL = Menu.FIRST + 1;
	private String path = null;
	private CropView cropView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		path = getIntent().getStringExtra("image-path");
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Log.i(TAG, "No picture to crop at "+path);
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);
		setContentView(cropView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SAVE, 0, getString(R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, MENU_CANCEL, 1, getString(R.string.cancel)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE) {
			Rect r = cropView.getCropRect();
			Bitmap bitmap = cropView.bitmap;
			Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
			try {
				FileOutputStream out = new FileOutputStream(path);
				cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.close();
				setResult(Activity.RESULT_OK);
			} catch (Exception e) {
				Log.i(TAG, "Error saving cropped picture", e);
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			return true;
		} else if (item.getItemId() == MENU_CANCEL) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the picture fitted to the view and the frame, whose corners are where a drag starts
	 * and where it is now. The frame starts around the whole picture.
	 */
	static class CropView extends View {
		final Bitmap bitmap;
		private final RectF frame;
		private final Matrix matrix = new Matrix();
		private final Paint paint = new Paint();
		private float startX, startY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			frame = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
			paint.setColor(Color.YELLOW);
		}

		/** The frame in the picture's pixels; the whole picture when the frame misses it. */
		Rect getCropRect() {
			Rect r = new Rect();
			frame.round(r);
			if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
				r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			}
			return r;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, matrix, null);
			RectF shown = new RectF();
			matrix.mapRect(shown, frame);
			canvas.drawRect(shown, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			float[] p = {event.getX(), event.getY()};
			inverse.mapPoints(p);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = p[0];
				startY = p[1];
			}
			frame.set(Math.min(startX, p[0]), Math.min(startY, p[1]), Math.max(startX, p[0]), Math.max(startY, p[1]));
			invalidate();
			return true;
		}
	}
}
