package co.belrabex.hypersecuresdk.workflows.fr.helpers;

import android.content.Context;
import android.util.Log;

import co.belrabex.hypersecuresdk.common.network.MultipartRequest;
import co.belrabex.hypersecuresdk.common.network.RequestHeaders;
import co.belrabex.hypersecuresdk.common.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Uploads the full captured images waiting in the files folder's fullImages/ to the face server,
 * one at a time in the background, and removes each one the server has stored.
 */
public class LivenessUploader {

    private static LivenessUploader instance;
    private Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One uploader, so that uploads run one at a time; it works on the context given last.
     */
    public static synchronized LivenessUploader getInstance(Context context) {
        if (instance == null) {
            instance = new LivenessUploader();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The full images waiting to be uploaded (FaceDetectTask names them HV...), oldest name first;
     * empty when there are none. The face crops beside them are not full images.
     */
    public static List<File> listImageFiles(Context context) {
        File[] files = new File(context.getFilesDir(), "fullImages").listFiles((dir, name) -> name.startsWith("HV"));
        List<File> images = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            images.addAll(Arrays.asList(files));
        }
        return images;
    }

    /**
     * Sends each waiting image under its file name; a failed one stays for the next upload.
     */
    public void startUpload(final String tenantId) {
        final Context context = this.context;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (File image : listImageFiles(context)) {
                    try {
                        MultipartRequest request = new MultipartRequest(Utils.URL_SERVER + Utils.API_VERSION
                                + Utils.Urls.URL_UPLOAD_FULL_IMAGE.getEndPoint(), new RequestHeaders(), 10000, 15000);
                        request.addFile("image", "image/jpeg", image.getAbsolutePath());
                        request.addField("tenantId", String.valueOf(tenantId));
                        JSONObject response = request.execute();
                        if (response.getInt("statusCode") == 200) {
                            image.delete();
                        } else {
                            Log.e("LivenessUploader", "Upload of " + image.getName() + " failed: " + response.getString("responseBody"));
                        }
                    } catch (Exception e) {
                        Log.e("LivenessUploader", "Upload of " + image.getName() + " failed", e);
                    }
                }
            }
        });
    }
}
