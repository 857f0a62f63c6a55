package co.belrabex.hypersecuresdk.workflows.fr.processing;

import android.os.Handler;
import android.os.Looper;

import co.belrabex.hypersecuresdk.common.utils.Slog;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's own face detection on NV21 preview frames. The face is the largest skin-toned region
 * of the frame's chroma plane; the result is posted to the listener on the main thread.
 */
public class FrameProcessor {
    private static final String TAG = "FrameProcessor";
    /** Regions smaller than this share of the frame's area are ignored. */
    private static final float MIN_AREA_RATIO = 0.02f;

    private static FrameProcessor instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile FrameProcessorListener listener;
    private volatile float touchX = -1f, touchY = -1f;

    /** Receives one response per processed frame, on the main thread. */
    public interface FrameProcessorListener {
        void onFaceDetectionResponse(ArrayList<Integer> faceRect, SampleBuffer.Sample sample, boolean isCapturedFramePreviewed);
    }

    private FrameProcessor() {
    }

    /** Returns the one processor; each call makes the given listener the one that is answered. */
    public static synchronized FrameProcessor getInstance(FrameProcessorListener listener) {
        if (instance == null) {
            instance = new FrameProcessor();
        }
        instance.listener = listener;
        return instance;
    }

    /** Remembers the last touch, as fractions (0..1) of the view; it picks between several faces. */
    public void setTouchFocus(float x, float y) {
        touchX = x;
        touchY = y;
    }

    /**
     * Detects the face in an NV21 frame on the worker thread. A frame that arrives while the
     * previous one is still being processed is dropped. The response (view rectangle [l, t, r, b]
     * and sample, or an empty list and null) is posted on the main thread.
     */
    public void processFrame(final byte[] data, final int width, final int height, final int orientation, int mRotation,
                             final int viewWidth, final int viewHeight, final boolean useFront, final boolean capturedFramePending) {
        if (data == null || !busy.compareAndSet(false, true)) {
            return;
        }
        worker.execute(() -> {
            try {
                // The touch is in the (possibly mirrored) upright view; bring it back to the raw frame.
                float[] touch = null;
                if (touchX >= 0 && touchY >= 0) {
                    float tx = (useFront ? 1f - touchX : touchX) * 1000f, ty = touchY * 1000f;
                    touch = rotate(new float[]{tx, ty, tx, ty}, (360 - orientation) % 360);
                }
                int[] box = detectFace(data, width, height, touch);
                ArrayList<Integer> rect = new ArrayList<>();
                SampleBuffer.Sample sample = null;
                if (box != null) {
                    float[] t = rotate(new float[]{box[0] * 1000f / width, box[1] * 1000f / height,
                            box[2] * 1000f / width, box[3] * 1000f / height}, orientation);
                    long now = System.currentTimeMillis();
                    sample = new SampleBuffer.Sample(now);
                    sample.setUpdatedAt(now);
                    sample.setValues(Arrays.asList(t[0], t[1], t[2], t[3]));
                    SampleBuffer.add(sample);
                    int l = Math.round(t[0] * viewWidth / 1000f), r = Math.round(t[2] * viewWidth / 1000f);
                    rect.add(useFront ? viewWidth - r : l);
                    rect.add(Math.round(t[1] * viewHeight / 1000f));
                    rect.add(useFront ? viewWidth - l : r);
                    rect.add(Math.round(t[3] * viewHeight / 1000f));
                }
                final SampleBuffer.Sample result = sample;
                new Handler(Looper.getMainLooper()).post(() -> {
                    FrameProcessorListener l = listener;
                    if (l != null) {
                        l.onFaceDetectionResponse(rect, result, capturedFramePending);
                    }
                });
            } catch (RuntimeException e) {
                Slog.d(TAG, "Frame not processed: " + e);
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Turns a box [left, top, right, bottom] in thousandths clockwise by 0, 90, 180 or 270
     * degrees; other values leave it as it is.
     */
    static float[] rotate(float[] b, int degrees) {
        switch (degrees) {
            case 90:
                return new float[]{1000f - b[3], b[0], 1000f - b[1], b[2]};
            case 180:
                return new float[]{1000f - b[2], 1000f - b[3], 1000f - b[0], 1000f - b[1]};
            case 270:
                return new float[]{b[1], 1000f - b[2], b[3], 1000f - b[0]};
            default:
                return b;
        }
    }

    /**
     * Finds the face in an NV21 frame: the skin-toned chroma cells (133 <= Cr <= 173 and
     * 77 <= Cb <= 127) are joined into 4-neighbour regions; regions under 2% of the frame's area
     * are ignored. Of the rest, the one whose centre is nearest the touch (thousandths of the raw
     * frame, or null) wins, else the largest. Returns [left, top, right, bottom] in frame pixels
     * (right and bottom exclusive), or null when there is no face.
     */
    static int[] detectFace(byte[] nv21, int width, int height, float[] touch) {
        int cw = width / 2, ch = height / 2, base = width * height;
        if (cw == 0 || ch == 0 || nv21.length < base + cw * ch * 2) {
            return null;
        }
        boolean[] skin = new boolean[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int i = base + y * width + 2 * x;
                int cr = nv21[i] & 0xff, cb = nv21[i + 1] & 0xff;
                skin[y * cw + x] = cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
            }
        }
        int minCells = Math.round(MIN_AREA_RATIO * cw * ch);
        int[] stack = new int[cw * ch];
        int[] best = null;
        int bestCount = 0;
        double bestDist = Double.MAX_VALUE;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            // Iterative flood fill; visited cells are cleared so each is taken once.
            skin[start] = false;
            int top = 0, count = 0;
            int minX = cw, minY = ch, maxX = -1, maxY = -1;
            stack[top++] = start;
            while (top > 0) {
                int c = stack[--top], x = c % cw, y = c / cw;
                count++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                if (x > 0 && skin[c - 1]) { skin[c - 1] = false; stack[top++] = c - 1; }
                if (x < cw - 1 && skin[c + 1]) { skin[c + 1] = false; stack[top++] = c + 1; }
                if (y > 0 && skin[c - cw]) { skin[c - cw] = false; stack[top++] = c - cw; }
                if (y < ch - 1 && skin[c + cw]) { skin[c + cw] = false; stack[top++] = c + cw; }
            }
            if (count < minCells) {
                continue;
            }
            int[] box = {2 * minX, 2 * minY, 2 * (maxX + 1), 2 * (maxY + 1)};
            if (touch != null) {
                double dx = (box[0] + box[2]) * 500.0 / width - touch[0];
                double dy = (box[1] + box[3]) * 500.0 / height - touch[1];
                double dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = box;
                }
            } else if (count > bestCount) {
                bestCount = count;
                best = box;
            }
        }
        return best;
    }
}
