/*
 * Adds USB OTG to SRCardReader: registerOTGCard opens the SR link on the USB port, and each
 * ID-card read registers the SDK's OTGCardReader and reads through it.
 */
package sunrise.otg;

import android.content.Context;
import android.os.Handler;

import com.renletro.reader.ManagerInfo;

import cn.com.ralvivan.mediator.OTGCardReader;
import sunrise.SRCardReader;
import sunrise.SRReaderDevice;

/**
 * The SR card reader over USB OTG. The ID card is read by the SDK's OTG ID-card reader, pointed at
 * the decode server of the settings.
 */
public class SRotgCardReader extends SRCardReader {
    private final Handler handler;
    private final Context context;
    private OTGCardReader idCardReader;

    public SRotgCardReader(Handler handler, Context context) {
        this(handler, context, new ManagerInfo());
    }

    public SRotgCardReader(Handler handler, Context context, String host, int port, String account,
                           String password, String key) {
        // Builds the decode-server settings from the arguments; the two-argument constructor
        // starts from a default ManagerInfo.
        this(handler, context, new ManagerInfo().host(host).port(port).accessAccount(account)
                .accessPassword(password).key(key));
    }

    private SRotgCardReader(Handler handler, Context context, ManagerInfo managerInfo) {
        super(managerInfo, new SRReaderDevice());
        this.handler = handler;
        this.context = context;
    }

    /** Opens the link to the reader on the USB port. */
    public boolean registerOTGCard() {
        // The link's open answers 0 on success.
        return reader.open() == 0;
    }

    @Override
    protected String readIdCardJson() {
        if (idCardReader == null) {
            idCardReader = new OTGCardReader(handler, context);
        }
        idCardReader.setServerAddress(managerInfo.host());
        idCardReader.setServerPort(managerInfo.port());
        idCardReader.setKey(managerInfo.key());
        // The SDK reader is registered on every read and never unregistered here; a failed
        // registration answers "-1", which readCardSync turns into resCode -1.
        return idCardReader.registerOTGCard() ? idCardReader.readCard_Sync() : "-1";
    }
}
