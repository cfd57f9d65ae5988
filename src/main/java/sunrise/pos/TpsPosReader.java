/*
 * Reaches the card through SmartCardReader and a TpsCardHelper so that MobileCardOperator can read
 * and write SIM/USIM data. transmitCard forwards every APDU to reader.transmit. Most card
 * operations power the card on (helper preparation, then iccPowerOn), run one MobileCardOperator
 * call and power off, returning "-2" when power-on fails. findICCard hands detection to a
 * TpsFindCardTask and returns at once, and close releases the listener and the reader.
 */
package sunrise.pos;

import android.content.Context;
import android.os.Build;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;
import com.renletro.reader.SrLog;
import com.telpo.tps550.api.TelpoException;
import com.telpo.tps550.api.reader.SmartCardReader;

import sunrise.wangpos.IRegisterICCardLister;

public class TpsPosReader implements CardTransmitter {

	/**
	 * This and helper stay null if the constructor caught a load failure.
	 */
	SmartCardReader reader;
	private Context context;
	TpsCardHelper helper;
	IRegisterICCardLister cardListener;

	public TpsPosReader(Context context) {
		this.context = context;
		// Catching UnsatisfiedLinkError and NoClassDefFoundError lets construction succeed on a
		// device without the native library or the API classes.
		try {
			reader = new SmartCardReader(this.context);
			helper = new TpsCardHelper(this.context);
		} catch (UnsatisfiedLinkError e) {
			SrLog.logDebugWithTag("TPSPOSReader", e.getMessage());
		} catch (NoClassDefFoundError e) {
			SrLog.logDebugWithTag("TPSPOSReader", e.getMessage());
		} catch (Exception e) {
			SrLog.logDebugWithTag("TPSPOSReader", e.getMessage());
		}

	}

	public boolean isReader() {
		// Only an exact match of the uppercased model counts.
		return Build.MODEL.toUpperCase().equals("TPS900");
	}

	public void close() {
		// The listener is cleared before the reader is closed, so no later callback reaches it.
		cardListener = null;
		reader.close();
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

	/**
	 * Returns 1 for a SIM, 0 for a USIM or -1 on failure, copying the ICCID bytes into the array.
	 * The array must be at least as long as the ICCID string, or the caught exception gives -1.
	 */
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
	 * Returns writeImsi's result, -2 when power-on fails, or 0 on an exception. It leaves powering
	 * off to the next call.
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

	// 在后台任务中查卡
	public boolean findICCard() {
		// Returns true without waiting, so it only reports that the task was started.
		new TpsFindCardTask(this).execute();
		return true;
	}

	@Override
	public byte[] transmitCard(byte[] commandApdu) {
		return sendAPDU(commandApdu);
	}

	public byte[] sendAPDU(byte[] commandApdu) {
		SrLog.logInfoWithTag("TPSPOSReader", "sendAPDU2IC");
		return reader.transmit(commandApdu);
	}

	public boolean cardPowerOn() {
		try {
			// The helper step must succeed before iccPowerOn. A TelpoException returns false
			// without touching the reader.
			helper.prepareCard(0, 0);
		} catch (TelpoException e) {
			e.printStackTrace();
			return false;
		}
		return reader.iccPowerOn();
	}

	@Override
	public void cardPowerOff() {
		reader.iccPowerOff();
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
	 * On a "-1" from readCardSn, the card is powered off and on again and readAlternateCardSn is
	 * tried; "-2" comes back if either power-on fails.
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

	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo info =new IDReadCardInfo();
			try {
				if (!cardPowerOn()) {
					info.retCode="-2";
					return info;
				} else {
					MobileCardOperator mobile = new MobileCardOperator(this);
					String strSIM=mobile.readCardType();
					String strICCID=mobile.readIccid();
					// When readCardType returns "-1", the card is marked as SIM ("1"), otherwise
					// as USIM ("0"). retCode depends only on readIccid.
					if ("-1".equalsIgnoreCase(strSIM))
						info.CARDTYPE="1";
					else info.CARDTYPE="0";
					if("-1".equalsIgnoreCase(strICCID)){
						info.retCode=IDReadCardInfo.RES_CARD_FAILED;
						info.ICCID="";
					}else{
						info.retCode=IDReadCardInfo.RES_CARD_SUCCESS;
						info.ICCID=strICCID;
					}
					return info;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cardPowerOff();
			}
			// Only an exception reaches this line, since both branches above return.
			info.retCode= IDReadCardInfo.RES_CARD_FAILED;
		return info;
	}

	public String readMobileCardAllInfo() {
		if (!cardPowerOn()) {
			return "-2";// 上电失败
		} else {
			MobileCardOperator mobile = new MobileCardOperator(this);
			// Falls back through the three readAllInfo variants while the result is "-1", keeping
			// the card powered until the end.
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
}
