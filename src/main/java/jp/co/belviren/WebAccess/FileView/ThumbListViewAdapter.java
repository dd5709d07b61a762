/*
 * Builds each row of a file list, with a thumbnail or icon on the left and the file name above a
 * smaller size line on the right. Each new row is assembled in code, and its child views are
 * tagged with the strings "image", "title" and "size" so that a reused row can find them again.
 * The inherited helpers decide whether a row can be reused, highlight checked rows and pick the
 * icon. MediaDataManager supplies the data for each position, and it is handed the download
 * callback. Pixel sizes are chosen once in the constructor, based on WebAccess.WINDOW_LARGE.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

public class ThumbListViewAdapter extends WebAccessViewAdapter {
	static final String TAG = "ThumbListViewAdapter";

	private int mThumbnailSize;
	private int mTextHeigt;
	private int mTextSize;

	public ThumbListViewAdapter(Context context) {
		super(context);
		// The large and normal dimension sets are read once here; mContext is already set by the
		// superclass constructor.
		if (WebAccess.WINDOW_LARGE) {
			mThumbnailSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size_for_large);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height_for_large);
			mTextSize  = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size_for_large);
		} else {
			mThumbnailSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height);
			mTextSize  = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		LinearLayout listView;
		if (!checkReuseableView(convertView)) {
			// サムネイル表示のためのレイアウトを生成
			imageView =  new ImageView(mContext);
			// The width adds 20 to match the 20 px left padding, so the image keeps a square area,
			// e.g. a size of 96 gives a 116 x 96 view with 96 x 96 for the picture.
			imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize+20, mThumbnailSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(20, 0, 0, 0);
			imageView.setTag("image");

			TextView title = new TextView(mContext);
			title.setTag("title");
			// The title takes half of the text block height and the size line takes a third, e.g.
			// 60 gives 30 and 20, leaving slack that the vertical centering in viewText spreads
			// out.
			title.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt/2));
			title.setPadding(20, 0, 0, 0);
			// ファイル名が途中で省略されるようにする
			title.setTextSize(mTextSize);
			title.setSingleLine();
			// Truncating in the middle keeps both the start of the name and its extension visible.
			title.setEllipsize(TextUtils.TruncateAt.MIDDLE);

			TextView size = new TextView(mContext);
			size.setTag("size");
			size.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt/3));
			size.setPadding(20, 0, 0, 0);
			// サイズ表示はファイル名より小さい文字にする
			size.setTextSize(mTextSize/3*2);
			size.setSingleLine();
			size.setEllipsize(TextUtils.TruncateAt.MIDDLE);


			LinearLayout viewText = new LinearLayout(mContext);
			viewText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt));
			viewText.setOrientation(LinearLayout.VERTICAL);
			viewText.setVerticalGravity(Gravity.CENTER_VERTICAL);
			viewText.addView(title);
			viewText.addView(size);

			listView = new LinearLayout(mContext);
			// setBackgroundColor later replaces this tag with a Boolean, and checkReuseableView
			// reads that Boolean when the row is offered back for reuse.
			listView.setTag(Integer.valueOf(position));
			listView.setOrientation(LinearLayout.HORIZONTAL);
			listView.setGravity(Gravity.CENTER);
			listView.addView(imageView);
			listView.addView(viewText);
		} else {
			// 使いまわし
			listView = (LinearLayout)convertView;
		}

		MediaData mediaData;
		try {
			// Checked rows are painted cyan and tagged true, which keeps them from being reused as
			// other positions.
			listView = (LinearLayout) setBackgroundColor(listView, position);
			// The callback is passed so the manager can start a thumbnail download; the result may
			// be null, which clears the texts below.
			mediaData = mMediaDataManager.getThumbnailData(position, mDownLoadCallback);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "IndexOutOfBoundsException : positioni = " + position);
			// On failure the row is returned with whatever image and text it already held.
			return listView;

		} catch (Exception e) {
			Log.e(TAG, "Exception : position = " + position);
			return listView;

		}
		// サムネイル、ファイル名、サイズを設定する。
		ImageView thumb_image = (ImageView) listView.findViewWithTag("image");
		// A null mediaData falls back to the generic icon inside setImage.
		thumb_image = setImage(thumb_image, mediaData);
		TextView text_title = (TextView) listView.findViewWithTag("title");
		TextView text_size = (TextView) listView.findViewWithTag("size");
		// ファイル名とサイズの文字列
		String check_file_name;
		String file_size = "";
		if (mediaData != null) {
			// ファイルかディレクトリかチェック
			if(mediaData!= null && mediaData.file.isDirectory()) {
				// ディレクトリの場合サイズは無視
				text_size.setVisibility(View.GONE);
			} else {
				// This must be set back to VISIBLE because a reused row may have been hidden by an
				// earlier directory entry.
				text_size.setVisibility(View.VISIBLE);
				file_size = FileUtil.getFileSizeString(mediaData.file.getSize());
			}
			check_file_name = mediaData.file.getName();
			text_title.setText(check_file_name);
			text_size.setText(file_size);
		} else {
			// nullのときはクリア
			text_title.setText(null);
			text_size.setText(null);
		}
		return listView;
	}
}
