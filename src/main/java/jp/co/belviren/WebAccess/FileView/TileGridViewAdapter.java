/*
 * Supplies square photo tiles to a grid. getView builds a LinearLayout holding one ImageView
 * tagged "image", or reuses one, then paints its background by position. It then asks the
 * inherited mMediaDataManager for that position's tile data and hands the data to setImage. The
 * tile size comes from a dimension resource, chosen once in the constructor by
 * WebAccess.WINDOW_LARGE.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

/**
 * タイル表示（写真の一覧）のGridViewに表示するアダプタクラス
 * 　画像は"L"サイズのサムネイルをMediaDataManager.getTileDataで取得します。
 */
public class TileGridViewAdapter extends WebAccessViewAdapter {
	static final String TAG = "TileGridViewAdapter";

	/**
	 * Side length in pixels for both the tile and its image. Both layout params use it, so tiles
	 * stay square.
	 */
	private int mTileSize;

	public TileGridViewAdapter(Context context) {
		super(context);
		if(WebAccess.WINDOW_LARGE){
			mTileSize = mContext.getResources().getDimensionPixelSize(R.dimen.tile_item_size_for_large);
		}else{
			mTileSize = mContext.getResources().getDimensionPixelSize(R.dimen.tile_item_size);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout mainLayout;
		// Views that fail checkReuseableView are rebuilt. The "image" tag is how the ImageView
		// inside a reused layout is found again before setImage.
		if (!checkReuseableView(convertView)) {
			ImageView imageView = new ImageView(mContext);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(mTileSize, mTileSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setTag("image");
			mainLayout = new LinearLayout(mContext);
			mainLayout.setLayoutParams(new AbsListView.LayoutParams(mTileSize, mTileSize));
			mainLayout.setTag(Boolean.FALSE);
			mainLayout.addView(imageView);
		}else{
			mainLayout = (LinearLayout)convertView;
		}

		MediaData data = null;
		try{
			// The layout returned by setBackgroundColor replaces mainLayout, so setImage fills
			// whatever view that call returns.
			mainLayout = (LinearLayout)setBackgroundColor(mainLayout, position);
			// ViewFlipper measures its hidden children too: tiles are fetched only while the grid shows.
			if (!parent.isShown()) return mainLayout;
			data = mMediaDataManager.getTileData(position, mDownLoadCallback);
		}catch(Exception e){
			return mainLayout;
		}
		setImage((ImageView) mainLayout.findViewWithTag("image"), data);
		return mainLayout;
	}
}
