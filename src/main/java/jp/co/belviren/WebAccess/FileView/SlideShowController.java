/*
 * Times a slide show on its own thread. After startSlideShow, run sleeps mInterval seconds and
 * calls the listener's doSlide. It then blocks in waitThread until notifyThread is called. This
 * repeats while mSlideShowFlag holds, and stopSlideShow clears the flag.
 */
package jp.co.belviren.WebAccess.FileView;

import android.util.Log;

/**
 * スライドショーのタイミング制御機能を提供します。
 */
public class SlideShowController extends Thread {
	private static final String TAG = "SlideShowController";
	/** スライドショー中の状態を表します。 */
	private volatile boolean mSlideShowFlag;
	/** スライドの間隔を表します。（単位：秒） */
	private int mInterval;
	private SlideShowListener mListener;
	
	public interface SlideShowListener {
		public void doSlide();
	}
	
	/**
	 * コンストラクタ
	 */
	public SlideShowController(){
		mSlideShowFlag = false;
	}

	/**
	 * スライドショーの状態を返します。
	 */
	public boolean getStatus(){
		return mSlideShowFlag;
	}
	
	/**
	 * リスナーの設定
	 */
	public void setListener(SlideShowListener lisntener){
		mListener = lisntener;
	}
	
	/**
	 * スライドショーを開始します
	 */
	public void startSlideShow(int interval) {
		Log.d(TAG, "start : interval = " + interval);
		
		mInterval = interval;
		if(!mSlideShowFlag) {
			mSlideShowFlag = true;
			this.start();
		}
	}
	
	/**
	 * スライドショーを停止します
	 */
	public void stopSlideShow() {
		mSlideShowFlag = false;
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		while (mSlideShowFlag) {
			//一時停止
			Log.d(TAG, "sleep");
			try{
				// Interval is in seconds, e.g. 5 gives 5000 ms.
				Thread.sleep(mInterval * 1000);
			}catch (InterruptedException e){
				Log.e(TAG, "[SlideShowSleepRun] InterruptedException");
			}
			// Rechecked after sleeping so a stop during the sleep prevents one more slide.
			if(!mSlideShowFlag) {
				break;
			}
			
			//再描画
			mListener.doSlide();
			
			//終了まで待機
			waitThread();
		}
	}
	
	/**
	 * Both notify and wait need this object's monitor, which is why the two methods are
	 * synchronized.
	 */
	public synchronized void notifyThread(){
		Log.d(TAG, "notifyThread");
		try {
			notify();	
		} catch (IllegalMonitorStateException e) {
			Log.e(TAG, "notifyThread : IllegalMonitorStateException");
			e.printStackTrace();
		}
	}
	
	public synchronized void waitThread(){
		Log.d(TAG, "waitThread");
		
		try{
			wait();
		}catch (InterruptedException e){
			Log.w(TAG, "waitThread : InterruptedException");
			e.printStackTrace();
		}
	}
}
