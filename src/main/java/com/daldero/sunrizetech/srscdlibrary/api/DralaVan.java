/*
 * Exposes card-device operations (status, power, card movement, APDU exchange, ICCID read, card
 * write) over the shared SmartCardHelper singleton. connect must have bound the helper's service
 * first: each method checks serviceBound and answers -60, as an int or a string, or for power-off
 * only logs it. Otherwise calls are forwarded and the helper's result is returned, except
 * readICCID, which turns a string result into a status code and a filled buffer.
 */
package com.daldero.sunrizetech.srscdlibrary.api;

import android.content.Context;

import com.daldero.sunrizetech.srscdlibrary.helper.SmartCardHelper;
import com.daldero.sunrizetech.srscdlibrary.idcard.StringUtils;
import com.daldero.sunrizetech.srscdlibrary.log.SdcLogger;

public class DralaVan {

    private static final String TAG = "DralaVan";

    /**
     * Sets the context on the process-wide helper, so the last DralaVan, CertReader or
     * DeviceLock constructed decides which context is used.
     */
    public DralaVan(Context context) {

        SmartCardHelper.getInstance().setContext(context);
    }

    public void connect() {

        SmartCardHelper.getInstance().connectService();
    }

    public void disconnect() {

        SmartCardHelper.getInstance().disconnectService();
    }

    public String getCardDeviceStatus() {

        if (!isBindSer()) {
            return "-60";
        }
        return SmartCardHelper.getInstance().getDeviceStatus();
    }

    public String getCardDeviceInfo() {
        if (!isBindSer()) {
            return "-60";
        }
        return SmartCardHelper.getInstance().readCardStatus();
    }


    public int icCardPowerOn() {
        if (!isBindSer()) {
            return -60;
        }
        return SmartCardHelper.getInstance().powerOnCard();
    }

    /**
     * Unlike the other operations this one reaches the helper's service field directly and calls
     * reset; any exception is logged under a separate tag and swallowed, so the caller gets no
     * sign of failure.
     */
    public void icCardPowerOff() {
        if (!isBindSer()) {
            SdcLogger.log(TAG, "-60");
            return;
        }
        SmartCardHelper helper = SmartCardHelper.getInstance();
        try {
            helper.service.reset();
        } catch (Exception e) {
            SdcLogger.log("SDCHelper", "cardPowerOff err", e);
        }
    }


    public int moveICCard(int action) {
        if (!isBindSer()) {
            return -60;
        }
        return SmartCardHelper.getInstance().moveCard(action);
    }

    public String transmitAPDU(String apdu) {
        if (!isBindSer()) {
            return "-60";
        }
        return SmartCardHelper.getInstance().transmitApdu(apdu);
    }

    public int readICCID(byte[] iccId) {
        if (!isBindSer()) {
            return -60;
        }
        String str = SmartCardHelper.getInstance().readCardIccid();
        if (StringUtils.isBlank(str)) {
            SdcLogger.log(TAG, "readICCID return null");
            // A blank helper result becomes -90 and the buffer is left untouched.
            return -90;
        } else {
            // Results longer than four characters are taken as the ICCID and copied as
            // default-charset bytes from index 0, so iccId must hold at least that many bytes,
            // e.g. 20 for a 20-character ICCID, or arraycopy throws; bytes past the copy keep
            // their old values.
            if (str.length() > 4) {
                byte[] bs = str.getBytes();
                System.arraycopy(bs, 0, iccId, 0, bs.length);
                SdcLogger.log(new String(iccId));
            } else {
                // a short result is an error code from the service
                return Integer.valueOf(str);
            }
        }
        return 0;
    }

    public int writeUniCard(String content, String key) {
        if (!isBindSer()) {
            return -60;
        }
        return SmartCardHelper.getInstance().writeUniCard(content, key);
    }

    private boolean isBindSer() {
        return SmartCardHelper.getInstance().serviceBound;
    }

}
