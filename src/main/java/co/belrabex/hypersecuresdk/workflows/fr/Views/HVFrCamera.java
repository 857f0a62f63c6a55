/*
 * Shows a camera preview with face-box and focus overlays and runs face capture and submission for
 * several face-recognition modes. Preview frames from the camera host go to a frame processor
 * while frame processing is enabled. Its detections return through onFaceDetectionResponse, which
 * draws the box and, in auto-capture, waits for a stable, well-sized face before grabbing a frame.
 * Captured pictures go through processCapturedFrame to a background face-detection task, whose
 * face is then submitted for registration, returned directly in capture mode, or passed to the
 * recognition helper. Results and errors meet in onResult, which builds the response JSON, resets
 * state and calls the client listener. The atomic flags cameraFree and frameProcessingEnabled gate
 * each step, and user data, mode and listener must be set before resume or resumeFR, as
 * startCamera does.
 */
package co.belrabex.hypersecuresdk.workflows.fr.Views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hvcamera.HVCamHost;
import co.belrabex.hvcamera.HVMagicView;
import co.belrabex.hvcamera.magicfilter.camera.CameraEngine;
import co.belrabex.hypersecuresdk.HyperSecureSDK;
import co.belrabex.hypersecuresdk.R;
import co.belrabex.hypersecuresdk.common.utils.Slog;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.LiveConfig;
import co.belrabex.hypersecuresdk.workflows.fr.listeners.FRResultListener;
import co.belrabex.hypersecuresdk.workflows.fr.processing.FrameProcessor;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;
import co.belrabex.hypersecuresdk.workflows.fr.helpers.FaceRecognitionHelper;
import co.belrabex.hypersecuresdk.workflows.fr.helpers.FaceRegistrationHelper;
import co.belrabex.hypersecuresdk.workflows.fr.imaging.FaceDetectTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main UI face recognition class which extends {@link FrameLayout}. This view
 * is responsible for displaying camera preview and for doing face recognition related operations.
 */
public class HVFrCamera extends FrameLayout implements FrameProcessor.FrameProcessorListener, FRResultListener {


    // ****** VIEW SIZE ********
    private int viewHeight;
    /**
     * Preview size in pixels, written only by onViewDimensionChange. The stability tolerance, the
     * face-size limits, the overlay sizes and the touch-focus coordinates are all scaled by these,
     * and they stay zero until the camera host reports a size.
     */
    private int viewWidth;


    // ****** VIEW VARIABLES ********

    private boolean useFrontCam = true;
    /**
     * Receives each preview frame while frameProcessingEnabled is set, and reports detections back
     * through onFaceDetectionResponse.
     */
    private FrameProcessor frameProcessor;
    /**
     * Box overlay added at child index 1, above the preview. The points it last drew also serve as
     * the previous detection for the stability check.
     */
    private FaceBoxView faceRectView;
    /**
     * Camera preview, added as child 0 so every overlay stacks above it.
     */
    HVMagicView magicView;
    /**
     * Focus indicator, shown at a tap position, at the view center on sensor callbacks, and where
     * the camera host asks.
     */
    FocusView crossHairView;
    // Ratio of face area to view area (currently unused)
    private final float smallFaceRatio = 0.05f;
    // Minimum face height ratio, w.r.t. view height
    private final float minFaceHeightRatio = 0.1f;
    // Minimum face width ratio, w.r.t. view width
    private final float minFaceWidthRatio = 0.25f;
    // Maximum face width ratio, w.r.t. view width
    private final float maxFaceWidthRatio = 0.55f;
    /**
     * capture() refuses another manual capture once capturedFaces holds exactly this many faces.
     * The list is emptied by a successful result, by clearCapturedImages, by startCamera, and by
     * errors outside the registration flows.
     */
    private final int maxCaptureCount = 5;
    /**
     * A server "liveness" integer strictly above this value gives isLive true: 70 gives false, 71
     * gives true. It is static, so a change applies to every instance.
     */
    public static int LIVENESS_THRESHOLD = 70;

    // ****** FACE RECOGNITION RELATED VARIABLES ********

    // User input data
    JSONObject userData;

    /**
     * Passed to the recognition helper with each detected face. Registration flows never read it
     * here.
     */
    private boolean livenessEnabled;

    // Offset corrections
    private float offsetX = 0f;
    private float offsetY = 0f;

    // Size of face history stored
    private final int historySize = 2;
    // Recent face center coordinates
    private long[] centerXHistory = new long[5];
    /**
     * On each auto-capture detection, slot 1 shifts into slot 0 and the new center goes into slot
     * 1, because historySize is 2.
     */
    private long[] centerYHistory = new long[5];
    // Stable detections needed before the captured picture is used
    private final int captureFrameThreshold = 2;
    // Stable detection count at which a picture is requested
    private final int moveFrameThreshold = 1;

    // Frame and picture data buffers
    private byte[] pendingPictureData;
    // Number of consecutive stable face detections
    private int stableFrameCount = 0;
    // Pending picture capture status
    private boolean capturedFramePending = false;
    // User preferences for image handling
    private boolean returnCapturedImagePath = false;
    /**
     * Together with returnCapturedImagePath this asks FaceDetectTask to keep the full image. With
     * this flag set, the server's "full_image_name" is returned as "fullImageNameInServer".
     */
    private boolean uploadFullImage = false;
    // Front camera flash setting
    private boolean frontCamFlashEnabled = false;

    // Visual feedback elements
    private View flashView;
    /**
     * Briefly faded in by animateCaptureFlash as a capture cue. flashView is the full-screen flash
     * that the camera host switches on and off.
     */
    private View captureIndicatorView;

    // Operation state flags
    private AtomicBoolean submitInProgress;
    /**
     * Set once capture() has started a manual picture. onPictureReady then treats the picture as a
     * manual capture, and the detection task reports success or failure through onCaptureCallback
     * and clears it.
     */
    private AtomicBoolean captureRequested;
    /**
     * Set after a timeout so later results and captured frames are dropped. Only resumeFR clears
     * it.
     */
    private AtomicBoolean resultIgnored;
    /**
     * True between onFaceProcessingStart and onFaceProcessingEnd when a progress listener is set,
     * so each start is paired with at most one end.
     */
    private AtomicBoolean processingStarted;
    // Whether camera is available for operation
    private AtomicBoolean cameraFree;
    /**
     * When false, preview frames are not analysed and the face box is hidden. It is cleared during
     * a capture and after a timeout or pause, and set again by resetCaptureState or a finished
     * detection.
     */
    private AtomicBoolean frameProcessingEnabled;

    /**
     * Whether a picture is taken automatically once a face is stable
     */
    boolean autoCaptureEnabled;
    /**
     * The last touch down event location.
     */
    private float touchDownX;
    /**
     * Stored on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
     */
    private float touchDownY;

    /**
     * Screen density and displayed status
     */
    private float screenDensity;
    /**
     * Auto-capture guidance text. updateStatusText always sets it on the main thread.
     */
    private TextView statusText;
    /**
     * Written from camera and detection callbacks, but read only inside the runnable that
     * updateStatusText posts, so the text shows the value at run time.
     */
    private FaceStatus faceStatus;


    /**
     * Each constructor ends in initialize, which builds the preview at once with the default front
     * camera and no listener.
     */
    public HVFrCamera(Context context) {
        super(context);
        initialize(context);
    }

    public HVFrCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public HVFrCamera(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Camera side and listener are stored before initialize, so setUpCamera opens the requested
     * camera.
     */
    public HVFrCamera(Activity activity, boolean useFrontCam, HVFrCameraListener listener) {
        super(activity);
        this.useFrontCam = useFrontCam;
        this.frCameraListener = listener;
        initialize(activity);
    }

    /**
     * Order matters: the atomic flags and mainHandler must exist before setUpCamera, which sets
     * flags and posts status updates that read them. The method ends by forcing full screen
     * brightness on the enclosing Activity, if there is one.
     */
    private void initialize(Context context) {
        this.context = context;

        capturedFaces = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        submitInProgress = new AtomicBoolean(false);
        captureRequested = new AtomicBoolean(false);
        resultIgnored = new AtomicBoolean(false);
        cameraFree = new AtomicBoolean(false);
        frameProcessingEnabled = new AtomicBoolean(false);

        // Inflation must come before the lookups of the status, flash and indicator views, and
        // before setUpCamera writes to the status text.
        inflate(getContext(), R.layout.frame_layout_hvfrcamera, this);
        statusText = findViewById(R.id.tv_status);
        flashView = findViewById(R.id.v_flash);
        captureIndicatorView = findViewById(R.id.v_capture_indicator);

        setUpCamera();
        processingStarted = new AtomicBoolean(false);
        enableDisableFullBrightness(getActivity(context), true);
    }

    /**
     * Resets auto-capture and the gating flags, clears the shared sample buffer, then stacks the
     * preview at index 0, the face box at index 1 (posted to the main thread) and the focus view
     * last. After that it sizes the overlays, configures the engine and gets the frame processor.
     */
    private void setUpCamera() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenDensity = metrics.density;
        faceStatus = FaceStatus.STATUS_WAITING;
        updateStatusText();
        autoCaptureEnabled = false;
        cameraFree.set(false);
        frameProcessingEnabled.set(false);
        // Drops samples left from an earlier session before any new frame arrives.
        SampleBuffer.clear();
        magicView = HVMagicView.getInstance(context, camHost, this.useFrontCam);
        addView(magicView, 0);
        faceRectView = new FaceBoxView(context);
        addFaceRectView();
        setUpTouchFocus(this);
        // The view size is usually still zero here; onViewDimensionChange calls updateLayout again
        // once the camera reports it.
        updateLayout();
        configureCameraEngine();
        frameProcessor = FrameProcessor.getInstance(this);
    }

    /**
     * Runs at setup and again in every resume, so the engine settings and the sensor callback are
     * applied again after a pause.
     */
    private void configureCameraEngine() {
        magicView.setCamHost(camHost);
        // Display size in pixels, passed to the engine as the screen size.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        CameraEngine.setPreviewCallback(true);
        CameraEngine.setFacePriority(false);
        CameraEngine.setCaptureMode(true);
        CameraEngine.setScreenSize(size);
        CameraEngine.willNeedNextFrame(true);
        // On each sensor callback the focus indicator is drawn at the center of the preview.
        magicView.setSensorCallback(new HVMagicView.SensorCallback() {
            @Override
            public void onSensorCallback() {
                Slog.i("CameraActivity", getWidth() + " " + getHeight());
                crossHairView.showFocus(viewWidth/2, viewHeight/2, false);
            }
        });
    }

    /**
     * Applies a whole configuration between a pause and a resume. The capture list is reset,
     * preview and processing are stopped, then user data, mode, timeout, auto-capture, listener
     * and camera side are set. resume reopens the engine and itself calls resumeFR, which
     * validates the input and builds the helpers; resumeFR then runs once more.
     */
    public void startCamera(JSONObject userData, FRMode mode, int timeout, boolean autoCaptureEnabled, boolean useFrontCam, boolean shouldEnableLiveness, HVFrCameraListener listener) {
        capturedFaces = new ArrayList<>();
        livenessEnabled = shouldEnableLiveness;
        pause();
        pauseFR();
        setUserData(userData);
        // Mode must be set before setAutoCaptureEnabled, which reads frMode to decide whether
        // auto-capture is allowed.
        setMode(mode);
        setTimeout(timeout);
        setAutoCaptureEnabled(autoCaptureEnabled);
        setFRCameraListener(listener);
        shouldUseFrontCam(useFrontCam);
        resume();
        resumeFR();
    }

    public void setShouldEnableLiveness(boolean shouldEnableLiveness) {
        this.livenessEnabled = shouldEnableLiveness;
    }

    /**
     * Read by tryTakePicture: the screen flash is used only for a manual capture on the front
     * camera.
     */
    public void enableScreenFlashForFrontCamManualCapture(boolean shouldFlash) {
        this.frontCamFlashEnabled = shouldFlash;
    }

    public void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    /**
     * Only ever turns auto-capture off, when the new mode does not allow it. It never turns it
     * back on.
     */
    public void setMode(FRMode mode) {
        this.frMode = mode;
        if (!mode.isAutoCaptureEnabled() && autoCaptureEnabled) {
            Log.e("HVFrCamera", "Disabling auto-capture mode because for Registration or Face" +
                    " Add, auto-capture is not allowed");
            this.autoCaptureEnabled = false;
        }
    }

    /**
     * Only timeoutRunnable is ever posted on mainHandler, so clearing it cancels the earlier
     * timeout. Zero or a negative value leaves no timeout. For example, setTimeout(30000) runs
     * timeoutRunnable after 30 seconds unless a reset posts it again.
     */
    public void setTimeout(int timeout) {
        this.timeoutMillis = timeout;
        mainHandler.removeCallbacksAndMessages(null);
        if (timeout > 0) {
            mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }

    }

    /**
     * Passes the request to the preview, which owns the flash state.
     */
    public void setNextFlashMode() {
        magicView.nextFlashMode();
    }

    /**
     * Set facial recognition listener.
     * Listener is invoked on facial recognition activities such as registration , validation
     *
     * @param listener - Listener must be set to get a face recognition response
     */
    public void setFRCameraListener(HVFrCameraListener listener) {
        this.frCameraListener = listener;
    }

    /**
     * Choose whether front camera or back camera should be used.
     *
     * @param shouldUseFront useFrontCamera - if {@code true}, front camera would be used. Else if {@code false} back camera (rear) will be used
     */
    public void shouldUseFrontCam(boolean shouldUseFront) {
        // The camera is turned only when the requested side differs from the current one, so
        // repeated calls with the same value do nothing.
        if (useFrontCam != shouldUseFront) {
            useFrontCam = shouldUseFront;
            // Rotate camera to the other side. Means if front camera was being used, set back camera as working and vice versa
            magicView.rotateCamera();
        }
    }

    /**
     * Call this method to return full captured image path to the client
     *
     * @param shouldReturnImagePath - if TRUE, full URI of captured image path would be sent
     */
    public void shouldReturnCapturedImagePath(boolean shouldReturnImagePath) {
        this.returnCapturedImagePath = shouldReturnImagePath;
    }

    /**
     * Specify compression quality/factor for full captured images
     * @param quality Compression quality of full image
     */
    public void setCapturedFullImageCompressionQuality(int quality) {
        // Static setting, so it applies to every later capture by any instance.
        Utils.fullImageJPEGCompressionQuality = quality;
    }

    /**
     * Call this method to get the full captured image name on the server side
     *
     * @param shouldUpload - if TRUE, full server side URI of captured image path would be sent
     */
    public void shouldUploadFullImageToServer(boolean shouldUpload) {
        this.uploadFullImage = shouldUpload;
    }

    /**
     * Call this method to get URL of the detected faces in the server. Currently this only works with recognition mode
     *
     * @param shouldFetch if TRUE, field "faceUrl" will be included in responses.
     */
    public void updateFetchOfFaceUrls(boolean shouldFetch) {
        this.fetchFaceUrls = shouldFetch;
    }

    /**
     * Reads frMode, so the mode must be set first. The status text is visible only while
     * auto-capture is on.
     */
    public void setAutoCaptureEnabled(boolean shouldAutoCapture) {
        if (!frMode.isAutoCaptureEnabled() && shouldAutoCapture) {
            shouldAutoCapture = false;
            Log.w("HVFrCamera", "For register/face_add mode, autoCapture cannot be enabled");
        }

        statusText.setVisibility(shouldAutoCapture ? View.VISIBLE : View.GONE);
        this.autoCaptureEnabled = shouldAutoCapture;
    }

    /**
     * A brightness of 1 forces full brightness. -1 is the platform value that goes back to the
     * user's own brightness setting.
     */
    public void enableDisableFullBrightness(Activity activity, boolean shouldSetFullBrightness) {
        // Check for null reference for activity
        if (activity != null) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            if (shouldSetFullBrightness) {
                lp.screenBrightness = 1;
            } else {
                lp.screenBrightness = -1;
            }
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Set the custom loader listener. It replaces the default progress dialog shown while
     * faces are being processed.
     *
     * @param listener - receives the start and end of face processing
     */
    public void setProgressListener(HVFrCameraProgressListener listener) {
        this.progressListener = listener;
    }


    /**
     * Checks whether the face center moved less than 0.7% of the view size between two detections
     */
    private boolean isFaceStable(ArrayList<Integer> lastDetectedFace, ArrayList<Integer> latestDetectedFace) {
        // The Integer values are added and halved as ints before conversion to float, so each
        // center is rounded down. For example, with viewWidth 1080 the x tolerance is 7.56: a box
        // spanning 400 to 600 (center 500) followed by 407 to 607 (center 507) counts as stable,
        // while 408 to 608 does not.
        float lastX = ((lastDetectedFace.get(2) + lastDetectedFace.get(0))) / 2;
        float lastY = ((lastDetectedFace.get(3) + lastDetectedFace.get(1))) / 2;
        float x = ((latestDetectedFace.get(2) + latestDetectedFace.get(0))) / 2;
        float y = ((latestDetectedFace.get(3) + latestDetectedFace.get(1))) / 2;
        boolean stableY = Math.abs(lastY - y) < 0.007 * viewHeight;
        boolean stableX = Math.abs(lastX - x) < 0.007 * viewWidth;
        return stableY && stableX;
    }

    /**
     * Initialization for touch to focus.
     */
    private void setUpTouchFocus(FrameLayout previewPage) {
        // Index -1 appends the focus view as the last child, on top of the preview and the face
        // box.
        crossHairView = new FocusView(context);
        previewPage.addView(crossHairView, -1);

        // A down and up pair that moves less than 20 px on each axis counts as a tap. Returning
        // true for ACTION_DOWN keeps the rest of the gesture coming to this listener.
        previewPage.setOnTouchListener(new OnTouchListener() {
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // check that it's a click action
                        if (Math.abs(event.getX() - touchDownX) < 20 && Math.abs(event.getY() - touchDownY) < 20) {
                            // 1. focus crossHair
                            crossHairView.showFocus(event.getX(), event.getY(), false);
                            // 2. camera focus to touch position
                            magicView.onTouchToFocus(event.getX() / viewWidth, event.getY() / viewHeight, null);
                            // Coordinates are given as fractions of the preview: a tap at (540,
                            // 960) on a 1080 x 1920 view becomes (0.5, 0.5) for both the camera
                            // and the frame processor.
                            frameProcessor.setTouchFocus(event.getX() / viewWidth, event.getY() / viewHeight);

                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Add the new custom face rectangle view on the UI thread
     */
    private void addFaceRectView() {
        // Posted to the main thread, so the face box may not be attached yet when setUpCamera
        // calls updateLayout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                addView(faceRectView, 1);
            }
        });
    }

    /**
     * Cancels helper requests, ends any progress UI, drops the pending timeout, detaches the
     * sensor callback and destroys the preview. The atomic flags are left as they are.
     */
    public void stopCamera() {
        releaseCaptureResources();
        mainHandler.removeCallbacksAndMessages(null);
        magicView.setSensorCallback(null);
        magicView.onDestroy();
    }

    private void releaseCaptureResources() {
        if (registrationHelper != null) {
            registrationHelper.cancel();
        }
        if (recognitionHelper != null) {
            recognitionHelper.cancel();
        }

        endFaceProcessing();
    }


    /**
     * Pause workers
     */
    public void pauseFR() {
        // Stops frame analysis and marks the camera busy, so no capture starts. A submit thread
        // that is already waiting keeps polling until cameraFree is set again.
        frameProcessingEnabled.set(false);
        cameraFree.set(false);
        faceRectView.setBoxEnabled(false);
        if (registrationHelper != null) {
            registrationHelper.cancel();
        }
        if (recognitionHelper != null) {
            recognitionHelper.cancel();
        }
        endFaceProcessing();
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Pause the camera preview
     */
    public void pause() {
        // Pauses only the preview. Frame processing and pending requests are handled by pauseFR.
        magicView.onPause();
    }


    /**
     * Initialize workers to start processing
     */
    public void resumeFR() {
        // If validation fails, processing stays paused. Helpers are rebuilt on every call with the
        // current user data and mode, so a change to either takes effect at the next resumeFR.
        if (!validateSetup()) {
            return;
        }
        if (registrationHelper != null) {
            registrationHelper.cancel();
        }
        if (recognitionHelper != null) {
            recognitionHelper.cancel();
        }
        recognitionHelper = new FaceRecognitionHelper(context, userData, frMode, this);
        registrationHelper = new FaceRegistrationHelper(context, userData, this);

        resetCaptureState(true);
        resultIgnored.set(false);
    }

    /**
     * Reopens frame analysis and the camera, shows the waiting status and, when asked, restarts
     * the timeout at its full length. Clearing submitInProgress lets the next submit through.
     */
    private void resetCaptureState(boolean shouldStartTimeout) {
        // Reset all state variables to initial values
        frameProcessingEnabled.set(true);
        cameraFree.set(true);
        faceStatus = FaceStatus.STATUS_WAITING;
        updateStatusText();
        offsetX = 0f;
        offsetY = 0f;
        if (shouldStartTimeout) {
            mainHandler.removeCallbacksAndMessages(null);
            if (timeoutMillis > 0) {
                mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
            }
        }
        submitInProgress.set(false);
    }

    /**
     * Resume camera and other processes
     */
    public void resume() {
        // The engine is configured before init and initialised before the preview resumes.
        // resumeFR then validates the input and starts processing.
        configureCameraEngine();
        CameraEngine.init(context, useFrontCam);
        magicView.onResume();

        resumeFR();
    }

    /**
     * Checks, in order, SDK initialization, listener, user data, and required fields with tenant
     * match. The first failure pauses processing, reports through onError when a listener exists,
     * and returns false.
     */
    private boolean validateSetup() {
        if (!Utils.isSDKInitializationDone()) {
            pauseFR();
            Log.e("HVFrCamera", "SDK not initialized properly. Did you call HyperSecureSDK.init()?");

            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_INITIALIZATION, "SDK not initialized properly. Did you call HyperSecureSDK.init()?");
            if (frCameraListener != null) {
                frCameraListener.onError(hvfrError.getError().getErrCode(), hvfrError.getErrMsg(), null);
            }

            pauseFR();
            return false;
        }
        if (frCameraListener == null) {
            Log.e("CameraActivity", "Listener not set. Returning");
            pauseFR();
            return false;
        }
        if (userData == null) {
            Log.e("CameraActivity", "userData is null. Kindly check once and try again");
            HVFRError hvError = new HVFRError(HVFRError.Error.ERROR_INPUT,"userData is null. Kindly check once and try again");
            frCameraListener.onError(hvError.getError().getErrCode(), hvError.getErrMsg(), null);
            pauseFR();
            return false;
        }

        // Besides finding missing fields, this may add groupId "default" to the caller's userData.
        String missingUserData = findMissingUserFields(userData, frMode);
        if (missingUserData.length() > 0) {
            Log.e("CameraActivity", missingUserData);
            HVFRError hvError = new HVFRError(HVFRError.Error.ERROR_INPUT,missingUserData);
            frCameraListener.onError(hvError.getError().getErrCode(), hvError.getErrMsg(), null);
            pauseFR();
            return false;
        }
        return true;
    }

    /**
     * Manual capture. The checks run in order and report through onCaptureCallback with codes 1
     * (SDK), 2 (user data or mode), 5 (limit) and 3 (camera busy). Missing fields go to onError
     * with code 2 instead. Success or code 4 arrives later from processCapturedFrame.
     */
    public void capture() {
        if (frCameraListener == null) {
            Log.e("HVFrCamera", "Listener is not set. Returning");
            return;
        }
        if (!HyperSecureSDK.initialized.get()) {
            Log.e("HVFrCamera", "userData is null. Kindly check once and try again");
            frCameraListener.onCaptureCallback(false, 1, "SDK is not initialized");
            return;
        }
        if (userData == null) {
            Log.e("HVFrCamera", "userData is null. Kindly check once and try again");
            frCameraListener.onCaptureCallback(false, 2, "userData is null. Kindly check once and try again");
            return;
        }

        String missingUserData = findMissingUserFields(userData, frMode);
        if (missingUserData.length() > 0) {
            Log.e("HVFrCamera", missingUserData);
            frCameraListener.onError(2, missingUserData, null);
            return;
        }
        if (frMode == null) {
            Log.e("HVFrCamera", "Can't capture. Mode not set");
            frCameraListener.onCaptureCallback(false, 2, "Mode is not set");
            return;
        }
        // The check is for equality, and each manual capture adds one face, so the list stops at
        // five through this path.
        if (capturedFaces.size() == maxCaptureCount) {
            Log.e("HVFrCamera", "Can't capture. Maximum of 5 images can be used for the operation in one go. Now submit() should be called to finish the operation");
            frCameraListener.onCaptureCallback(false, 5, "Maximum Image Limit for this Operation Reached");
            return;
        }
        // Takes a full picture rather than a preview frame, with the screen flash only for the
        // front camera and only if enabled.
        if (tryTakePicture(false, true)) {
            captureRequested.set(true);
            return;
        }
        Log.e("HVFrCamera", "Camera not free. Please try again");
        frCameraListener.onCaptureCallback(false, 3, "Camera is not free. Try again");

    }

    /**
     * Allowed only for registration flows with at least one captured face, and only once until
     * resetCaptureState clears submitInProgress. A background HandlerThread polls cameraFree every
     * 100 ms, then passes the faces to the registration helper on the main thread, starts the
     * progress UI and quits.
     */
    public void submit() {
        if (!frMode.isRegistrationFlow()) {
            Log.e("HVFrCamera", "This method is only supported for Registration and Face Add mode");
            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_INPUT, "Invalid mode. Submit method supports only REGISTRATION and FACE_ADD mode");
            frCameraListener.onError(hvfrError.getError().getErrCode(), hvfrError.getErrMsg(), new JSONObject());
            return;
        }
        if (capturedFaces.size() == 0) {
            Log.e("HVFrCamera", "No photo has been captured yet. Can't proceed");

            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_INPUT, "No image captured to be submitted. " +
                    "Make sure capture() method is called atleast once before submit is called");
            frCameraListener.onError(hvfrError.getError().getErrCode(), hvfrError.getErrMsg(), new JSONObject());
            return;
        }

        if (submitInProgress.get()) {
            Log.e("HVFrCamera", "Submit already called once and is in progress. Not proceeding");
            return;
        }

        final AlertDialog enrollmentProgressDialog = Utils.showProgressDialog(context, "Preparing to Enroll");
        submitInProgress.set(true);
        HandlerThread handlerThread = new HandlerThread("co.belrabex.hypersecuresdk.startEnroll");
        handlerThread.start();

        new Handler(handlerThread.getLooper()).post(new Runnable() {
            public void run() {
                // Wait till camera is free to upload
                while (!cameraFree.get()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                enrollmentProgressDialog.dismiss(); //Dismiss the dialog
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        registrationHelper.setFaces(capturedFaces);
                        registrationHelper.startRequest(frMode);
                        startFaceProcessing();
                    }
                });
                // quitSafely lets the loop finish the current runnable before the thread ends.
                handlerThread.quitSafely();
            }
        });
    }

    /**
     * Deletes the images captured so far in REGISTRATION or FACE_ADD mode.
     *
     * @return int - result code for the operation: {@link #SUCCESS_CLEAR_CAPTURED_IMAGES}, {@link #ERROR_CLEAR_CAPTURED_IMAGES_INVALID_MODE},
     * {@link #ERROR_CLEAR_CAPTURED_IMAGES_CAMERA_NOT_FREE} or {@link #ERROR_CLEAR_CAPTURED_IMAGES_PROCESSING_STARTED}
     */
    public int clearCapturedImages() {
        // Refused outside registration flows, while the camera is busy, or once a submit is
        // running. Otherwise it deletes each face's crop file and, if present, its full image
        // file, then empties the list.
        if (!frMode.isRegistrationFlow()) {
            Log.e("HVFrCamera", "This method is only supported for Registration and Face Add mode");
            return ERROR_CLEAR_CAPTURED_IMAGES_INVALID_MODE;
        }
        if (!cameraFree.get()) {
            Log.e("HVFrCamera", "Camera not free. Try again later.");
            return ERROR_CLEAR_CAPTURED_IMAGES_CAMERA_NOT_FREE;
        }
        if (submitInProgress.get()) {
            Log.e("HVFrCamera", "Image processing has already been started. It cannot be cleared now.");
            return ERROR_CLEAR_CAPTURED_IMAGES_PROCESSING_STARTED;
        }
        for (HVFace face : capturedFaces) {
            try {
                // A failure on one face is printed and the loop goes on to the next face, so the
                // list is still cleared.
                File file = new File(face.getFaceCropPath());
                file.delete();
                if (face.getFilePath() != null && face.getFilePath().length() > 0) {
                    file = new File(face.getFilePath());
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        capturedFaces.clear();
        return SUCCESS_CLEAR_CAPTURED_IMAGES;
    }

    /**
     * Take Picture
     * Check if camera is free to take a picture.
     * If yes, hand over the task to CameraEngine, set camera to busy and call other
     * resources to get ready.
     *
     * @return true, if the capture was started, false if the camera is busy
     */
    private boolean tryTakePicture(boolean shouldAutoCapture, boolean takeInstantCapture) {
        // Claims the camera by clearing cameraFree. onPictureReady frees it again for a stored
        // auto-capture frame; the detection task and resetCaptureState also free it. Auto-capture
        // asks the engine for the next preview frame instead of a full picture.
        if (cameraFree.get() && magicView != null) {
            cameraFree.set(false);
            CameraEngine.setScreenFlash(takeInstantCapture && useFrontCam && frontCamFlashEnabled);
            if (shouldAutoCapture) {
                CameraEngine.getNextPreviewFrame();
            } else {
                magicView.takePicture(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Match the overlay views to the size and position of the camera preview
     */
    private void updateLayout() {
        // Each overlay is sized to the preview and moved to its position only once it has a
        // parent. Otherwise the next call after attachment sizes it.
        if (crossHairView.getParent() != null) {
            FrameLayout.LayoutParams crossHairLayout = (FrameLayout.LayoutParams) crossHairView.getLayoutParams();
            crossHairLayout.height = viewHeight;
            crossHairLayout.width = viewWidth;
            crossHairView.setX(magicView.getX());
            crossHairView.setY(magicView.getY());
            crossHairView.requestLayout();
        }
        if (faceRectView.getParent() != null) {
            FrameLayout.LayoutParams faceRectViewLayout = (FrameLayout.LayoutParams) faceRectView.getLayoutParams();
            faceRectViewLayout.height = viewHeight;
            faceRectViewLayout.width = viewWidth;
            faceRectView.setX(magicView.getX());
            faceRectView.setY(magicView.getY());
            crossHairView.requestLayout();
        }
        requestLayout();
    }

    /**
     * User data validation functions. Any pre-requisite elements should be checked here.
     *
     * @param userInput - Input user details
     * @return A message naming the missing or mismatching fields, empty if the input is valid
     */
    private static String findMissingUserFields(JSONObject userInput, FRMode mode) {
        // Each missing field adds "name, " to the message. groupId is never reported; for
        // register, verification and recognition it is filled with "default". tenantId is compared
        // with the SDK's only when nothing is missing. In other modes, a userData without tenantId
        // makes getString throw; the exception is printed and an empty string is returned.
        int missingCount = 0;
        String missingString = "";
        if (mode == FRMode.REGISTER) {
            if (!userInput.has("tenantId")) {
                missingString = missingString + "tenantId, ";
                missingCount++;
            }
            if (!userInput.has("groupId")) {
                try {
                    userInput.put("groupId", "default");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!userInput.has("userId")) {
                missingString = missingString + "userId, ";
                missingCount++;
            }
            if (!userInput.has("userInfo")) {
                missingString = missingString + "userInfo, ";
                missingCount++;
            }
        } else if (mode == FRMode.VERIFICATION) {
            if (!userInput.has("tenantId")) {
                missingString = missingString + "tenantId, ";
                missingCount++;
            }
            if (!userInput.has("groupId")) {
                try {
                    userInput.put("groupId", "default");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!userInput.has("userId")) {
                missingString = missingString + "userId, ";
                missingCount++;
            }
        } else if (mode == FRMode.RECOGNITION) {
            if (!userInput.has("tenantId")) {
                missingString = missingString + "tenantId, ";
                missingCount++;
            }
            if (!userInput.has("groupId")) {
                try {
                    userInput.put("groupId", "default");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (mode == FRMode.FACE_AUTHENTICATION) {
            if (!userInput.has("tenantId")) {
                missingString = missingString + "tenantId, ";
                missingCount++;
            }
            if (!userInput.has("userId")) {
                missingString = missingString + "userId, ";
                missingCount++;
            }
        } else if (mode == FRMode.FACE_ADD) {
            if (!userInput.has("tenantId")) {
                missingString = missingString + "tenantId, ";
                missingCount++;
            }
            if (!userInput.has("userId")) {
                missingString = missingString + "userId, ";
                missingCount++;
            }
        }
        // The last ", " is removed and the verb is chosen by count. For example, REGISTER with
        // only tenantId collects "userId, userInfo, " with count 2 and returns "userId, userInfo
        // are missing from userData".
        if (missingCount > 0) {
            missingString = missingString.substring(0, missingString.length() - 2);
            missingString += missingCount > 1 ? " are " : " is ";
            missingString += "missing from userData";
            return missingString;
        }
        try {
            if (!userInput.getString("tenantId").equals(Utils.tenantId)) {
                return "tenantId passed in userData doesn't match to the tenantId passed while initializing SDK";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Update status text
     */
    private void updateStatusText() {
        // A message is shown only while auto-capture is on and the camera is free. Any other
        // combination, including STATUS_NONE, hides the text.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (faceStatus == FaceStatus.STATUS_MOVE_CLOSER && autoCaptureEnabled && cameraFree.get()) {
                    statusText.setText("Move Closer...");
                    statusText.setTextColor(Color.parseColor("#99ca3e"));
                    statusText.setVisibility(View.VISIBLE);
                } else if (faceStatus == FaceStatus.STATUS_MOVE_AWAY && autoCaptureEnabled && cameraFree.get()) {
                    statusText.setText("Move Away...");
                    statusText.setTextColor(Color.parseColor("#99ca3e"));
                    statusText.setVisibility(View.VISIBLE);
                } else if (faceStatus == FaceStatus.STATUS_WAITING && autoCaptureEnabled && cameraFree.get()) {
                    statusText.setText("Scanning for Faces...");
                    statusText.setTextColor(Color.parseColor("#ffffff"));
                    statusText.setVisibility(View.VISIBLE);
                } else if (faceStatus == FaceStatus.STATUS_PROCESSING_FACE && autoCaptureEnabled && cameraFree.get()) {
                    statusText.setText("Detecting User...");
                    statusText.setTextColor(Color.parseColor("#99ca3e"));
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                }

            }
        });
    }


    /**
     * Null until setMode or startCamera. Many methods read it, so the mode must be set before
     * capture, submit or clearCapturedImages.
     */
    private FRMode frMode = null;
    private int timeoutMillis = 0;
    /**
     * Used only in recognition mode, and only when the response has a faceId.
     */
    private boolean fetchFaceUrls = false;
    /**
     * Faces from the detection task. This list supplies the registration submit, the progress
     * "imageUri" list and "imageCapturedUri" in results.
     */
    private List<HVFace> capturedFaces = new ArrayList<>();
    private HVFrCameraListener frCameraListener;

    /**
     * Both helpers are rebuilt in resumeFR and cancelled on pause, stop and timeout.
     */
    private FaceRegistrationHelper registrationHelper;
    private FaceRecognitionHelper recognitionHelper;

    private Context context;
    /**
     * Main-thread handler that holds only the timeout runnable.
     */
    private Handler mainHandler;

    /**
     * Runs on the main thread. It hides the status, blocks the camera and frame analysis, then
     * sends ERROR_TIMEOUT through onResult. onResult pauses processing and sets resultIgnored, so
     * late results are dropped until resumeFR.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_TIMEOUT, "Operation timed out");
            faceStatus = FaceStatus.STATUS_NONE;
            updateStatusText();
            cameraFree.set(false);
            frameProcessingEnabled.set(false);
            onResult(hvfrError, null, null);
        }
    };


    HVFrCameraProgressListener progressListener;

    public interface HVFrCameraProgressListener {
        /**
         * This callback is invoked when face processing begins. Default implementation is to show an alert dialog
         * for the same but clients can choose to implement callbacks for starting the loader and ending the loader.
         * This only activates when {@link HVFrCamera#setProgressListener(HVFrCameraProgressListener)} is called
         *
         * @param userData - contains "imageUri", the paths of the face crops being processed
         */
        void onFaceProcessingStart(JSONObject userData);

        /**
         * This callback is invoked when face processing is complete. Default implementation is to show an alert dialog
         * for the same but clients can choose to implement callbacks for starting the loader and ending the loader.
         * This only activates when {@link HVFrCamera#setProgressListener(HVFrCameraProgressListener)} is called
         */
        void onFaceProcessingEnd();
    }

    public interface HVFrCameraListener {
        /**
         * Callback which conveys result of face recognition operations. Clients should implement this interface to get face recognition related responses.
         *
         * @param jsonObject contains final response from face recognition
         */
        void onFaceRecognitionResult(FRMode frMode, JSONObject jsonObject);

        /**
         * @param errorCode - Provides error code. Possible values - {@link HVFRError.Error}
         * @param errMsg    - Provides error description
         * @param userData  - Contains the submitted image paths along with any results that may have been generated in the process
         */
        void onError(int errorCode, String errMsg, JSONObject userData);

        /**
         * Callback when manual capture method is called
         *
         * @param isSuccess  - if TRUE, manual capture succeeded, {@code false} otherwise
         * @param statusCode - results for capture operation. Possible values: 0 success, 1 SDK not initialized,
         *                   2 userData or mode missing, 3 camera not free, 4 no face detected, 5 image limit reached
         * @param message    - description of capture operation
         */
        void onCaptureCallback(boolean isSuccess, int statusCode, String message);
    }


    /**
     * Enum for face processing state
     */
    enum FaceStatus {
        STATUS_WAITING,
        STATUS_MOVE_CLOSER,
        STATUS_MOVE_AWAY,
        STATUS_PROCESSING_FACE,
        /**
         * Hides the status text; set after a timeout and once a captured face is found.
         */
        STATUS_NONE
    }


    /**
     * {@link HVCamHost} Callbacks.
     */
    private final HVCamHost camHost = new HVCamHost() {
        @Override
        public void onCamerasFound(int count) {
        }


        // capturedFramePending goes to the processor with every analysed frame. When analysis is
        // off, the box is hidden on the main thread instead.
        @Override
        public void onNewPreviewFrame(byte[] data, int width, int height, int orientation, int rotation) {
            if (frameProcessingEnabled.get()) {
                frameProcessor.processFrame(data, width, height, orientation, rotation, viewWidth, viewHeight, HVFrCamera.this.useFrontCam, capturedFramePending);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        faceRectView.setBoxEnabled(false);
                    }
                });
            }
        }

        // An auto-capture picture with no manual request is only stored and the camera freed; it
        // is processed when a later stable detection confirms it. A manual capture, or a picture
        // with auto-capture off, stops frame analysis and goes straight to processCapturedFrame
        // with the latest buffered sample.
        public void onPictureReady(byte[] previewBuffer) {
            Slog.d("HVFrCamera", "Bitmap ready");
            setScreenFlashOff();
            if (autoCaptureEnabled && !captureRequested.get()) {
                capturedFramePending = true;
                pendingPictureData = previewBuffer;
                cameraFree.set(true);
            } else {
                frameProcessingEnabled.set(false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        faceRectView.setBoxEnabled(false);
                    }
                });

                processCapturedFrame(previewBuffer, null);
            }
        }

        @Override
        public void getCurrentVideoLength(long videoLength) {

        }

        public void onPictureTaken() {

        }

        @Override
        public void onPictureSaved(File file) {

        }

        @Override
        public void onCameraFlipCallback() {

        }

        @Override
        public void onFlashNull() {

        }

        @Override
        public void onFlashOff() {

        }

        @Override
        public void onFlashOn() {

        }

        @Override
        public void onFlashAuto() {

        }

        @Override
        public void onFlashTorchOn() {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onFilterMode(int mode, String name) {
        }

        public void onVideoSaved(File file) {
        }

        @Override
        public int getAspectRatio() {
            return 1;
        }

        @Override
        public float getPreviewMegapixels() {
            return 0.3f;
        }

        @Override
        public float getPictureMegapixels() {
            return 1.3f;
        }

        @Override
        public void onFaceDetection(Camera.Face[] camFaces) {
        }

        @Override
        public void showCrossHair(final float x, final float y, final boolean isFaceAssistView) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    crossHairView.showFocus(x, y, isFaceAssistView);
                }
            });
        }

        @Override
        public void setScreenFlashOff() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Posted because this callback may arrive off the main thread.
                    flashView.setVisibility(GONE);
                }
            });
        }

        @Override
        public void setScreenFlashOn() {
            flashView.setVisibility(VISIBLE);
        }

        @Override
        public void onViewDimensionChange(int width, int height) {
            // The only writer of the preview size. onMeasure then sizes this view to match.
            viewHeight = height;
            viewWidth = width;
            updateLayout();
        }

        @Override
        public void onLayoutChange() {
        }

        @Override
        public File getPhotoDirectory() {
            return getContext().getFilesDir();
        }

        @Override
        public String getPhotoFilename() {
            return "FD_" + System.currentTimeMillis() + ".jpg";
        }

        @Override
        public String getVideoFilename() {
            return "IS_" + System.currentTimeMillis() + ".mp4";
        }

        // Plays the indicator animation only for a manual capture on the front camera when the
        // engine's screen flash is not set, so the cue is never shown together with the real
        // flash.
        @Override
        public void flashScreen() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (captureRequested.get()) {
                        if (CameraEngine.isScreenFlashSet() || !useFrontCam) {
                            return;
                        }
                        animateCaptureFlash();
                    }
                }
            });
        }
    };

    /**
     * Fades the indicator from 60% opacity to transparent over 300 ms with a decelerating curve.
     * The view is visible only while the animation runs.
     */
    private void animateCaptureFlash() {
        AlphaAnimation flashAnim = new AlphaAnimation(0.6f, 0f);
        flashAnim.setDuration(300);
        flashAnim.setInterpolator(new DecelerateInterpolator(2));
        flashAnim.setFillAfter(false);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                captureIndicatorView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                captureIndicatorView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        captureIndicatorView.startAnimation(flashAnim);
    }

    /**
     * Follows the ContextWrapper chain down to an Activity. Returns null for contexts that are
     * neither, such as the application context, and brightness is then left unchanged.
     */
    private Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Custom calls to {@link FRResultListener}
     *
     * @param hvfrError          - error of the operation, or null on success
     * @param jsonResponse       - Json response
     * @param submittedImagePath - Path to the image which was used to report the status
     */
    @Override
    public void onResult(HVFRError hvfrError, JSONObject jsonResponse, ArrayList<String> submittedImagePath) {
        // After a timeout every later result is discarded until resumeFR clears the flag.
        if (resultIgnored.get()) {
            return;
        }
        endFaceProcessing();
        SampleBuffer.clear();
        // A null error or ERROR_NONE counts as success. Any other error builds errorUserData with
        // the submitted paths and any liveness or face URL fields the response has.
        if (hvfrError != null && hvfrError.getError() != HVFRError.Error.ERROR_NONE) {
            JSONArray imageList = new JSONArray();
            if (submittedImagePath != null) {
                for (String imgPath : submittedImagePath) {
                    imageList.put(imgPath);
                }
            }
            JSONObject errorUserData = new JSONObject();
            try {
                errorUserData.put("imageUri", imageList);
                if (jsonResponse != null && jsonResponse.has("live")) {
                    errorUserData.put("live", jsonResponse.getBoolean("live"));
                }
                if (jsonResponse != null && jsonResponse.has("liveness-score")) {
                    errorUserData.put("liveness-score", jsonResponse.getDouble("liveness-score"));
                }
                if (!frMode.isRegistrationFlow() && jsonResponse != null && jsonResponse.has("liveness")) {
                    int liveness;
                    liveness = jsonResponse.getInt("liveness");
                    // Example: liveness 85 gives isLive true; liveness 70 gives false, since the
                    // comparison is strict.
                    if (liveness > LIVENESS_THRESHOLD) {
                        errorUserData.put("isLive", true);
                    } else {
                        errorUserData.put("isLive", false);
                    }
                }
                // The URL is the recognition base followed by "personId/faceId", with "undefined"
                // in place of a missing personId.
                if (frMode == FRMode.RECOGNITION && jsonResponse != null && jsonResponse.has("faceId") && fetchFaceUrls) {
                    String faceUrl = Utils.Urls.URL_SERVER_FACE_IMAGE_RECOGNITION.getUrl();
                    if (jsonResponse.has("personId")) {
                        faceUrl += jsonResponse.getString("personId") + "/" + jsonResponse.getString("faceId");
                    } else {
                        faceUrl += "undefined" + "/" + jsonResponse.getString("faceId");
                    }
                    errorUserData.put("faceUrl", faceUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Registration flows keep their captured faces after an error, so they stay available
            // to submit or clearCapturedImages.
            if (!frMode.isRegistrationFlow()) {
                capturedFaces.clear();
            }

            // A timeout leaves processing paused, blocks later results and cancels both helpers.
            if (hvfrError.getError() == HVFRError.Error.ERROR_TIMEOUT) {
                pauseFR();
                Log.d("HVFrCamera", "Time out error happening.cancelling");
                resultIgnored.set(true);
                if (registrationHelper != null) {
                    registrationHelper.cancel();
                }
                if (recognitionHelper != null) {
                    recognitionHelper.cancel();
                }
            }
            // Removing every pending message on mainHandler also removes the old timeout. After
            // any other error, resetCaptureState(true) then posts a new one if a timeout is set;
            // after a timeout, processing stays paused until resumeFR.
            mainHandler.removeCallbacksAndMessages(null);
            if (hvfrError.getError() != HVFRError.Error.ERROR_TIMEOUT) {
                resetCaptureState(true);
            }
            // The listener receives the error after state has been reset, so it may start a new
            // capture from inside the callback.
            frCameraListener.onError(hvfrError.getError().getErrCode(), hvfrError.getErrMsg(), errorUserData);
            return;
        }
        try {
            // Rebuilding from its string form gives a separate object, so the caller's userData is
            // not changed by the fields added below.
            JSONObject responseUserData = new JSONObject(userData.toString());
            JSONArray imageList = new JSONArray();
            for (String imgPath : submittedImagePath) {
                imageList.put(imgPath);
            }
            responseUserData.put("imageUri", imageList);
            JSONArray imageCapturedUriList = new JSONArray();
            for (HVFace capturedFace : capturedFaces) {
                // Full image paths are returned only when the caller asked for them and the face
                // has a non-empty path.
                if (capturedFace.getFilePath() != null && capturedFace.getFilePath().length() > 0 && returnCapturedImagePath) {
                    imageCapturedUriList.put(capturedFace.getFilePath());
                }
            }
            if (imageCapturedUriList.length() > 0) {
                responseUserData.put("imageCapturedUri", imageCapturedUriList);
            }
            // Identity fields are copied only outside registration flows and only when the
            // response has both personId and conf.
            if (jsonResponse.has("personId") && jsonResponse.has("conf") && frMode != FRMode.REGISTER && frMode != FRMode.FACE_ADD) {
                responseUserData.put("userId", jsonResponse.getString("personId"));
                if (jsonResponse.has("userDetails") && jsonResponse.getJSONObject("userDetails").has("details")) {
                    responseUserData.put("userInfo", jsonResponse.getJSONObject("userDetails").getString("details"));
                }
            }
            if (jsonResponse.has("live")) {
                responseUserData.put("live", jsonResponse.getBoolean("live"));
            }
            if (jsonResponse.has("liveness-score")) {
                responseUserData.put("liveness-score", jsonResponse.getDouble("liveness-score"));
            }
            if (!frMode.isRegistrationFlow() && jsonResponse.has("liveness")) {
                int liveness = jsonResponse.getInt("liveness");
                if (liveness > LIVENESS_THRESHOLD) {
                    responseUserData.put("isLive", true);
                } else {
                    responseUserData.put("isLive", false);
                }
            }
            if (frMode == FRMode.RECOGNITION && jsonResponse.has("faceId") && fetchFaceUrls) {
                String faceUrl = Utils.Urls.URL_SERVER_FACE_IMAGE_RECOGNITION.getUrl();
                if (jsonResponse.has("personId")) {
                    faceUrl += jsonResponse.getString("personId") + "/" + jsonResponse.getString("faceId");
                } else {
                    faceUrl += "undefined" + "/" + jsonResponse.getString("faceId");
                }
                responseUserData.put("faceUrl", faceUrl);
            }
            // Registration and face add responses must contain a "faceIds" array of objects that
            // each have "faceId". If that array is missing, the JSONException is reported below as
            // an internal error.
            if (frMode.isRegistrationFlow()) {
                JSONArray faceArray = new JSONArray();

                JSONArray faceJsonArray = jsonResponse.getJSONArray("faceIds");
                for (int i = 0; i < faceJsonArray.length(); i++) {
                    faceArray.put(faceJsonArray.getJSONObject(i).getString("faceId"));
                }
                responseUserData.put("faceIds", faceArray);
            }
            if (jsonResponse.has("token") && frMode == FRMode.FACE_AUTHENTICATION) {
                responseUserData.put("userToken", jsonResponse.getString("token"));
            }

            if (jsonResponse.has("full_image_name") && uploadFullImage) {
                responseUserData.put("fullImageNameInServer", jsonResponse.getString("full_image_name"));
            }

            // State is reset and the faces cleared before the listener runs, so a capture() from
            // inside the callback finds the camera free and the list empty.
            mainHandler.removeCallbacksAndMessages(null);
            resetCaptureState(true);
            capturedFaces.clear();

            frCameraListener.onFaceRecognitionResult(frMode, responseUserData);

        } catch (JSONException e) {
            e.printStackTrace();
            // The parse failure is re-sent as an internal error. The error path catches its own
            // JSON errors, so this does not recurse again.
            onResult(new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK, "Exception while parsing response JSON"), jsonResponse, submittedImagePath);
        }
    }

    /**
     * Custom callback method, performs the necessary actions based on the face detection response
     * - Draws face bounding boxes
     * - Performs face image quality checks if the autoCaptureEnabled is enabled
     * - Upon successful image quality checks, it uploads the captured frame or triggers camera to capture the image instantly
     *
     * @param faceRect                  - Array of four integers: left, top, right and bottom of the face
     */
    @Override
    public void onFaceDetectionResponse(ArrayList<Integer> faceRect, SampleBuffer.Sample sample, boolean isCapturedFramePreviewed) {
        // The preview flag is honoured only while an auto-captured picture is pending, and a true
        // flag uses up that pending state.
        if (!capturedFramePending) {
            isCapturedFramePreviewed = false;
        }
        if (isCapturedFramePreviewed) {
            capturedFramePending = false;
        }
        // No face resets the status to waiting but keeps stableFrameCount, so a gap in detections
        // does not by itself restart the count.
        if (faceRect == null || faceRect.size() == 0) {
            faceRectView.setBoxEnabled(false);
            faceStatus = FaceStatus.STATUS_WAITING;
            updateStatusText();
        } else {
            if (!frameProcessingEnabled.get()) {
                faceRectView.setBoxEnabled(false);
                return;
            }
            //Draw a box around the detected face
            ArrayList<Integer> lastDetectedFace = faceRectView.getPoints();
            faceRectView.setBox(faceRect.get(0), faceRect.get(1), faceRect.get(2), faceRect.get(3));
            faceRectView.setBoxEnabled(true);
            //Check for stability
            if (autoCaptureEnabled) {
                long width = faceRect.get(2) - faceRect.get(0);
                long height = faceRect.get(3) - faceRect.get(1);
                long x = faceRect.get(0) + width / 2;
                // Center of the new box: left 300, right 700 gives width 400 and x 500.
                long y = faceRect.get(1) + height / 2;

                //Update face position history
                for (int i = 0; i < historySize - 1; i++) {
                    centerXHistory[i] = centerXHistory[i + 1];
                    centerYHistory[i] = centerYHistory[i + 1];
                }
                centerXHistory[historySize - 1] = x;
                centerYHistory[historySize - 1] = y;
                long faceArea = width * height;

                boolean faceStable = isFaceStable(lastDetectedFace, faceRect);
                if (faceStable) {
                    stableFrameCount++;
                    faceRectView.setMessageVisible(false);
                } else {
                    stableFrameCount = 0;
                    faceRectView.setMessageVisible(true);
                }
                // Example trace: detection A is unstable, so the count is 0. B is stable, so the
                // count is 1 and a preview frame is requested. onPictureReady stores it as
                // pending. C is stable, so the count is 2, and if the pending frame was previewed
                // it is processed.
                boolean shouldTakePicture = stableFrameCount >= captureFrameThreshold;
                boolean firstStable = stableFrameCount == moveFrameThreshold;
                //Check for bounding box size
                if (!(width > minFaceWidthRatio * viewWidth && height > minFaceHeightRatio * viewHeight && width < maxFaceWidthRatio * viewWidth)) {
                    if (width >= maxFaceWidthRatio * viewWidth)
                    {
                        faceStatus = FaceStatus.STATUS_MOVE_AWAY;
                        updateStatusText();
                    } else {
                        faceStatus = FaceStatus.STATUS_MOVE_CLOSER;
                        updateStatusText();
                    }
                } else {
                    if (firstStable) {
                        faceStatus = FaceStatus.STATUS_PROCESSING_FACE;
                        updateStatusText();
                        tryTakePicture(true, false);
                    } else if (shouldTakePicture && isCapturedFramePreviewed) {
                        processCapturedFrame(pendingPictureData, sample);
                        pendingPictureData = null;
                        stableFrameCount = 0;
                    } else if (!shouldTakePicture)
                    {
                        faceStatus = FaceStatus.STATUS_PROCESSING_FACE;
                        cameraFree.set(true);
                        stableFrameCount = 0;
                        updateStatusText();
                    }
                }

            }
        }
    }


    /**
     * Dropped after a timeout. Without a given sample the latest buffered one is used. Frame
     * analysis and the camera stay blocked until the detection task reports on a thread-pool
     * thread.
     */
    private void processCapturedFrame(byte[] pictureData, SampleBuffer.Sample sample) {
        if (resultIgnored.get()) {
            return;
        }
        faceStatus = FaceStatus.STATUS_PROCESSING_FACE;
        updateStatusText();
        if (sample == null) {
            sample = SampleBuffer.peekLatest();
        }
        if (sample == null)
        {
            Slog.i("Capture", "Null");
        } else {
            Slog.i("Capture", sample.getCreatedAt() + " " + sample.getUpdatedAt() + " " + System.currentTimeMillis() + " " + (System.currentTimeMillis() - sample.getCreatedAt()));
        }
        frameProcessingEnabled.set(false);
        cameraFree.set(false);
        // The full image is kept when the caller wants either its local path or its upload.
        new FaceDetectTask(pictureData, returnCapturedImagePath || uploadFullImage, context, sample, new FaceDetectTask.ResultCallback() {

            public void onResult(final HVFace face, List<String> filePaths) {
                if (resultIgnored.get()) {
                    return;
                }
                // No face reopens the camera. A manual capture gets code 4 through
                // onCaptureCallback; otherwise an error goes through onResult, typed internal for
                // auto-capture and input for manual pictures.
                if (face == null) {
                    frameProcessingEnabled.set(true);
                    cameraFree.set(true);
                    if (captureRequested.get()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                frCameraListener.onCaptureCallback(false, 4, "Face could not be detected");
                            }
                        });
                        captureRequested.set(false);
                    } else {
                        if (autoCaptureEnabled) {
                            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_INTERNAL_SDK,"Face could not be detected");
                            HVFrCamera.this.onResult(hvfrError, null, null);
                        } else {
                            HVFRError hvfrError = new HVFRError(HVFRError.Error.ERROR_INPUT,"Face could not be detected");
                            HVFrCamera.this.onResult(hvfrError, null, null);
                        }
                    }
                    faceStatus = FaceStatus.STATUS_WAITING;
                    updateStatusText();
                } else {
                    if (captureRequested.get()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                frCameraListener.onCaptureCallback(true, 0, null);
                            }
                        });
                        captureRequested.set(false);
                    }
                    faceStatus = FaceStatus.STATUS_NONE;
                    updateStatusText();

                    capturedFaces.add(face);

                    // In registration flows each detected face triggers submit at once. The camera
                    // is freed first, so submit's polling ends immediately.
                    if (frMode.isRegistrationFlow()) {
                        frameProcessingEnabled.set(true);
                        cameraFree.set(true);
                        submit();
                    } else if (frMode == FRMode.CAPTURE) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(face.getFaceCropPath());
                        JSONObject jsonObject = new JSONObject();
                        HVFrCamera.this.onResult(null, jsonObject, urls);
                    } else {
                        // Other modes send the face to the recognition helper, whose result
                        // arrives in onResult.
                        recognitionHelper.processFace(face, filePaths, livenessEnabled, fetchFaceUrls, uploadFullImage);
                        startFaceProcessing();
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Also sets the static LiveConfig.baseDirectory to the app's files directory on every call.
     */
    public String getPhotoFolder() {
        LiveConfig.baseDirectory = getContext().getFilesDir().getAbsolutePath();
        return LiveConfig.baseDirectory;
    }

    /**
     * Without a progress listener a dialog with the mode's progress text is shown. With one, the
     * listener gets "imageUri" holding the crop path of every captured face.
     */
    private void startFaceProcessing() {
        if (progressListener == null) {
            progressDialog = Utils.showProgressDialog(context, frMode.getProgressText());
        } else {
            processingStarted.set(true);
            JSONObject jsonObject = new JSONObject();

            JSONArray filePaths = new JSONArray();
            for (HVFace hvFace : capturedFaces) {
                filePaths.put(hvFace.getFaceCropPath());
            }
            try {
                jsonObject.put("imageUri", filePaths);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progressListener.onFaceProcessingStart(jsonObject);
        }
    }

    /**
     * Does nothing when no listener start is pending and no dialog is showing. A dialog is left
     * open when its Activity is already finishing.
     */
    private void endFaceProcessing() {
        if (progressListener != null && processingStarted.get()) {
            processingStarted.set(false);
            progressListener.onFaceProcessingEnd();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                // dismiss the progress dialog
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    private AlertDialog progressDialog;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The measured size is replaced by the camera view size reported in onViewDimensionChange.
        // A new layout is requested only when that size changes, so the passes come to rest.
        if (layoutParams.height != viewHeight || layoutParams.width != viewWidth) {
            layoutParams.height = viewHeight;
            layoutParams.width = viewWidth;
            requestLayout();
        }
    }

    /**
     * Return codes of clearCapturedImages.
     */
    public static final int SUCCESS_CLEAR_CAPTURED_IMAGES = 0;
    public static final int ERROR_CLEAR_CAPTURED_IMAGES_INVALID_MODE = 1;
    public static final int ERROR_CLEAR_CAPTURED_IMAGES_CAMERA_NOT_FREE = 2;
    public static final int ERROR_CLEAR_CAPTURED_IMAGES_PROCESSING_STARTED = 3;

}
