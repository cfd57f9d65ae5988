/*
 * onCreate builds the dialog content: it adds a PaintView to the tablet_view frame and wires the
 * OK and clear buttons. PaintView keeps finished strokes in an off-screen bitmap and the stroke in
 * progress in a Path, and onDraw paints both. The listener receives that bitmap itself, not a
 * copy, so it is the same object the pad keeps drawing on.
 */
package com.renletro.cordova.handwriting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renletro.esaleb.coop.guijianbao_pos.R;

/**
 * 签名板: a pad that the finger writes on; 确定 hands the written bitmap to the DialogListener,
 * 清除 wipes the pad.
 */
public class WritePadDialog extends Dialog {
	private final DialogListener dialogListener;
	private PaintView paintView;

	public WritePadDialog(Context context, DialogListener dialogListener) {
		super(context);
		this.dialogListener = dialogListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_pad);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paintView = new PaintView(getContext());
		((FrameLayout) findViewById(R.id.tablet_view)).addView(paintView);
		findViewById(R.id.tablet_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogListener.refreshActivity(paintView.getBitmap());
				dismiss();
			}
		});
		findViewById(R.id.tablet_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				paintView.clear();
			}
		});
	}

	/** Draws the finger's strokes into a bitmap of the view's size. */
	static class PaintView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		private Bitmap bitmap;
		private Canvas canvas;

		PaintView(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The bitmap is recreated on every size change, so earlier strokes are lost; Math.max
			// keeps a zero width or height from making createBitmap throw.
			bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// Fills the new bitmap white, since a freshly created ARGB_8888 bitmap is transparent.
			clear();
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawBitmap(bitmap, 0, 0, null);
			// Draws the committed strokes first, then the unfinished path over them.
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// getAction is not masked, so other actions, second-finger events among them, only
			// trigger a redraw.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					path.lineTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(event.getX(), event.getY());
					// On lift the stroke is drawn into the bitmap and the path is emptied, so
					// onDraw doesn't paint it twice.
					canvas.drawPath(path, paint);
					path.reset();
					break;
			}
			invalidate();
			return true;
		}

		Bitmap getBitmap() {
			return bitmap;
		}

		void clear() {
			path.reset();
			// canvas stays null until the first onSizeChanged, and until then there is nothing to
			// wipe.
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
			}
			invalidate();
		}
	}
}
