/*
 * Adapts a card SDK to IPOSCardReader for contactless ID cards, gated by a time check. init()
 * starts a thread that reads the server time from an HTTPS response and sets isAuthOK only when
 * that time is not past maxTime. findIDCard() starts a card search only once that flag is true,
 * and passes any discovered Tag to the caller's ReaderCallback. transceive() sends commands
 * through the nFcB field and pads each reply with a trailing zero byte. The contact IC card
 * methods report failure or return empty data.
 */
package com.renletro.reader.pos;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.newpostech.sdk.nfc.CardManager;
import com.newpostech.sdk.nfc.NFcB;
import com.renletro.reader.SrLog;

import java.net.URL;
import java.net.URLConnection;

public class HuazhirongPosReader implements IPOSCardReader {
    static final String TAG = "HuazhirongPosReader";
    /**
     * Stored by findIDCard and called from the search callback when a tag arrives; each call to
     * findIDCard replaces it.
     */
    NfcAdapter.ReaderCallback readerCallback;
    NFcB nFcB;
    /**
     * Written only by getNetTime(). It stays false until the background check succeeds, and any
     * exception during that check sets it back to false.
     */
    private boolean isAuthOK = false;

    /**
     * 授权到期时间戳（秒）
     */
    static final long maxTime = 1568649600;
    private Context mContext;

    public HuazhirongPosReader(Context context) {
        this.mContext = context;
    }

    @Override
    public void init() {
        // Runs the time check off the calling thread, since Android forbids network access on the
        // main thread. init() therefore returns before isAuthOK is known.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getNetTime();
            }
        }).start();
    }

    /**
     * 获取到服务器最新时间
     */
    final void getNetTime() {
        try {
            URL baiseNetUrl = new URL("https://www.baidu.com");
            URLConnection conn = baiseNetUrl.openConnection();
            conn.connect();
            // getDate() gives the response's Date header in milliseconds. Dividing by 1000 puts it
            // in seconds, like maxTime, so a server time one second past maxTime clears the flag.
            long ld = conn.getDate() / 1000;
            SrLog.logInfoWithTag(TAG, ld + "");
            if (ld > maxTime) {
                isAuthOK = false;
                SrLog.logErrorWithTag(TAG, "授权已过期，请替换新的SDK");
            } else {
                isAuthOK = true;
            }
        } catch (Exception e) {
            isAuthOK = false;
            e.printStackTrace();
        }
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        // Stays false, with no search started, while isAuthOK is false, so calling right after
        // init() can fail while the check is still running. true means the search was started, not
        // that a card was found.
        boolean ret = false;
        try {
            if (isAuthOK) {
                readerCallback = callback;
                CardManager.getInstance().searchCard(mContext, 60000, new CallBack() {
                    @Override
                    public void onSuccess(IntentParams intentParams) {
                        Tag tag = intentParams.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        if (null != tag) {
                            try {
                                readerCallback.onTagDiscovered(tag);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {

                    }
                });
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void stopFindIDCard() {

        // Releases the CardManager singleton that findIDCard searches with.
        CardManager.getInstance().release();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public byte[] transceive(byte[] command) {

        byte[] ret = null;
        // For example, a 3-byte reply becomes a 4-byte array ending in 0x00; a null reply gives
        // null.
        byte[] rsp = nFcB.transceive(command);
        if (rsp != null) {
            // 响应末尾补一个 0x00
            ret = new byte[rsp.length + 1];
            System.arraycopy(rsp, 0, ret, 0, rsp.length);
            ret[rsp.length] = 0;

        }
        return ret;
    }

    @Override
    public boolean findICCard() {
        // No contact IC support: this and the IC methods below report failure or return empty
        // data.
        return false;
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public byte[] icCardTransmitApdu(byte[] cmd) {
        return new byte[0];
    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public void icCardPowerOff() {

    }
}
