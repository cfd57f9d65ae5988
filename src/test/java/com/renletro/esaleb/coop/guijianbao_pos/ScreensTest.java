/*
 * Drives the two signature screens under Robolectric with native graphics and checks the Base64
 * JPEG each returns with result code 100 by sampling pixels on and off the drawn stroke. The
 * finger pad gets touch events on its dialog's drawing view; the pen tablet is chosen through
 * DeviceListActivity, whose result is passed back to SignActivity, and is then fed packets built
 * by packet. A third test checks that a BluetoothData link stopped while connecting posts nothing
 * to its handler.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renletro.cordova.handwriting.HandwritingActivity;
import com.renletro.cordova.pentablet.BluetoothData;
import com.renletro.cordova.pentablet.DeviceListActivity;
import com.renletro.cordova.pentablet.SignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The signature screens: the finger pad and the Bluetooth pen tablet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    @Test
    public void handwritingPadHandsBackTheSignatureAsJpeg() {
        PageBridge page = new PageBridge();
        Activity screen = page.open(new Intent(page.activity, HandwritingActivity.class));
        Dialog pad = ShadowDialog.getLatestDialog();
        ViewGroup tablet = pad.findViewById(R.id.tablet_view);
        View paint = tablet.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, 100, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 150, 0));
        pad.findViewById(R.id.tablet_ok).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(100, shadow.getResultCode());
        byte[] jpeg = Base64.decode(shadow.getResultIntent().getStringExtra("signimg"), Base64.DEFAULT);
        Bitmap signed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Pixel (80,55) lies on the segment from (10,10) to (150,100), since 10 + 70×90/140 = 55,
        // so it must be dark; (5,100) is away from the stroke and must stay light.
        assertTrue(Color.red(signed.getPixel(80, 55)) < 0x60);
        assertTrue(Color.red(signed.getPixel(5, 100)) > 0xc0);
    }

    @Test
    public void penTabletDrawsAndItsSureStripReturnsTheSignature() throws Exception {
        PageBridge page = new PageBridge();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice pen = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The pen is the only bonded device, so the device list shows it at position 0.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pen));
        Activity sign = page.open(new Intent(page.activity, SignActivity.class));

        sign.findViewById(R.id.button_bluetooth).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(sign).getNextStartedActivityForResult();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        // Robolectric doesn't deliver the list's result on its own, so the test hands it to
        // SignActivity.
        shadowOf(sign).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        OutputStream tablet = shadowOf(pen.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // The stroke runs from tablet point (3000,3000) to (9000,9000); the last packet's y of
        // 30500 is past the 29618 that scales the height below.
        tablet.write(packet(0x80, 3000, 3000, 4000));
        tablet.write(packet(0x81, 9000, 9000, 4000));
        tablet.write(packet(0x82, 9000, 9000, 0));
        tablet.write(packet(0x81, 5000, 30500, 6000));
        tablet.flush();
        long until = System.currentTimeMillis() + 5000;
        // Packets reach the screen through the main looper, so the loop idles it every 20 ms until
        // the screen finishes or 5 seconds pass.
        while (!sign.isFinishing() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(sign.isFinishing());
        assertEquals(100, shadowOf(sign).getResultCode());
        byte[] jpeg = Base64.decode(shadowOf(sign).getResultIntent().getStringExtra("img"), Base64.DEFAULT);
        Bitmap signed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        View pad = sign.findViewById(R.id.drawView1);
        // Tablet point (6000,6000), midway along the stroke, scaled to the pad: with a 320-pixel
        // width, x = 320×6000/32767 = 58; a third of y matches tablet y 2000, which is off the
        // stroke.
        int x = pad.getWidth() * 6000 / 32767, y = pad.getHeight() * 6000 / 29618;
        assertTrue(Color.red(signed.getPixel(x, y)) < 0x60);
        assertTrue(Color.red(signed.getPixel(x, y / 3)) > 0xc0);
    }

    @Test
    public void aPenLinkStoppedWhileConnectingTakesNoPackets() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = pen.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // blockConnect holds the connect, so stop arrives while the link is still connecting.
        shadowOf(socket).blockConnect();
        List<Message> packets = new ArrayList<>();
        BluetoothData link = new BluetoothData(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper(), m -> packets.add(Message.obtain(m))));

        link.connect(pen);
        for (int i = 0; i < 200 && !socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        link.stop();
        shadowOf(socket).unblockConnect();
        // The released connect and a fed packet get 300 ms and an idle to post anything; nothing
        // may arrive.
        shadowOf(socket).getInputStreamFeeder().write(packet(0x81, 9000, 9000, 4000));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(packets.isEmpty());
    }

    /**
     * Two fixed bytes, the button code, then x, y and pressure as 16-bit little-endian values; x =
     * 9000 (0x2328) gives 0x28, 0x23.
     */
    private static byte[] packet(int button, int x, int y, int pressure) {
        return new byte[] {0x55, 0x01, (byte) button, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) pressure, (byte) (pressure >> 8)};
    }
}
