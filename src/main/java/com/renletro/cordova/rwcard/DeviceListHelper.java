/*
 * Collects paired and nearby Bluetooth devices whose names start with "SR" and reports them to a
 * listener as a JSON array of names. The constructor registers mReceiver for discovery broadcasts
 * and starts a polling thread. Every three seconds that thread posts the mode last chosen through
 * setIsBluetoothFresh to handler: refresh restarts discovery and reports the list, otherwise any
 * running discovery is cancelled. The list is shared by the handler and the receiver and only
 * grows while the adapter stays enabled. unregisterReceiver ends the polling and releases the
 * receiver.
 */
package com.renletro.cordova.rwcard;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListHelper {
    private static final int MY_PERMISSION_REQUEST_CONSTANT = 10001;
    private static final int BLUETOOTHFRESH = 1;
    private static final int BLUETOOTHNOTFRESH = 2;

    private List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter mBtAdapter;
    private Context mContext;

    /**
     * Holds only the chosen mode in its what field; while it is null the polling thread sleeps
     * without posting anything.
     */
    private Message mess;
    /**
     * volatile because unregisterReceiver writes it on one thread while the polling thread reads
     * it on another.
     */
    private volatile boolean mStopped = false;

    public DeviceListHelper(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= 6.0) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_SETTINGS, Manifest.permission.CAMERA}, MY_PERMISSION_REQUEST_CONSTANT);

        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, filter);
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter1);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The polling thread loops until unregisterReceiver is called.
        BluethoothThread bluethoothThread = new BluethoothThread();
        new Thread(bluethoothThread).start();
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds this object, which
     * must have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BLUETOOTHFRESH) {
                // Reports right after restarting discovery, so devices found by the new scan
                // appear only in the next tick's report; with three-second ticks each scan is cut
                // off after about three seconds.
                doDiscovery();
                String arr = getStringBluetoothDevices();
                if (onBluetoothListener != null)
                    onBluetoothListener.BluetoothListening(arr);
            } else if (msg.what == BLUETOOTHNOTFRESH) {
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
            }
        }
    };

    class BluethoothThread implements Runnable {

        @Override
        public void run() {
            while (!mStopped) {
                try {
                    Thread.sleep(3000);

                    // A new message carrying mess.what is obtained each tick because a Message
                    // that has been queued cannot be sent again; mStopped is checked again after
                    // the sleep.
                    if (mess != null && !mStopped)
                        handler.obtainMessage(mess.what).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public OnBluetoothListener onBluetoothListener = null;

    public interface OnBluetoothListener {
        public void BluetoothListening(String res);
    }

    public void setOnBluetoothListener(OnBluetoothListener listener) {
        onBluetoothListener = listener;
    }

    public List<BluetoothDevice> getBluetoothDevices() {
        return mBluetoothDeviceList;
    }

    /**
     * Returns the first listed device with exactly that name, or null when none matches.
     */
    public BluetoothDevice getBluetoothDevicesByName(String name) {
        for (BluetoothDevice blueTooth : mBluetoothDeviceList) {
            if (blueTooth.getName().equals(name)) {
                return blueTooth;
            }
        }
        return null;
    }

    public String getStringBluetoothDevices(){
        // With the adapter off the list is emptied, so the result is "[]".
        if(!mBtAdapter.isEnabled()){
            mBluetoothDeviceList.clear();
        }
        JSONArray array = new JSONArray();
        for(BluetoothDevice blueTooth : mBluetoothDeviceList){
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("name", blueTooth.getName());
                // Putting a null name stores nothing, so devices whose name is now null are left
                // out; two devices named SR1 and SR2 give [{"name":"SR1"},{"name":"SR2"}].
                if(!jsonObject.isNull("name")){
                    array.put(jsonObject);
                }
            }catch (JSONException e){
                e.printStackTrace();

            }
        }
        return array.toString();
    }

    public void unregisterReceiver() {
        // The flag is set first so the polling thread stops posting, then queued messages are
        // removed before discovery is cancelled and the receiver released; a second call throws
        // because the receiver is no longer registered.
        mStopped = true;
        handler.removeCallbacksAndMessages(null);
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        mContext.unregisterReceiver(mReceiver);
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // Paired devices are taken from the bonded set because the receiver keeps only unbonded
        // ones; indexOf uses BluetoothDevice equality, which compares addresses, so each device is
        // added once.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && device.getName().startsWith("SR")) {
                    if (mBluetoothDeviceList.indexOf(device) == -1) {
                        mBluetoothDeviceList.add(device);
                    }
                }
            }
        }
        mBtAdapter.startDiscovery();
    }


    /**
     * The BroadcastReceiver for ACTION_FOUND
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A device with a null name makes getName().isEmpty() throw, and the catch
                    // below then skips it.
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        if (device != null && !device.getName().isEmpty() && !device.getName().equals("")
                                && device.getName().startsWith("SR")) {
                            if (mBluetoothDeviceList.indexOf(device) == -1) {
                                mBluetoothDeviceList.add(device);
                            }
                        }
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_CONSTANT: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    public void setIsBluetoothFresh(boolean isfresh) {

        // The mode takes effect at the polling thread's next tick, up to three seconds later.
        mess = handler.obtainMessage();
        if (isfresh) {
            mess.what = BLUETOOTHFRESH;
        } else {
            mess.what = BLUETOOTHNOTFRESH;
        }
    }

}
