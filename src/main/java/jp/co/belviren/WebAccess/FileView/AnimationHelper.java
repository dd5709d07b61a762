/*
 * Builds horizontal slide animations for switching screens. Each public factory passes a start X,
 * an end X, a duration and an interpolator to slide. slide wraps them in a TranslateAnimation
 * whose X is a fraction of the parent's width and whose Y stays at zero. The in and out factories
 * cover the same distance, so a view entering and a view leaving stay edge to edge.
 */
package jp.co.belviren.WebAccess.FileView;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 画面切り替え用のスライドアニメーションを作成するクラス
 * 　位置は親ビューの幅に対する割合（-100%、0、+100%）で指定します。
 */
public class AnimationHelper {
	private static final long DURATION = 350;
	private static final long DURATION_LINEAR = 500;

	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f, DURATION, new AccelerateInterpolator());
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f, DURATION, new AccelerateInterpolator());
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f, DURATION, new AccelerateInterpolator());
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f, DURATION, new AccelerateInterpolator());
	}

	/** ImageViewerの画像送り用（出ていく画像と同じ500ms、等速） */
	public static Animation inFromRightAnimationLinear() {
		return slide(1.0f, 0.0f, DURATION_LINEAR, new LinearInterpolator());
	}

	public static Animation inFromLeftAnimationLinear() {
		return slide(-1.0f, 0.0f, DURATION_LINEAR, new LinearInterpolator());
	}

	/**
	 * A new Animation and a new interpolator are made on every call, so two views never share one
	 * animation's state. Because X is relative to the parent, 1.0f is one full parent width:
	 * inFromRightAnimation starts exactly beyond the right edge and ends at 0.
	 */
	private static Animation slide(float fromX, float toX, long duration, android.view.animation.Interpolator interpolator) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		return animation;
	}
}
