/*
 * Forwards INFCardReader calls to an implementation class that SdkDexManager finds and the
 * constructor builds by reflection; the constructor throws unless impl ends up set. The address
 * and port setters also update a launcher owned by this object. isNFC is the one method that does
 * not use impl. It looks the class up again and tries that class's isNFC by reflection, then falls
 * back to checking the intent action against NfcAdapter's discovery actions.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;
import cn.com.ralvivan.sdkupdate.SdkDexManager;

import java.lang.reflect.InvocationTargetException;

/**
 * <p>NFC卡数据读取的Java代理类</p>
 *
 */
public class NFCardReader implements INFCardReader {

    /**
     * Given the context after impl is built, and each later server address and port; the getters
     * still answer from impl.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    private INFCardReader impl;

    /**
     * 启动状态
     **/
    public enum READER_STATUS {
        READ_START, READ_SUCCESS, READ_FAILED;
    }


    /**
     * Builds impl by reflection through a (Handler, Context) constructor; any reflection error is
     * printed and then reported as IllegalStateException.
     */
    public NFCardReader(Handler handler, Context context) {
        @SuppressWarnings("rawtypes")
        Class clz = SdkDexManager.getInstance().findImplementation(context,
                INFCardReader.class);
        try {
            // A ClassCastException from this cast is not among the caught exceptions and leaves
            // the constructor directly.
            impl = (INFCardReader) clz.getConstructor(Handler.class,
                    Context.class).newInstance(handler, context);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (impl == null) {
            throw new IllegalStateException("Could not create " + clz.getName());
        }

        sdkLauncher.setContext(context);
    }

    /**
     * 关闭系统检测NFC卡功能
     *
     */
    @Override
    public void DisableSystemNFCMessage() {
        impl.DisableSystemNFCMessage();

    }

    /**
     * 启动系统检测NFC卡功能
     *
     */
    @Override
    public boolean EnableSystemNFCMessage() {
        return impl.EnableSystemNFCMessage();
    }

    /**
     * 获取应用程序路径
     *
     * @return 路径
     */
    @Override
    public String getApplicationPath() {
        return impl.getApplicationPath();
    }

    /**
     * 获取卡信息
     *
     * @return 卡信息
     */
    @Override
    public String getCardInfo() {
        return impl.getCardInfo();
    }

    /**
     * 获取服务器地址
     *
     */
    @Override
    public String getServerAddress() {
        return impl.getServerAddress();
    }

    /**
     * 获取服务器的端口号
     *
     */
    @Override
    public int getServerPort() {
        return impl.getServerPort();
    }

    /**
     * 判定通过Intent传入的数据是否为NFC卡
     *
     */
    @Override
    public boolean isNFC(Intent intent) {
        // 优先判定是否有实现的API
        @SuppressWarnings("rawtypes")
        Class clz = SdkDexManager.getInstance().findImplementation(
                null, INFCardReader.class);
        // This lookup passes a null context; when it returns null, the reflective step is skipped.
        if (clz != null) {
            try {
                // The Class object is passed as the receiver, which Method.invoke ignores for a
                // static method. Any caught reflection error is printed, and control falls through
                // to the action check.
                return ((Boolean) clz.getMethod("isNFC", Intent.class).invoke(
                        clz, intent)).booleanValue();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // A null intent throws NullPointerException here. A null action matches none of the three
        // constants and yields false; for example, ACTION_TECH_DISCOVERED gives true and
        // ACTION_MAIN gives false.
        String action = intent.getAction();
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
    }

    @Override
    public void readCardWithIntent(Intent intent) {
        impl.readCardWithIntent(intent);

    }

    @Override
    public String readCardWithIntent_Sync(Intent intent) {
        return impl.readCardWithIntent_Sync(intent);
    }

    /**
     * Set up the key
     */
    @Override
    public void setKey(String key) {
        impl.setKey(key);
    }

    /**
     * 设置服务器地址
     */
    @Override
    public void setServerAddress(String address) {
        impl.setServerAddress(address);
        // impl is set before the launcher, so an exception from impl leaves the launcher
        // unchanged; the port setter follows the same order.
        sdkLauncher.setServerAddress(address);
    }

    /**
     * 设置服务器的端口号
     */
    @Override
    public void setServerPort(int port) {
        impl.setServerPort(port);
        sdkLauncher.setServerPort(port);
    }

}
