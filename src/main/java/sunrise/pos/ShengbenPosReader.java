/*
 * Drives a card slot through the PosCardManager SDK so that MobileCardOperator can read and write
 * SIM/USIM data, scale cards and bank card numbers. Most card operations power the card on with
 * cardPowerOn, which is a card reset, build a MobileCardOperator around this object and then call
 * cardPowerOff. The operator sends its APDUs back through transmitCard. findICCard opens the
 * manager and starts detection, and detection events arrive in mListener, which forwards a found
 * card to the listener given to setRegisterICCardLister. Results use "-2" for a failed power-on
 * and, in the guarded reads, "-1" for an exception.
 */
package sunrise.pos;

import android.os.Build;
import android.os.Bundle;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;
import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;
import com.renletro.reader.SrLog;

import sunrise.wangpos.IRegisterICCardLister;

public class ShengbenPosReader implements CardTransmitter{
	String TAG=getClass().getName();
	/**
	 * Stays null if the constructor could not get the manager; findICCard fetches it again.
	 */
	private PosCardManager mPosCardManager;
	/**
	 * These are the Build.MODEL values that isReader accepts, compared ignoring case.
	 */
	private static final String BASEWINP2000 = "P2000";
	private static final String BASEWINP2000L = "P2000L";
	/**
	 * mListener calls ready() on this without a null check, so it must be set through
	 * setRegisterICCardLister before a card can be detected.
	 */
	IRegisterICCardLister iRegisterICCardLister;
	public ShengbenPosReader() {
		// Catching Throwable lets the reader be constructed on a device without the SDK classes,
		// with mPosCardManager left null.
		try {
			mPosCardManager=PosCardManager.getDefault();
		} catch (Throwable e) {
			SrLog.logDebugWithTag(TAG,"no ShengbenPosReader");
		}
		
	}

	public boolean isReader() {
		return Build.MODEL.equalsIgnoreCase(BASEWINP2000)||Build.MODEL.equalsIgnoreCase(BASEWINP2000L);
	}

	public boolean writeSimCard(String strImsi, String strMsgNumber) {
		SrLog.logInfo("写入IMSI:"+strImsi+",smsNo:"+strMsgNumber);
		int result=writeIMSItoUnicom(strImsi);
					// Because && short-circuits, the message number is written only after an IMSI
					// write that returned 1. Any other result, such as -2 for a failed power-on,
					// gives false.
					if (result == 1&& writeMSGNumber(strMsgNumber, (byte) 0x00) == 1) {
						return true;
					}
		return false;
	}

	/**
	 * Returns what writeImsi returns, -2 when power-on fails, or 0 on an exception. It does not
	 * call cardPowerOff; in writeSimCard, writeMSGNumber resets the card again and powers it off
	 * in its finally block.
	 */
	private int writeIMSItoUnicom(String IMSI) {
		int result = 0;
		try {
			if (!cardPowerOn()) {
				result= Integer.parseInt("-2");// 上电失败
				return result;
			}
			MobileCardOperator mobile = new MobileCardOperator(this);
			result = mobile.writeImsi(IMSI);
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		} 
		return result;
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

	public boolean findICCard() {
		try {
			// The manager is fetched on every call, so a failed fetch in the constructor can be
			// retried here.
			mPosCardManager = PosCardManager.getDefault();
			if (mPosCardManager != null) {
				// Unregisters mListener and closes the manager first, so each call opens from a
				// closed state.
				stopFindICCard();
				// Only a 0 result from open counts as success; any other value returns false
				// before the listener is registered.
				if (mPosCardManager.open(1, null) == 0) {
					mPosCardManager.registerListener(mListener);
					final Bundle info = new Bundle();
					info.putInt("picccard-mode", 1);
					// The result comes later through mListener.onCardDetected, so true here means
					// only that detection started.
					mPosCardManager.detectCard(info, 300000);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (ExceptionInInitializerError e) {
            e.printStackTrace();
	        SrLog.logDebugWithTag(TAG,"not shengben_pos");
			return false;
			}
		catch (NoClassDefFoundError e) {
	        SrLog.logDebugWithTag(TAG,"no shengben_pos");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	public String queryUsimNo() {
		try {
			if (!cardPowerOn()) {
				return "-2";// 上电失败
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				return mobile.readIccid();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on every path, including the -2 return, so cardPowerOff is
			// called even when power-on failed.
			cardPowerOff();
		}
		return "-1";
	}

	public boolean cardPowerOn() {
			// Only a 0 result from resetCard counts as powered on.
			return mPosCardManager.resetCard() == 0;
	}

	@Override
	public void cardPowerOff() {
			final Bundle info = new Bundle();
			info.putString("picccard-mode", "h");
			mPosCardManager.removeCard(info);
	}

	/**
	 * Copies the ICCID string's bytes into ICCID. Returns 1 for card type "1", 0 for type "0", and
	 * -1 when readCardInfo's retCode is not "0" or on an exception. The array must hold every
	 * byte: a 20-digit ICCID needs at least 20 entries, otherwise arraycopy throws and the result
	 * is -1.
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

	public String writeScaleCard(String strGoodsNo, String strGoodsName, String strPrice, String strUnit) {
		try {
			if (!cardPowerOn()) {
				return "-2";// 上电失败
			} else {
				MobileCardOperator mobile = new MobileCardOperator(this);
				String res = mobile.writeScaleCard(strGoodsNo, strGoodsName, strPrice, strUnit);
				SrLog.logDebugWithTag("DEBUG", "" + res);
				// A "0" result is passed through. Otherwise the text after the first "||" is
				// returned, so "1||msg" gives "msg". A result without "||" makes parts[1] throw,
				// which is caught and gives "-3".
				if ("0".equals(res)) {
					return "0";
				} else {
					String parts[] = res.split("\\|\\|");
					return parts[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cardPowerOff();
		}
		return "-3";
	}

	@Override
	public byte[] transmitCard(byte[] commandApdu) {
		byte[] rspApdu = null;
	try{
			if (mPosCardManager != null) {
				PosByteArray first = new PosByteArray();
				PosByteArray second = new PosByteArray();
				mPosCardManager.transmitApduToCard(commandApdu, commandApdu.length, first, second);
				// The SDK returns the response in two buffers, and they are joined in order: 2
				// bytes in first and 3 in second make a 5-byte response. If anything throws,
				// rspApdu stays null and the operator receives null.
				if (first.buffer != null) {
					rspApdu = new byte[first.buffer.length + second.buffer.length];
					System.arraycopy(first.buffer, 0, rspApdu, 0, first.buffer.length);
					System.arraycopy(second.buffer, 0, rspApdu, first.buffer.length, second.buffer.length);
				} else {
					rspApdu = second.buffer;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
		return rspApdu;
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

	/**
	 * A failed power-on is reported as IDReadCardInfo.RES_CARD_FAILED, not "-2".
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

	/**
	 * When readCardType returns "-1", CARDTYPE is "1" (SIM); any other value gives "0" (USIM). The
	 * retCode depends only on whether readIccid returned "-1".
	 */
	public IDReadCardInfo readCardInfo() {
		IDReadCardInfo info =new IDReadCardInfo();
			try {
				if (!cardPowerOn()) {
					info.retCode= "-2";
					return info;
				} else {
					MobileCardOperator mobile = new MobileCardOperator(this);
					String strSIM=mobile.readCardType();
					String strICCID=mobile.readIccid();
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
	 * If readCardSn returns "-1", the card is powered off and on again, and readAlternateCardSn is
	 * tried with the same operator. "-2" comes back if either power-on fails.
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
	 * Tries readAllInfo, then readAllInfoSecondary, then readAllInfoTertiary, moving on only while
	 * the result is "-1". The card stays powered across all three attempts.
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
	 * Does nothing while mPosCardManager is null; findICCard relies on this before it reopens the
	 * manager.
	 */
	public void stopFindICCard() {
		if (mPosCardManager != null) {
			mPosCardManager.unregisterListener(mListener);
			mPosCardManager.close();
		}
	}

	/**
	 * Only onCardDetected acts on an event; errors and info events are only logged.
	 */
	public PosCardManager.EventListener mListener = new PosCardManager.EventListener() {

		@Override
		public void onCardDetected(PosCardManager cardManager, int cardType) {
			SrLog.logDebugWithTag(TAG,"onCardDetected category=" + cardType);
				iRegisterICCardLister.ready();
		}

		@Override
		public void onError(PosCardManager cardManager, int errType, int errCode) {
			SrLog.logDebugWithTag(TAG,"onError what= " + errType + ", extra= " + errCode);

		}

		@Override
		public void onInfo(PosCardManager cardManager, int infoType, int infoCode) {
			SrLog.logDebugWithTag(TAG,"onInfo what=" + infoType + ", extra= " + infoCode);
		}

	};

	public void setRegisterICCardLister(IRegisterICCardLister tListener) {
		iRegisterICCardLister = tListener;
	}
}
