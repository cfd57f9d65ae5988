package com.start.smartpos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renletro.cardreader.CardReaderProvider;
import com.renletro.cardreader.CpuCardProvider;
import com.renletro.cardreader.CpuCardProviderStub;
import com.renletro.cardreader.RfCardProvider;
import com.renletro.cashdrawer.CashDrawerProvider;
import com.renletro.devicemanager.DeviceManagerProvider;
import com.renletro.emv.EmvL2Provider;
import com.renletro.emv.EmvL2ProviderV2;
import com.renletro.emv.EmvProvider;
import com.renletro.hsm.HsmProvider;
import com.renletro.idcardreader.IdcardReaderProvider;
import com.renletro.payment.PaymentProvider;
import com.renletro.pinpad.PinPadProvider;
import com.renletro.printer.PrinterService;
import com.renletro.psam.IPsamProvider;
import com.renletro.reader.standin.SimCard;
import com.renletro.scancode.IScanCodeProvider;
import com.renletro.serialport.ISerialPortProvider;
import com.renletro.serviceprovider.Stub;
import com.renletro.system.SystemProvider;

/**
 * Stand-in for the POS device service, another app on the device (package com.start.smartpos,
 * action com.start.smartpos.AIDL_SERVICE). Its service provider offers the contact card slot, with
 * a GSM SIM card in it (com.renletro.reader.standin.SimCard); every other provider is absent (null).
 */
public class SmartPosService extends Service {
    private final Slot slot = new Slot();

    private final Stub provider = new Stub() {
        @Override
        public CpuCardProvider getCpuCardProvider() {
            return slot;
        }

        @Override
        public CardReaderProvider getCardReaderProvider() {
            return null;
        }

        @Override
        public CashDrawerProvider getCashDrawerProvider() {
            return null;
        }

        @Override
        public PinPadProvider getPinPadProvider() {
            return null;
        }

        @Override
        public PrinterService getPrinterService() {
            return null;
        }

        @Override
        public EmvProvider getEmvProvider() {
            return null;
        }

        @Override
        public SystemProvider getSystemProvider() {
            return null;
        }

        @Override
        public HsmProvider getHsmProvider() {
            return null;
        }

        @Override
        public IPsamProvider getPsamProvider() {
            return null;
        }

        @Override
        public ISerialPortProvider getSerialPortProvider() {
            return null;
        }

        @Override
        public PaymentProvider getPaymentProvider() {
            return null;
        }

        @Override
        public DeviceManagerProvider getDeviceManagerProvider() {
            return null;
        }

        @Override
        public IScanCodeProvider getScanCodeProvider() {
            return null;
        }

        @Override
        public RfCardProvider getRfCardProvider() {
            return null;
        }

        @Override
        public EmvL2Provider getEmvL2Provider() {
            return null;
        }

        @Override
        public IdcardReaderProvider getIdcardReaderProvider() {
            return null;
        }

        @Override
        public EmvL2ProviderV2 getEmvL2ProviderV2() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return provider;
    }

    /** The contact slot, with a SIM card (ICCID 89860000000000000001, IMSI 460000000000001) in it. */
    static class Slot extends CpuCardProviderStub {
        private final SimCard card = new SimCard().put(0x2FE2, "89860000000000000001").gsm("460000000000001");

        @Override
        public byte[] transceive(byte[] apdu) {
            return card.transceive(apdu);
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public boolean powerOn(int slot) {
            card.powerOn();
            return true;
        }

        @Override
        public byte[] getAtr() {
            return card.atr();
        }

        // A SIM card is reached through APDUs only: block access is refused.
        @Override
        public byte[] readBlock(int index, long offset, long length) {
            return null;
        }

        @Override
        public int writeBlock(int index, long offset, byte[] blockData) {
            return -1;
        }

        @Override
        public int updateBlock(int index, byte[] blockData) {
            return -1;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
