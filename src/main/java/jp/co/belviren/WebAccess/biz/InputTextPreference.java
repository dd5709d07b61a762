/*
 * A dialog preference that shows an edit field between fixed front and back texts and stores the
 * three joined as one string. setShowTextView must run before the dialog, init, getText or setText
 * are used, because each of them joins or compares against those texts.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.belviren.WebAccessBiz.R;

public class InputTextPreference extends DialogPreference
{

	private Activity 		mActivity;
	private View 			mLayout;
	private LayoutInflater 	mLayoutInflater;
	private TextView 		mFrontTextView;
	private TextView 		mEditTextView;
	private TextView 		mBackTextView;
	
	private String 			mFrontText;
	private String			mInputText = "";
	private String 			mBackText;
	
	/**
	 * このクラスを使うにはcontextを以下のように渡してください。
	 * 
	 * mContext = (Activity) context_;
	 * @param context_　From Fragment, be sure to pass getActivity()
	 * @param attrs_
	 */
	public InputTextPreference(Context context_, AttributeSet attrs_)
	{
		super(context_, attrs_);
		
	    // The context must be an Activity; any other Context fails this cast.
	    mActivity = (Activity) context_;
	    mLayoutInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View onCreateDialogView(){
	    // Child views are looked up by tag, so the layout must tag them "front_text", "edit_text"
	    // and "back_text".
	    mLayout = mLayoutInflater.inflate(R.layout.text_edittext_text, null);
	    
	    mFrontTextView = (TextView) mLayout.findViewWithTag("front_text");
	    mFrontTextView.setText(mFrontText);
	    mEditTextView = (EditText) mLayout.findViewWithTag("edit_text");
	    // mInputText holds the last confirmed input, so reopening the dialog shows it again.
	    mEditTextView.setText(mInputText);
	    mBackTextView = (TextView) mLayout.findViewWithTag("back_text");
	    mBackTextView.setText(mBackText);
	    return mLayout;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult){
			// Only an OK result saves; both the stored and the reported value are front + input +
			// back.
			persistString(mFrontText + mEditTextView.getText().toString() + mBackText);
			callChangeListener(mFrontText + mEditTextView.getText().toString() + mBackText);
			mInputText = mEditTextView.getText().toString();
		}
			
	    super.onDialogClosed(positiveResult);
	}

	/**
	 * 初期化を行います。
	 */
	public void init()
	{
		// Stores an empty middle part, so a later getText returns "".
		persistString(mFrontText + mBackText);
	}
	
	public void setShowTextView(String frontText_, String backText_)
	{
		mFrontText 	= frontText_;
		mBackText	= backText_;
	}
	
	public String getText()
	{
		// Falls back to front + back when nothing is stored; setText then re-extracts the middle,
		// and an empty middle makes the result "".
		String dummyText = getPersistedString(mFrontText + mBackText);
		setText(dummyText.trim());
		
		if((mInputText.length() == 0))
			dummyText = "";
		
		return dummyText;
	}
	
	public void setText(String text_)
	{
		// extract the input part between the front and back texts
		if(text_.startsWith(mFrontText) && text_.endsWith(mBackText))
		{
			// With front "[" and back "]", the text "[abc]" is copied from offset 1 for 5 - (1 +
			// 1) = 3 chars, giving "abc"; when the markers don't match, mInputText keeps its old
			// value.
			mInputText = String.copyValueOf(text_.trim().toCharArray(), mFrontText.length(), text_.trim().length() - (mFrontText.length() + mBackText.length()));
		}
		persistString(text_);
	}
}
