/*
 * Scrolls one line of text to the left on the view's own message queue. startMarquee posts mStep,
 * which adds mSpeed pixels to the offset, wraps it and reposts itself every 50 ms while mRunning
 * stays true. stopTextSlide, and detaching from the window, cancel the pending step and reset the
 * offset.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.widget.TextView;

/**
 * 再生中の曲名を横にスクロールさせるTextView
 * 　一行のテキストを左へ流し、右端から再び表示させます（メインスレッドで動作）。
 */
public class MarqueeView extends TextView {
	private static final int STEP_DELAY = 50;

	private int mSpeed = 1;
	private int mScrollX = 0;
	private boolean mRunning = false;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) {
				return;
			}
			int textWidth = (int) getPaint().measureText(getText().toString());
			mScrollX += mSpeed;
			// Once the offset passes the text width, it jumps to minus the view width so the text
			// re-enters from the right. With a 300 px view and 500 px of text, the offset cycles
			// from -300 up to 500.
			if (mScrollX > textWidth) {
				mScrollX = -getWidth();
			}
			scrollTo(mScrollX, 0);
			postDelayed(this, STEP_DELAY);
		}
	};

	public MarqueeView(Context context) {
		super(context);
		setSingleLine();
		setHorizontallyScrolling(true);
	}

	/** 1ステップ（50ms）あたりの移動量（ピクセル） */
	public void setTextMoveSpeed(int speed) {
		mSpeed = speed;
	}

	public void startMarquee() {
		// The flag keeps repeated calls from posting a second copy of mStep, which would double
		// the speed.
		if (!mRunning) {
			mRunning = true;
			post(mStep);
		}
	}

	public void stopTextSlide() {
		mRunning = false;
		removeCallbacks(mStep);
		mScrollX = 0;
		scrollTo(0, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTextSlide();
		super.onDetachedFromWindow();
	}
}
