/*
 * Adapter that shows a list of Nas entries and pairs each one with a selection flag and a status,
 * held in the inner NasInfomation records. setNasList, addNas, changeNas and removeNas change the
 * backing list, and changeFlg toggles a row's selection. None of these calls notifyDataSetChanged,
 * so the caller must. getView shows each row's icon from the nas_icon_list resource array, its two
 * name lines, and a gray background for selected rows. The context passed in must be an Activity.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccessBiz.R;

public class BizNasListAdapter extends BaseAdapter {

	private static String TAG = "BizNasListAdapter";

	private Activity mActivity;

	private LayoutInflater mLayoutInflater;

	private TypedArray mNasIconList;

	private ArrayList<NasInfomation> mNasInfomationList = new ArrayList<NasInfomation>();

	/**
	 * mFlg marks a selected row; every entry is created here with status 0 and nothing in this
	 * class changes it.
	 */
	private class NasInfomation {
		public Nas mNas;
		public boolean mFlg;
		public int mStatus;

		public NasInfomation(Nas nas, boolean flg, int status) {
			this.mNas = nas;
			this.mFlg = flg;
			this.mStatus = status;
		}
	}

	public BizNasListAdapter(Context context, AttributeSet attrs) {
		Log.d(TAG, "BizNasListAdapter");

		// The cast throws ClassCastException if the context is not an Activity.
		mActivity = (Activity) context;
		mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The icon TypedArray is obtained once and held for the adapter's lifetime.
		mNasIconList = mActivity.getResources().obtainTypedArray(
				R.array.nas_icon_list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView {position:"+ Integer.toString(position) + "}");

		View layout;

		// Reuses a recycled row view when the list supplies one, and inflates nas_list only
		// otherwise.
		if (convertView == null) {
			layout = mLayoutInflater.inflate(R.layout.nas_list, null);
		} else {
			layout = convertView;
		}

		// NASデータの取得
		Nas nas = mNasInfomationList.get(position).mNas;

		// NASアイコンの設定
		ImageView imageView = (ImageView) layout.findViewWithTag("image");
		// The Nas icon value is used as an index into the nas_icon_list resource array.
		int icon = nas.getIcon();
		Drawable draw = mNasIconList.getDrawable(icon);
		imageView.setImageDrawable(draw);

		// NAS名称の設定
		TextView textView = (TextView) layout.findViewWithTag("text");
		if (nas != null) {
			// Example: name "Office" and NAS name "nas01" show as "Office\n  nas01", with two
			// spaces before the second line.
			textView.setText(nas.getName() + "\n  " + nas.getNasName());
		} else {
			Log.w(TAG, "Nas Data Not Found. position = " + position);
			textView.setText("Nas Data Not Found...");
		}
		// 削除用アイコンの非表示にする
		ImageView deleteImage = (ImageView) layout.findViewWithTag("delete");
		// GONE removes the delete icon from this row's layout entirely.
		deleteImage.setVisibility(View.GONE);

		// 選択されている場合は背景色をグレーにする

		if (mNasInfomationList.get(position).mFlg) {
			layout.setBackgroundColor(Color.GRAY);
		} else {
			layout.setBackgroundColor(Color.TRANSPARENT);
		}
		// 作成したレイアウトを返却
		return layout;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns no item; getNas(position) gives the entry for a row.
		return null;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mNasInfomationList == null){
			count = 0;
		} else{
			count = mNasInfomationList.size();
		}
		return count;
	}

	/**
	 * Rebuilds the backing list from the given list, with every row unselected and status 0.
	 */
	public void setNasList(ArrayList<Nas> nasList) {
		mNasInfomationList.clear();
		for (int loop1 = 0; nasList.size() > loop1; loop1++) {
			mNasInfomationList.add(new NasInfomation(nasList.get(loop1), false,
					0));
		}
	}

	public ArrayList<Nas> getNasList() {
		// Builds a new list each call that holds the same Nas references.
		ArrayList<Nas> nasList = new ArrayList<Nas>();
		for (int loop1 = 0; mNasInfomationList.size() > loop1; loop1++) {
			nasList.add(mNasInfomationList.get(loop1).mNas);
		}

		return nasList;
	}

	public void addNas(Nas nas) {
		mNasInfomationList.add(new NasInfomation(nas, false,
				0));
	}

	/**
	 * Replaces only the Nas object and keeps the row's selection and status; a position outside
	 * the list throws IndexOutOfBoundsException.
	 */
	public void changeNas(Nas nas, int position) {
		mNasInfomationList.get(position).mNas = nas;
	}

	public void removeNas(Nas nas) {
		for (int loop1 = 0; mNasInfomationList.size() > loop1; loop1++) {
			// Matches entries with equals, not by reference.
			if (mNasInfomationList.get(loop1).mNas.equals(nas)) {
				mNasInfomationList.remove(loop1);
			}
		}
	}

	/**
	 * Returns true after flipping the row's flag, or false without change when position is at or
	 * past the end.
	 */
	public boolean changeFlg(int position) {
		boolean flg = false;
		if (mNasInfomationList.size() > position) {
			if (mNasInfomationList.get(position).mFlg == true) {
				mNasInfomationList.get(position).mFlg = false;
			} else {
				mNasInfomationList.get(position).mFlg = true;
			}
			flg = true;
		}
		return flg;
	}

	/**
	 * The getters below return null, false or 0 for a position at or past the end.
	 */
	public Nas getNas(int position) {
		Nas nas = null;
		if (mNasInfomationList.size() > position) {
			nas = mNasInfomationList.get(position).mNas;
		}
		return nas;
	}

	public boolean getFlg(int position) {
		boolean flg = false;
		if (mNasInfomationList.size() > position) {
			flg = mNasInfomationList.get(position).mFlg;
		}
		return flg;
	}

	public int getStatus(int position) {
		int status = 0;
		if (mNasInfomationList.size() > position) {
			status = mNasInfomationList.get(position).mStatus;
		}
		return status;
	}
}
