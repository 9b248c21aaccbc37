/*
 * Connects incoming remote video to TextureViews, with one holder per line and view. The type
 * chosen at construction sets the path. In H264 mode, the NewVideoController data callback passes
 * encoded frames for a line to that holder's NewDecoderManager, which is given a Surface made from
 * the view. In YUV mode, a native decoder instance per holder receives the Surface, and frame
 * sizes come back through a listener. Other type values register no callback and attach no surface
 * listener. Each view's listener starts decoding 300 ms after its surface becomes available and
 * stops it when the surface is destroyed, while the stored screen orientation drives rotation and
 * width/height swapping.
 */
package com.garnelio.phone.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.garnelio.phone.base.LineObj;

import java.util.ArrayList;
import java.util.List;

public class DecoderController
{
    public static final int DECODER_TYPE_H264 = 0;
    public static final int DECODER_TYPE_YUV = 1;
    public static final int DECODER_TYPE_RGB = 2;
    /**
     * Every view added by addDecoder. The frame callbacks scan the whole list by line id, so two
     * views on the same line both receive its frames.
     */
    private List<DecoderHolder> mDecoderHolders;
    private Context mContext;
    private int mDecoderType;
    /**
     * Holds ActivityInfo SCREEN_ORIENTATION_* values once setScreenOrientation is called. The
     * initial Configuration.ORIENTATION_PORTRAIT is 1, the same value as
     * SCREEN_ORIENTATION_PORTRAIT, so the callbacks treat the screen as portrait until then.
     */
    private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    
    /**
     * In YUV mode, each native size report resizes the matching views. The portrait flag is always
     * passed, and outside the two portrait orientations the dimensions are swapped: a 640x480
     * report gives 640x480 in portrait and 480x640 in landscape.
     */
    private NewVideoController.YUVDateSizeChangeListener mYDateSizeChangeListener = new NewVideoController.YUVDateSizeChangeListener()
    {
        @Override
        public void dateSizeChange(int chanid, int widht, int height)
        {
            for (DecoderHolder holder : mDecoderHolders)
            {
                if (holder.mLine.mLineId == chanid)
                {
                    if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                    {
                        holder.setSurfaceSize(Configuration.ORIENTATION_PORTRAIT, widht, height);
                    } else
                    {
                        holder.setSurfaceSize(Configuration.ORIENTATION_PORTRAIT,height, widht);
                    }
                    
                }
            }
        }
    };

    /**
     * Per-view state: the line whose frames it shows, the decoder objects for either mode, and
     * whether it counts as started for startDecoder/stopDecoder. It also keeps the last H264 frame
     * size, which starts at 0 so the first frame always resizes the surface.
     */
    class DecoderHolder
    {
        public LineObj mLine;
        public CustomeTextureView mTextureView;
        public NewDecoderManager mDecoderManager;
        public long mInstance;
        public boolean isStart = false;
        public int oldWidth = 0;
        public int oldHeight = 0;

        /**
         * Uses the controller's current orientation; the H264 frame callback calls this form.
         */
        public void setSurfaceSize(int width, int height)
        {
            mTextureView.changeSurfaceSize(mScreenOrientation, width, height);
        }

        public void setSurfaceSize(int orientation,int width, int height)
        {
            mTextureView.changeSurfaceSize(orientation, width, height);
        }
    }

    public DecoderController(Context context)
    {
        this(context, DECODER_TYPE_H264);
    }

    public DecoderController(Context context, int decoderType)
    {
        // Only the context is checked here; views and lines are checked in addDecoder.
        if (context == null)
        {
            throw new RuntimeException("context and textureview can't be null");
        }
        mContext = context;
        mDecoderType = decoderType;
        mDecoderHolders = new ArrayList<DecoderController.DecoderHolder>();
        // Field initializers run before the constructor body, so mDateCallback, declared further
        // down, is already set when it is registered here.
        if (decoderType == DECODER_TYPE_H264)
        {
            NewVideoController.getInstance().setDateCallback(mDateCallback);
        } else if (decoderType == DECODER_TYPE_YUV)
        {
            NewVideoController.getInstance().setYDateSizeChangeListener(mYDateSizeChangeListener);
        }
    }

    public int getScreenOrientation()
    {
        return mScreenOrientation;
    }

    /**
     * In H264 mode, each view's custom layout is reset and the view is rotated to match. In YUV
     * mode, the value is passed to native code instead. Either way, the stored value also changes
     * how later frame sizes are swapped.
     */
    public void setScreenOrientation(int mScreenOrientation)
    {
        this.mScreenOrientation = mScreenOrientation;
        if (mDecoderType == DECODER_TYPE_H264)
        {
            for (DecoderHolder holder : mDecoderHolders)
            {
                holder.mTextureView.setCustomeLayout(false, 0, 0,0, 0);
                calculateOrientation(holder.mTextureView, mScreenOrientation);
            }
        } else if (mDecoderType == DECODER_TYPE_YUV)
        {
            NewVideoController.getInstance().nativeSetScreenOrientation(mScreenOrientation);
        }
    }

    /**
     * Null arguments throw. The listener built here registers itself on the view, and decoding
     * begins once the view's surface becomes available.
     */
    public void addDecoder(CustomeTextureView texture, LineObj line)
    {
        if (texture == null || line == null)
        {
            throw new RuntimeException("context and textureview can't be null");
        }
        DecoderHolder holder = new DecoderHolder();
        holder.mLine = line;
        holder.mTextureView = texture;
        if (mDecoderType == DECODER_TYPE_H264)
        {
            new H264SurfaceListener(holder);
        } else if (mDecoderType == DECODER_TYPE_YUV)
        {
            new YUVSurfaceListener(holder);
        }
        mDecoderHolders.add(holder);
    }

    /**
     * Reference count over the holders' isStart flags: the native decoder is started only when no
     * other holder is started. With views A and B, starting A starts it, and starting B then does
     * not.
     */
    public void startDecoder(DecoderHolder holder)
    {
        boolean hasStart = false;
        holder.isStart = true;
        for (DecoderHolder temp : mDecoderHolders)
        {
            if (temp != holder && temp.isStart)
            {
                hasStart = true;
            }
        }
        if (!hasStart)
        {
            NewVideoController.getInstance().nativeStartDecoder(mDecoderType);
        }
    }

    /**
     * Mirror of startDecoder: the native decoder stops only when no other holder is still started.
     * Continuing the example, stopping A leaves it running for B, and stopping B then stops it.
     */
    public void stopDecoder(DecoderHolder holder)
    {
        boolean needEnd = true;
        holder.isStart = false;
        for (DecoderHolder temp : mDecoderHolders)
        {
            if (temp != holder && temp.isStart)
            {
                needEnd = false;
            }
        }
        if (needEnd)
        {
            NewVideoController.getInstance().nativeStopDecoder();
        }
    }
    
    /**
     * Rotates the view by the angle between the requested orientation and the device's natural
     * orientation. A naturally portrait device maps portrait, landscape, reverse portrait and
     * reverse landscape to 0, 90, 180 and 270 degrees. A naturally landscape device shifts each by
     * 90, wrapping reverse landscape to 0. Other values, such as sensor modes, leave the rotation
     * unchanged.
     */
    private void calculateOrientation(TextureView mTextureMain, int requestedOrientation)
    {
        if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT)
        {
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                mTextureMain.setRotation(0f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                mTextureMain.setRotation(90f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            {
                mTextureMain.setRotation(180f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            {
                mTextureMain.setRotation(270f);
            }
        } else
        {
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            {
                mTextureMain.setRotation(90f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                mTextureMain.setRotation(180f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
            {
                mTextureMain.setRotation(270f);
            }
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
            {
                mTextureMain.setRotation(0f);
            }
        }
    }
    
    /**
     * Derives the natural orientation from the current rotation and configuration. If a display at
     * 0 or 180 degrees is landscape, or one at 90 or 270 degrees is portrait, the device is
     * naturally landscape. A tablet held in landscape at ROTATION_0 gives landscape; a phone in
     * landscape at ROTATION_90 gives portrait.
     */
    private int getDeviceDefaultOrientation()
    {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = mContext.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }
    
    /**
     * H264 frame path: for each view on the frame's line, the size is checked first, then the
     * encoded bytes go to its decoder manager.
     */
    private NewVideoController.DateCallback mDateCallback = new NewVideoController.DateCallback()
    {
        @Override
        public void h264DateCallback(byte[] data, int length, int widht, int height, int chanId)
        {
            for (DecoderHolder holder : mDecoderHolders)
            {
                if (holder.mLine.mLineId == chanId)
                {
                    // Landscape orientations swap width and height before comparing, so the stored
                    // size is in screen terms.
                    if (mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            || mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    {
                        int temp = widht;
                        widht = height;
                        height = temp;
                    }

                    // Resizes only when the size changes. On API 18 and lower, the decoder manager
                    // is also restarted, except on the first frame, where the old width is still
                    // 0. So 640x480 followed by 640x480 resizes once, and a later 1280x720 resizes
                    // and restarts.
                    if (widht != holder.oldWidth || height != holder.oldHeight)
                    {
                        holder.setSurfaceSize(widht, height);
                        if (Build.VERSION.SDK_INT <= 18 && holder.oldWidth != 0)
                        {
                            Log.d("sss", "restart!!!!!");
                            holder.mDecoderManager.restart();
                        }
                        holder.oldWidth = widht;
                        holder.oldHeight = height;
                    }
                    // Frames are not passed on when the holder has no decoder manager.
                    if (holder.mDecoderManager != null)
                    {
                        holder.mDecoderManager.putData(data);
                    }
                }
            }
        }
    };

    /**
     * H264 lifecycle for one view. Its Handler binds to the looper of the thread that created the
     * listener, so the delayed start runs there.
     */
    class H264SurfaceListener implements TextureView.SurfaceTextureListener
    {
        private Handler mHandler = new Handler();
        private boolean isRemoteStart = false;
        private DecoderHolder mHolder;
        private Surface mSurface;

        public H264SurfaceListener(DecoderHolder holder)
        {
            mHolder = holder;
            mHolder.mTextureView.setSurfaceTextureListener(this);
            // The manager is set when the view is added, so the frame callback has one to feed
            // from then on.
            mHolder.mDecoderManager = NewDecoderManager.getInstance();
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            // Start is delayed 300 ms; the pending runnable is removed if the surface is destroyed
            // first.
            mHandler.postDelayed(mStartRemote, 300);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            Log.d("sss", "onSurfaceTextureDestroyed");
            // Only a started view is stopped, so a surface destroyed within the 300 ms window just
            // cancels the start.
            mHandler.removeCallbacks(mStartRemote);
            if (isRemoteStart)
            {
                stopDecoder(mHolder);
                mHolder.mDecoderManager.stopDecode();
                if (mSurface != null)
                {
                    mSurface.release();
                    mSurface = null;
                }
            }
            isRemoteStart = false;
            // Returning true lets the TextureView release its SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
            
        }

        /**
         * The holder is counted as started before the native decoder may be started, and the
         * manager is given the Surface before its own startDecoder is called.
         */
        private Runnable mStartRemote = new Runnable()
        {
            public void run()
            {
                isRemoteStart = true;
                startDecoder(mHolder);
                mSurface = new Surface(mHolder.mTextureView.getSurfaceTexture());
                Log.d("sss", "startDecoder");
                mHolder.mDecoderManager.init(mSurface);
                mHolder.mDecoderManager.startDecoder();
            };
        };

    }

    /**
     * YUV lifecycle for one view. These holders are not part of the startDecoder/stopDecoder
     * count; each keeps its own native instance handle.
     */
    class YUVSurfaceListener implements TextureView.SurfaceTextureListener
    {
        private Handler mHandler = new Handler();
        private boolean isRemoteStart = false;
        private DecoderHolder mHolder;
        private Surface mSurface;

        public YUVSurfaceListener(DecoderHolder holder)
        {
            mHolder = holder;
            mHolder.mTextureView.setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            mHandler.postDelayed(mStartRemote, 300);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            mHandler.removeCallbacks(mStartRemote);
            // Stops the instance that the start runnable recorded, then releases the Surface that
            // was given to native code.
            if (isRemoteStart)
            {
                NewVideoController.getInstance().nativeStopYUVDecoder(mHolder.mInstance);
                if (mSurface != null)
                {
                    mSurface.release();
                    mSurface = null;
                }
            }
            isRemoteStart = false;
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
            
        }

        private Runnable mStartRemote = new Runnable()
        {
            public void run()
            {
                isRemoteStart = true;
                mSurface = new Surface(mHolder.mTextureView.getSurfaceTexture());
                // The native decoder is started for the line first, and the returned handle
                // identifies it both for setting the surface and for stopping.
                mHolder.mInstance = NewVideoController.getInstance().nativeStartYUVDecoder(mHolder.mLine.mLineId);
                NewVideoController.getInstance().nativeSetSurface(mHolder.mInstance, mSurface);
            };
        };
    }

}
