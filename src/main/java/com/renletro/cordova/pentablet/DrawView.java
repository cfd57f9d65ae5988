/*
 * Draws pen strokes from an external tablet into an offscreen bitmap the size of the screen and
 * exports that bitmap as a Base64 JPEG string. onSetDeviceInfo must be called before onPenEvent,
 * because coordinates and pressure are scaled by the device maxima. onDraw only copies the bitmap
 * to the view. clear wipes it back to white and restores the default pen.
 */
package com.renletro.cordova.pentablet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.renletro.esaleb.coop.guijianbao_pos.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DrawView extends View {
	public Paint paint = new Paint();
	/**
	 * Device maxima set by onSetDeviceInfo; while they are zero, the integer divisions in
	 * onPenEvent throw ArithmeticException.
	 */
	private int maxX;
	private int maxY;
	private int maxPressure;
	private float preX;
	private float preY;
	private Context mContext;
	  private int viewWidth = 0;
	  private int viewHeight = 0; 
	 private Path path = new Path(); // 路径
	  private Canvas cacheCanvas = new Canvas(); 
	private Bitmap cacheBitmap = null;; // 定义一个内存中的图片，该图片将作为缓冲区
	
	
	public DrawView(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
	    viewWidth = context.getResources().getDisplayMetrics().widthPixels  ;
	    viewHeight = context.getResources().getDisplayMetrics().heightPixels  ;  
	    // Sized to the display, not to the view, so save exports the whole screen-sized area,
	    // including any part the view does not cover.
	    cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight,Bitmap.Config.ARGB_8888); 
	    cacheCanvas.setBitmap(cacheBitmap); 
	    cacheCanvas.drawColor(Color.WHITE); // JPEG has no alpha: the signature goes out on white
	    
	    this.setBackgroundResource(R.drawable.bg1);
	    
	    
		paint.setColor(Color.BLACK);// 画笔颜色为黑色
		paint.setStyle(Paint.Style.STROKE);// 设置为空心
		paint.setStrokeWidth(1);// 线宽1
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawBitmap(cacheBitmap, 0, 0, paint); 
		
	}
	
	public void onSetDeviceInfo(int iMaxX, int iMaxY, int iMaxPressure) {
		maxX = iMaxX;
		maxY = iMaxY;
		maxPressure = iMaxPressure;
	}
 
	public void onPenEvent(byte button, long x, long y, int pressure) {
	
		// Uses long arithmetic, so the result is cut to a whole number before it becomes a float.
		// Example: width 600, x 16384, maxX 32767 gives 9830400/32767 = 300.
		float fX = getWidth() * x / maxX;
		float fY = getHeight() * y / maxY;
		// Uses int arithmetic. Example: pressure 512 with maxPressure 1024 gives 5120/1024 = 5.
		// Pressure below 103 of 1024 gives 0, which Android draws as a hairline.
		float strokeWidth = pressure * 10 / maxPressure;
		paint.setStrokeWidth(strokeWidth);
		
		
		if (button == -128) { // pen down
			path.reset(); 
			path.moveTo(fX, fY);
			preX = fX;
			preY = fY;
		} else if (button == -127) { // pen move
			path.lineTo(fX, fY);
			
			preX = fX;
			preY = fY;	
			// Each move redraws the whole path since the last pen-down at the current width, so
			// earlier segments of the stroke are drawn again on top.
			cacheCanvas.drawPath(path, paint);
		}
		else if (button == -126) { // pen up
			// The gray set on pen up stays for all later strokes until clear sets black again.
			paint.setColor(Color.GRAY);// 画笔颜色为灰色
 			
		}
		
		if(preX<0 || preY<0)
		{
			Log.e("BluetoothData",String.format("pen button:%d x:%f y:%f",button, preX, preY)); 
		}
				
		this.invalidate();
	}
	
	//清空本次设置 1、清空view 2、清空缓冲区内容
	public void clear(){
	    if(path!=null){
	    	path.reset();
	    }
	    // CLEAR mode erases the bitmap to transparent. SRC_OVER must be restored before the white
	    // fill, or later strokes would erase instead of draw.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    cacheCanvas.drawPaint(paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    cacheCanvas.drawColor(Color.WHITE);
	    invalidate();
	    // Style and width are set again because SignActivity resets the paint before calling
	    // clear.
	    cacheCanvas.setBitmap(cacheBitmap);   
		paint.setColor(Color.BLACK);// 画笔颜色为黑色
		paint.setStyle(Paint.Style.STROKE);// 设置为空心
		paint.setStrokeWidth(1);// 线宽1
	}

	//保存签名
	public String save(){
		return bitmapToBase64(cacheBitmap);
	}

	//将bitmap图片转成base64字符串
	private String bitmapToBase64(Bitmap bitmap) {

		String result = "";
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// Full-quality JPEG; the result stays "" when the bitmap is null or writing throws
				// IOException.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
