package com.renletro.esaleb.coop.guijianbao_pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renletro.integrationterminallibrary.voice.WakeUpEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app under Robolectric and carries out a calls file (-Dcalls=FILE), one page call a
 * line: {@code Service action [JSON args]}; {@code screen NAME.png} saves the screen on top (with
 * its open dialogs); {@code open ActivityClass [JSON extras]} opens a screen as the launcher would
 * (true/false as booleans, other values as strings);
 * {@code serve StandInClass [args]} calls that stand-in server's main (it serves in the background);
 * {@code touch X Y} taps the screen on top there (down, then up); {@code wait MILLIS} lets that
 * much time pass on the app's clock, so its timers run;
 * {@code tag StandInClass [args]} holds the card that the class's {@code static Tag tag(String[])}
 * gives to the phone's NFC reader (to the app that has it in reader mode);
 * {@code bluetooth on|off [ADDRESS=NAME]...} switches the device's Bluetooth and pairs devices;
 * {@code hear WORD} has the wake-word engine hear WORD, as the microphone would;
 * {@code broadcast ACTION [JSON extras]} sends the app that broadcast (string extras), as another app would.
 * Every answer that comes back to the page is printed in order, and
 * each activity that a call started. Run with
 * {@code mvn -q test -Dtest=AppRun -Dcalls=FILE}; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        // With no calls property, Paths.get gets null and the run throws before reading any line.
        String calls = System.getProperty("calls");
        // Each line waits up to this many milliseconds for answers; the default is 5 s.
        long quiet = Long.getLong("waitMillis", 5000);
        PageBridge page = new PageBridge();
        System.out.println("started: " + page.url());
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps everything after the second word as one part, so JSON that
            // contains spaces stays whole, for example "Svc act [1, 2]" splits into Svc, act and
            // "[1, 2]".
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("screen")) {
                // The last screen in page.screens is taken as the one on top.
                screen(page.screens.get(page.screens.size() - 1), parts[1]);
                continue;
            }
            if (parts[0].equals("serve")) {
                String[] serverArgs = parts.length > 2 ? parts[2].split("\\s+") : new String[0];
                // The cast to Object passes the array as main's single String[] argument, instead
                // of spreading it as varargs.
                Class.forName(parts[1]).getMethod("main", String[].class).invoke(null, (Object) serverArgs);
                continue;
            }
            if (parts[0].matches("touch|wait|hear|broadcast")) {
                // The answers already printed are counted here, so the subList below prints only
                // what this line brought.
                int printed = page.results.size();
                if (parts[0].equals("hear")) {
                    WakeUpEngine.heard(parts[1]);
                } else if (parts[0].equals("broadcast")) {
                    // false keeps every broadcast extra a string, true and false included.
                    page.activity.sendBroadcast(extras(new Intent(parts[1]), parts, false));
                } else if (parts[0].equals("touch")) {
                    Activity top = page.screens.get(page.screens.size() - 1);
                    float x = Float.parseFloat(parts[1]);
                    // For "touch X Y", the split limit of 3 leaves Y whole in parts[2].
                    float y = Float.parseFloat(parts[2]);
                    long t = SystemClock.uptimeMillis();
                    top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    // Down and up carry the same timestamp, so the view sees a tap with no hold
                    // time.
                    top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                } else {
                    // Advancing the paused main looper's clock runs every task and timer due
                    // within that span.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1])));
                }
                // No single callback is awaited here, so the empty id is passed and every answer
                // that arrives during the wait is taken.
                page.await("", quiet);
                print(page.results.subList(printed, page.results.size()));
                continue;
            }
            if (parts[0].equals("tag")) {
                String[] cardArgs = parts.length > 2 ? parts[2].split("\\s+") : new String[0];
                Tag tag = (Tag) Class.forName(parts[1]).getMethod("tag", String[].class).invoke(null, (Object) cardArgs);
                ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(page.activity));
                // The card is built before this check, but it is only handed over when some app
                // has the reader in reader mode.
                if (!nfc.isInReaderMode()) {
                    System.out.println("  no app is reading NFC cards");
                    continue;
                }
                int printed = page.results.size();
                nfc.dispatchTagDiscovered(tag);
                page.await("", quiet);
                print(page.results.subList(printed, page.results.size()));
                continue;
            }
            if (parts[0].equals("bluetooth")) {
                // The whole line is split with no limit, because any number of ADDRESS=NAME pairs
                // may follow on or off.
                bluetooth(page, line.split("\\s+"));
                continue;
            }
            if (parts[0].equals("open")) {
                page.open(extras(new Intent(page.activity, Class.forName(parts[1])), parts, true));
                System.out.println("  opened " + parts[1]);
                continue;
            }
            // Any other line is a page call, where parts[0] is the service, parts[1] the action
            // and parts[2] the JSON array of arguments.
            JSONArray args = new JSONArray(parts.length > 2 ? parts[2] : "[]");
            int printed = page.results.size();
            String callbackId = page.exec(parts[0], parts[1], args);
            page.await(callbackId, quiet);
            print(page.results.subList(printed, page.results.size()));
            for (Activity screen : page.screens) {
                // getNextStartedActivity removes each intent as it returns it, so every started
                // activity is printed only once.
                for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                    System.out.println("  started " + started.toUri(0));
                }
            }
        }
        int printed = page.results.size();
        // One last wait after the final line picks up answers that come in late.
        page.await("", quiet);
        print(page.results.subList(printed, page.results.size()));
        System.out.println("page: " + page.url());
    }

    /** The line's JSON extras on the intent: strings, and true/false as booleans where asked. */
    private static Intent extras(Intent intent, String[] parts, boolean booleans) throws Exception {
        JSONObject extras = new JSONObject(parts.length > 2 ? parts[2] : "{}");
        for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // Only open asks for booleans. For broadcasts, and for all non-boolean values,
            // getString turns the value into text, so 5 is put in as "5".
            if (booleans && value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                // Every extra goes in as a String, so the receiver has to read numbers as strings.
                intent.putExtra(key, extras.getString(key));
            }
        }
        return intent;
    }

    /**
     * The user switches the device's Bluetooth on or off (granting the app's Bluetooth
     * permissions) and has paired the devices given as ADDRESS=NAME.
     */
    private static void bluetooth(PageBridge page, String[] words) {
        // The permissions are granted on both on and off, so the app may query the adapter either
        // way.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Any word other than "on" switches Bluetooth off.
        shadowOf(adapter).setEnabled(words[1].equals("on"));
        Set<BluetoothDevice> paired = new HashSet<>();
        for (int i = 2; i < words.length; i++) {
            // The limit of 2 lets a name contain "=", so "A=B=C" pairs address A with name "B=C".
            String[] device = words[i].split("=", 2);
            BluetoothDevice d = adapter.getRemoteDevice(device[0]);
            shadowOf(d).setName(device[1]);
            paired.add(d);
        }
        // This replaces the whole paired set, so "bluetooth on" with no pairs leaves nothing
        // paired.
        shadowOf(adapter).setBondedDevices(paired);
        System.out.println("  bluetooth " + words[1] + ", paired " + paired.size());
    }

    private static void print(List<PageBridge.Result> results) {
        for (PageBridge.Result r : results) {
            System.out.println("  " + r);
        }
    }

    private static void screen(Activity top, String file) throws Exception {
        View root = top.getWindow().getDecorView();
        // Math.max keeps the size at least 1×1, because Bitmap.createBitmap throws on a width or
        // height of zero, as on a decor view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // The loop unwraps the dialog's context until it reaches the top activity or a context
            // that is not a wrapper, so only dialogs owned by this screen are drawn.
            while (owner instanceof ContextWrapper && owner != top) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top) {
                View view = dialog.getWindow().getDecorView();
                canvas.save();
                // The dialog is centred over the screen: on a 1080×1920 root, an 800×400 dialog is
                // drawn at (140, 760).
                canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
                view.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file + " (" + top.getClass().getSimpleName() + ")");
    }
}
