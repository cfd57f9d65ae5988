/*
 * Runs the signature screen: a DrawView fed by a Bluetooth pen tablet, plus on-screen buttons. The
 * user picks a device in DeviceListActivity, and the returned address is connected through
 * BluetoothData. Packets arrive on handler and are decoded either into pen events for DrawView or,
 * in the tablet's bottom strip, into presses of the Sure, Reset and Cancel buttons. Both Sure and
 * Cancel finish with result code 100 and an "img" extra, which holds the Base64 JPEG or an empty
 * string.
 */
package com.renletro.cordova.pentablet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renletro.esaleb.coop.guijianbao_pos.R;

public class SignActivity extends Activity {

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice bluetoothDevice = null;
	private BluetoothData   mBluetoothData = null;
	private String btAddress = null;
	private String btName = null;
	
	
	
	private Button buttonBluetooth;
	private Button buttonOpen;

	private Button buttonSure;
	private Button buttonReset;
	private Button buttonCancel; 
		
	/**
	 * Tracks only the toggle state shown by buttonOpen; nothing is read back from the device.
	 */
	private boolean isOpen;
	
	private DrawView drawView;
	private int height;
	private int width;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		
		initView();
		init();
	}
	private void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mBluetoothData = new BluetoothData(this, handler);
		// Sets the x, y and pressure maxima that DrawView divides by; this must run before any
		// packet reaches onPenEvent.
		drawView.onSetDeviceInfo(32767, 29618, 1024);		
		
	    RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) drawView.getLayoutParams();
	    // Example: a screen height of 800 gives a view 600 high and (int)(600 * 1.11) = 666 wide.
	    params.height = height * 3/ 4;
	    params.width = (int) (params.height * 1.11);
		drawView.setLayoutParams(params);
	}

	
	private void initView() {
		buttonBluetooth = (Button)findViewById(R.id.button_bluetooth);
		buttonOpen = (Button)findViewById(R.id.button_open);
		buttonSure = (Button)findViewById(R.id.button_sure);
		buttonReset = (Button)findViewById(R.id.button_reset);
		buttonCancel = (Button)findViewById(R.id.button_cancel);
		drawView = (DrawView)findViewById(R.id.drawView1);
		buttonBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent deviceListIntent= new Intent(SignActivity.this,DeviceListActivity.class);
				// Request code 0 is the case handled in onActivityResult.
				startActivityForResult(deviceListIntent,0);
			}
		});
		buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpen==false) {
					buttonOpen.setBackgroundResource(R.drawable.onoff_on);
					mBluetoothData.write(new byte[] {});//开
					Toast.makeText(SignActivity.this,
							"", Toast.LENGTH_SHORT)
							.show();
					isOpen = true;
				}else {
					buttonOpen.setBackgroundResource(R.drawable.onoff_off);
					mBluetoothData.write(new byte[] {});
					Toast.makeText(SignActivity.this,
							"", Toast.LENGTH_SHORT)
							.show();
					isOpen = false;
				}
			}
		});
		buttonSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				Intent intent=new Intent();
	            intent.putExtra("img", drawView.save());
	            // Sure and Cancel share result code 100; the caller can tell them apart only by
	            // whether "img" is empty.
	            setResult(100,intent);
	            finish();
			}
		});
		buttonReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				// reset clears the paint's style, color and xfermode; clear then sets black stroke
				// style again.
				drawView.paint.reset();
				drawView.clear();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	            intent.putExtra("img","");
	            setResult(100,intent);
	            finish();
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 0:

			// Only RESULT_OK connects; other result codes and other request codes are ignored.
			if (resultCode == Activity.RESULT_OK) {

				btAddress = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				btName = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_NAME);

				bluetoothDevice = bluetoothAdapter
						.getRemoteDevice(btAddress);
				
				mBluetoothData.connect(bluetoothDevice);
		
			}
			break;
		}
	}
	 
	/**
	 * Reads an unsigned 16-bit little-endian value, giving 0 to 65535; bytes 0x34, 0x12 give
	 * 0x1234 = 4660.
	 */
	public static int bytesToInt(byte[] src, int offset) {
		return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8);
	}
	
	/**
	 * Message 1 carries a raw packet in obj: byte 2 is the pen button, bytes 3-4 x, 5-6 y and 7-8
	 * pressure, so at least 9 bytes are read. The fields keep the last decoded values.
	 */
	private Handler handler = new Handler() {
		byte button =0;
		long x = 0;
		long y = 0;
		int pressure = 0;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);			
			byte[] readBuf;
			switch (msg.what) {
			case 1:
				
				readBuf = (byte[]) msg.obj;

				button = readBuf[2];
				
		         x = bytesToInt(new byte[]{readBuf[3],readBuf[4]},0);
		         y = bytesToInt(new byte[]{readBuf[5],readBuf[6]},0);
		         pressure = bytesToInt(new byte[]{readBuf[7],readBuf[8]},0);
		         // Raw pressure is scaled down by 8, so 8192 becomes 1024.
		         pressure /=8;

		         // An x above 29940 is dropped without drawing.
		         if(x<0 ||x>29940){
		        	 		        	 
		         } 
		         else if(y<29940 ||y>32767)
		         {		        	             
		             // A y below 29940 or above 32767 is drawn; a y from 29940 to 32767 falls in
		             // the button strip handled below. For example, y 15000 draws and y 31000
		             // reaches the strip.
		             drawView.onPenEvent(button,x,y,pressure);
		         }	
		         else
		         {
		        	 // pen on the button strip at the bottom of the tablet
		        	 if(pressure>512)
		        	 {		        		 	        		 
		        		 // Only presses above 512 count. x up to 6257 is Sure, up to 18130 is
		        		 // Reset, and the rest is Cancel, so x 10000 presses Reset. Every packet
		        		 // above the threshold clicks again, so a held press repeats the click.
		        		 if(x<=6257)
			        	 {			        		
			        		 buttonSure.setPressed(true);
			        		 buttonSure.performClick();
			        	 }
			        	 else if(x<=18130)
			        	 {	        		 
			        		 buttonReset.setPressed(true);
				        	 buttonReset.performClick();
			        	 }
			        	 else 
			        	 {			        		
	        		 
			        		 buttonCancel.setPressed(true);
				        	 buttonCancel.performClick();
			         	 }
		        		 
		        	 }
		        	 else
		        	 {		        		 
		        		 // A lighter touch in the strip clears the pressed look on all three
		        		 // buttons.
		        		 resetButton();
		        	 }
		         }
		         
		         
		         Log.e("","button = "+button+""+x+""+y+""+pressure);
				break;
			}
		}
	};
    private void resetButton(){
    	buttonSure.setPressed(false);
   	 	buttonReset.setPressed(false);
   	 	buttonCancel.setPressed(false);
    }
	
	@Override
	protected void onDestroy() {
		// Stops the Bluetooth session when the activity is destroyed.
		mBluetoothData.stop();
		super.onDestroy();
	}
}
