/*
 * Reaches the card through a CpuCardProvider taken from a bound AIDL service, so that
 * MobileCardOperator can read and write SIM/USIM data and bank card numbers through transmitCard.
 * findICCard or connectReader binds the service. onServiceConnected stores the provider, sets
 * connected and tells the registered listener the reader is ready. A findICCard call on an already
 * connected reader calls ready() at once. Card methods power on, run one MobileCardOperator call
 * and power off, returning "-2" for a failed power-on. Power-on here is a delayed check that a
 * card is present.
 */
package sunrise.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.cardreader.CpuCardProvider;
import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;
import com.renletro.reader.SrLog;
import com.renletro.serviceprovider.ServiceProvider;
import com.renletro.serviceprovider.Stub;

import sunrise.wangpos.IRegisterICCardLister;

public class ShidaPosReader implements CardTransmitter {
	static String TAG = "ShidaPosReader";
	/**
	 * This is null until the service first connects, and cardPowerOn returns false while it is
	 * null. A disconnect does not clear it.
	 */
	CpuCardProvider service;
	private Context context;
	IRegisterICCardLister cardListener;
	ServiceProvider aidl = null;
	/**
	 * This becomes true only after a non-null provider was obtained, and is cleared on failure or
	 * disconnect. findICCard uses it to choose between notifying at once and binding.
	 */
	boolean connected = false;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			SrLog.logInfoWithTag(TAG, "AIDL服务绑定成功");
			aidl = Stub.asInterface(iBinder);
			try {
				service = aidl.getCpuCardProvider();
				if (service != null) {
					SrLog.logDebugWithTag(TAG, "shida not null");
					connected = true;
					// The listener is notified here only if it was set before the connection
					// arrived. Otherwise a later findICCard on the connected reader sends ready().
					if (cardListener != null)
						notifyReady();
				} else {
					SrLog.logDebugWithTag(TAG, "shida null");
					connected = false;

				}
			} catch (Throwable e) {
				SrLog.logDebugWithTag(TAG, "not shida");
				connected = false;

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing connected makes the next findICCard bind again.
			connected = false;
			SrLog.logInfoWithTag(TAG, "AIDL服务异常断开：" + name.getPackageName());
			aidl = null;

		}
	};

	public ShidaPosReader(Context context) {
		this.context = context;
	}

	public boolean isReader() {
		String model = Build.MANUFACTURER + Build.MODEL;
		// The manufacturer and model are joined, uppercased, and compared with one fixed string.
		if (model.toUpperCase().equals("ITEPS1000")) {
			return true;
		}
		return false;
	}

	public boolean writeSimCard(String strImsi, String strMsgNumber) {
		SrLog.logInfo("写入IMSI:" + strImsi + ",smsNo:" + strMsgNumber);
		int result = writeIMSItoUnicom(strImsi);
		// Because && short-circuits, the message number is written only after an IMSI write that
		// returned 1.
		if (result == 1 && writeMSGNumber(strMsgNumber, (byte) 0x00) == 1) {
			return true;
		}
		return false;
	}

	public String writeMobileCard(String data) {
		if (!cardPowerOn()) {
			return "-2";// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String result = mobile.writeCardData(data);
			cardPowerOff();
			return result;

		}
	}

	public int readSimICCID(byte[] ICCID) {
		int res = -1;
		try {
			IDReadCardInfo idInfo = readCardInfo();
			if (idInfo.retCode.equals("0")) {
				if (idInfo.CARDTYPE.equals("1")) {// SIM卡
					byte[] b = idInfo.ICCID.getBytes();
					System.arraycopy(b, 0, ICCID, 0, b.length);
					res = 1;
				} else if (idInfo.CARDTYPE.equals("0")) {// USIM卡
					byte[] b = idInfo.ICCID.getBytes();
					System.arraycopy(b, 0, ICCID, 0, b.length);
					res = 0;
				}
			} else {
				res = -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	public void setRegisterICCardLister(IRegisterICCardLister tListener) {
		this.cardListener = tListener;

	}

	public int writeMSGNumber(String strMobileNo, byte defMobileNoFormat) {
		try {
			if (!cardPowerOn()) {
				return Integer.parseInt("-2");// 上电失败
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				return mobile.writeMsgNumber(strMobileNo, defMobileNoFormat);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cardPowerOff();
		}
		return 0;
	}

	/**
	 * Returns writeImsi's result, -2 when power-on fails, or 0 on an exception. It does not call
	 * cardPowerOff.
	 */
	private int writeIMSItoUnicom(String iMSI) {
		int result = 0;
		try {
			if (!cardPowerOn()) {
				result = Integer.parseInt("-2");// 上电失败
				return result;
			}
			MobileCardOperator mobile = new MobileCardOperator(this);
			result = mobile.writeImsi(iMSI);
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}

	public String readCardIMSI() {
		try {
			if (!cardPowerOn()) {
				return "-2";// 上电失败
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				return mobile.readImsi();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cardPowerOff();
		}
		return "-1";
	}

	public String readCardMSGNumber() {
		try {
			if (!cardPowerOn()) {
				return "-2";// 上电失败
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				return mobile.readMsgNumber();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cardPowerOff();
		}
		return "-1";
	}

	/**
	 * When connected, cardListener must already be set, since ready() is called on it directly.
	 * Otherwise the result is bindService's, and ready() comes later from onServiceConnected.
	 */
	public boolean findICCard() {
		if (connected) {
			cardListener.ready();
			return true;
		} else {
			return bindAidlService();
		}
	}

	@Override
	public byte[] transmitCard(byte[] commandApdu) {
		byte[] rspApdu = null;
		try {
			// If service is still null, the NullPointerException is caught and null is returned,
			// the same as for a provider failure.
			rspApdu = service.transceive(commandApdu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rspApdu;
	}

	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo info = new IDReadCardInfo();
		try {
			if (!cardPowerOn()) {
				info.retCode = "-2";
				return info;
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				String strSIM = mobile.readCardType();
				String strICCID = mobile.readIccid();
				if ("-1".equalsIgnoreCase(strSIM))
					info.CARDTYPE = "1";
				else info.CARDTYPE = "0";
				if ("-1".equalsIgnoreCase(strICCID)) {
					info.retCode = IDReadCardInfo.RES_CARD_FAILED;
					info.ICCID = "";
				} else {
					info.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
					info.ICCID = strICCID;
				}
				return info;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cardPowerOff();
		}
		info.retCode = IDReadCardInfo.RES_CARD_FAILED;
		return info;
	}

	/**
	 * Returns true whatever bindAidlService reports.
	 */
	public boolean connectReader() {
		bindAidlService();
		return true;
	}

	public void notifyReady() {
		cardListener.ready();
	}

	public boolean cardPowerOn() {
		try {
			// Every power-on waits a fixed 1000 ms before the presence check, so operations that
			// power on twice, such as readMobileICCardSN, wait twice. The result is false when the
			// service is not connected, the card is absent or the call throws.
			Thread.sleep(1000);
			if (service != null && service.isCardPresent()) {
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void cardPowerOff() {
		try {
			if (service != null) {

				// Calls isReady on the provider and discards its result; nothing else ends the
				// card session.
				service.isReady();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String readMobileCardInfo() {
		if (!cardPowerOn()) {
			return "-2";// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String str = mobile.readCardDetails();
			cardPowerOff();
			return str;
		}
	}

	/**
	 * If readCardSn returns "-1", the card is checked again and readAlternateCardSn is tried; "-2"
	 * comes back if either power-on fails.
	 */
	public String readMobileICCardSN() {
		String iCCID = "-2";
		if (!cardPowerOn()) {
			return iCCID;// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String strSn = mobile.readCardSn();
			cardPowerOff();
			if (strSn.equals("-1")) {
				if (!cardPowerOn()) {
					return iCCID;// 上电失败
				} else {
					iCCID = mobile.readAlternateCardSn();
					cardPowerOff();
					return iCCID;
				}
			} else {
				return strSn;
			}
		}
	}

	/**
	 * Falls back through the three readAllInfo variants while the result is "-1", then powers off
	 * once.
	 */
	public String readMobileCardAllInfo() {
		if (!cardPowerOn()) {
			return "-2";// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String iCCID = mobile.readAllInfo();
			if (iCCID.equals("-1")) {
				iCCID = mobile.readAllInfoSecondary();
			}
			if (iCCID.equals("-1")) {
				iCCID = mobile.readAllInfoTertiary();
			}
			cardPowerOff();

			return iCCID;
		}
	}

	/**
	 * A failed power-on returns IDReadCardInfo.RES_CARD_FAILED, not "-2".
	 */
	public String readBankCardNum() {
		if (!cardPowerOn()) {
			return IDReadCardInfo.RES_CARD_FAILED;
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String cardNum = mobile.readBankCardNum();
			cardPowerOff();

			return cardNum;
		}
	}

	public String writeMobileCardSicuan(String data) {
		if (!cardPowerOn()) {
			return "-2";// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			String result = mobile.writeCardData(data);
			cardPowerOff();
			return result;

		}

	}

	/**
	 * 释放回调对象的引用，使之可以回收
	 */
	public void clearListener() {
		cardListener = null;
	}

	/**
	 * 绑定AIDL服务
	 */
	private boolean bindAidlService() {
		Intent i = new Intent();
		// The explicit action and package aim the bind at one service, and BIND_AUTO_CREATE starts
		// that service if needed. A true result means only that the bind was accepted; the
		// provider arrives in onServiceConnected.
		i.setAction("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos");
		return context.bindService(i, connection, Context.BIND_AUTO_CREATE);

	}

}
