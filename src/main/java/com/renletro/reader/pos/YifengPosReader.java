/*
 * Implements IPOSCardReader over a bound remote service reached through IService. init() binds to
 * the service; the IService stub arrives later in Myconn.onServiceConnected and is cleared on
 * disconnect, so reader calls work only while it is set. findIDCard() runs the card open call on
 * an AsyncTask, turns the returned serial bytes into a Tag and passes it to the caller's
 * ReaderCallback. transceive() strips a two-byte length prefix from each reply and appends a zero
 * byte. The contact IC methods report failure or return empty data.
 */
package com.renletro.reader.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.reader.SrLog;
import com.yifengcom.yfpos.service.IService;

public class YifengPosReader implements IPOSCardReader {
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    public IService iService;
    public Myconn myconn;
    /**
     * Holds the return value of bindService, which does not mean the service has connected yet.
     */
    public boolean isBind = false;
    private String TAG = this.getClass().getName().toString();
    private Context context;

    class Myconn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SrLog.logInfo("onServiceConnected:onServiceConnected");
            // Converts the raw binder into the IService proxy that the reader methods call.
            iService = IService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SrLog.logInfo("onServiceDisconnected:onServiceDisconnected");
            iService = null;
            // Clearing myconn here makes a later unBind() do nothing.
            myconn = null;
        }
    }

    public YifengPosReader(Context context) {
        this.context = context;
    }

    public void bind() {
        Intent intent = new Intent();
        intent.setAction("com.yifeng.aidl");
        intent.setPackage("com.yifengcom.yfpos");
        myconn = new Myconn();
        // bindService returns at once; the connection itself is delivered later to Myconn.
        isBind = context.bindService(intent, myconn, Context.BIND_AUTO_CREATE);
        if (isBind) {

            SrLog.logInfo("绑定成功");
        } else {
            SrLog.logInfo("绑定失败");
        }
    }

    public void findCardInAsyncTask(final NfcAdapter.ReaderCallback readerCallback) {
        // Runs the service call on a background thread, and the readerCallback is invoked on that
        // same thread, not the main thread.
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... arg0) {
                try {
                    // 打开射频读卡
                    byte[] cardSn = iService.rfidOpenEx(30000);
                    SrLog.logInfoWithTag(TAG, "findCardInAsyncTask");
                    // A null or empty serial means no card, and the callback is then not called.
                    if (null != cardSn && cardSn.length > 0) {
                        Tag tag = NFCUtil.bytes2Tag(cardSn);
                        readerCallback.onTagDiscovered(tag);
                    }
                } catch (Exception e) {
                    // Exceptions, including those thrown by the callback, are only logged; the
                    // task result is "success" either way.
                    SrLog.logErrorWithTag(TAG, "findCardInAsyncTask: " + e.getMessage());
                }
                return "success";
            }

            @Override
            protected void onPostExecute(String result) {
            }
        }.execute();

    }

    @Override
    public void init() {
        bind();
    }

    @Override
    public boolean findIDCard(NfcAdapter.ReaderCallback callback) {
        findCardInAsyncTask(callback);
        // Returns true as soon as the task is started; the outcome only shows through the
        // callback.
        return true;
    }

    @Override
    public void stopFindIDCard() {
        try {
            // Does nothing if called before the service is connected or after it disconnects;
            // only RemoteException is caught.
            IService service = iService;
            if (service != null) {
                service.rfidCloseEx();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public byte[] transceive(byte[] command) {
        byte[] ret = null;
        try {
            // If this service call throws RemoteException, ret is still null and null is returned.
            byte[] rsp = iService.rfidApduEx(command, 2);
            // 前两字节为小端长度，其后为数据；结果末尾补 0x00
            int length = 0;
            // Example: a reply starting 0x05 0x00 gives length 5, so ret is 6 bytes holding
            // rsp[2..6] followed by 0x00.
            length = (rsp[1] & 0xFF) * 256 + (rsp[0] & 0xFF);
            ret = new byte[length + 1];
            System.arraycopy(rsp, 2, ret, 0, length);
            ret[length] = 0;

            return ret;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public boolean findICCard() {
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

    public void unBind() {
        // Unbinds only if a connection object exists; isBind and myconn are reset only when
        // unbindService does not throw.
        if (myconn != null) {
            try {
                context.unbindService(myconn);
                SrLog.logInfo("解除绑定");
                isBind = false;
                myconn = null;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }
}
