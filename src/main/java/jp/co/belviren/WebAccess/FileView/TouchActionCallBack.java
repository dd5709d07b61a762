/*
 * Callback for gesture events: single tap, fling and scroll, each with its motion events and
 * velocity or distance values.
 */
package jp.co.belviren.WebAccess.FileView;

import android.view.MotionEvent;

public interface TouchActionCallBack {
	public void onSingleTapConfirmed(MotionEvent e);

	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
