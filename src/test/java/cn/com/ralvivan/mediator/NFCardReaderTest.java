package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.sdkdefault.mediator.bluetooth.NfcResultCache;
import cn.com.ralvivan.standin.BluetoothIdCardReader;
import cn.com.ralvivan.standin.IdCardServer;
import cn.com.ralvivan.standin.IdCardTag;
import cn.com.ralvivan.standin.UsbIdCardReader;

import com.ralvivan.encryptjni.AESUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NFCardReaderTest.WaitingClock.class, NFCardReaderTest.UsbLink.class, NFCardReaderTest.RfcommLink.class})
public class NFCardReaderTest {

    /** The library polls with SystemClock.sleep; here it waits for real, as on a phone. */
    @Implements(SystemClock.class)
    public static class WaitingClock extends ShadowPausedSystemClock {
        /**
         * Robolectric's paused clock would end a sleep at once by moving fake time; a real
         * Thread.sleep lets the library's polling loops wait for replies that arrive on other
         * threads.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Thread.sleep cleared the interrupt flag when it threw, so it is set again for
                // the caller to see; the sleep just ends early.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The OTG reader's connection: its bulk transfers and serial go to the stand-in reader. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        /**
         * Shared by every UsbDeviceConnection and never reset, so it stays set for later tests; a
         * test sets it before registering the OTG reader.
         */
        static UsbIdCardReader reader;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return reader.transfer(endpoint, buffer, length);
        }

        @Implementation
        protected String getSerial() {
            return reader.serial();
        }
    }

    /** The paired reader's RFCOMM socket: its streams are the stand-in reader's. */
    @Implements(BluetoothSocket.class)
    public static class RfcommLink extends ShadowBluetoothSocket {
        /**
         * Shared by every BluetoothSocket; each test that opens a socket sets it first.
         */
        static BluetoothIdCardReader reader;

        @Implementation
        protected InputStream getInputStream() {
            return reader.input();
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return reader.output();
        }
    }

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    // Filled by the page handler's thread and drained by await on the test thread; the blocking
    // queue carries messages between the two.
    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    // A new handler thread per call, so messages are handled off the test thread, which blocks in
    // await rather than running a looper.
    private Handler page() {
        HandlerThread thread = new HandlerThread("page");
        thread.start();
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles msg after handleMessage returns, so a copy is queued;
                // holding msg itself could later show cleared fields.
                messages.add(Message.obtain(msg));
            }
        };
    }

    private NFCardReader reader(int port) throws InterruptedException {
        NFCardReader reader = new NFCardReader(page(), RuntimeEnvironment.getApplication());
        reader.setServerAddress(LOOPBACK);
        reader.setServerPort(port);
        Thread.sleep(200);
        return reader;
    }

    // The serial becomes the tag id in the platform's default charset, and the 1024-byte photo is
    // filled with 0x5A; an empty field list is allowed.
    private static IdCardTag card(String serial, String... fields) {
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0x5A);
        return new IdCardTag(serial.getBytes(), IdCardTag.text(fields), photo);
    }

    /** The card's fields in the reader's JSON and in the page's card and photo messages. */
    private void assertRead(String json, String... expected) throws Exception {
        JSONObject read = new JSONObject(json);
        // The key order matches the expected arguments one for one, so expected[0] is the name and
        // expected[5] the card number; values are trimmed before comparing.
        String[] keys = {"name", "sex", "ethnicity", "birth", "address", "cardNo", "authority", "period", "dn"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], expected[i], read.getString(keys[i]).trim());
        }
        // Every reader path is expected to report this same SAM id, whichever card is read.
        assertEquals("05.01-20240101-0000000001", read.getString("SAMID"));
        // Besides the JSON answer, the card object and the photo must also reach the handler.
        IdentityCard card = (IdentityCard) await(30000003).obj;
        assertEquals(expected[0], card.name.trim());
        assertEquals(expected[5], card.number);
        byte[] png = (byte[]) await(40000004).obj;
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    private Message await(int what) throws InterruptedException {
        // Each poll waits up to 20 s and messages with other codes are dropped, so awaits must ask
        // for codes in arrival order: awaiting 30000003 first would throw away a 10000001 posted
        // before it.
        for (Message m = messages.poll(20, TimeUnit.SECONDS); m != null; m = messages.poll(20, TimeUnit.SECONDS)) {
            if (m.what == what) {
                return m;
            }
        }
        // Reached only after a full 20 s with no message at all.
        throw new AssertionError("no message " + what);
    }

    private static Intent cardIntent(IdCardTag card) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.toTag());
    }

    @Test
    public void readsTheCardThroughTheDecodeServerToTheHandler() throws Exception {
        IdCardServer server = new IdCardServer();
        IdCardTag card = card("DN0123456789ABCD", "张三", "1", "01", "19900102",
                "北京市东城区长安街1号", "110101199001021234", "北京市公安局东城分局", "20150102", "20350102");
        try {
            // start(0) binds a free port and returns it, so the reader targets whichever port was
            // chosen.
            NFCardReader reader = reader(server.start(0));
            Intent intent = cardIntent(card);
            assertTrue(reader.isNFC(intent));

            reader.readCardWithIntent(intent);

            // Awaited first because await drops anything it passes over, and the card and photo
            // arrive after it.
            await(10000001);
            IdentityCard read = (IdentityCard) await(30000003).obj;
            assertEquals("张三", read.name.trim());
            // Sex code 1 maps to 男 and ethnicity 01 to 汉; endDate is the card's last date field,
            // 20350102.
            assertEquals("男", read.sex);
            assertEquals("汉", read.ehtnic);
            assertEquals("110101199001021234", read.number);
            assertEquals("北京市东城区长安街1号", read.address.trim());
            assertEquals("20350102", read.endDate);
            assertEquals("05.01-20240101-0000000001", read.SAMID);
            assertTrue(read.DN.startsWith("44 4E 30 31"));
            byte[] png = (byte[]) await(40000004).obj;
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        } finally {
            server.stop();
        }
    }

    @Test
    public void otgReaderReadsTheCardOnTheUsbReader() throws Exception {
        // Set before the device is added, since UsbLink sends every transfer and serial lookup
        // through this field.
        UsbLink.reader = new UsbIdCardReader(card("OTG0000000000001", "王五", "1", "03", "19800203",
                "上海市黄浦区南京东路2号", "310101198002032345", "上海市公安局黄浦分局", "20100203", "20300203"));
        // The true flag grants permission for the device, so registerOTGCard needs no permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(UsbLink.reader.device(), true);
        IdCardServer server = new IdCardServer();
        try {
            OTGCardReader reader = new OTGCardReader(page(), RuntimeEnvironment.getApplication());
            reader.setServerAddress(LOOPBACK);
            reader.setServerPort(server.start(0));
            Thread.sleep(200);

            assertTrue(reader.registerOTGCard());
            // Here birth and period come back formatted: 19800203 as 1980 年 02 月 03 日, and the two
            // dates joined as 2010.02.03-2030.02.03; ethnicity 03 becomes 回.
            assertRead(reader.readCard_Sync(), "王五", "男", "回", "1980 年 02 月 03 日", "上海市黄浦区南京东路2号",
                    "310101198002032345", "上海市公安局黄浦分局", "2010.02.03-2030.02.03",
                    "4F 54 47 30 30 30 30 30 30 30 30 30 30 30 30 31");
        } finally {
            server.stop();
        }
    }

    @Test
    public void bluetoothReaderReadsTheCardOnThePairedReader() throws Exception {
        RfcommLink.reader = new BluetoothIdCardReader(card("BT00000000000002", "赵六", "2", "08", "19951111",
                "广州市越秀区中山路3号", "440104199511113456", "广州市公安局越秀分局", "20200101", "长期"));
        // The permission is granted and the adapter enabled, and the only bonded device has the
        // address registered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:66")));
        IdCardServer server = new IdCardServer();
        try {
            BluetoothReader reader = new BluetoothReader(page(), RuntimeEnvironment.getApplication());
            reader.setServerAddress(LOOPBACK);
            reader.setServerPort(server.start(0));
            Thread.sleep(200);

            assertTrue(reader.registerBlueCard("00:11:22:33:44:66"));
            // An end date of 长期 is kept as it is, giving 2020.01.01-长期; sex 2 maps to 女 and
            // ethnicity 08 to 壮.
            assertRead(reader.readCard_Sync(), "赵六", "女", "壮", "1995 年 11 月 11 日", "广州市越秀区中山路3号",
                    "440104199511113456", "广州市公安局越秀分局", "2020.01.01-长期",
                    "42 54 30 30 30 30 30 30 30 30 30 30 30 30 30 32");
        } finally {
            server.stop();
        }
    }

    @Test
    public void aBluetoothReadThatTimedOutLeavesTheLateReplyToTheNextRead() throws Exception {
        // A card with no text fields, as only the reply lengths matter here.
        RfcommLink.reader = new BluetoothIdCardReader(card("BT00000000000003"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The link is used directly, without BluetoothReader, so each read and write can be
        // checked on its own.
        NfcResultCache link = new NfcResultCache(adapter.getRemoteDevice("00:11:22:33:44:66"), page());
        assertTrue(link.connect());
        byte[] reply = new byte[1600];

        // The first read finds no reply yet and answers -1 instead of blocking.
        assertEquals(-1, link.readInto(reply));
        // The command is expected to be answered with 0x90.
        assertEquals(0x90, link.write(new byte[] {7, 0, 0, (byte) 0x84, 0, 0, 8}));
        // The next read then gets a 13-byte reply, so an answer that came late is not lost to the
        // read that gave up.
        assertEquals(13, link.readInto(reply));
    }

    @Test
    public void syncReadAnswersMinusOneWhenTheServerIsDown() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing it at once leaves that port with no
        // listener, so the reader's connection fails.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        NFCardReader reader = reader(closedPort);
        IdCardTag card = new IdCardTag(new byte[16], IdCardTag.text(), new byte[1024]);

        // A failed sync read answers the string -1, and the handler still receives message
        // 90000001.
        assertEquals("-1", reader.readCardWithIntent_Sync(cardIntent(card)));
        await(90000001);
    }

    @Test
    public void cardFramesCarryTheirDataInLengthLedBlocks() {
        // An AESUtils whose encrypt returns the first length bytes unchanged, so the packed frame
        // shows its payload in clear.
        AESUtils clear = new AESUtils() {
            @Override
            public byte[] encrypt(byte[] key, byte[] data, int length) {
                return Arrays.copyOf(data, length);
            }
        };
        byte[] reply = {1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00, 0x01};

        // The expected frame ends with the 11 reply bytes in order, which holds only because
        // encrypt copies them.
        assertArrayEquals(new byte[]{2, 0, 1, 0x10, 14, 0, 0, 0, 0, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0, 1},
                FrameCodec.packMultiFrame("1001", reply, new byte[32], clear));

        // 14 header bytes, 256 bytes of text, a 1024-byte photo and one last byte: 1295 in all.
        byte[] record = new byte[14 + 256 + 1024 + 1];
        record[10] = 1;
        record[12] = 4;
        System.arraycopy(IdCardTag.text("李四", "2", "97", "19851231", "", "510101198512310022"), 0, record, 14, 256);
        // A marker in the last byte, checked after decoding to show nothing at the end was cut
        // off.
        record[record.length - 1] = 0x5A;
        byte[] stream = new byte[record.length + 2];
        // The stream is led by its own length, low byte first: 1297, the record plus these two
        // bytes.
        stream[0] = (byte) stream.length;
        stream[1] = (byte) (stream.length >> 8);
        System.arraycopy(record, 0, stream, 2, record.length);
        // 64 data bytes per 65-byte block: 1297 bytes need (1297 + 63) / 64 = 21 blocks, so 1365
        // bytes.
        byte[] blocks = new byte[(stream.length + 63) / 64 * 65];
        for (int i = 0; i < stream.length; i++) {
            // Byte i goes to block i / 64 at offset 1 + i % 64, leaving each block's first byte
            // zero; for example i = 64 lands at index 66.
            blocks[i / 64 * 65 + 1 + i % 64] = stream[i];
        }

        // Decoding has to drop each block's lead byte and the two length bytes, leaving exactly
        // the 1295-byte record.
        byte[] decoded = FrameCodec.unpackMultiFrame(blocks);
        assertEquals(record.length, decoded.length);
        assertEquals(0x5A, decoded[record.length - 1]);
        IdentityCard card = FrameCodec.parseIdentityCard(decoded);
        assertEquals("李四", card.name.trim());
        // Sex 2 maps to 女 and ethnicity 97 to 其他.
        assertEquals("女", card.sex);
        assertEquals("其他", card.ehtnic);
        assertEquals("19851231", card.birthday);
        assertEquals("510101198512310022", card.number);
    }
}
