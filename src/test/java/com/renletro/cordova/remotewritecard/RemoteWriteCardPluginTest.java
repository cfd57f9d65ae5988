/*
 * Drives RemoteWriteCardPlugin from the page against RwCardServer and the shadow Bluetooth
 * adapter. init opens a session with the server. The server then sends its listed commands one
 * after another, and its replies queue holds what the plugin sends back, in order, so reply must
 * be called in that same order. Page-side jobs save a reader address, read the SIM's ICCID through
 * it, list paired readers, and keep callbacks open so server connects and messages reach the page.
 */
package com.renletro.cordova.remotewritecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renletro.esaleb.coop.guijianbao_pos.PageBridge;
import com.renletro.rwcard.RwCardServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** RemoteWriteCardPlugin's jobs, from the page, against the stand-in server and SR reader. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWriteCardPluginTest {
    /**
     * Saved with saveBluetooth; the SR reader at this address is the one whose SIM answers.
     */
    private static final String READER = "00:11:22:33:44:55";
    /**
     * The ICCID that readICCID is expected to return once READER is saved.
     */
    private static final String ICCID = "89860012345678901234";
    private PageBridge page;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        page = new PageBridge();
        // Bluetooth permissions are granted and the adapter switched on before each test, so only
        // the tests that turn it off see a disabled adapter.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private String exec(String action, Object... args) {
        // The arguments go into the JSON array in order, so exec("init", url, code, data) reaches
        // the plugin as [url, code, data].
        return page.exec("RemoteWriteCardPlugin", action, new JSONArray(Arrays.asList(args)));
    }

    private List<PageBridge.Result> call(String action, Object... args) {
        return page.await(exec(action, args), 2000);
    }

    private static String only(List<PageBridge.Result> results) {
        // Fails on any count other than one answer, and prints the whole list so stray answers
        // show up.
        assertEquals(results.toString(), 1, results.size());
        return results.get(0).message;
    }

    /** Starts the server with the commands, and the plugin's session with it; the init answer. */
    private RwCardServer session(String authCode, String... commands) throws Exception {
        // The server accepts only "AUTH" and sends the commands once init connects.
        RwCardServer server = RwCardServer.start(0, "AUTH", commands);
        List<PageBridge.Result> init = page.await(exec("init", "http://127.0.0.1:" + server.port(), authCode, "biz"), 1500);
        // init answers "0" for the accepted code and "-1" for any other, within 1.5 s.
        assertEquals(authCode.equals("AUTH") ? "0" : "-1", init.get(0).message);
        return server;
    }

    private static JSONObject reply(RwCardServer server, String command) throws Exception {
        // Waits up to 10 s for the next reply. A reply to a different command fails the assertion,
        // and a timeout gives null and throws.
        JSONObject reply = server.replies.poll(10, TimeUnit.SECONDS);
        assertEquals(command, reply.getJSONObject("head").getString("command"));
        return reply;
    }

    @Test
    public void initRelaysTheServersCardCommandsToTheSimInTheReader() throws Exception {
        // The reader is saved before the session so that LIST_CARD finds it. Without it, LIST_CARD
        // fails, as in listCardWithoutAReaderAnswersFail.
        only(call("saveBluetooth", READER));
        RwCardServer server = session("AUTH", "LIST_CARD", "CONNECT_CARD",
                "APDU:A0A40000023F00,A0A40000022FE2,A0B000000A", "DISCONNECT_CARD");

        assertEquals("[\"BTReader_Android\"]", reply(server, "LIST_CARD").get("body").toString());
        assertEquals(0, reply(server, "CONNECT_CARD").getJSONObject("head").getInt("code"));
        // Three APDUs in one command bring one reply whose body holds the three responses in the
        // order sent.
        assertEquals("[\"9F16\",\"9F16\",\"986800214365870921439000\"]", reply(server, "APDU").get("body").toString());
        assertEquals("cardOffSuccess", reply(server, "DISCONNECT_CARD").getJSONObject("head").getString("message"));
    }

    @Test
    public void initIsRefusedAnUnknownAuthCodeAndEmptyBusinessData() throws Exception {
        session("WRONG");
        // An empty business-data argument is refused with "-1" even with the accepted code, and
        // port 1 is never reached.
        assertEquals("-1", only(call("init", "http://127.0.0.1:1", "AUTH", "")));
    }

    @Test
    public void listCardWithoutAReaderAnswersFail() throws Exception {
        RwCardServer server = session("AUTH", "LIST_CARD");
        JSONObject head = reply(server, "LIST_CARD").getJSONObject("head");
        assertEquals(-1, head.getInt("code"));
        assertEquals("fail", head.getString("message"));
    }

    @Test
    public void onConnectTellsThePageOfTheServersConnectAndDisconnect() throws Exception {
        String events = exec("onConnect");
        // The 300 ms wait clears any answer to registering, so the later wait sees only the
        // server's events.
        page.await(events, 300);
        RwCardServer server = session("AUTH", "CONNECT", "DISCONNECT");
        reply(server, "DISCONNECT");
        List<PageBridge.Result> results = page.await(events, 1000);
        assertEquals("{\"connected\":true,\"param\":\"\"}", results.get(0).message);
        assertEquals("{\"connected\":false,\"param\":\"\"}", results.get(1).message);
        // The callback stays open after the disconnect event, so later events can still arrive on
        // it.
        assertTrue(results.get(1).keepCallback);
    }

    @Test
    public void returnConnectResultAnswersTheServersConnect() throws Exception {
        String events = exec("onConnect");
        page.await(events, 300);
        RwCardServer server = session("AUTH", "CONNECT");
        assertEquals(1, page.await(events, 1000).size());

        // returnConnectResult gives the page no answer of its own; the -2 goes into the server's
        // CONNECT reply as its code, with the message checked below.
        assertTrue(call("returnConnectResult", -2).isEmpty());
        JSONObject head = reply(server, "CONNECT").getJSONObject("head");
        assertEquals(-2, head.getInt("code"));
        assertEquals("此卡是成卡", head.getString("message"));
    }

    @Test
    public void onMessageHandsTheServersMessagesToThePageSkippingEmptyOnes() throws Exception {
        String messages = exec("onMessage");
        page.await(messages, 300);
        // The empty middle message never reaches the page, so two answers come back, not three.
        session("AUTH", "MESSAGE:hello", "MESSAGE:", "MESSAGE:bye");
        List<PageBridge.Result> results = page.await(messages, 1500);
        assertEquals(2, results.size());
        assertEquals("hello", results.get(0).message);
        assertEquals("bye", results.get(1).message);
    }

    @Test
    public void readICCIDReadsTheSimInTheSavedReader() {
        // With no reader saved, readICCID answers "-3".
        assertEquals("-3", only(call("readICCID")));
        only(call("saveBluetooth", READER));
        assertEquals(ICCID, only(call("readICCID")));
    }

    @Test
    public void saveBluetoothAndIsHaveBluetoothRoundTripTheReader() {
        assertEquals("", only(call("isHaveBluetooth")));
        assertEquals("0", only(call("saveBluetooth", READER)));
        assertEquals(READER, only(call("isHaveBluetooth")));
        // Saving an empty address answers "-1", yet the next line shows the saved reader is
        // cleared anyway.
        assertEquals("-1", only(call("saveBluetooth", "")));
        assertEquals("", only(call("isHaveBluetooth")));
    }

    @Test
    public void setDeviceListEventListsThePairedSrReaders() {
        BluetoothDevice reader = adapter.getRemoteDevice(READER);
        BluetoothDevice pen = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(reader).setName("SR-Reader");
        shadowOf(pen).setName("Pen");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(reader, pen)));
        // Of the two paired devices, only the one named SR-Reader is listed. The wait is 4 s.
        List<PageBridge.Result> list = page.await(exec("setDeviceListEvent"), 4000);
        assertEquals("[{\"name\":\"SR-Reader\"}]", list.get(0).message);

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, setDeviceListEvent fails with "-1".
        PageBridge.Result off = call("setDeviceListEvent").get(0);
        assertFalse(off.ok());
        assertEquals("-1", off.message);
    }
}
