/*
 * Supplies list rows for NAS shares, one per Nas in the list given by setNasShareList. init must
 * run before the first getView, since it creates the inflater and loads the icon array, and
 * setListener must supply the listener, which getView asks for the view state. Each row shows an
 * icon, the NAS or DNS name with the share folder name, and a delete button. That button is
 * visible only outside the NORMAL state and reports its row position back to the listener.
 */
package jp.co.belviren.WebAccess.nas;

import android.app.Activity;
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

import java.io.File;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Nas リストアダプター
 * 
 * 
 */
public class NasShareListViewAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	private static String TAG = "NasShareListViewAdapter";

	/**
	 * Implemented by the owner of the list: it performs deletions and says whether rows are in
	 * normal or edit mode.
	 */
	public interface NasShareListViewListener{
		public void onClickNasShareDelete(int position);
		public NasViewController.NasViewState getViewState();
	}

	private TypedArray mNasIconList;
	private ArrayList<Nas> mNasShareList;
	private Activity mActivity;
	private LayoutInflater mLayoutInflater;
	private NasShareListViewListener mListener;
	
	/**
	 * Only stores the activity; init() is still required before any row is drawn.
	 */
	public NasShareListViewAdapter(Activity act) {
		Log.d(TAG, "NasShareListViewAdapter");
		mActivity = act;
	}
	
	public void init(){
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		mNasIconList = mActivity.getResources().obtainTypedArray(R.array.nas_icon_list);
	}
	
	public void setListener(NasShareListViewListener listener){
		mListener=listener;
	}
	public void setNasShareList(ArrayList<Nas> nas) {
		mNasShareList = nas;
	}

	@Override
	public int getCount() {
		int count=0;
		// With no list set, the adapter reports zero rows, so getView is never asked for a
		// position.
		if (mNasShareList == null) {
			count=0;
		} else {
			count = mNasShareList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are identified by position only; callers cannot fetch the Nas object through the
		// adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {
		View mLayout;

		// Recycled rows are reused as they are, so every row field, the delete visibility
		// included, is set again below.
		if (convertView == null) {
			if(WebAccess.WINDOW_LARGE){
				mLayout = mLayoutInflater.inflate(R.layout.nas_list_for_large, null);
			}else{
				mLayout = mLayoutInflater.inflate(R.layout.nas_list,  null);
			}
		} else {
			mLayout = convertView;
		}

		Nas nas = mNasShareList.get(position);
		
		// アイコンImageView
		ImageView mImageView = (ImageView) mLayout.findViewWithTag("image");
		int icon = nas.getIcon();
		// The Nas icon value is used as an index into nas_icon_list, so it must lie within that
		// array.
		Drawable draw = mNasIconList.getDrawable(icon);
		mImageView.setImageDrawable(draw);

		// 説明文TextView
		TextView mTextView = (TextView) mLayout.findViewWithTag("text");
		if (nas != null) {
			String nasInfoText =getNasInfoText(nas);
			mTextView.setText(nasInfoText);
		} else {
			Log.w(TAG, "Nas Data Not Found. position = "+position);
			mTextView.setText("Nas Data Not Found...");
		}

		// 削除ボタンImageView
		ImageView mDeleteButton = (ImageView) mLayout.findViewWithTag("delete");

		// The state is read each time a row is drawn, so switching modes shows after the list
		// redraws.
		NasViewController.NasViewState state = mListener.getViewState();
		if(state == NasViewController.NasViewState.NORMAL){
			Log.e(TAG, "ViewState = NORMAL");
			mDeleteButton.setVisibility(View.INVISIBLE);
		}else{
			Log.e(TAG, "ViewState = EDIT");
			mDeleteButton.setVisibility(View.VISIBLE);
		}
		
		// 削除ボタン リスナー
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position captured when the row was drawn is reported, so the list must be
				// redrawn after a deletion shifts positions.
				mListener.onClickNasShareDelete(position);
			}
		});

		return mLayout;
	}

	private String getNasInfoText(Nas nas) {
		String text = "";
		String fullpath =FileUtil.decodePath(nas.getNasShareFullPath(),"UTF-8");

		// A NAS name that is the empty string falls back to the DNS name for the first line.
		if ("".equals(nas.getNasName())) {
			text += nas.getDnsName() + "\n";
		} else {
			text += nas.getNasName() + "\n";
		}
		// Only the last path element is shown. For example, a decoded path ending in /share1 gives
		// the second line " share1".
		File f = new File(fullpath);
		text += " " + f.getName();

		return text;
	}



	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}
	

}
