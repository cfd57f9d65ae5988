package com.renletro.cordova.rwcard;

import Vellerel.HardWare.ACT2130;

import android.util.Log;

import com.renletro.icardreader.model.IDReadCardInfo;

public class ACT2130ReaderHelper {
	private static final String TAG = "ACT2130ReaderHelper";
	private ACT2130 act2130 = new ACT2130();
	private boolean isOpen = false;

	/**
	 * The port is opened only while isOpen is false, but the status check and CardInit run on
	 * every call that gets past the open step. isOpen is set only after a successful status check.
	 */
	public boolean openReader() {

		int nRet = 0;
		boolean bRet=true;
		String portName = "/dev/ttyS1";
		if (!isOpen) {
			nRet = act2130.CardOpenPort(portName, 9600);
		}
		if (nRet == 0) {

			if (act2130.CardGetStatus() == 0) {
				byte[] softver = new byte[20];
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
		int nRet = act2130.CardPowerUp(pucAnswer);
		return (nRet == 0);
	}

	/**
	 * Accepts hex with any separators, since only hex digits are kept. Returns "" when the reader
	 * reports an error, so callers compare lengths and status strings instead of checking for
	 * null.
	 */
	public String cardTransmit(String apdu) {
		byte[] pucAnswer = new byte[500];
		Integer nChipDataOutLength = 0;
		int nRet;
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
		// When getPnCardBox() reports 0x32, no move is made and -99 is returned instead of a
		// reader code.
		if(act2130.getPnCardBox()==0x32){
			return -99; 
		}else{
			return act2130.CardMove((byte)0x31);
		}
	}

	public int move2Gatehold() {
		int nRet = act2130.CardMove((byte)0x30);
		return nRet;
	}

	public int move2Reback() {
		int nRet = act2130.CardMove((byte)0x33);
		return nRet;
	}

	/**
	 * Non-hex characters are skipped, and two hex digits make one byte. An odd count leaves the
	 * last nibble in the high half: "A0 B" gives 3 digits and 2 bytes, {0xA0, 0xB0}.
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

	/**
	 * Returns null, not "", for a null or empty array. Each byte becomes exactly two lowercase hex
	 * characters.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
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
		String res = "";
		res = insertCardTem(option, simCardNo, imsi, custNum);
		return res;
	}
	
	
	/**
	 * Returns "0" on success, otherwise "simCardNo||code||message" from transmitCardError. Steps
	 * run in a fixed order, and each one relies on the file selected just before it, so inserting
	 * a command between a select and its read or write changes which file is touched.
	 */
	private String insertCardTem(String option, String simCardNo, String imsi, String custNum) {
		// 读取ICCID
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022FE2");
		String iccid = TransmitCard("A0B000000A");
		iccid = iccid.replace(" ", "");
		// The ICCID read returns 10 data bytes as 20 hex characters plus a 4-character status
		// word, 24 characters in all. Any other length is treated as a read failure.
		if (iccid.length() != 24) {
			
			return transmitCardError(simCardNo, iccid, "读卡失败");
		}
		if (!iccid.endsWith("9000")) {
			return transmitCardError(simCardNo, iccid, "读卡失败");
		}
		// Only the 20 data characters are kept and nibble-swapped, so "8914..." becomes "9841...".
		// The result must match simCardNo, so this step fails if a different card has been
		// inserted since it was read.
		iccid = dealCardNum(iccid.substring(0, 20));
		System.out.println(iccid);
		if (!iccid.equalsIgnoreCase(simCardNo)) {
			
			return transmitCardError(simCardNo, "-2", "白卡已更换,请重新读卡");
		}
		// The script has the form "!cmd,flag,,expected!cmd,flag,,expected...". It starts with "!",
		// so element 0 is empty and the loop starts at 1. An expected value of "9FXX" accepts any
		// response starting with 9F; anything else must match exactly, ignoring case.
		String[] opitonList = option.split("!");
		String commond = null;
		for (int i = 1; i < opitonList.length; i++) {

			String temp = opitonList[i];

			int tem = temp.indexOf(",,");
			if (-1 == tem) {
				
				return transmitCardError(simCardNo, "-1", "写卡脚本格式解析返回字符错误！");
			}
			String ret = temp.substring(tem + 2).replace(" ", "");
			temp = temp.substring(0, tem);
			tem = temp.indexOf(",");

			if (-1 == tem) {
				
				return transmitCardError(simCardNo, "-1", "写卡脚本格式解析脚本命令错误！");
			}
			// commond keeps the last script command after the loop. The SMS-centre check below
			// depends on that command being exactly 90 hex characters.
			commond = temp.substring(0, tem);

			String cmdResult = TransmitCard(commond);
			if (ret.equalsIgnoreCase("9FXX")) {
				if (!cmdResult.toUpperCase().startsWith("9F")) {
					return transmitCardError(simCardNo, cmdResult, "执行脚本指令[" + commond + "]错误出错");
				}

			} else {
				if (!cmdResult.equalsIgnoreCase(ret)) {
					return transmitCardError(simCardNo, cmdResult, "执行脚本指令[" + commond + "]错误出错");
				}
			}
		}
		// 写入imis
		// COMMOND A0F4000012 809 KEY

		String imsiCommond = "A0F4000012";
		// 809 is prepended to the IMSI and each character pair is swapped, e.g. "80 91 23" becomes
		// "08 19 32". A trailing odd character is dropped. A 15-digit IMSI gives 18 characters (9
		// bytes). That matches the 18-character prefix compared in the read-back checks, and
		// imsiCode must stay unchanged for those checks.
		String imsiString = 809 + imsi + "";
		String imsiCode = "";
		int imsiNum_2 = imsiString.length() / 2;
		for (int i = 0; i < imsiNum_2; i++) {
			imsiCode += imsiString.substring(1, 2) + imsiString.substring(0, 1);
			imsiString = imsiString.substring(2);
		}

		// The 9-byte value is sent twice, 18 bytes in total, which matches the 0x12 length in the
		// command header.
		imsiCommond += imsiCode + imsiCode;

		String cmdResult = TransmitCard(imsiCommond);
		// 返回结果
		if (!cmdResult.equalsIgnoreCase("9000")) {
			
			return transmitCardError(simCardNo, cmdResult, "加入IMIS失败");
		}

		// An empty custNum ends the write successfully after the IMSI, with no number written and
		// no verification. A null custNum does not stop here; it fails further down with "-3".
		if ("".equals(custNum)) {
			
			return "0";
		}
		String execOneOrderResult = TransmitCard("A0A40000023F00");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000027F10");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}

		execOneOrderResult = TransmitCard("A0A40000026F40");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		String numCommond = "A0DC01041C";
		String numCodePre = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
		String numCodeSuf = "FFFFFFFFFF";
		String numCode;
		// The number must be exactly 11 digits. "F" is appended to make 12 characters, which
		// become 6 swapped bytes. The total is 34 + 12 + 10 = 56 characters (28 bytes), which
		// matches the 0x1C length in numCommond and the 56-character read-back below.
		if (custNum == null || custNum.length() != 11) {
			
			return transmitCardError(simCardNo, "-3", "手机号码错误");
		}
		String s3 = custNum + "F";
		for (int i = 0; i < s3.length() - 1; i += 2) {
			numCodePre += s3.substring(i + 1, i + 1 + 1) + s3.substring(i, i + 1);
		}
		numCode = numCodePre + numCodeSuf;
		numCommond += numCode;

		cmdResult = TransmitCard(numCommond);

		if (!cmdResult.equalsIgnoreCase("9000")) {
			
			return transmitCardError(simCardNo, cmdResult, "写入手机号码出错");
		}
		// 验证IMSI
		String errorInfo = "验证IMSI失败";
		execOneOrderResult = TransmitCard("A0A40000023F00");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000027F20");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000026F07");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		cmdResult = TransmitCard("A0B0000009");
		if (cmdResult.length() != 22) {
			return transmitCardError(simCardNo, cmdResult, "");
		}
		String cmdResultPrefix = cmdResult.substring(0, 18);

		String cmdResultSuffix = cmdResult.substring(18, 22);
		if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
			return transmitCardError(simCardNo, cmdResult, errorInfo);
		}
		if (!imsiCode.equalsIgnoreCase(cmdResultPrefix)) {
			return transmitCardError(simCardNo, cmdResult, errorInfo);
		}
		execOneOrderResult = TransmitCard("A0A40000023F00");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000027FF0");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000026F07");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		cmdResult = TransmitCard("A0B0000009");
		if (cmdResult.length() != 22) {
			return transmitCardError(simCardNo, cmdResult, "");
		}
		cmdResultPrefix = cmdResult.substring(0, 18);

		cmdResultSuffix = cmdResult.substring(18, 22);
		if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
			return transmitCardError(simCardNo, cmdResult, errorInfo);
		}
		if (!imsiCode.equalsIgnoreCase(cmdResultPrefix)) {
			return transmitCardError(simCardNo, cmdResult, errorInfo);
		}

		// 验证设置短信中心号码
		errorInfo = "验证短信中心号码失败";
		execOneOrderResult = TransmitCard("A0A40000023F00");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000027F10");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		execOneOrderResult = TransmitCard("A0A40000026F42");
		if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
			return transmitCardError(simCardNo, execOneOrderResult, "");
		}
		cmdResult = TransmitCard("A0B2010428");
		// check
		if (commond != null && commond.length() == 90) {
			commond = commond.substring(10, 90).toUpperCase();
			if (cmdResult.length() != 84) {
				return transmitCardError(simCardNo, cmdResult, errorInfo);
			} else {
				cmdResultPrefix = cmdResult.substring(0, 80);
				cmdResultPrefix = cmdResultPrefix.toUpperCase();
			}
			cmdResultSuffix = cmdResult.substring(80, 84);
			if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
				return transmitCardError(simCardNo, cmdResult, errorInfo);
			}
			if (!commond.equalsIgnoreCase(cmdResultPrefix)) {
				return transmitCardError(simCardNo, cmdResult, errorInfo);
			}

			errorInfo = "电话号码校验失败";
			execOneOrderResult = TransmitCard("A0A40000023F00");
			if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
				return transmitCardError(simCardNo, execOneOrderResult, "");
			}
			execOneOrderResult = TransmitCard("A0A40000027F10");
			if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
				return transmitCardError(simCardNo, execOneOrderResult, "");
			}
			execOneOrderResult = TransmitCard("A0A40000026F40");
			if (!execOneOrderResult.toUpperCase().startsWith("9F")) {
				return transmitCardError(simCardNo, execOneOrderResult, "");
			}
			cmdResult = TransmitCard("A0B201041C");
			// Expects at least 60 characters: the 56 written characters plus the status word.
			cmdResultPrefix = cmdResult.substring(0, 56);
			cmdResultPrefix = cmdResultPrefix.toUpperCase();
			cmdResultSuffix = cmdResult.substring(56, 60);
			if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
				return transmitCardError(simCardNo, cmdResult, errorInfo);
			}
			if (!numCode.equalsIgnoreCase(cmdResultPrefix)) {
				return transmitCardError(simCardNo, cmdResult, errorInfo);
			}
		} else {
			return transmitCardError(simCardNo, "-2", "短信中心号码写入失败");
		}
		return "0";
	}

	/**
	 * Swaps each adjacent character pair, so "1234" becomes "2143". The input must have an even
	 * length; an odd length throws StringIndexOutOfBoundsException on the last character.
	 */
	private static String dealCardNum(String cardStr) {
		String cardNum = "";
		for (int i = 0; i < cardStr.length(); i++) {
			if (i % 2 == 0) {
				cardNum += cardStr.charAt(i + 1);
			} else {
				cardNum += cardStr.charAt(i - 1);
			}
		}
		return cardNum;
	}

	public String readCardNo() {
		String res = "";
		res = readCardNoTem();
		return res;
	}

	/**
	 * Returns "-2" when the card is not blank (queryImsi gives "-1"), "-1" when the ICCID cannot
	 * be read, and otherwise the swapped 20-digit ICCID.
	 */
	private String readCardNoTem() {
		// 校验是否为白卡
		String imsi = queryImsi();

		String iccid = queryUsimNo();
		if ("-1".equalsIgnoreCase(imsi)) {
			iccid = "-2";
		} else {
			if ("-1".equalsIgnoreCase(iccid)) {
				iccid = "-1";
			}
		}
		return iccid;
	}

	public String queryImsi() {
		String res = "";
		res = queryImsiTem();
		return res;
	}

	/**
	 * A card counts as blank only if both IMSI reads return nine 0xFF bytes with status 9000. Any
	 * other length, content or status returns "-1".
	 */
	private String queryImsiTem() {
		// 校验是否为白卡
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000027F20");
		TransmitCard("A0A40000026F07");
		String cmdResult = TransmitCard("A0B0000009");
		if (cmdResult.length() != 22) {
			// 校验是否白卡失败
			return "-1";
		}
		String cmdResultPrefix = cmdResult.substring(0, 18);

		String cmdResultSuffix = cmdResult.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cmdResultPrefix)) {
			return "-1";// 不是白卡
		} else {
			if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
				return "-1";
			}
		}

		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000027FF0");
		TransmitCard("A0C0000016");
		TransmitCard("A0A40000026F07");
		cmdResult = TransmitCard("A0B0000009");

		if (cmdResult.length() != 22) {
			// 校验是否白卡失败
			return "-1";
		}
		cmdResultPrefix = cmdResult.substring(0, 18);
		cmdResultSuffix = cmdResult.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cmdResultPrefix)) {
			return "-1";// 不是白卡
		} else {
			if (!"9000".equalsIgnoreCase(cmdResultSuffix)) {
				return "-1";
			}
		}

		return "0";
	}

	/*
	 * 查询USIM卡号
	 */
	public String queryUsimNo() {
		String res = "";
		res = queryUsimNoTem();
		return res;
	}

	/**
	 * Returns "-1" on a bad length or status. Otherwise it returns the 20 ICCID digits with each
	 * pair swapped, the same result dealCardNum gives.
	 */
	private String queryUsimNoTem() {
		String simCardNo = "";
		String iccid;
		// 读取ICCID
		TransmitCard("A0A40000023F00");
		TransmitCard("A0A40000022FE2");
		iccid = TransmitCard("A0B000000A");
		if (iccid.length() != 24) {
			simCardNo = "-1";
		} else {
			if (!iccid.substring(20, 24).equalsIgnoreCase("9000")) {
				simCardNo = "-1";
			} else {
				for (int i = 0; i < 20; i += 2) {
					simCardNo += iccid.substring(i + 1, i + 2) + iccid.substring(i, i + 1);
				}
			}
		}
		return simCardNo;
	}

	/**
	 * Fields are joined with "||", so errorInfo text containing "||" would make the result
	 * ambiguous for anything that splits it.
	 */
	private String transmitCardError(String simCardNo, String errorCode, String errorInfo) {

		return simCardNo + "||" + errorCode + "||" + errorInfo;

	}

	/**
	 * Splits a 20-digit string as 8 + 8 + 4 digits and requires (part1 + part2) % 1208 == part3.
	 * For example, 00000100 + 00000200 = 300, so the last part must be 0300. A short or
	 * non-numeric input is caught and gives false.
	 */
	private boolean checkSN(String sn) {
		boolean flag = false;
		try {
			int SN_PART_1 = Integer.parseInt(sn.substring(0, 8));
			int SN_PART_2 = Integer.parseInt(sn.substring(8, 16));
			int SN_PART_3 = Integer.parseInt(sn.substring(16, 20));
			if (((SN_PART_1 + SN_PART_2) % 1208) == SN_PART_3)
				flag = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	public String queryPhoneNumber() {
		String result = "";
		result = queryPhoneNumberTem();
		return result;
	}

	private String queryPhoneNumberTem() {

		String cmdResult, cmdResultPrefix, cmdResultSuffix;

		cmdResult = TransmitCard("A0A40000023F00");
		// The null checks guard against a missing response; the cardTransmit shown here returns ""
		// on failure.
		if (cmdResult == null || !cmdResult.toUpperCase().startsWith("9F")) {
			return "-1";
		}

		cmdResult = TransmitCard("A0A40000027F10");
		if (cmdResult == null || !cmdResult.toUpperCase().startsWith("9F")) {
			return "-1";
		}

		cmdResult = TransmitCard("A0A40000026F40");
		if (cmdResult == null || !cmdResult.toUpperCase().startsWith("9F")) {
			return "-1";
		}

		// check
		cmdResult = TransmitCard("A0B201041C");
		// trim() removes surrounding whitespace, and at least 60 characters are required before
		// the fixed offsets are used.
		if (cmdResult == null || cmdResult.trim().length() < 60) {
			return "-1";
		}
		cmdResult = cmdResult.trim();
		cmdResultSuffix = cmdResult.substring(56, 60);
		if (!"9000".equals(cmdResultSuffix)) {
			return "-1";
		}
		cmdResultPrefix = "";
		// Starts at character 34, just past the fixed prefix written by insertCard. It un-swaps 11
		// pairs and keeps the first 11 digits, which drops the padding F.
		for (int i = 34; i < 56; i += 2) {
			cmdResultPrefix += cmdResult.charAt(i + 1) + "" + cmdResult.charAt(i);
		}
		return cmdResultPrefix.substring(0, 11);

	}

	private String TransmitCard(String code) {
		String result;

		result = cardTransmit(code);
		return result;

	}

	/*
	 * 读取短信中心号码
	 */
	public boolean doMSGNumber() {

		String[] cmdArray = { "A0A40000023F00", "A0A40000027F10", "A0A40000026F42" };

		for (int i = 0; i < cmdArray.length; i++) {
			String cmd = cmdArray[i];
			TransmitCard(cmd);
		}

		String cmdResult = "";
		// check
		cmdResult = TransmitCard("A0B2010428").replace(" ", "");
		String cmdResultPrefix, cmdResultSuffix;

		if (cmdResult.length() != 84) {
			return false;
		}

		cmdResultPrefix = cmdResult.substring(0, 80);

		cmdResultPrefix.toUpperCase();

		cmdResultSuffix = cmdResult.substring(80, 84);

		if (!"9000".equals(cmdResultSuffix)) {
			return false;
		} else {
			return true;
		}

	}

	public boolean doIMSI() {

		String[] cmdArray = { "A0A40000023F00", "A0A40000027F10", "A0A40000026F42" };

		for (int i = 0; i < cmdArray.length; i++) {
			String cmd = cmdArray[i];
			if (TransmitCard(cmd).substring(0, 2).toUpperCase().equals("9F"))
				;
		}

		String cmdResult = "";
		// check
		cmdResult = TransmitCard("A0B0000009").replace(" ", "");
		String cmdResultPrefix, cmdResultSuffix;

		if (cmdResult.length() != 22) {
			return false;
		}
		cmdResultPrefix = cmdResult.substring(0, 18);

		cmdResultSuffix = cmdResult.substring(18, 4);
		if ("9000" != cmdResultSuffix) {
			return false;
		}

		for (int i = 0; i < cmdArray.length; i++) {
			String cmd = cmdArray[i];

			if (TransmitCard(cmd).substring(0, 2).toUpperCase().equals("9F"))
				;
		}
		cmdResult = TransmitCard("A0B0000009").replace(" ", "");

		if (cmdResult.length() != 22) {
			return false;
		}

		cmdResultPrefix = cmdResult.substring(0, 18);
		cmdResultSuffix = cmdResult.substring(18, 4);
		if ("9000".equals(cmdResultSuffix)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 写入IMSI
	 */
	public int writeIMSI(String Imsi) {

		// Returns 3 if the ICCID read is not 24 characters, 1 if the IMSI write answers 9000, and
		// 0 otherwise. The IMSI encoding matches the one in insertCard.
		String cmdResult = "";

		String[] cmdArray = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };

		for (int i = 0; i < cmdArray.length; i++) {
			String cmd = cmdArray[i];

			cmdResult = TransmitCard(cmd);
		}

		// 返回结果
		if (cmdResult.length() != 24) {
			return 3;
		} else {

			String imsiCommond = "A0F4000012";
			String imsiString = 809 + Imsi + "";
			String imsiCode = "";
			int imsiNum_2 = imsiString.length() / 2;
			for (int i = 0; i < imsiNum_2; i++) {
				imsiCode += imsiString.substring(1, 2) + imsiString.substring(0, 1);
				imsiString = imsiString.substring(2);
			}

			imsiCommond += imsiCode + imsiCode;

			cmdResult = TransmitCard(imsiCommond);
			cmdResult = cmdResult.replace(" ", "");
			if (!"9000".equals(cmdResult)) {
				return 0;
			} else {
				return 1;
			}

		}

	}

	/*
	 * 写入短信中心号码
	 */
	public int writeMSGNumber(String MSGNumber, String number) {

		String cmdResult = "";

		String[] cmdArray = { "A0A40000023F00", "A0A40000022FE2", "A0B000000A" };

		for (int i = 0; i < cmdArray.length; i++) {
			String cmd = cmdArray[i];
			cmdResult = TransmitCard(cmd);
		}

		// 返回结果
		if (cmdResult.length() == 24) {
			// 写入短信中心号码
			String imsiString = "801986" + MSGNumber + "F";
			String imsiCode = "";
			int imsiNum_2 = imsiString.length() / 2;
			for (int i = 0; i < imsiNum_2; i++) {
				imsiCode += imsiString.substring(1, 2) + imsiString.substring(0, 1);
				imsiString = imsiString.substring(2);
			}

			String option = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
					+ imsiCode + "FFFFFFFFFFFF,S,,9000";

			String[] opitonList = option.split("!");
			String commond = null;
			for (int i = 1; i < opitonList.length; i++) {

				String temp = opitonList[i];

				int tem = temp.indexOf(",,");
				if (-1 == tem) {
					Log.d(TAG, "写卡脚本格式解析返回字符错误！");
					return 0;
				}
				String ret = temp.substring(tem + 2).trim();
				temp = temp.substring(0, tem);
				tem = temp.indexOf(",");

				if (-1 == tem) {
					Log.d(TAG, "写卡脚本格式解析脚本命令错误！");
					return 0;
				}
				commond = temp.substring(0, tem);

				String result = TransmitCard(commond);

				if ("9FXX".equals(ret)) {

					String k = result.substring(0, 2).toUpperCase();
					if (!"9F".equals(k)) {
						Log.d(TAG, "213123");
						return 0;
					}
				} else {
					String trueResult = "";
					String[] tempList = result.split(" ");
					for (int l = 0; l < tempList.length; l++) {
						trueResult = (trueResult + tempList[l]).trim();
					}

					if (!trueResult.equals(ret)) {
						Log.d(TAG, "3333");
						return 0;
					}

				}
			}
			return 1;
		} else {
			return 3;
		}

	}

	/**
	 * The byte argument is ignored and the call goes to the String overload with null.
	 */
	public int writeMSGNumber(String MSGNumber, byte number) {
		return writeMSGNumber(MSGNumber, null);
	}

	/*
	 * 将byte数组转为16进制字符串.
	 */
	private String logBuffer(byte[] buffer, int bufferLength) {
		String bufferString = "";

		String dbgString = "";
		String hexChar = "";

		for (int i = 0; i < bufferLength; i++) {
			hexChar = Integer.toHexString(buffer[i] & 0xFF);
			if (hexChar.length() == 1) {
				hexChar = "0" + hexChar;
			}
			if ((i % 16 == 0) && (dbgString != "")) {
				bufferString += dbgString;
				dbgString = "";
			}
			dbgString += hexChar.toUpperCase() + " ";
		}
		if (dbgString != "") {
			bufferString += dbgString;
		}
		return bufferString;
	}

	private byte[] toByteArray(String hexString) {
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
		byteArray = new byte[(count + 1) / 2];
		boolean first = true;
		int len = 0;
		int value;
		for (i = 0; i < hexStringLength; i++) {
			c = hexString.charAt(i);

			if (c >= '0' && c <= '9') {
				value = c - '0';
			} else if (c >= 'A' && c <= 'F') {
				value = c - 'A' + 10;
			} else if (c >= 'a' && c <= 'f') {
				value = c - 'a' + 10;
			} else {
				value = -1;
			} // Determine whether is a hex character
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

	/**
	 * On success returns only the ICCID. On power-on failure or an exception it returns retCode.
	 * If the ICCID is unreadable it returns "", because ICCID is cleared. A non-blank card yields
	 * "-2" as the ICCID, since readCardNoTem returns that value.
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
				imsi = queryImsiTem();
				iccid = readCardNoTem();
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
	 * Same flow as readCardInfo, but the success result is "ICCID:CARDTYPE", where CARDTYPE is "1"
	 * for a non-blank card and "0" for a blank one.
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
				imsi = queryImsiTem();
				iccid = readCardNoTem();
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
		return idReadCardInfo.ICCID + ":" + idReadCardInfo.CARDTYPE;
	}
}
