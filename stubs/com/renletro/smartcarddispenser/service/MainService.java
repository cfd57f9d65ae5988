package com.renletro.smartcarddispenser.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.dralaVan.ipc.IDispenserService;
import com.dralaVan.ipc.IDralaVanCallback;
import com.renletro.reader.standin.SimCard;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the card dispenser's SDK service, another app on the terminal (package
 * com.renletro.smartcarddispenser.sdkservice, action com.renletro.smartcarddispenser.service.MainService)
 * that SmartCardHelper binds. It answers IDispenserService's calls from what it holds: a SIM card
 * (com.renletro.reader.standin.SimCard: MF 3F00 with the ICCID in EF 2FE2 and the serial number in
 * EF 2F02) that sits in the reading position and moves out to the mouth (1), back in (0) or to the
 * recycle bin (3); and a resident ID card on its ID reader, read through the decode server
 * (subscribe: the photo as a BMP file) or the reader's SAM (unsubscribe: the photo as raw RGB
 * pixels). Requests are worked one at a time on the device's thread and answered through the
 * caller's IDralaVanCallback; power, APDUs and power-off answer at once. A card write
 * (registerCallbackWithParams) keeps and prints its content and key. The lock, certificate DN and
 * status calls have no device here and go unanswered (the caller times out).
 */
public class MainService extends Service {
    /** The card's positions. */
    private static final int READER = 0, MOUTH = 1, BIN = 3;
    /** No card where the request needs one; the card is not powered. */
    private static final int NO_CARD = -2, NOT_POWERED = -3;
    private static final int WIDTH = 102, HEIGHT = 126;

    private final ExecutorService device = Executors.newSingleThreadExecutor();
    private final SimCard card = new SimCard().put(0x2FE2, "89860000000000000017")
            .put(0x2F02, "20240600000000012345");
    private volatile int position = READER;
    private volatile boolean powered;
    /** What the last card write put on the card: its content and key. */
    private volatile String[] written;

    private final IDispenserService.DispenserServiceStub binder = new IDispenserService.DispenserServiceStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void setCallbackFlags(IDralaVanCallback cb, int flags) {
            work(() -> cb.onMessage(move(flags), ""));
        }

        @Override
        public void removeCallback(IDralaVanCallback cb) {
            work(() -> {
                if (position != READER) {
                    cb.onMessage(NO_CARD, "");
                    return;
                }
                card.transceive("A0A40000023F00");
                card.transceive("A0A40000022FE2");
                String data = card.transceive("A0B000000A");
                cb.onMessage(0, swapNibbles(data.substring(0, data.length() - 4)));
            });
        }

        @Override
        public int getStatusCode() {
            powered = position == READER;
            return powered ? 0 : NO_CARD;
        }

        @Override
        public String onText(String apdu) {
            return powered && position == READER ? card.transceive(apdu) : String.valueOf(NOT_POWERED);
        }

        @Override
        public void reset() {
            powered = false;
        }

        @Override
        public void subscribe(int timeoutMillis, IDralaVanCallback cb) {
            work(() -> cb.onEvent(0, IdCard.text(), Base64.encodeToString(IdCard.bmp(), Base64.NO_WRAP)));
        }

        @Override
        public void unsubscribe(int timeoutMillis, IDralaVanCallback cb) {
            work(() -> cb.onEvent(0, IdCard.text(), Base64.encodeToString(IdCard.rawPixels(), Base64.NO_WRAP)));
        }

        @Override
        public void addCallback(IDralaVanCallback cb) {
        }

        @Override
        public void attachCallback(IDralaVanCallback cb) {
        }

        @Override
        public void bindCallback(String type, IDralaVanCallback cb) {
        }

        @Override
        public void detachCallback(IDralaVanCallback cb) {
        }

        @Override
        public void dispenseCard(int mode, String data1, String data2, String data3, IDralaVanCallback cb) {
        }

        @Override
        public void registerCallbackWithParams(IDralaVanCallback cb, String data1, String data2) {
            work(() -> {
                if (position != READER) {
                    cb.onMessage(NO_CARD, "");
                    return;
                }
                written = new String[]{data1, data2};
                System.out.println("MainService: card written: " + data1 + " key " + data2);
                cb.onMessage(0, "");
            });
        }

        @Override
        public void unbindCallback(String type, IDralaVanCallback cb) {
        }

        @Override
        public void executeTask(String task, String extra1, String extra2, String data, IDralaVanCallback cb) {
        }
    };

    private interface Job {
        void run() throws RemoteException;
    }

    /** The mechanism takes a moment; the answer goes back from the device's thread. */
    private void work(Job job) {
        device.execute(() -> {
            try {
                Thread.sleep(150);
                job.run();
            } catch (RemoteException | InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /** 1 out to the mouth, 0 back in, 3 to the bin; 0 when the card moved. */
    private int move(int flag) {
        boolean can = flag == MOUTH && position == READER || flag == READER && position == MOUTH
                || flag == BIN && position != BIN;
        if (!can) {
            return NO_CARD;
        }
        position = flag;
        powered = false;
        return 0;
    }

    private static String swapNibbles(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.append(hex.charAt(i + 1)).append(hex.charAt(i));
        }
        return out.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The resident ID card on the reader: its text record and photo. */
    private static class IdCard {
        /** The card's fields at their widths, 128 characters as the record holds them. */
        static String text() {
            String[][] fields = {{"王小明", "15"}, {"1", "1"}, {"01", "2"}, {"19900307", "8"},
                    {"北京市海淀区中关村大街1号", "35"}, {"110108199003071234", "18"}, {"北京市公安局海淀分局", "15"},
                    {"20150310", "8"}, {"20350310", "8"}};
            StringBuilder text = new StringBuilder();
            for (String[] field : fields) {
                text.append(String.format("%-" + field[1] + "s", field[0]));
            }
            return String.format("%-128s", text);
        }

        /** The photo: a dark oval face on a pale blue ground, as 0xRRGGBB. */
        static int color(int x, int y) {
            double dx = (x - WIDTH / 2.0) / 28, dy = (y - HEIGHT / 2.0) / 36;
            return dx * dx + dy * dy <= 1 ? 0x805030 : 0xD0E4F8;
        }

        /** Three bytes to skip, then R, G, B a pixel, read from the end: top right first, right to left. */
        static byte[] rawPixels() {
            int count = WIDTH * HEIGHT;
            byte[] raw = new byte[3 + 3 * count];
            for (int r = 0; r < count; r++) {
                int rgb = color(WIDTH - 1 - r % WIDTH, r / WIDTH);
                int at = 3 + 3 * (count - 1 - r);
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
            return raw;
        }

        /** The photo as a 24-bit BMP file. */
        static byte[] bmp() {
            int row = (3 * WIDTH + 3) & ~3;
            ByteBuffer head = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
            head.put((byte) 'B').put((byte) 'M').putInt(54 + row * HEIGHT).putInt(0).putInt(54)
                    .putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 24)
                    .putInt(0).putInt(row * HEIGHT).putInt(2835).putInt(2835).putInt(0).putInt(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(head.array(), 0, 54);
            for (int y = HEIGHT - 1; y >= 0; y--) {
                byte[] line = new byte[row];
                for (int x = 0; x < WIDTH; x++) {
                    int rgb = color(x, y);
                    line[3 * x] = (byte) rgb;
                    line[3 * x + 1] = (byte) (rgb >> 8);
                    line[3 * x + 2] = (byte) (rgb >> 16);
                }
                out.write(line, 0, row);
            }
            return out.toByteArray();
        }
    }
}
