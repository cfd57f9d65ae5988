/*
 * Drives the face, liveness and body-check plugins through PageBridge, with CameraFeed supplying
 * the camera frames and surfaces. Answers arrive as base64 images or JSON, and are decoded with
 * BitmapFactory to check that a real picture came back. Comparison inputs are small faces drawn on
 * a Canvas and PNG-encoded, so the test controls how alike they are.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The face and body checks, called as the page calls them; the camera is {@link CameraFeed}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceChecksTest {
    /**
     * A fresh bridge for each test, because JUnit builds a new instance for every test method.
     */
    private final PageBridge page = new PageBridge();

    private PageBridge.Result call(String service, String action, JSONArray args) {
        List<PageBridge.Result> answers = page.await(page.exec(service, action, args), 5000);
        // Each of these actions must answer exactly once within the 5 s quiet window; a second
        // answer fails the test.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Draws a 64×64 face (wall, skin oval, two eyes at eyeY, and a mouth of half-height
     * mouthHeight) and returns it as base64 PNG without line breaks.
     */
    private static String face(float eyeY, float mouthHeight) {
        Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(60, 90, 140));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(13, 6, 51, 58, paint);
        paint.setColor(Color.rgb(40, 25, 25));
        canvas.drawCircle(24, eyeY, 3, paint);
        canvas.drawCircle(40, eyeY, 3, paint);
        canvas.drawOval(24, 44 - mouthHeight, 40, 44 + mouthHeight, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void checkRunsTheLivenessStepsAndAnswersTheFrame() {
        PageBridge.Result answer = call("SRfacecheckPlugin", "check", new JSONArray());
        assertTrue(answer.message, answer.ok());
        Bitmap frame = image(answer.message);
        // Only the shorter side is compared, so the frame passes in either orientation.
        assertEquals(480, Math.min(frame.getWidth(), frame.getHeight()));
    }

    @Test
    public void authAnswersTheEnginesLikenessOfTheTwoFaces() {
        // The two faces differ in eye height (24 vs 20) and mouth height (2 vs 6), so the engine
        // should score them below 1.
        String one = face(24, 2), other = face(20, 6);
        PageBridge.Result same = call("SRfacecheckPlugin", "auth", new JSONArray().put(one).put(one));
        PageBridge.Result different = call("SRfacecheckPlugin", "auth", new JSONArray().put(one).put(other));
        assertEquals("1.0", same.message);
        assertTrue(different.ok());
        assertTrue(different.message, Double.parseDouble(different.message) < 1);
    }

    @Test
    public void authOfAnUndecodableImageAnswersTheError() {
        String notAnImage = Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP);
        // The second image is valid base64 but not a picture, so it fails to decode.
        PageBridge.Result answer = call("SRfacecheckPlugin", "auth", new JSONArray().put(face(24, 2)).put(notAnImage));
        assertFalse(answer.ok());
        assertEquals("ZYDetector: no image to compare", answer.message);
    }

    @Test
    public void catchFaceAnswersTheFaceCrop() {
        PageBridge.Result answer = call("SRfacecheckPlugin", "catchFace", new JSONArray());
        assertTrue(answer.message, answer.ok());
        assertNotNull(image(answer.message));
    }

    @Test
    public void catchFaceAndCheckAnswersTheLicenceRefusalAndALaterCheckItsOwnPicture() {
        // The first call answers error "9", and a check run after it still answers a decodable
        // picture.
        PageBridge.Result answer = call("SRfacecheckPlugin", "catchFaceAndCheck", new JSONArray());
        assertFalse(answer.ok());
        assertEquals("9", answer.message);
        PageBridge.Result check = call("SRfacecheckPlugin", "check", new JSONArray());
        assertTrue(check.ok());
        assertNotNull(image(check.message));
    }

    @Test
    public void zjHuotiSearchAnswersTheCapturedFace() {
        PageBridge.Result answer = call("ZJHuotiPlugin", "search", new JSONArray());
        assertTrue(answer.message, answer.ok());
        assertEquals(640, image(answer.message).getWidth());
    }

    @Test
    public void bodyCheckTakesThePictureThenAnswersTheCheckedData() {
        PageBridge.Result answer = call("PertraitbodycheckPlugin", "checkBody", new JSONArray());
        assertTrue(answer.message, answer.ok());
        // The picture comes with keep-callback set. call still saw only one answer, so no checked
        // data arrived before the quiet window closed.
        assertTrue(answer.keepCallback);
        assertNotNull(image(answer.message));
    }

    @Test
    public void infraredCheckBodyAnswersTheEnrolmentResult() throws Exception {
        PageBridge.Result answer = call("InfraredcameraPlugin", "checkBody", new JSONArray());
        assertTrue(answer.ok());
        JSONObject result = new JSONObject(answer.message);
        assertEquals(1, result.getInt("checkresult"));
        assertNotNull(image(result.getString("data")));
    }

    @Test
    public void infraredCheckBodyBackedOutAnswersAnError() {
        // Started without awaiting, so the activity this call starts can be cancelled before
        // runStartedActivities would run it.
        String id = page.exec("InfraredcameraPlugin", "checkBody", new JSONArray());
        shadowOf(Looper.getMainLooper()).idle();
        // This takes the started intent off the queue, so the later await finds nothing to run and
        // sees only the result delivered here.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        List<PageBridge.Result> answers = page.await(id, 1000);
        assertEquals(1, answers.size());
        assertFalse(answers.get(0).ok());
    }
}
