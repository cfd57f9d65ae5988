/*
 * Tests SRSerialInterfacePlugin's dispenser actions by calling them through PageBridge as the page
 * would, checking each answer's status and message code. Card moves made within a test carry over
 * to the later calls in that same test, so the order of calls in each test matters.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldero.sunrizetech.srscdlibrary.api.DralaVan;
import com.daldero.sunrizetech.srscdlibrary.helper.SmartCardHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * SRSerialInterfacePlugin's card dispenser jobs, through DralaVan and SmartCardHelper to the
 * dispenser service (its stand-in holds a SIM card in the reading position).
 */
@RunWith(RobolectricTestRunner.class)
public class CardDispenserTest {
    /**
     * Built after the helper flag is cleared, so the plugin binds afresh for this test.
     */
    private PageBridge page;

    @Before
    public void start() {
        // The helper is one per process: each test starts unbound, with a fresh dispenser.
        SmartCardHelper.getInstance().serviceBound = false;
        page = new PageBridge();
    }

    private PageBridge.Result call(String action) {
        return call(action, new JSONArray());
    }

    private PageBridge.Result call(String action, JSONArray args) {
        // Takes the last answer, which is either the one that ended the callback or the newest one
        // when the 3 s quiet wait ran out; it needs at least one answer.
        List<PageBridge.Result> answers = page.await(page.exec("SRSerialInterfacePlugin", action, args), 3000);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void callsWhileTheServiceIsUnboundAnswerMinus60() {
        // Disconnecting leaves the helper unbound, so each dispenser call after this answers −60.
        new DralaVan(page.activity.getApplicationContext()).disconnect();
        PageBridge.Result out = call("outCard");
        assertFalse(out.ok());
        assertEquals("-60", out.message);
        // The power-on code comes back as the SN call's error.
        PageBridge.Result sn = call("readCardSN");
        assertFalse(sn.ok());
        assertEquals("-60", sn.message);
    }

    @Test
    public void readsTheCardsIccidAndSwappedSerialNumber() {
        // The page's first call: the plugin loads with the app, so the service is bound by now.
        PageBridge.Result iccid = call("readIccid");
        assertTrue(iccid.ok());
        assertEquals("89860000000000000017", iccid.message);
        PageBridge.Result sn = call("readCardSN");
        assertTrue(sn.ok());
        assertEquals("20240600000000012345", sn.message);
    }

    @Test
    public void cardMovesOutBackInAndToTheBin() {
        // Moving the card out leaves nothing at the reader, which is why both reads below answer
        // −2.
        assertEquals("0", call("outCard").message);
        PageBridge.Result iccid = call("readIccid");
        assertFalse(iccid.ok());
        assertEquals("-2", iccid.message);
        assertEquals("-2", call("readCardSN").message);
        // inCard brings the card back to the reader, so reading works again.
        assertTrue(call("inCard").ok());
        assertTrue(call("readIccid").ok());
        assertEquals("0", call("recyclecard").message);
        // Recycling answers success whatever the code; the other moves answer the code as an error.
        PageBridge.Result again = call("recyclecard");
        assertTrue(again.ok());
        assertEquals("-2", again.message);
        assertFalse(call("outCard").ok());
    }

    @Test
    public void writeCTCardWritesTheCardAtTheReaderOnly() {
        // With the card at the reader, writing with an ICCID and a second argument answers 0.
        assertEquals("0", call("writeCTCard", new JSONArray().put("89860000000000000017").put("k1")).message);
        assertEquals("0", call("outCard").message);
        // After outCard there is no card at the reader, so the write answers −2.
        PageBridge.Result none = call("writeCTCard", new JSONArray().put("89860000000000000017"));
        assertFalse(none.ok());
        assertEquals("-2", none.message);
    }
}
