/*
 * Stands in for the device camera under Robolectric. The static open methods record every Camera
 * handed out. tick, which PageBridge calls on each polling pass, first fires surfaceCreated once
 * for each SurfaceView holder in every open screen's view tree. It then advances one shared frame
 * counter and pushes a synthetic NV21 frame, sized to the camera's preview size, into each
 * previewing camera's callback. close fires surfaceDestroyed for a closing screen's holders. The
 * open list, created set and counter are static, so the resetter clears them, and the nested Jpeg
 * shadow turns NV21 back into pixels for Bitmap's JPEG encoder.
 */
package com.renletro.esaleb.coop.guijianbao_pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The device's camera for the runner and the tests (robolectric.properties names it as a shadow):
 * Robolectric's camera delivers no frames and its surfaces are never created. Each tick creates the
 * surfaces of the screens' SurfaceViews, as the window system does, and gives every previewing
 * camera one NV21 frame of a made-up living person: a face that sways, opens its mouth and blinks.
 * {@link Jpeg} encodes NV21 images, which Robolectric's YuvImage can't.
 */
@Implements(Camera.class)
public class CameraFeed extends ShadowCamera {
    /**
     * Every camera opened through this shadow, in opening order; tick drops a camera only once its
     * shadow reports it released.
     */
    private static final List<Camera> OPEN = new ArrayList<>();
    /**
     * Holders whose surfaceCreated has already fired, compared by identity so that holders which
     * compare equal are still told apart. Membership is what keeps creation and destruction to
     * once per holder.
     */
    private static final Set<SurfaceHolder> CREATED = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Ticks since the last reset. All previewing cameras get the same n within one tick, so they
     * see the scene in the same phase.
     */
    private static int frameNo;

    @Implementation
    protected static Camera open(int cameraId) {
        // Delegating to ShadowCamera keeps its released and previewing bookkeeping, which tick
        // reads back through Shadow.extract.
        Camera camera = ShadowCamera.open(cameraId);
        OPEN.add(camera);
        return camera;
    }

    @Implementation
    protected static Camera open() {
        // The no-argument open is camera 0, recorded through the same path.
        return open(0);
    }

    @Resetter
    public static void reset() {
        OPEN.clear();
        CREATED.clear();
        frameNo = 0;
    }

    /** Creates the screens' new surfaces, then hands one frame to each previewing camera. */
    public static void tick(List<Activity> screens) {
        // Iterates a copy, so a callback that opens or closes a screen can change the caller's
        // list without breaking this loop.
        for (Activity screen : new ArrayList<>(screens)) {
            for (SurfaceView view : surfaceViews(screen.getWindow().getDecorView(), new ArrayList<>())) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                // add answers false for a holder that is already created, so its callbacks run
                // once rather than on every tick.
                if (CREATED.add(holder)) {
                    // A copy again, because surfaceCreated may add or remove callbacks on the
                    // holder it is given.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
            }
        }
        // Incremented before any frame goes out, so the first tick after a reset draws frame 1.
        frameNo++;
        for (Camera camera : new ArrayList<>(OPEN)) {
            CameraFeed shadow = Shadow.extract(camera);
            // A released camera is removed here, and it never receives a frame again.
            if (shadow.isReleased()) {
                OPEN.remove(camera);
            } else if (shadow.isPreviewing()) {
                // The size is read fresh on every tick, so the frame follows whatever preview size
                // the app last set.
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadow.invokePreviewCallback(frame(size.width, size.height, frameNo));
            }
        }
    }

    /** The screen's window goes: its surfaces are destroyed. */
    public static void close(Activity screen) {
        for (SurfaceView view : surfaceViews(screen.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // remove answers true only for holders that tick created, so a surface is destroyed
            // once and a later tick can create it again.
            if (CREATED.remove(holder)) {
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceDestroyed(holder);
                }
            }
        }
    }

    /**
     * Depth-first walk that collects every SurfaceView into found; it does not look inside a
     * SurfaceView, and it returns the same list so callers can start it with an empty one.
     */
    private static List<SurfaceView> surfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                surfaceViews(group.getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Frame n of the scene: a skin-coloured face on a blue wall, swaying left and right every 24
     * frames, its mouth open in frames 8-15 of 24, its eyes shut in frames 15-19 of 20.
     */
    static byte[] frame(int w, int h, int n) {
        // The centre swings on a sine with a period of 24 frames and an amplitude of 12% of the
        // width. For w = 640, n = 6 puts cx at 320 + 76.8 and n = 18 at 320 − 76.8.
        double cx = w / 2.0 + Math.sin(n * 2 * Math.PI / 24) * 0.12 * w, cy = h / 2.0;
        double rx = 0.17 * w, ry = 0.3 * h, eye = 0.12 * rx;
        // Integer division makes blocks of 8 frames, and block index mod 3 == 1 opens the mouth to
        // 0.2·ry. For example, n = 8..15 gives block 1 (open), while n = 16 gives block 2 (nearly
        // closed, 0.04·ry).
        double mouthRy = (n / 8) % 3 == 1 ? 0.2 * ry : 0.04 * ry;
        // For example, n = 15..19 and 35..39 have the eyes shut.
        boolean eyesShut = n % 20 >= 15;
        // NV21 layout: a w·h luma plane followed by w·h/2 bytes of interleaved V,U pairs, one pair
        // for each 2×2 block.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = 0x3c5a8c;
                // Points inside the face ellipse, whose semi-axes are rx and ry, get the skin
                // colour; the rest keep the wall colour.
                if (sq((x - cx) / rx) + sq((y - cy) / ry) <= 1) {
                    rgb = 0xe0ac8c;
                    // Two eye discs of radius eye, at ±0.35·rx beside the centre and 0.25·ry above
                    // it; they are not drawn while eyesShut holds.
                    boolean eyes = !eyesShut && (sq(x - cx + 0.35 * rx) + sq(y - cy + 0.25 * ry) <= eye * eye
                            || sq(x - cx - 0.35 * rx) + sq(y - cy + 0.25 * ry) <= eye * eye);
                    // The mouth is an ellipse 0.45·ry below the centre, with a half-width of
                    // 0.4·rx and a half-height of mouthRy.
                    boolean mouth = sq((x - cx) / (0.4 * rx)) + sq((y - cy - 0.45 * ry) / mouthRy) <= 1;
                    if (eyes || mouth) {
                        rgb = 0x281919;
                    }
                }
                int r = rgb >> 16, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // BT.601 luma from the chosen RGB, rounded and saturated by clamp.
                nv21[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                // Chroma is written once per 2×2 block, from the block's top-left pixel.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Row y/2 of the chroma plane starts at w·h + (y/2)·w, and an even x indexes
                    // its pair. For w = 640, h = 480, y = 4, x = 10: 307200 + 1280 + 10 = 308490.
                    int at = w * h + (y / 2) * w + x;
                    // V (Cr) comes first and U (Cb) second, which is the NV21 order, each offset
                    // by 128.
                    nv21[at] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    nv21[at + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }

    private static double sq(double v) {
        return v * v;
    }

    private static int clamp(double v) {
        // Rounds, then saturates to 0..255. For example, −3.2 gives 0 and 255.6 gives 255.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** YuvImage's JPEG encoding for NV21, through Bitmap's own encoder. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        /**
         * The YuvImage being shadowed; its data, format and size are read directly.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Only NV21 is converted. Any other format answers false and writes nothing to the
            // stream.
            if (image.getYuvFormat() != ImageFormat.NV21) {
                return false;
            }
            byte[] yuv = image.getYuvData();
            int w = image.getWidth(), h = image.getHeight();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    // x & ~1 clears the low bit, so both pixels of a horizontal pair read the same
                    // V,U; the addressing is the same as in frame.
                    int at = w * h + (y / 2) * w + (x & ~1);
                    // Bytes are masked to unsigned values, and chroma is recentred around zero.
                    int luma = yuv[y * w + x] & 0xff, v = (yuv[at] & 0xff) - 128, u = (yuv[at + 1] & 0xff) - 128;
                    // BT.601 inverse into opaque ARGB. Each channel is clamped before shifting, so
                    // no channel overflows into its neighbour.
                    argb[(y - rect.top) * rect.width() + x - rect.left] = 0xff000000
                            | clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
                }
            }
            // Only the rect area is encoded, and the encoder's own success flag is the answer.
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }
}
