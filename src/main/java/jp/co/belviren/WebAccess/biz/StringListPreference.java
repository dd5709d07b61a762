/*
 * Lets the user edit a list of strings in a dialog, and stores that list as one preference string
 * built by BizPreferenceAccessor. mExtensionList holds the last committed list. The dialog edits a
 * fresh StringListAdapter, and checkStringList recomputes the add and delete buttons after every
 * change. OK persists the adapter's list and makes it the committed one; cancel reloads the
 * adapter from mExtensionList. setTextSize, setTextWatcher and setMaxListSize must be called
 * before the dialog opens, because onCreateDialogView reads them; if mMaxListSize stays at 0, the
 * add button is never enabled.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * 文字列リスト設定用のクラス
 */
public class StringListPreference extends DialogPreference{
	/** デバッグ用タグ */
	private static final String TAG = "ExtensionListPreference" ;
	

	/** テキストホルダー */
	private TextView mEditAlertText ;
	/** リスト追加部分 */
	private TextView mAddTextView ;
	/** リスト */
	private ListView mListView ;
	/** 文字列リストアダプタ */
	private StringListAdapter mStringListAdapter ;
	/** 拡張子登録部分 */
	private View mLayout ;
	/** ボタン(追加) */
	private Button mAddButton ;
	/** ボタン(削除) */
	private Button mDeleteButton ;
	/** 文字列リスト */
	private ArrayList<String> mExtensionList = new ArrayList<String>() ;
	/** テキストサイズ */
	private float mTextSize ;
	/** テキストフィルタ */
	private TextWatcher mTextWatcher ;
	/** 文字列リストの最大値 */
	private int mMaxListSize ;
	/** Activity */
	private Activity mActivity ;
	/** LayoutInflater */
	private LayoutInflater mLayoutInflater ;
	
	
	/**
	 * コンストラクタ
	 * @param context       コンテキスト
	 * @param attrs         属性
	 */
	public StringListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the preference to be inflated with an Activity context; any other
		// Context throws ClassCastException here.
		mActivity = (Activity)context ;
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	protected View onCreateDialogView() {
		mLayout = mLayoutInflater.inflate(R.layout.string_list_regist, null);

		mListView = (ListView)mLayout.findViewWithTag("list") ;
		// A new adapter is built each time the dialog opens. Before the first opening
		// mStringListAdapter is null, so setAdapterStringList and checkStringList only touch
		// mExtensionList.
		mStringListAdapter = new StringListAdapter(mActivity, null) ;
		mStringListAdapter.init(mTextSize) ;
		
		setAdapterStringList(mExtensionList) ;
		
		mListView.setOnItemClickListener(new ListView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
				// Tapping a row updates that row's flag in the adapter; checkStringList then
				// enables delete if any row is flagged.
				mStringListAdapter.changeFlg(position) ;
				mStringListAdapter.notifyDataSetChanged() ;

				checkStringList();
			}
			
		}) ;
		mListView.setAdapter(mStringListAdapter);
		
		mEditAlertText = (TextView)mLayout.findViewWithTag("alert") ;
		mAddButton = (Button)mLayout.findViewWithTag("add") ;
		mAddButton.setVisibility(View.VISIBLE) ;
		mAddButton.setEnabled(false) ;
		mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// テキストボックスに入力された文字列をリストに追加する
				String addExtension = mAddTextView.getText().toString().trim() ;
				// Input that is empty after trimming is ignored, so whitespace never becomes an
				// entry.
				if (0 < addExtension.length()) {
					mStringListAdapter.addString(addExtension) ;
					// Clearing the field runs the watcher again, which clears the alert and
					// disables add until new text is typed.
					mAddTextView.setText("") ;
					checkStringList();
				}
			}
		}) ;
		mDeleteButton = (Button)mLayout.findViewWithTag("delete") ;
		mDeleteButton.setVisibility(View.VISIBLE) ;
		mDeleteButton.setEnabled(false) ;
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flagged strings are collected first and removed by value afterwards, because
				// removing while walking by index would shift later rows and skip some of them.
				ArrayList<String> deleteList = new ArrayList<String>() ;
				for (int checkLoop = 0 ;mStringListAdapter.getCount() > checkLoop ; checkLoop++) {
					if (mStringListAdapter.getFlg((checkLoop))) {
						deleteList.add(mStringListAdapter.getText(checkLoop)) ;
					}
				}
				for (int deleteLoop = 0 ;deleteList.size() > deleteLoop ; deleteLoop++) {
					mStringListAdapter.removeString(deleteList.get(deleteLoop)) ;
				}
				checkStringList();
			}
		}) ;

		mAddTextView = (EditText) mLayout.findViewWithTag("text") ;
		// The watcher is attached only after the alert text and add button are looked up, because
		// the setText call below already fires it and the watcher writes to both.
		if (null != mTextWatcher) {
			mAddTextView.addTextChangedListener(mTextWatcher);
		}
		mAddTextView.setText("") ;
		
		// Sets the starting button states: add is enabled only while under the limit, and the
		// watcher then disables it again for the empty input; delete stays off until a row is
		// flagged.
		checkStringList();
		
		return mLayout;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistString(BizPreferenceAccessor.convertStringArrayListToString(mStringListAdapter.getStringList())) ;
			callChangeListener(BizPreferenceAccessor.convertStringArrayListToString(mStringListAdapter.getStringList())) ;
			// Keeps the saved list as the committed one, so a later cancel restores it.
			mExtensionList = mStringListAdapter.getStringList();
		} else {
			// Cancel discards the dialog's edits by loading the last committed list back into the
			// adapter.
			setAdapterStringList(mExtensionList);
		}
		super.onDialogClosed(positiveResult);
	}
	
	/**
	 * 初期化
	 */
	public void init() {
		// Stores the serialization of an empty list, so a later getList returns no entries.
		persistString(BizPreferenceAccessor.convertStringArrayListToString(new ArrayList<String>())) ;
		mExtensionList.clear() ;
		setAdapterStringList(mExtensionList);
	}
	
	/**
	 * テキストサイズの設定
	 * @param textSize サイズ
	 */
	public void setTextSize(float textSize) {
		mTextSize = textSize ;
	}
	
	/**
	 * テキストフィルタの設定
	 * @param tag タグ
	 */
	public void setTextWatcher(String tag) {
		if (tag.equals("extension_list")) {
			mTextWatcher = new AddExtensionWatcher() ;
		}
		tag.equals("whitelist_list") ;
	}
	
	/**
	 * 文字列リストの最大値の設定
	 * @param maxListSize 最大値
	 */
	public void setMaxListSize(int maxListSize) {
		mMaxListSize = maxListSize ;
	}
	
	/**
	 * 文字列リストを取得する
	 * @return 文字列リスト
	 */
	public ArrayList<String> getList() {
		// If nothing is stored yet, the default is the serialized empty list, so getList returns
		// an empty list rather than null.
		String persistedString = getPersistedString(BizPreferenceAccessor.convertStringArrayListToString(new ArrayList<String>())) ;
		ArrayList<String> stringList = BizPreferenceAccessor.convertStringToStringArrayList(persistedString) ;

		// setList copies the entries into mExtensionList and writes them back, so every read also
		// persists the same value again.
		setList(stringList) ;
		
		return stringList ;
	}
	
	/**
	 * 文字列リストを設定する
	 * @param stringList 文字列リスト
	 */
	public void setList(ArrayList<String> stringList) {
		mExtensionList.clear() ;
		// Elements are copied one by one, so later changes to the caller's list do not alter the
		// committed list.
		for (int loop = 0 ;stringList.size() > loop ; loop++) {
			mExtensionList.add(stringList.get(loop)) ;
		}
		setAdapterStringList(mExtensionList) ;
		persistString(BizPreferenceAccessor.convertStringArrayListToString(mExtensionList)) ;
	}
	
	/**
	 * アダプタに文字列リストを設定する
	 * @param stringList 文字列リスト
	 */
	public void setAdapterStringList(ArrayList<String> stringList) {
		if (null != mStringListAdapter) {
			mStringListAdapter.setStringList(stringList);
			checkStringList() ;
		}
	}
	
	/**
	 * リスト関係のボタンの状態更新
	 */
	public void checkStringList(){
		if (null != mStringListAdapter) {
			boolean addButtonFlg = false ;
			boolean deleteButtonFlg = false ;
			// Add is allowed only while the count is below the limit; for example, with a limit of
			// 5 and 5 entries it stays disabled.
			if(mMaxListSize > mStringListAdapter.getCount()){
				addButtonFlg = true ;
			}
			
			for(int viewLoop = 0 ;mStringListAdapter.getCount() > viewLoop ; viewLoop++){
				if(mStringListAdapter.getFlg(viewLoop)){
					deleteButtonFlg = true ;
				}
			}
			if (null != mAddButton) {
				mAddButton.setEnabled(addButtonFlg);
			}
			// 追加できる件数なら、入力中の文字列の判定(不正・重複は追加不可)に従う
			if (addButtonFlg && null != mTextWatcher && null != mAddTextView) {
				// The watcher reads the text from mAddTextView itself, so the dummy positions
				// passed here have no effect; it can disable add again for invalid or duplicate
				// input.
				mTextWatcher.onTextChanged(mAddTextView.getText(), 0, 0, 0) ;
			}
			if (null != mDeleteButton) {
				mDeleteButton.setEnabled(deleteButtonFlg);
			}
			mStringListAdapter.notifyDataSetChanged() ;
		}
	}

	/**
	 * 拡張子を追加するテキストフィルタ
	 */
	public class AddExtensionWatcher implements TextWatcher{
		
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(TAG, "LoginTextWatcher:onTextChanged");
			String newname = mAddTextView.getText().toString().trim() ;
			// The rules are checked in order. Empty input clears the alert. A name that fails
			// FileUtil.checkRegexExtensionName, or is already in the list, shows an alert. Only a
			// valid new name enables add; every other path falls through to disable it.
			if(0 < newname.length()){
				if(!FileUtil.checkRegexExtensionName(newname)) {
					mEditAlertText.setText(mActivity.getString(R.string.format_error_regex_extension)) ;
				} else if(mStringListAdapter.getStringList().contains(newname)) {
					mEditAlertText.setText(mActivity.getString(R.string.format_error_exist_extension)) ;
				} else {
					mEditAlertText.setText("") ;
					mAddButton.setEnabled(true) ;
					return ;
				}
			} else {
				mEditAlertText.setText("") ;
			}
			mAddButton.setEnabled(false) ;
		}
	};
}
