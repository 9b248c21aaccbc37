/*
 * The main thread owns the camera and mHandler, and a HandlerThread runs DecodeHandler, which gets
 * one preview frame at a time. Once the surface exists, openCamera configures and starts the
 * preview, starts the decode thread and posts restart_preview. mHandler then calls requestFrame,
 * whose one-shot callback passes a frame to the decode thread, and the answer either ends the
 * activity or requests the next frame, so only one frame is in flight at once. onPause undoes this
 * on each pause: pending messages dropped, decode thread told to quit, camera released.
 */
package com.fenletro.app.zxing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.cynonex.wave.R;
import com.fenletro.app.zxing.decoding.DecodeFormatManager;
import com.garnelio.common.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera scan screen: decodes preview frames on a thread of its own until a QR code reads, then
 * returns its text as the extra "result". Once the camera is released it broadcasts
 * com.garnelio.camera_ready with is_ready true. Without a camera it says so and finishes.
 */
public class MipcaCaptureActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "MipcaCaptureActivity";
    private static final String IS_CAMERA_READY_ACTION = "com.garnelio.camera_ready";
    /**
     * Pause between the end of one auto-focus pass and the start of the next, used only in
     * FOCUS_MODE_AUTO.
     */
    private static final long AUTO_FOCUS_INTERVAL = 2000L;
    /**
     * Target pixel count for choosePreviewSize: 1280 × 720 = 921600.
     */
    private static final int WANTED_PREVIEW_PIXELS = 1280 * 720;

    private SurfaceView mPreviewView;
    /**
     * True from surfaceCreated to surfaceDestroyed; decides whether onResume opens the camera at
     * once or waits for the callback.
     */
    private boolean mHasSurface;
    private Camera mCamera;
    /**
     * The size the camera reports after setParameters, so the dimensions sent with each frame
     * match its bytes.
     */
    private Camera.Size mPreviewSize;
    /**
     * Set only for FOCUS_MODE_AUTO, which needs repeated autoFocus calls; continuous focus runs
     * without them.
     */
    private boolean mAutoFocus;
    private Handler mDecodeHandler;

    /**
     * Created on the main thread, so decode answers and auto-focus repeats are all handled where
     * the camera is used.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode_succeeded) {
                Intent data = new Intent();
                data.putExtra("result", (String) msg.obj);
                setResult(RESULT_OK, data);
                finish();
            } else if (msg.what == R.id.decode_failed || msg.what == R.id.restart_preview) {
                requestFrame();
            } else if (msg.what == R.id.auto_focus) {
                autoFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_activity_capture);
        mPreviewView = (SurfaceView) findViewById(R.id.preview_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (findBackCamera() < 0) {
            noCamera(null);
            return;
        }
        SurfaceHolder holder = mPreviewView.getHolder();
        // A surface that survived the pause brings no new surfaceCreated, so the camera is opened
        // now.
        if (mHasSurface) {
            openCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending results and the scheduled auto-focus so none runs after the pause.
        mHandler.removeCallbacksAndMessages(null);
        if (mDecodeHandler != null) {
            // Quit ends the decode looper after any frame already queued; nulling the field stops
            // requestFrame from sending more.
            mDecodeHandler.sendEmptyMessage(R.id.quit);
            mDecodeHandler = null;
        }
        if (mCamera != null) {
            // The one-shot callback and focus are cleared before stopPreview and release; mCamera
            // null then makes requestFrame and autoFocus return early.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.cancelAutoFocus();
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // While a surface exists the callback stays, so surfaceDestroyed can still clear
        // mHasSurface.
        if (!mHasSurface) {
            mPreviewView.getHolder().removeCallback(this);
        }
        sendBroadcast(new Intent(IS_CAMERA_READY_ACTION).setPackage(getPackageName())
                .putExtra("is_ready", true));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!mHasSurface) {
            mHasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void openCamera(SurfaceHolder holder) {
        // Already open: a second call neither reopens the camera nor starts a second decode
        // thread.
        if (mCamera != null) {
            return;
        }
        int cameraId = findBackCamera();
        if (cameraId < 0) {
            noCamera(null);
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            // Reset on each open; continuous-picture focus is preferred because it needs no
            // autoFocus loop, and with neither mode the default is kept.
            mAutoFocus = false;
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mAutoFocus = true;
            }
            mCamera.setParameters(params);
            // Read back rather than taken from size, since size may be null and the frame
            // dimensions must be the ones in effect.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setDisplayOrientation(getDisplayOrientation(cameraId));
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            noCamera(e);
            return;
        }
        HandlerThread decodeThread = new HandlerThread(TAG);
        decodeThread.start();
        mDecodeHandler = new DecodeHandler(decodeThread.getLooper(), mHandler);
        // Starts the frame loop through mHandler, so the first requestFrame runs after openCamera
        // returns.
        mHandler.sendEmptyMessage(R.id.restart_preview);
        if (mAutoFocus) {
            autoFocus();
        }
    }

    /**
     * What a device without a usable camera gets: a word and back to the caller.
     */
    private void noCamera(Exception e) {
        Log.e(TAG, "camera unavailable", e);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        Toast.makeText(this, R.string.camera_unready, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * First back-facing camera, else camera 0, else -1: cameras front 0 and back 1 give 1, a lone
     * front camera gives 0.
     */
    private int findBackCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Nearest total pixel count wins and ties keep the earlier entry; against 921600, 1920×1080 is
     * off by 1152000, 640×480 by 614400, 1280×720 by 0, so 1280×720 wins; a null or empty list
     * gives null.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - WANTED_PREVIEW_PIXELS)
                        < Math.abs(best.width * best.height - WANTED_PREVIEW_PIXELS)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * Display rotation 0 to 3 becomes 0 to 270 degrees. A back camera with orientation 90 gives 90
     * upright and 0 with the display turned 90; a front camera mirrors, so orientation 270 upright
     * gives (360 - 270) % 360 = 90.
     */
    private int getDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Hands the next preview frame to the decode thread.
     */
    private void requestFrame() {
        // Returns when the camera or decode handler is gone, as for a decode answer posted after
        // the pause.
        if (mCamera == null || mDecodeHandler == null) {
            return;
        }
        // Held in a local so the callback, which may fire after onPause nulls the field, still has
        // a handler to send to.
        final Handler decodeHandler = mDecodeHandler;
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                decodeHandler.obtainMessage(R.id.decode, mPreviewSize.width, mPreviewSize.height,
                        data).sendToTarget();
            }
        });
    }

    private void autoFocus() {
        if (mCamera == null) {
            return;
        }
        try {
            // Each finished pass, successful or not, schedules the next one AUTO_FOCUS_INTERVAL
            // later through mHandler.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mHandler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
                }
            });
        } catch (RuntimeException e) {
            // autoFocus throws RuntimeException when the camera is not previewing; the repeat loop
            // then stops.
            Log.e(TAG, "auto focus failed", e);
        }
    }

    /**
     * Runs on the decode thread: R.id.decode reads a frame and answers R.id.decode_succeeded with
     * the text or R.id.decode_failed; R.id.quit ends the thread.
     */
    private static class DecodeHandler extends Handler {
        private final Handler mResultHandler;
        private final MultiFormatReader mReader = new MultiFormatReader();

        DecodeHandler(Looper looper, Handler resultHandler) {
            super(looper);
            mResultHandler = resultHandler;
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormatManager.QR_CODE_FORMATS);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            mReader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.decode) {
                byte[] data = (byte[]) msg.obj;
                int width = msg.arg1;
                int height = msg.arg2;
                Result result = null;
                try {
                    // Reads the whole frame; in the camera's default NV21 format the first width ×
                    // height bytes are the luminance this source uses, and a frame too short
                    // throws IllegalArgumentException, treated as no code.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width,
                            height, 0, 0, width, height, false);
                    result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException | IllegalArgumentException e) {
                    // no code in this frame
                } finally {
                    // Reset after every frame, found or not, so no state carries into the next.
                    mReader.reset();
                }
                if (result != null) {
                    mResultHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
                } else {
                    mResultHandler.sendEmptyMessage(R.id.decode_failed);
                }
            } else if (msg.what == R.id.quit) {
                // Stops the HandlerThread's loop so the thread ends; later messages go unhandled.
                getLooper().quit();
            }
        }
    }
}
