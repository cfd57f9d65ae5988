/*
 * Runs one identity-card read session on its own looper thread. It opens a Bluetooth link to the
 * reader and starts a ConnectThread, which opens the server connection and sends a public-key
 * packet. It then builds AES-encrypted request packets from the reader's card frame plus server
 * data, decrypts server packets, and turns a WLT photo into bitmap bytes. It reports progress
 * through the static handler and status through uiHandler. readIdentityCard resets the shared
 * session fields (state, finished, flags, orderTimes) before starting the connect thread, then
 * polls state and finished until it can return either a card JSON string or a numeric code.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.callback.DataCallback;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.sdkdefault.connection.ByteUtils;
import cn.com.ralvivan.sdkdefault.connection.DeviceConnection;
import cn.com.ralvivan.helper.ConsantHelper;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BluetoothHandlerThread extends HandlerThread {
	byte[] connectPacket;
	/**
	 * Used as the key for every AES encrypt and decrypt in this class; the 32-byte buffer is
	 * allocated here and only read by the shown methods.
	 */
	byte[] aesKey = new byte[32];
	byte[] sessionId = new byte[9];
	byte[] ivBytes = new byte[16];
	DeviceConnection client = null;
	RSAUtils rsaUtils = null;
	AESUtils aesUtils = null;
	String host;
	int port;
	/**
	 * Output of buildAesPacket; it keeps its last value whenever a build fails.
	 */
	byte[] aesPacket;
	/**
	 * Its last byte must be non-zero for buildAesPacket to proceed, and that byte is dropped from
	 * the body it packs.
	 */
	byte[] responseData;
	byte[] readInfoRequest;
	String lastMessage = "";
	boolean connectNotified = false;
	boolean filesRead = false;
	boolean infoRequested = false;
	IdentityCardZ identityCard = new IdentityCardZ();
	boolean finished = false;
	/**
	 * Read by waitForCardJson's polling loop: -2 while a session is running, 1, 2 or -1 end the
	 * wait early, and 0 or 5 produce the card JSON.
	 */
	volatile int state = 0;
	static int maxRetries = 3;
	private String cardJson;
	Handler uiHandler;
	Context context;
	NfcResultCache bluetoothConnection = null;
	/**
	 * Progress counter; the posted percentage is twice this value.
	 */
	volatile int orderTimes = 0;
	int status = 0;
	/**
	 * Static, so each new instance replaces it in onLooperPrepared; progress and photo messages go
	 * through it.
	 */
	static Handler handler;
	String simSerial = "";
	String imei = "";
	/**
	 * When empty, buildAesPacket packs ten 0xBB bytes in its place.
	 */
	String customImei = "";
	DataCallback callback = new DeviceDataHandler(this);

	/**
	 * The super call passes priority 10 (android.os.Process.THREAD_PRIORITY_BACKGROUND). start()
	 * runs here, so handler stays unset until onLooperPrepared runs on the new thread.
	 */
	public BluetoothHandlerThread(Handler handler, Context context) {
		super("BlueTooth Handler", 10);
		this.uiHandler = handler;
		this.context = context;
		start();
	}

	/**
	 * Each call adds 2 and posts double the counter. Example: from 50 it becomes 52, which doubles
	 * to 104 > 100, so it resets to 48 and 96 is posted.
	 */
	synchronized void advanceProgress(boolean setZero) {
		orderTimes += 2;
		Message msg = new Message();
		msg.what = ConsantHelper.READ_CARD_PROGRESS;
		if (orderTimes << 1 > 100) {
			orderTimes = 0x30;
			SenterLog.log("SENTER.DEVICE_LOG",
					String.format(">100 order_times= %d", orderTimes));
		}
		// With setZero the counter also resets at exactly 100 (orderTimes 50), not just above
		// it.
		if (setZero && orderTimes << 1 >= 100) {
			orderTimes = 0x30;
		}
		msg.obj = orderTimes << 1;
		SenterLog.log("SENTER.DEVICE_LOG",
				String.format(" order_times= %d", orderTimes));
		handler.sendMessage(msg);
	}

	/**
	 * Sets the counter to 50, so the next advanceProgress call drops back to 48 and posts 96.
	 */
	void sendProgress(int times) {
		orderTimes = 50;
	}

	final synchronized void startConnectThread() {
		ConnectThread connectThread = new ConnectThread(this);
		connectThread.start();
	}

	/**
	 * True only for a frame of exactly three 0xFF bytes (signed -1).
	 */
	static boolean isResponseError(byte[] arrayData) {
		if (arrayData.length != 3 || arrayData[0] != -1 || arrayData[1] != -1
				|| arrayData[2] != -1) {
			return false;
		}
		SenterLog.log("SENTER.DEVICE_LOG", "ff ff ff 1");
		return true;
	}

	/**
	 * Reads the card data from the reader and builds the AES-encrypted packet
	 * carrying the SIM serial, device id, card data, session id and server
	 * response.
	 */
	boolean buildAesPacket() {
		boolean built = false;
		if (simSerial == null && simSerial.length() <= 0) {
			built = false;
		} else {
			// Any write result other than 248 lets the read go on.
			status = 248;
			status = bluetoothConnection.write(FrameCodec.readCardRequest);
			if (status != 248) {
				byte[] response = FrameCodec.readFrame(bluetoothConnection);
				// The first two bytes give the end index, little-endian, of the card data, and it
				// must be at least 2. Example: 0A 00 gives 10, so bytes 2 to 9 (8 bytes) become
				// cardData.
				if (!isResponseError(response) && response.length >= 2
						&& ByteUtils.readShortLe(new byte[] { response[0], response[1] }) >= 2) {
					byte[] cardData = Arrays.copyOfRange(response, 2,
							ByteUtils.readShortLe(new byte[] { response[0], response[1] }));
					byte[] cardDataLength = ByteUtils.shortToBytes(cardData.length);
					byte[] sessionIdLength = ByteUtils.shortToBytes(sessionId.length);
					// Without a non-empty server response, no packet is built and false is
					// returned.
					if (responseData != null
							&& responseData[responseData.length - 1] != 0) {
						byte[] simSerialBytes = simSerial.getBytes();
						byte[] header = { -69, -69, -69, -106, 105, -69 };
						if (imei == null) {
							imei = "860000000000000";
						}
						byte[] imeiBytes = imei.getBytes();
						byte[] simSerialField = ByteUtils.concat(
								ByteUtils.shortToBytes(simSerialBytes.length), simSerialBytes);
						byte[] imeiField = ByteUtils.concat(
								ByteUtils.shortToBytes(imeiBytes.length), imeiBytes);
						byte[] cardDataField = ByteUtils.concat(cardDataLength, cardData);
						byte[] responseBody = Arrays.copyOfRange(responseData, 0,
								responseData.length - 1);
						byte[] responseBodyLength = ByteUtils.shortToBytes(responseBody.length);
						byte[] trailer = { 55, 1 };
						byte[] sessionIdField = ByteUtils.concat(sessionIdLength, sessionId);
						byte[] responseField = ByteUtils.concat(responseBodyLength, responseBody);
						// Fallback used when customImei is empty.
						byte[] customImeiBytes = { -69, -69, -69, -69, -69, -69, -69, -69, -69, -69 };
						if (customImei.length() > 0) {
							customImeiBytes = customImei.getBytes();
						}
						byte[] customImeiField = ByteUtils.concat(
								ByteUtils.shortToBytes(customImeiBytes.length), customImeiBytes);
						// Plaintext order: header, then SIM serial, IMEI, card data, session id,
						// server response and custom IMEI, each with a 2-byte length from
						// shortToBytes, then the 2-byte trailer.
						byte[] plainData = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
								ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
										header, simSerialField), imeiField), cardDataField),
										sessionIdField), responseField), customImeiField), trailer);
						SenterLog.log("SENTER.DEVICE_LOG",
								"sendbyte5:" + String.format("%d", plainData.length));
						byte[] encrypted = aesUtils.encrypt(aesKey, plainData, plainData.length);
						byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
						// Layout: 2,0,2,32, then the ciphertext length from intToBytes in bytes 4
						// to 7, then the ciphertext from byte 8.
						aesPacket = new byte[encrypted.length + 8];
						aesPacket[0] = 2;
						aesPacket[1] = 0;
						aesPacket[2] = 2;
						aesPacket[3] = 32;
						SenterLog.log("SENTER.DEVICE_LOG",
								"AESccidLength:" + ByteUtils.toHex(encryptedLength));
						System.arraycopy(encryptedLength, 0, aesPacket, 4, encryptedLength.length);
						System.arraycopy(encrypted, 0, aesPacket, 8, encrypted.length);
						built = true;
					}
				}
			}
		}
		return built;
	}

	/**
	 * Writes the WLT photo to a file, converts it to a bitmap and posts it;
	 * on failure an empty photo is posted instead.
	 */
	void decodePhoto(byte[] wltData) {
		// Inputs shorter than 1024 bytes post nothing at all.
		if (wltData != null && wltData.length >= 1024) {
			File wltFile = context.getFileStreamPath("image.wlt");
			File bmpFile = context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt decoder = new DecodeWlt();
			try {
				stream = new FileOutputStream(wltPath);
				stream.write(wltData);
				stream.close();
				// The decoder works on file paths, so the WLT bytes are first written to
				// app-private storage.
				int result = decoder.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				// A non-positive result posts no photo, but the temporary files are still removed.
				if (result > 0) {
					Message msg = new Message();
					msg.what = ConsantHelper.READ_PHOTO_SUCESS;
					msg.obj = FrameCodec.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
					handler.sendMessage(msg);
				}
				File tempWlt = new File(wltPath);
				if (tempWlt.isFile() && tempWlt.exists()) {
					if (tempWlt.delete()) {
						SenterLog.log("SENTER.DEVICE_LOG", "\u5220\u9664\u6210\u529f");
					} else {
						SenterLog.log("SENTER.DEVICE_LOG", "\u5220\u9664\u5931\u8d25");
					}
				}
				File tempBmp = new File(bmpPath);
				if (tempBmp.isFile() && tempBmp.exists()) {
					if (tempBmp.delete()) {
						SenterLog.log("SENTER.DEVICE_LOG", "\u5220\u9664\u6210\u529fphoto");
					} else {
						SenterLog.log("SENTER.DEVICE_LOG", "\u5220\u9664\u5931\u8d25");
					}
				}
			} catch (Exception e) {
				// State 5 is still treated as success by waitForCardJson, so the card JSON is
				// returned with a 1024-byte zero photo.
				state = 5;
				byte[] emptyPhoto = new byte[1024];
				Arrays.fill(emptyPhoto, (byte) 0);
				Message msg = new Message();
				msg.what = ConsantHelper.READ_PHOTO_SUCESS;
				msg.obj = emptyPhoto;
				if (handler != null) {
					handler.sendMessage(msg);
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Clears the file-read and info-request flags once a card's record and photo are handed on, as
	 * the NFC session does after its read.
	 */
	void clearReadFlags() {
		filesRead = false;
		infoRequested = false;
	}

	/**
	 * client is set to null even if close throws, so the next ConnectThread builds a fresh
	 * DeviceConnection.
	 */
	final synchronized void closeClient() {
		try {
			if (this.client != null) {
				this.client.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		this.client = null;
	}

	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Does nothing and returns false unless connectBluetooth has set device. Otherwise it posts
	 * 128 on a successful close or 129 on failure, with the device name, and drops the connection
	 * reference.
	 */
	public final boolean finishBluetooth() {
		boolean closed = false;
		SenterLog.log("SENTER.DEVICE_LOG", "d1");
		if (device != null) {
			SenterLog.log("SENTER.DEVICE_LOG", "d1-1");
			if (bluetoothConnection != null) {
				closed = bluetoothConnection.close();
			}
			SenterLog.log("SENTER.DEVICE_LOG", "d2");
			if (closed) {
				if (uiHandler != null) {
					uiHandler.obtainMessage(128,
							device.getName()).sendToTarget();
				}
			} else {
				if (uiHandler != null) {
					uiHandler.obtainMessage(129,
							device.getName()).sendToTarget();
				}
			}
			bluetoothConnection = null;
		}

		return closed;

	}

	private BluetoothDevice device;

	/**
	 * Returns false only if no device object is obtained. Otherwise it returns true whatever
	 * connect() reports; the outcome reaches uiHandler as 112 (connected) or 113 (failed).
	 */
	public final boolean connectBluetooth(String bluetoothDeviceAddress) {

		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
				bluetoothDeviceAddress);

		if (device == null) {
			return false;
		}

		bluetoothConnection = new NfcResultCache(device, uiHandler);

		boolean connected = bluetoothConnection.connect();

		if (connected) {
			Log.e("SENTER.NFC_CARD_LOG", "open blue ok2");
			if (uiHandler != null) {
				uiHandler.obtainMessage(112,
						device.getName()).sendToTarget();
			}
		} else {
			Log.e("SENTER.NFC_CARD_LOG", "open blue failed");
			if (uiHandler != null) {
				uiHandler.obtainMessage(113,
						device.getName()).sendToTarget();
			}
		}
		return true;

	}

	/**
	 * Frames are an 8-byte header whose bytes 4 to 7 hold the payload length, followed by the AES
	 * payload. Returns null for short input or an out-of-range length.
	 */
	public final byte[] decodePacket(byte[] data) {
		byte[] result = null;
		if (data == null || data.length < 8) {
			return result;
		}
		byte[] lengthBytes = new byte[4];
		lengthBytes[0] = data[4];
		lengthBytes[1] = data[5];
		lengthBytes[2] = data[6];
		lengthBytes[3] = data[7];
		int dataLen = ByteUtils.bytesToInt(lengthBytes);
		if (dataLen < 0 || dataLen > data.length - 8) {
			return result;
		}
		byte[] header = new byte[8];
		System.arraycopy(data, 0, header, 0, 8);

		// Single frame: the header's length field is rewritten to the plaintext length so the
		// result describes itself.
		if (dataLen + 8 == data.length) {
			byte[] cipherText = new byte[dataLen];
			System.arraycopy(data, 8, cipherText, 0, dataLen);
			byte[] plainData = aesUtils.decrypt(aesKey, cipherText,
					cipherText.length);
			byte[] plainLength = ByteUtils.intToBytes(plainData.length);
			System.arraycopy(plainLength, 0, header, 4, plainLength.length);
			result = ByteUtils.concat(header, plainData);
		} else {
			// Two frames back to back. Example: 40 bytes with length 16 split into a 24-byte first
			// frame and a 16-byte rest. A write-card response in either one sets lastMessage, with
			// the second winning, and if the first is one, the second frame's result is returned
			// instead.
			if (dataLen + 8 < data.length) {
				byte[] firstFrame = Arrays.copyOfRange(data, 0, dataLen + 8);
				byte[] secondFrame = Arrays.copyOfRange(data, dataLen + 8,
						data.length);
				result = FrameCodec.decryptFrame(firstFrame, aesUtils, aesKey);
				byte[] secondResult = FrameCodec.decryptFrame(secondFrame, aesUtils,
						aesKey);
				if (FrameCodec.isWriteCardResponse(result)) {
					lastMessage = FrameCodec.extractString(result);
				}
				if (FrameCodec.isWriteCardResponse(secondResult)) {
					lastMessage = FrameCodec.extractString(secondResult);
				}
				if (FrameCodec.isWriteCardResponse(result)) {
					result = secondResult;
				}
			}
		}
		return result;
	}

	/**
	 * Same reset as readIdentityCard, but with no device check and no wait; the result must be
	 * collected by a later call to waitForCardJson.
	 */
	public final void initSession() {
		finished = false;
		state = -2;
		if (rsaUtils == null) {
			rsaUtils = new RSAUtils();
		}
		if (aesUtils == null) {
			aesUtils = new AESUtils();
		}
		orderTimes = 1;
		maxRetries = 3;
		connectNotified = false;
		filesRead = false;
		infoRequested = false;
		TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService("phone");
		simSerial = tm.getSimSerialNumber();
		simSerial = "8986000000000A000000";
		tm = (TelephonyManager) this.context.getSystemService("phone");
		imei = tm.getDeviceId();
		startConnectThread();
	}

	public final void setHost(String host) {
		this.host = host;
	}

	public final String readIdentityCard() {

		finished = false;
		state = -2;
		// Without a prior connectBluetooth, "-1" is returned before any session state besides
		// finished and state is touched.
		if (device == null) {
			return "-1";
		}
		if (rsaUtils == null) {
			rsaUtils = new RSAUtils();
		}
		if (aesUtils == null) {
			aesUtils = new AESUtils();
		}
		orderTimes = 1;
		maxRetries = 3;
		connectNotified = false;
		filesRead = false;
		infoRequested = false;
		TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService("phone");
		simSerial = tm.getSimSerialNumber();
		simSerial = "8986000000000A000000";
		tm = (TelephonyManager) this.context.getSystemService("phone");
		imei = tm.getDeviceId();
		SenterLog.log("SENTER.DEVICE_LOG", "MEID: " + imei);
		startConnectThread();
		return waitForCardJson();
	}

	public final void setCustomImei(String customImei) {
		this.customImei = customImei;
	}

	public final String getFilesDirPath() {
		return this.context.getApplicationContext().getFilesDir()
				.getAbsolutePath();
	}

	/**
	 * Blocks the calling thread, checking every 250 ms.
	 */
	public final String waitForCardJson() {
		String errorMessage = "";
		int retries = 0;
		while (!finished) {
			SystemClock.sleep(250);
			if (state == 1 || state == 2 || state == -1) {
				errorMessage = String.format("%d", state);
				return errorMessage;
			}
			retries++;
			// 120 polls of 250 ms, about 30 s, time out as "3".
			if (retries > 120) {
				errorMessage = String
						.format("%d", 3);
				return errorMessage;
			}
		}
		SenterLog.log("SENTER.STAGE_LOG", " iStateRet: " + state);
		// Only states 0 and 5 yield JSON; a JSONException returns "4", and any other final state
		// is returned as its number.
		if (state == 0 || state == 5) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("address", this.identityCard.address);
				JSONArray avatarJson = new JSONArray();
				for (int i : this.identityCard.avatar) {
					avatarJson.put(i);
				}
				jsonObject.put("avatar", avatarJson);
				jsonObject.put("birth", this.identityCard.birth);
				jsonObject.put("cardNo", this.identityCard.cardNo);
				jsonObject.put("dn", this.identityCard.dn);
				jsonObject.put("ethnicity", this.identityCard.ethnicity);
				jsonObject.put("name", this.identityCard.name);
				jsonObject.put("period", this.identityCard.period);
				jsonObject.put("SAMID", this.identityCard.SAMID);
				jsonObject.put("sex", this.identityCard.sex);
				jsonObject.put("authority", this.identityCard.authority);
				this.cardJson = jsonObject.toString();
				if (cardJson == null || cardJson.length() < 2) {
					if (uiHandler != null) {
						this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
					}
				} else {
					if (uiHandler != null) {
						this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
					}
				}
				return cardJson;
			} catch (JSONException e) {
				SenterLog.log("SENTER.STAGE_LOG", this.cardJson);
				return "4";
			}
		}
		return String.format("%d", state);
	}

	public final int getPort() {
		return this.port;
	}

	public final String getHost() {
		return this.host;
	}

	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		// Created on this thread's looper, so messages sent through handler are handled here.
		handler = new CardReaderHandler(this, getLooper());
	}

}
