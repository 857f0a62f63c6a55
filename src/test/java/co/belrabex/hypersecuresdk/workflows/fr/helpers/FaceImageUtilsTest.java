/*
 * Checks FaceImageUtils' bitmap helpers (crop to a face box, pad to square, centre crop, overlay,
 * solid fill, resize, save) and the upload of queued full images by LivenessUploader. Bitmaps from
 * coordinates encode their own position in each pixel, so reading an output pixel tells which
 * source pixel landed there, and black shows padding. The upload test starts a FaceServer through
 * TestSupport, and tearDown stops it when one was started.
 */
package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import co.belrabex.facedetection.HVFace;
import co.belrabex.faceserver.FaceServer;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bitmap helpers behind the face images, and the upload of the full images. */
@RunWith(RobolectricTestRunner.class)
public class FaceImageUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private FaceServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Each pixel tells where it came from: red = x, green = y. */
    private static Bitmap coordinates(int w, int h) {
        // Pixel i lies at x = i % w, y = i / w in row-major order, the order createBitmap reads
        // the array.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(i % w, i / w, 0);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void cropsAndPadsKeepingTheBoxSize() {
        // Box -20..80 x 50..150 of a 200x100 picture: 100x100, black left of x 20 and from y 50.
        HVFace face = new HVFace("f", "unused");
        // The face location is in thousandths of the picture's width and height and may lie
        // outside 0..1000: x -100 and 400 of 200 give -20 and 80, and y 500 and 1500 of 100 give
        // 50 and 150.
        face.setFaceLocation(-100, 500, 400, 1500);
        Bitmap crop = FaceImageUtils.cropToFace(coordinates(200, 100), face);
        assertEquals("100x100", crop.getWidth() + "x" + crop.getHeight());
        // Crop x 19 maps to source x -1, left of the picture, so it is padding.
        assertEquals(Color.BLACK, crop.getPixel(19, 10));
        // Crop (20, 0) is source (0, 50), and crop (99, 49) is the last source pixel (79, 99).
        assertEquals(Color.rgb(0, 50, 0), crop.getPixel(20, 0));
        assertEquals(Color.rgb(79, 99, 0), crop.getPixel(99, 49));
        // Crop y 50 maps to source y 100, one row past the 100-row picture.
        assertEquals(Color.BLACK, crop.getPixel(60, 50));

        // 300x200 grows to 300x300 with 50 black rows above and below: source row 0 lands at y 50,
        // and y 250 is the first row under the picture.
        Bitmap square = FaceImageUtils.padToSquare(coordinates(300, 200));
        assertEquals("300x300", square.getWidth() + "x" + square.getHeight());
        assertEquals(Color.BLACK, square.getPixel(150, 49));
        assertEquals(Color.rgb(150, 0, 0), square.getPixel(150, 50));
        assertEquals(Color.BLACK, square.getPixel(150, 250));

        // Height comes before width: 40 rows by 60 columns, taken from ((100-60)/2, (100-40)/2) =
        // (20, 30), which is why pixel (0, 0) reads rgb(20, 30, 0).
        Bitmap centre = FaceImageUtils.cropCenter(coordinates(100, 100), 40, 60);
        assertEquals("60x40", centre.getWidth() + "x" + centre.getHeight());
        assertEquals(Color.rgb(20, 30, 0), centre.getPixel(0, 0));
        // A requested size larger than the source is refused instead of padded.
        assertThrows(IllegalArgumentException.class, () -> FaceImageUtils.cropCenter(coordinates(100, 100), 120, 120));
    }

    @Test
    public void overlaysOnASolidBackground() {
        // The 30x30 red square is placed at x 40, y 5, and the output keeps the background's 50x40
        // size, so red covers x 40..49 and y 5..34. Pixel (39, 20) is just left of it and (45, 4)
        // just above it, so both stay blue.
        Bitmap out = FaceImageUtils.overlayBitmap(FaceImageUtils.createSolidBitmap(50, 40, Color.BLUE),
                FaceImageUtils.createSolidBitmap(30, 30, Color.RED), 40, 5);
        assertEquals("50x40", out.getWidth() + "x" + out.getHeight());
        assertEquals(Color.BLUE, out.getPixel(39, 20));
        assertEquals(Color.RED, out.getPixel(49, 34));
        assertEquals(Color.BLUE, out.getPixel(45, 4));
    }

    @Test
    public void resizesAndSavesThroughOpenCv() throws Exception {
        HyperSecureSDK.init("t", "k");
        // Left half red, right half blue, converted to RGB_565 before resizing.
        Bitmap halves = FaceImageUtils.overlayBitmap(FaceImageUtils.createSolidBitmap(100, 60, Color.RED),
                FaceImageUtils.createSolidBitmap(50, 60, Color.BLUE), 50, 0).copy(Bitmap.Config.RGB_565, false);
        Bitmap small = FaceImageUtils.resizeBitmap(halves, 50, 30);
        assertEquals("50x30", small.getWidth() + "x" + small.getHeight());
        // The pixels at x 10 and 40 of the halved image sit well away from the seam at x 25, where
        // interpolation may blend the colours.
        assertEquals(Color.RED, small.getPixel(10, 15));
        assertEquals(Color.BLUE, small.getPixel(40, 15));

        File dir = tmp.newFolder();
        // A three-byte file already holds the target name, so the 190x190 decode at the returned
        // path shows saveBitmap replaced it.
        Files.write(new File(dir, "face.jpg").toPath(), new byte[]{1, 2, 3});
        String path = FaceImageUtils.saveBitmap(context, "face.jpg", TestSupport.scene(true, false, 0), 331, 0, dir.getPath());
        assertEquals(dir.getPath() + "/face.jpg", path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals("190x190", saved.getWidth() + "x" + saved.getHeight());
    }

    @Test
    public void uploadsWaitingFullImagesAndRemovesThem() throws Exception {
        server = TestSupport.startServer(tmp.newFolder("server"));
        File dir = new File(context.getFilesDir(), "fullImages");
        dir.mkdirs();
        // The later name is written first, yet listImageFiles returns "HV1000-a" before
        // "HV2000-b", so the list follows name order, not creation order.
        File second = TestSupport.save(TestSupport.scene(false, true, 0), new File(dir, "HV2000-b.jpg"));
        File first = TestSupport.save(TestSupport.scene(true, false, 0), new File(dir, "HV1000-a.jpg"));
        assertEquals(Arrays.asList(first, second), LivenessUploader.listImageFiles(context));
        // The bytes are read now because the uploader deletes each file once it is sent.
        byte[][] bytes = {Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath())};

        LivenessUploader.getInstance(context).startUpload(TestSupport.TENANT_ID);
        // Waits until the queue directory is empty, then checks that the server stored
        // byte-identical copies under the same names.
        TestSupport.waitFor(() -> LivenessUploader.listImageFiles(context).isEmpty());
        File uploads = new File(tmp.getRoot(), "server/uploads");
        assertArrayEquals(bytes[0], Files.readAllBytes(new File(uploads, first.getName()).toPath()));
        assertArrayEquals(bytes[1], Files.readAllBytes(new File(uploads, second.getName()).toPath()));
    }
}
