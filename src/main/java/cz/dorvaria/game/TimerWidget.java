/*
 * Shows a countdown as a pie: the foreground drawable is rendered once into a bitmap, and each
 * frame erases the sector that time has not reached yet. start and stop post messages to a handler
 * that ticks every 50 ms on the view's looper, updates mProgress from elapsed animation time and
 * invalidates the view. When the duration passes, the handler resets progress and calls the
 * timeout listener.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.lang.ref.WeakReference;

public class TimerWidget extends View {

	private Paint mPaint;
	private Drawable mFgDrawable;

	/**
	 * Length of one countdown in milliseconds.
	 */
	private int mDuration = 5000;
	private Bitmap mFgBitmap;
	private RectF mRect;
	private RectF mRectArc;

	private Resources mResources;
	/**
	 * Fraction of the duration elapsed, from 0 up to 1; written by the handler and read by onDraw.
	 */
	private float mProgress;
	

	private static final int MSG_ANIMATE = 1;
	private static final int MSG_STOP_ANIMATION = 2;
	private static final int TIMER_ANIMATION_DELAY = 50;

	
	public interface ITimeoutListener {
		public void onTimeout(TimerWidget timer);
	}
	
	private ITimeoutListener mListener;
	private TimerHandler mTimerHandler = new TimerHandler(this);

	
	public TimerWidget(Context context) {
		this(context, null);
	}

	public TimerWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mResources = context.getResources();
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR mode makes drawArc erase pixels of the saved layer instead of painting over them.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}


	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	@Override
	public void setForeground(Drawable drawable) {
		mFgDrawable = drawable;
	}
	
	public void setForegroundResource(int resID) {
		setForeground(resID != 0 ? mResources.getDrawable(resID) : null);
	}
	
	@Override
	public Drawable getForeground() {
		return mFgDrawable;
	}
	
	public int getDuration () {
		return mDuration;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int desiredWidth = getMeasuredWidth();
		int desiredHeight = getMeasuredHeight();
		
		int minWidth = 0;
		int minHeight = 0;
		
		// Without a foreground the view measures 0 by 0.
		if (mFgDrawable != null) {
			minWidth = Math.min(desiredWidth, mFgDrawable.getMinimumWidth());
			minHeight = Math.min(desiredHeight, mFgDrawable.getMinimumHeight());
		}
		
		// The view is kept square on the smaller side, e.g. a 120x80 drawable minimum gives 80x80.
		minWidth = Math.min(minWidth, minHeight);
		
		setMeasuredDimension(minWidth,minWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mFgDrawable != null && w > 0 && h > 0) {
			mFgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			
			Canvas c = new Canvas(mFgBitmap);
			mFgDrawable.setBounds(0, 0, w, h);
			mFgDrawable.draw(c);
			
			mRect = new RectF(0, 0, w, h);
			// The oval is twice the view's size around the same centre, so the erased sector
			// reaches the corners of the square.
			mRectArc = new RectF(w * -0.5f, h * -0.5f, w * 1.5f, h * 1.5f);
		}
	}
	

	public void setTimeoutListener(ITimeoutListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFgBitmap != null) {
			canvas.saveLayer(mRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.drawBitmap(mFgBitmap, 0, 0, null);
			// start at 12 o'clock and erase the sector of the foreground that time has not reached yet
			canvas.rotate(270, mRect.right / 2, mRect.bottom / 2);
			// With progress 0.25 this erases from 90 degrees for 270 degrees, leaving the first
			// clockwise quarter from 12 o'clock visible.
			canvas.drawArc(mRectArc, mProgress * 360, (1-mProgress) * 360, true, mPaint);
			// composites the layer and undoes the rotation
			canvas.restore();
		}
	}
	
	public void start() {
		// stop drops any pending tick and queues an undelayed reset, which runs before this
		// delayed first tick.
		stop();
		mTimerHandler.sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
	}
	
	public int stop() {
		mTimerHandler.removeMessages(MSG_ANIMATE);
		mTimerHandler.sendEmptyMessage(MSG_STOP_ANIMATION);
		// Read before the queued stop message clears mStartTs, so this counts from the first tick,
		// about 50 ms after start, and is 0 if no tick ran yet.
		return (int) (mTimerHandler.mStartTs != 0 ? AnimationUtils.currentAnimationTimeMillis() - mTimerHandler.mStartTs : 0);
	}
	

	private static class TimerHandler extends Handler {

		WeakReference<TimerWidget> mTimer;
		long mStartTs = 0;

		TimerHandler(TimerWidget t) {
			mTimer = new WeakReference<TimerWidget>(t);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after the view is collected are ignored.
			TimerWidget t = mTimer.get();
			if (t != null) {
				long now = AnimationUtils.currentAnimationTimeMillis();

				switch(msg.what) {
				case MSG_STOP_ANIMATION:
					mStartTs = 0;
					t.mProgress = 0.0f;
					break;
				case MSG_ANIMATE:
					// The first tick only records the start time, so progress stays 0 until the
					// next one.
					if (0 == mStartTs) {
						mStartTs  = now;
					} else {
						t.mProgress = (float) (now - mStartTs) / t.mDuration;
					}

					// Once past the duration no further tick is posted, so the timer stays idle
					// until start is called again.
					if (now > mStartTs + t.mDuration) {
						t.mProgress = 0.0f;
						if (t.mListener != null) {
							 t.mListener.onTimeout(t);
						}
					} else {
						sendEmptyMessageDelayed(MSG_ANIMATE, TIMER_ANIMATION_DELAY);
					}
					break;
				default:
					break;
				}

				// Redraws after every message, including the stop reset.
				t.invalidate();
			}
		}
	}

}
