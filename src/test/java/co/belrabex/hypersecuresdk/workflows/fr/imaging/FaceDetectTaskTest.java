/*
 * Runs FaceDetectTask on the thread pool with a JPEG of TestSupport's 800x600 scene and checks
 * what it saves. run saves the picture, optionally tags an EXIF orientation, builds a
 * SampleBuffer.Sample holding the face box, and blocks until the callback, keeping the face and
 * the saved paths. The tests check where the full image goes, that it is upright with the face
 * crop cut at the sample's box, that no write descriptor stays open, the three extra images, the
 * effect of JPEG quality, and that no sample gives no face. tearDown restores the quality setting,
 * since it is static.
 */
package co.belrabex.hypersecuresdk.workflows.fr.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.TestSupport;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A captured JPEG through FaceDetectTask as the SDK runs it. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // savesImageFaceAndCrops lowers this static value; 100 is put back so later runs start
        // from it.
        Utils.fullImageJPEGCompressionQuality = 100;
    }

    private List<String> savedPaths;

    /** Runs the task with the face oval as sample (or none) and returns the face. */
    private HVFace run(Bitmap picture, int exifOrientation, boolean withSample) throws Exception {
        HyperSecureSDK.init("t", "k");
        File file = TestSupport.save(picture, tmp.newFile());
        // Orientation 0 leaves the JPEG without an orientation tag.
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        SampleBuffer.Sample sample = new SampleBuffer.Sample(System.currentTimeMillis());
        sample.setUpdatedAt(System.currentTimeMillis());
        // The box in thousandths: on 800x600 it is x 280..520, y about 140..460, a 240x320 region,
        // the size assertUpright expects for the crop.
        sample.setValues(Arrays.asList(350f, 233f, 650f, 766f));
        // The face is wrapped in an array so that a null face still sets the reference and ends
        // the wait.
        AtomicReference<HVFace[]> result = new AtomicReference<>();
        new FaceDetectTask(Files.readAllBytes(file.toPath()), false, RuntimeEnvironment.getApplication(), withSample ? sample : null,
                new FaceDetectTask.ResultCallback() {
                    @Override
                    public void onResult(HVFace face, List<String> savedPaths) {
                        FaceDetectTaskTest.this.savedPaths = savedPaths;
                        result.set(new HVFace[]{face});
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.waitFor(() -> result.get() != null);
        return result.get()[0];
    }

    private static boolean near(int c, int e) {
        // Sums the absolute differences of the red, green and blue bytes and ignores alpha; under
        // 50 tolerates JPEG loss.
        return Math.abs((c >> 16 & 255) - (e >> 16 & 255)) + Math.abs((c >> 8 & 255) - (e >> 8 & 255)) + Math.abs((c & 255) - (e & 255)) < 50;
    }

    /** The saved full image is 800x600 and the face crop the upright oval: skin, the mouth below. */
    private static void assertUpright(HVFace face) {
        Bitmap full = BitmapFactory.decodeFile(face.getFilePath());
        assertEquals("800x600", full.getWidth() + "x" + full.getHeight());
        Bitmap crop = BitmapFactory.decodeFile(face.getFaceCropPath());
        assertEquals("240x320", crop.getWidth() + "x" + crop.getHeight());
        // The crop's centre is skin and the point 80 px lower is the mouth, which only holds if
        // the crop is upright.
        assertTrue(near(crop.getPixel(120, 160), 0xe0ac8a));
        assertTrue(near(crop.getPixel(120, 240), 0x8b1a1a));
    }

    @Test
    public void savesImageFaceAndCrops() throws Exception {
        HVFace face = run(TestSupport.scene(true, false, 0), 0, true);
        File full = new File(face.getFilePath());
        // The full image goes to the app's files/fullImages directory, which is also the upload
        // queue LivenessUploader lists.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fullImages"), full.getParentFile());
        JSONObject l = new JSONObject(face.getFaceLocation());
        // The face location echoes the sample's box, with 766 kept as given.
        assertEquals("350 233 650 766", l.getInt("ltx") + " " + l.getInt("lty") + " " + l.getInt("rbx") + " " + l.getInt("rby"));
        // No descriptor of the full image is left open for writing (access mode 1, the last
        // octal digit of the flags in fdinfo).
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (full.getCanonicalPath().equals(fd.getCanonicalPath())) {
                String info = new String(Files.readAllBytes(new File("/proc/self/fdinfo", fd.getName()).toPath()));
                // (?s) lets the pattern span lines, and it fails when the flags value ends in 1.
                assertFalse(info, info.matches("(?s).*flags:\\s*\\d*1\\s.*"));
            }
        }
        assertUpright(face);

        // Enlarged face crop, full photo (longer side 331), centre crop: each centred on the face.
        assertEquals(3, savedPaths.size());
        // The full photo keeps the 4:3 ratio: 331 * 600 / 800 = 248.25, stored as 248.
        String[] sizes = {"190x190", "331x248", "190x190"};
        for (int i = 0; i < 3; i++) {
            Bitmap b = BitmapFactory.decodeFile(savedPaths.get(i));
            assertEquals(savedPaths.get(i), sizes[i], b.getWidth() + "x" + b.getHeight());
            // A skin-coloured centre pixel shows each image is centred on the face.
            assertTrue(savedPaths.get(i), near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), 0xe0ac8a));
        }

        Utils.fullImageJPEGCompressionQuality = 10;
        HVFace low = run(TestSupport.scene(true, false, 0), 0, true);
        // At quality 10 the full image must be under a quarter of its size at 100.
        assertTrue(new File(low.getFilePath()).length() * 4 < full.length());
    }

    @Test
    public void exifOrientationsComeOutUpright() throws Exception {
        // Each pair is an EXIF orientation and the clockwise turn applied to the stored pixels: 6
        // means the viewer turns the picture 90 clockwise, so the stored copy is turned 270. The
        // task must undo each turn to reach the 800x600 upright image.
        int[][] orientationAndStoredTurn = {{3, 180}, {6, 270}, {8, 90}};
        for (int[] o : orientationAndStoredTurn) {
            Matrix turn = new Matrix();
            turn.setRotate(o[1]);
            // For 90 and 270 the stored bitmap becomes 600x800.
            Bitmap stored = Bitmap.createBitmap(TestSupport.scene(true, false, 0), 0, 0, 800, 600, turn, true);
            assertUpright(run(stored, o[0], true));
        }
    }

    @Test
    public void noSampleGivesNoFace() throws Exception {
        // Cleared so a sample left over from an earlier test cannot supply a face.
        SampleBuffer.clear();
        assertNull(run(TestSupport.scene(true, false, 0), 0, false));
    }
}
