/*
 * Shows each service Request as a row with its name, a line of state and size, and an error line
 * that only failed requests show. Rows are built once and reused through convertView. Child views
 * are found by tag, so every call resets them from the Request. Download rows are titled by the
 * remote file name and other rows by the original name. setList supplies the list, and
 * deleteListItem removes an entry from it.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.WebAccessService.Request;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

public class ServiceListViewAdapter extends BaseAdapter {
	private static final String TAG = "ServiceListViewAdapter";
	private Context mContext;
	private ArrayList<Request> mRequestList;
	/**
	 * Recomputed on every getView call from the window size before any view is sized.
	 */
	int mTextSize;
	int mTextHeigt;

	public ServiceListViewAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Zero until setList supplies a list.
	 */
	public int getCount() {
		int count = 0;
		if (mRequestList != null) {
			count = mRequestList.size();
		}
		Log.d(TAG, "getCount count = " + count);
		return count;
	}

	public Object getItem(int position) {
		Log.d(TAG, "getItem");
		return null;
	}

	public long getItemId(int position) {
		Log.d(TAG, "getItemId");
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		Request req = mRequestList.get(position);

		// 大画面かどうかで数値取得を切り分ける
		if (WebAccess.WINDOW_LARGE) {
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size_for_large);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.updownload_list_text_height_for_large);
		} else {
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.updownload_list_text_height);
		}

		// A new row is built only when nothing is recycled. The text height is split among the
		// rows, e.g. 120 px gives 40 for the title and 30 each for status and error.
		if (convertView == null) {
			// ファイル名の情報作成
			TextView titleTextView = new TextView(mContext);
			titleTextView.setTag("title");
			titleTextView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mTextHeigt / 3));
			titleTextView.setPadding(20, 0, 0, 0);
			titleTextView.setTextSize(mTextSize);
			titleTextView.setSingleLine();
			// Long names keep their start and end and lose the middle.
			titleTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			
			// ステータス情報作成
			TextView statusTextView = new TextView(mContext);
			statusTextView.setTag("size");
			statusTextView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mTextHeigt / 4));
			statusTextView.setPadding(20, 0, 0, 0);
			statusTextView.setTextSize(mTextSize / 3 * 2);
			statusTextView.setSingleLine();

			// エラー情報作成
			TextView errorTextView = new TextView(mContext);
			errorTextView.setTag("error");
			errorTextView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mTextHeigt / 4));
			errorTextView.setPadding(20, 0, 0, 0);
			errorTextView.setTextSize(mTextSize / 3 * 2);
			errorTextView.setSingleLine();
			
			// 全体へAdd
			LinearLayout textLayout = new LinearLayout(mContext);
			textLayout.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, mTextHeigt));
			textLayout.setOrientation(LinearLayout.VERTICAL);
			textLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
			textLayout.addView(titleTextView);
			textLayout.addView(statusTextView);
			textLayout.addView(errorTextView);
			ret = textLayout;	
		} else {
			ret = convertView;
		}

		// ファイル名の情報作成
		TextView titleTextView = (TextView)ret.findViewWithTag("title");
		// ステータス情報作成
		TextView statusTextView = (TextView)ret.findViewWithTag("size");
		// エラー情報作成
		TextView errorTextView = (TextView)ret.findViewWithTag("error");
		// Reset first, since a recycled row may still show an earlier error; only STATE_ERROR
		// turns it back on.
		errorTextView.setVisibility(View.GONE);

		// 情報の作成
		String strSize = FileUtil.getFileSizeString(req.mSize);
		String strState = null;
		// A state with no case leaves strState null, and String.format then prints "null" in its
		// place.
		switch (req.mState) {
		case WebAccessService.STATE_DOING:
			strState = mContext.getString(R.string.doing);
			break;
		case WebAccessService.STATE_WAITING:
			strState = mContext.getString(R.string.waiting);
			break;
		case WebAccessService.STATE_GONE:
			strState = mContext.getString(R.string.gone);
			break;
		case WebAccessService.STATE_ERROR:
			strState = mContext.getString(R.string.error);
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(req.mMessage);
			break;
		case WebAccessService.STATE_CANCEL:
			strState = mContext.getString(R.string.cancel);
			break;
		case WebAccessService.STATE_CANCELING:
			strState = mContext.getString(R.string.canceling);
			break;
		}

		// 1: ダウンロード
		if (req.mServiceType == WebAccessService.SERVICE_DOWNLOAD) {		
			titleTextView.setText(FileUtil.getFileName(req.mRemotePath));
			// The download and upload format strings both take the state first, then the size.
			statusTextView.setText(String.format(mContext.getString(R.string.service_download_item), strState, strSize));
		} else {
			titleTextView.setText(req.mOriginalName);
			statusTextView.setText(String.format(mContext.getString(R.string.service_upload_item), strState, strSize));
		}

		return ret;
	}
	
	public void setList(ArrayList<Request> list) {
		Log.d(TAG, "setList");
		mRequestList = list;
	}

	/**
	 * Throws IndexOutOfBoundsException, as ArrayList.get does, for a position outside the list.
	 */
	public Request getListItem(int postion) {
		return mRequestList.get(postion);
	}

	public void deleteListItem(Request request) {
		// indexOf uses equals, so only the first equal entry is removed; an absent request leaves
		// the list unchanged.
		int index = mRequestList.indexOf(request);
		if (index != -1) {
			mRequestList.remove(index);
		}
	}
}
