/*
 * Holds static little-endian and hex conversions alongside an instance that owns one Bluetooth
 * serial link to a device. connect() delegates socket creation and connection to
 * BluetoothOpenTask, which fills the package-visible socket and stream fields. write() then sends
 * on outputStream, and readInto() reads through a BluetoothReadTask on a worker thread, waiting at
 * most two seconds. close() closes and nulls the streams and socket, so connect() must run again
 * before further I/O; the Handler receives the connection outcome messages.
 */
package cn.com.ralvivan.sdkdefault.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.bluetooth.SenterLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 字节工具类，用来做数据转化的，并负责蓝牙串口读写
 */
public class ByteUtils {

	BluetoothDevice device;
	BluetoothSocket socket = null;
	/**
	 * BT串行服务
	 */
	UUID serviceUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	InputStream inputStream = null;
	OutputStream outputStream = null;
	final Handler handler;

	public ByteUtils(BluetoothDevice btDevice, Handler dispatcher) {
		this.device = btDevice;
		handler = dispatcher;
	}

	/**
	 * 把short转化成字节数组,低位在前,高位在后
	 * 
	 * @param value
	 *            short类型的值
	 * @return 字节数组
	 */
	public static byte[] shortToBytes(int value) {

		// 新建一个字节数组,用于装载返回结果
		byte[] target = new byte[2];
		// 通过位桶(ByteBuffer)操作(需要java.nio.*)
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);// 设置低位在前,高位在后
			// The int is cast to short first, so only its low 16 bits are kept: 300 gives {0x2C,
			// 0x01} and 65536 gives {0x00, 0x00}.
			buffer.putShort((short) value);// 此处也可以用其他的putType()函数,例如:putInt(),putLong()等
			target = buffer.array();
		return target;
	}

	/**
	 * 把16进制字符串转换成字节数组
	 * 
	 * @param hexString
	 * @return
	 */
	public static byte[] hexToBytes(String hexString) {
		// Each pair of characters becomes one byte, so "1A0F" gives {0x1A, 0x0F}. An odd length
		// throws StringIndexOutOfBoundsException on the last pair. A non-hex character makes
		// Character.digit return -1, so "G0" yields 0xF0.
		int len = hexString.length();
		byte[] bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
			// 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
			bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		return bytes;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		// When one side is null or empty, the other array itself is returned rather than a copy,
		// so the result may share storage with an argument; two null arguments give null.
		if (first == null || first.length <= 0) {
			return second;
		} else if (second == null || second.length <= 0) {
			return first;
		} else {
			byte[] target = new byte[first.length + second.length];
			for (int i = 0; i < target.length; i++) {
				if (i < first.length) {
					target[i] = first[i];
				} else {
					target[i] = second[i - first.length];
				}
			}
			return target;
		}
	}

	/**
	 * 把int转化成字节数组,低位在前,高位在后
	 * 
	 * @param value
	 *            int类型的值
	 * @return 字节数组
	 */
	public static byte[] intToBytes(int value) {

		byte[] target = new byte[4];
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(value);
			target = buffer.array();
		return target;
	}

	/**
	 * 字节数组低字节在前高字节在后转换成int
	 * 
	 * @param src
	 *            前两个字节为低字节和高字节
	 * @return
	 */
	public static int readShortLe(byte[] src) {
		// 分配一个新的字节缓冲区
		ByteBuffer buffer = ByteBuffer.allocate(2);
		// 默认是BIG_ENDIAN字节序，这里设置为LITTLE_ENDIAN
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(src[0]);
		buffer.put(src[1]);
		// getShort is signed, so {0xFF, 0xFF} returns -1 rather than 65535, and every value from
		// 0x8000 up comes back negative; only src[0] and src[1] are read.
		return buffer.getShort(0);
	}

	/**
	 * 字节数组低字节在前高字节在后转换成int
	 * 
	 * @param src
	 *            前四个字节,低字节在前
	 * @return
	 */
	public static int bytesToInt(byte[] src) {

		// 分配一个新的字节缓冲区
		ByteBuffer buffer = ByteBuffer.allocate(4);
		// 默认是BIG_ENDIAN字节序，这里设置为LITTLE_ENDIAN
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(src[0]);
		buffer.put(src[1]);
		buffer.put(src[2]);
		buffer.put(src[3]);
		// Reads src[0..3] low byte first, so {0x01, 0, 0, 0} gives 1; an array shorter than four
		// bytes throws ArrayIndexOutOfBoundsException.
		return buffer.getInt(0);
	}

	public static String toHex(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Bytes below 0x10 get a leading zero so every byte takes exactly two characters;
				// {0x0A, 0xFF} gives "0AFF", and null or empty input gives "".
				if ((bytes[i] & 0xFF) < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(bytes[i] & 0xFF));

			}
			return sb.toString().toUpperCase();
		}
		return "";
	}

	/**
	 * Same as toHex with a space after every byte, trailing one included: "0A FF ".
	 */
	public static String bytesToHexSpaced(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				if ((bytes[i] & 0xFF) < 0x10)
					sb.append("0");
				sb.append(Integer.toHexString(bytes[i] & 0xFF));
				sb.append(" ");

			}
			return sb.toString().toUpperCase();
		}
		return "";
	}

	public final int write(byte[] data) {
		// Returns 0x90 once the whole array is written and flushed. Any exception returns 0xF8,
		// including the one raised when outputStream is still null before connect().
		int result = 0xF8;
		try {
			// 通过输出流写到外设
			outputStream.write(data);
			outputStream.flush();
			result = 0x90;
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue btwrite ok");

		} catch (Exception e) {
			result = 0xF8;
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");
		}
		return result;
	}

	public final boolean connect() {
		boolean result = false;
		try {
			// Each call builds a new BluetoothOpenTask, which replaces socket with a freshly
			// created one; any exception thrown by the connection gives false.
			result = new BluetoothOpenTask(this).connect();
		} catch (Exception e) {
			e.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "open err");
		}
		return result;
	}

	public final int readInto(byte[] buffer) {
		int readLen = -1;
		// 等待结果时出错则置为-1
		int status = 0;
		// Each call makes its own executor. The first get waits at most 2000 ms; only if it
		// succeeds does the second get fetch the byte count to return. Any failure or timeout
		// returns -1.
		ExecutorService executorService = Executors.newFixedThreadPool(2);

		Future<Integer> future = executorService
				.submit(new BluetoothReadTask(this, buffer));

		try {

			future.get(2000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ee) {
			ee.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error InterruptedException");
			status = -1;
		} catch (ExecutionException ee) {
			ee.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error ExecutionException");
			status = -1;
		} catch (TimeoutException ee) {
			ee.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error TimeoutException");
			status = -1;
		} catch (Exception ee) {
			ee.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "blue read error Exception");
			status = -1;
		}

		if (status != -1) {
			try {
				readLen = future.get();
			} catch (InterruptedException ee) {
				SenterLog.log("SENTER.NFC_CARD_LOG", "blue future error InterruptedException");
				ee.printStackTrace();
				readLen = status;
			} catch (ExecutionException ee) {
				ee.printStackTrace();
				SenterLog.log("SENTER.NFC_CARD_LOG", "blue future error ExecutionException");
				readLen = status;
			} catch (Exception ee) {
				ee.printStackTrace();
				SenterLog.log("SENTER.NFC_CARD_LOG", "blue future error Exception");
				readLen = status;
			}
		}

		// Cancelling with interrupt ends a BluetoothReadTask that is still sleeping between
		// available() polls, and shutdown lets the pool thread exit rather than staying alive
		// after each call.
		future.cancel(true);
		executorService.shutdown();

		return readLen;

	}

	/**
	 * Returns true only when a socket was present and closed without error. Streams close first,
	 * and an exception stops at that step, leaving later fields open, and returns false.
	 */
	public final boolean close() {
		boolean result = false;
		SenterLog.log("SENTER.DEVICE_LOG", "d11");
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
				SenterLog.log("SENTER.DEVICE_LOG", "mInputStream.close");
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
				SenterLog.log("SENTER.DEVICE_LOG", "mOutputStream.close");
			}
			if (socket != null) {
				socket.close();
				socket = null;
				result = true;
				SenterLog.log("SENTER.DEVICE_LOG", "mSocket.close");
			}
		} catch (Exception e) {
			SenterLog.log("SENTER.DEVICE_LOG", "d12");
			e.printStackTrace();
			SenterLog.log("SENTER.NFC_CARD_LOG", "socket close: error" + e.toString());
			result = false;
		}
		SenterLog.log("SENTER.DEVICE_LOG", "d13");
		return result;
	}

}
