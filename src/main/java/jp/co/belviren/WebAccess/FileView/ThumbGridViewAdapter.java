/*
 * Builds grid tiles, each a vertical LinearLayout holding a square thumbnail above a file-name
 * label. Item width and thumbnail size come from dimension resources picked by orientation and
 * WebAccess.WINDOW_LARGE; text height and size depend on WINDOW_LARGE alone. The constructor sets
 * all four sizes, while onConfigurationChanged refreshes only width and thumbnail size and then
 * asks the grid to redraw. getView reuses or creates a tile, applies the position's background,
 * and fetches thumbnail data from mMediaDataManager. It then fills the children, which it finds by
 * their "image" and "text" tags.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

public class ThumbGridViewAdapter extends WebAccessViewAdapter {
	static final String TAG = "ThumbGridViewAdapter";
	
	private int mItemWidth;
	private int mTextHeigt;
	private int mThumbnailHeight;
	private int mTextSize;
	
	/**
	 * コンストラクタ
	 * 　タイル表示のListViewに表示するアイテムのサイズを確定します。
	 *　画面解像度が低い場合にはWebAccess.WINDOW_LARGEがfalseになり、
	 * リソースに設定している値をもとにサイズを設定します。ここでサイズが大きすぎると、
	 * スクロールが乱れたり表示されないことが発生します。サイズを変更する場合
	 * は注意が必要です。
	 * @param context アプリケーションコンテキスト
	 */
	public ThumbGridViewAdapter(Context context) {
		super(context);
		
		// Orientation and window size pick one of four resource pairs for item width and thumbnail
		// height.
		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			if(WebAccess.WINDOW_LARGE){
			mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_portrait_for_large);
			mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_portrait_for_large);					
			}else{
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_portrait);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_portrait);										
			}
		}else{
			if(WebAccess.WINDOW_LARGE){
			mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_landscape_for_large);
			mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_landscape_for_large);					
			}else{
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_landscape);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_landscape);										
			}
		}	
		// Text sizes ignore orientation, so onConfigurationChanged does not reload them.
		if(WebAccess.WINDOW_LARGE){
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.grid_text_height_for_large);
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.grid_text_size_for_large);					
		}else{
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.grid_text_height);
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.grid_text_size);										
		}
	}
	

    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	LinearLayout mainLayout;
	
    	// When the inherited check rejects convertView, a new tile is built; otherwise the old one
    	// is refilled.
    	if (!checkReuseableView(convertView)) {
	    	//--------- layout ----------
	        ImageView imageView = new ImageView(mContext);
	        // The thumbnail is a square of mThumbnailHeight on each side, and CENTER_CROP fills it
	        // by cropping the overflow.
	        imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailHeight, mThumbnailHeight));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setPadding(0,0,0,0);
	        // These tags are how findViewWithTag locates the children later, including in reused
	        // tiles.
	        imageView.setTag("image");
	        
	        TextView textView = new TextView(mContext);
	        textView.setTag("text");
	        textView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mTextHeigt));
	        textView.setTextSize(mTextSize);
	        textView.setGravity(Gravity.CENTER_HORIZONTAL);
	        // Long names are cut in the middle, so the start and the extension stay visible.
	        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	        if(WebAccess.WINDOW_LARGE){
	        	textView.setHorizontallyScrolling(true);
	        }
	    	mainLayout = new LinearLayout(mContext);
	    	mainLayout.setOrientation(LinearLayout.VERTICAL);
	    	mainLayout.setGravity(Gravity.CENTER);
	    	mainLayout.addView(imageView);
	    	mainLayout.addView(textView);
    	}else{
    		mainLayout = (LinearLayout)convertView;
    	}
    	
    	MediaData data=null;
        try{

	        // Any exception from the background or data lookup returns the tile without updating
	        // its image or label.
	        mainLayout = (LinearLayout)setBackgroundColor(mainLayout, position);
	    	data = mMediaDataManager.getThumbnailData(position, mDownLoadCallback);
	        
    	}catch(IndexOutOfBoundsException e){
    		return mainLayout;
    	}catch(Exception e){
    		return mainLayout;
    	}
        
    	ImageView imageView = (ImageView) mainLayout.findViewWithTag("image");
        // setImage is called even when data is null.
        setImage(imageView,data);
        
        TextView textView = (TextView)mainLayout.findViewWithTag("text");
        // A null entry clears the label so a reused tile does not keep an old name.
        if(data!=null){
            textView.setText(data.file.getName());        	
        }else{
        	textView.setText(null);
        }
        
        return mainLayout;
    }
    
	/**
	 * Uses the same four resource pairs as the constructor, with the checks nested in the opposite
	 * order.
	 */
	public void onConfigurationChanged(int orientation) {
		if(WebAccess.WINDOW_LARGE){
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_portrait_for_large);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_portrait_for_large);					
			}else{
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_landscape_for_large);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_landscape_for_large);					
			}					
		}else{
			if(orientation == Configuration.ORIENTATION_PORTRAIT){
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_portrait);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_portrait);										
			}else{
				mItemWidth = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_size_landscape);
				mThumbnailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.grid_thumb_size_landscape);										
			}
		}			
			// Makes the grid request its views again after the new sizes are set.
			notifyDataSetChanged();
	}
}
