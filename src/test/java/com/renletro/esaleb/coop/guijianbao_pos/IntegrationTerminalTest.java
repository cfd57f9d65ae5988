/*
 * Tests IntegrationTerminalPlugin's actions through PageBridge. These cover ID-card reads whose
 * JSON carries the holder's fields and a base64 photo, text-to-speech through Robolectric's
 * TextToSpeech shadow, wake words fed in through WakeUpEngine.heard, the navigation-bar switch,
 * and a touch-or-timeout notice driven by touch events and the main looper's clock. Each test
 * builds a fresh bridge after clearing the card helper's bound flag.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.MotionEvent;

import com.daldero.sunrizetech.srscdlibrary.helper.SmartCardHelper;
import com.renletro.integrationterminallibrary.voice.WakeUpEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

/** IntegrationTerminalPlugin's jobs: ID card reads, voice, wake words, the bar and the click notice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntegrationTerminalTest {
    private PageBridge page;

    @Before
    public void start() {
        // The helper is per process, so each test starts unbound.
        SmartCardHelper.getInstance().serviceBound = false;
        page = new PageBridge();
    }

    private List<PageBridge.Result> call(String action, JSONArray args) {
        // Returns every answer for the callback, unlike the single-answer helpers in the other
        // tests.
        return page.await(page.exec("IntegrationTerminalPlugin", action, args), 3000);
    }

    /** A read as the page's first call; the answer keeps the callback. */
    private JSONObject read(String action) throws Exception {
        List<PageBridge.Result> answers = call(action, new JSONArray());
        assertTrue(answers.get(0).ok());
        assertTrue(answers.get(0).keepCallback);
        JSONObject card = new JSONObject(answers.get(0).message);
        assertEquals(0, card.getInt("result"));
        assertEquals("王小明", card.getString("name"));
        assertEquals("男", card.getString("gender"));
        assertEquals("汉", card.getString("nation"));
        assertEquals("110108199003071234", card.getString("cardno"));
        assertEquals("20150310", card.getString("effecteddate"));
        assertEquals("20350310", card.getString("expireddate"));
        return card;
    }

    @Test
    public void readIDCardAnswersTheCardWithItsPhotoAsSent() throws Exception {
        byte[] photo = Base64.decode(read("readIDCard").getString("picture"), Base64.DEFAULT);
        // "BM" is the BMP file signature, which shows the photo is passed on as the reader sent
        // it.
        assertEquals("BM", new String(photo, 0, 2, "US-ASCII"));
    }

    @Test
    public void readIDCardLocalTurnsTheSamPixelsIntoAJpeg() throws Exception {
        byte[] jpeg = Base64.decode(read("readIDCardLocal").getString("picture"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded JPEG keeps the 102×126 size of the SAM pixels.
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // A dark face in the middle of a pale ground.
        assertTrue(Color.red(photo.getPixel(51, 63)) < 0xA0);
        assertTrue(Color.blue(photo.getPixel(3, 3)) > 0xE0);
    }

    @Test
    public void makeVoiceSpeaksAndStopVoiceStops() {
        assertTrue(call("makeVoice", new JSONArray().put("请取走您的卡")).get(0).ok());
        // The plugin's TextToSpeech is taken as the most recently created instance.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("请取走您的卡", tts.getLastSpokenText());
        // QUEUE_FLUSH means the new text replaces anything still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        call("stopVoice", new JSONArray());
        assertTrue(tts.isStopped());
    }

    @Test
    public void wakeUpHandsEachWakeWordToThePage() throws Exception {
        String id = page.exec("IntegrationTerminalPlugin", "wakeUp", new JSONArray());
        // Fires the wake word as if the engine had heard it; the plugin answers with the word and
        // keeps the callback.
        WakeUpEngine.heard("你好小易");
        List<PageBridge.Result> answers = page.await(id, 1000);
        assertTrue(answers.get(0).ok());
        assertTrue(answers.get(0).keepCallback);
        assertEquals("你好小易", answers.get(0).message);
    }

    @Test
    public void navigationBarNeedsARootShell() {
        PageBridge.Result answer = call("isShowNavigationBar", new JSONArray().put(false)).get(0);
        assertFalse(answer.ok());
        assertEquals("操作失败，请检查权限", answer.message);
    }

    @Test
    public void clickNoticAnswersZeroOnTouchAndOneWhenTheCountdownEnds() {
        // Starts a 2 s notice and then taps once, with a down event followed by an up event.
        String id = page.exec("IntegrationTerminalPlugin", "clickNotic", new JSONArray().put(2));
        long t = SystemClock.uptimeMillis();
        page.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // The tap answers once and keeps the callback open, so await stops only after 300 ms of
        // quiet.
        assertEquals(1, page.await(id, 300).size());
        // Advancing the looper's clock by 2 s lets the countdown reach its end without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // await gathers every answer for the id from the start, so this returns both the tap
        // answer and the countdown answer.
        List<PageBridge.Result> answers = page.await(id, 300);
        assertEquals(2, answers.size());
        assertEquals("0", answers.get(0).message);
        assertEquals("1", answers.get(1).message);
    }
}
