/*
 * Fakes a tap on an EditText by sending ACTION_DOWN now and ACTION_UP 100 ms later. The view is
 * kept in a static field so the delayed event reaches it. A second call within the delay replaces
 * that target. The no-argument Handler needs a thread with a Looper. A separate helper vibrates
 * for a length taken from a resource.
 */
package jp.co.belviren.WebAccess.util;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.EditText;

import jp.co.belviren.WebAccessBiz.R;

public class KeyBoardUtil {
    static EditText mTargetText;

    public static void showSoftwareKeyboard (EditText text) {
        mTargetText = text;
        mTargetText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTargetText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

    public static void vibrateShort(Context c) {
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(c.getResources().getInteger(R.integer.vibrate_length));
    }
}
