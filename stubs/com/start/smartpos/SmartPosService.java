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
import com.renletro.scancode.IScanCodeProvider;
import com.renletro.serialport.ISerialPortProvider;
import com.renletro.serviceprovider.Stub;
import com.renletro.system.SystemProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the POS device service, another app on the device (package com.start.smartpos,
 * action com.start.smartpos.AIDL_SERVICE). Its service provider offers the contact card slot, with
 * a GSM SIM card in it that answers SELECT, GET RESPONSE, READ/UPDATE BINARY and READ/UPDATE
 * RECORD over a small file tree; every other provider is absent (null).
 */
public class SmartPosService extends Service {
    private final SimCard card = new SimCard();

    private final Stub provider = new Stub() {
        @Override
        public CpuCardProvider getCpuCardProvider() {
            return card;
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

    /** The card in the slot: files by id, each with its bytes and record length (0: transparent). */
    static class SimCard extends CpuCardProviderStub {
        private final Map<Integer, byte[]> files = new HashMap<>();
        private final Map<Integer, Integer> recordLength = new HashMap<>();
        private int selected = 0x3F00;

        SimCard() {
            for (int df : new int[] {0x3F00, 0x7F10, 0x7F20, 0x7FF0}) {
                files.put(df, new byte[0]);
            }
            // ICCID 89860000000000000001 and IMSI 460000000000001, stored nibble-swapped.
            files.put(0x2FE2, hex("98680000000000000010"));
            files.put(0x6F07, hex("084906000000000010"));
            // MSISDN and SMS parameters: blank records of 28 and 40 bytes.
            addRecords(0x6F40, 28, 2);
            addRecords(0x6F42, 40, 2);
        }

        private void addRecords(int fid, int length, int count) {
            byte[] data = new byte[length * count];
            Arrays.fill(data, (byte) 0xFF);
            files.put(fid, data);
            recordLength.put(fid, length);
        }

        @Override
        public byte[] transceive(byte[] apdu) {
            if (apdu == null || apdu.length < 5) {
                return hex("6700");
            }
            int p1 = apdu[2] & 0xFF;
            int p2 = apdu[3] & 0xFF;
            int p3 = apdu[4] & 0xFF;
            byte[] body = Arrays.copyOfRange(apdu, 5, apdu.length);
            byte[] file = files.get(selected);
            Integer record = recordLength.get(selected);
            switch (apdu[1] & 0xFF) {
                case 0xA4: // SELECT by file id
                    int fid = body.length == 2 ? ((body[0] & 0xFF) << 8) | (body[1] & 0xFF) : -1;
                    if (!files.containsKey(fid)) {
                        return hex("9404");
                    }
                    selected = fid;
                    return new byte[] {(byte) 0x9F, 0x16};
                case 0xC0: // GET RESPONSE: size, file id and type (1 MF, 2 DF, 4 EF) of the selected file
                    byte[] header = new byte[p3];
                    byte[] fields = {0, 0, (byte) (file.length >> 8), (byte) file.length,
                            (byte) (selected >> 8), (byte) selected,
                            (byte) (selected == 0x3F00 ? 1 : file.length == 0 ? 2 : 4)};
                    System.arraycopy(fields, 0, header, 0, Math.min(p3, fields.length));
                    return ok(header);
                case 0xB0: // READ BINARY at offset P1P2, P3 bytes
                    return read(file, record == null, (p1 << 8) | p2, p3);
                case 0xD6: // UPDATE BINARY
                    return write(file, record == null, (p1 << 8) | p2, body);
                case 0xB2: // READ RECORD P1 (absolute mode)
                    return read(file, record != null, record == null ? 0 : (p1 - 1) * record, p3);
                case 0xDC: // UPDATE RECORD P1
                    return write(file, record != null, record == null ? 0 : (p1 - 1) * record, body);
                default:
                    return hex("6D00");
            }
        }

        private static byte[] read(byte[] file, boolean rightKind, int offset, int length) {
            if (file.length == 0 || !rightKind) {
                return hex("9400"); // no EF of that kind selected
            }
            if (offset < 0 || offset + length > file.length) {
                return hex("9402"); // out of range
            }
            return ok(Arrays.copyOfRange(file, offset, offset + length));
        }

        private static byte[] write(byte[] file, boolean rightKind, int offset, byte[] data) {
            if (file.length == 0 || !rightKind) {
                return hex("9400");
            }
            if (offset < 0 || offset + data.length > file.length) {
                return hex("9402");
            }
            System.arraycopy(data, 0, file, offset, data.length);
            return hex("9000");
        }

        private static byte[] ok(byte[] data) {
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) 0x90;
            return response;
        }

        private static byte[] hex(String text) {
            byte[] bytes = new byte[text.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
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
            selected = 0x3F00;
            return true;
        }

        @Override
        public byte[] getAtr() {
            return hex("3B021450");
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
