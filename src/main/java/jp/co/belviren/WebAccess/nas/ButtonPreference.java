/*
 * Preference row that wires a click listener onto the view with id button each time the row is
 * bound. setOnClickListener stores the listener, which takes effect at the next bind, so the
 * layout used must contain that button.
 */
package jp.co.belviren.WebAccess.nas;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import jp.co.belviren.WebAccessBiz.R;

/**
 * ボタンを持つPreference
 * 
 */
public class ButtonPreference extends Preference{

	View.OnClickListener mClickListener;

	@Override
	protected void onBindView(View view) {
		// ボタンがクリックされた時のリスナーをセット
		view.findViewById(R.id.button).setOnClickListener(mClickListener);
		super.onBindView(view);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * ボタンがクリックされたときのリスナーをセットする
	 * 
	 * @param onClickListener　セットするリスナー
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mClickListener = onClickListener;
	}
}
