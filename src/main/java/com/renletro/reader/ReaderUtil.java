/*
 * Helpers for the reader SDK, grouped on one enum singleton: device identity, SHA-1 hex, a shared
 * error-text table and two ways to report a read's outcome. reportResult encrypts a JSON result
 * and posts it through requestServer, which walks ServerSettings.hostMap until a host answers 200
 * and caches the address it used. sendReport frames a JSON error record in bytes and writes it
 * over a raw socket on a new thread. INSTANCE also holds the binding to a remote auth service, and
 * getAuthData can read from it only after bindAuthService's callback has fired.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import com.renletro.auth.AuthDataSource;
import com.renletro.util.PacketUtil;
import com.renletro.crypto.Crypto;
import com.renletro.connection.ConnectionManager;

public enum ReaderUtil {
	INSTANCE;

	private ReaderUtil() {
	}

	// little-endian: the byte at offset is the lowest one
	public static float bytesToFloat(byte[] b, final int offset) {
		// offset+3 must lie inside b. For example, bytes 00 00 80 3F assemble to 0x3F800000, which
		// intBitsToFloat turns into 1.0f.
		int i = 0;
		i |= (b[offset + 0] & 0xff);
		i |= (b[offset + 1] & 0xff) << 8;
		i |= (b[offset + 2] & 0xff) << 16;
		i |= (b[offset + 3] & 0xff) << 24;
		return Float.intBitsToFloat(i);
	}

	/**
	 * Prefers the telephony device ID and falls back to the wlan0 MAC when the ID is empty or "0".
	 * A missing permission, or a null service or ID, leaves serial empty, so it also takes the
	 * fallback. If getWlanMac returns null, toUpperCase throws and the outer catch returns the
	 * fixed fallback text.
	 */
	public static String getDeviceSerial(Context context) {
		String serial = "";
		try {
			try {
				serial = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId().toUpperCase();
			} catch (SecurityException e) {
				SrLog.logErrorWithTag("ReaderUtil", "没授予手机权限:"+e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (serial.equals(null) || serial.equals("") || serial.equals("0")) {
				serial = getWlanMac();
			}
			serial = serial.toUpperCase();
		} catch (Exception ex) {
			ex.printStackTrace();
			serial = "无法获取串号";
		}
		return serial;
	}

	/**
	 * Builds the plain JSON error record that sendReport frames. On a JSONException the fields put
	 * so far are still returned. BUSI_DATA here is the GUID as is, whereas reportResult sends
	 * mInfo.datas() under that key.
	 */
	public static String buildRequestJson(ManagerInfo mInfo, int errorCode,
			String startTime, String endTime) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("TOKEN", mInfo.token());
			jsonObject.put("DECODE_TIME", startTime);
			jsonObject.put("END_TIME", endTime);
			jsonObject.put("APP_ID", mInfo.appid());
			jsonObject.put("READER_TYPE", mInfo.connectMethod());
			jsonObject.put("READER_SERIAL", mInfo.deviceSn());
			jsonObject.put("ERROR_CODE", errorCode);
			jsonObject.put("ERROR_MESSAGE",
					ReaderUtil.buildErrorMessages().get(errorCode));
			jsonObject.put("REDIS_SERVER", mInfo.redisServer());
			jsonObject.put("BUSI_DATA", GuidUtils.getInstance().getCurrentId());
			jsonObject.put("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL);
			jsonObject
					.put("TERMINAL_VERSION",
							Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			jsonObject.put("BUSI_SERIAL", mInfo.crmSn());
			jsonObject.put("DRIVER_VERSION", mInfo.driverVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Hashes the bytes of str in the platform default charset and prints each digest byte as two
	 * lowercase hex digits, 40 characters in all. toHexString gives "a" for 0x0A, so a 0 is
	 * prepended to make "0a". Returns an empty string if SHA-1 is unavailable.
	 */
	public static String sha1Hex(String str) {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(str.getBytes());
			byte[] byteArray = messageDigest.digest();
			for (int i = 0; i < byteArray.length; i++) {
				String hex = Integer.toHexString(0xFF & byteArray[i]);
				if (hex.length() < 2) {
					stringBuffer.append(0);
				}
				stringBuffer.append(hex);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return stringBuffer.toString();
	}

	/**
	 * Builds a new Integer-keyed map on every call, and int lookups autobox to Integer and match.
	 * Code 0 has no entry because the shown callers handle success separately.
	 */
	@SuppressLint("UseSparseArrays")
	public static Map buildErrorMessages() {
		Map errorMessages = new HashMap<Integer, String>();
		errorMessages.put(21, "21:没有传入令牌");
		errorMessages.put(22, "22:安全认证令牌无效");
		errorMessages.put(23, "23:令牌已超时");
		errorMessages.put(99, "99:认证失败");
		errorMessages.put(-1, "-1:连接NFC失败，请重启NFC功能再试");
		errorMessages.put(-2, "-2:连接读头失败,请重启读头电源再试");
		errorMessages.put(-3, "-3:网络错误,请检查网络连接是否正常");
		errorMessages.put(-4, "-4:没有检测到身份证,请检查身份证是否正确放置");
		errorMessages.put(-5, "-5:与后台传输超时,请更换较好的网络环境再试");
		errorMessages.put(-6, "-6:读取身份证出错,请不要移动身份证");
		errorMessages.put(-7, "-7:读取出错,请重试");
		errorMessages.put(-8, "-8:打开身份证错误,请检查身份证是否正确放置");
		errorMessages.put(-9, "-9:连接服务器失败,请检查网络是否正常连接");
		errorMessages.put(-10, "-10:获取服务器地址失败，请检查后台配置是否正确");
		errorMessages.put(-11, "-11:网络传输中断，请检测网络是否正常");
		errorMessages.put(-12, "-12:服务器繁忙,请稍后再试");
		return errorMessages;
	}

	public static Map errorMessages = new HashMap();

	static {
		errorMessages = buildErrorMessages();
	}

	/**
	 * The binder callbacks write this and getAuthData reads it; volatile makes a connect or
	 * disconnect visible to other threads.
	 */
	volatile AuthDataSource authService;

	/**
	 * Resets the connection manager first, then uploads the outcome: code 0 gets a fixed success
	 * text and other codes get their errorMessages entry. The JSON is encrypted with the
	 * ServerSettings key, URL-encoded and posted to the resultUp action. The reply is only logged.
	 * Every failure, a null response included, is caught and printed, so nothing reaches the
	 * caller.
	 */
	public static void reportResult(int errorCode, ManagerInfo mInfo) {
		ConnectionManager.INSTANCSE.reset();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("CODE", errorCode);
			if (errorCode == 0) {
				jsonObject.put("MESSAGE", "读取成功");
			} else {
				jsonObject.put("MESSAGE", errorMessages.get(errorCode));
			}
			jsonObject.put("APP_ID", mInfo.appid());
			jsonObject.put("READER_TYPE", mInfo.connectMethod());
			jsonObject.put("READER_CODE", mInfo.getReaderCode());
			jsonObject.put("READER_SERIAL", mInfo.deviceSn());
			jsonObject.put("SDK_VERSION", mInfo.driverVersion());
			jsonObject.put("ACCESS_ID", mInfo.key());
			jsonObject.put("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL);
			jsonObject
					.put("TERMINAL_VERSION",
							Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
			jsonObject.put("TERMINAL_SERIAL", mInfo.deviceSn());
			jsonObject.put("BUSI_DATA", mInfo.datas());
			jsonObject.put("BUSI_SERIAL", GuidUtils.getInstance()
					.getCurrentId().replace("-", ""));
			jsonObject.put("AUTH_CODE", mInfo.getAuthCode());
			// Replaces the deviceSn value put under the same key above with the terminal serial.
			jsonObject.put("TERMINAL_SERIAL", mInfo.getTerminalSn());
			// 生成一个请求
			String inputString = URLEncoder.encode(
					Crypto.encrypt(jsonObject.toString(),
							ServerSettings.INSTANCE.getKey()), "UTF-8");
			String backUrl = "/idreader/call.do?action=resultUp";
			HttpResponse2 response = INSTANCE.requestServer(
					ServerSettings.mainServerPort, backUrl, inputString);
			String responseBody = response.body();
			if (responseBody != null) {
				JSONObject root = new JSONObject(responseBody);
				int code = root.getInt("AUTH_CODE");
				String msg = root.getString("MESSAGE");
				if (msg != null) {
					SrLog.logInfoWithTag("result up", code + msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException ex) {

			ex.printStackTrace();
		} catch (Exception ex1) {
			ex1.printStackTrace();

		}
	}

	/**
	 * Acts only for a nonzero code when a redis server is given, and returns at once. The frame is
	 * built here, and a new thread connects, writes, flushes and closes the socket without reading
	 * a reply; failures on that thread are only printed.
	 */
	public static void sendReport(final int errorCode, ManagerInfo mInfo,
			String redisServer, int redisPort, String startTime) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			String endTime = formatter.format(curDate);
			if (errorCode != 0 && redisServer != null) {
				String requestStr = buildRequestJson(mInfo, errorCode,
						startTime, endTime);
				byte[] requestData = requestStr.getBytes();
				// The length field is the JSON size plus 2. The frame holds two fixed lead bytes,
				// that length, a fixed 0x5C, one code byte, the JSON and a closing 0xFF. For 100
				// bytes of JSON the length is 102 and the array is 107 bytes, with JSON at offsets
				// 6 to 105 and 0xFF at 106.
				int requestLen = requestData.length + 2;
				byte[] lenByte = PacketUtil.intToBytes(requestLen, false);
				byte[] errorCodeByte = PacketUtil.toByte(errorCode);
				byte[] requestByte = new byte[1 + 2 + 1 + requestLen + 1];
				requestByte[0] = (byte) 0x55;
				requestByte[1] = (byte) 0xAA;
				System.arraycopy(lenByte, 0, requestByte, 2, 2);
				requestByte[4] = (byte) 0x5C;
				System.arraycopy(errorCodeByte, 0, requestByte, 5, 1);
				System.arraycopy(requestData, 0, requestByte, 6,
						requestData.length);
				requestByte[requestByte.length - 1] = (byte) 0xFF;
				Thread senderThread = new Thread(new Runnable() {

					@Override
					public void run() {
						Socket socket = null;
						try {
							socket = new Socket(redisServer, redisPort);
							OutputStream os = socket.getOutputStream();
							os.write(requestByte);
							os.flush();

						} catch (IOException e) {
							e.printStackTrace();

						} finally {
							try {
								if (socket != null) {
									socket.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}
				});
				senderThread.start();
			}
		} catch (Exception evt) {
			evt.printStackTrace();
		}
	}

	// 获取wlan MAC地址
	public static String getWlanMac() {
		// Checks only the interface named wlan0. Returns "" when it has no hardware address, and
		// null when there is no wlan0 or enumeration throws.
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface
					.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder mac = new StringBuilder();
				for (byte b : macBytes) {
					// %02X prints a Byte unsigned, so (byte) 0xAB gives "AB:". The trailing colon
					// is dropped below.
					mac.append(String.format("%02X:", b));
				}

				if (mac.length() > 0) {
					mac.deleteCharAt(mac.length() - 1);
				}
				return mac.toString();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Set to true by onServiceConnected; nothing in this class clears it, so it stays true after a
	 * disconnect.
	 */
	public static boolean authReady = false;

	/**
	 * Reads the whole file into memory in 1024-byte chunks, and returns null if it cannot be
	 * opened or read.
	 */
	public static byte[] readFileBytes(String url) {
		byte[] bytes = null;
		try {
			File file = new File(url);
			FileInputStream fileStream = new FileInputStream(file);
			ByteArrayOutputStream arStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = fileStream.read(buffer)) != -1) {
				arStream.write(buffer, 0, n);
			}
			fileStream.close();
			arStream.close();
			bytes = arStream.toByteArray();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Tries each hostMap key in turn, stops at the first 200 and stores the address it used back
	 * under that host. The "test" key, and hosts whose DNS lookup fails, are posted to by stored
	 * IP with mainServerPort. A resolvable host is posted to by name with no explicit port, and
	 * its resolved IP is kept only for caching. Returns the last response seen, which may be null
	 * or non-200.
	 */
	public HttpResponse2 requestServer(int mainServerPort, String backUrl,
			String inputString) {
		HttpResponse2 response = null;
		for (String host : ServerSettings.hostMap.keySet()) {
			String ip = "";
			try {
				String url = "";
				try {
					// the "test" host is not resolved; its address comes from the host map
					if(host.equals("test")){
						SrLog.logInfoWithTag("ReaderUtil", "test");
						ip = ServerSettings.hostMap.get(host);
						// An empty stored address skips the post, leaving response as it was.
						if (!ip.equals("")) {
							SrLog.logInfoWithTag("ReaderUtil", ip+":"+mainServerPort);
							url = "http://" + ip + ":" + mainServerPort
									+ backUrl;
							response = HttpClient2.post(url, inputString);
						}
					}else{
					
					ip = InetAddress.getByName(host).getHostAddress();
					SrLog.logInfoWithTag("ReaderUtil", ip);
					url = "http://" + host + backUrl;
					response = HttpClient2.post(url, inputString);
					}
				} catch (UnknownHostException ex) {
					// fall back to the stored address of this host
					ip = ServerSettings.hostMap.get(host);
					if (!ip.equals("")) {
						
							SrLog.logInfoWithTag("ReaderUtil", ip+":"+mainServerPort);
							url = "http://" + ip + ":" + mainServerPort
									+ backUrl;
							response = HttpClient2.post(url, inputString);
					
					}
				}
				if (response != null && response.statusCode() == 200) {
					if (!ip.equals("")) {
						ServerSettings.hostMap.put(host, ip);
					}
					break;
				}
			} catch (Throwable th) {
				// An error before any 200 propagates out, and no further hosts are tried. If a 200
				// is already in hand, the address is cached and the loop ends as on success.
				if (response == null || response.statusCode() != 200) {
					throw th;
				}
				if (!ip.equals("")) {
					ServerSettings.hostMap.put(host, ip);
				}
				break;
			}
		}
		return response;
	}

	private AtomicBoolean serviceBound = new AtomicBoolean(false);
	/**
	 * On connect, wraps the binder as AuthDataSource and marks auth ready. On disconnect, when the
	 * remote process dies, drops the interface so getAuthData returns null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			authService = AuthDataSource.Stub.asInterface(service);
			serviceBound.set(true);
			authReady = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound.set(false);
			authService = null;
		}
	};

	/**
	 * Starts the service by fixed action and package, then binds with BIND_AUTO_CREATE.
	 * authService is set later by the callback, not when this returns. Because it was started, the
	 * service keeps running after unbind. Exceptions are only logged.
	 */
	public void bindAuthService(Context context) {
		try {
			Intent intent = new Intent(
					"com.esaleb.sunrise.startserviceapp_1.action.MY_REMOTE_SERVICE");
			intent.setPackage("com.esaleb.sunrise.startserviceapp_1");
			context.startService(intent);
			context.bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception ex) {
			SrLog.logInfoWithTag("ReaderUtil", "authcode service down");
		}
	}

	/**
	 * Returns null before connection, after a disconnect, or when the remote call throws.
	 */
	public Map getAuthData() {
		Map authData = null;
		try {
			if(authService != null){
				authData = authService.getData();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return authData;
	}

	/**
	 * Unbinding when not bound throws, and that is logged. Android does not call
	 * onServiceDisconnected for an explicit unbind, so authService keeps its last value.
	 */
	public void unbindAuthService(Context context) {
		try {
			context.unbindService(serviceConnection);
		} catch (Exception ex) {
			SrLog.logInfoWithTag("ReaderUtil", "unbind authcode service error");
		}
	}

	/**
	 * Uses the default time zone and a dashed format, unlike sendReport's yyyyMMddHHmmss. A new
	 * formatter per call means no SimpleDateFormat is shared between threads.
	 */
	public String currentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

}
