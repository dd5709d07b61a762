/*
 * Base list adapter shared by the file views: the item count comes from a MediaDataManager, and it
 * reports scrolling so that fetching pauses during movement and the visible range is known.
 * setMediaDataManager must be called before the list asks for a count or sends scroll events,
 * since both go straight to that field. Subclasses supply getView and build rows with
 * setBackgroundColor, checkReuseableView and setImage, which share the view tag as a checked flag.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import jp.co.belviren.WebAccess.DownLoader.DownLoadCallback;
import jp.co.belviren.WebAccessBiz.R;

/**
 * 	WebAccessにおけるファイル表示に共通の基本処理をまとめたアダプタクラス
 *
 */
public class WebAccessViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	static final String TAG = "WebAccessViewAdapter";

	protected Context mContext;
	protected DownLoadCallback mDownLoadCallback;

	protected MediaDataManager mMediaDataManager;

	public WebAccessViewAdapter(Context context) {
		mContext = context;
	}

	@Override
	public Object getItem(int position){
		// No item objects are exposed; rows read their data through mMediaDataManager instead.
		return null;
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public int getCount() {
		return mMediaDataManager.getCount();
	}

	public void setMediaDataManager(MediaDataManager mediaDataManager) {
		mMediaDataManager = mediaDataManager;
	}

	public void setDownLoadCallback(DownLoadCallback downLoad) {
		mDownLoadCallback = downLoad;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns null here; subclasses such as ThumbListViewAdapter build the real rows.
		return null;
	}

	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 表示されていない場合は無視する
		if (view.getVisibility() == View.VISIBLE) {
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			setVisiblePosision();
		}
	}

	/**
	 * Sends the last range recorded by onScroll; both values are 0 until a visible scroll event
	 * arrives.
	 */
	public void setVisiblePosision(){
		mMediaDataManager.setVisiblePosision(mFirstVisibleItem, mVisibleItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// When scrolling stops, fetching resumes and every row is rebound, so each row asks the
		// manager for its thumbnail again.
		case SCROLL_STATE_IDLE:
			// ファイル取得の再開
			mMediaDataManager.setEnable(true);
			notifyDataSetChanged();
			break;
		// Touch scrolling and flinging both pause fetching.
		default:
			// ファイルの取得中断
			mMediaDataManager.setEnable(false);
		}
	}

	protected ImageView setImage(ImageView image, MediaData data) {
		if(data != null) {
			// Directories get the folder icon whatever their mediaType.
			if(data.file.isDirectory() == true) {
				image.setImageResource(R.drawable.folder);
			}else{
				switch(data.mediaType) {
				case IMAGE:
					// Images show the loaded thumbnail, or the generic icon until it arrives.
					if(data.thumbnail != null) {
						image.setImageDrawable(data.thumbnail);
					} else {
						image.setImageResource(R.drawable.generic);
					}
					break;
				case BITTORRENT:
					image.setImageResource(R.drawable.bittorrent);
					break;
				case AUDIO_PLAY:
				case AUDIO:
					image.setImageResource(R.drawable.audio);
					break;
				case HTML:
					image.setImageResource(R.drawable.html);
					break;
				case TEXT:
					image.setImageResource(R.drawable.text_plain);
					break;
				case RTF:
					image.setImageResource(R.drawable.rtf);
					break;
				case MOVIE:
				case MOVIE_PLAY:
					image.setImageResource(R.drawable.movie);
					break;
				case DOCUMENT:
					image.setImageResource(R.drawable.document);
					break;
				case SPREADSHEET:
					image.setImageResource(R.drawable.spreadsheet);
					break;
				case PRESENTATION:
					image.setImageResource(R.drawable.presentation);
					break;
				case ARCHIVE:
					image.setImageResource(R.drawable.archive);
					break;
				default:
					image.setImageResource(R.drawable.generic);
				}
			}
		} else {
			image.setImageResource(R.drawable.generic);
		}

		return image;
	}

	/**
	 * Returns true only for a non-null view whose tag is Boolean false; it expects the Boolean tag
	 * set by setBackgroundColor, and checked rows are rebuilt from scratch.
	 */
	protected boolean checkReuseableView(View convertView) {
		if(convertView != null) {
			Boolean flag = (Boolean) convertView.getTag();
			// チェックされたビューは再利用しない
			if(flag.equals(new Boolean(true)) == false){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the same view so callers can chain; the tag written here is the flag read by
	 * checkReuseableView.
	 */
	protected View setBackgroundColor(View view, int position) {
		if(mMediaDataManager.getCheck(position) == true) {
			view.setBackgroundColor(Color.CYAN);
			view.setTag(new Boolean(true));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setTag(new Boolean(false));
		}
		return view;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
