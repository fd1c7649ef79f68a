/*
 * Runs a liveness check on the camera, usually the front one. Preview frames are copied into a
 * shared NV21 buffer, and a background tracking thread passes them to FaceDetector. The thread
 * draws the detected face boxes on a transparent overlay and moves a step counter through distance
 * prompts, then an open-mouth check, a nod check and a head-raise check. If the head-raise check
 * passes within the configured time limit, the last frame becomes a compressed Base64 JPEG and
 * goes to the next screen with the identity fields from the launching intent; past the limit, a
 * dialog ends the activity. The tracking thread starts in onResume and is stopped and joined in
 * onPause, while the camera opens and closes with the preview surface's create and destroy
 * callbacks.
 */
package com.tellafen.identity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.util.FaceRect;
import com.tellafen.identity.util.FaceUtil;
import com.tellafen.identity.util.ParseResult;
import com.iflytek.cloud.FaceDetector;
import com.iflytek.cloud.util.Accelerometer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceLiveActivity extends BaseActivity {
    private static final String TAG = FaceLiveActivity.class.getSimpleName();                            //活体数据
    /**
     * Identity fields copied from the launching intent when no interface_appID is passed, then
     * read again in nextStep; being static, they are not cleared when the interface path is taken
     * instead.
     */
    private static String name = null;
    private static String cardnum = null;
    private static String sex = null;
    private static String nation = null;
    private static String birth = null;
    private static String address = null;
    private static String cardhead = null;
    private static String takeimg = null;
    private static String takeimgBack = null;
    private static String cardback = null;


    private Camera mCamera;
    /**
     * Starts as the front camera, and openCamera switches it to the back camera when the device
     * reports exactly one camera. CAMERA_FACING_FRONT equals 1 on Android, so the later
     * comparisons with the literal 1 test for the front camera.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // 预览宽高，这里直接写死。建议通过Camera.Parameters.getSupportedPreviewSizes获取
    private int PREVIEW_WIDTH = 640;
    /**
     * The requested preview size; the buffer sizes, the trackNV21 dimensions, the overlay scale
     * and the bitmap conversion in nextStep all use these two values, so they must change
     * together.
     */
    private int PREVIEW_HEIGHT = 480;

    // FaceDetector对象，集成了人脸检测接口方法
    private FaceDetector mFaceDetector;

    // 缓存Buffer
    private byte[] nv21;
    /**
     * nv21 receives each preview frame on the camera callback under a lock on itself; buffer is
     * the tracking thread's own copy, so detection and the final snapshot work on a stable frame.
     * Each holds 640*480*2 = 614400 bytes, more than the 640*480*3/2 = 460800 bytes of an NV21
     * frame.
     */
    private byte[] buffer;

    // 屏幕方向传感器，用来检测屏幕方向
    private Accelerometer mAcc;

    // 界面相关
    private SurfaceView mPreviewSurface;
    private SurfaceView mFaceSurface;
    private TextView dongzuo;
    private Toast mToast;

    // 人脸框的缩放矩阵
    private Matrix mScaleMatrix = new Matrix();
    /**
     * Passed unchanged as the alignment argument of every trackNV21 call.
     */
    private int isAlign = 1;

    private CorpInfoModel corpInfoModel;
    /**
     * Liveness stage: 1 waits for an open mouth, 2 for a nod, 3 for a raised head; the tracking
     * thread stores the value aLiveFace returns. sign records that stage 3 has already succeeded,
     * so the handoff runs once per resume.
     */
    private int type;//服务类型
    private int step = 1;
    private boolean sign = false;
    /**
     * starttime opens the window that timeOutCheck measures and is reset on create, on resume and
     * by saveStartTime; isLeave must be true for a stage-3 success to hand off, and it is cleared
     * just before the handoff.
     */
    public long starttime = 0;
    public boolean isLeave = true;
    /**
     * Time of the last ACTION_DOWN on the overlay, used to tell a long press from a tap.
     */
    private long mLastClickTime;
    /**
     * True when a non-empty interface_appID extra arrives; it selects which branch of nextStep
     * builds the outgoing intent.
     */
    private boolean isFaceSdk = false;                                //检测是Demo还是接口的标识
    private String interface_appID = "";
    private String interface_appMacKey = "";
    /**
     * Written by the UI thread (onPause, openCamera) and by the tracking thread itself (nextStep),
     * and read by the tracking loop, hence volatile.
     */
    private volatile boolean mStopTrack;//跟踪标志位
    private Thread mTrackThread;

    private MediaPlayer voicePlayer;
    /**
     * Raw resource id of the last prompt played, 0 for none; -1 blocks any further prompt once
     * stage 2 has finished.
     */
    private int voiceId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facelive_activity);
        // Starts the timing window so a check begun right after launch is measured from here.
        starttime = System.currentTimeMillis();
        //获取身份认证信息
        Intent intent = getIntent();
        // Type 2 brings a CorpInfoModel that nextStep forwards unchanged; other types carry no
        // model.
        type = intent.getIntExtra("ITT_TYPE", 0);
        if (type == 2) {
            corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }

        // The intent must carry extras: getExtras returns null when there are none, and the next
        // line dereferences the bundle.
        Bundle bundle = intent.getExtras();
        // A non-empty interface_appID selects the interface path, which keeps only the app ID and
        // key; any other launch fills the static identity fields instead.
        if (bundle.getString("interface_appID") != null && !"".equals(bundle.getString("interface_appID"))) {        //判断是Demo和接口的不同
            isFaceSdk = true;
            interface_appID = bundle.getString("interface_appID");
            interface_appMacKey = bundle.getString("interface_appMacKey");
        } else {                                      //正常
            name = bundle.getString("name");                                                                                //真实姓名
            cardnum = bundle.getString("num");                                                                          //身份证号
            address = bundle.getString("address");                                                                              //身份证地址
            sex = bundle.getString("sex");                                                                                      //身份证性别
            nation = bundle.getString("nation");                                                                                //身份证名族
            birth = bundle.getString("birth");                                                                                  //身份证生日
            cardhead = bundle.getString("cardhead");                                                                             //原生识别头像需要的转换后的base64字符串
            takeimg = bundle.getString("takeimg");                                                                              //随机码
            takeimgBack = bundle.getString("takeimgBack");                                                                      //验证码背景图片
            cardback = bundle.getString("cardback");                                                                            //身份证背景图
        }

        // 设置界面
        initUI();
        // 初始化人脸detector，加载模型
        nv21 = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];
        buffer = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 2];
        mAcc = new Accelerometer(FaceLiveActivity.this);
        // createDetector can return null; openCamera and the tracking loop both check for that
        // before use.
        mFaceDetector = FaceDetector.createDetector(FaceLiveActivity.this, null);
        // Prompt text view; the tracking thread changes it only through post, so the update runs
        // on the UI thread.
        dongzuo = (TextView) findViewById(R.id.tv_fragment_face_notice);                                                                //提示信息

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only after the stage-3 handoff has cleared isLeave, and only while this package's
        // process is not in the foreground, is isLeave re-armed and the timing window restarted.
        if (!isOnForeground() && isLeave == false) {
            isLeave = true;
            saveStartTime();
        }

    }

    /**
     * Elapsed milliseconds since starttime are compared with the timeSecond string resource read
     * as whole seconds. For example, a resource of 30 gives a 30000 ms limit, and 30000 ms or more
     * counts as timed out. A non-numeric resource makes Integer.valueOf throw
     * NumberFormatException.
     */
    public boolean timeOutCheck() {
        long nowTime = System.currentTimeMillis();
        long time = nowTime - starttime;
        Log.i("ABCD", time + "");
        String string = this.getResources().getString(R.string.timeSecond);
        int timeSecond = Integer.valueOf(string);
        if (time >= timeSecond * 1000) {
            return true;
        } else {
            return false;
        }
    }

    public void saveStartTime() {
        starttime = System.currentTimeMillis();
    }

    /**
     * Searches the running processes for one named like this package whose importance is
     * IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
     */
    public boolean isOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    // 调整SurfaceView尺寸，防止预览拉伸
    private void setSurfaceSize() {
        // The frame is shown rotated 90 degrees, so a 640x480 preview appears 480 wide by 640
        // tall. The height is the screen width times 640/480; for example, a 1080-pixel-wide
        // screen gives 1440. Both surfaces get the same params so the face boxes line up with the
        // preview.
        DisplayMetrics metrics = new DisplayMetrics();
        (FaceLiveActivity.this).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = (int) (((float) width * PREVIEW_WIDTH) / PREVIEW_HEIGHT);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mPreviewSurface.setLayoutParams(params);
        mFaceSurface.setLayoutParams(params);
    }

    // 设置界面相关控件
    @SuppressLint("ShowToast")
    private void initUI() {
        // 相机预览界面
        mPreviewSurface = (SurfaceView) findViewById(R.id.sfv_preview);
        // 用来绘制人脸框
        mFaceSurface = (SurfaceView) findViewById(R.id.sfv_face);

        // The camera's lifetime follows this surface: it is opened in surfaceCreated and released
        // in surfaceDestroyed.
        mPreviewSurface.getHolder().addCallback(mPreviewCallback);
        //noinspection deprecation
        mPreviewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The overlay sits above the preview with a translucent format, so pixels cleared each
        // frame let the camera image show through.
        mFaceSurface.setZOrderOnTop(true);
        mFaceSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mFaceSurface.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press held more than 500 ms before release starts one autoFocus and consumes
                // the event; on a shorter press ACTION_UP falls through to default and the
                // listener returns false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastClickTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mCamera != null && System.currentTimeMillis() - mLastClickTime > 500) {
                            mCamera.autoFocus(null);
                            return true;
                        }
                    default:
                        break;
                }
                return false;
            }
        });

        setSurfaceSize();
        // One Toast is created and reused, so each showTip replaces the text of the same toast.
        mToast = Toast.makeText(FaceLiveActivity.this, "", Toast.LENGTH_SHORT);
    }

    // 打开相机
    private void openCamera() {
        // Does nothing when a camera is already open, so a repeated surfaceCreated does not open
        // it twice.
        if (null != mCamera) {
            return;
        }

        // Without camera permission, the tracking loop is stopped as well, since no frames will
        // arrive.
        if (!checkCameraPermission()) {
            showTip("摄像头权限未打开，请打开后再试");
            mStopTrack = true;
            return;
        }
        // 只有一个摄像头时使用后置摄像头
        if (Camera.getNumberOfCameras() == 1) {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        try {
            mCamera = Camera.open(mCameraId);
        } catch (Exception e) {
            e.printStackTrace();
            showTip("摄像头打开失败，请稍后再试");
            mStopTrack = true;
            closeCamera();
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // NV21 at 640x480 is the layout and size that the tracking loop and trackNV21 expect; the
        // 90-degree display orientation shows the landscape sensor frame upright in portrait.
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        mCamera.setParameters(parameters);
        mCamera.setDisplayOrientation(90);
        // Each frame is copied into nv21 while holding the same lock the tracking thread takes, so
        // the thread never copies a half-written frame.
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // 缓存预览帧数据
                synchronized (nv21) {
                    System.arraycopy(data, 0, nv21, 0, data.length);
                }
            }
        });

        // An IOException here is only logged, leaving the camera open but with no preview and no
        // frames.
        try {
            mCamera.setPreviewDisplay(mPreviewSurface.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null == mFaceDetector) {
            // 创建对象失败，请确认libmsc.so放置正确，\n且有调用createUtility进行初始化
            showTip("创建对象失败，请确认 libmsc.so 放置正确，\n" + " 且有调用 createUtility 进行初始化");
        }
    }

    // 关闭相机
    private void closeCamera() {
        if (mCamera != null) {
            // The frame callback is cleared before stopping and releasing, so no frame is
            // delivered for a released camera.
            mCamera.setPreviewCallback(null);
            // 停止预览
            mCamera.stopPreview();
            // 释放Camera
            mCamera.release();
            mCamera = null;
        }
    }

    // 检查相机权限
    private boolean checkCameraPermission() {
        // Checks the permission for this process's own pid and uid.
        int status = checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid());
        return status == PackageManager.PERMISSION_GRANTED;
    }

    //SurfaceView回调接口
    private SurfaceHolder.Callback mPreviewCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Maps detector coordinates in the rotated 480x640 space to surface pixels: x scales
            // by width/480 and y by height/640. For example, a 1080x1440 surface gives 2.25 on
            // both axes.
            mScaleMatrix.setScale(width / ((float) PREVIEW_HEIGHT), height / ((float) PREVIEW_WIDTH));
        }
    };

    @Override
    protected void onResume() {
        // Each resume restarts the whole check from stage 1, with a fresh time window, no
        // remembered prompt and no prior success.
        super.onResume();
        isLeave = true;
        starttime = System.currentTimeMillis();
        step = 1;
        voiceId = 0;
        sign = false;
        if (null != mAcc) {
            mAcc.start();
        }

        mStopTrack = false;

        // 开启子线程来处理要转换的数据
        mTrackThread = new Thread(new Runnable() {
            public void run() {
                while (!mStopTrack) {
                    if (null == nv21)
                        continue;
                    // Locks nv21 as the preview callback does, so buffer receives one whole frame.
                    synchronized (nv21) {
                        System.arraycopy(nv21, 0, buffer, 0, nv21.length);
                    }

                    // For the front camera, the mirrored preview swaps left and right turns:
                    // direction 1 becomes 3 and 3 becomes 1, while 0 and 2 stay the same.
                    int dir = Accelerometer.getDirection();
                    boolean frontCamera = (Camera.CameraInfo.CAMERA_FACING_FRONT == mCameraId);
                    if (frontCamera) {
                        dir = (4 - dir) % 4;
                    }

                    // Without a detector the loop ends for this resume, since nothing can be
                    // tracked.
                    if (null == mFaceDetector) {
                        // 创建对象失败，请确认libmsc.so放置正确，\n且有调用createUtility进行初始化
                        showTip("创建对象失败，请确认 libmsc.so 放置正确，\n" + " 且有调用 createUtility 进行初始化");
                        break;
                    }

                    String result = mFaceDetector.trackNV21(buffer, PREVIEW_WIDTH, PREVIEW_HEIGHT,
                            isAlign, dir);

                    // Face boxes for drawing come from ParseResult, while aLiveFace reads the same
                    // raw JSON on its own.
                    FaceRect[] faces = ParseResult.parseResult(result);

                    try {
                        // A JSONException, for example a missing landmark key, is only logged and
                        // leaves step at its previous value.
                        step = aLiveFace(result, step);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 绘制人脸框
                    Canvas canvas = mFaceSurface.getHolder().lockCanvas();
                    if (null == canvas) {
                        continue;
                    }
                    // 清空canvas
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.setMatrix(mScaleMatrix);
                    // With no faces, the cleared canvas is still posted so stale boxes disappear.
                    if (null == faces || faces.length <= 0) {
                        mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
                        continue;
                    }

                    if (null == faces) {
                        Log.d(TAG, "faces:0");
                    } else {
                        boolean frontCamera1 = (1 == mCameraId);
                        boolean mIsFrontCamera = frontCamera;
                        if (frontCamera1 != mIsFrontCamera) {
                            Log.d(TAG, "faces:0");

                        } else {
                            // Each bound and landmark point is rotated into portrait coordinates
                            // by FaceUtil.RotateDeg90 before drawing, matching the 90-degree
                            // display orientation.
                            for (FaceRect face : faces) {
                                face.bound = FaceUtil.RotateDeg90(face.bound, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                                if (face.point != null) {
                                    for (int i = 0; i < face.point.length; i++) {
                                        face.point[i] = FaceUtil.RotateDeg90(face.point[i], PREVIEW_WIDTH, PREVIEW_HEIGHT);
                                    }
                                }
                                FaceUtil.drawFaceRect(canvas, face, PREVIEW_WIDTH, PREVIEW_HEIGHT, frontCamera, false);
                            }
                        }
                    }
                    mFaceSurface.getHolder().unlockCanvasAndPost(canvas);
                }
            }
        });
        mTrackThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sensor, then joins the tracking thread so no detection or drawing runs after
        // pausing; an interrupt during the join is passed on by restoring the flag.
        if (null != mAcc) {
            mAcc.stop();
        }
        mStopTrack = true;
        if (null != mTrackThread) {
            try {
                mTrackThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mTrackThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the prompt player and the detector, the native resources this screen still
        // holds after onPause.
        super.onDestroy();
        if (null != voicePlayer) {
            voicePlayer.release();
            voicePlayer = null;
        }
        if (null != mFaceDetector) {
            // 销毁对象
            mFaceDetector.destroy();
        }
    }

    // 显示Toast
    private void showTip(final String str) {
        mToast.setText(str);
        mToast.show();
    }

    //判断活体方法
    private synchronized int aLiveFace(String str, int steps) throws JSONException {
        JSONObject json = new JSONObject(str);
        JSONArray jsonArray = json.getJSONArray("face");
        //距离判断及动作提示
        if (steps < 4 && jsonArray.length() > 0) {
            JSONObject jsonObj = new JSONObject(jsonArray.get(0).toString());
            int positionY = jsonObj.getJSONObject("position").getInt("bottom");
            int positionX = jsonObj.getJSONObject("position").getInt("left");
            int positionX2 = jsonObj.getJSONObject("position").getInt("right");
            int positionY2 = jsonObj.getJSONObject("position").getInt("top");
            if ((positionY - positionY2) > 302 || (positionX2 - positionX) > 302) {
                dongzuo.post(new Runnable() {
                    @Override
                    public void run() {
                        dongzuo.setText("请远离手机");
                    }
                });
                try {
                    bofangVoice(R.raw.yuanli);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return steps;
            } else if ((positionY - positionY2) < 200 || (positionX2 - positionX) < 200) {
                dongzuo.post(new Runnable() {
                    @Override
                    public void run() {
                        dongzuo.setText("请靠近手机");
                    }
                });
                try {
                    bofangVoice(R.raw.kaojin);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return steps;
            } else {
                if (steps == 1) {
                    dongzuo.post(new Runnable() {
                        @Override
                        public void run() {
                            dongzuo.setText("请张嘴...");
                        }
                    });
                    try {
                        bofangVoice(R.raw.zhuangzui);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (steps == 2) {
                    dongzuo.post(new Runnable() {
                        @Override
                        public void run() {
                            dongzuo.setText("请点头...");
                        }
                    });
                    try {
                        bofangVoice(R.raw.diantou);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (steps == 3) {
                    dongzuo.post(new Runnable() {
                        @Override
                        public void run() {
                            dongzuo.setText("请抬头取照");
                        }
                    });
                    try {
                        bofangVoice(R.raw.zhushi);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Stage 1 compares the x coordinates of the upper-lip top and lower-lip bottom; a
        // difference over 50 moves to stage 2 and switches the prompt to nodding.
        if (steps == 1 && jsonArray.length() > 0) {//唇形
            JSONObject jsonObj = new JSONObject(jsonArray.get(0).toString());
            int mouthup = jsonObj.getJSONObject("landmark").getJSONObject("mouth_upper_lip_top").getInt("x");
            int mouthbottom = jsonObj.getJSONObject("landmark").getJSONObject("mouth_lower_lip_bottom").getInt("x");
            if (Math.abs(mouthup - mouthbottom) > 50) {
                dongzuo.post(new Runnable() {
                    @Override
                    public void run() {
                        dongzuo.setText("请点头...");
                    }
                });
                try {
                    bofangVoice(R.raw.diantou);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return steps + 1;
            }
        }

        // Stage 2 passes when nose top and nose bottom x differ by less than 18. voiceId becomes
        // -1 after the head-raise prompt is queued, so bofangVoice plays nothing further.
        if (steps == 2 && jsonArray.length() > 0) {//鼻形
            JSONObject jsonObj = new JSONObject(jsonArray.get(0).toString());
            int nosetop = jsonObj.getJSONObject("landmark").getJSONObject("nose_top").getInt("x");
            int nosebottom = jsonObj.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x");
            if (Math.abs(nosetop - nosebottom) < 18) {
                dongzuo.post(new Runnable() {
                    @Override
                    public void run() {
                        dongzuo.setText("请抬头取照");
                    }
                });
                try {
                    bofangVoice(R.raw.zhushi);
                    voiceId = -1;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return steps + 1;
            }
        }

        // Stage 3 passes when the nose x difference exceeds 20. sign makes the success run once;
        // then, only while isLeave is set, the elapsed time decides between the timeout dialog and
        // handing off the frame now in buffer.
        if (steps == 3 && jsonArray.length() > 0 && sign == false) {//活体
            JSONObject jsonObj = new JSONObject(jsonArray.get(0).toString());
            int nosetop = jsonObj.getJSONObject("landmark").getJSONObject("nose_top").getInt("x");
            int nosebottom = jsonObj.getJSONObject("landmark").getJSONObject("nose_bottom").getInt("x");
            if (Math.abs(nosetop - nosebottom) > 20) {
                dongzuo.post(new Runnable() {
                    @Override
                    public void run() {
                        dongzuo.setText("照片采集成功");
                    }
                });
                if (sign == false) {
                    sign = true;
                    step++;
                    if (isLeave) {
                        isLeave = false;
                        boolean flag = timeOutCheck();
                        if (flag) {
                            // The message goes through handler, because building and showing a
                            // dialog must happen on the main thread.
                            Message msg = new Message();
                            msg.what = 6;
                            msg.obj = 6;
                            handler.sendMessage(msg);
                        } else {
                            nextStep(buffer);
                        }
                    }
                }
            }
        }

        return steps;
    }

    /**
     * Created while the activity is constructed, so it handles messages on the main thread; code 6
     * shows a non-cancelable timeout dialog whose button finishes the activity.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int code = msg.what;
            if (code == 6) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FaceLiveActivity.this);
                dialog.setTitle("通知");
                dialog.setMessage("认证超时，请重新认证");
                dialog.setCancelable(false);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog.show();
            }
        }
    };

    //播放提示音
    private synchronized void bofangVoice(int id) throws IOException {
        if (voiceId == 0 || voiceId != id) {
            if (voiceId == -1) {
                return;
            } else {
                voiceId = id;
            }
            if (voicePlayer != null) {
                voicePlayer.release();
            }
            // MediaPlayer.create returns an already prepared player; stop then prepare brings it
            // back to the prepared state so start can play it.
            voicePlayer = MediaPlayer.create(FaceLiveActivity.this, id);
            if (voicePlayer != null) {
                voicePlayer.stop();
            }
            voicePlayer.prepare();
            voicePlayer.start();
        }
    }

    /**
     * Runs on the tracking thread with the frame that passed stage 3, and sets mStopTrack so the
     * loop exits after this pass. The card path also compresses the card head photo without
     * rotation and forwards the identity fields, the service type and, for type 2, the model.
     */
    private synchronized void nextStep(byte[] data) {
        if (!isFaceSdk) {
            Intent intent = new Intent(FaceLiveActivity.this, AllMessageActivity.class);
            intent.putExtra("cardhead", imageZoom(BitmapManager.base64ToBitmap(cardhead), 0));                                  //原生识别头像需要的转换后的base64字符串
            Bitmap bitLivehead = BitmapManager.rawByteArray2RGBABitmap2(data, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            // 停止人脸跟踪
            mStopTrack = true;
            String str = imageZoom(bitLivehead, 180);
            intent.putExtra("livehead", str);                                                                         //活体识别头像需要的转换后的base64字符串
            intent.putExtra("name", name);                                                                                    //原生识别真实姓名
            intent.putExtra("cardnum", cardnum);                                                                          //原生识别身份证号
            intent.putExtra("address", address);                                                                              //原生识别身份证地址
            intent.putExtra("sex", sex);                                                                                      //原生识别身份证性别
            intent.putExtra("nation", nation);                                                                                //原生识别身份证名族
            intent.putExtra("birth", birth);                                                                                  //原生识别身份证生日
            intent.putExtra("takeimg", takeimg);                                                                        //随机码
            intent.putExtra("takeimgBack", takeimgBack);                                                                //验证码背景图片
            intent.putExtra("cardback", cardback);                                                                      //身份证背景图

            intent.putExtra("ITT_TYPE", type);
            if (type == 2) {
                intent.putExtra("ITT_MODEL", corpInfoModel);
            }
            startActivity(intent);
        } else {                                                                                                                                 //Demo或者接口
            // On the interface path, an action intent limited to this package by setPackage
            // carries the live image and the app ID and key.
            Intent intent = new Intent("com.quasadex.identity.activityFace.out");
            Bitmap bitLivehead = BitmapManager.rawByteArray2RGBABitmap2(data, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            // 停止人脸跟踪
            mStopTrack = true;
            String str = imageZoom(bitLivehead, 180);
            intent.putExtra("livehead", str);                                                                         //活体识别头像需要的转换后的base64字符串
            intent.putExtra("interface_appMacKey", interface_appMacKey);
            intent.putExtra("interface_appID", interface_appID);
            intent.setPackage(getPackageName());
            startActivity(intent);
        }
    }

    // 图片压缩
    private String imageZoom(Bitmap bitMap, int degree) {
        String base64img;
        //设置图片大小不能超过100KB
        double maxSize = 100.00;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byt = baos.toByteArray();
        double fileSize;
        fileSize = byt.length / 1024;

        Log.i("daxiao", "imageZoom: " + fileSize);
        if (fileSize > maxSize) {
            double siz = fileSize / maxSize;
            bitMap = BitmapManager.zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(siz), bitMap.getHeight() / Math.sqrt(siz));
        }
        if (mCameraId != 1) {
            bitMap = BitmapManager.rotateBitmap(bitMap, degree);
        }
        base64img = BitmapManager.bitmapToBase64(bitMap);
        return base64img;
    }

    private void huatu() {
        Bitmap bitMap = BitmapFactory.decodeResource(getResources(), R.drawable.kuang);//读取资源图片
        new Canvas(bitMap);
    }
}
