/*
 * Downloads images from the NAS on background threads. Callers add MediaData items to either an
 * original-image queue or a thumbnail queue, and each add may start an HttpRun worker, limited by
 * a static thread counter that is guarded by locking on the context. Each worker drains the
 * original queue first and then the thumbnail queue. It writes each result to the item's temp
 * file, marks the item cached, and passes a copy to the item's callback on the UI thread through
 * mQueueCallback. setMediaDataManager must be called before any worker runs, and the context must
 * be an Activity.
 */
package jp.co.belviren.WebAccess.DownLoader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import jp.co.belviren.WebAccess.FileView.MediaData;
import jp.co.belviren.WebAccess.FileView.MediaDataManager;
import jp.co.belviren.WebAccess.protocol.NasProtocolDownload;
import jp.co.belviren.WebAccess.protocol.NasProtocolThumbsDownload;

public class DownLoadManager {
	/**
	 * Worker limits and queue lengths. The add methods trim each queue to one below its QUEUE
	 * value before offering, so a queue holds at most that many items; the oldest requests are
	 * dropped first.
	 */
	private final static int MAX_THUMB_THREAD = 3;
	private final static int MAX_ORIG_THREAD = 3;
	private final static int MAX_THUMB_QUEUE = 6;	//スレッドより1以上多く
	private final static int MAX_ORIG_QUEUE = 6;	//スレッドより1以上多く
	
	private static final String TAG = "DownLoadManager";
	
	private MediaDataManager mMediaDataManager;
	private Context mContext;
	/**
	 * Static, so it counts live workers of both queues and of every instance together. It is
	 * changed only while holding the mContext lock.
	 */
	static int mThreadNum = 0;
	/**
	 * Capacity is one above the trim limit, so the offer after trimming never fails for lack of
	 * room.
	 */
	LinkedBlockingQueue<Args>	mThumbQueue = new LinkedBlockingQueue<Args>(MAX_THUMB_QUEUE+1);
	LinkedBlockingQueue<Args>	mOrigQueue = new LinkedBlockingQueue<Args>(MAX_ORIG_QUEUE+1);
	/**
	 * Holds copies of finished items until the UI-thread runnables poll them, one copy per
	 * sendCallBack call.
	 */
	LinkedBlockingQueue<MediaData> mQueueCallback = new LinkedBlockingQueue<MediaData>(MAX_ORIG_QUEUE+1);

	/**
	 * Thumbnail size sent with each thumbnail request; setVersion switches it.
	 */
	private String mSize = "3L";
	private Double mVersion;
	
	public DownLoadManager(Context c)
	{
		mContext = c;
	}
	
	public void addThumbQueue(MediaData mediaData, DownLoadCallback callback) {
		// Example: with 6 items waiting, one is polled, leaving 5, and the new item makes 6.
		while (mThumbQueue.size() >= MAX_THUMB_QUEUE) {
			mThumbQueue.poll();
		}
		mThumbQueue.offer(new Args(mediaData, callback));	
		synchronized (mContext) {
			// A new worker starts only if fewer than 3 are alive and fewer than there are queued
			// items. For example, with 1 worker and 1 queued item, that worker will take the item,
			// so none is started.
			if (mThreadNum < MAX_THUMB_THREAD && mThreadNum < mThumbQueue.size()) {
				mThreadNum++;
		    }
			else
			{
			    return;
			}
		}
		// The worker drains both queues, so a worker started from a thumbnail add also serves
		// queued originals.
		HttpRun run = new HttpRun();
		run.setPriority(2);
		run.start();
	}
    /**
     * @param mediaData
     * @param callback
     */
    public void addOrigQueue(MediaData mediaData, DownLoadCallback callback) {
        Log.d(TAG, "addOrigQueue");
        while (mOrigQueue.size() >= MAX_ORIG_QUEUE) {
            mOrigQueue.poll();
        }
        mOrigQueue.offer(new Args(mediaData, callback));    
        synchronized (mContext) {
            // The check uses the same shared counter as addThumbQueue, so thumbnail workers count
            // against this cap as well.
            if (mThreadNum < MAX_ORIG_THREAD && mThreadNum < mOrigQueue.size()) {
                mThreadNum++;
            }
            else
            {
                return;
            }
        }
        HttpRun run = new HttpRun();
        run.setPriority(2);
        run.start();
    }
	/**
	 * Versions of 3.2 and above select "4L". Null or lower versions select "3L"; for example, 3.1
	 * gives "3L".
	 */
	public void setVersion(Double version)
	{
		Log.e(TAG, "setVersion : "+version);
		mVersion = version;
		if( mVersion!=null && mVersion>=3.2)
		{
			mSize = "4L";
		}
		else
		{
			mSize = "3L";
		}		
	}
	
	public void setMediaDataManager(MediaDataManager mediaManager)
	{
		mMediaDataManager = mediaManager;
	}
	
	private class Args {
		MediaData mediaData;
		DownLoadCallback downLoadCallback;

		Args(MediaData mediaData, DownLoadCallback callback) {
			this.mediaData = mediaData;
			this.downLoadCallback = callback;
		}

	}

	/*
	 * イメージの取得を行う。
	 */
	public class HttpRun extends Thread {
		Args mArgs;
		/**
		 * The thumbnail loop starts only after the original queue is empty, so original images
		 * always come first within a worker.
		 */
		public void run() {
			NasProtocolThumbsDownload nasProtocolThumbsDownload = NasProtocolThumbsDownload.getInstance();
			while (mOrigQueue.size() > 0) {
            	// Any thumbnail requests queued while an original is being handled are discarded.
            	mThumbQueue.clear();
                mArgs = mOrigQueue.poll();
                if( mArgs == null) {
                    Log.e(TAG, "mArgs == null");
                    continue;
                } else if( mArgs.mediaData == null) {
                    Log.e(TAG, "mArgs.mediaData == null");
                    continue;
                }
	
                Log.d(TAG, "image number = " + mArgs.mediaData.imagenumber);
                try {
                    Log.d(TAG, "original image cache = false : " + mArgs.mediaData.imagenumber);
                    String temp_file = mArgs.mediaData.getTempFilePath();
                    NasProtocolDownload nasProtocolDownload = NasProtocolDownload.getInstance();
                    nasProtocolDownload.setPath(mArgs.mediaData.file.getPath());
                    nasProtocolDownload.setTempName(temp_file);
                    if (nasProtocolDownload.Execute().mCode == 200) {
                        // An item no longer held by the media manager counts as cancelled: its
                        // cache flag is not set and no callback is sent.
                        if (!mMediaDataManager.contains(mArgs.mediaData)) {
                            Log.w(TAG, "download canceled : " + mArgs.mediaData.imagenumber);
                            continue;
                        }
                        mArgs.mediaData.setImageCache();
                    } else {
                        Log.w(TAG, "download error");
                    }
                    // Reached on HTTP errors too, so the callback still fires for an item whose
                    // cache flag was not set.
                    sendCallBack();
                } catch (Exception e) {
                    e.printStackTrace();
			    }
			}
			while (mThumbQueue.size() > 0) {
            	try {

            		mArgs = mThumbQueue.poll();
                    Log.d(TAG, "image number = " + mArgs.mediaData.imagenumber);
                    // Items already cached skip the network request but still get a callback.
                    if( !mArgs.mediaData.isImageCache())
            		{
            			Log.d(TAG, "image cache = false : " + mArgs.mediaData.imagenumber);
			    		String temp_file = mArgs.mediaData.getTempFilePath();
			    		Log.d(TAG,mArgs.mediaData.getTempFilePath());
			    		nasProtocolThumbsDownload.setPath(mArgs.mediaData.file.getPath());
			    		nasProtocolThumbsDownload.setSize(mSize);
			    		nasProtocolThumbsDownload.setTempName(temp_file);
			    		if (nasProtocolThumbsDownload.Execute().mCode == 200) {
				    		if (!mMediaDataManager.contains(mArgs.mediaData)) {
                                Log.w(TAG, "download canceled : " + mArgs.mediaData.imagenumber);
                                continue;
                            }
				    		mArgs.mediaData.setImageCache();
			    		} else {
                            Log.w(TAG, "download error");
			    		}
            		}
                    else
                    {
                        Log.d(TAG, "image cache = true : " + mArgs.mediaData.imagenumber);            		    
                    }
                    sendCallBack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Decrementing lets a later add start a new worker once the queues have drained.
			synchronized(mContext)
			{
				mThreadNum--;
			}
		}

		private void sendCallBack() {
			// The copy is queued here and polled on the UI thread. The runnable delivers whichever
			// copy is at the head of the queue.
			mQueueCallback.offer(new MediaData(mArgs.mediaData));	
			// The runnable keeps this item's callback, as mArgs may hold the next one before it runs.
			final Args args = mArgs;
			((Activity)mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized(mContext)
					{
						if( args != null && args.downLoadCallback != null)
						{
							args.downLoadCallback.onImageDownLoad(mQueueCallback.poll());
						}
					}
				}
			});
		}
	}
}
