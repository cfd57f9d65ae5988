package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;
import cn.com.ralvivan.sdkupdate.SdkDexManager;

import java.lang.reflect.InvocationTargetException;

/**
 * <p>Read OTG Card API</p>
 */
public final class OTGCardReader implements IOTGCardReader {

    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    private IOTGCardReader impl;


    /**
     * Same reflective setup as the other readers: a failed lookup is reported as
     * IllegalStateException.
     */
    public OTGCardReader(Handler handler, Context context) {
        @SuppressWarnings("rawtypes")
        Class clz = SdkDexManager.getInstance().findImplementation(context,
                IOTGCardReader.class);
        try {
            impl = (IOTGCardReader) clz.getConstructor(Handler.class,
                    Context.class).newInstance(handler, context);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        if (impl == null) {
            throw new IllegalStateException("Could not create " + clz.getName());
        }

        // The context reaches the launcher once impl has been built.
        sdkLauncher.setContext(context);

    }

    /**
     * <p><br></br>To get application path</p>
     *
     * @return String
     */
    @Override
    public final String getApplicationPath() {
        return impl.getApplicationPath();
    }

    /**
     * <p><br></br>To get the card information <br/></p>
     *
     * @return String
     */
    @Override
    public final String getCardInfo() {
        return impl.getCardInfo();
    }

    /**
     * <p><br></br>To get the address of server<br/></br>
     * 获取服务器地址</p>
     *
     * @return
     */
    @Override
    public final String getServerAddress() {
        return impl.getServerAddress();
    }

    /**
     * <p></br>To get server port number <br/>
     * 获取服务器的端口号</p>
     *
     * @return int
     */
    @Override
    public final int getServerPort() {
        return impl.getServerPort();
    }

    /**
     * <p><br></br>The main interface to request the reading of the OTG Card</p>
     */
    @Override
    public final void readCard() {
        impl.readCard();
    }

    @Override
    public final String readCard_Sync() {
        return impl.readCard_Sync();
    }

    /**
     * <p><br></br>To request startup OTG card reader module</p>
     *
     * @return boolean
     */

    @Override
    public final synchronized boolean registerOTGCard() {
        return impl.registerOTGCard();
    }

    /**
     * <p><br></br>
     * To set server address</p>
     *
     * @param address
     */
    @Override
    public final void setServerAddress(String address) {
        impl.setServerAddress(address);
        // The launcher gets the same address, or it would keep using the old server.
        sdkLauncher.setServerAddress(address);
    }

    /**
     * <p><br></br>
     * To set encryption key</p>
     *
     * @param key
     */
    @Override
    public final void setKey(String key) {
        impl.setKey(key);
    }

    /**
     * <p><br></br>
     * To set port number on server</p>
     *
     * @param port
     */
    @Override
    public final void setServerPort(int port) {
        impl.setServerPort(port);
        // Port is mirrored to the launcher in the same way.
        sdkLauncher.setServerPort(port);
    }

}
