/*
 * Wraps an asynchronous, listener-based reader SDK into blocking calls for contact (ICC1 slot) and
 * contactless (RF slot) cards. init() must run first to create the SPP communication.
 * connectReader() must then succeed so that icCardHandler, which every power and APDU method uses,
 * is set. Each blocking call registers a listener, waits on a private lock for a bounded time, and
 * returns the code the listener stored, or -1 if nothing arrives in time. findIDCard() searches
 * for an RF card and then powers it on; transceive() and icCardTransmitApdu() convert the bytes to
 * hex, exchange the APDU, and convert the hex reply back.
 */
package com.renletro.reader.pos;

import android.content.Context;

import com.renletro.card.ApduFailReason;
import com.renletro.card.ApduListener;
import com.renletro.card.ApduResponse;
import com.renletro.card.CardReadConfig;
import com.renletro.card.CardWaitMode;
import com.renletro.card.TrackEncryptMode;
import com.renletro.card.PowerOnFailReason;
import com.renletro.card.PowerOnListener;
import com.renletro.card.PowerOnResult;
import com.renletro.communication.DeviceCommunication;
import com.renletro.communication.DeviceConnectListener;
import com.renletro.connect.ConnectType;
import com.renletro.icc.CardType;
import com.renletro.icc.IccCommands;
import com.renletro.icc.IccSlot;
import com.renletro.manager.CommunicationManager;
import com.renletro.reader.SrLog;
import com.renletro.search.SearchCardListener;
import com.renletro.search.SearchCardResult;
import com.renletro.search.SearchFailReason;
import com.renletro.util.ByteUtil2;

/**
 * 读卡器接口封装：连接设备、寻卡、上下电及 APDU 收发
 */
public class SrXGDApi {
    private static final String TAG = "SrXGDApi";
    private Context context;
    /**
     * Set by the connect listener. When true, connectReader returns 0 at once without
     * reconnecting; a disconnect or update notice clears it.
     */
    boolean connectReaderStatus = false;
    DeviceCommunication communication;
    /**
     * Obtained from communication only in onDeviceConnected, so it is null until then; power and
     * APDU calls need a successful connectReader first.
     */
    IccCommands icCardHandler;

    public SrXGDApi(Context context) {
        this.context = context;
    }

    public void init() {
        // Must run before connectReader, which dereferences communication.
        communication = CommunicationManager.getCommunication();
        communication.init(ConnectType.SPP, context);

    }

    /**
     * 连接设备
     *
     * @param spppath SPP 连接地址
     * @return 连接错误码, 表明是否连接成功, 0=成功, -1=未响应, -3=连接断开, -4=设备需要升级, -99=异常
     */
    public int connectReader(String spppath) {
        final Object lock = new Object();
        // A one-element array lets the anonymous listener write the result, since it can only
        // capture effectively final locals. -1 is kept if no callback arrives before the wait
        // ends.
        final int[] connectRes = {-1};
        if (connectReaderStatus) {
            // 如果已经连接上了，则不再连接
            connectRes[0] = 0;
            return connectRes[0];
        }
        try {
            communication.connect(spppath, new DeviceConnectListener() {

                @Override
                public void onDeviceConnected() {
                    SrLog.logInfoWithTag(TAG, "connected reader");
                    icCardHandler = communication.getIcCardHandler();
                    connectRes[0] = 0;
                    connectReaderStatus = true;
                    // notify() must be called while holding the lock's monitor, or Java throws
                    // IllegalMonitorStateException. Every listener in this class uses the same
                    // pattern.
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onDeviceDisConnected() {
                    connectRes[0] = -3;
                    connectReaderStatus = false;
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onNeedUpdate() {
                    connectRes[0] = -4;
                    connectReaderStatus = false;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                // Blocks the caller for up to 3000 ms, and a callback wakes it early. After a
                // timeout the method returns -1, but a late onDeviceConnected still sets
                // icCardHandler and the status flag because the listener stays registered.
                lock.wait(3 * 1000);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures thrown by connect() itself and an interrupt during the wait.
            connectRes[0] = -99; // 自定义异常码
        }

        return connectRes[0];
    }


    /**
     * 连接IC卡，使IC卡进入可操作状态
     * 在进行发送IC卡APDU操作前，必须要先寻IC卡
     *
     * @return 成功返回 0
     */
    private int connectICCard() {
        final Object lock = new Object();
        // Result codes: 0 card found, -2 search failed, -1 no answer within the 2500 ms wait, -3
        // wait interrupted, -99 the search call threw.
        final int[] connectRes = {-1};
        try {
            communication.getCardSearcher().searchCard(new CardReadConfig(CardWaitMode.WAIT_IC_CARD, 2, null), new SearchCardListener() {
                @Override
                public void onSearchFail(SearchFailReason type) {
                    connectRes[0] = -2;
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onSearchResult(SearchCardResult result) {
                    connectRes[0] = 0;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait(2500);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    connectRes[0] = -3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            connectRes[0] = -99;
        }
        return connectRes[0];
    }



    /**
     * 连接RF卡，使RF卡进入可操作状态
     * 在进行发送RF卡APDU操作前，必须要先寻RF卡
     *
     * @return 成功返回 0
     */
    private int connectRFCard() {

        final Object lock = new Object();
        // Same codes as connectICCard, but the RF search waits up to 10500 ms for a listener
        // answer.
        final int[] connectRes = {-1};
        try {
            communication.getCardSearcher().searchCard(
                    new CardReadConfig(CardWaitMode.WAIT_RF_CARD, 10, TrackEncryptMode.STANDARD_UNIONPAY_ALGORITH),
                    new SearchCardListener() {
                        @Override
                        public void onSearchFail(SearchFailReason type) {
                            connectRes[0] = -2;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }

                        @Override
                        public void onSearchResult(SearchCardResult result) {
                            connectRes[0] = 0;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
            synchronized (lock) {
                try {
                    lock.wait(10500);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    connectRes[0] = -3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            connectRes[0] = -99;
        }
        return connectRes[0];
    }

    /**
     * 给IC卡发送原始指令
     *
     * @param hexAPDU 原始指令，转换为Hex字符串格式
     * @return 返回IC卡返回的原始数据的16进制字符串
     */
    private String iCCardApdu(String hexAPDU) {
        final Object lock = new Object();
        // Holds a hex string on success, or an error code string: "-1" timeout, "-2" send failure,
        // "-3" interrupted, "-99" the call threw. Callers tell these apart by length.
        final String[] apduRes = {"-1"};
        byte[] apduByte = ByteUtil2.hexToBytes(hexAPDU);

        try {
            // Uses the handler set on connection; the wait below allows 2300 ms for the reply.
            icCardHandler.exchangeApdu(IccSlot.ICC1, apduByte, apduByte.length, new ApduListener() {
                @Override
                public void onSendApduFail(ApduFailReason reason) {
                    SrLog.logErrorWithTag(TAG, "SendApduFailEnum: " + reason.toString());
                    apduRes[0] = "-2";
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onSendApduSuccess(ApduResponse apduResponseEntity) {
                    byte[] res = apduResponseEntity.getData();
                    apduRes[0] = ByteUtil2.bytesToHex(res, 0, 0, res.length);
                    SrLog.logDebugWithTag(TAG, "onSendApduSuccess:" + apduRes[0]);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait(2300);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    apduRes[0] = "-3";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            apduRes[0] = "-99";
        }
        return apduRes[0];
    }

    /**
     * 对IC卡激活复位
     *
     * @return 0 成功， 其他失败
     */
    private int iCCardPowerOn() {
        final Object lock = new Object();
        // 0 on success, -2 when the listener reports failure, -1 if neither listener method
        // answers within 1500 ms, -3 interrupted, -99 the call threw.
        final int[] powerOnRes = {-1};
        try {
            icCardHandler.powerOn(IccSlot.ICC1, CardType.CPU, new PowerOnListener() {
                @Override
                public void onPowerOnSuccess(PowerOnResult icPowerOnEntity) {
                    powerOnRes[0] = 0;
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onPowerOnFail(PowerOnFailReason reason) {
                    SrLog.logErrorWithTag(TAG, reason.toString());
                    powerOnRes[0] = -2;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait(1500);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    powerOnRes[0] = -3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            powerOnRes[0] = -99;
        }
        return powerOnRes[0];
    }

    /**
     * 对IC卡下电断开
     */
    private void iCCardPowerOff() {
        // Powers off the contact slot without waiting for any result.
        icCardHandler.powerOff(IccSlot.ICC1);
    }

    /**
     * 设备释放连接
     */
    private void release() {
        communication.release();
    }

    /**
     * 给RF卡发送原始指令
     *
     * @param hexAPDU 原始指令，转换为Hex字符串格式
     * @return 返回RF卡响应数据末尾补0x00后的16进制字符串
     */
    private String rFCardApdu(String hexAPDU) {
        final Object lock = new Object();
        final String[] apduRes = {"-1"};
        SrLog.logDebugWithTag(TAG, "rFCardApdu apdu:" + hexAPDU);
        byte[] apduByte = ByteUtil2.hexToBytes(hexAPDU);

        try {
            // Same blocking exchange as iCCardApdu, but on the RF slot, and the success path pads
            // the reply.
            icCardHandler.exchangeApdu(IccSlot.RF, apduByte, apduByte.length, new ApduListener() {
                @Override
                public void onSendApduFail(ApduFailReason reason) {
                    SrLog.logErrorWithTag(TAG, "sendApduIdentityCard SendApduFailEnum: " + reason.toString());
                    apduRes[0] = "-2";
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onSendApduSuccess(ApduResponse apduResponseEntity) {
                    byte[] res = apduResponseEntity.getData();
                    // Appends one 0x00 after the card data: a 2-byte reply becomes 3 bytes ending
                    // in 0x00 before hex conversion.
                    byte[] data = new byte[res.length + 1];
                    System.arraycopy(res, 0, data, 0, res.length);
                    data[res.length] = 0x00;
                    apduRes[0] = ByteUtil2.bytesToHex(data, 0, 0, data.length);
                    SrLog.logDebugWithTag(TAG, "onSendApduSuccess:" + apduRes[0]);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait(2300);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    apduRes[0] = "-3";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            apduRes[0] = "-99";
        }
        return apduRes[0];
    }

    /**
     * 对RF卡激活复位
     *
     * @return 0 成功， -2 卡操作错误， 其他失败
     */
    private int rFCardPowerOn() {
        final Object lock = new Object();
        // Same result codes as iCCardPowerOn, with a 2000 ms wait on the RF slot.
        final int[] powerOnRes = {-1};
        try {
            icCardHandler.powerOn(IccSlot.RF, CardType.CPU, new PowerOnListener() {
                @Override
                public void onPowerOnSuccess(PowerOnResult icPowerOnEntity) {
                    SrLog.logInfoWithTag(TAG, "rFCardPowerOn success");
                    powerOnRes[0] = 0;
                    synchronized (lock) {
                        lock.notify();
                    }
                }

                @Override
                public void onPowerOnFail(PowerOnFailReason reason) {
                    SrLog.logErrorWithTag(TAG, reason.toString());
                    powerOnRes[0] = -2;
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                try {
                    lock.wait(2000);
                } catch (Exception e) {
                    //等待被中断
                    lock.notify();
                    powerOnRes[0] = -3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            powerOnRes[0] = -99;
        }
        return powerOnRes[0];
    }

    /**
     * 对RF卡下电断开
     */
    private void rFCardPowerOff() {
        icCardHandler.powerOff(IccSlot.RF);
    }

    public boolean findICCard() {
        // true only when the contact search reports a card within its wait; the card is not
        // powered on here, which is left to icCardPowerOn.
        return connectICCard() == 0;
    }

    public byte[] icCardTransmitApdu(byte[] cmd) {
        String hexAPDU = ByteUtil2.bytesToHex(cmd, 0, 0, cmd.length);
        String rspStr = iCCardApdu(hexAPDU);
        // The error codes are at most three characters ("-99"), so requiring four characters
        // rejects them, while a reply of two or more bytes passes. Otherwise null is returned.
        if (rspStr.length() >= 4) {
            return ByteUtil2.hexToBytes(rspStr);
        }
        return null;
    }

    public boolean icCardPowerOn() {
        return iCCardPowerOn() == 0;
    }

    public void icCardPowerOff() {

    }


    public boolean findIDCard() {
        // Searches for an RF card and only then activates it; a failed search skips power-on and
        // returns false.
        boolean bRet = connectRFCard() == 0;


        SrLog.logErrorWithTag(TAG, "connectRFCard:" + bRet);
        if (bRet) {
            bRet = (rFCardPowerOn() == 0);

            SrLog.logErrorWithTag(TAG, "rFCardPowerOn:" + bRet);
        }

        return bRet;
    }

    public boolean isConnected() {
        // Reports connected without checking communication or the flag.
        return true;
    }

    public byte[] transceive(byte[] command) {
        String hexAPDU = ByteUtil2.bytesToHex(command, 0, 0, command.length);
        String rspStr = rFCardApdu(hexAPDU);
        // The padded reply always has at least one byte more than the card sent, so a 1-byte card
        // reply gives 2 bytes and four hex characters and passes. An empty card reply gives only
        // the pad byte and returns null.
        if (rspStr.length() >= 4) {
            return ByteUtil2.hexToBytes(rspStr);
        }
        return null;
    }
}
