/*
 * Checks that FrameProcessor finds skin-coloured regions in synthetic 640x480 NV21 frames and
 * reports them on a 320x240 view. nv21 converts a picture into that format, and squares paints
 * skin squares on a blue-grey background. detect sends one frame and waits for the listener's face
 * rect (view pixels) and sample. setUp clears SampleBuffer so peekLatest reflects only the current
 * test's frames.
 */
package co.belrabex.hypersecuresdk.workflows.fr.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FrameProcessor finds the skin-toned face in an NV21 preview frame, answering on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {

    @Before
    public void setUp() {
        SampleBuffer.clear();
    }

    /** A 640x480 NV21 frame (full-range BT.601, V before U) of the picture scaled to fit. */
    private static byte[] nv21(Bitmap picture) {
        int w = 640, h = 480;
        int[] p = new int[w * h];
        Bitmap.createScaledBitmap(picture, w, h, true).getPixels(p, 0, w, 0, 0, w, h);
        // 640*480 luma bytes plus half as many chroma bytes: 307200 + 153600.
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < p.length; i++) {
            int r = p[i] >> 16 & 0xff, g = p[i] >> 8 & 0xff, b = p[i] & 0xff, x = i % w, y = i / w;
            // Luma uses the BT.601 weights on full-range 0..255 values.
            out[i] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            // One chroma pair per 2x2 block, taken from its top-left pixel.
            if (x % 2 == 0 && y % 2 == 0) {
                // Chroma row y/2 starts at w*h + (y/2)*w; since x is even it indexes the V byte
                // and x+1 the U byte.
                int c = w * h + y / 2 * w + x;
                // Only the upper bound needs clamping: with 128 added, the lowest possible value
                // is 0.5.
                out[c] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                out[c + 1] = (byte) Math.min(255, Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
            }
        }
        return out;
    }

    /** Background with skin squares {left, top, side} in frame pixels. */
    private static Bitmap squares(int[]... squares) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff5a6e8c);
        Paint paint = new Paint();
        paint.setColor(0xffe0ac8a);
        for (int[] s : squares) {
            canvas.drawRect(s[0], s[1], s[0] + s[2], s[1] + s[2], paint);
        }
        return bitmap;
    }

    /** Sends the frame (view 320x240) and returns {rect, sample} once the listener answered. */
    private static Object[] detect(Bitmap picture, boolean useFront) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        FrameProcessor.getInstance((rect, sample, pending) -> answer.set(new Object[]{rect, sample}))
                .processFrame(nv21(picture), 640, 480, 0, 0, 320, 240, useFront, false);
        TestSupport.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static void assertRect(Object[] answer, int... expected) {
        List<?> rect = (List<?>) answer[0];
        assertEquals(rect.toString(), 4, rect.size());
        for (int i = 0; i < 4; i++) {
            // Each edge may be off by up to 3 view pixels.
            assertEquals(rect.toString(), expected[i], (Integer) rect.get(i), 3);
        }
    }

    @Test
    public void findsTheFaceBoxAndSample() {
        Object[] back = detect(TestSupport.scene(true, false, 0), false);
        // The view is half the frame, so the box 350..650 x 233..767 thousandths becomes 0.35*320
        // = 112 to 208 and 0.233*240 = 56 to 184.
        assertRect(back, 112, 56, 208, 184);
        SampleBuffer.Sample sample = (SampleBuffer.Sample) back[1];
        float[] thousandths = {350, 233, 650, 767};
        for (int i = 0; i < 4; i++) {
            assertEquals(thousandths[i], sample.getValues().get(i), 6);
        }
        // A detection also becomes the newest entry in SampleBuffer, the same object the listener
        // got.
        assertSame(sample, SampleBuffer.peekLatest());

        // Shifting the scene by -200 moves the box 80 view px left. The front camera mirrors it:
        // 320-128 = 192 and 320-32 = 288.
        assertRect(detect(TestSupport.scene(true, false, -200), false), 32, 56, 128, 184);
        assertRect(detect(TestSupport.scene(true, false, -200), true), 192, 56, 288, 184);
    }

    @Test
    public void emptySceneGivesNoFace() {
        Object[] answer = detect(TestSupport.scene(false, false, 0), false);
        // No face gives an empty list, no sample, and nothing stored in SampleBuffer.
        assertEquals(new ArrayList<Integer>(), answer[0]);
        assertNull(answer[1]);
        assertNull(SampleBuffer.peekLatest());
    }

    @Test
    public void ignoresRegionsUnderTwoPercent() {
        // 68x68 frame pixels are 1.5% of the frame, 88x88 are 2.5%.
        assertNull(detect(squares(new int[]{200, 200, 68}), false)[1]);
        // The 88-pixel frame square at (200, 200) is half-size in the view: 100..144.
        assertRect(detect(squares(new int[]{200, 200, 88}), false), 100, 100, 144, 144);
    }

    @Test
    public void touchPicksTheNearestFace() {
        // In view pixels the small square is 30..80 x 90..140 and the large one 200..290 x
        // 70..160.
        Bitmap two = squares(new int[]{60, 180, 100}, new int[]{400, 140, 180});
        // The touch focus set on this instance must hold for the later detect calls, which get the
        // processor through getInstance with their own listener.
        FrameProcessor processor = FrameProcessor.getInstance(null);
        processor.setTouchFocus(0.2f, 0.5f);
        // A touch at 0.2 of the view width is x 64, nearest the small square.
        assertRect(detect(two, false), 30, 90, 80, 140);
        // The front camera's view is mirrored: its left is the frame's right.
        assertRect(detect(two, true), 30, 70, 120, 160);
        processor.setTouchFocus(0.8f, 0.5f);
        assertRect(detect(two, false), 200, 70, 290, 160);
    }
}
