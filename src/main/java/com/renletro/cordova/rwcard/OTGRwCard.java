/*
 * Wraps an OTG card reader so each operation returns a plain string or boolean. Most reading and
 * writing operations first call openReader to register the reader and report a failure code when
 * that fails. They then call the reader and map its result into string codes or JSON. The reader
 * is built once per instance, using the manager's connection settings when ReaderManagerService
 * provides them and defaults otherwise. transmitAPDU and disconnectCard skip openReader and act on
 * whatever state connectCard left.
 */
package com.renletro.cordova.rwcard;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renletro.icardreader.model.IDReadCardInfo;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReaderManagerService;

import org.json.JSONException;
import org.json.JSONObject;

import sunrise.otg.SRotgCardReader;

public class OTGRwCard {

    private SRotgCardReader sRotgCardReader;
    

    public OTGRwCard(Activity activity) {
        
        // mHandler is passed in here; as a field initializer it is already set when this
        // constructor body runs.
        if (sRotgCardReader==null) {
            ManagerInfo managerInfo = ReaderManagerService.getManager().getManagerInfo();

            if (managerInfo != null) {
                sRotgCardReader = new SRotgCardReader(mHandler, activity, managerInfo.host(),
                        managerInfo.port(),
                        managerInfo.accessAccount(), managerInfo.accessPassword(), managerInfo.key());
            } else {
                sRotgCardReader = new SRotgCardReader(mHandler, activity);
            }
        }
    }


    /**
     * Bound to the main looper, so the reader's messages are handled on the UI thread; every
     * message is ignored.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                default:
                    break;
            }
        }
    };

    public boolean openReader() {// 打开设备
        boolean res = false;
        try {
            // Any exception from registering counts as a failed open.
            res = sRotgCardReader.registerOTGCard();
        } catch (Exception e) {
            res = false;
        }
        
        return res;
    }

    public String readIDCardSync(){
        

        // On failure the caller gets {"result":"-1"} instead of card data.
        if (!openReader()) {
            
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("DEBUG", jsonObject.toString());
            return jsonObject.toString();
        }
        

        IdentityCardZ cardInfo = sRotgCardReader.readCardSync();
        JSONObject jsonObject = new JSONObject();
        
        try {
            // result always carries the reader's code; the other fields are added only for code 0
            // with a photo present.
            jsonObject.put("result", cardInfo.resCode);
            if (cardInfo.resCode == 0 && cardInfo != null && cardInfo.avatar != null) {

            	// replace removes every occurrence of the character, not only a trailing one.
            	int index = cardInfo.ethnicity.indexOf("族");
            	if(index >= 0){
            		cardInfo.ethnicity = cardInfo.ethnicity.replace("族", "");
            	}
            	index = cardInfo.birth.indexOf("月");
            	if(index >= 0){
            		cardInfo.birth = cardInfo.birth.replace("月", "");
            	}
                jsonObject.put("name", cardInfo.name);
                jsonObject.put("sexcode", cardInfo.gender);
                // Gender and ethnicity are each written under two keys with the same value.
                jsonObject.put("sex", cardInfo.gender);
                jsonObject.put("nationcode", cardInfo.ethnicity);
                jsonObject.put("nation", cardInfo.ethnicity);
                jsonObject.put("born", cardInfo.birth);
                jsonObject.put("address", cardInfo.address);
                jsonObject.put("cardno", cardInfo.cardNo);
                jsonObject.put("issuedat", cardInfo.authority);
                
                try {
                    // The period is split on "-", so "A-B" gives effecteddate "A" and expireddate
                    // "B". With no "-", p[1] throws after effecteddate is already set, so
                    // expireddate is left out while the remaining fields are still added.
                    String[] p = cardInfo.period.split("-");
                    jsonObject.put("effecteddate", p[0]);
                    jsonObject.put("expireddate", p[1]);
                
                } catch (Exception e) {
                	e.printStackTrace();
                }
                

                jsonObject.put("picture", Base64.encodeBytes(cardInfo.avatar));
                

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("DEBUG", jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 始终返回true
     * 
     * @return true
     */
    public boolean openID() {

        return true;
    }

    /**
     * 读取imsi号
     * 
     * @return
     */
    public String queryImsi() {

        String resultStr = "";

        if (!openReader()) {// 打开设备
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", "-1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resultStr = "-1";
            return resultStr;
        }
        resultStr = sRotgCardReader.queryImsi();
        
        return resultStr;
    }

    /**
     * 读取USIM卡信息
     * 
     * @return
     */
    public String queryUsimNo() {
        String resultStr = "";
        if (!openReader()) {
            return "-3";// 无设备
        }
        try {
            IDReadCardInfo cardInfo = sRotgCardReader.readCardInfo();
            // CARDTYPE "1" gives the ICCID with ":1" and success gives it with ":0", so ICCID X
            // becomes "X:1" or "X:0"; any other type returns retCode.
            if ("1".equals(cardInfo.CARDTYPE)) {
                resultStr = cardInfo.ICCID + ":1";
            } else if (IDReadCardInfo.RES_CARD_SUCCESS.equals(cardInfo.CARDTYPE)) {
                resultStr = cardInfo.ICCID + ":0";
            } else {
                resultStr = cardInfo.retCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception above leaves "", and a null or empty retCode is also reported as "-1".
        if (resultStr == null || "".equals(resultStr)) {
            resultStr = "-1";// 读取失败
        }
        return resultStr;
    }

    /**
     * 读取卡片序列号
     * 
     * @return
     */
    public String readCardInfo() {
        String resultStr = null;
        if (!openReader()) {
            return "-3";// 无设备
        }
        try {
            IDReadCardInfo cardInfo = sRotgCardReader.readCardInfo();
            // Unlike queryUsimNo, CARDTYPE "1" yields "-2" rather than an ICCID, and success
            // yields the bare ICCID.
            if ("1".equals(cardInfo.CARDTYPE)) {
                resultStr = "-2";
            } else if (IDReadCardInfo.RES_CARD_SUCCESS.equals(cardInfo.CARDTYPE)) {
                resultStr = cardInfo.ICCID;
            } else {
                resultStr = cardInfo.retCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // resultStr starts as null, so an exception above also ends as "-1".
        if (resultStr == null || "".equals(resultStr)) {
            resultStr = "-1";// 读取失败
        }
        return resultStr;
    }

    /**
     * 写卡
     * 
     * @return "-3" 设备为空，否则为写卡结果
     */
    public String insertCard(String option, String iccid, String imsi, String number) {
        String resultStr;
        if (!this.openReader()) {// 打开设备
            resultStr = "-3";// 无设备
            return resultStr;
        } else {
            Log.d("TAG", "进入 insertCard");
            // The reader's result is returned unchanged; only a failed open is mapped to "-3".
            resultStr = sRotgCardReader.writeScaleCard(option, iccid, imsi, number);
            Log.d("TAG  insertCard", resultStr);
            return resultStr;
        }
    }

    /**
     * 返回设备列表
     * 
     * @return
     */
    public String[] listCard() {
        if (!this.openReader()) {// 打开设备
            // An empty array signals no reader; otherwise a single fixed name is listed.
            return new String[0];
        } else {
            return new String[] { "OTGReader_Android" };
        }
    }

    /**
     * 连接卡
     * 
     * @return
     */
    public String connectCard() {
        // The reader is opened only when not already connected, so a connected reader skips
        // registration.
        if (!sRotgCardReader.connectStatus()) {
            if (!this.openReader()) {// 打开设备
                return "-3";// 无设备
            }
        }
        return sRotgCardReader.cardPowerOn() ? "0" : "-1";
    }

    /**
     * 透传apdu指令
     * 
     * @param apdu apdu指令
     * @return 响应APDU
     */
    public String transmitAPDU(String apdu) {
        String responseApdu = "";
        Log.d("transmitAPDU", "apdu:" + apdu);
        // Only spaces are stripped before hex decoding, so "0A 0B" becomes "0A0B" and two bytes
        // are sent; a null response becomes "".
        apdu = apdu.replaceAll(" ", "");
        byte[] responseBytes = sRotgCardReader.transmitCard(HexDump.hexStringToByteArray(apdu));
        if (responseBytes != null) {
            responseApdu = HexDump.toHexString(responseBytes);
            Log.d("transmitAPDU", "result:" + HexDump.toHexString(responseBytes));
        } else {
            Log.d("transmitAPDU", "result:null");
        }
        return responseApdu;
    }

    /**
     * 断开卡连接
     * 
     * @return
     */
    public String disconnectCard() {
        // Always answers "0", whatever powering off does.
        sRotgCardReader.cardPowerOff();
        return "0";
    }

    /**
     * 查询手机号
     * 
     * @return
     */
    public String queryUsimPhone() {
        // A failed open returns "-1" here, unlike the "-3" of queryUsimNo and insertCard.
        if (!openReader()) {// 打开设备
            return "-1";// 读取失败
        }

        return sRotgCardReader.queryPhoneNumber();
    }
}
