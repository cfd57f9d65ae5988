/*
 * Runs NfcIdCardReader end to end against a local TCP server that plays the decode server. serve
 * encrypts a record with AES under a chosen key and answers each connection with a login reply and
 * then the record. read builds a host whose card answers the open command, starts reading, and
 * waits for either the parsed card or an error code, both arriving through the outcomes queue. The
 * tests vary the login status, the record length, the key and the photo length to reach each error
 * code.
 */
package com.renletro.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.CardPacket;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.SocketConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.com.ralvivan.standin.IdCardTag;

/**
 * The decoding end of a reading: the server's login answer and its record (command F4, under the
 * account key) as NfcIdCardReader decrypts and parses it. The server here logs in and answers the
 * opened card with the record at once.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcIdCardReaderTest {

    /**
     * Sixteen ASCII characters make a 16-byte AES key, given to the reader as the account key.
     */
    private static final String KEY = "0123456789abcdef";
    /**
     * Filled by the host callbacks: an IdentityCardZ on success or an Integer code on error; read
     * takes the first to arrive.
     */
    private final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    private ServerSocket server;

    @After
    public void stop() throws IOException {
        // Closing the socket makes the blocked accept throw, and the accept thread then returns.
        server.close();
    }

    /** Serves login status and then the record, encrypted under recordKey, to every connection. */
    private int serve(int loginStatus, byte[] record, String recordKey) throws Exception {
        // ECB with PKCS5 padding, so the sealed record is the record rounded up to a multiple of
        // 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(recordKey.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] sealed = cipher.doFinal(record);
        // Port 0 on loopback picks a free port.
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // For each connection: read the login packet and answer command 0x01 with the given
            // status. On status 0, read one more packet and answer F4 with the sealed record. The
            // last receive waits for the client's next packet before the socket closes.
            while (true) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    SocketConnection.receive(new CardPacket(), in, null);
                    send(out, (byte) 0x01, loginStatus, new byte[0]);
                    if (loginStatus == 0) {
                        SocketConnection.receive(new CardPacket(), in, null);
                        send(out, (byte) 0xF4, 0, sealed);
                    }
                    SocketConnection.receive(new CardPacket(), in, null);
                } catch (IOException e) {
                    if (server.isClosed()) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so a thread blocked in accept does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    private static void send(DataOutputStream out, byte command, int status, byte[] data) throws IOException {
        byte[] wire = new CardPacket().withCommand(command).setData(data).getBytes();
        // The status is written straight into byte 5 of the packet image, which is then sent as
        // the payload of a frame.
        wire[5] = (byte) status;
        SocketConnection.writePacket(null, new CardPacket().setPayload(wire), out);
    }

    /** Reads through a host whose card opens, with the server on port; the card or the error code. */
    private Object read(int port) throws InterruptedException {
        // The reader gets the host, the port, the account and KEY, the same key the server
        // encrypts with in the good cases.
        final ManagerInfo info = new ManagerInfo().host("127.0.0.1").port(port).accessAccount("shop")
                .accessPassword("secret").key(KEY);
        NfcIdCardReader reader = new NfcIdCardReader(new ReaderHost() {
            public ManagerInfo getManagerInfo() {
                return info;
            }

            public Context getmContext() {
                return RuntimeEnvironment.getApplication();
            }

            public void handlerMessage(int what, int arg1) {
            }

            public void handlerError(int code) {
                // Error codes are autoboxed into the queue as Integer, which assertEquals compares
                // with the boxed int literals.
                outcomes.add(code);
            }

            public int getFailCode() {
                // -6 is also the value the wrong-key test expects.
                return -6;
            }

            public byte[] openId() {
                // The card answers open with an A3 packet carrying 16 zero bytes.
                return new CardPacket().withCommand((byte) 0xA3).setData(new byte[16]).getBytes();
            }

            public byte[] authId(byte[] commands) {
                return null;
            }

            public byte[] readInfo(byte[] commands) {
                return null;
            }

            public void readIDSuccess(IdentityCardZ card) {
                outcomes.add(card);
            }
        });
        reader.startReading();
        // poll returns null if neither callback fires within 30 seconds.
        return outcomes.poll(30, TimeUnit.SECONDS);
    }

    /**
     * Three header bytes, the IdCardTag text, a zero byte and the photo length low byte first, the
     * photo, three zero bytes, and a 16-byte tail that becomes dn.
     */
    private static byte[] record(byte[] photo) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x00, 0x00, (byte) 0x90});
        record.write(IdCardTag.text("王五", "1", "08", "19770305", "广西南宁市青秀区民族大道100号",
                "450103197703051234", "南宁市公安局青秀分局", "20180301", "20380301"));
        // A 1024-byte photo writes its length as 0x00, 0x04.
        record.write(new byte[]{0x00, (byte) photo.length, (byte) (photo.length >> 8)});
        record.write(photo);
        record.write(new byte[3]);
        record.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        return record.toByteArray();
    }

    @Test
    public void aGoodRecordIsParsedIntoTheCard() throws Exception {
        // The photo is filled with a known byte so the copy can be compared whole.
        byte[] photo = new byte[1024];
        Arrays.fill(photo, (byte) 0x5A);
        IdentityCardZ card = (IdentityCardZ) read(serve(0, record(photo), KEY));

        assertEquals("王五", card.name);
        assertEquals("男", card.gender);
        // Nation code 08 maps to 壮族.
        assertEquals("壮族", card.ethnicity);
        assertEquals("19770305", card.birth);
        assertEquals("1977年3月5日", card.birthPrim);
        assertEquals("广西南宁市青秀区民族大道100号", card.address);
        assertEquals("450103197703051234", card.cardNo);
        assertEquals("南宁市公安局青秀分局", card.authority);
        assertEquals("20180301-20380301", card.period);
        assertEquals("2018.03.01-2038.03.01", card.periodPrim);
        assertArrayEquals(photo, card.avatar);
        // dn is the 16 tail bytes written as upper-case hex.
        assertEquals("0102030405060708090A0B0C0D0E0F10", card.dn);
    }

    @Test
    public void aShortRecordEndsInTheTransferError() throws Exception {
        // The record is at least 1049 bytes, so 600 bytes cut it off before the photo ends, giving
        // -5.
        assertEquals(-5, read(serve(0, Arrays.copyOf(record(new byte[1024]), 600), KEY)));
    }

    @Test
    public void aRecordUnderAnotherKeyEndsInTheReadError() throws Exception {
        // The server encrypts under a different key, so the record cannot be read under KEY,
        // giving -6.
        assertEquals(-6, read(serve(0, record(new byte[1024]), "fedcba9876543210")));
    }

    @Test
    public void aPhotoLengthPastTheRecordEndsInTheOpenError() throws Exception {
        byte[] record = record(new byte[1024]);
        // With a 256-byte text, byte 261 is the high byte of the photo length; 0x10 turns 1024
        // into 4096, more than the record holds, giving -8.
        record[261] = 0x10;
        assertEquals(-8, read(serve(0, record, KEY)));
    }

    @Test
    public void aRefusedLoginEndsInTheNetworkError() throws Exception {
        // Status 99 refuses the login, so the server sends no record and the reader reports -11.
        assertEquals(-11, read(serve(99, new byte[0], KEY)));
    }
}
