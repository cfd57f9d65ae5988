/*
 * Runs the IDRecPlugin "identity" action against an ID-card module on serial port /dev/ttyS1 and
 * checks the JSON the page receives; exec returns a callback id, and await gathers its answers
 * within 4000 ms.
 */
package org.apache.cordova.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android_serialport_api.SerialPort;

import com.renletro.esaleb.coop.guijianbao_pos.PageBridge;
import com.renletro.reader.standin.IdCardModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The page reads the ID card on the serial reader module. */
@RunWith(RobolectricTestRunner.class)
public class IDRecPluginTest {

    @Test
    public void identityAnswersTheCardOnTheReader() throws Exception {
        // Attached before the plugin opens the port; opening a path with nothing attached throws
        // IOException.
        SerialPort.attach("/dev/ttyS1", new IdCardModule(new String[]{"李四", "2", "03", "19851231",
                "上海市黄浦区中山东一路1号", "310101198512311234", "上海市公安局黄浦分局", "20150601", "长期"}));
        PageBridge page = new PageBridge();

        String id = page.exec("IDRecPlugin", "identity", new JSONArray());
        List<PageBridge.Result> answers = page.await(id, 4000);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0).ok());
        JSONObject card = new JSONObject(answers.get(0).message);
        assertEquals("李四", card.getString("name"));
        // The module holds sex "2" and nation "03"; the plugin must turn them into text and join
        // the validity dates as "2015.06.01-长期".
        assertEquals("女", card.getString("sex"));
        assertEquals("回族", card.getString("nation"));
        assertEquals("19851231", card.getString("birthday"));
        assertEquals("上海市黄浦区中山东一路1号", card.getString("address"));
        assertEquals("310101198512311234", card.getString("idcardno"));
        assertEquals("上海市公安局黄浦分局", card.getString("grantdept"));
        assertEquals("2015.06.01-长期", card.getString("userlife"));
        // Only the photo's presence is checked.
        assertTrue(card.getString("img").length() > 100);
    }
}
