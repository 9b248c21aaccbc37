/*
 * Ties the camera's lifecycle to the preview surface. The constructor picks the encoder and
 * listens to the TextureView. The surface callbacks create and quit a HandlerThread, and post
 * sends every later camera and encoder step to it. startCamera configures the camera, then starts
 * the encoder, then the preview. onPreviewFrame throttles frames into the encoder and returns
 * their buffers, and onEncodeDate passes encoded units on with orientation and facing flags. Only
 * mScreenOrientation is written from other threads, which is why it is volatile.
 */
package com.garnelio.phone.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.WindowManager;

import com.garnelio.common.Log;
import com.garnelio.common.SharePreferenceUtil;
import com.garnelio.phone.base.LineObj;
import com.garnelio.settings.ImageSizeHelper;

import java.io.IOException;

/**
 * Local video of one line: opens the camera facing LineObj.mCurrentCameraFace while the preview
 * TextureView has a surface, shows the preview there and feeds the frames to an encoder. With the
 * hardware encoder setting on and an H.264 MediaCodec present, EncodeManager encodes and the
 * units reach the engine through nativePutLocalDate; otherwise OpenH264Encoder hands the raw
 * frames to the engine. Camera work runs on a thread of its own.
 */
public class EncoderController implements TextureView.SurfaceTextureListener,
        Camera.PreviewCallback, EncodeManager.DateCallBack {
    private static final String TAG = "EncoderController";
    /**
     * Target frames per second. It sets the encoder rate and, since 1000 / 15 = 66 ms by integer
     * division, the least gap onPreviewFrame keeps between frames it encodes.
     */
    private static final int FRAME_RATE = 15;
    /**
     * Preview buffers handed to the camera; onPreviewFrame returns each frame's buffer, so up to
     * three frames can be held at once.
     */
    private static final int BUFFER_COUNT = 3;

    private Context mContext;
    private LineObj mLine;
    private AbstractEncoder mEncoder;
    private boolean mIsHardware;
    private volatile int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private HandlerThread mCameraThread;
    private Handler mCameraHandler;

    /**
     * The fields below are used on the camera thread only.
     */
    private SurfaceTexture mSurface;
    private Camera mCamera;
    private int mCameraFacing;
    private int mCameraOrientation;
    private int mWidth;
    private int mHeight;
    private boolean mEncoderStarted;
    /**
     * Handle from nativeStartEncoder, set only on the hardware path and passed back on each
     * nativePutLocalDate and nativeStopEncoder.
     */
    private long mEncoderPointer;
    /**
     * elapsedRealtime of the last frame given to the encoder, used for throttling.
     */
    private long mLastFrameTime;

    public EncoderController(Context context, TextureView preview, LineObj line) {
        mContext = context;
        mLine = line;
        EncodeManager hardware = new EncodeManager();
        // Hardware is chosen only when the setting is 1 and EncodeManager reports it can encode;
        // the choice holds for the controller's whole life.
        mIsHardware = SharePreferenceUtil.getEncoderMode(context) == 1 && hardware.canEncoder();
        mEncoder = mIsHardware ? hardware : new OpenH264Encoder();
        mEncoder.mChanId = line.mLineId;
        mEncoder.setCallBack(this);
        preview.setSurfaceTextureListener(this);
        // A surface that already exists raises no onSurfaceTextureAvailable, so the callback is
        // run by hand to start the camera.
        if (preview.isAvailable()) {
            onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(),
                    preview.getHeight());
        }
    }

    /**
     * Switches between the front and the back camera. A device with one camera keeps it.
     */
    public void changeCamear() {
        // The wanted facing is flipped at once on the caller's thread, and the posted restart
        // reads it in findCamera.
        mLine.mCurrentCameraFace = (mLine.mCurrentCameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        post(new Runnable() {
            @Override
            public void run() {
                // With no open camera there is nothing to restart; the new facing then takes
                // effect on the next startCamera.
                if (mCamera != null) {
                    stopCamera();
                    startCamera();
                }
            }
        });
    }

    /**
     * Takes an ActivityInfo.SCREEN_ORIENTATION_* value: how the user holds the device. The frames
     * sent are turned to stay upright; the preview on screen needs no change.
     */
    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
        post(new Runnable() {
            @Override
            public void run() {
                // The hardware path reads the orientation per unit in onEncodeDate, so only the
                // software encoder is restarted to pick up the new getFrameRotation value.
                if (mEncoderStarted && !mIsHardware) {
                    stopEncoder();
                    startEncoder();
                }
            }
        });
    }

    private void post(Runnable task) {
        // Before the surface exists and after it is destroyed there is no handler, and tasks
        // posted then are dropped.
        if (mCameraHandler != null) {
            mCameraHandler.post(task);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // A fresh thread is made per surface; onSurfaceTextureDestroyed quits it once its last
        // task has run.
        mCameraThread = new HandlerThread(TAG);
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());
        post(new Runnable() {
            @Override
            public void run() {
                mSurface = surface;
                startCamera();
            }
        });
    }

    /**
     * The camera thread stops the camera before it releases the surface, so the surface is not
     * released here.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Kept in a local because the fields are cleared right after posting; the thread quits
        // from inside its own final task, after the camera has stopped.
        final HandlerThread thread = mCameraThread;
        post(new Runnable() {
            @Override
            public void run() {
                stopCamera();
                mSurface = null;
                surface.release();
                thread.quit();
            }
        });
        // Later posts are dropped from here on, so no task is queued behind the quit.
        mCameraHandler = null;
        mCameraThread = null;
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void startCamera() {
        // findCamera falls back to camera 0, so a device without the wanted facing opens another
        // one; the facing actually used is then written back to the line.
        int cameraId = findCamera(mLine.mCurrentCameraFace);
        if (cameraId < 0) {
            Log.e(TAG, "no camera");
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            mCameraFacing = info.facing;
            mCameraOrientation = info.orientation;
            mLine.mCurrentCameraFace = info.facing;
            mCamera = Camera.open(cameraId);

            Camera.Parameters params = mCamera.getParameters();
            ImageSizeHelper.ImageSize size = ImageSizeHelper.getMaxSize(mContext,
                    mLine.mVideoWidth, mLine.mVideoHeight, params.getSupportedPreviewSizes());
            // When no size comes back, the camera keeps its default preview size.
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            // Read back after setParameters so the width and height are the size the camera really
            // uses, which the buffers and the encoder both depend on.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mWidth = previewSize.width;
            mHeight = previewSize.height;

            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewTexture(mSurface);
            for (int i = 0; i < BUFFER_COUNT; i++) {
                // NV21 holds 12 bits per pixel, so a 640x480 frame needs 640 * 480 * 3 / 2 =
                // 460800 bytes.
                mCamera.addCallbackBuffer(new byte[mWidth * mHeight * 3 / 2]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);
            // The encoder starts before the preview so mEncoderStarted is already true for the
            // first frame.
            startEncoder();
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera start failed", e);
            // Undoes whatever part succeeded: it releases a camera that opened and stops the
            // encoder if it was started.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The callback is cleared first so no frame reaches the encoder while the camera
            // stops.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Runs even without a camera; stopEncoder returns at once when the encoder is not started.
        stopEncoder();
    }

    /**
     * The camera with the wanted facing, else the first one; -1 when there is none.
     */
    private int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    private void startEncoder() {
        int bitRate = ImageSizeHelper.getBitRate(mLine.getAccountNumber());
        if (mIsHardware) {
            // The native side is started before initEncoder so the handle exists before any unit
            // reaches onEncodeDate.
            mEncoderPointer = NewVideoController.getInstance().nativeStartEncoder(0);
        }
        mEncoder.initEncoder(mWidth, mHeight, FRAME_RATE, bitRate, ImageFormat.NV21,
                getFrameRotation());
        mEncoderStarted = true;
    }

    private void stopEncoder() {
        // Makes a second call harmless, since stopCamera and setScreenOrientation can both stop
        // the encoder.
        if (!mEncoderStarted) {
            return;
        }
        mEncoder.closeEncoder();
        if (mIsHardware) {
            NewVideoController.getInstance().nativeStopEncoder(mEncoderPointer);
        }
        mEncoderStarted = false;
    }

    /**
     * Frames beyond FRAME_RATE per second are given back to the camera unencoded.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = SystemClock.elapsedRealtime();
        // Frames arriving before the encoder starts are skipped. Example: of frames at 0, 33 and
        // 66 ms, only those at 0 and 66 ms are encoded.
        if (mEncoderStarted && now - mLastFrameTime >= 1000 / FRAME_RATE) {
            mLastFrameTime = now;
            mEncoder.offerEncoder(data);
        }
        // Every buffer goes back to the camera, encoded or not; with setPreviewCallbackWithBuffer,
        // a camera with no free buffer drops frames.
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onEncodeDate(byte[] data, int size) {
        // Reverse portrait counts as portrait as well, so the flag is 1 for either.
        boolean portrait = mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        // Read at send time, so an orientation change reaches the next unit without restarting the
        // hardware encoder.
        NewVideoController.getInstance().nativePutLocalDate(mEncoderPointer, data, size,
                portrait ? 1 : 0,
                mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
    }

    /**
     * Rotation of the preview on screen for the display's current rotation.
     */
    private int getDisplayOrientation() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3 quarter turns, so degrees is 0, 90, 180 or 270.
        int degrees = wm.getDefaultDisplay().getRotation() * 90;
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the angles are added and turned back: orientation 270 at
            // rotation 90 gives (360 - 360 % 360) % 360 = 0.
            return (360 - (mCameraOrientation + degrees) % 360) % 360;
        }
        // Back camera example: orientation 90 at rotation 0 gives 90.
        return (mCameraOrientation - degrees + 360) % 360;
    }

    /**
     * Clockwise degrees that turn a camera frame upright for the way the device is held.
     */
    private int getFrameRotation() {
        int device;
        switch (mScreenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                device = 270;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                device = 180;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                device = 90;
                break;
            // Portrait, and any value not listed, needs no device turn.
            default:
                device = 0;
                break;
        }
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: orientation 270 held landscape (device 270) gives 0.
            return (mCameraOrientation - device + 360) % 360;
        }
        // Back camera example: orientation 90 held landscape gives (90 + 270) % 360 = 0; held
        // upright in portrait it gives 90.
        return (mCameraOrientation + device) % 360;
    }
}
