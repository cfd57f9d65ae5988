/*
 * Stand-in for the lansatec bank-card recogniser's native bridge (cn.lansatec.jni.NativeBankCard),
 * which can't be had here. Its licence can't be checked here, so it is refused: initBankCard makes no
 * recogniser (0), and recognising without one answers the failure code -1.
 */
package cn.lansatec.jni;

import java.util.HashMap;

public class NativeBankCard {
    public long initBankCard(String modelDir, String licence) {
        return 0;
    }

    public void unInitBankCard(long handle) {
    }

    public String getBankCardVersion() {
        return "stand-in";
    }

    public HashMap<String, Object> recogBankCard(long handle, byte[] jpeg, int width, int height, int colorType) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("card_recog_ret", -1);
        return result;
    }
}
