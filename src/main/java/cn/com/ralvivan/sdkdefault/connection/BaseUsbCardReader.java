/*
 * Drives a USB card reader over two endpoints of interface 0, which the constructor opens and
 * claims. exchange pads each command to a 64-byte packet and writes it with up to three tries. It
 * reads a 64-byte reply, then keeps reading 64-byte packets while the little-endian length in the
 * reply's first two bytes says more remain. Failed transfers and the two recognised error replies
 * set the state to CLOSE, which the caller sees through state(); release closes the USB
 * connection.
 */
package cn.com.ralvivan.sdkdefault.connection;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.util.Arrays;

/**
 * Sends and receives 64-byte packets with a 3000 ms timeout. state stays null until open() or
 * close().
 */
public class BaseUsbCardReader {

	private UsbManager usbManager = null;
	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint epBulkRead = null;
	private UsbEndpoint epBulkWrite = null;
	private volatile ConnectionState state;

	public BaseUsbCardReader(UsbManager manager, UsbDevice device) {
		this.usbManager = manager;
		this.device = device;
		this.usbInterface = this.device.getInterface(0);
		// exchange relies on this order: commands go out on endpoint 1 and replies come back on
		// endpoint 0.
		epBulkWrite = this.usbInterface.getEndpoint(1);
		epBulkRead = this.usbInterface.getEndpoint(0);
		this.device.getVendorId();
		this.device.getProductId();
		connection = this.usbManager.openDevice(this.device);
		connection.claimInterface(this.usbInterface, true);
	}

	private synchronized void setState(ConnectionState state) {
		this.state = state;
	}

	/**
	 * In exchange the data buffer is always at least 64 bytes, so the four-byte prefix compared
	 * here is always present.
	 */
	private synchronized boolean isErrorResponse(byte[] data) {
		byte[] needRebootA = new byte[] { (byte) 0x05, 0x00, (byte) 0x6D, 0x00 };
		byte[] needRebootB = new byte[] { 0x03, 0x00, (byte) 0xF0, 0x00 };
		if (Arrays.equals(needRebootA, Arrays.copyOfRange(data, 0, 4))
				|| Arrays.equals(needRebootB, Arrays.copyOfRange(data, 0, 4))) {
			return true;
		}
		return false;
	}

	private synchronized int bulkRead(byte[] buffer) {
		return connection.bulkTransfer(epBulkRead, buffer, buffer.length, 3000);
	}

	public final String getSerialNumber() {
		return connection.getSerial();
	}

	public final synchronized byte[] exchange(byte[] bytes) {
		SenterLog.log("写卡指令:", ByteUtils.toHex(bytes));
		byte[] data = new byte[64];
		// Short commands are copied into a zeroed 64-byte packet; a 10-byte command becomes those
		// 10 bytes followed by 54 zeros. Commands of 64 bytes or more are sent as they are.
		if (bytes.length < 64) {

			byte[] padded = new byte[64];

			Arrays.fill(padded, (byte) 0);

			for (int index = 0; index < bytes.length; index++) {

				padded[index] = bytes[index];
			}

			bytes = padded;
		}

		Long timeStart = System.nanoTime();

		Arrays.fill(data, (byte) 0);

		int len = connection.bulkTransfer(epBulkWrite, bytes, bytes.length, 3000);

		// The write counts as complete only if exactly 64 bytes went out. After three transfers
		// that fall short or fail, the state becomes CLOSE and the still-zeroed 64-byte data
		// buffer is returned.
		if (len != 64) {// 如果写失败,连续写3次
			len = connection.bulkTransfer(epBulkWrite, bytes, bytes.length, 3000);
		}

		if (len != 64) {// 如果写失败,连续写3次
			len = connection.bulkTransfer(epBulkWrite, bytes, bytes.length, 3000);
		}

		if (len != 64) {// 如果写失败,连续写3次
						// 需要程序重试
			close();
			SenterLog.log("USB写异常", "" + len);
		} else {

			byte[] commandPrefix = Arrays.copyOfRange(bytes, 0, 7);
			byte[] resetCommand = new byte[] { (byte) 0x40, 0x00, (byte) 0xAA,
					(byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };

			// When the first seven bytes match this fixed command, nothing is read back and null
			// is returned.
			if (Arrays.equals(commandPrefix, resetCommand)) {

				SenterLog.log("SENTER.DEVICE_LOG", "读卡成功，复位机器，不读了");

				return null;
			}

			len = connection.bulkTransfer(epBulkRead, data, data.length, 3000);

			Long timeEnd = System.nanoTime();

			SenterLog.log("OTG操作时间", (timeEnd - timeStart) / 1000000L + "ms :"
					+ (timeEnd - timeStart) % 1000000L + "指令:"
					+ ByteUtils.toHex(data));
			// A negative read sets CLOSE but still goes on to the length parsing below; with
			// zeroed data the length is 0, so no further packets are read.
			if (len < 0) {// 需要程序重试
				close();
				SenterLog.log("USB读卡器异常", "" + len);

			} else {
				if (len == 0) {
					SenterLog.log("未接收到数据", "");
					return null;
				}
				// 判断正确和错误response
				if (isErrorResponse(data)) {
					close();
					SenterLog.log("USB读卡器异常", "需要重试");
				}

			}
			// The first two bytes give the total reply length as a signed short. For 0x90 0x00 the
			// length is 144, so 80 bytes remain and two more 64-byte packets are read, giving a
			// 192-byte result. A length of 64 or less, or a negative one, reads nothing more.
			int totalLength=ByteUtils.readShortLe(new byte[]{data[0],data[1]});

			//判断是否还有超出64字节的后续数据
			if (totalLength - 64 > 0) {
				int remaining=totalLength-64;
				do{
				byte[] extraData = new byte[64];

				// A read returning zero or less ends the loop and keeps whatever has been gathered
				// so far.
				len = bulkRead(extraData);
				if (len > 0) {
					data = ByteUtils.concat(data, extraData);
					remaining=remaining-64;
				} else {
					break;
				}
				}
				while(remaining>0);
			}
		}
		return data;
	}

	public final synchronized ConnectionState state() {
		return state;
	}

	public final synchronized void open() {
		this.setState(ConnectionState.OPEN);
	}

	public final synchronized void close() {
		this.setState(ConnectionState.CLOSE);
	}

	public final synchronized void release() {
		this.connection.close();
	}

}
