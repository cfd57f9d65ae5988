/*
 * Binds the POS service in Robolectric as a client would: bindStandInServices runs first, the bind
 * goes by action and package, the main looper is drained so the callback hands over the binder,
 * and Stub.asInterface wraps it for SIM APDU calls. The second test round-trips two parcelables.
 */
package com.renletro.serviceprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.renletro.cardreader.CpuCardProvider;
import com.renletro.emv.CardType;
import com.renletro.emv.EmvConfig;
import com.renletro.emv.EmvKernelType;
import com.renletro.esaleb.coop.guijianbao_pos.PageBridge;
import com.renletro.pinpad.PinPadKeyParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POS service's providers as a client binds and calls them, and the parcels they carry. */
@RunWith(RobolectricTestRunner.class)
public class ServiceProviderTest {

    /** Binds the POS service as ShidaPosReader does and reads the SIM's ICCID through the proxies. */
    @Test
    public void cardCallsTravelThroughTheProxiesToTheService() throws Exception {
        // Comes before bindService so that whatever it sets up is in place when the intent is
        // resolved.
        PageBridge.bindStandInServices();
        // A one-element array lets the anonymous connection hand the binder out, since a captured
        // local must be effectively final.
        final IBinder[] bound = new IBinder[1];
        Intent intent = new Intent().setAction("com.start.smartpos.AIDL_SERVICE").setPackage("com.start.smartpos");
        assertTrue(RuntimeEnvironment.getApplication().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // Robolectric runs onServiceConnected from the main looper, so bound[0] is filled only
        // once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        ServiceProvider provider = Stub.asInterface(bound[0]);
        assertTrue(provider instanceof Proxy);
        CpuCardProvider card = provider.getCpuCardProvider();
        assertTrue(card.isCardPresent());
        // Selecting 3F00 and then 2FE2 each answers 9F16: status 9F with 0x16 (22) bytes of
        // response waiting.
        assertArrayEquals(bytes("9F16"), card.transceive(bytes("A0A40000023F00")));
        assertArrayEquals(bytes("9F16"), card.transceive(bytes("A0A40000022FE2")));
        // A 10-byte READ BINARY gives the ICCID's ten bytes, nibble-swapped as a SIM stores them,
        // then 9000.
        assertArrayEquals(bytes("986800000000000000109000"), card.transceive(bytes("A0B000000A")));

        // The card's error words come back as they are: a missing file, an instruction it lacks.
        assertArrayEquals(bytes("9404"), card.transceive(bytes("A0A40000026F99")));
        assertArrayEquals(bytes("6D00"), card.transceive(bytes("A0F4000012")));
        // A provider the device lacks comes back null, the last code (17) included.
        assertNull(provider.getPinPadProvider());
        assertNull(provider.getEmvL2ProviderV2());
    }

    @Test
    public void parcelablesReadBackWhatTheyWrite() {
        EmvConfig config = new EmvConfig();
        config.setName("PBOC");
        config.setAid("A000000333010101");
        config.setFloorLimit(5000);
        config.setTestMode(true);
        config.setTransType(EmvKernelType.EC_QUERY);
        config.setCardType(CardType.PICC);
        // The config is compared as bytes: written, read back through CREATOR from a fresh parcel
        // and written again, so a field that is dropped or read in another order changes the
        // bytes.
        byte[] written = marshall(config);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(written, 0, written.length);
        parcel.setDataPosition(0);
        assertArrayEquals(written, marshall((EmvConfig) EmvConfig.CREATOR.createFromParcel(parcel)));
        parcel.recycle();

        PinPadKeyParams key = new PinPadKeyParams();
        key.keyType = 2;
        key.keyIndex = 7;
        key.keyData = bytes("0123456789ABCDEF");
        parcel = Parcel.obtain();
        key.writeToParcel(parcel, 0);
        // writeToParcel leaves the position after the data, so it is reset before CREATOR reads.
        parcel.setDataPosition(0);
        PinPadKeyParams read = (PinPadKeyParams) PinPadKeyParams.CREATOR.createFromParcel(parcel);
        assertEquals(2, read.keyType);
        assertEquals(7, read.keyIndex);
        assertArrayEquals(key.keyData, read.keyData);
        parcel.recycle();
    }

    private static byte[] marshall(EmvConfig config) {
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Turns an even-length hex string into bytes two digits at a time, so "9F16" gives 0x9F, 0x16;
     * an odd last digit is dropped by the integer division.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
