/*
 * An ImageView that zooms and pans its drawable through a Matrix applied in onDraw, driven by a
 * two-finger pinch in onTouchEvent, by the gesture methods and by the zoomPlus/zoomMinus calls.
 * The view's onTouchEvent never feeds gestureDetector, so the owner must pass events to it for the
 * tap, fling and scroll handlers to run. The callback has to be set before any gesture arrives,
 * because the pinch, scroll, fling and tap paths call it without a null check. Scrolls and flings
 * go to the callback when the image is not zoomed or a pan reaches an edge. setImageData stores a
 * drawable and setImage later shows it.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import jp.co.belviren.WebAccess.util.MathUtil;

public class ScalableView extends ImageView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	// デバッグ用
	private static final String TAG = "ScalableView";

	// コールバック
	private TouchActionCallBack mTouchActionCallBack; //コールバック本体
	
	// 変数宣言
	private Matrix mZoom = null; //イメージの倍率を変更するMatrix
	/**
	 * True whenever mZoom holds a zoom matrix; the paths that read mZoom check this first.
	 */
	public boolean mZoomming = false; //画像が拡大されているか否か
	boolean mFliping = false;
	boolean mScaling = false; //画像が倍率変更中か否か
	boolean mTouch = false; //タッチ中か否か
	public boolean isLoading = true; //画像がロード中か否か
	public boolean isOriginal = false;
	public int mRequest = 5;
	/**
	 * Finger distance at the previous and the current move; their ratio is the scale step for one
	 * move.
	 */
	float pastLength, currLength; //画像拡大率の変数
	float mPx, mPy; //ダブルタップ拡大の中心座標
	final float MIN_LENGTH = 1f;//最低倍率
	public Drawable mImageData = null;
	public GestureDetector gestureDetector; //ジェスチャー
	Context mContext;
	
	
	public ScalableView(Context context) 
	{
		super(context);
        gestureDetector=new GestureDetector(context,this); //ジェスチャーを初期化

        mContext = context;
	}

	public void setTouchActionCallback(TouchActionCallBack touchActionCallBack)
	{
		mTouchActionCallBack = touchActionCallBack;
	}
	
	
	public void init() 
	{
		// Resets to the unzoomed state; a null mZoom makes onDraw draw the image untransformed.
		if(mZoomming) {
			mZoomming = false;
			mScaling = false;
			mTouch = false;
			mZoom = null;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.save();
		if(mZoom != null) {
			// While an animation runs the matrix is skipped so the ScaleAnimation alone sets what
			// is seen; a double-tap zoom installs mZoom only when its animation ends.
			if(getAnimation() == null) {
				canvas.concat(mZoom);
			}
		}
		super.onDraw(canvas);
		canvas.restore();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
			 	mTouch = true;
                break;
                
        case MotionEvent.ACTION_POINTER_2_DOWN:
                //2つ目の指が降りてきた場合
    			currLength = getLength(event);
        		mScaling = true;
                break;
                
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_POINTER_2_UP:
        		mScaling = false;
        		break;
                
        case MotionEvent.ACTION_MOVE:
        		if(getDrawable() != null && getAnimation() == null) {
        			if(mScaling) {
        				
        				mTouchActionCallBack.onScroll(null, null, 0, 0);
        				
        				pastLength = currLength;
        				currLength = getLength(event);
        		        
        				
        		        // Moves with the fingers under 1 px apart are skipped, so the division
        		        // cannot blow up; from 200 px to 220 px gives a gain of 1.1.
        		        if(pastLength >= MIN_LENGTH && currLength >= MIN_LENGTH) {  //２指操作が有効な大きさの時
        		
        		        	float gain = currLength / pastLength;
        		        	
        		        	float points[] = new float[9];

        		        	Matrix nMatrix;
        		        	if(mZoomming) {
        		        		nMatrix = new Matrix(mZoom);

        		        	} else {
        		        		nMatrix = new Matrix();
        		        		mZoomming = true;
        		        	}
        		        	float pt_x = (event.getX(0) + event.getX(1))/2;
        		        	
        		        	int[] offset = new int[2];
        		        	getLocationInWindow(offset);
        		        	// When the view is shifted in its window, the pivot moves to the left
        		        	// edge (offset above 0) or the right edge (offset below 0) instead of
        		        	// the finger midpoint.
        		        	if(offset[0] > 0) pt_x = 0;
        		        	else if(offset[0] < 0) pt_x = this.getWidth();

        		        	if(gain < 1) {
        		        		nMatrix.postScale(gain, gain, pt_x, (event.getY(0) + event.getY(1))/2);
	        		        	nMatrix.getValues(points);
        		        		mZoom = nMatrix;
        		        		// Shrinking below scale 1 drops the zoom entirely through init.
        		        		if(points[0] < MIN_LENGTH) init();
        		        	} else {
        		        		nMatrix.getValues(points);
        		        		// Growth is checked before scaling, so one step can take the scale
        		        		// a little past 100.
        		        		if(points[0] < 100) {
	        		        		nMatrix.postScale(gain, gain, pt_x, (event.getY(0) + event.getY(1))/2);
	        		        		mZoom = nMatrix;
	        		        	}
        		        	}
        		        	
        		        	invalidate();
        		        }
        		        return true;
        			}
        		}
        		break;
        		
        case MotionEvent.ACTION_UP:
        	mTouch = false;
        	break;
			default:
				break;
		}
		// Only a handled pinch move returns true; every other event returns false.
		return false;
	}
	
	//2本目の指との距離を計算
	private float getLength(MotionEvent event)
	{
		float dx_q = event.getX(1) - event.getX(0);
		float dy_q = event.getY(1) - event.getY(0);
		return MathUtil.sqrt(dx_q*dx_q + dy_q*dy_q);
	}
	@Override
	public boolean onDown(MotionEvent event) {
		
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// A fling reaches the callback only when the image is unzoomed, so flings do nothing while
		// zoomed.
		if(!mZoomming) {
			mTouchActionCallBack.onFling(e1, e2, velocityX, velocityY);
		}
		
		return false;
	}
	@Override
	public void onLongPress(MotionEvent event) {
		
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		if(getDrawable() != null && getAnimation() == null) {
			boolean over = false;
			if(mZoomming) {
				
				int[] offset = new int[2];
				getLocationInWindow(offset);
				
				//画像の現在位置を取得
				float[] points = new float[9];
				// Indices 0 and 4 hold the x and y scale, and 2 and 5 hold the translation.
				mZoom.getValues(points);
				
				//画像を現在位置から切り話した距離分移動
	   			float nx = points[2] - distanceX;
	   	    	float ny = points[5] - distanceY;
	
        		// Vertical translation is clamped to the range from -(height*(scaleY-1)) to 0;
        		// height 800 at scale 2 allows -800 to 0.
        		if(ny > 0) ny = 0;
        		else if(ny < -(this.getHeight()*(points[4]-1))) ny = -(this.getHeight()*(points[4]-1));
	   	    	points[5] = ny;
	   	    	// If the view is shifted and the drag would push it further that way, the image is
	   	    	// not panned sideways and the scroll goes to the callback.
	   	    	if((offset[0] < 0 && distanceX < 0) || offset[0] > 0 && distanceX > 0) over = false;
	   	    	else {
		            if(nx >= 0) nx = 0;
		            else if(nx <= -(this.getWidth()*(points[0]-1))) nx = -(this.getWidth()*(points[0]-1));
		            else {
		            	// over is true only when nx falls strictly inside the range; at an edge
		            	// the value is clamped and the scroll also goes to the callback.
		            	over = true;
		            }
		            points[2] = nx;
	   	    	}
	   	    	mZoom.setValues(points);
	   	    	invalidate();
			}
			if(!over) {
				mTouchActionCallBack.onScroll(e1, e2, distanceX, distanceY);
			}
			return over;
		}
		
		return false;
		
	}
	@Override
	public void onShowPress(MotionEvent event) {
		
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

    
	@Override
	public boolean onDoubleTap(final MotionEvent e) {

		mTouchActionCallBack.onScroll(null, null, 0, 0);

		if(!mZoomming && getDrawable() != null && getAnimation() == null) {
			int[] offset = new int[2];
			getLocationInWindow(offset);

			// A double-tap zoom starts only when the view sits at x 0 in its window.
			if(offset[0] == 0) {
				mZoomming = true;
				mPx = e.getX();
				mPy = e.getY();

				// Animates from 1x to 2x around the tap for 100 ms; onAnimationEnd then installs
				// the same 2x matrix so the zoom stays after the animation.
				Animation zoom = new ScaleAnimation(1, 2, 1, 2, mPx, mPy);
				zoom.setDuration(100);
				zoom.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						Matrix nMatrix = new Matrix();
			    		nMatrix.postScale(2, 2, mPx, mPy);
			    		mZoom = nMatrix;
					}
				});
				this.startAnimation(zoom);
			}
		} else if(mZoom != null) {
			float[] matxy = new float[9];
			mZoom.getValues(matxy);
			// A scale s about pivot p leaves a translation of p*(1-s), so the pivot is -t/(s-1); s
			// 2 with t -300 gives a pivot of 300.
			Animation longZoomOut = new ScaleAnimation(matxy[0], 1, matxy[4], 1, -matxy[2]/(matxy[0]-1), -matxy[5]/(matxy[0]-1));
			longZoomOut.setDuration(100);
			longZoomOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Clears the zoom at the start; onDraw ignores mZoom during the animation
					// anyway.
					init();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
			this.startAnimation(longZoomOut);
		}

		return false;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		
		mTouchActionCallBack.onSingleTapConfirmed(e);
		
		return false;
	}

    public boolean zoomPlus()
    {

    	mZoomming = true;
    	boolean result = true;
        Matrix nMatrix = new Matrix(mZoom);
        float[] points = new float[9];
        nMatrix.getValues(points);

        // Each call grows the scale by 5% about the view's center; at scale 100 or more it returns
        // false and the matrix is left unchanged.
        if(points[0] < 100) {
        	nMatrix.postScale(1.05f, 1.05f, this.getWidth()/2, this.getHeight()/2);
        	result = true;
        } else result = false;
       	mZoom = nMatrix;
    	invalidate();
    	return result;
    }
	
	
	public boolean zoomMinus()
    {     
        if(mZoomming) {
	        Matrix nMatrix = new Matrix(mZoom);
	        // Shrinks by 5% about the center; the return value tells whether the image is still
	        // zoomed.
	        nMatrix.postScale(0.95f, 0.95f, this.getWidth()/2, this.getHeight()/2);
	        float[] points = new float[9];
	        // This reads the scale after this step's 0.95 shrink.
	        nMatrix.getValues(points);
	        if(points[0] < 1) init();
	        else mZoom = nMatrix;
        }
    	invalidate();

        return mZoomming;
    }

	public void setImageData(Drawable d)
	{
		// Marks the view loaded but does not show the drawable; setImage installs it.
		isLoading = false;
		mImageData = d;
	}
	
	
	public boolean setImage()
	{
		// The result is always true.
		boolean result = true;

		if(mImageData != null) {
			setImageDrawable(mImageData);
		}

		return result;
	}
	
	
}
