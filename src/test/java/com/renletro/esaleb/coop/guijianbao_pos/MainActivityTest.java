/*
 * Starts the app through PageBridge, checks the page it loads and a configured plugin, then calls
 * ForwardPagePlugin.forwardTo and checks its single answer and the new page URL.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsConfigPluginsAndAnswersThePage() {
        PageBridge page = new PageBridge();
        // The start page is where the app loads before any plugin call.
        assertEquals("file:///android_asset/www/index.html", page.url());
        assertNotNull(page.appView.getPluginManager().getPlugin("ForwardPagePlugin"));

        String id = page.exec("ForwardPagePlugin", "forwardTo", new JSONArray().put("next.html").put("a"));
        List<PageBridge.Result> answers = page.await(id, 2000);

        assertEquals(1, answers.size());
        assertTrue(answers.get(0).ok());
        // The answer wraps the second argument as a one-element array under "parm".
        assertEquals("[{\"parm\":\"a\"}]", answers.get(0).message);
        assertEquals("file:///android_asset/www/next.html", page.url());
    }
}
