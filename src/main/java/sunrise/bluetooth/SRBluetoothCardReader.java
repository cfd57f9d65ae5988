/*
 * Adds Bluetooth to SRCardReader: registerBlueCard opens the SR link at an address and remembers
 * it, and each ID-card read opens the SDK's BluetoothReader at that same address for just that
 * read.
 */
package sunrise.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.renletro.reader.ManagerInfo;

import cn.com.ralvivan.mediator.BluetoothReader;
import sunrise.SRCardReader;
import sunrise.SRReaderDevice;

/**
 * The SR card reader over Bluetooth, at the address that registerBlueCard opens. The ID card is
 * read by the SDK's Bluetooth ID-card reader, pointed at the decode server of the settings.
 */
public class SRBluetoothCardReader extends SRCardReader {
    private final Handler handler;
    private final Context context;
    private String address;
    private BluetoothReader idCardReader;

    public SRBluetoothCardReader(Handler handler, Context context) {
        this(handler, context, new ManagerInfo());
    }

    public SRBluetoothCardReader(Handler handler, Context context, String host, int port, String account,
                                 String password, String key) {
        // Builds the decode-server settings from the arguments; the two-argument constructor
        // starts from a default ManagerInfo.
        this(handler, context, new ManagerInfo().host(host).port(port).accessAccount(account)
                .accessPassword(password).key(key));
    }

    private SRBluetoothCardReader(Handler handler, Context context, ManagerInfo managerInfo) {
        super(managerInfo, new SRReaderDevice());
        this.handler = handler;
        this.context = context;
    }

    /** Opens the link to the reader at this Bluetooth address. */
    public boolean registerBlueCard(String address) {
        this.address = address;
        // The link's open answers 0 on success.
        return reader.open(address) == 0;
    }

    /** Whether the decode servers may be chosen automatically, as the settings hold it. */
    public void enableAutoServer(boolean enable) {
        managerInfo.setIsAutoDServer(enable);
    }

    @Override
    protected String readIdCardJson() {
        if (idCardReader == null) {
            idCardReader = new BluetoothReader(handler, context);
        }
        // Server settings are copied in on every read, so changes to managerInfo apply from the
        // next read.
        idCardReader.setServerAddress(managerInfo.host());
        idCardReader.setServerPort(managerInfo.port());
        idCardReader.setKey(managerInfo.key());
        try {
            return idCardReader.registerBlueCard(address) ? idCardReader.readCard_Sync() : "-1";
        } finally {
            idCardReader.unRegisterBlueCard();
        }
    }
}
