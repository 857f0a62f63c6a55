/*
 * Full-screen camera screen for the face recognition flow. The static start checks the SDK
 * credentials and userData and reports any problem through onError2 without opening the screen.
 * Otherwise it stores the listener in a static field and launches the activity, with the settings
 * passed as intent extras. onCreate reads the extras, builds the views and an HVFrCamera, pushes
 * the settings into it and then calls onActivityReady. A tap on the bubble starts a capture
 * guarded by isReady. Camera results reset isReady and go to the listener, and the screen closes
 * unless continuous mode is on.
 */
package co.belrabex.hypersecuresdk.workflows.fr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.belrabex.facedetection.HVFace;
import co.belrabex.hypersecuresdk.R;
import co.belrabex.hypersecuresdk.common.utils.Utils;
import co.belrabex.hypersecuresdk.workflows.fr.Utilities.HVFRError;
import co.belrabex.hypersecuresdk.workflows.fr.Views.HVFrCamera;
import co.belrabex.hypersecuresdk.workflows.fr.callbacks.SampleBuffer;
import co.belrabex.hypersecuresdk.workflows.fr.enums.FRMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity implements View.OnClickListener{

    FrameLayout previewContainer;
    FrameLayout cameraContainer;
    HVFrCamera camera;
    View flashOverlay;
    ImageView flashButton;
    ImageView bubbleButton;
    JSONObject userData;
    /**
     * True while no capture is in flight. onClick clears it when it starts a capture and both
     * camera result callbacks set it again, so taps made before a result arrives are ignored.
     */
    private AtomicBoolean isReady;
    private boolean frontFacing = true;
    // state
    private FRMode mode = null;
    private float density, heightDp, widthDp;
    /**
     * Static so that start can hand the listener across the Intent. Each successful start replaces
     * it for all instances.
     */
    private static ResultListener resultListener;
    /**
     * continuous keeps the screen open after each result, and it only becomes true through
     * enableContinuousRecognition.
     */
    boolean continuous=false, autoCapture;
    private int timeout;
    private List<HVFace> detectedFaces = new ArrayList<>();

    /**
     * The checks run in order and the first failure wins. Missing tenant credentials give
     * ERROR_INITIALIZATION (code 1). After that, a null userData, REGISTER with autoCapture, and a
     * validateUserData message each give ERROR_INPUT (code 2). Failures are reported synchronously
     * with a null result object.
     */
    public static void start(Context context, FRMode mode, JSONObject userData, int timeout, boolean autoCapture,
                             boolean isFrontFacingCam, ResultListener resultListener){
        String tenantId = Utils.tenantId;
        String tenantKey = Utils.tenantKey;
        if (tenantId == null || tenantId.isEmpty() || tenantKey == null || tenantKey.isEmpty()) {
            Log.e("CameraActivity","SDK not initialized properly. Did you call HVFaceRecognitionSDK.init()?");
            HVFRError err = new HVFRError(HVFRError.Error.ERROR_INITIALIZATION, "SDK not initialized properly. Did you call HVFaceRecognitionSDK.init()?");
            resultListener.onError2(err.getError().getErrCode(), err.getErrMsg(),null);
        }

        else if (userData == null) {
            Log.e("CameraActivity", "userData is null. Kindly check once and try again");
            HVFRError err = new HVFRError(HVFRError.Error.ERROR_INPUT, "userData is null. Kindly check once and try again");
            resultListener.onError2(err.getError().getErrCode(), err.getErrMsg(),null);
        }

        else if (mode == FRMode.REGISTER && (autoCapture)) {
            Log.e("CameraActivity", "For register mode, autoCapture cannot be enabled");
            HVFRError err = new HVFRError(HVFRError.Error.ERROR_INPUT, "For register mode, autoCapture cannot be enabled");
            resultListener.onError2(err.getError().getErrCode(), err.getErrMsg(),null);
        }
        else {
            String error = validateUserData(userData, mode);
            if (error.length() > 0) {
                Log.e("CameraActivity", error);
                HVFRError err = new HVFRError(HVFRError.Error.ERROR_INPUT, error);
                resultListener.onError2(err.getError().getErrCode(), err.getErrMsg(),null);
            }else {
                Intent intent = new Intent(context, CameraActivity.class);
                // The listener is stored only on this path, so a failed start leaves any earlier
                // listener in place.
                CameraActivity.resultListener = resultListener;
                // userData travels as a JSON string and is parsed again in onCreate.
                intent.putExtra("userData", userData.toString());
                intent.putExtra("isFrontFacingCam", isFrontFacingCam);
                intent.putExtra("mode", mode.name());
                intent.putExtra("timeOut", timeout);
                intent.putExtra("autoCaptureEnabled", autoCapture);
                context.startActivity(intent);
            }

        }

    }

    /**
     * Returns an empty string when the data is valid and a single message otherwise. Missing keys
     * are joined with ", " and the trailing separator is cut. For example, groupId and userInfo
     * missing gives "groupId, userInfo are missing from userData", while a single missing key uses
     * "is". RECOGNITION needs only tenantId and groupId, and other modes skip the key check.
     */
    private static String validateUserData(JSONObject userData, FRMode mode) {
        String error = "";
        int missingCount;

        if(mode == FRMode.REGISTER || mode == FRMode.VERIFICATION){
            missingCount = 0;
            if(!userData.has("tenantId")){
                error += "tenantId, ";
                missingCount++;
            }

            if(!userData.has("groupId")){
                error += "groupId, ";
                missingCount++;
            }

            if(!userData.has("userId")){
                error += "userId, ";
                missingCount++;
            }

            if(!userData.has("userInfo")){
                error += "userInfo, ";
                missingCount++;
            }

            if(missingCount > 0){
                error = error.substring(0,error.length()-2);
                error = error + ( (missingCount > 1) ? " are ":" is ")
                        + "missing from userData";
                return error;
            }
        }
        else if(mode == FRMode.RECOGNITION){
            missingCount = 0;
            if(!userData.has("tenantId")){
                error += "tenantId, ";
                missingCount++;
            }

            if(!userData.has("groupId")){
                error += "groupId, ";
                missingCount++;
            }
            if(missingCount > 0){
                error = error.substring(0,error.length()-2);
                error = error + ( (missingCount > 1) ? " are ":" is ")
                        + "missing from userData";
                return error;
            }
        }
        //checking the tenantID if that is equl to the initialise or not
        try {
            // If getString throws JSONException, the catch below prints it and the method falls
            // through to return an empty string, so the input counts as valid.
            if(userData.getString("tenantId").equals(Utils.tenantId)) {
                return "";
            }else{
                return "tenantId passed in userData doesn't match to the tenantId passed while initializing SDK";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Resets the shared SampleBuffer before this session's camera is created.
        SampleBuffer.clear();

        // read intent
        try {
            userData = new JSONObject(getIntent().getStringExtra("userData"));
        } catch (JSONException e) {
            e.printStackTrace();
            userData = null;
        }
        // valueOf throws if the extra is missing or is not a constant name. start always supplies
        // mode.name().
        mode = FRMode.valueOf(getIntent().getStringExtra("mode"));

        frontFacing = getIntent().getBooleanExtra("isFrontFacingCam", true);
        // The defaults here (front camera, 30000, no auto-capture) apply only when an extra is
        // absent.
        timeout = getIntent().getIntExtra("timeOut", 30000);
        autoCapture = getIntent().getBooleanExtra("autoCaptureEnabled", false);

        //setting up views
        setupViews();

        //camera settings
        applyCameraSettings();

        // Called last, once the camera is configured, so the listener gets an activity it can
        // already call enableContinuousRecognition or finishActivity on.
        resultListener.onActivityReady(CameraActivity.this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // camera is built in setupViews during onCreate, so it exists for every later lifecycle
        // callback.
        camera.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera.resume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        camera.pause();
    }

    public void finishActivity(){
        finish();
    }

    /**
     * Sets continuous only in RECOGNITION mode. In any other mode it reports ERROR_INITIALIZATION
     * (code 1) through onError2 and closes the screen.
     */
    public void enableContinuousRecognition(){
        if(!(mode == FRMode.RECOGNITION)){
            Log.e("CameraActivity", "Continuous Recognition cannot be enabled for 1:N Recognition Mode");
            HVFRError err = new HVFRError(HVFRError.Error.ERROR_INITIALIZATION, "Continuous Recognition cannot be enabled for 1:N Recognition Mode");
            resultListener.onError2(err.getError().getErrCode(), err.getErrMsg(),null);
            finishActivity();
        }
        else continuous = true;
    }

    public void disableContinuousRecognition(){
        continuous = false;
    }

    /**
     * Mode, userData, timeout and auto-capture are all set before resumeFR, so the run starts with
     * these values.
     */
    private void applyCameraSettings(){
        camera.setMode(mode);
        camera.setUserData(userData);
        camera.setTimeout(timeout);
        camera.setAutoCaptureEnabled(autoCapture);
        camera.resumeFR();
    }

    public void setupViews(){

        // Starts as true so that the first tap can capture.
        isReady = new AtomicBoolean(true);

        density = getResources().getDisplayMetrics().density;


        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Converts pixels to dp: 1080x2340 px at a density of 3.0 gives 360x780 dp.
        heightDp = metrics.heightPixels / density;
        widthDp = metrics.widthPixels / density;

        bubbleButton = findViewById(R.id.camera_bubble);
        bubbleButton.setOnClickListener(this);
        // Returns false so the click listener still receives the tap. wasReady is recorded at
        // press time, so the bubble grows back on release only if it shrank on press.
        bubbleButton.setOnTouchListener(new View.OnTouchListener() {

            boolean wasReady;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        wasReady = isReady.get();
                        if (isReady.get())
                            shrinkBubble();
                        break;
                    case MotionEvent.ACTION_UP:

                        if (wasReady)
                            growBubble();
                        break;
                }
                return false;
            }
        });

        flashButton = findViewById(R.id.camera_flash);
        flashButton.setOnClickListener(this);

        flashOverlay = findViewById(R.id.v_flash);

        flashOverlay.setVisibility(View.GONE);

        previewContainer = findViewById(R.id.camera_preview);
        cameraContainer = findViewById(R.id.cameraContainer);
        camera = new HVFrCamera(this, frontFacing, new HVFrCamera.HVFrCameraListener() {
            @Override
            public void onFaceRecognitionResult(FRMode mode, JSONObject result) {
                // isReady is restored before the listener is notified so that another capture is
                // allowed. In continuous mode the screen stays open for the next result.
                isReady.set(true);
                resultListener.onSuccess(mode, result);
                if(!continuous) finish();
            }

            @Override
            public void onError(int errCode, String errMsg, JSONObject result) {
                isReady.set(true);
                resultListener.onError2(errCode,errMsg,result);
                if(!continuous) finish();
            }

            @Override
            public void onCaptureCallback(boolean isSuccess, int errCode, String errMsg) {

            }
        });
        // Index 0 places the camera preview behind the container's other children.
        cameraContainer.addView(camera, 0);
        findViewById(R.id.camera_cross).setOnClickListener(this);
        layoutPreview();
    }

    /**
     * For example, 360x780 dp gives 780 <= 480, which is false, while 600x800 dp gives 800 <= 800,
     * which is true.
     */
    private boolean isWideScreen() {
        // true when the width is at least 3/4 of the height
        return (heightDp <= widthDp * 4.0 / 3.0);
    }

    private void layoutPreview() {
        // With a navigation bar both rules are cleared, so the container falls back to its default
        // position in the RelativeLayout.
        if (Utils.hasNavBar(this)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.BELOW, 0);
            cameraContainer.requestLayout();
        } else if (isWideScreen()) {
            // center the camera container
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            params.addRule(RelativeLayout.BELOW, 0);
            cameraContainer.requestLayout();
        } else {
            // place the camera container below the top bar
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            params.addRule(RelativeLayout.BELOW, R.id.camera_topbar);
            cameraContainer.requestLayout();
        }

        // bring topbar and bottombar in front
        this.findViewById(R.id.camera_topbar).bringToFront();
        this.findViewById(R.id.camera_bottombar).bringToFront();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.camera_cross) {
            this.finish();
        } else if (id == R.id.camera_bubble) {
            // Only one capture can be pending at a time: isReady stays false until
            // onFaceRecognitionResult or onError sets it again.
            if (isReady.get()) {
                camera.capture();
                isReady.set(false);
            }
        } else if (id == R.id.camera_flash) {
            camera.setNextFlashMode();
        } else if (id == R.id.camera_preview) {
        } else if (id == R.id.addTab) {
            finish();
        }
    }


    private void shrinkBubble() {
        bubbleButton.clearAnimation();

        long dur = 150;

        // Scales the bubble to 80% around its centre over 150 ms, and setFillAfter keeps it shrunk
        // until growBubble reverses it.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimation.setDuration(dur);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setFillAfter(true);
        bubbleButton.startAnimation(scaleAnimation);
    }

    private void growBubble() {
        bubbleButton.clearAnimation();

        long dur = 150;

        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        scaleAnimation.setDuration(dur);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bubbleButton.startAnimation(scaleAnimation);
    }

    /**
     * Shows flashOverlay only while an animation using this listener runs, and returns it to GONE
     * at the end, matching the state setupViews gives it.
     */
    private Animation.AnimationListener flashAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            flashOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            flashOverlay.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


    /**
     * Implemented by whoever calls start. onError2 receives either an HVFRError code with a null
     * result or the code and result passed through from the camera.
     */
    public interface ResultListener {
        void onSuccess( FRMode mode, JSONObject result);

        void onError2(int errCode, String errMsg, JSONObject result);

        void onActivityReady(CameraActivity cameraActivity);
    }
}
