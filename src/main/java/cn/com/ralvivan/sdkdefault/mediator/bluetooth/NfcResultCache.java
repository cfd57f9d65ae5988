/*
 * Keeps device responses in a static map keyed by index, recreated empty by every new instance,
 * and hands each lookup to NfcResultReader, with this instance as its lock.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.connection.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public final class NfcResultCache extends ByteUtils
{
	// 按序号缓存的读卡响应
	static volatile Map responses;

	public final byte[] readResponse(int key) throws Exception
	{
	    return (byte[]) new NfcResultReader(this, this, responses, key).call();
	}

	public NfcResultCache(BluetoothDevice bluetoothDevice, Handler handler) {
    
    	super(bluetoothDevice, handler);
    	responses = new HashMap();
    
    }

}
