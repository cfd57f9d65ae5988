/*
 * Front end for ID card reading and for reader commands over USB, through one shared ArReader.
 * Each command builds a DataPackage, and dealDataPackage sets up the shared USBDeviceApi, connects
 * and sends it, giving back the parsed reply. readCert instead hands the same USB instance to
 * IDCardTool, retries a failed read once, and turns the decoded card into JSON through
 * readIDSuccess. setContext must be called first, since every path passes the stored context to
 * USBDeviceApi.initData.
 */
package com.renletro.integrationterminallibrary.instances;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.renletro.integrationterminallibrary.business.IDCardTool;
import com.renletro.integrationterminallibrary.devices.USBDeviceApi;
import com.renletro.integrationterminallibrary.interfaces.IArReader;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.integrationterminallibrary.utils.protocols.DataPackage;
import com.renletro.nfc.MobileCardOperator;
import com.renletro.util.ByteUtil2;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ArReader implements IArReader{
    private static final String TAG = "ArReader";
    private Context context;
    private IDCardTool idCardTool;
    /**
     * Selects driverReaderIdByLocal over driverReaderId in readCert and turns on JPEG re-encoding
     * of the photo in readIDSuccess. readCertLocal sets it to true, and it stays true afterwards.
     */
    private boolean isSamReader = false;

    private static ArReader arReader = new ArReader();

    public static ArReader getInstance(){
        return arReader;
    }

    public void setSamReader(boolean samReader) {
        isSamReader = samReader;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reads the card held by idCardTool, so readCert must have created idCardTool first. Returns
     * an empty object when there is no card data or no photo.
     */
    private JSONObject readIDSuccess(){
        JSONObject jsonObject = new JSONObject();
        IdentityCardZ cardInfo = idCardTool.getIdentityCardZ();
        if (cardInfo != null && cardInfo.avatar!= null) {
            // Removes every "族" from the nation text and every "月" from the birth text before they
            // are stored.
            if (cardInfo.ethnicity != null && cardInfo.ethnicity.contains("族")) {
                cardInfo.ethnicity = cardInfo.ethnicity.replace("族", "");
            }
            if (cardInfo.birth != null && cardInfo.birth.contains("月")) {
                cardInfo.birth = cardInfo.birth.replace("月", "");
            }
            // Each put has its own try, so a failure on one key does not stop the others.
            try {
                jsonObject.put("result", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("name", cardInfo.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The code and text keys for sex, and likewise for nation, carry the same card
                // value.
                jsonObject.put("sexcode", cardInfo.gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("sex", cardInfo.gender);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("nationcode", cardInfo.ethnicity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("nation", cardInfo.ethnicity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("born", cardInfo.birth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("address", cardInfo.address);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("cardno", cardInfo.cardNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("issuedat", cardInfo.authority);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The period is split on "-", so "aaaa-bbbb" gives effecteddate aaaa and expireddate
            // bbbb.
            String[] date = cardInfo.period.split("-");
            try {
                jsonObject.put("effecteddate", date[0]);
                jsonObject.put("expireddate", date[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String imgStr;
            // In SAM mode the photo bytes are decoded to a Bitmap and re-encoded as JPEG at
            // quality 60 before Base64; otherwise the raw bytes are encoded.
            if(isSamReader){
                byte[] b = cardInfo.avatar;
                Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                byte[] temp = saveJPG_After(bitmap);
                imgStr = Base64.encodeToString(temp, Base64.DEFAULT);
            }else {
                imgStr = Base64.encodeToString(cardInfo.avatar, Base64.DEFAULT);
            }
            // Base64.DEFAULT inserts line breaks; removing them keeps the picture value on one
            // line.
            imgStr = imgStr.replace("\n", "");
            try {
                jsonObject.put("picture", imgStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Sends command 0x11 with one zero data byte. Returns 0 for a reply with status 0, -2 for no
     * reply or a nonzero status, and -1 if an exception is thrown.
     */
    @Override
    public int card_poweron() {
        try {
            DataPackage dataPackage = new DataPackage().cmd((byte) 0x11).datas((byte) 0x00);
            DataPackage resDataPackage = dealDataPackage(dataPackage);
            if (resDataPackage != null && resDataPackage.status() == 0) {
                return 0;
            } else{
                return -2;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike card_poweron, any reply counts as success whatever its status.
     */
    @Override
    public int card_poweroff() {
        try {
            DataPackage dataPackage = new DataPackage().cmd((byte) 0x13).datas((byte) 0x00);
            DataPackage resDataPackage = dealDataPackage(dataPackage);
            if (resDataPackage != null) {
                return 0;
            } else{
                return -2;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets the shared USBDeviceApi to product id 0x26 and vendor id 0x2015 and reconnects on every
     * call. Returns null when connecting fails, including while USB permission is still being
     * requested. Otherwise it returns the transDataPackage result, which may itself be null.
     */
    private DataPackage dealDataPackage(DataPackage dataPackage){
        USBDeviceApi reader = USBDeviceApi.getInstance();
        reader.initData(context, 0x26, 0x2015);
        DataPackage resDataPackage = new DataPackage();
        if (reader.connectDevice()) {
            resDataPackage = reader.transDataPackage(dataPackage);
        } else {
            resDataPackage = null;
        }
        return resDataPackage;
    }

    /**
     * Makes at most two read attempts; if the second also returns a nonzero code, the JSON holds
     * only that code under result. The USB instance gets the same ids as in dealDataPackage.
     */
    @Override
    public String readCert() {
        JSONObject jsonObject = new JSONObject();
        USBDeviceApi idCardReader = USBDeviceApi.getInstance();
        idCardReader.initData(context, 0x26, 0x2015);
        idCardTool = new IDCardTool(idCardReader);
        int code;
        if (isSamReader) {
            code = idCardTool.driverReaderIdByLocal();
        } else {
            code = idCardTool.driverReaderId();
        }
        if (code == 0) {
            jsonObject = readIDSuccess();
        } else {
            //read again
            if (isSamReader) {
                code = idCardTool.driverReaderIdByLocal();
            } else {
                code = idCardTool.driverReaderId();
            }
            if (code == 0) {
                jsonObject = readIDSuccess();
            } else {
                try {
                    jsonObject.put("result", code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // optInt gives 0 when readIDSuccess returned an object without a result key.
        Log.e(TAG, "result = " + jsonObject.optInt("result"));
        return jsonObject.toString();
    }

    @Override
    public String readCertLocal() {
        isSamReader = true;
        return readCert();
    }

    // u盾开锁
    public boolean controlLock() {
        try {
            // 0x0A << 2 is command byte 0x28; the lock call returns true only for a reply with
            // status 0.
            DataPackage dataPackage = new DataPackage().cmd((byte) (0x0A<<2)).datas((byte) 0x00);
            DataPackage resDataPackage = dealDataPackage(dataPackage);
            if (resDataPackage != null && resDataPackage.status() == 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 射频卡回收模块
    public int recycleCard() {
        try {
            // Same return codes as card_poweron, sent with command 0x15.
            DataPackage dataPackage = new DataPackage().cmd((byte) 0x15).datas((byte) 0x00);
            DataPackage resDataPackage = dealDataPackage(dataPackage);
            if (resDataPackage != null && resDataPackage.status() == 0) {
                return 0;
            } else{
                return -2;
            }
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    // returns the response of the last APDU only
    public String transmitAPDU(String [] apdu) {
        DataPackage resDataPackage;
        String result = "";
        try {
            // Every APDU is sent even after an earlier one fails, and each overwrites result, so a
            // failed last APDU yields "" whatever the earlier replies were.
            for (int i=0;i<apdu.length;i++) {
                DataPackage dataPackage = new DataPackage().cmd((byte) 0x12).datas(ByteUtil2.hexToBytes(apdu[i]));
                resDataPackage = dealDataPackage(dataPackage);
                if (resDataPackage != null && resDataPackage.status() == 0
                        && resDataPackage.datas() != null) {
                    result = ByteUtil2.toHexString(resDataPackage.datas(), 0, 0, resDataPackage.datas().length);
                    Log.i(TAG, "res = " + result);
                } else {
                    result = "";
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Sends one hex APDU with command 0x12 and returns the reply data as hex. Returns "" on no
     * reply, a nonzero status, missing data or an exception.
     */
    public String transmitAPDU(String apdu) {
        try {
            DataPackage dataPackage = new DataPackage().cmd((byte) 0x12).datas(ByteUtil2.hexToBytes(apdu));
            DataPackage resDataPackage = dealDataPackage(dataPackage);
            String result;
            if (resDataPackage != null && resDataPackage.status() == 0
                    && resDataPackage.datas() != null) {
                result = ByteUtil2.toHexString(resDataPackage.datas(), 0, 0, resDataPackage.datas().length);
                Log.i(TAG, "res = " + result);
            } else {
                result = "";
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends three APDUs in order and accepts only a last reply of 24 hex characters, which is 12
     * bytes. The first 20 characters of MobileCardOperator.dealCardNum's result are copied as
     * bytes into iccid, which must hold at least 20. Returns -2 on an empty reply, -1 on any other
     * length and 0 on success.
     */
    public int readICCID(byte[] iccid)
    {

        String [] apduStr = {"A0A40000023F00","A0A40000022FE2","A0B000000A"};
        String result = transmitAPDU(apduStr);
        if (result == null || result.equals("")){
            return -2;
        }else {
            if(result.length()==24){
                byte[] iccidBytes = MobileCardOperator.dealCardNum(result).substring(0,20).getBytes();
                System.arraycopy(iccidBytes, 0, iccid, 0, 20);
            }else {
                return -1;
            }
        }
        return 0;
    }

    /*图片转换*/
    public byte[] saveJPG_After(Bitmap bitmap) {
        // Compresses as JPEG at quality 60 and returns null if compress reports failure or throws.
        byte[] img = null;
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean isCompressSucc = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            if (isCompressSucc){
                img = out.toByteArray();
                out.flush();
                out.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  img;
    }
}
