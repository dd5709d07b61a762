/*
 * Backs the photo viewer's list of images with a three-slot cache of ScalableView, indexed by
 * position modulo three. getView reuses a cached view or creates one and asks MediaDataManager to
 * fetch the image, which arrives later through the download callback. In original-size mode, views
 * not yet marked original are fetched again at full size. Each getView call also prefetches the
 * neighbouring images and the thumbnails six positions away. The media data manager must be set
 * before any count or view is requested.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.belviren.WebAccess.DownLoader.DownLoadCallback;
import jp.co.belviren.WebAccessBiz.R;

/**
 * フォルダ内の画像一覧を取り扱うアダプタクラス
 * 
 */
public class ImageAdapter extends BaseAdapter {
	private static final String TAG = "ImageAdapter";
	/**
	 * Three slots are enough for the current image and its two neighbours; the slot for a position
	 * is position % 3.
	 */
	final int VIEW_SIZE = 3;//画面で使う画像（imageview）のView数
	//OutOfMemoryエラー対策のためスウィッチ導入
	private boolean mOriginalSizeFlg = false;
	private Context mContext;
	private MediaDataManager mMediaDataManager;
	/**
	 * Each cached view's tag holds the position it was made for, so a slot reused by another
	 * position is not returned by mistake.
	 */
	public ScalableView[] mViews = new ScalableView[VIEW_SIZE];
	private DownLoadCallback mDownLoadCallback;
	private TouchActionCallBack mTouchActionCallBack;
	private ImageAdapterListener mImageAdapterListener;

	/**
	 * ImageAdapterのコンストラクタ
	 * 
	 * @param Context
	 *            c アプリケーションコンテキスト
	 */
	public ImageAdapter(Context c) {
		mContext = c;
	}

	/**
	 * 画像データコレクションクラスをImageAdapterに保持させる。
	 * 
	 * @param mediaDataManager
	 *            画像データリスト
	 */
	public void setMediaDataManager(MediaDataManager mediaDataManager) {
		mMediaDataManager = mediaDataManager;
	}

	/**
	 * コールバックを設定する。
	 * 
	 * @param Callback
	 *            downLoadCallback
	 */
	public void setDownLoadCallback(DownLoadCallback downLoadCallback) {
		mDownLoadCallback = downLoadCallback;
	}
	
	/**
	 * TouchActionコールバックを設定する。
	 * 
	 * @param callback
	 *            touchActionCallBack
	 */
	public void setTouchActionCallback(TouchActionCallBack callback) {
		mTouchActionCallBack = callback;
	}

	/**
	 * 画像変更のコールバックを設定する。
	 */
	public void setImageAdapterListener(ImageAdapterListener listener) {
		mImageAdapterListener = listener;
	}

	// サムネイルサイズ
	private int mDisWidth;
	private int mDisHeight;

	/**
	 * サムネイルサイズを設定する
	 * 
	 * @param
	 */
	public void setDisplaySize(int mDisWidth, int mDisHeight) {
		this.mDisWidth = mDisWidth;
		this.mDisHeight = mDisHeight;
	}
	
	/*
	 * フォルダ内の画像数を取得する｡
	 */
	public int getCount() {
		// Counts photos only, so positions are photo indexes; they are mapped to the full list
		// through getPhotoIndexOfAllList.
		return mMediaDataManager.getPhotoCount();
	}

	/*
	 * 使用できないのでとりあえずポジション値を返す｡
	 */
	public Object getItem(int position) {
		return position;
	}

	/*
	 * 使用できないのでとりあえずポジション値を返す｡
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * すべてのViewキャッシュをクリアする
	 * 
	 **/
	public void resetViews()
	{
		for(int i=0;i < mViews.length;i++)
		{
			mViews[i] = null;
		}
	}
	
	/**
	 * 画面回転時などに、すべてのViewのサイズを変更する
	 * 
	 **/
	public void refreshViews()
	{
		for(int i=0;i < mViews.length;i++)
		{
            // Locks the context, the same lock the download threads hold while running callbacks,
            // so a view is not resized during a callback.
            synchronized (mContext)
            {
                if (mViews[i] != null)
                {
                    // ImageViewに表示する画像のサイズを指
                    mViews[i].setLayoutParams(new FrameLayout.LayoutParams(mDisWidth, mDisHeight));
                }
            }
		}
	}
	
	/**
	 * @param position
	 * @return mViews
	 * 既に作成したViewをpositionから探す
	 * 非同期処理でイメージがセットされたときはこのViewsを単純に再度スケールを更新するだけでは不十分
	 * Imager処理できるようにViewを管理する必要がある。
	 */
	public ScalableView getViewCache(int position)
	{
		// Example: position 4 maps to slot 1, and the view there is returned only if its tag is 4.
		// A view left in slot 1 by position 1 gives null.
		if(mViews[position % VIEW_SIZE] != null && mViews[position % VIEW_SIZE].getTag().equals( (Integer)position))
		{
			return mViews[position % VIEW_SIZE];
		}
		else
		{
			return null;	
		}
	}
	
	/**
	 * @param view
	 * @param position
	 * 新規に作成したviewをセットするだけ
	 */
	public void setViewCache(ScalableView view, int position)
	{
		view.setTag( (Integer)position );
		// Replaces whatever view held this slot, so at most one position per slot is cached.
		mViews[position % VIEW_SIZE] = view;
		String viewlist = "";
		if(mViews[0] != null) viewlist += ", " + mViews[0].getTag().toString();
		if(mViews[1] != null) viewlist += ", " +mViews[1].getTag().toString();
		if(mViews[2] != null) viewlist += ", " +mViews[2].getTag().toString();
		Log.e(TAG, "view tag : "+viewlist);
	}
	
	/**
	 * @param position
	 * @return view
	 * 新規に作成するときに、とりま即時の処理はしておく。
	 * ScalableViewを作成し、セットする。
	 */
	private ScalableView createView(int position)
	{
		ScalableView view = new ScalableView(mContext);
		// タッチ時イベント反応用
		view.setTouchActionCallback(mTouchActionCallBack);
		// ImageViewの表示位置を指定
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// ImageViewに表示する画像のサイズを指
		view.setLayoutParams(new FrameLayout.LayoutParams(mDisWidth, mDisHeight));		
		
		// The view is cached before the image lookup, so it can be found by position even if the
		// lookup throws.
		setViewCache(view, position);
		try {
			int photono = mMediaDataManager.getPhotoIndexOfAllList(position);
			MediaData mediadata = mMediaDataManager.getMediaData(photono);
			// サムネイル画像が既に存在したら表示する
			if (mediadata.thumbnail != null) {
				Log.d(TAG, "return thumbnail image");
				// Shows the thumbnail already held, or the generic icon if there is none. The full
				// image comes later through the callback.
				view.setImageDrawable(mediadata.thumbnail);
			} else {
				Log.d(TAG, "return generic icon image");
				view.setImageResource(R.drawable.generic);
			}
		} catch (Exception e) {
			//イメージがないときはさすがにどうしようもない。
		}
		return view;
	}
	
	/**
	 * スライダー変更時などに呼び出される可能性があります。
	 **/
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView : position = " + position);
		
		ScalableView view;
		
		int photono;
		MediaData mediadata;
		
		view = getViewCache(position);
		if(!mOriginalSizeFlg)
		{
			if (view == null)
			{
				// Viewがなければ新規に作成する
				Log.d(TAG, "create new view");
				view = createView(position);

				// The fetch is requested only for a new view. A cached view sets its image from
				// data it already holds and notifies the listener right away, so that listener
				// must already be set.
				mMediaDataManager.getImageData(position, mDownLoadCallback);	//ここでまずViewのイメージ系をセットする必要がある
			}
			else
			{
				//Viewが既に作成されている場合のみ、作成済みViewからイメージセットしコールバックする。
				Log.d(TAG, "return cache view");
				view.setImage();
				view.init();	//reset parameter...
				//Viewをセットした状態で、通知する。
				mImageAdapterListener.onImageSet();

			}
		}
		else
		{
	        // もし対象データが原寸サイズではない場合は作り直す
			if (view == null)
            {
                // Viewがなければ新規に作成する
                Log.d(TAG, "create new view");
                view = createView(position);

                mMediaDataManager.getOriginalImageData(position, mDownLoadCallback);    //ここでまずViewのイメージ系をセットする必要がある
            }
			else if( (view != null) && !view.isOriginal)
			{
				Log.d(TAG, "Original Image donwload");
                mMediaDataManager.getOriginalImageData(position, mDownLoadCallback);    //ここでまずViewのイメージ系をセットする必要がある
			}
			else
			{
                //Viewが既に作成されている場合のみ、作成済みViewからイメージセットしコールバックする。
                Log.d(TAG, "return cache view");
                view.setImage();
				view.init();	//reset parameter...
                //Viewをセットした状態で、通知する。
                mImageAdapterListener.onImageSet();			
			}
            // Set on every path in original mode, so the next getView for this position reuses the
            // view instead of fetching again.
            view.isOriginal = true;
		}
		
		// 前後の画像を先読みする
	    int photocnt = mMediaDataManager.getPhotoCount();
	    // Prefetches neighbours only where they exist. Example: with 5 photos, position 4 fetches
	    // only position 3, and position 0 fetches only position 1.
	    if( position < photocnt -1)
	    {
	    	photono = position + 1;
	    	mediadata = mMediaDataManager.getMediaData(mMediaDataManager.getPhotoIndexOfAllList(photono));
	        if (mediadata.thumbnail == null) {
	            mMediaDataManager.getImageData(photono, mDownLoadCallback);
	        }
	    }
	    if( position > 0)
	    {
	    	photono = position - 1;
	    	mediadata = mMediaDataManager.getMediaData(mMediaDataManager.getPhotoIndexOfAllList(photono));
	        if (mediadata.thumbnail == null) {
	            mMediaDataManager.getImageData(photono, mDownLoadCallback);
	        }
	    	
	    }

		// サムネイルは遠くでも取得する
        try {
            // Positions six away may fall outside the list (position 2 gives -4). The exception
            // from such a request is caught and ignored.
            mMediaDataManager.getThumbnailData(position - 6, mDownLoadCallback);
        } catch (Exception e) {}
        try {
            mMediaDataManager.getThumbnailData(position + 6, mDownLoadCallback);
        } catch (Exception e) {}
		
		return view;
	}

	public boolean getOriginalSize() {
		return mOriginalSizeFlg;
	}
	//原寸か原寸ではないかのフラグの管理
	//ここで原寸か原寸でないかを切り替える
	//その後、再作成を行うことで原寸取得か画像取得かを自動的に判断してくれることを期待
	public void setOriginalSize(boolean originalflg) {
		// The flag takes effect only on later getView calls; views already shown are not changed.
		mOriginalSizeFlg = originalflg;
	}

	public interface ImageAdapterListener {
		void onImageSet();	//画像をViewにセットしたことを通知する
	}
	
}
