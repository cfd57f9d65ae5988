/*
 * Keeps one shared instance that drives a NativeBankCard recognizer. createBankCardRecog
 * initializes the native side and stores its handle in mHandleRecog, doBankCardRecog recognizes an
 * image with that handle and copies the fields into a BankCardInfo, and destroyBankCardRecog
 * releases it. Both static fields are filled only by getInstance, so it must run before any other
 * call, including the static version query.
 */
package cn.lansatec.jni;

import android.content.Context;
import android.util.Log;

import cn.lansatec.Utils;

import java.util.HashMap;

public class BankCardRecog extends BankCardOCR {
    private static volatile BankCardRecog bankCardRecog = null;
    private static volatile NativeBankCard nativeBankCard = null;
    long mHandleRecog = 0;

    /**
     * Double-checked locking on volatile fields creates each object at most once; the second check
     * inside the lock stops two threads from both constructing one.
     */
    public static BankCardRecog getInstance() {
        if (BankCardRecog.bankCardRecog == null) {
            synchronized (BankCardRecog.class) {
                if (BankCardRecog.bankCardRecog == null) {
                    BankCardRecog.bankCardRecog = new BankCardRecog();
                }
            }
        }
        if (BankCardRecog.nativeBankCard == null) {
            synchronized (BankCardRecog.class) {
                if (BankCardRecog.nativeBankCard == null) {
                    BankCardRecog.nativeBankCard = new NativeBankCard();
                }
            }
        }
        return BankCardRecog.bankCardRecog;
    }

    public long createBankCardRecog(Context context, String bankcardModleDir, String pLicence) {

        mHandleRecog = BankCardRecog.nativeBankCard.initBankCard(bankcardModleDir, pLicence);

        return createCardHandle(context, pLicence);
    }

    /**
     * Resetting mHandleRecog to 0 makes a repeated call skip the native release, while
     * destroyCardHandle still runs with the given handle each time.
     */
    public int destroyBankCardRecog(int handle) {
        if (0 != mHandleRecog) {
            BankCardRecog.nativeBankCard.unInitBankCard(mHandleRecog);
            mHandleRecog = 0;
        }
        return destroyCardHandle(handle);
    }

    public static String getCardRecogVersion() {
        return BankCardRecog.nativeBankCard.getBankCardVersion();
    }

    public int doBankCardRecog(int handle, int imgflag, byte[] in_jpeg, int width, int height, int colorType,
                               BankCardInfo cardInfo) {
        HashMap<String, Object> mapInfo = BankCardRecog.nativeBankCard.recogBankCard(mHandleRecog, in_jpeg, width,
                height, colorType);

        int card_recog_ret = Utils.getIntVal(mapInfo.get("card_recog_ret"), -1);
        // Zero means success. Any other code, such as the -1 fallback given to getIntVal, is
        // returned as is, and cardInfo is left untouched.
        if (0 != card_recog_ret) {
            Log.e("doWork", "失败：银行卡信息识别");
            return card_recog_ret;
        } else {
            String bankname = (String) mapInfo.get("bank_name");
            String cardname = (String) mapInfo.get("card_name");
            String cardtype = (String) mapInfo.get("card_type");
            String cardnum = (String) mapInfo.get("card_num");

            // A null cardInfo is allowed; the fields are then read but dropped.
            if (cardInfo != null) {
                cardInfo.bankName = bankname;
                cardInfo.cardName = cardname;
                cardInfo.cardNum = cardnum;
                cardInfo.cardType = cardtype;
            }
        }
        return card_recog_ret;
    }
}
