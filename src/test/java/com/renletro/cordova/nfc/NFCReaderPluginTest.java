package com.renletro.cordova.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import com.renletro.esaleb.coop.guijianbao_pos.PageBridge;
import com.renletro.reader.ReaderManagerService;
import com.renletro.reader.standin.DecodeServer;
import com.renletro.reader.standin.ResidentCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The page reads an ID card held to the phone's NFC reader, decoded by the decode server. */
@RunWith(RobolectricTestRunner.class)
public class NFCReaderPluginTest {

    private DecodeServer server;

    @Before
    public void startServer() throws Exception {
        // The same account, password and key are set as properties below; start(0) returns the
        // free port it bound.
        server = new DecodeServer("shop", "secret", "0123456789abcdef");
        System.setProperty("reader.host", "127.0.0.1");
        System.setProperty("reader.port", String.valueOf(server.start(0)));
        System.setProperty("reader.account", "shop");
        System.setProperty("reader.password", "secret");
        System.setProperty("reader.key", "0123456789abcdef");
        ReaderManagerService.stopServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // All five properties are cleared, so the next test sets its own port and credentials.
        for (String name : new String[]{"host", "port", "account", "password", "key"}) {
            System.clearProperty("reader." + name);
        }
        ReaderManagerService.stopServer();
    }

    /**
     * Returns a bridge with the plugin already initialised; the init answers are awaited for 500
     * ms and ignored.
     */
    private static PageBridge started() {
        PageBridge page = new PageBridge();
        String init = page.exec("NFCReaderPlugin", "init", new JSONArray());
        page.await(init, 500);
        return page;
    }

    /** The phone's NFC reader, once openNfc has put it in reader mode. */
    private static ShadowNfcAdapter readerMode(PageBridge page, String open) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(page.activity));
        // Checks up to 60 times, each after waiting 50 ms on the open call, so about 3 s in all;
        // results gathered meanwhile are ignored.
        for (int i = 0; i < 60 && !nfc.isInReaderMode(); i++) {
            page.await(open, 50);
        }
        assertTrue(nfc.isInReaderMode());
        return nfc;
    }

    @Test
    public void aCardOnTheReaderComesBackAsItsJson() throws Exception {
        PageBridge page = started();
        // openNfc's single argument is 20 here; with 1, the timeout test expects the error within
        // 3000 ms.
        String open = page.exec("NFCReaderPlugin", "openNfc", new JSONArray().put(20));
        ShadowNfcAdapter nfc = readerMode(page, open);

        nfc.dispatchTagDiscovered(ResidentCard.tag(new String[0]));
        List<PageBridge.Result> opened = page.await(open, 2000);
        // The card's JSON comes on its own callback id, not the open call's, and keeps that
        // callback open.
        List<PageBridge.Result> cards = page.await("NFCReaderPlugin1", 4000);

        assertTrue(opened.get(opened.size() - 1).ok());
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).keepCallback);
        JSONObject card = new JSONObject(cards.get(0).message);
        assertEquals(0, card.getInt("result"));
        assertEquals("张三", card.getString("name"));
        assertEquals("汉族", card.getString("nation"));
        assertEquals("110101199001011234", card.getString("cardno"));
        assertEquals("北京市公安局东城分局", card.getString("issuedat"));
        assertEquals("20100101", card.getString("effecteddate"));
        assertEquals("20300101", card.getString("expireddate"));
        // Newlines are stripped so that only the encoded characters are counted, however the
        // encoder wraps lines.
        assertEquals(1368, card.getString("picture").replace("\n", "").length());
        assertFalse("the reader is let go", nfc.isInReaderMode());
    }

    @Test
    public void openNfcWithNoCardEndsInTheTimeoutError() {
        PageBridge page = started();
        String open = page.exec("NFCReaderPlugin", "openNfc", new JSONArray().put(1));
        List<PageBridge.Result> answers = page.await(open, 3000);

        assertEquals(1, answers.size());
        assertFalse(answers.get(0).ok());
        // The error answer is the string -1, and reader mode has been turned off again.
        assertEquals("-1", answers.get(0).message);
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(page.activity)).isInReaderMode());
    }

    @Test
    public void closeNfcStopsTheReader() {
        PageBridge page = started();
        ShadowNfcAdapter nfc = readerMode(page, page.exec("NFCReaderPlugin", "openNfc", new JSONArray().put(2)));
        page.await(page.exec("NFCReaderPlugin", "closeNfc", new JSONArray()), 300);

        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void aFirstCallWaitsForTheReadersToBeBuilt() throws Exception {
        // The settings stay busy until just after the page's first call, which builds the plugin.
        CountDownLatch held = new CountDownLatch(1), calling = new CountDownLatch(1);
        // This thread holds the ReaderManagerService class lock until the bridge is built and then
        // for 300 ms more, so the first exec has to wait for the lock.
        new Thread(() -> {
            synchronized (ReaderManagerService.class) {
                held.countDown();
                try {
                    calling.await();
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        // Makes sure the lock is already held before the bridge is created.
        held.await();
        PageBridge page = new PageBridge();
        calling.countDown();
        List<PageBridge.Result> code = page.await(page.exec("NFCReaderPlugin", "getRegisterCode", new JSONArray().put("seed")), 500);

        assertTrue(code.get(0).message, code.get(0).ok());
        // 40 upper-case hex digits.
        assertTrue(code.get(0).message.matches("[0-9A-F]{40}"));
    }
}
