/*
 * Builds one row per PlayMediaInfo in a playlist, showing the decoded file name and a status line.
 * The row at the current index gets a forward icon and a scrolling MarqueeView title. Callers
 * supply the list with setPlayList, pick the highlighted row with setCurrentIndex and switch
 * highlighting on or off with setNonSlideShow, and getView reads these fields on every call. Each
 * call builds a fresh row after stopping any marquee in the recycled one.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

public class MusicListViewAdapter extends BaseAdapter {
	private static final String TAG = "MusicListViewAdapter";
	private Context mContext=null;
	private ArrayList<PlayMediaInfo> mPlayList;
	/**
	 * Position of the highlighted row, compared with the position in getView, so a value outside
	 * 0..count-1 highlights no row.
	 */
	private int mCurrentIndex;
	/**
	 * Passed to MarqueeView.setTextMoveSpeed for the highlighted title.
	 */
	final static int SLIDESPEED = 5;
	/**
	 * When false no row is highlighted, whatever mCurrentIndex holds; set through setNonSlideShow.
	 */
	private boolean mProcessing = true;
	/**
	 * True while some item still has mGet false; recomputed by setPlayList and used to hold the
	 * marquee back.
	 */
	private boolean mIsLoading = false;

	public MusicListViewAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * Zero until setPlayList has been called, so the list shows no rows and getView is not
	 * reached.
	 */
	public int getCount() {
		int count = 0;
		if(mPlayList != null){
			count = mPlayList.size();
		}
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the last path segment is shown, decoded by FileUtil.decodePath as UTF-8.
		String path = mPlayList.get(position).mPath;
		File f = new File(path);
		String filename = FileUtil.decodePath(f.getName(), "UTF-8");
		int mThumbSize;
		int mTextSize;
		int mTextHeigt;
		// Large windows read separate dimension resources; these three values drive every size
		// below.
		if(WebAccess.WINDOW_LARGE){
			mThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size_for_large); 
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size_for_large);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height_for_large);
		}
		else{
			mThumbSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size); 
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height);
		}

		// convertView is not reused as the returned row; it is only checked for a running marquee
		// to stop.
		LinearLayout layout = (LinearLayout)convertView;
		
		// アイコン部作成
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbSize, mThumbSize));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setPadding(0, 0, 0, 0);
		imageView.setTag("image");
		
		// ファイルサイズ情報作成
		TextView infoTextView = new TextView(mContext);
		infoTextView.setTag("size");
		// The status line takes a third of the text height, e.g. 90 px gives 30 px.
		infoTextView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, mTextHeigt/3));
		infoTextView.setPadding(20, 0, 0, 0);
		// Integer math divides before multiplying, so a text size of 30 gives 20 and 31 also gives
		// 20.
		infoTextView.setTextSize(mTextSize/3*2);
		infoTextView.setSingleLine();
		
		if(layout != null){
			// Stops the scrolling title of the recycled row before that row is dropped.
			MarqueeView mv = (MarqueeView)layout.findViewWithTag("titleM");
			if(mv != null){
				mv.stopTextSlide();
			}
		}
		
		// 全体へAdd
		LinearLayout iconLayout = new LinearLayout(mContext);
		iconLayout.setGravity(Gravity.CENTER_VERTICAL); 
		iconLayout.addView(imageView);

		LinearLayout frameLayout = new LinearLayout(mContext);
		// The frame height adds the status text size to the full text height, e.g. 30 and 90 give
		// 20 + 90 = 110.
		frameLayout.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, mTextSize/3*2 + mTextHeigt));
		frameLayout.setOrientation(LinearLayout.VERTICAL);
		frameLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		frameLayout.addView(infoTextView);
		
		// ファイル名作成
		if(position == mCurrentIndex && mProcessing){
		
			// The highlighted row's title scrolls in a MarqueeView tagged "titleM", at half the
			// text height.
			MarqueeView titleSlttedTextView = new MarqueeView(mContext);
			titleSlttedTextView.setText(filename);
			titleSlttedTextView.setTextSize(mTextSize);
			titleSlttedTextView.setTag("titleM");
			titleSlttedTextView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, mTextHeigt/2));
	        titleSlttedTextView.setTextMoveSpeed(SLIDESPEED);
	        // Scrolling waits until setPlayList has found every item's info loaded.
	        if ( mIsLoading == false){
	        	titleSlttedTextView.startMarquee();
	        }
			frameLayout.addView(titleSlttedTextView);
			
		}else{
			
			// Other rows get a single-line title cut with an ellipsis at the end, tagged "titleT".
			TextView titleTextView = new TextView(mContext);
			titleTextView.setText(filename);
			titleTextView.setTextSize(mTextSize);
			titleTextView.setTag("titleT");
			titleTextView.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, mTextHeigt/2));
			titleTextView.setSingleLine();
			titleTextView.setHorizontallyScrolling(true);
			titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			titleTextView.setGravity(Gravity.CENTER_VERTICAL);
			frameLayout.addView(titleTextView);

		}

		iconLayout.addView(frameLayout);

		// アイコン情報の作成
		imageView = (ImageView)iconLayout.findViewWithTag("image");
		// This repeats the test above, so the tag looked up here always names the view that was
		// added: titleM when highlighted, titleT otherwise.
		if(position == mCurrentIndex && mProcessing){
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.ic_menu_forward);
			MarqueeView titleTextView = (MarqueeView)iconLayout.findViewWithTag("titleM");
			titleTextView.setPadding(0, 0, 0, 0);
			titleTextView.setText(filename);
		}
		else{
			// GONE rather than INVISIBLE lets unhighlighted titles take the icon's space, with 20
			// px padding instead.
			imageView.setVisibility(View.GONE);
			TextView titleTextView = (TextView)iconLayout.findViewWithTag("titleT");
			titleTextView.setPadding(20, 0, 0, 0);
			titleTextView.setText(filename);
		}

		// ファイルサイズの情報設定
		infoTextView = (TextView)iconLayout.findViewWithTag("size");
		// Info not fetched yet shows the loading text, and info fetched without a shared URL shows
		// the playlist error. With a URL, the play error, network error and connecting states each
		// pick a string, and PLAYINFO_STATE_PLAY hides the line.
		if(mPlayList.get(position).mGet == true){
			if(mPlayList.get(position).mSharedUrl != null){
				if (mPlayList.get(position).mPlay == PlayMediaInfo.PLAYINFO_STATE_PLAY_ERROR){
					infoTextView.setVisibility(View.VISIBLE);
					infoTextView.setText(mContext.getString(R.string.music_play_error));
				}else if (mPlayList.get(position).mPlay == PlayMediaInfo.PLAYINFO_STATE_NET_ERROR){
					infoTextView.setVisibility(View.VISIBLE);
					infoTextView.setText(mContext.getString(R.string.network_error));
				}else if (mPlayList.get(position).mPlay == PlayMediaInfo.PLAYINFO_STATE_NET_CONNECT){
					infoTextView.setVisibility(View.VISIBLE);
					infoTextView.setText(mContext.getString(R.string.network_connect));
				}
				else{
					infoTextView.setVisibility(View.GONE);
				}
			}
			else{
				infoTextView.setVisibility(View.VISIBLE);
				infoTextView.setText(mContext.getString(R.string.get_playlist_error));
			}
		}
		else{
			// getting media info
			infoTextView.setVisibility(View.VISIBLE);
			infoTextView.setText(mContext.getString(R.string.get_playlist));
		}

		return iconLayout;
	}
	
	public void setCurrentIndex(int index){
		mCurrentIndex = index;
	}

	public void setNonSlideShow(boolean processing){
		mProcessing = processing;
	}

	public void setPlayList(ArrayList<PlayMediaInfo> list) {
		// Keeps the caller's list object itself, so later changes to it show on the next getView.
		mPlayList = list;
		mIsLoading = false;
		// Stops at the first item whose info is still missing; e.g. mGet values true, false, true
		// set mIsLoading at index 1.
		for(int i = 0; i < mPlayList.size(); i++){
			if(mPlayList.get(i).mGet == false){
				mIsLoading = true;
				break;
			}
			}
	}
}
