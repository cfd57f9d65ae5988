/*
 * Builds a plain ListView from the adapter's bonded devices, without running discovery, and
 * returns on the first tap.
 */
package com.renletro.cordova.pentablet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renletro.esaleb.coop.guijianbao_pos.R;

import java.util.ArrayList;
import java.util.List;

/** Lists the paired Bluetooth devices; the one picked goes back as its address and name. */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.sign_devices);
		// Set first, so leaving with Back reports RESULT_CANCELED with no extras.
		setResult(Activity.RESULT_CANCELED);
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		List<String> names = new ArrayList<String>();
		// null on hardware without Bluetooth, which leaves the list empty.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// devices and names are filled in step, so a list position indexes the matching
			// device.
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device);
				// Each row shows the name above the address; a device with no name shows "null".
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Both values are taken from the device object, so the row's display text never
				// has to be parsed back.
				intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
				intent.putExtra(EXTRA_DEVICE_NAME, devices.get(position).getName());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		setContentView(list);
	}
}
