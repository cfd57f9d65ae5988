/*
 * Drives a serial-port card reader: it opens and initializes the device, moves cards between
 * positions, powers the chip and exchanges APDUs as hex strings. A MobileCardOperator runs the SIM
 * scripts and sends each command back through cardTransmit via an anonymous CardTransmitter, so
 * bytes become hex and back on every exchange. readCardInfo and readCardAllInfo power the card up,
 * then ask the operator for IMSI and ICCID. The port is opened by openReader and released by
 * closeReader.
 */
package com.renletro.cordova.rwcard;

import Vellerel.HardWare.ACT2130;

import android.util.Log;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;

public class ACT2130ReaderHelper {
	private static final String TAG = "ACT2130ReaderHelper";
	private ACT2130 act2130 = new ACT2130();
	/**
	 * Set only after the status check passes and CardInit runs. While it is true, openReader skips
	 * CardOpenPort, so nRet stays 0 and the status check and init run again.
	 */
	private boolean isOpen = false;
	/**
	 * The SIM scripts, run over this reader's chip I/O.
	 */
	private final MobileCardOperator operator = new MobileCardOperator(new CardTransmitter() {
		@Override
		public byte[] transmitCard(byte[] commandApdu) {
			String answer = cardTransmit(bytesToHexString(commandApdu));
			// cardTransmit yields an empty string when the chip exchange fails, so an empty or
			// null answer reaches the operator as null.
			return answer == null || answer.length() == 0 ? null : hexstring2ByteArray(answer);
		}

		@Override
		public void cardPowerOff() {
			ACT2130ReaderHelper.this.cardPowerOff();
		}
	});

	public boolean openReader() {

		int nRet = 0;
		boolean bRet=true;
		String portName = "/dev/ttyS1";
		if (!isOpen) {
			// The port path and the 9600 baud rate are fixed here.
			nRet = act2130.CardOpenPort(portName, 9600);
		}
		if (nRet == 0) {

			if (act2130.CardGetStatus() == 0) {
				byte[] softver = new byte[20];
				// The return value of CardInit is not checked; only the earlier status check
				// decides success.
				act2130.CardInit( '0', softver, true);
				isOpen = true;
			}else{
				bRet=false;
			}
		}else{
			bRet=false;
		}
		return bRet;

	}

	public boolean cardPowerOn() {
		byte[] pucAnswer = new byte[500];
		// The answer-to-reset bytes in pucAnswer are discarded; only the return code is used.
		int nRet = act2130.CardPowerUp(pucAnswer);
		return (nRet == 0);
	}

	public String cardTransmit(String apdu) {
		byte[] pucAnswer = new byte[500];
		Integer nChipDataOutLength = 0;
		int nRet;
		// Non-hex characters in the APDU string are skipped by hexstring2ByteArray.
		byte[] apduBytes = hexstring2ByteArray(apdu);
		String result = "";
		nRet = act2130.CardChipIO(apduBytes, apduBytes.length, pucAnswer,nChipDataOutLength);
		if(nRet==0){
			byte[] res=new byte[nChipDataOutLength];
			System.arraycopy(pucAnswer, 0, res, 0, res.length);
			result = bytesToHexString(res);
		}else{
			result="";
		}
		return result;
	}

	public boolean cardPowerOff() {
		int nRet = act2130.CardPowerDown();
		return (nRet == 0);
	}

	public void closeReader() {
		act2130.CardClosePort();
		isOpen = false;
	}

	public int move2IC() {
		// When getPnCardBox reports 0x32, the card is not moved and -99 is returned in place of a
		// CardMove code.
		if(act2130.getPnCardBox()==0x32){
			return -99; 
		}else{
			return act2130.CardMove((byte)0x31);
		}
	}

	public int move2Gatehold() {
		return act2130.CardMove((byte)0x30);
	}

	public int move2Reback() {
		return act2130.CardMove((byte)0x33);
	}

	/**
	 * Non-hex characters are ignored, and each pair of hex digits fills one byte, high nibble
	 * first.
	 */
	private byte[] hexstring2ByteArray(String hexString) {
		int hexStringLength = hexString.length();
		byte[] byteArray = null;
		int count = 0;
		char c;
		int i;

		// Count number of hex characters
		for (i = 0; i < hexStringLength; i++) {

			c = hexString.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
				count++;
			}
		}

		// Rounds up, so an odd digit count leaves the last nibble in a high half: "ABC" has three
		// digits and gives two bytes, 0xAB and 0xC0.
		byteArray = new byte[(count + 1) / 2];
		boolean first = true;
		int len = 0;
		int value;
		for (i = 0; i < hexStringLength; i++) {

			c = hexString.charAt(i);
			if ((c >= '0') && (c <= '9')) {
				value = c - '0';
			} else if ((c >= 'A') && (c <= 'F')) {
				value = c - 'A' + 10;
			} else if ((c >= 'a') && (c <= 'f')) {
				value = c - 'a' + 10;
			} else {
				value = -1;
			}

			if (value >= 0) {

				if (first) {

					byteArray[len] = (byte) (value << 4);

				} else {

					byteArray[len] |= value;
					len++;
				}

				if (!first) {
					first = true;
				} else {
					first = false;
				}
			}
		}
		return byteArray;
	}

	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Returns null, not "", for null or empty input.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking keeps a negative byte such as -1 as "ff" instead of "ffffffff". Each byte
			// gives two lowercase digits: 0x0A becomes "0a".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	public String insertCard(String option, String simCardNo, String imsi, String custNum) {
		return operator.insertCard(option, simCardNo, imsi, custNum);
	}

	public String readCardNo() {
		return operator.readCardNo();
	}

	public String queryImsi() {
		return operator.queryImsi();
	}

	/*
	 * 查询USIM卡号
	 */
	public String queryUsimNo() {
		return operator.queryUsimNo();
	}

	public String queryPhoneNumber() {
		return operator.queryPhoneNumber();
	}

	/*
	 * 读取短信中心号码
	 */
	public boolean doMSGNumber() {
		return operator.doMSGNumber();
	}

	public boolean doIMSI() {
		return operator.doIMSI();
	}

	/**
	 * 写入IMSI
	 */
	public int writeIMSI(String imsi) {
		return operator.writeIMSI(imsi);
	}

	/*
	 * 写入短信中心号码
	 */
	public int writeMSGNumber(String MSGNumber, String number) {
		return operator.writeMSGNumber(MSGNumber, number);
	}

	public int writeMSGNumber(String MSGNumber, byte number) {
		return writeMSGNumber(MSGNumber, null);
	}

	/**
	 * On success this returns the ICCID itself. It returns retCode only when power-on fails or an
	 * exception is thrown. If readCardNo gives "-1", it returns "", because ICCID is cleared.
	 * CARDTYPE is set but not returned.
	 */
	public String readCardInfo() {
		IDReadCardInfo idReadCardInfo = new IDReadCardInfo();
		try {
			String imsi;
			String iccid;
			if (!cardPowerOn()) {
				idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
				return idReadCardInfo.retCode;
			} else {
				imsi = operator.queryImsi();
				iccid = operator.readCardNo();
				if ("-1".equalsIgnoreCase(imsi)) {
					idReadCardInfo.CARDTYPE = "1";
				} else {
					idReadCardInfo.CARDTYPE = "0";
				}
				if ("-1".equalsIgnoreCase(iccid)) {
					idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
					idReadCardInfo.ICCID = "";
				} else {
					idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
					idReadCardInfo.ICCID = iccid;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
			return idReadCardInfo.retCode;
		}
		return idReadCardInfo.ICCID;
	}

	/**
	 * Same steps as readCardInfo, but it returns ICCID and CARDTYPE joined by a colon. A failed
	 * ICCID read gives ":0" or ":1".
	 */
	public String readCardAllInfo() {
		IDReadCardInfo idReadCardInfo = new IDReadCardInfo();
		try {

			String imsi;
			String iccid;
			if (!cardPowerOn()) {
				idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
				return idReadCardInfo.retCode;
			} else {
				imsi = operator.queryImsi();
				iccid = operator.readCardNo();
				if ("-1".equalsIgnoreCase(imsi)) {
					// CARDTYPE is "1" when queryImsi returns "-1", otherwise "0".
					idReadCardInfo.CARDTYPE = "1";
				} else {
					idReadCardInfo.CARDTYPE = "0";
				}
				if ("-1".equalsIgnoreCase(iccid)) {
					idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
					idReadCardInfo.ICCID = "";
				} else {
					idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
					idReadCardInfo.ICCID = iccid;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
			return idReadCardInfo.retCode;
		}
		return idReadCardInfo.ICCID + ":" + idReadCardInfo.CARDTYPE;
	}
}
