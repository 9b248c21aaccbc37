/*
 * Draws two stroked circles at the view centre: an outer ring that repeatedly expands and fades,
 * and an inner ring whose radius swings in and back. The animators write the radius and alpha
 * fields, and onDraw reads them. startLoading starts both animators, and stopLoading or detaching
 * cancels them. The mCancel flag stops the outer set's end listener from restarting it.
 */
package com.garnelio.common.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cynonex.wave.R;

import java.util.ArrayList;
import java.util.List;

public class GsWave extends View {
    private int mCirlceColor;
    /**
     * Outer circle alpha, 0 to 255, written by the outer animators.
     */
    private int mOAAlpha = 0xff;
    
    private float mOuterCircleInitRadius;
    private float mOARadius;
    private float mOuterCircleMaxRadius;
    private AnimatorSet mOAnimatorSet;
    /**
     * Must be true before the outer set is cancelled, because cancelling an AnimatorSet also calls
     * onAnimationEnd, which would otherwise restart it.
     */
    private boolean mCancel = false;
    
    private float mInnerCircleRadius;
    private float mIRadius;
    private ValueAnimator mIaAnimator;  
    
    private static final float FRACTION = 1.4f;    
    
    public GsWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }


    public GsWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GsWave(Context context) {
        super(context);
        init();
    }

    private void init() {
        
        mInnerCircleRadius = getResources().getDimension(R.dimen.inner_circle_size)/2;

        mOuterCircleInitRadius = getResources().getDimension(R.dimen.outer_circle_init_size)/2;
        mOARadius = mOuterCircleInitRadius;
        mIRadius = mOuterCircleInitRadius;

        mOuterCircleMaxRadius = getResources().getDimension(R.dimen.outer_circle_size)/2;
        mCirlceColor = 0xff00ff00;
        
        // Outer circle: three expanding, fading waves played one after another
        mOAnimatorSet = new AnimatorSet();
        List<Animator> va = new ArrayList<Animator>();
        // With i = 3, 2, 1 the end values are 1/3, 1/2 and 1, so each 840 ms wave reaches farther
        // than the last.
        for(int i=3;i>0;i--){
        	
            final float toV = 1.0f/i;
            ValueAnimator animator = ValueAnimator.ofFloat(0, toV);
            animator.setDuration(840);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private int updateCount = 0;
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    updateCount ++;
                    // Redraw only on every fifth update
                    if(updateCount%5==0){
                        float v = (Float)valueAnimator.getAnimatedValue();
                        // Alpha starts at toV*255 (85 for the first wave, 255 for the last) and
                        // falls toward 0 as v nears toV.
                        mOAAlpha = (int) (((toV-v))*255);
                        // Linear interpolation: on the first wave, v = 1/3 puts the ring a third
                        // of the way from the initial to the maximum radius.
                        mOARadius = (mOuterCircleMaxRadius - mOuterCircleInitRadius) * v + mOuterCircleInitRadius;
                        invalidate();
                        updateCount = 0;
                    }
                }
            });
            va.add(animator);
        }
        
        mOAnimatorSet.playSequentially(va);
        mOAnimatorSet.addListener(new Animator.AnimatorListener(){

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if(!mCancel){
					// Loops the three-wave sequence after it finishes, unless stopLoading or
					// detaching set mCancel.
					mOAnimatorSet.start();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
        	
        });

        // Runs 1 to 0 to 1 over 2520 ms, so the inner ring shrinks from the outer initial radius
        // to the inner radius and grows back.
        mIaAnimator = ValueAnimator.ofFloat(1, 0.0f,1);
        mIaAnimator.setDuration(6*420);
        mIaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float v = ((Float)valueAnimator.getAnimatedValue()).floatValue();
                                // No invalidate here; the new inner radius appears at the next
                                // redraw triggered by the outer animators.
                                mIRadius = (mOuterCircleInitRadius - mInnerCircleRadius)*v+mInnerCircleRadius;
                    }
        });
        mIaAnimator.setRepeatCount(Integer.MAX_VALUE);
        mIaAnimator.setRepeatMode(ValueAnimator.INFINITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        Paint p = new Paint();
        p.setColor(mCirlceColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setAlpha(mOAAlpha);
        p.setAntiAlias(true);
        // w/2 and h/2 are integer divisions, so odd sizes round the centre down.
        canvas.drawCircle(w/2,h/2,mOARadius,p);
        p.setAlpha(0xff);
        canvas.drawCircle(w/2,h/2,mIRadius,p);
    }
    
    public void startLoading() {
    	// Clearing the flag first lets the end listener loop again after an earlier stop.
    	mCancel = false;
    	mOAnimatorSet.start();
    	mIaAnimator.start();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	mCancel = true;
    	mOAnimatorSet.cancel();
    	mIaAnimator.cancel();
    }
    
    public void stopLoading() {
    	mCancel = true;
    	mOAnimatorSet.cancel();
    	mIaAnimator.cancel();
    }
}
