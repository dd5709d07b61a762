/*
 * Fetches thumbnails, or tile images when the size is "L", for MediaData items on up to ten worker
 * threads that share one bounded queue. A static counter, locked on the context, tracks live
 * workers. Before each network call, a worker sets the item's fetched flag and decrements its
 * request counter. It then stores the returned drawable, or the generic icon once the counter
 * reaches zero, on the item and reports the item through onThumbnailDownLoad on the UI thread.
 */
package jp.co.belviren.WebAccess.DownLoader;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;

import jp.co.belviren.WebAccess.FileView.MediaData;
import jp.co.belviren.WebAccess.protocol.NasProtocolThumbnail;
import jp.co.belviren.WebAccessBiz.R;

public class ThumbnailManager
{
	private Context 		mContext;
	LinkedBlockingQueue<Args>	mQueue = new LinkedBlockingQueue<Args>(30);
	static int mThreadNum = 0;

    public ThumbnailManager(Context c)
    {
        mContext = c;
    }
	public void add(MediaData mediaData, DownLoadCallback callback, String size) {
		// Trims the queue to 20 before offering, so it holds at most 21 items, well under its
		// capacity of 30.
		while (mQueue.size() > 20) {
			mQueue.poll();
		}
		mQueue.offer(new Args(mediaData, size, callback));
		
		synchronized (mContext) {
			// Starts a worker only if fewer than 10 are alive and fewer than there are queued
			// items.
			if (mThreadNum < 10 && mThreadNum < mQueue.size()) {
				mThreadNum++;
		    }
			else
			{
			    return;
			}
		}
		HttpRun thread = new HttpRun();
		thread.setPriority(2);
		thread.start();
	}
	
	private class Args {
		MediaData mediaData;
		String size;
		DownLoadCallback downLoadCallback;

		Args(MediaData mediaData, String size , DownLoadCallback callback) {
			this.mediaData = mediaData;
			this.size = size;
			this.downLoadCallback = callback;
		}

	}

	/*
	 * イメージの取得を行う。
	 */
	public class HttpRun extends Thread {
		Args mArgs;
		public void run() {
			NasProtocolThumbnail nasProtocolThumbnail = NasProtocolThumbnail.getInstance();
			while (mQueue.size() > 0) {
                try {
					mArgs = mQueue.poll();
					// "L" uses the tile flag and counter. Any other size, including null, uses the
					// thumbnail ones.
					if( mArgs.size!=null && mArgs.size.equals("L"))
					{
						if(mArgs.mediaData.tileget)
						{
							//既にタイル画像取得済みならスキップ
							continue;
						}
						// The flag is set before the request, so later duplicates of this item in
						// the queue are skipped even if this request fails.
						mArgs.mediaData.tileget = true;
						mArgs.mediaData.tilereqest --;
					}
					else
					{
						if(mArgs.mediaData.thumbget)
						{
							//既に画像取得済みならスキップ
							continue;
						}
						mArgs.mediaData.thumbget = true;
						mArgs.mediaData.thumbreqest --;
					}
			    	nasProtocolThumbnail.setPath(mArgs.mediaData.file.getPath());
 			    	nasProtocolThumbnail.setSize(mArgs.size);
			    	NasProtocolThumbnail.Response resp = nasProtocolThumbnail.Execute();
			    	if( mArgs.size!=null && mArgs.size.equals("L"))
			    	{
				    	if (resp.mThumbnail == null) {
				    		// The generic icon is used only once the counter is at or below zero.
				    		// Example: tilereqest 2 is decremented to 1 above, so a null response
				    		// leaves the thumbnail null.
				    		if(mArgs.mediaData.tilereqest<=0)
				    		{
			                    //デフォルト画像を設定
			                    resp.mThumbnail = ((Activity)mContext).getResources().getDrawable(R.drawable.generic);
				    		}
			            } else {
			            	//正常を受け取ったのでrequestを0にする
			            	mArgs.mediaData.tilereqest = 0;
			            }
			    	}
			    	else
			    	{
			    		if (resp.mThumbnail == null) {
				    		if(mArgs.mediaData.thumbreqest<=0)
				    		{
			                    //デフォルト画像を設定
			                    resp.mThumbnail = ((Activity)mContext).getResources().getDrawable(R.drawable.generic);
				    		}
			            } else {
			            	//正常を受け取ったのでrequestを0にする
			            	mArgs.mediaData.thumbreqest = 0;
			            }
			    	}
		            // Overwrites any earlier thumbnail, including with null on a failure that
		            // still has requests left.
		            mArgs.mediaData.thumbnail = resp.mThumbnail;

			    	// The runnable keeps this item, as mArgs may hold the next one before it runs.
			    	final Args args = mArgs;
			    	((Activity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized(mContext) {
								if( args != null && args.downLoadCallback != null)
								{
									args.downLoadCallback.onThumbnailDownLoad(args.mediaData);
								}
							}
						}
					});
				} catch (Exception e) {
						e.printStackTrace();
				}
			}
			synchronized(mContext)
			{
				mThreadNum--;
			}
		}
	}
}
