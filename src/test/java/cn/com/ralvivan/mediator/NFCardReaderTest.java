package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.FrameCodec;
import cn.com.ralvivan.standin.IdCardServer;
import cn.com.ralvivan.standin.IdCardTag;

import com.ralvivan.encryptjni.AESUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NFCardReaderTest.WaitingClock.class)
public class NFCardReaderTest {

    /** The library polls with SystemClock.sleep; here it waits for real, as on a phone. */
    @Implements(SystemClock.class)
    public static class WaitingClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    private NFCardReader reader(int port) throws InterruptedException {
        HandlerThread thread = new HandlerThread("page");
        thread.start();
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        NFCardReader reader = new NFCardReader(handler, RuntimeEnvironment.getApplication());
        reader.setServerAddress(InetAddress.getLoopbackAddress().getHostAddress());
        reader.setServerPort(port);
        Thread.sleep(200);
        return reader;
    }

    private Message await(int what) throws InterruptedException {
        for (Message m = messages.poll(20, TimeUnit.SECONDS); m != null; m = messages.poll(20, TimeUnit.SECONDS)) {
            if (m.what == what) {
                return m;
            }
        }
        throw new AssertionError("no message " + what);
    }

    private static Intent cardIntent(IdCardTag card) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.toTag());
    }

    @Test
    public void readsTheCardThroughTheDecodeServerToTheHandler() throws Exception {
        IdCardServer server = new IdCardServer();
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0x5A);
        IdCardTag card = new IdCardTag("DN0123456789ABCD".getBytes(), IdCardTag.text("张三", "1", "01", "19900102",
                "北京市东城区长安街1号", "110101199001021234", "北京市公安局东城分局", "20150102", "20350102"), photo);
        try {
            NFCardReader reader = reader(server.start(0));
            Intent intent = cardIntent(card);
            assertTrue(reader.isNFC(intent));

            reader.readCardWithIntent(intent);

            await(10000001);
            IdentityCard read = (IdentityCard) await(30000003).obj;
            assertEquals("张三", read.name.trim());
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
    public void syncReadAnswersMinusOneWhenTheServerIsDown() throws Exception {
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        NFCardReader reader = reader(closedPort);
        IdCardTag card = new IdCardTag(new byte[16], IdCardTag.text(), new byte[1024]);

        assertEquals("-1", reader.readCardWithIntent_Sync(cardIntent(card)));
        await(90000001);
    }

    @Test
    public void cardFramesCarryTheirDataInLengthLedBlocks() {
        AESUtils clear = new AESUtils() {
            @Override
            public byte[] encrypt(byte[] key, byte[] data, int length) {
                return Arrays.copyOf(data, length);
            }
        };
        byte[] reply = {1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0x00, 0x00};

        assertArrayEquals(new byte[]{2, 0, 1, 0x10, 14, 0, 0, 0, 0, 13, 0, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0x90, 0, 0},
                FrameCodec.packMultiFrame("1001", reply, new byte[32], clear));

        byte[] record = new byte[14 + 256 + 1024 + 1];
        record[10] = 1;
        record[12] = 4;
        System.arraycopy(IdCardTag.text("李四", "2", "97", "19851231", "", "510101198512310022"), 0, record, 14, 256);
        byte[] stream = new byte[record.length + 2];
        stream[0] = (byte) stream.length;
        stream[1] = (byte) (stream.length >> 8);
        System.arraycopy(record, 0, stream, 2, record.length);
        byte[] blocks = new byte[(stream.length + 63) / 64 * 65];
        for (int i = 0; i < stream.length; i++) {
            blocks[i / 64 * 65 + 1 + i % 64] = stream[i];
        }

        byte[] decoded = FrameCodec.unpackMultiFrame(blocks);
        assertEquals(record.length, decoded.length);
        IdentityCard card = FrameCodec.parseIdentityCard(decoded);
        assertEquals("李四", card.name.trim());
        assertEquals("女", card.sex);
        assertEquals("其他", card.ehtnic);
        assertEquals("19851231", card.birthday);
        assertEquals("510101198512310022", card.number);
    }
}
