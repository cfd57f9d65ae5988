/*
 * Calls the POS, printer, SM4, update, OCR, command-relay and wyg plugins through a PageBridge as
 * the page would, checking both answers and side effects. Printing is seen through the static
 * recorders RecordingPrinter.jobs and USBAPI.received, which keep output from earlier tests, so
 * each test notes their size first and reads only what it added. Network plugins talk to a local
 * SaleServer started on a free port and stopped in finally. call returns the last answer gathered
 * over the given wait, or null when none came.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.zenvavan.pos.sdk.impl.RecordingPrinter;

import com.renletro.cordova.commandtransfer.SaleServer;
import com.szsicod.print.io.USBAPI;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The POS, printer, update, OCR, relay and wyg plugins, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PosPluginsTest {
    /**
     * A new bridge for each test, since JUnit builds a fresh instance for every test method.
     */
    private final PageBridge page = new PageBridge();

    private PageBridge.Result call(String service, String action, JSONArray args, long quietMillis) {
        List<PageBridge.Result> answers = page.await(page.exec(service, action, args), quietMillis);
        // Only the last answer counts, such as the final result after progress updates; null when
        // nothing came, which makes a caller's later ok() throw.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    private static JSONArray args(Object... values) {
        JSONArray array = new JSONArray();
        for (Object v : values) {
            array.put(v);
        }
        return array;
    }

    @Test
    public void wangposInitGivesPosInfoAndPrints() throws Exception {
        // Before init, getPosInfo is expected to refuse with 不是POS机.
        PageBridge.Result before = call("WangposPlugin", "getPosInfo", args(), 300);
        assertFalse(before.ok());
        assertEquals("不是POS机", before.message);

        assertTrue(call("WangposPlugin", "init", args(), 300).ok());
        JSONObject info = new JSONObject(call("WangposPlugin", "getPosInfo", args(), 300).message);
        // en is the device serial; package and classpath name the app and its main activity.
        assertEquals(Build.SERIAL, info.getString("en"));
        assertEquals("com.renletro.esaleb.coop.guijianbao_pos", info.getString("package"));
        assertEquals("com.renletro.esaleb.coop.guijianbao_pos.MainActivity", info.getString("classpath"));

        // jobs keeps earlier tests' output, so the new job is found at the old size.
        int printed = RecordingPrinter.jobs.size();
        // The Base64 argument decodes to 5 bytes, printed centred.
        assertTrue(call("WangposPlugin", "print_img", args("aGVsbG8="), 300).ok());
        assertEquals("image CENTER 5 bytes", RecordingPrinter.jobs.get(printed));
        // %%% is not valid Base64 and is answered with 参数错误.
        PageBridge.Result bad = call("WangposPlugin", "print_img", args("%%%"), 300);
        assertEquals("参数错误", bad.message);
    }

    @Test
    public void wangposMapsSizeStyleAndGravityArguments() {
        call("WangposPlugin", "init", args(), 300);
        // Arguments after the text pick size (0 small, 2 large, 3 extra large), style (1 bold, 2
        // italic) and gravity (1 centre, 2 right); missing or out-of-range values such as 9 fall
        // back to medium, normal and left.
        Object[][] cases = {
            {args("a"), "text SONG MEDIUM NORMAL LEFT a"},
            {args("b", 0, 2, 2), "text SONG SMALL ITALIC RIGHT b"},
            {args("c", 3, 1, 1), "text SONG EXTRALARGE BOLD CENTER c"},
            {args("d", 2), "text SONG LARGE NORMAL LEFT d"},
            {args("e", 9, 9, 9), "text SONG MEDIUM NORMAL LEFT e"},
        };
        for (Object[] c : cases) {
            int printed = RecordingPrinter.jobs.size();
            // No await here: the job is expected in jobs as soon as exec returns.
            page.exec("WangposPlugin", "print_txt", (JSONArray) c[0]);
            assertEquals(c[1], RecordingPrinter.jobs.get(printed));
        }
    }

    @Test
    public void sm4EncodeDecodeRoundTripsAndDeviceNumIsCached() throws Exception {
        // encode then decode must give the text back, Chinese characters and spaces included.
        PageBridge.Result encoded = call("SM4codePlugin", "encode", args("缴费 POS 42"), 3000);
        assertTrue(encoded.ok());
        assertEquals("缴费 POS 42", call("SM4codePlugin", "decode", args(encoded.message), 3000).message);
        assertEquals("参数为空", call("SM4codePlugin", "decode", args(), 3000).message);

        // The first getDeviceNum answer is the serial; the second, waited on longer, must match
        // and must close the callback.
        assertEquals(Build.SERIAL, call("SM4codePlugin", "getDeviceNum", args(), 300).message);
        PageBridge.Result cached = call("SM4codePlugin", "getDeviceNum", args(), 3000);
        assertEquals(Build.SERIAL, cached.message);
        assertFalse(cached.keepCallback);
    }

    @Test
    public void authcodeEncryptsModelEnTimeAndRandomWithTheRandomInClear() throws Exception {
        // The en value is read from the POS preferences, so one is stored before asking.
        page.activity.getSharedPreferences("POS", Context.MODE_PRIVATE).edit().putString("en", "EN77").commit();
        // The first ten digits of the 14-digit time inside the code, taken to the hour.
        String now = new SimpleDateFormat("yyyyMMddHH").format(new Date());
        // The answer is the encrypted text and an 8-digit random, comma-separated; decoding the
        // first part gives model, en, time and the same random.
        String[] code = call("SM4codePlugin", "authcode", args(), 3000).message.split(",");
        assertEquals(2, code.length);
        assertTrue(code[1].matches("\\d{8}"));
        String[] plain = call("SM4codePlugin", "decode", args(code[0]), 3000).message.split(",");
        assertEquals(Build.MODEL, plain[0]);
        assertEquals("EN77", plain[1]);
        assertTrue(plain[2].matches("\\d{14}") && plain[2].startsWith(now));
        assertEquals(code[1], plain[3]);
    }

    @Test
    public void ykprinterSendsGbkTextAndTheCutCommand() throws Exception {
        // received keeps bytes from earlier tests, so only those after this offset are compared.
        int sent = USBAPI.received.size();
        page.exec("YkprinterPlugin", "print", args("合计 12元"));
        page.exec("YkprinterPlugin", "cut", args());
        byte[] bytes = USBAPI.received.toByteArray();
        byte[] text = "合计 12元".getBytes(Charset.forName("GBK"));
        byte[] expected = new byte[text.length + 4];
        System.arraycopy(text, 0, expected, 0, text.length);
        // The four cut bytes follow the GBK text directly, with nothing between.
        System.arraycopy(new byte[] {0x1d, 0x56, 0x41, 20}, 0, expected, text.length, 4);
        assertArrayEquals(expected, Arrays.copyOfRange(bytes, sent, bytes.length));
        // A print with no argument answers with the JSON_EXCEPTION status.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), call("YkprinterPlugin", "print", args(), 300).status);
    }

    @Test
    public void autoUpdateDownloadsWithProgressThenOffersTheInstall() throws Exception {
        assertEquals("1", call("AutoUpdatePlugin", "versionCode", args(), 300).message);
        SaleServer server = SaleServer.start(0);
        try {
            // The download is compared byte for byte with the pom.xml in the working directory,
            // and its path must be under the app's files directory.
            PageBridge.Result done = call("AutoUpdatePlugin", "download",
                    args("http://127.0.0.1:" + server.port() + "/files/pom.xml"), 5000);
            assertTrue(done.message, done.ok());
            assertTrue(done.message, done.message.startsWith(page.activity.getFilesDir().getAbsolutePath()));
            assertArrayEquals(Files.readAllBytes(new File("pom.xml").toPath()), Files.readAllBytes(new File(done.message).toPath()));
            NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification 1001 is left titled 点击安装 at 100 percent progress.
            Notification last = shadowOf(manager).getNotification(1001);
            assertEquals("点击安装", last.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(100, last.extras.getInt(Notification.EXTRA_PROGRESS));
            // The install intent has the APK MIME type and a content URI under the app's provider
            // authority.
            Intent install = shadowOf(page.activity).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.renletro.esaleb.coop.guijianbao_pos.provider", install.getData().getAuthority());

            // A missing file fails with a message that contains 404.
            PageBridge.Result missing = call("AutoUpdatePlugin", "download",
                    args("http://127.0.0.1:" + server.port() + "/files/no-such.apk"), 5000);
            assertFalse(missing.ok());
            assertTrue(missing.message.contains("404"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void baiduOcrRefusedTokenAnswersTheTokenError() {
        // The token request is expected to be refused, so the answer starts with the token error
        // prefix.
        PageBridge.Result r = call("BaiduOCRIdCardPlugin", "readInfo", args(0, "file:///tmp/front.jpg"), 300);
        assertFalse(r.ok());
        assertTrue(r.message, r.message.startsWith("AK，SK方式获取token失败:"));
    }

    @Test
    public void commandRelayHandsOutACommandAndTakesTheAnswerBack() throws Exception {
        SaleServer server = SaleServer.start(0);
        try {
            // One command is queued for S9 before the client polls.
            server.queue("S9", "{\"cmd\":\"readCard\"}");
            String base = "http://127.0.0.1:" + server.port() + "/";
            // startCheckMsg polls the base URL for S9 and answers with the queued command, nested
            // under body.
            PageBridge.Result command = call("CommandTransferClient", "startCheckMsg", args(base, "S9"), 5000);
            assertTrue(command.ok());
            assertEquals("readCard", new JSONObject(command.message).getJSONObject("body").getString("cmd"));
            // resultReturn sends card-ok back, and the server records it against S9.
            assertTrue(call("CommandTransferClient", "resultReturn", args("card-ok"), 5000).ok());
            assertEquals("resultReturned S9 card-ok", server.answers.get(0));
            // Without arguments, startCheckMsg fails.
            assertFalse(call("CommandTransferClient", "startCheckMsg", args(), 5000).ok());
        } finally {
            server.stop();
        }
    }

    @Test
    public void wygOpensSelectAndOrderUrlsAndPassesTheBroadcastBack() throws Exception {
        // selectNo starts an activity for a URL that carries the query string, and its callback
        // stays open.
        String id = page.exec("WygSelectNoCordovaPlugin", "selectNo", args("city=024"));
        page.await(id, 300);
        assertEquals("skip.esaleb://app.wyg.selectno?city=024", shadowOf(page.activity).getNextStartedActivity().getDataString());

        // A broadcast with this action sends its data extra back on selectNo's callback, which is
        // kept open.
        page.activity.sendBroadcast(new Intent("com.esaleb.wyg").putExtra("data", "18600000000"));
        List<PageBridge.Result> answers = page.await(id, 300);
        assertEquals("18600000000", answers.get(0).message);
        assertTrue(answers.get(0).keepCallback);

        // createOrder builds its query from the JSON's no and pkg fields, in that order.
        page.await(page.exec("WygSelectNoCordovaPlugin", "createOrder", args(new JSONObject().put("no", "186").put("pkg", "5"))), 300);
        assertEquals("skip.esaleb://app.wyg.order?no=186&pkg=5", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }
}
