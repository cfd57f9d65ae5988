/*
 * Adapts a connected reader to a MobileCardOperator that runs the SIM scripts. The constructor
 * wraps the reader in a CardTransmitter, whose transmitCard sends each command APDU through the
 * private transmit helper and whose cardPowerOff closes the reader. Every public card operation
 * delegates to that one shared operator; queryPhoneNumber also calls reader.connect() afterwards
 * unless the result is "-1".
 */
package com.renletro.cordova.rwcard;

import brisato.ccid.Reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import com.renletro.nfc.CardTransmitter;
import com.renletro.nfc.MobileCardOperator;

import java.util.Arrays;

/**
 * The type Sim card reader.
 *
 */
@SuppressLint("DefaultLocale")
public class SimCardReader {
    /**
     * The constant MESSAGE_STATE_CHANGE.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Log tag used when an APDU send reports a nonzero result.
     */
    private static final String TAG = SimCardReader.class.getSimpleName();
    /**
     * The App.
     */
    Activity app;
    /**
     * The Reader.
     */
    Reader reader;
    /**
     * The SIM scripts, run over this reader.
     */
    private final MobileCardOperator operator;
    /**
     * 使用已连接的读卡器
     *
     * @param reader
     */
    @SuppressLint("HandlerLeak")
    public SimCardReader(final Reader reader) {
        this.reader = reader;
        // The operator only reaches the card through this transmitter, so all reads and writes go
        // through transmit below and powering off closes the same reader.
        this.operator = new MobileCardOperator(new CardTransmitter() {
            @Override
            public byte[] transmitCard(byte[] commandApdu) {
                return transmit(commandApdu);
            }

            @Override
            public void cardPowerOff() {
                reader.close();
            }
        });
    }

    /**
     * 写别名
     *
     * @param option   the option
     * @param simCard  the sim card no
     * @param imsiCode the imsi code
     * @param custNum  the cust num
     * @return
     */
    public String insertCard(String option, String simCard, String imsiCode, String custNum) {
        return operator.insertCard(option, simCard, imsiCode, custNum);
    }

    /**
     * 读别名卡号
     *
     * @return string
     */
    public String readCardNo() {
        return operator.readCardNo();
    }

    /**
     * @return string
     */
    public String queryImsi() {
        return operator.queryImsi();
    }

    /**
     * @return string
     */
    public String queryUsimNo() {
        return operator.queryUsimNo();
    }

    /**
     * @return string
     */
    public String queryPhoneNumber() {
        String phone = operator.queryPhoneNumber();
        // Only a result other than "-1" triggers reader.connect(), whose return value is logged;
        // the phone string is returned unchanged either way.
        if (!"-1".equals(phone)) {
            Log.e("........", reader.connect() + "");
        }
        return phone;
    }

    /**
     * Returns the card's response trimmed to the length the reader reports, or null on a nonzero
     * result or an exception.
     */
    private byte[] transmit(byte[] commandApdu) {
        int result = 0;
        byte[] response = new byte[300];
        // In/out length: it goes in holding the 300-byte buffer capacity, and after the call it
        // holds the reply length. For example, a 2-byte reply gives responseLength[0] == 2, so
        // copyOf returns exactly those 2 bytes.
        int[] responseLength = {300};
        int sendLen = commandApdu.length;
        try {
            result = reader
                    .transmit(commandApdu, sendLen, response, responseLength);
            if (result == 0) {
                return Arrays.copyOf(response, responseLength[0]);
            } else {
                Log.e(TAG, "Fail to Send APDU: " + Integer.toString(result)
                        + "(" + Integer.toHexString(reader.getCmdFailCode())
                        + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取短信中心号码记录并检查状态字
     * @return
     */
    public boolean doMSGNumber() {
        return operator.doMSGNumber();
    }

    /**
     * 两次读取IMSI记录并检查状态字
     * @return
     */
    public boolean doIMSI() {
        return operator.doIMSI();
    }


    /**
     * 写入IMIS
     * @param imsiStr
     * @return
     */
    public int writeIMSI(String imsiStr) {
        return operator.writeIMSI(imsiStr);
    }

    public int writeMSGNumber(String msgNumber, String number) {
        return operator.writeMSGNumber(msgNumber, number);
    }

    /**
     * Overload taking a single byte instead of a number string; like the other, it returns
     * whatever the operator returns.
     */
    public int writeMSGNumber(String msgNumber, byte data) {
        return operator.writeMSGNumber(msgNumber, data);
    }
}
