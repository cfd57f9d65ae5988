/*
 * Wraps a Bluetooth card reader for plugin calls and turns its results into JSON or string codes.
 * The constructor builds the reader with the host, port, account, password and key from
 * ReaderManagerService when manager info exists, otherwise with defaults. Most operations first
 * call openReader with the address stored by setAddress and return a sentinel when that fails.
 * transmitAPDU and disconnectCard skip this check and rely on an earlier connectCard.
 */
package com.renletro.cordova.rwcard;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import sunrise.bluetooth.SRBluetoothCardReader;

public class RwCard {

    /**
     * bluCard
     */
    private SRBluetoothCardReader mBReader;
    private String mAddress = null;
    int times = 0;
    public static final int MAX_TIMES = 5;

    public RwCard(Activity ctx) {
        if (mBReader == null) {
            // mHandler is already set here, because field initializers run before the constructor
            // body wherever they appear in the class.
            ManagerInfo managerInfo = ReaderManagerService.getManager().getManagerInfo();
            if (managerInfo != null) {
                mBReader = new SRBluetoothCardReader(mHandler, ctx, managerInfo.host(), managerInfo.port(),
                        managerInfo.accessAccount(), managerInfo.accessPassword(), managerInfo.key());
            } else {
                mBReader = new SRBluetoothCardReader(mHandler, ctx);
            }
        }
    }

    /**
     * Bound to the main looper, so messages the reader posts are handled on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            }
        }
    };

    /**
     * Returns false when Bluetooth is off or on any exception, including the NullPointerException
     * thrown when getDefaultAdapter returns null on a device without Bluetooth.
     */
    public boolean openReader(String address) {
        boolean flag = false;
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                flag = mBReader.registerBlueCard(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public void ConnetReader(CallbackContext callbackContext, Activity activity) {
    }

    public void DisConnetReader(CallbackContext callbackContext) {
    }

    /**
     * If the reader cannot be opened, returns {"result":"-1"}. Otherwise "result" always holds
     * resCode, and the card fields are added only when resCode is 0 and an avatar is present.
     */
    public String readIDCardSync() {
        if (!openReader(mAddress)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("DEBUG", jsonObject.toString());
            return jsonObject.toString();
        }

        IdentityCardZ cardInfo = mBReader.readCardSync();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", cardInfo.resCode);
            // cardInfo.resCode has already been read on the line above, so the null check here
            // cannot prevent a null dereference; any exception is caught below.
            if (cardInfo.resCode == 0 && cardInfo != null) {
                if (cardInfo.avatar != null) {
                    // Removes every '族' from ethnicity and every '月' from birth before output.
                    if (cardInfo.ethnicity.contains("族"))
                        cardInfo.ethnicity = cardInfo.ethnicity.replace("族", "");
                    if (cardInfo.birth.contains("月")) cardInfo.birth = cardInfo.birth.replace("月", "");
                    jsonObject.put("name", cardInfo.name);
                    // sexcode and sex carry the same value, as do nationcode and nation below.
                    jsonObject.put("sexcode", cardInfo.gender);
                    jsonObject.put("sex", cardInfo.gender);
                    jsonObject.put("nationcode", cardInfo.ethnicity);
                    jsonObject.put("nation", cardInfo.ethnicity);
                    jsonObject.put("born", cardInfo.birth);
                    jsonObject.put("address", cardInfo.address);
                    jsonObject.put("cardno", cardInfo.cardNo);
                    jsonObject.put("issuedat", cardInfo.authority);
                    try {
                        // A period "X-Y" puts X into effecteddate and Y into expireddate; with no
                        // '-', arr[1] throws, which is caught here, so picture is still added.
                        String[] arr = cardInfo.period.split("-");
                        jsonObject.put("effecteddate", arr[0]);
                        jsonObject.put("expireddate", arr[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The photo bytes go out as a Base64 string from Base64.encodeBytes.
                    jsonObject.put("picture", Base64.encodeBytes(cardInfo.avatar));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns "-1" when the reader cannot be opened, otherwise the reader's IMSI string as is.
     */
    public String queryImsi() {
        String strResult;
        if (!openReader(mAddress)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            strResult = "-1";
        } else {
            strResult = mBReader.queryImsi();
        }
        return strResult;
    }

    /**
     * Returns "-3" if the reader cannot be opened. CARDTYPE "1" gives ICCID + ":1", e.g. "X:1";
     * RES_CARD_SUCCESS gives "X:0"; any other type gives retCode.
     */
    public String queryUsimNo() {
        String result;
        if (!openReader(mAddress)) {
            result = "-3";
        } else {
            result = "";
            try {
                IDReadCardInfo idcard = mBReader.readCardInfo();
                if ("1".equals(idcard.CARDTYPE)) {
                    result = idcard.ICCID + ":1";
                } else if (IDReadCardInfo.RES_CARD_SUCCESS.equals(idcard.CARDTYPE)) {
                    result = idcard.ICCID + ":0";
                } else {
                    result = idcard.retCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception, a null ICCID or retCode, or an empty string all end up as "-1".
            if (result == null || "".equals(result)) {
                result = "-1";
            }
        }
        return result;
    }

    /**
     * Same branching as queryUsimNo, but CARDTYPE "1" maps to "-2" and success returns the ICCID
     * alone.
     */
    public String readCardInfo() {
        String result;
        if (!openReader(mAddress)) {
            result = "-3";
        } else {
            result = null;
            try {
                IDReadCardInfo idcard = mBReader.readCardInfo();
                if ("1".equals(idcard.CARDTYPE)) {
                    result = "-2";
                } else if (IDReadCardInfo.RES_CARD_SUCCESS.equals(idcard.CARDTYPE)) {
                    result = idcard.ICCID;
                } else {
                    result = idcard.retCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null || "".equals(result)) {
                result = "-1";
            }
        }
        return result;
    }

    /**
     * Returns "-3" if the reader cannot be opened, otherwise writeScaleCard's result unchanged.
     */
    public String insertCard(String option, String iccid, String imsi, String number) {
        String strResult;
        if (!openReader(mAddress)) {
            strResult = "-3";
        } else {
            Log.d("TAG", "进入 insertCard");
            strResult = mBReader.writeScaleCard(option, iccid, imsi, number);
            Log.d("TAG  insertCard", strResult);
        }
        return strResult;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Reports one fixed reader name when the reader opens, otherwise an empty array.
     */
    public String[] listCard() {
        if (openReader(mAddress)) {
            return new String[]{"BTReader_Android"};
        }
        return new String[0];
    }

    /**
     * readerName is not used. Registration is retried only when the reader is not connected; the
     * result is "0" if power-on succeeds, otherwise "-1".
     */
    public String connectCard(String readerName) {
        if (!mBReader.connectStatus() && !openReader(mAddress)) {
            return "-3";
        }
        return mBReader.cardPowerOn() ? "0" : "-1";
    }

    public String transmitAPDU(String readerName, String apduStr) {
        String responseApdu;
        Log.d("transmitAPDU", "apdu:" + apduStr);
        // Spaces are stripped before the hex conversion, so "00 A4 04 00" becomes "00A40400".
        byte[] apdu = HexDump.hexStringToByteArray(apduStr.replaceAll(" ", ""));
        byte[] res = mBReader.transmitCard(apdu);
        if (res != null) {
            Log.d("transmitAPDU", "result:" + HexDump.toHexString(res));
            responseApdu = HexDump.toHexString(res);
        } else {
            Log.d("transmitAPDU", "result:null");
            // A null response from the reader is returned as an empty string.
            responseApdu = "";
        }
        return responseApdu;
    }

    /**
     * Returns "0" whatever cardPowerOff does.
     */
    public String disconnectCard(String readerName) {
        mBReader.cardPowerOff();
        return "0";
    }

    /**
     * Returns "-1" if the reader cannot be opened, otherwise the phone number string from the
     * reader.
     */
    public String queryUsimPhone() {
        if (!openReader(mAddress)) {
            return "-1";
        }
        return mBReader.queryPhoneNumber();
    }

    public void setSpecialAuthSer(String domainName, String ip, int port, String api, String key) {
    }

    public void notUseDRServer() {
        mBReader.enableAutoServer(false);
    }
}
