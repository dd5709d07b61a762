/*
 * Feeds a list view with one row per Nas in the list given by setNasList. Each row shows the icon
 * picked from nas_icon_list by the NAS's icon index, a label built by BizMenuAccessController and
 * a delete button. init must run before the first row is drawn, because it creates the inflater
 * and icon array that getView uses. setListener must also be called first, since every row asks
 * the listener for the view state and sends delete taps to it, and the delete button is hidden in
 * NORMAL state and shown otherwise.
 */
package jp.co.belviren.WebAccess.nas;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccessBiz.R;

public class NasListViewAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private Activity mActivity;
	/** ログ用Tag */
	private static String TAG = "NasListViewAdapter";

	private ArrayList<Nas> mNasList;

	private LayoutInflater mLayoutInflater;

	/** Nasアイコン配列 */
	private TypedArray mNasIconList;

	private NasListViewListener mListener;

	/**
	 *
	 * コンストラクタ
	 */
	public NasListViewAdapter(Activity act) {
		Log.d(TAG, "NasListViewAdapter");
		mActivity = act;
	}

	public void init() {
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mNasIconList = mActivity.getResources().obtainTypedArray(R.array.nas_icon_list);
	}

	/**
	 * Setter
	 *
	 * @param listener
	 */
	public void setListener(NasListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Setter
	 *
	 * @param nas
	 */
	public void setNasList(ArrayList<Nas> nas) {
		mNasList = nas;
	}

	@Override
	public int getCount() {
		// A list that has not been set counts as empty, so no rows are requested.
		return mNasList == null ? 0 : mNasList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View mLayout = null;
		if (convertView == null) {
			// A new row comes from the large-window layout when WebAccess.WINDOW_LARGE is set, and
			// from the regular one otherwise. A recycled row is used as it is, so both layouts
			// must contain children tagged image, text and delete.
			if (WebAccess.WINDOW_LARGE) {
		        mLayout = mLayoutInflater.inflate(R.layout.nas_list_for_large, null);
			} else {
		        mLayout = mLayoutInflater.inflate(R.layout.nas_list, null);
			}
		} else {
			mLayout = convertView;
		}

		Nas nas = mNasList.get(position);

		// ImageView
		ImageView mImageView = (ImageView) mLayout.findViewWithTag("image");
		int icon = nas.getIcon();
		// The stored icon number indexes the same array the icon picker dialog uses; for example,
		// icon 2 draws the third entry.
		Drawable draw = mNasIconList.getDrawable(icon);
		mImageView.setImageDrawable(draw);

		// TextView
		TextView mTextView = (TextView) mLayout.findViewWithTag("text");
		if (nas != null) {
			
			//登録済みNASかどうかの判定
			if(nas.getNasName() == ""){
				mTextView.setText(nas.getName() + "\n  " +nas.getDnsName());
			}else{
				mTextView.setText(nas.getName() + "\n  " + nas.getNasName());
			}

			//表示するNAS名を取得する
			String text =
				BizMenuAccessController.getInstance().nasListViewAdapterNASNameController(
						nas.getName(),nas.getNasName());
	        mTextView.setText(text);
		} else {
			Log.w(TAG, "Nas Data Not Found. position = " + position);
        	mTextView.setText("Nas Data Not Found...");
		}


		// ImageButton
		ImageView mDeleteButton = (ImageView) mLayout.findViewWithTag("delete");
		NasViewController.NasViewState state = mListener.getViewState();
		//通常状態では削除ボタンを隠し、編集状態では表示する
		if (state == NasViewController.NasViewState.NORMAL) {
			Log.e(TAG, "ViewState = NORMAL");
			mDeleteButton.setVisibility(View.INVISIBLE);
		} else {
			Log.e(TAG, "ViewState = EDIT");
			mDeleteButton.setVisibility(View.VISIBLE);
		}

		//削除ボタンに関するイベント
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClickDelete(position);
			}
		});

		return mLayout;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Implemented by the owner of the list, which decides whether rows are in edit mode and
	 * handles deletion by position.
	 */
	public interface NasListViewListener {
		/** 削除ボタンがタップされたタイミングで呼び出される */
		void onClickDelete(int position);

		NasViewController.NasViewState getViewState();
	}
}
