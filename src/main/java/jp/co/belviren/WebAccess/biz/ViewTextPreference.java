/*
 * Shows a stored string in a dialog and keeps it as a preference value. setText stores the string
 * in two places: in mViewText, which onCreateDialogView puts into the center_text view the next
 * time the dialog opens, and in persisted storage. Closing with OK writes whatever the view holds
 * back to both. getText reads the persisted value again and stores it once more through setText.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.belviren.WebAccessBiz.R;

/**
 * テキスト表示用ダイアログ
 *
 */
public class ViewTextPreference extends DialogPreference{

	private View mLayout ;
	
	
	/** テキスト */
	private TextView mCenterTextView ;
	
	
	private LayoutInflater mLayoutInflater ;
	
	private String mViewText ;
	

	
	/** 親アクティビティ */
	private Activity mActivity ;
	
	
	/**
	 * コンストラクタ
	 * @param context       コンテキスト
	 * @param attrs         属性
	 */
	public ViewTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (Activity)context ;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	protected View onCreateDialogView() {
		mLayout = mLayoutInflater.inflate(R.layout.text, null);

		mCenterTextView = (TextView)mLayout.findViewWithTag("center_text") ;
		// Until setText or OK has run, mViewText is null and the view shows no text.
		mCenterTextView.setText(mViewText) ;

		return mLayout;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistString(mCenterTextView.getText().toString()) ;
			callChangeListener(mCenterTextView.getText().toString()) ;
			mViewText = mCenterTextView.getText().toString() ;
		}
		
		super.onDialogClosed(positiveResult);
	}
	
	public void init() {
		// Clears only the stored value; mViewText keeps its last text until setText runs.
		persistString("") ;
	}
	
	public String getText() {
		// The empty string is the default when nothing has been stored yet.
		String text = getPersistedString("") ;
		setText(text) ;
		
		return text ;
	}
	
	public void setText(String text) {
		mViewText = text ;
		persistString(text) ;
	}
}
