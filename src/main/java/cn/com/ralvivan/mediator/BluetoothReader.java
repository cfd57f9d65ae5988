/*
 * Forwards every IBluetoothReader call to an implementation class that SdkDexManager finds and
 * that the constructor builds by reflection. The constructor either leaves impl set or throws, so
 * later calls use impl without checks. The server address and port setters also pass each value to
 * a launcher owned by this object, which gets the context at the end of construction.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;
import cn.com.ralvivan.sdkupdate.SdkDexManager;

import java.lang.reflect.InvocationTargetException;

public class BluetoothReader implements IBluetoothReader {

    /**
     * Receives the context and every server address and port set here; the getters below read from
     * impl, not from this launcher.
     */
    private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

    private IBluetoothReader impl;


    public BluetoothReader(Handler handler, Context context) {
        @SuppressWarnings("rawtypes")
        Class clz = SdkDexManager.getInstance().findImplementation(context,
                IBluetoothReader.class);
        // Reflection errors are printed and then reported as IllegalStateException from the
        // constructor; a null clz throws straight out of the constructor.
        try {
            // The class that is found needs a public (Handler, Context) constructor. If it does
            // not implement IBluetoothReader, the cast throws ClassCastException, which none of
            // these catches handles.
            impl = (IBluetoothReader) clz.getConstructor(Handler.class,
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

        // The launcher is given the context once impl has been built.
        sdkLauncher.setContext(context);

    }

    @Override
    public String getApplicationPath() {
        return impl.getApplicationPath();
    }

    @Override
    public String getCardInfo() {
        return impl.getCardInfo();
    }

    @Override
    public String getServerAddress() {
        return impl.getServerAddress();
    }

    @Override
    public int getServerPort() {
        return impl.getServerPort();
    }

    @Override
    public boolean isConnected() {
        return impl.isConnected();
    }

    @Override
    public void readCard() {
        impl.readCard();
    }

    @Override
    public String readCard_Sync() {
        return impl.readCard_Sync();
    }

    @Override
    public boolean registerBlueCard(String address) {
        return impl.registerBlueCard(address);
    }

    @Override
    public void setKey(String key) {
        impl.setKey(key);
    }

    @Override
    public void setServerAddress(String serverAddress) {
        impl.setServerAddress(serverAddress);
        // impl is updated first, so if it throws, the launcher keeps its old address.
        sdkLauncher.setServerAddress(serverAddress);

    }

    @Override
    public void setServerPort(int serverPort) {
        impl.setServerPort(serverPort);
        // Same order as the address setter: impl first, then the launcher.
        sdkLauncher.setServerPort(serverPort);
    }

    @Override
    public boolean unRegisterBlueCard() {
        return impl.unRegisterBlueCard();
    }

}
