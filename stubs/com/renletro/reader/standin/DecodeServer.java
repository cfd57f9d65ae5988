/*
 * Stand-in for the ID-card decode server (its SAM side), which can't be had. It serves on this
 * machine what SamConnection and NfcIdCardReader speak: SocketConnection's frames around
 * CardPacket wire images (AA, length, command, 00, status, data, 00).
 *   login (01): the credentials as JSON; status 0 when ACCOUNT and PASSWORD are this server's,
 *     99 (认证失败) when not;
 *   the card opened (A3): the card's replies to SELECT 6002 / READ BINARY, its 16-byte serial;
 *   it answers A4: INTERNAL AUTHENTICATE with a random, GET CHALLENGE;
 *   the replies (A4): the card's proof is checked (cn.com.ralvivan.standin.IdCardTag.prove, the
 *     card key); it answers A5: EXTERNAL AUTHENTICATE with its proof of the challenge, then
 *     SELECT and READ BINARY of the text (6012, 256 bytes) and the photo (6013, 1024 bytes);
 *   the replies (A5): it answers F4, the decoded record under the account's key (AES/ECB/PKCS5,
 *     the key's UTF-8 bytes): 00 00 90, the 256-byte text, 00, the photo length (2 bytes, low
 *     first), the photo, 00 00 00, the card's 16-byte serial (its DN).
 * Card blocks (the data of A3/A4/A5) are APDUs or replies, each after its 2-byte big-endian
 * length, zero-padded to 16 bytes and AES-encrypted under the all-zero key; the server's A4/A5
 * data end with the CRC-32 of the plain block. A card that fails a check gets status 1 (not
 * genuine) or 2 (unreadable), and the session ends.
 * "serve com.renletro.reader.standin.DecodeServer PORT ACCOUNT PASSWORD KEY"
 */
package com.renletro.reader.standin;

import cn.com.ralvivan.standin.IdCardTag;

import com.renletro.packet.CardPacket;
import com.renletro.reader.SocketConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DecodeServer extends LoopbackServer {

    private static final byte[] ZERO_KEY = new byte[16];
    private static final int CHUNK = 0x80;

    private final String account;
    private final String password;
    private final byte[] key;

    public DecodeServer(String account, String password, String key) {
        this.account = account;
        this.password = password;
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = new DecodeServer(args[1], args[2], args[3]).start(Integer.parseInt(args[0]));
        System.out.println("DecodeServer on 127.0.0.1:" + port);
    }

    @Override
    protected void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            CardPacket login = SocketConnection.receive(new CardPacket(), in, null);
            JSONObject credentials = new JSONObject(new String(login.getData(), StandardCharsets.UTF_8));
            boolean known = account.equals(credentials.optString("ACCOUNT"))
                    && password.equals(credentials.optString("PASSWORD"));
            send(out, login.getCommand(), known ? 0 : 99, new byte[0]);
            if (known) {
                readCard(in, out);
            }
            SocketConnection.receive(new CardPacket(), in, null);
        } catch (IOException | JSONException | GeneralSecurityException | RuntimeException e) {
            // the session ends
        }
    }

    private void readCard(DataInputStream in, DataOutputStream out) throws IOException, GeneralSecurityException {
        List<byte[]> opened = replies(SocketConnection.receive(new CardPacket(), in, null));
        if (opened.size() < 2 || !ok(opened.get(1), 16)) {
            send(out, (byte) 0xA4, 2, new byte[0]);
            return;
        }
        byte[] serial = Arrays.copyOf(opened.get(1), 16);
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        send(out, (byte) 0xA4, 0, commands(apdu(0x88, 0, random), new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}));

        List<byte[]> auth = replies(SocketConnection.receive(new CardPacket(), in, null));
        if (auth.size() < 2 || !ok(auth.get(0), 8) || !ok(auth.get(1), 8)
                || !Arrays.equals(Arrays.copyOf(auth.get(0), 8), IdCardTag.prove(random))) {
            send(out, (byte) 0xA4, 1, new byte[0]);
            return;
        }
        List<byte[]> read = new ArrayList<>();
        read.add(apdu(0x82, 0, IdCardTag.prove(Arrays.copyOf(auth.get(1), 8))));
        read.add(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12});
        for (int at = 0; at < 256; at += CHUNK) {
            read.add(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (at >> 8), (byte) at, (byte) CHUNK});
        }
        read.add(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13});
        for (int at = 0; at < 1024; at += CHUNK) {
            read.add(new byte[]{(byte) 0x80, (byte) 0xB0, (byte) (at >> 8), (byte) at, (byte) CHUNK});
        }
        send(out, (byte) 0xA5, 0, commands(read.toArray(new byte[0][])));

        List<byte[]> files = replies(SocketConnection.receive(new CardPacket(), in, null));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        for (int i = 0; i < read.size(); i++) {
            int expected = read.get(i)[1] == (byte) 0xB0 ? CHUNK : 0;
            if (i >= files.size() || !ok(files.get(i), expected)) {
                send(out, (byte) 0xA5, 2, new byte[0]);
                return;
            }
            (text.size() < 256 ? text : photo).write(files.get(i), 0, expected);
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x00, 0x00, (byte) 0x90});
        record.write(text.toByteArray());
        record.write(new byte[]{0x00, (byte) photo.size(), (byte) (photo.size() >> 8)});
        record.write(photo.toByteArray());
        record.write(new byte[3]);
        record.write(serial);
        send(out, (byte) 0xF4, 0, aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, record.toByteArray()));
    }

    private static byte[] apdu(int instruction, int parameter, byte[] data) {
        byte[] apdu = Arrays.copyOf(new byte[]{0x00, (byte) instruction, 0x00, (byte) parameter, (byte) data.length}, 5 + data.length);
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    /** Whether a card reply holds expected bytes of data followed by 90 00. */
    private static boolean ok(byte[] reply, int expected) {
        return reply.length >= expected + 2 && reply[expected] == (byte) 0x90 && reply[expected + 1] == 0;
    }

    /** The encrypted command block and the CRC-32 of the plain one. */
    private static byte[] commands(byte[]... apdus) throws GeneralSecurityException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (byte[] apdu : apdus) {
            block.write(apdu.length >> 8);
            block.write(apdu.length);
            block.write(apdu, 0, apdu.length);
        }
        block.write(new byte[(16 - block.size() % 16) % 16], 0, (16 - block.size() % 16) % 16);
        byte[] plain = block.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(plain);
        byte[] sealed = Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", ZERO_KEY, plain), plain.length + 4);
        for (int i = 0; i < 4; i++) {
            sealed[plain.length + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        return sealed;
    }

    /** The card's replies in a packet from the app. */
    private static List<byte[]> replies(CardPacket packet) throws GeneralSecurityException {
        List<byte[]> replies = new ArrayList<>();
        byte[] data = packet.getData();
        if (packet.getStatus() != 0 || data.length % 16 != 0) {
            return replies;
        }
        byte[] block = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", ZERO_KEY, data);
        for (int at = 0; at + 2 <= block.length; ) {
            int length = ((block[at] & 0xFF) << 8) | (block[at + 1] & 0xFF);
            if (length == 0 || at + 2 + length > block.length) {
                break;
            }
            replies.add(Arrays.copyOfRange(block, at + 2, at + 2 + length));
            at += 2 + length;
        }
        return replies;
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static void send(DataOutputStream out, byte command, int status, byte[] data) throws IOException {
        byte[] wire = new CardPacket().withCommand(command).setData(data).getBytes();
        wire[5] = (byte) status;
        SocketConnection.writePacket(null, new CardPacket().setPayload(wire), out);
    }
}
