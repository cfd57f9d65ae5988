/*
 * Every card call here is a hex APDU string that TransmitCard packs with toByteArray, sends
 * through the CardTransmitter and turns back into uppercase hex without spaces, so an answer's
 * status word is its last four characters and a transmit failure is the empty string. The readers
 * select files with class A0 or 00 and then read a binary or a record; several of them ignore the
 * select answers and judge only the final read. insertCard chains an ICCID check, runScript, an
 * IMSI write and an optional phone-number write, then reads each file back and compares. runScript
 * leaves its last command in lastCommand, which insertCard reads right after the script for the
 * SMS-centre check. Numbers are stored nibble-swapped, so the same pairwise swap both encodes and
 * decodes them.
 */
package com.renletro.nfc;

import android.annotation.SuppressLint;
import android.util.Log;

/**
 * The SIM-card operations, as APDU scripts over a CardTransmitter (a card reader with the card
 * powered on). Results are the scripts' strings: "0" or the value read on success, "-1" (or
 * "-2") when a read fails, and "simCard||code||message" when a write step fails.
 * <p>
 * The POS readers' names map onto the scripts: readIccid is queryUsimNo, readImsi and
 * readCardType are queryImsi (the blank-card check: "0" blank, "-1" written), readCardSn and
 * readCardDetails are readCardNo, writeImsi is writeIMSI, writeMsgNumber is writeMSGNumber,
 * writeScaleCard is insertCard and writeCardData runs a write-card script.
 */
@SuppressLint("DefaultLocale")
public class MobileCardOperator {
    private static final String TAG = MobileCardOperator.class.getSimpleName();

    private final CardTransmitter transmitter;
    /**
     * Reset to null when runScript starts and set to each command before it is sent, so after a
     * failed step it holds the failing command and after an empty script it stays null.
     */
    private String lastCommand;

    public MobileCardOperator(CardTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    public String readIccid() {
        return queryUsimNo();
    }

    public String readImsi() {
        return queryImsi();
    }

    public String readCardType() {
        return queryImsi();
    }

    public String readCardSn() {
        return readCardNo();
    }

    public String readCardDetails() {
        return readCardNo();
    }

    /** The ICCID read with the UICC commands (class 00) that a USIM answers; "-1" when it fails. */
    public String readAlternateCardSn() {
        return readIccid("00A40004023F00", "00A40004022FE2");
    }

    /** "ICCID:TYPE" (TYPE "1" for a written card, "0" for a blank one); "-1" when the ICCID can't be read. */
    public String readAllInfo() {
        return allInfo(queryUsimNo());
    }

    /** readAllInfo with the ICCID read by the UICC commands. */
    public String readAllInfoSecondary() {
        return allInfo(readAlternateCardSn());
    }

    /** readAllInfo with EF ICCID selected by its path from the MF. */
    public String readAllInfoTertiary() {
        return allInfo(readIccid("00A40804022FE2"));
    }

    private String allInfo(String iccid) {
        // The blank check runs only once the ICCID is read, so a card whose ICCID can't be read
        // gets no IMSI reads at all.
        if ("-1".equals(iccid)) {
            return "-1";
        }
        // TYPE is "1" whenever queryImsi returns "-1", which covers a failed IMSI read as well as
        // a written card. Example: ICCID "12345678901234567890" on a card whose two IMSI copies
        // are all F gives "12345678901234567890:0".
        return iccid + ":" + ("-1".equals(queryImsi()) ? "1" : "0");
    }

    /** Selects with the given commands, then reads the 10 ICCID bytes (class 00) and un-swaps them. */
    private String readIccid(String... selects) {
        // Each select must answer with status 9000 or with 61xx (more data waiting); the first
        // select that does neither stops the read with "-1".
        for (String select : selects) {
            String res = TransmitCard(select);
            if (!(res.endsWith("9000") || res.startsWith("61"))) {
                return "-1";
            }
        }
        String retTrans = TransmitCard("00B000000A");
        // READ BINARY for 10 bytes answers 20 hex chars of data plus the 4-char status, so any
        // length other than 24 is a short or failed read.
        if (retTrans.length() != 24 || !retTrans.endsWith("9000")) {
            return "-1";
        }
        // The data is un-swapped pair by pair: "21436587092143658709" becomes
        // "12345678901234567890".
        return dealCardNum(retTrans.substring(0, 20));
    }

    public int writeImsi(String imsi) {
        return writeIMSI(imsi);
    }

    public int writeMsgNumber(String msgNumber, byte format) {
        return writeMSGNumber(msgNumber, format);
    }

    public String writeScaleCard(String option, String simCard, String imsiCode, String custNum) {
        return insertCard(option, simCard, imsiCode, custNum);
    }

    /** Runs a write-card script: "0", or "||code||message" from the step that failed. */
    public String writeCardData(String script) {
        // runScript gets an empty SIM number, so a failure reads "||code||message", and its null
        // for success becomes "0".
        String failed = runScript(script, "");
        return failed == null ? "0" : failed;
    }

    /**
     * The SMS-centre number that writeMSGNumber writes (record 1 of 6F42; its address field holds
     * "801986" + number, padded with F and nibble-swapped); "-1" when it can't be read.
     */
    public String readMsgNumber() {
        // Each class-A0 select of MF, 7F10 and 6F42 must answer 9Fxx; any other answer, the empty
        // string included, gives "-1".
        String[] cmdList = {"A0A40000023F00", "A0A40000027F10", "A0A40000026F42"};
        for (String cmd : cmdList) {
            if (!TransmitCard(cmd).startsWith("9F")) {
                return "-1";
            }
        }
        String record = TransmitCard("A0B2010428");
        // READ RECORD 1 with length 0x28 answers 40 bytes, 80 hex chars, plus the status: 84 chars
        // in all.
        if (record.length() != 84 || !record.endsWith("9000")) {
            return "-1";
        }
        // The 24 chars from offset 50 are un-swapped. Example: "0891682143658709F1FFFFFF" becomes
        // "80198612345678901FFFFFFF"; after the prefix check, dropping "801986" and every F leaves
        // "12345678901".
        String address = dealCardNum(record.substring(50, 74));
        if (!address.startsWith("801986")) {
            return "-1";
        }
        return address.substring(6).replace("F", "");
    }

    /**
     * The number of a bank (EMV) card: selects the payment application named in the PPSE, then
     * reads records (SFI 1 to 3, records 1 to 5) until one holds the PAN (tag 5A) or the track 2
     * data (tag 57). "-1" when the card has no payment application or no number.
     */
    public String readBankCardNum() {
        // findTag searches nested templates too, so the first 4F anywhere in the answer is taken;
        // with several applications listed, the first one wins.
        String aid = findTag(bankCommand("00A404000E325041592E5359532E444446303100"), "4F");
        if (aid == null) {
            return "-1";
        }
        // Lc is the AID's byte count: the 10-hex-char AID "A000000001" gives
        // "00A4040005A00000000100".
        String select = String.format("00A40400%02X%s00", aid.length() / 2, aid);
        // The select counts only when its answer holds tag 84; otherwise the card is treated as
        // having no payment application.
        if (findTag(bankCommand(select), "84") == null) {
            return "-1";
        }
        for (int sfi = 1; sfi <= 3; sfi++) {
            for (int record = 1; record <= 5; record++) {
                /**
                 * P1 is the record number and P2 puts the SFI in the top five bits with 4 in the
                 * low three: SFI 2, record 3 gives "00B2031400".
                 */
                String data = bankCommand(String.format("00B2%02X%02X00", record, (sfi << 3) | 4));
                String pan = findTag(data, "5A");
                if (pan != null) {
                    // F padding nibbles are dropped, so a PAN value "123456789012345F" gives
                    // "123456789012345".
                    return pan.replace("F", "");
                }
                String track2 = findTag(data, "57");
                /**
                 * Only the digits before the D separator are kept; indexOf greater than 0 also
                 * rejects a value that starts with D. Example: "1234567890123456D0000" gives
                 * "1234567890123456".
                 */
                if (track2 != null && track2.indexOf('D') > 0) {
                    return track2.substring(0, track2.indexOf('D'));
                }
            }
        }
        return "-1";
    }

    /** The data of a command's answer, fetching it with GET RESPONSE after 61xx; null unless 9000. */
    private String bankCommand(String apdu) {
        String res = TransmitCard(apdu);
        // Only a bare 4-char answer starting 61 triggers GET RESPONSE, with its second byte as Le:
        // "6120" sends "00C0000020".
        if (res.length() == 4 && res.startsWith("61")) {
            res = TransmitCard("00C00000" + res.substring(2));
        }
        // An empty answer from a failed transmit, or any status other than 9000, gives null, which
        // findTag treats as no data.
        if (res.length() < 4 || !res.endsWith("9000")) {
            return null;
        }
        return res.substring(0, res.length() - 4);
    }

    /** The value (hex) of the first BER-TLV tag found in hex data, searching constructed values too. */
    private static String findTag(String hex, String tag) {
        // Walks tag, length and value in turn. Example: searching "6F075A051234567890" for "5A"
        // reads tag 6F with length 7, does not match, then searches its value because 6F is
        // constructed, and finds 5A with length 5, returning "1234567890".
        int i = 0;
        while (hex != null && i + 4 <= hex.length()) {
            int tagStart = i;
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            // Low five bits all set mean a multi-byte tag: following bytes with bit 8 set continue
            // it and the first without it ends it, so "9F02" is read as one two-byte name.
            if ((first & 0x1F) == 0x1F) {
                while (i + 2 <= hex.length() && (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0) {
                    i += 2;
                }
                i += 2;
            }
            if (i + 2 > hex.length()) {
                return null;
            }
            String name = hex.substring(tagStart, i);
            int len = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            // Above 0x80 the low seven bits count the length bytes that follow: "8181" means one
            // length byte holding 0x81, a length of 129.
            if (len > 0x80) {
                int n = len & 0x7F;
                if (i + 2 * n > hex.length()) {
                    return null;
                }
                len = Integer.parseInt(hex.substring(i, i + 2 * n), 16);
                i += 2 * n;
            }
            // A length running past the end of the data, as in a truncated answer, ends the search
            // with null instead of throwing.
            if (i + 2 * len > hex.length()) {
                return null;
            }
            String value = hex.substring(i, i + 2 * len);
            if (name.equals(tag)) {
                return value;
            }
            // Bit 6 of the first tag byte marks a constructed value, which is searched before the
            // walk moves past it.
            if ((first & 0x20) != 0) {
                String inner = findTag(value, tag);
                if (inner != null) {
                    return inner;
                }
            }
            i += 2 * len;
        }
        return null;
    }

    private String TransmitCard(String code) {
        // logBuffer renders the answer as spaced pairs such as "9F 1A " and the spaces are
        // removed, so callers see "9F1A".
        byte[] res = transmitter.transmitCard(toByteArray(code));
        // A null answer is logged and becomes the empty string, which matches no status word.
        if (res == null) {
            Log.e(TAG, "Fail to Send APDU: " + code);
            return "";
        }
        return logBuffer(res, res.length).replace(" ", "");
    }

    /**
     * Runs a write-card script "!cmd,flag,,expected!...": null when every command answered as
     * expected, otherwise the error result. lastCommand keeps the last command run.
     */
    private String runScript(String option, String simCard) {
        // split drops trailing empty strings, so a closing "!" adds no step, and index 0, the text
        // before the first "!", is skipped. Example: "!A0A40000023F00,S,,9FXX" yields one step
        // with command "A0A40000023F00" and expected "9FXX".
        String[] steps = option.split("!");
        int separator = 0;
        lastCommand = null;
        String command = null;
        for (int i = 1; i < steps.length; i++) {
            String step = steps[i];
            separator = step.indexOf(",,");
            // A step without ",," (an empty step from "!!", for example) ends the run with code
            // "-1".
            if (-1 == separator) {
                return transmitCardError(simCard, "-1", "写卡脚本格式解析返回字符错误！");
            }
            // Spaces are removed from the expected answer, so "90 00" matches the unspaced "9000"
            // that TransmitCard returns.
            String expected = step.substring(separator + 2).replace(" ", "");
            step = step.substring(0, separator);
            separator = step.indexOf(",");
            if (-1 == separator) {
                return transmitCardError(simCard, "-1", "写卡脚本格式解析脚本命令错误！");
            }
            command = step.substring(0, separator);
            lastCommand = command;

            // An empty string from TransmitCard, meaning a transmit failure, never equals expected
            // and never starts with "9F", so it always fails this step.
            String result = TransmitCard(command);
            // The wildcard "9FXX" accepts any answer starting with 9F; any other expected value
            // must equal the whole answer, ignoring case.
            if (expected.equalsIgnoreCase("9FXX")) {
                if (result.toUpperCase().startsWith("9F") == false) {
                    return transmitCardError(simCard, result, "执行脚本指令[" + command + "]错误出错");
                }
            } else {
                if (result.equalsIgnoreCase(expected) == false) {
                    return transmitCardError(simCard, result, "执行脚本指令[" + command + "]错误出错");
                }
            }

        }
        return null;
    }

    /**
     * Steps run in a fixed order and the first failure returns "simCard||code||message": ICCID
     * match, script, IMSI write, optional phone write, then read-back of both IMSI copies, the
     * SMS-centre record and the phone record. An empty custNum ends with "0" after the IMSI write;
     * a null one goes on and fails at a select or with "-3".
     */
    public String insertCard(String option, String simCard, String imsiCode, String custNum) {
        // 读取ICCID
        TransmitCard("A0A40000023F00");
        // The answers to both selects are ignored; only the READ BINARY answer decides.
        TransmitCard("A0A40000022FE2");
        String retTrans = TransmitCard("A0B000000A");
        retTrans = retTrans.replace(" ", "");
        if (retTrans.length() != 24) {
            return transmitCardError(simCard, retTrans, "读卡失败");
        }
        if (!retTrans.endsWith("9000")) {

            return transmitCardError(simCard, retTrans, "读卡失败");
        }
        // The ICCID read from the card must equal simCard, ignoring case; a different card gives
        // "-2", so the caller has to read the ICCID first and pass it in.
        String cardNum = dealCardNum(retTrans.substring(0, 20));
        System.out.println(cardNum);
        // 卡号与传入的卡号不一致
        if (!cardNum.equalsIgnoreCase(simCard)) {
            return transmitCardError(simCard, "-2", "白卡已更换,请重新读卡");
        }

        String failed = runScript(option, simCard);
        if (failed != null) {
            return failed;
        }
        // Saved right after the script, before any later step; the SMS-centre check below compares
        // against it.
        String scriptCommand = lastCommand;
        // 写imsi
        String imsiCommand = "A0F4000012";
        // With imsiCode "123456789012345", "809123456789012345" swaps pair by pair into
        // "081932547698103254"; an odd-length string loses its last digit because imsiNum rounds
        // down.
        String imsiString = "809" + imsiCode;
        String swappedImsi = "";
        int imsiNum = imsiString.length() / 2;
        for (int i = 0; i < imsiNum; i++) {
            swappedImsi = swappedImsi + imsiString.substring(1, 2)
                    + imsiString.substring(0, 1);
            imsiString = imsiString.substring(2);
        }
        // The swapped IMSI is appended twice, so the length byte 0x12 (18 bytes) only matches when
        // swappedImsi is 18 hex chars (9 bytes), which needs a 15-digit IMSI.
        imsiCommand = imsiCommand + swappedImsi + swappedImsi;
        String imsiResult = TransmitCard(imsiCommand);
        if (!imsiResult.equalsIgnoreCase("9000")) {
            return transmitCardError(simCard, imsiResult, "加入IMIS失败");
        }
        if ("".equals(custNum)) {
            return "0";
        }
        // 选择手机号码文件
        String result = TransmitCard("A0A40000023F00");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000027F10");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000026F40");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }

        // The number is checked only after the three selects, so a wrong number still leaves 6F40
        // selected before failing.
        if (custNum == null || custNum.length() != 11) {
            return transmitCardError(simCard, "-3", "手机号码错误");
        }
        // UPDATE RECORD 1 (mode 04) with length 0x1C, 28 bytes: 28 F, then "089168", then the 12
        // swapped chars, then 10 F, 56 hex chars in all.
        String phoneCommand = "A0DC01041C";
        String phoneRecord = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
        // 号码补F后按两位一组交换顺序
        String paddedNumber = custNum + "F";
        // Example: "12345678901" padded to "12345678901F" becomes "2143658709F1".
        for (int i = 0; i < paddedNumber.length() - 1; i += 2) {
            phoneRecord += paddedNumber.substring(i + 1, i + 1 + 1)
                    + paddedNumber.substring(i, i + 1);
        }

        String phonePadding = "FFFFFFFFFF";
        phoneRecord = phoneRecord + phonePadding;
        phoneCommand = phoneCommand + phoneRecord;
        String phoneResult = TransmitCard(phoneCommand);
        if (!phoneResult.equalsIgnoreCase("9000")) {
            return transmitCardError(simCard, phoneResult, "写入手机号码出错");
        }
        // error holds the message for a failed read in the current check; a failed select reports
        // an empty message.
        String error = "验证IMSI失败";
        // IMSI校验
        result = TransmitCard("A0A40000023F00");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        // The IMSI is checked here in 7F20/6F07 and again below in 7FF0/6F07; both copies must
        // equal swappedImsi.
        result = TransmitCard("A0A40000027F20");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000026F07");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }

        // READ BINARY of 9 bytes answers 18 data chars plus the status, 22 in all.
        String imsiRecord = TransmitCard("A0B0000009");
        if (imsiRecord.length() != 22) {
            return transmitCardError(simCard, imsiRecord, "");
        }
        String imsi = imsiRecord.substring(0, 18);
        String imsiStatus = imsiRecord.substring(18, 22);
        if (!"9000".equalsIgnoreCase(imsiStatus)) {
            return transmitCardError(simCard, imsiRecord, error);
        }
        // swappedImsi is compared with the 18 hex chars read back from 6F07. A mismatch means the
        // written IMSI did not stick.
        if (!swappedImsi.equalsIgnoreCase(imsi)) {
            return transmitCardError(simCard, imsiRecord, error);
        }

        result = TransmitCard("A0A40000023F00");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000027FF0");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000026F07");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }

        String backupImsiRecord = TransmitCard("A0B0000009");
        if (backupImsiRecord.length() != 22) {
            return transmitCardError(simCard, backupImsiRecord, "");
        }
        imsi = backupImsiRecord.substring(0, 18);
        imsiStatus = backupImsiRecord.substring(18, 22);
        if (!"9000".equalsIgnoreCase(imsiStatus)) {
            return transmitCardError(simCard, backupImsiRecord, error);
        }
        if (!swappedImsi.equalsIgnoreCase(imsi)) {
            return transmitCardError(simCard, backupImsiRecord, error);
        }
        error = "验证短信中心号码失败";
        // 短信中心号码校验
        result = TransmitCard("A0A40000023F00");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000027F10");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000026F42");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }

        String smsCentreRead = "A0B2010428";
        // scriptCommand still holds the last script command from the option loop. The SMS-centre
        // check depends on that being the 45-byte update record, 90 hex chars, whose data begins
        // after a 10-char header.
        String cmd = scriptCommand;
        String record = TransmitCard(smsCentreRead);
        // This is reached only when the option script had at least one entry. If the script was
        // empty, scriptCommand is null and the SMS-centre step fails with "-2".
        if (cmd != null && cmd.length() == 90) {
            cmd = cmd.substring(10, 90).toUpperCase();
            // The read answers 80 data chars plus the status, so any length other than 84 fails
            // the check.
            if (record.length() != 84) {
                return transmitCardError(simCard, record, error);
            }
            String recordData = record.substring(0, 80);
            recordData = recordData.toUpperCase();
            String recordStatus = record.substring(80, 84);
            if (!"9000".equalsIgnoreCase(recordStatus)) {
                return transmitCardError(simCard, record, error);
            }
            if (!cmd.equalsIgnoreCase(recordData)) {
                return transmitCardError(simCard, record, error);
            }
        } else {
            return transmitCardError(simCard, "-2", "短信中心号码写入失败");
        }
        // 手机号码校验
        error = "电话号码校验失败";
        result = TransmitCard("A0A40000023F00");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000027F10");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }
        result = TransmitCard("A0A40000026F40");
        if (result.toUpperCase().startsWith("9F") == false) {
            return transmitCardError(simCard, result, "");
        }

        String phoneRead = "A0B201041C";
        record = TransmitCard(phoneRead);
        // Record 1 of 6F40 read with length 0x1C answers 56 data chars plus the status, 60 in all.
        if (record.length() != 60) {
            return transmitCardError(simCard, record, error);
        }
        String recordData = record.substring(0, 56);
        recordData = recordData.toUpperCase();
        String recordStatus = record.substring(56, 60);
        if (!"9000".equalsIgnoreCase(recordStatus)) {
            return transmitCardError(simCard, record, error);
        }
        // phoneRecord is compared with the 56 hex chars read back from record 1 of 6F40. Its
        // layout must stay identical to what was written at phoneCommand.
        if (!phoneRecord.equalsIgnoreCase(recordData)) {
            return transmitCardError(simCard, record, error);
        }

        // Reached only when every write answered 9000 and every read-back matched.
        return "0";

    }

    /**
     * 两位一组交换字符顺序
     *
     * @param iccid the iccid
     * @return string
     */
    public static String dealCardNum(String iccid) {
        // Swaps each pair of characters, so "2143" gives "1234", and applying it twice gives the
        // input back. The length must be even, since for an odd length the last charAt(i + 1)
        // reads past the end and throws.
        String result = "";
        for (int i = 0; i < iccid.length(); i++) {
            if (i % 2 == 0) {
                result += iccid.charAt(i + 1);
            } else {
                result += iccid.charAt(i - 1);
            }
        }
        return result;
    }

    public String readCardNo() {
        // Both reads always run, IMSI first. A non-blank or unreadable IMSI gives "-2" whatever
        // the ICCID; otherwise the ICCID, or its "-1", is returned.
        String imsiCode = queryImsi();
        String cardNum = queryUsimNo();
        if ("-1".equalsIgnoreCase(imsiCode)) {
            cardNum = "-2";
        } else if ("-1".equalsIgnoreCase(cardNum)) {
            cardNum = "-1";
        }

        return cardNum;
    }

    public String queryImsi() {
        // The select answers are ignored; only the READ BINARY answer decides.
        TransmitCard("A0A40000023F00");
        TransmitCard("A0A40000027F20");
        TransmitCard("A0A40000026F07");
        String retTrans = TransmitCard("A0B0000009");
        if (retTrans.length() != 22) {
            return "-1";
        }
        String imsi = retTrans.substring(0, 18);
        String status = retTrans.substring(18, 22);
        // "0" means blank: only an all-F IMSI with status 9000 passes, so both a written IMSI and
        // a failed read give "-1".
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsi)) {
            return "-1";
        }
        if (!"9000".equalsIgnoreCase(status)) {
            return "-1";
        }
        TransmitCard("A0A40000023F00");
        TransmitCard("A0A40000027FF0");
        // The answer to this GET RESPONSE is not used.
        TransmitCard("A0C0000016");

        // The second copy, 6F07 under 7FF0, must also be all F with 9000 before "0" is returned.
        TransmitCard("A0A40000026F07");
        String backupImsiRecord = TransmitCard("A0B0000009");
        if (backupImsiRecord.length() != 22) {
            return "-1";
        }
        String backupImsi = backupImsiRecord.substring(0, 18);
        String backupStatus = backupImsiRecord.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(backupImsi)) {
            return "-1";
        }
        if (!"9000".equalsIgnoreCase(backupStatus)) {
            return "-1";
        }

        return "0";
    }

    public String queryUsimNo() {
        // The same ICCID read as readIccid, but with class A0 and unchecked selects; only the READ
        // BINARY answer's length and status decide.
        String result = "";
        TransmitCard("A0A40000023F00");
        TransmitCard("A0A40000022FE2");
        String retTrans = TransmitCard("A0B000000A");

        if (retTrans.length() != 24) {
            return "-1";

        }
        if (!retTrans.substring(20, 24).equalsIgnoreCase("9000")) {
            return "-1";

        }
        // Un-swaps the 20 data chars pair by pair: "2143658709" becomes "1234567890".
        for (int i = 0; i < 20; i += 2) {
            result += retTrans.substring(i + 1, i + 2)
                    + retTrans.substring(i, i + 1);
        }

        return result;
    }

    private String transmitCardError(String simCardNo, String result, String error) {
        // Example: simCard "123", code "-2" and message "x" give "123||-2||x".
        return simCardNo + "||" + result + "||" + error;
    }

    private boolean checkSN(String sn) {

        try {
            // The first 20 characters hold three decimal fields of 8, 8 and 4 digits, and the
            // result is true only when (A + S) % 1208 equals the last. Example: "00000001",
            // "00000002", "0003" gives 3 == 3, true. A short string or a non-digit throws, is
            // caught and gives false.
            int A = Integer.parseInt(sn.substring(0, 8));
            int S = Integer.parseInt(sn.substring(8, 16));
            int C = Integer.parseInt(sn.substring(16, 20));

            if ((A + S) % 1208 == C) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String queryPhoneNumber() {
        String answer = TransmitCard("A0A40000023F00");
        // A response shorter than 2 chars, including the empty string on failure, fails this
        // check.
        if (!answer.toUpperCase().startsWith("9F")) {
            return "-1";
        }
        answer = TransmitCard("A0A40000027F10");
        if (!answer.toUpperCase().startsWith("9F")) {
            return "-1";
        }
        answer = TransmitCard("A0A40000026F40");
        if (!answer.toUpperCase().startsWith("9F")) {
            return "-1";
        }

        String phoneRead = "A0B201041C";
        answer = TransmitCard(phoneRead).trim();
        // The answer needs at least 56 data chars plus the status; only the first 60 are used.
        if (answer.length() < 60) {
            return "-1";
        }
        String status = answer.substring(56, 60);
        if (!"9000".equals(status)) {
            return "-1";
        }
        String phone = "";
        // Chars 34 to 55 follow the 28 F and "089168" that insertCard writes: their 11 pairs
        // un-swap from "2143658709F1FFFFFFFFFF" to "12345678901FFFFFFFFFFF", and the first 11
        // characters are the number.
        for (int i = 34; i < 56; i += 2) {
            phone = phone + answer.charAt(i + 1) + answer.charAt(i);
        }
        return phone.substring(0, 11);
    }

    /**
     * 读取短信中心号码记录并检查状态字
     * @return
     */
    public boolean doMSGNumber() {
        // True only when READ RECORD 1 of 6F42 answers 84 chars ending in status 9000; the selects
        // are not checked and the record's content is not compared.
        String[] cmdList = {"A0A40000023F00", "A0A40000027F10",
                "A0A40000026F42",};
        for (int i = 0; i < cmdList.length; i++) {
            String cmd = cmdList[i];
            TransmitCard(cmd);
        }
        String record = TransmitCard("A0B2010428").replace(" ", "");
        String recordData = null;
        if (record.length() == 84) {
            recordData = record.substring(0, 80);
            recordData = recordData.toUpperCase();
            String status = record.substring(80, 84);
            if ("9000".equals(status)) {

                return true;
            }
        }

        return false;


    }

    /**
     * 两次读取IMSI记录并检查状态字
     * @return
     */
    public boolean doIMSI() {
        String[] cmdList = {"A0A40000023F00", "A0A40000027F20",
                "A0A40000026F07",};
        for (int i = 0; i < cmdList.length; i++) {
            String cmd = cmdList[i];
            String result = TransmitCard(cmd);
            // The status of each select is read but does not affect the result.
            if (result.toUpperCase().startsWith("9F") == false) {

            }
        }

        // The IMSI values are read but not compared, so the result depends only on both reads
        // answering 22 chars.
        boolean isInsertSuccess = false;
        String firstRead = TransmitCard("A0B0000009").replace(" ", "");
        if (firstRead.length() != 22) {
            return false;

        }
        String imsi = firstRead.substring(0, 18);
        String firstStatus = firstRead.substring(18, 22);
        if (!"9000".equals(firstStatus)) {
            return false;
        }
        // The three selects are repeated before the second read.
        for (int i = 0; i < cmdList.length; i++) {
            String cmd = cmdList[i];
            String result = TransmitCard(cmd);
            if (result.toUpperCase().startsWith("9F") == false) {

            }
        }
        String secondRead = TransmitCard("A0B0000009").replace(" ", "");
        if (secondRead.length() != 22) {
            return false;
        }

        imsi = secondRead.substring(0, 18);
        String secondStatus = secondRead.substring(18, 22);
        // Both reads must succeed.
        if ("9000".equals(secondStatus)) {
            isInsertSuccess = true;

        } else {
            isInsertSuccess = false;

        }
        return isInsertSuccess;

    }

    /**
     * 写入IMIS
     * @param imsi
     * @return
     */
    public int writeIMSI(String imsi) {
        String result = "";
        String[] cmds = {"A0A40000023F00", "A0A40000022FE2", "A0B000000A",};
        for (int i = 0; i < cmds.length; i++) {
            String cmd = cmds[i];
            result = TransmitCard(cmd);
        }
        // Only the length of the READ BINARY answer is checked here; 3 means the card could not be
        // read.
        if (result.length() != 24) {
            return 3;
        }
        String imsiCommand = "A0F4000012";
        String imsiString = "809" + imsi;
        String swappedImsi = "";
        int imsiNum = imsiString.length() / 2;
        for (int i = 0; i < imsiNum; i++) {
            swappedImsi = swappedImsi + imsiString.substring(1, 2) + imsiString.substring(0, 1);
            imsiString = imsiString.substring(2);
        }
        // Example: imsi "123456789012345" gives swappedImsi "081932547698103254", sent twice after
        // "A0F4000012" as 36 data chars, the 18 bytes named by the length byte.
        imsiCommand = imsiCommand + swappedImsi + swappedImsi;
        String imsiResult = TransmitCard(imsiCommand).replace(" ", "");
        // 1 for status 9000; any other answer to the write gives 0.
        if ("9000".equals(imsiResult)) {
            return 1;
        }
        return 0;
    }

    public int writeMSGNumber(String msgNumber, String number) {
        String result = "";
        String[] cmds = {"A0A40000023F00", "A0A40000022FE2", "A0B000000A",};
        for (int i = 0; i < cmds.length; i++) {
            String cmd = cmds[i];
            result = TransmitCard(cmd);
        }
        if (result.length() != 24) {
            return 3;
        }
        // 短信中心号码两位一组交换顺序
        String paddedNumber = "801986" + msgNumber + "F";
        String swappedNumber = "";
        // Example: msgNumber "12345678901" gives "80198612345678901F", which swaps into
        // "0891682143658709F1".
        int pairCount = paddedNumber.length() / 2;
        for (int i = 0; i < pairCount; i++) {
            swappedNumber = swappedNumber + paddedNumber.substring(1, 2) + paddedNumber.substring(0, 1);
            paddedNumber = paddedNumber.substring(2);
        }

        // The script follows runScript's format: three selects expecting 9Fxx, then UPDATE RECORD
        // 1 of 6F42 with length 0x28, whose data is fixed F fill, the swapped number and trailing
        // F. The length byte only matches when they add up to 80 hex chars, and readMsgNumber
        // reads the number back from offset 50.
        String option = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!" +
                "A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" +
                swappedNumber + "FFFFFFFFFFFF,S,,9000";
        int separator;
        String[] steps = option.split("!");
        for (int i = 1; i < steps.length; i++) {
            String step = steps[i];

            separator = step.indexOf(",,");
            if (-1 == separator) {
                Log.d(TAG, "写卡脚本格式解析返回字符错误！");
                return 0;
            }
            // Unlike runScript, the expected answer is only trimmed and then compared
            // case-sensitively, and every failure returns 0 with a log line.
            String expected = step.substring(separator + 2).trim();
            step = step.substring(0, separator);
            separator = step.indexOf(",");
            if (-1 == separator) {
                Log.d(TAG, "写卡脚本格式解析脚本命令错误！");
                return 0;
            }
            String command = step.substring(0, separator);

            String answer = TransmitCard(command);
            if ("9FXX".equals(expected)) {
                if (!answer.toUpperCase().startsWith("9F")) {
                    Log.d(TAG, "213123");
                    return 0;
                }
            } else {
                // TransmitCard's answer holds no spaces, so the split and join give the answer
                // back unchanged.
                String[] tempList = answer.split(" ");
                String trueResult = "";
                for (int l = 0; l < tempList.length; l++) {
                    trueResult += tempList[l];
                    trueResult = trueResult.trim();
                }
                if (!trueResult.equals(expected)) {
                    Log.d(TAG, "3333");
                    return 0;
                }
            }
        }
        // 1 only after every step answered as expected, the update record with exactly 9000.
        return 1;
    }

    public int writeMSGNumber(String msgNumber, byte data) {

        // The byte argument is not passed on; null selects the String overload.
        return writeMSGNumber(msgNumber, null);
    }

    private String logBuffer(byte[] buffer, int length) {
        String bufferString = "";
        String dbgString = "";
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so 0x9F gives "9f" instead of
            // a sign-extended value; one-digit results get a leading 0.
            String hexChar = Integer.toHexString(buffer[i] & 0xFF);
            if (hexChar.length() == 1)
                hexChar = '0' + hexChar;
            // Each group of 16 bytes is appended with nothing in between, so the output is one
            // line: {0x90, 0x00} gives "90 00 ".
            if (i % 16 == 0) {
                if (dbgString != "") {
                    bufferString += dbgString;
                    dbgString = "";
                }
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
        int value;

        // Count number of hex characters
        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
                    && c <= 'f') {
                count++;
            }
        }

        // (count + 1) / 2 rounds up, so "ABC" gives two bytes, 0xAB and 0xC0, the odd last digit
        // filling a high nibble.
        byteArray = new byte[(count + 1) / 2];
        boolean first = true;
        int len = 0;
        for (i = 0; i < hexStringLength; i++) {
            c = hexString.charAt(i);
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else if (c >= 'A' && c <= 'F') {
                value = c - 'A' + 10;
            } else if (c >= 'a' && c <= 'f') {
                value = c - 'a' + 10;
            } else {
                // Any non-hex character, such as a space, is skipped, so "A0 A4" packs to 0xA0,
                // 0xA4.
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
}
