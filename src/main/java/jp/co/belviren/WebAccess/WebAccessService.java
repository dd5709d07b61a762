/*
 * Runs a bound Android service that queues file uploads and downloads against a remote server
 * through the NasProtocol classes, and plays music from a playlist of shared URLs. uploadFile and
 * download wrap their arguments in a Request and enqueue it. checkQueue starts one LoadAsyncTask
 * at a time, which moves the head of mRequestArray into mCurrentRequest, transfers it in the
 * background, logs it to mLogArray and calls checkQueue again to chain the next request. Transfers
 * share one ongoing notification and music uses another. Playback goes through play(), which
 * resolves each shared URL via makeRedirectURL, retries once with a fresh redirect, and on network
 * failure schedules a delayed restart with LoadMusicAsyncTask.
 */
package jp.co.belviren.WebAccess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolDownload;
import jp.co.belviren.WebAccess.protocol.NasProtocolMv;
import jp.co.belviren.WebAccess.protocol.NasProtocolRm;
import jp.co.belviren.WebAccess.protocol.NasProtocolUpload;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.ImageUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Clients bind to reach this instance, then register themselves with setMusicPlayer,
 * setServiceManager and setLoaderListener so the service can call back into their screens.
 */
public class WebAccessService extends Service {
	public static final String ACTION = "WebAccessService";

	private static final String TAG = "WebAccessService";

	/**
	 * Each onBind call returns a new binder, but every one of them hands out this same service
	 * instance.
	 */
	public class WebAccessServiceBinder extends Binder {
		public WebAccessService getService() {
			Log.d(TAG, "getService");
			return WebAccessService.this;
		}
	}

	/**
	 * Results of enqueue; QUEUE_FULL is returned once 1000 requests are already waiting.
	 */
	public static final int SERVICE_REQUEST_OK = 0;
	public static final int SERVICE_REQUEST_QUEUE_FULL = 1;

	/**
	 * Values for Request.mServiceType; LoadAsyncTask treats any type other than SERVICE_DOWNLOAD
	 * as an upload.
	 */
	public static final int SERVICE_DOWNLOAD = 1;
	public static final int SERVICE_UPLOAD = 2;

	/**
	 * Request.mState runs WAITING when queued, DOING while LoadAsyncTask works on it, and GONE on
	 * success.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_DOING = 1;
	public static final int STATE_GONE = 2;

	/**
	 * CANCELING is set by cancelRequest while a transfer runs, and becomes CANCEL only if the
	 * protocol then returns a success code; an error code overrides it with ERROR.
	 */
	public static final int STATE_CANCEL = -2;
	public static final int STATE_CANCELING = -3;
	public static final int STATE_ERROR = -1;

	/**
	 * Set when an image upload cannot be resized; the request then ends before any rename or
	 * transfer.
	 */
	public static final int STATE_RESIZING_FAILED = -5;

	public static final int SLIDESPEED = 5;
	
	/**
	 * The running request is not counted here, since it has already been removed from
	 * mRequestArray.
	 */
	private static final int SERVICE_REQUEST_MAX = 1000;

	/**
	 * Every transfer update reuses one id so each notification replaces the last; music has a
	 * separate id so both can show at once.
	 */
	private static final int NOTIFICATION_ID_LOAD = 100;
	private static final int NOTIFICATION_ID_MUSIC = 101;

	/**
	 * Separate player used only by checkPlayableExec, so testing a URL does not reset the track
	 * playing in mPlayer.
	 */
	private MediaPlayer mCheckPlayer;
	private MediaPlayer mPlayer = new MediaPlayer();
	private NotificationManager mManager;
	/**
	 * Waiting requests in FIFO order, with LoadAsyncTask taking index 0; mLogArray holds finished
	 * requests in the order they ended.
	 */
	private ArrayList<Request> mRequestArray = new ArrayList<Request>();
	private ArrayList<Request> mLogArray = new ArrayList<Request>();
	/**
	 * The request being transferred, or null between tasks; while set it is in neither list.
	 */
	private Request mCurrentRequest;
	/**
	 * True from when checkQueue starts a task until that task's onPostExecute, so only one
	 * LoadAsyncTask runs at a time.
	 */
	private Boolean mLoading;
	private LoadAsyncTask mLoadTask;
	private String mPlayingFileName;
	private int mCurrentPlayIndex;
	private ArrayList<PlayMediaInfo> mPlayList;

	private WebAccessMusicPlayer mMusicPlayer = null;
	private WebAccessServiceManage mServiceManager = null;
	private LoaderListener mLoaderListener = null;

	/**
	 * When false, onCompletion does not move on to another track; stopMusicPlay clears it and the
	 * skip methods set it to play()'s result.
	 */
	private boolean mLooping = true;
	private SettingController.Settings mSetting;

	private PlayMode mPlayMode = PlayMode.ONE_CYCLE;
	
	/**
	 * Set by cancelAll and not cleared in this class; once it is true, the three notification
	 * methods post nothing.
	 */
	private boolean mCancel = false;

	/**
	 * resizeUploadImage reads the image quality pair from this; without settings the
	 * NullPointerException is caught there and the upload ends as STATE_RESIZING_FAILED.
	 */
	public void setSetting(SettingController.Settings setting) {
		mSetting = setting;
	}

	/**
	 * Fixed name the upload file takes before transfer, locally and on the remote side; the
	 * leading slash lets it be appended straight to a parent directory path.
	 */
	private static final String UPLOAD_TEMP_FILENAME = "/WebAxsUploadTemp_f9EgR-be2A1_-4bfEBe5Pz";

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "onBind");
		return new WebAccessServiceBinder();
	}

	/**
	 * mPlayer is created with its field; here only the queue flag, the notification manager and
	 * mPlayer's listeners are set up.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");

		mLoading = false;
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		setupMediaPlayer();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
	}

	/**
	 * One transfer job. For uploads mFlag asks for the local source to be deleted after full
	 * success, and downloads pass false. mMessage carries error text for display.
	 */
	public class Request {
		public int mServiceType;
		public String mUrl;
		public String mRemotePath;
		public String mLocalPath;
		public String mOriginalName;
		public long mSize;
		public Boolean mFlag;
		public int mState;
		public String mMessage;

		public Request(int type, String url, String remote, String local,
				String original, long size, Boolean flg) {
			mServiceType = type;
			mUrl = url;
			mRemotePath = remote;
			mLocalPath = local;
			mOriginalName = original;
			mSize = size;
			mFlag = flg;
			mState = STATE_WAITING;
			mMessage = "";
		}
	}

	/**
	 * Drops every queued request, marks the running one canceling, stops music, then suppresses
	 * and clears notifications. The running protocol also gets setApplicationCancel, on top of the
	 * setCancel that cancelLoad issues.
	 */
	public void cancelAll() {
		Log.d(TAG, "cancelAll");
		// A snapshot list is walked because cancelLoad removes entries from mRequestArray during
		// the loop.
		ArrayList<Request> list = getOnGoingList();
		for (Request req : list) {
			cancelLoad(req);
		}
		stopMusicPlay();
		// Set after stopMusicPlay, so the music notification it may post is still removed by the
		// manager's cancelAll just below.
		mCancel = true;
		mManager.cancelAll();
		if(mLoadTask != null) {
			if(mLoadTask.mCurrentProtocol != null) {
				mLoadTask.mCurrentProtocol.setApplicationCancel();
			}
		}
	}

	/**
	 * A queued request is just removed. The running one is marked CANCELING through the task, so
	 * it is reported as CANCEL once its protocol returns. Requests compare by identity, because
	 * Request does not override equals.
	 */
	public void cancelLoad(Request req) {
		synchronized (mRequestArray) {
			int index = mRequestArray.indexOf(req);
			Log.d(TAG, "[cancelLoad]index=" + index);
			if (index != -1) {
				mRequestArray.remove(index);
			}
			if (req.equals(mCurrentRequest)) {
				mLoadTask.cancelRequest();
			}
		}
		Log.d(TAG, "[cancelLoad end");
	}

	public void removeLog(Request req) {
		synchronized (mLogArray) {
			int index = mLogArray.indexOf(req);
			Log.d(TAG, "[removeLog] index="+index);
			if (index != -1) {
				mLogArray.remove(index);
			}
		}

	}

	/**
	 * delFlag becomes Request.mFlag. The size given here is replaced in doInBackground by the
	 * length of the file actually sent.
	 */
	public void uploadFile(String url, String remote_path, String local_path,
			long size, Boolean delFlag) {
		Log.d(TAG, "uploadFile method");
		Log.d(TAG, "url = " + url);
		Log.d(TAG, "local_path = " + local_path);
		Log.d(TAG, "remote_path = " + remote_path);
		Log.d(TAG, "delFlag = " + delFlag);
		Log.d(TAG, "size = " + size);
		File f = new File(local_path);
		Request req = new Request(SERVICE_UPLOAD, url, remote_path, local_path,
				f.getName(), size, delFlag);
		enqueue(req);
	}

	/**
	 * The original name is the local file name, and mFlag is false because a download has no
	 * source to delete.
	 */
	public void download(String url, String remote_path, String local_path,
			long size) {

		Log.d(TAG, "download : url = " + url);
		Log.d(TAG, "download : remote_path = " + remote_path);
		Log.d(TAG, "download : local_path = " + local_path);
		File f = new File(local_path);
		Request req = new Request(SERVICE_DOWNLOAD, url, remote_path,
				local_path, f.getName(), size, false);
		enqueue(req);
	}

	/**
	 * Returns a new list with the running request first and then the waiting ones in queue order,
	 * so callers can iterate it while the queue changes.
	 */
	public ArrayList<Request> getRequestList() {
		Log.d(TAG, "getRequestList");
		ArrayList<Request> listAll = new ArrayList<Request>();
		if (mCurrentRequest != null) {
			listAll.add(mCurrentRequest);
		}
		synchronized (this) {
			Iterator<Request> i = mRequestArray.iterator();
			while (i.hasNext()) {
				listAll.add(i.next());
			}
			Log.d(TAG, "getList size = " + listAll.size());
			return listAll;
		}
	}

	/**
	 * Every add at index 0 pushes earlier entries down, so the result is newest first. Example:
	 * log [A,B], current C, queue [D,E] builds [B,A], then [C,B,A], then [E,D,C,B,A].
	 */
	public ArrayList<Request> getList() {
		Log.d(TAG, "getList");
		ArrayList<Request> listAll = new ArrayList<Request>();
		Iterator<Request> i;

		synchronized (this) {
			i = mLogArray.iterator();
			while (i.hasNext()) {
				listAll.add(0, i.next());
			}
			if (mCurrentRequest != null) {
				listAll.add(0, mCurrentRequest);
				Log.e(TAG, "size = " + mCurrentRequest.mSize);
			}

			i = mRequestArray.iterator();
			while (i.hasNext()) {
				listAll.add(0, i.next());
			}

			Log.d(TAG, "getList size = " + listAll.size());

			return listAll;
		}
	}

	/**
	 * Same contents as getRequestList; cancelAll uses it to get its snapshot.
	 */
	public ArrayList<Request> getOnGoingList() {
		Log.d(TAG, "getOnGoingList");
		ArrayList<Request> listAll = new ArrayList<Request>();
		if (mCurrentRequest != null) {
			listAll.add(mCurrentRequest);
		}
		synchronized (this) {
			Iterator<Request> i = mRequestArray.iterator();
			while (i.hasNext()) {
				listAll.add(i.next());
			}
			Log.d(TAG, "getOnGoingList size = " + listAll.size());
			return listAll;
		}
	}

	/**
	 * When the queue is empty and nothing is loading, the last completion notification is cleared
	 * first so it does not sit beside the new run.
	 */
	private int enqueue(Request req) {
		synchronized (mRequestArray) {
			if (mRequestArray.size() >= SERVICE_REQUEST_MAX)
				return SERVICE_REQUEST_QUEUE_FULL;
			if (mRequestArray.size() == 0 && !mLoading) {
				mManager.cancel(NOTIFICATION_ID_LOAD);
			}
			mRequestArray.add(req);
		}
		// Called after the lock is released; checkQueue takes the same lock itself.
		checkQueue();

		return SERVICE_REQUEST_OK;
	}

	/**
	 * Starts a task only when requests wait and none is loading. Otherwise it reposts progress at
	 * 0% for the running file so the notification count shows the new queue length. Called from
	 * enqueue and at the end of each task, which chains the queue.
	 */
	private void checkQueue() {
		synchronized (mRequestArray) {
			Log.d(TAG, "queue.size = " + mRequestArray.size() + "  loading = "
					+ mLoading);
			if (mRequestArray.size() > 0) {
				if (!mLoading) {
					Log.d(TAG, "new LoadTask");
					mLoading = true;
					mLoadTask = new LoadAsyncTask();
					// The thread pool executor is used so this task is not queued behind other
					// AsyncTasks on the serial executor.
					mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					File f = new File(mCurrentRequest.mRemotePath);
					setNotificationLoad(f.getName(), 0);
				}
			}
		}
	}

	/**
	 * number counts the waiting requests plus the running one; for example two waiting gives 3.
	 * mCurrentRequest must be set, since the texts depend on its type.
	 */
	private void setNotificationLoad(String filename, int percent) {
		Notification notification = new Notification();
		notification.icon = R.drawable.webaxsa;
		if (mCurrentRequest.mServiceType == SERVICE_DOWNLOAD) {
			notification.tickerText = getString(R.string.notification_ticker_download);
		} else {
			notification.tickerText = getString(R.string.notification_ticker_upload);
		}
		notification.when = System.currentTimeMillis();
		notification.number = mRequestArray.size() + 1;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		if (mCurrentRequest.mServiceType == SERVICE_DOWNLOAD) {
			contentView.setTextViewText(R.id.notification_title,
					getString(R.string.notification_title_download));
		} else {
			contentView.setTextViewText(R.id.notification_title,
					getString(R.string.notification_title_upload));
		}
		String progress = "(" + percent + "%)";
		// The bar's maximum is 100, so percent maps straight onto it.
		contentView.setProgressBar(R.id.notification_progress, 100, percent,
				false);
		contentView.setTextViewText(R.id.notification_msg, filename);
		contentView.setTextViewText(R.id.notification_percent, progress);
		notification.contentView = contentView;
		Intent notificationIntent = new Intent(this,
				WebAccessServiceManage.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.contentIntent = contentIntent;

		if (!mCancel) {
			mManager.notify(NOTIFICATION_ID_LOAD, notification);
		}
	}

	/**
	 * Replaces the ongoing progress notification with a result. error is one of the STATE_ values
	 * and picks the text; any other value leaves the content text empty and sets no ticker.
	 */
	private void setNotificationLoadComplete(int error) {
		Notification notification = new Notification();
		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.webaxsa;
		Context context = getApplicationContext();
		CharSequence contentTitle;
		if (mCurrentRequest.mServiceType == SERVICE_DOWNLOAD) {
			contentTitle = getString(R.string.notification_title_download);
		} else {
			contentTitle = getString(R.string.notification_title_upload);
		}
		CharSequence contentText = "";
		switch (error) {
		case STATE_GONE:
			if (mCurrentRequest.mServiceType == SERVICE_DOWNLOAD) {
				contentText = getString(R.string.notification_download_complete);
				notification.tickerText = getString(R.string.notification_ticker_download_complete);
			} else {
				contentText = getString(R.string.notification_upload_complete);
				notification.tickerText = getString(R.string.notification_ticker_upload_complete);
			}
			break;
		case STATE_ERROR:
			contentText = getString(R.string.notification_updownload_error);
			notification.tickerText = getString(R.string.notification_updownload_error);
			break;
		case STATE_CANCEL:
			contentText = getString(R.string.notification_updownload_cancel);
			notification.tickerText = getString(R.string.notification_updownload_cancel);
			break;
		case STATE_CANCELING:
			contentText = getString(R.string.notification_updownload_canceling);
			notification.tickerText = getString(R.string.notification_updownload_canceling);
			break;
		case STATE_RESIZING_FAILED:
			contentText = getString(R.string.notification_upload_error_resizing_failed);
			notification.tickerText = getString(R.string.notification_upload_error_resizing_failed);
			break;
		}
		Intent notificationIntent = new Intent(this,
				WebAccessServiceManage.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		if (!mCancel) {
			// The ongoing progress notification is cancelled first, then the result is posted
			// under the same id.
			mManager.cancel(NOTIFICATION_ID_LOAD);
			mManager.notify(NOTIFICATION_ID_LOAD, notification);
		}
	}

	/**
	 * A null filename, meaning no track has been prepared yet, posts nothing. It waits 200 ms on
	 * the calling thread before reading isPlaying to choose the playing or halted icon.
	 */
	private void setNotificationMusic(String filename) {
		Log.d(TAG, "setNotificationMusic");
		if (filename != null) {
			Notification notification = new Notification();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (isPlaying()) {
				notification.icon = R.drawable.notif_playing;
			} else {
				notification.icon = R.drawable.notif_halt;
			}
			notification.tickerText = getString(R.string.notification_title_music);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(this,
					WebAccessServiceManage.class);
			PendingIntent.getActivity(this, 0, notificationIntent, 0);
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.notification_music_layout);
			contentView.setTextViewText(R.id.notification_music_msg, filename);
			contentView.setTextViewText(R.id.notification_music_title,
					getString(R.string.notification_title_music));
			// Duration in ms becomes m:ss. Example: 185000 ms gives 185 s, min 3, sec 5, shown as
			// "3:05  ".
			int duration = mPlayer.getDuration() / 1000;
			int sec = duration % 60;
			int min = duration / 60;
			String strSec;
			if (sec <= 9) {
				strSec = "0" + String.valueOf(sec);
			} else {
				strSec = String.valueOf(sec);
			}
			String strDuration = String.valueOf(min) + ":" + strSec + "  ";
			contentView.setTextViewText(R.id.notification_music_time,
					strDuration);
			notification.contentView = contentView;
			// Tapping this notification opens the music player screen, not the transfer manager.
			Intent musicIntent = new Intent(this,
					WebAccessMusicPlayer.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					musicIntent, 0);
			notification.contentIntent = contentIntent;

			if (!mCancel) {
				mManager.notify(NOTIFICATION_ID_MUSIC, notification);
			}
		}
	}

	/**
	 * Handles exactly one request per instance: onPreExecute takes it off the queue,
	 * doInBackground transfers it, and onPostExecute logs it and calls checkQueue, which starts
	 * the next instance.
	 */
	public class LoadAsyncTask extends AsyncTask<Void, Void, Void> implements
			ProgressListener {
		
		/**
		 * The protocol object currently running, kept so cancelRequest and cancelAll can stop it
		 * from another thread.
		 */
		private NasProtocol mCurrentProtocol;
		
		private long mNotiLastUpdateTime;
		
		public void cancelRequest() {
			Log.d(TAG, "[cancelRequest]");
			if (mCurrentRequest != null) {
				mCurrentRequest.mState = STATE_CANCELING;
			}
			
			if (mCurrentProtocol != null) {
				mCurrentProtocol.setCancel();
			}
			
		}
		
		/**
		 * Posts at most one notification update per second. Because mNotiLastUpdateTime starts at
		 * 0, the first call posts.
		 */
		public void onProgress(int percent) {
			File f = new File(mCurrentRequest.mRemotePath);
			long current = System.currentTimeMillis();
			if(current - mNotiLastUpdateTime > 1000) {
				setNotificationLoad(f.getName(), percent);
				mNotiLastUpdateTime = current;
			}
			
		}

		@Override
		protected void onPreExecute() {
			mNotiLastUpdateTime = 0;
			// If the queue was emptied before this runs, remove throws and mCurrentRequest stays
			// null, so doInBackground does nothing.
			synchronized (this) {
				try {
					mCurrentRequest = mRequestArray.remove(0);
					mCurrentRequest.mState = STATE_DOING;
				} catch (IndexOutOfBoundsException e) {
					mCurrentRequest = null;
				}
			}
			// Lets the manager screen show the request as DOING.
			if (mServiceManager != null) {
				mServiceManager.refreshList();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mCurrentRequest != null) {
				onProgress(0);
				if (mCurrentRequest.mServiceType == SERVICE_DOWNLOAD) {
					// The length of any file already at the local path is passed to getInstance,
					// and both 200 and 206 (partial content) count as success below.
					long size = new File(mCurrentRequest.mLocalPath).length();
					NasProtocolDownload download = NasProtocolDownload.getInstance(size);
					mCurrentProtocol = download;
					download.setPath(mCurrentRequest.mRemotePath);
					download.setTempName(mCurrentRequest.mLocalPath);
					download.setSize(mCurrentRequest.mSize);
					download.setProgressListener(this);
					NasProtocol.Response res = download.Execute();
					Log.d(TAG, "[download result] res.mCode="+res.mCode);
					if (res.mCode != 200 && res.mCode != 206) {
						mCurrentRequest.mState = STATE_ERROR;
						Log.w(TAG, "download error : code = " + res.mCode
								+ ", path = : " + mCurrentRequest.mLocalPath);
					} else {
						// A success code with state CANCELING means the cancel came during the
						// transfer, so the request is reported as CANCEL.
						if (mCurrentRequest.mState == STATE_DOING) {
							mCurrentRequest.mState = STATE_GONE;
							Log.d(TAG, "download ok! : "
									+ mCurrentRequest.mLocalPath);
						} else if (mCurrentRequest.mState == STATE_CANCELING) {
							mCurrentRequest.mState = STATE_CANCEL;
							Log.d(TAG, "download cancel!");
						}
					}
				} else {
					// Upload flow: resize images into a temp copy, rename the file to the fixed
					// temp name, upload it, rename it back locally, then move the remote temp file
					// to its final name.
					File localOriginalFile = new File(mCurrentRequest.mLocalPath);
					String originalFileName = localOriginalFile.getName();
					
					String ext = FileUtil.getExtension(mCurrentRequest.mLocalPath);
					File upFile = null;
					// Only jpg, jpeg and png are resized, compared without regard to case; other
					// types are sent as they are.
					if(ext.equalsIgnoreCase("jpg") ||
							ext.equalsIgnoreCase("jpeg") ||
							ext.equalsIgnoreCase("png")) {
						upFile = resizeUploadImage(mCurrentRequest.mLocalPath);
						if(upFile == null) {
							Log.d(TAG, "Resizing failed.");
							mCurrentRequest.mState = STATE_RESIZING_FAILED;
							mCurrentRequest.mMessage = getString(R.string.notification_upload_error_resizing_failed);
							// Returning here skips the renames and the transfer; onPostExecute
							// still logs the request.
							return null;
						}
					}
					
					if(upFile == null) {
						upFile = new File(mCurrentRequest.mLocalPath);
					}
					// The request's size is set to the file actually sent, so a resized image
					// reports its smaller size.
					mCurrentRequest.mSize =  upFile.length();
					// The rename happens in the file's own directory. For a resized image that is
					// the temp folder copy; otherwise it is the user's original file, which is why
					// it is renamed back after the upload.
					String upLocalPath = upFile.getParent() + UPLOAD_TEMP_FILENAME;
					upFile.renameTo(new File(upLocalPath));
					
					NasProtocolUpload upload = NasProtocolUpload.getInstance();
					mCurrentProtocol = upload;
					// The move below expects the uploaded file to be on the remote side under the
					// temp name, in the destination's parent directory.
					upload.setDst(mCurrentRequest.mRemotePath);
					upload.setSrcFile(upLocalPath);
					upload.setProgressListener(this);
					NasProtocol.Response res = upload.Execute();
					if (res.mCode == 200) {
						if (mCurrentRequest.mState == STATE_DOING) {
							mCurrentRequest.mState = STATE_GONE;
							Log.d(TAG, "upload ok! : "
									+ mCurrentRequest.mLocalPath);
						} else if (mCurrentRequest.mState == STATE_CANCELING) {
							mCurrentRequest.mState = STATE_CANCEL;
							Log.d(TAG, "upload cancel!");
						}
					} else {
						mCurrentRequest.mState = STATE_ERROR;
						mCurrentRequest.mMessage = res.mMessage;
						Log.w(TAG, "upload error : code = " + res.mCode
								+ ", message = " + res.mMessage
								+ ", path = : " + mCurrentRequest.mLocalPath);
					}

					// rename the local temp file back to its original name.
					File file = new File(upLocalPath);
					// The temp file goes back to the original file name in whatever directory it
					// sits in, so a resized copy keeps that name inside the temp folder.
					String origUpFilePath = file.getParent() + "/" + originalFileName;
					File origFile = new File(origUpFilePath);
					if(!file.renameTo(origFile)) {
						Log.e(TAG, "rename to original error");
					}
					
					// move from tmp file to orginal filename.
					File remoteFile = new File(mCurrentRequest.mRemotePath);
					// The move runs whatever the upload result. If it fails, the temporary remote
					// file is removed and the request ends as ERROR.
					String srcPath = remoteFile.getParent() + UPLOAD_TEMP_FILENAME;
					// Rebuilds the destination from its parent and name, which gives the same path
					// as mRemotePath.
					String dstPath = remoteFile.getParent() + "/" + remoteFile.getName();
					NasProtocolMv mv = NasProtocolMv.getInstance();
					mv.setSrc(srcPath);
					mv.setDst(dstPath);
					Log.d(TAG,"[doInBackground] srcPath = " + 
							srcPath + " | dstPath = " + dstPath );
					int code = mv.Execute().mCode;
					if(code != 200) {
						Log.w(TAG, "mv error : delete upload file");
						mCurrentRequest.mState = STATE_ERROR;
						Log.w(TAG, "file = " + remoteFile.getParent() + UPLOAD_TEMP_FILENAME);
						NasProtocolRm rm = NasProtocolRm.getInstance(); 
						rm.setPath(remoteFile.getParent() + UPLOAD_TEMP_FILENAME);
						rm.Execute(); // delete upload_temp.
					}
					
					// The source is deleted only when the flag is set and the upload and the move
					// both succeeded.
					if (mCurrentRequest.mFlag && mCurrentRequest.mState == STATE_GONE) {
						// del from source file.
						new File(mCurrentRequest.mLocalPath).delete();
					}
				}
			}
			return null;
		}
		
		/**
		 * Returns a compressed temp copy of the resized image, or null when resizing gives no
		 * bitmap, runs out of memory, hits a null, or the temp file cannot be written. The bitmap
		 * is recycled here once written, whatever the outcome. The two values of the image quality
		 * setting are passed to the resize call.
		 */
		private File resizeUploadImage(String path) {
			File temp_file = null;

			Bitmap upBitmap = null;
			try {
				upBitmap = ImageUtil.resizeImageFile(
						path,
						mSetting.mImageQuality.first,
						mSetting.mImageQuality.second);

				if (upBitmap != null) {
					temp_file = makeTempFile(upBitmap, path);
				}
			} catch (OutOfMemoryError e) {
				Log.w(TAG, "Failed resizing by out of memory.");
			} catch (NullPointerException e) {
				Log.w(TAG, "Failed resizing by null pointer exception.");
			}
			if (upBitmap != null) {
				if (!upBitmap.isRecycled()) {
					upBitmap.recycle();
				}
			}

			return temp_file;
		}

		/**
		 * Writes the bitmap into a fixed temp folder on external storage under the source file's
		 * name, as JPEG for jpg and jpeg and PNG otherwise. The folder must already exist; if it
		 * does not, createNewFile throws IOException and null is returned.
		 */
		private File makeTempFile(Bitmap bitmap, String origPath) {

			File file = null;

			String filename = new File(origPath).getName();

			String tempPath = Environment.getExternalStorageDirectory()
					+ "/Buffalo/WebAccess/Temp/" + filename;
			String exe = FileUtil.getExtension(filename);
			Bitmap.CompressFormat format;
			if (exe.equalsIgnoreCase("jpg") || exe.equalsIgnoreCase("jpeg")) {
				format = Bitmap.CompressFormat.JPEG;
			} else {
				format = Bitmap.CompressFormat.PNG;
			}

			File temp_file = null;
			try {
				temp_file = new File(tempPath);
				temp_file.createNewFile();
				FileOutputStream os = new FileOutputStream(temp_file);
				// Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
				bitmap.compress(format, 100, os);
			} catch (FileNotFoundException e) {
				Log.e(TAG,
						"FileNotFoundException : Could not create temporary file. tempPath = "
								+ tempPath);
				e.printStackTrace();
				return file;
			} catch (IOException e) {
				Log.e(TAG,
						"IOException : Could not create temporary file. tempPath = "
								+ tempPath);
				e.printStackTrace();
				return file;
			} catch (NullPointerException e) {
				Log.e(TAG, "NullPointerException");
			}
			Log.d(TAG, "created temp file = " + temp_file.getPath());
			file = temp_file;
			return file;
		}

		/**
		 * Runs on the UI thread. mLoading is cleared first so the checkQueue at the end can start
		 * the next task.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mLoading = false;
			mLogArray.add(mCurrentRequest);
			Iterator<Request> it;
			// For uploads, the file list refresh waits until no upload is still queued, so a batch
			// gives one refresh of the last request's remote directory.
			if (mCurrentRequest.mServiceType != SERVICE_DOWNLOAD) {
				boolean uploadcomp = true;
				it = mRequestArray.iterator();
				while (it.hasNext()) {
					Request req = it.next();
					if (req.mServiceType == SERVICE_UPLOAD) {
						uploadcomp = false;
						break;
					}
				}
				if (uploadcomp) {
					File dir = new File(mCurrentRequest.mRemotePath);
					mLoaderListener.refreshFileList(dir.getParent());
				}
			} else {
				// For downloads the media scanner is asked to index the local file, and the client
				// disconnects itself when the scan finishes.
				MediaScannerClient client = new MediaScannerClient();
				MediaScannerConnection scanner = new MediaScannerConnection(
						getApplicationContext(), client);
				client.setScanner(scanner);
				client.setFile(mCurrentRequest.mLocalPath);

				scanner.connect();

			}

			// Once the queue has drained, only the last logged request decides the summary: ERROR
			// or CANCEL are shown as such, and any other state shows STATE_GONE.
			if (mRequestArray.size() == 0) {
				int error = STATE_GONE;
				
				it = mLogArray.iterator();
				Request req = null;
				while(it.hasNext()) {
					req = it.next();
				}
				if(req != null) {
					if(req.mState == STATE_ERROR) {
						error = STATE_ERROR;
						
					} else if (req.mState == STATE_CANCEL) {
						error = STATE_CANCEL;
					}
				}
				Log.d(TAG, "[setNotificationLoadComplete] error="+error);
				setNotificationLoadComplete(error);
			}

			// Cleared before checkQueue, so the next onPreExecute sets it fresh and lists do not
			// show this request twice.
			mCurrentRequest = null;
			if (mServiceManager != null) {
				mServiceManager.refreshList();
			}
			checkQueue();
		}
	}

	/**
	 * setScanner and setFile must be called before connect; the scan starts once connected and the
	 * client disconnects after completion.
	 */
	private class MediaScannerClient implements
			MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mScanner = null;

		private String mScanFile;

		public void setScanner(MediaScannerConnection scanner) {
			mScanner = scanner;

		}

		public void setFile(String path) {
			mScanFile = path;

		}

		@Override
		public void onMediaScannerConnected() {
			mScanner.scanFile(mScanFile, null);

		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mScanner.disconnect();
			Log.d(TAG, "Media scan completed");
			Log.d(TAG, "path = " + path);
			Log.d(TAG, "uri  = " + uri);

		}

	}

	public interface LoaderListener {
		public void refreshFileList(String path);
	}

	/**
	 * Returns a new task that has not been started, not the one currently running.
	 */
	public LoadAsyncTask getLoadAsyncTask() {
		return new LoadAsyncTask();
	}

	/**
	 * mRetry false makes the first attempt reuse the cached server prefix; if that fails, one
	 * retry fetches a fresh redirect.
	 */
	public boolean checkPlayable(String path) {
		mRetry = false;
		return checkPlayableExec(path);
	}

	/**
	 * prepare() is synchronous, so reaching the return means the URL can be played. On a non-200
	 * response or any prepare failure it calls itself once with mRetry set; a second failure
	 * returns false. mRetry ends false on every exit.
	 */
	private boolean checkPlayableExec(String path) {
		boolean result = true;
		Log.d(TAG, "checkPlayable : path = " + path);
		mCheckPlayer = new MediaPlayer();
		mCheckPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Log.d(TAG, "checkPlayable Prepared");
			}
		});

		NasProtocol.Response res = makeRedirectURL(path);
		Log.d(TAG, "URL : " + res.mMessage);
		if (res.mCode == 200) {
			String uri = res.mMessage;
			try {
				Log.d(TAG, "setDataSource = " + uri);
				mCheckPlayer.reset();
				mCheckPlayer.setDataSource(uri);
				mCheckPlayer.prepare();
				mRetry = false;
				return result;
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "checkPlayable : IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.w(TAG, "checkPlayable : IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG, "checkPlayable : IOException");
				e.printStackTrace();
			}
		}

		if (!mRetry) {
			Log.d(TAG, "checkPlayable retry");
			mRetry = true;
			result = checkPlayableExec(path);
		} else {
			Log.d(TAG, "checkPlayable retry end");
			mRetry = false;
			result = false;
		}
		return result;

	}

	/**
	 * ArrayList.equals compares size and then each element with equals, in order.
	 */
	public boolean equalsPlayList(ArrayList<PlayMediaInfo> playList) {
		return mPlayList.equals(playList);
	}

	/**
	 * A negative index keeps the current play position and only swaps the list.
	 */
	public void refreshPlayList(ArrayList<PlayMediaInfo> playList, int index) {
		if (index >= 0) {
			mCurrentPlayIndex = index;
		}
		mPlayList = playList;
		if (mMusicPlayer != null) {
			mMusicPlayer.refreshList();
		}
	}

	/**
	 * Resets the retry state and turns on auto-advance before playing. The return is false when no
	 * entry can be played.
	 */
	public  boolean startMusicPlay(ArrayList<PlayMediaInfo> playList,int index) {
		Log.d(TAG, "startMusicPlay");
		mCurrentPlayIndex = index;
		mPlayList = playList;
		mRetry = false;
		mLooping = true;
		return play(mCurrentPlayIndex);
	}

	/**
	 * mLooping is cleared even when nothing is playing, so a later completion will not advance.
	 * The player is stopped and reset only when it was playing.
	 */
	public void stopMusicPlay() {
		Log.d(TAG, "stopMusicPlay");
		if (mPlayer != null) {
			mLooping = false;
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
				mPlayer.reset();
				setNotificationMusic(mPlayingFileName);
			}
		}
	}

	public void pauseMusicPlay() {
		Log.d(TAG, "pauseMusicPlay");
		if (mPlayer != null) {
			mPlayer.pause();
			setNotificationMusic(mPlayingFileName);
		}
	}

	public void resumeMusicPlay() {
		Log.d(TAG, "resumeMusicPlay");
		if (mPlayer != null) {
			mPlayer.start();
			setNotificationMusic(mPlayingFileName);
		}
	}

	/**
	 * Within the first 2 s of a track it steps back one, wrapping from 0 to the last entry; later
	 * it restarts the current track. Example: at 5000 ms the index stays, so play() replays it.
	 */
	public boolean prevMusicPlay() {
		Log.d(TAG, "prevMusicPlay");
		if (mPlayer.getCurrentPosition() < 2000) {
			mCurrentPlayIndex--;
			if (mCurrentPlayIndex < 0) {
				mCurrentPlayIndex = mPlayList.size() - 1;
			}
		}
		Log.d(TAG, "[prevMusicPlay] mCurrentPlayIndex="+mCurrentPlayIndex);
		mLooping = false;
		// mLooping ends as play()'s result, so a failed skip also turns off auto-advance.
		mLooping = play(mCurrentPlayIndex);
		
		return mLooping;
	}

	/**
	 * Wraps from the last entry to 0.
	 */
	public boolean nextMusicPlay() {
		Log.d(TAG, "nextMusicPlay");

		mCurrentPlayIndex++;
		if (mCurrentPlayIndex >= mPlayList.size()) {
			mCurrentPlayIndex = 0;
		}

		mLooping = false;
		mLooping = play(mCurrentPlayIndex);
		
		return mLooping;
	}

	/**
	 * An index at or past the list's end is ignored and false is returned.
	 */
	public boolean playMusic(int index) {
		boolean result = false;
		if (mPlayList.size() > index) {
			mCurrentPlayIndex = index;
			mLooping = false;
			mLooping = play(index);
			result = mLooping;
		}
		return result;
	}

	/**
	 * Unlike stopMusicPlay, this also removes the music notification.
	 */
	public void finishMusicPlay() {
		stopMusicPlay();
		mManager.cancel(NOTIFICATION_ID_MUSIC);
	}

	/**
	 * Also switches the player screen's button back to the play image.
	 */
	public void onCallMusicPause() {
		pauseMusicPlay();
		if (mMusicPlayer != null) {
			mMusicPlayer.setPlayImage();
		}
	}

	public ArrayList<PlayMediaInfo> getMusicList() {
		return mPlayList;
	}

	public int getCurrentPlayIndex() {
		return mCurrentPlayIndex;
	}

	public boolean isPlaying() {
		return (mPlayer == null) ? false : mPlayer.isPlaying();
	}
	
	/**
	 * Returns the position of the first marker found, trying "/a:", then "/u:", then "/r:", or -1
	 * if none. Example: "host/u:abc" gives 4.
	 */
	private int spareteSharedURL(String url) {
		int sep = url.indexOf("/a:");
		if(sep == -1) {
			sep = url.indexOf("/u:");
		}
		if(sep == -1) {
			sep = url.indexOf("/r:");
		}
		return sep;
	}

	/**
	 * On a retry it asks the server for the redirect URL and caches everything before the marker
	 * as mServerUrl; otherwise it uses the shared URL as is. The result is rebuilt as the cached
	 * prefix plus the part from the marker on, and its code is 0 when no prefix is cached.
	 * Example: prefix "host1" and "old/u:abc" give "host1/u:abc".
	 */
	private NasProtocol.Response makeRedirectURL(String mSharedUrl) {
		NasProtocol.Response res;
		if(mRetry) {
			res = NasProtocol.getInstance().getRedirectURL(mSharedUrl);
			if(res.mCode == 200) {
				int sep = spareteSharedURL(res.mMessage);
				mServerUrl = res.mMessage.substring(0, sep);
			} else {
				mServerUrl = null;
			}
		} else {
			res = NasProtocol.getInstance().getDummyResponse(200);
			res.mMessage = mSharedUrl;
		}
		if(mServerUrl == null) {
			res.mCode = 0;
		} else {
			int index = spareteSharedURL(res.mMessage);
			Log.d(TAG, "res.mMessage"+res.mMessage);
			Log.d(TAG, "index"+index);
			res.mMessage = mServerUrl + res.mMessage.substring(index);
		}
		return res;
	}

	/**
	 * Starting at index, it scans forward with wrap-around for the first entry with a shared URL,
	 * checking each entry at most once, and returns false if none has one. It then resolves the
	 * URL and prepares mPlayer synchronously; onPrepared starts playback. On failure it retries
	 * once with a fresh redirect. A second failure marks the entry as a play error if the server
	 * answered, or as a network reconnect that LoadMusicAsyncTask restarts after 5 s.
	 */
	private boolean play(int index) {
		Log.d(TAG, "play : index = " + index + ", retry = " + mRetry);
		String uri = null;
		
		int count = 0;
		while(count < mPlayList.size()) {
			PlayMediaInfo info = mPlayList.get(index);
			if(info.mSharedUrl != null) {
				mCurrentPlayIndex = index;
				uri = info.mSharedUrl;
				break;
			}
			
			count++;
			index++;
			if (index >= mPlayList.size()) {
				index = 0;
			}
		}
		
		if(uri == null) {
			Log.d(TAG, "can not find playable media");
			return false;
		}
		
		PlayMediaInfo info = mPlayList.get(mCurrentPlayIndex);
		
		NasProtocol.Response res = makeRedirectURL(info.mSharedUrl);
		Log.d(TAG, "URL : " + res.mMessage);
		if (res.mCode == 200) {
			Log.d(TAG, "http res OK");
			uri = res.mMessage;

			// 対象のメディアタイプがダウンロードするメディアタイプに含まれる場合は、ダウンロード後のパスが設定される
			String exe = FileUtil.getExtension(info.mSharedUrl);
			// Matching is exact and case-sensitive against the extension FileUtil returns.
			String[] downloadMedia = getResources().getStringArray(R.array.mediatype_list_audio_playable_download);
			int countDownloadMedia = 0;
			for (countDownloadMedia = 0; countDownloadMedia < downloadMedia.length; countDownloadMedia++) {
				if (downloadMedia[countDownloadMedia].equals(exe)) {
					break;
				}
			}
			if (countDownloadMedia < downloadMedia.length) {
				uri = downloadMediaData(info);
			}
			
			try {
				Log.d(TAG, "setDataSource = " + uri);
				// reset returns the player to its idle state, which setDataSource requires even
				// after a previous track.
				mPlayer.reset();
				mPlayer.setDataSource(uri);
				mPlayer.prepare();
				mRetry = false;
				info.mPlay = PlayMediaInfo.PLAYINFO_STATE_PLAY;
				return true;
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "play : IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalStateException e) {
				Log.w(TAG, "play : IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG, "play : IOException");
				e.printStackTrace();
			} catch (Exception e) {
				Log.w(TAG, "play : Exception");
				e.printStackTrace();
			}
		}

		boolean result;
		if (!mRetry) {
			Log.d(TAG, "music play retry");
			mRetry = true;
			result = play(index);
		} else {
			if (res.mCode == 200) {
				Log.d(TAG, "play error");
				info.mPlay = PlayMediaInfo.PLAYINFO_STATE_PLAY_ERROR;
			} else {
				Log.d(TAG, "network reconnect");
				info.mPlay = PlayMediaInfo.PLAYINFO_STATE_NET_CONNECT;
				// Captures the current list and index, so the delayed restart replays this same
				// entry of this list.
				LoadMusicAsyncTask asynkTask = new LoadMusicAsyncTask(mPlayList, index);
				asynkTask.execute();
			}
			mRetry = false;
			mLooping = false;
			result = false;
		}
		return result;
	}

	public void setMusicPlayer(WebAccessMusicPlayer webAccessMusicPlayer) {
		mMusicPlayer = webAccessMusicPlayer;
	}

	public void setServiceManager(WebAccessServiceManage webAccessServiceManage) {
		mServiceManager = webAccessServiceManage;
	}

	public void setLoaderListener(LoaderListener listener) {
		mLoaderListener = listener;
	}

	/**
	 * mRetry starts true, so the very first makeRedirectURL fetches a server prefix. mServerUrl
	 * holds the prefix cut from the last redirect and is set to null when a redirect fails.
	 */
	boolean mRetry = true;
	String mServerUrl = null;
	private void setupMediaPlayer() {
		try {
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d(TAG, "Music Play Prepared : index = "
							+ mCurrentPlayIndex);
					if (mMusicPlayer != null) {
						mMusicPlayer.setNonSlideShow(true);
					}

					// mCurrentPlayIndex was set by play() before prepare, so it names the track
					// just prepared.
					PlayMediaInfo info = mPlayList
							.get(mCurrentPlayIndex);
					File f = new File(info.mPath);
					mPlayingFileName = f.getName();

					Log.d(TAG, "MusicPlayer start");
					mPlayer.start();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.w(TAG, "Thread.sleep() InterruptedException");
						e.printStackTrace();
					}
					boolean state = mPlayer.isPlaying();
					Log.d(TAG, "state = " + state);
					if (mMusicPlayer != null) {
						mMusicPlayer.refreshList();
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Log.w(TAG, "Thread.sleep() InterruptedException");
						e.printStackTrace();
					}
					setNotificationMusic(mPlayingFileName);
				}
			});
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d(TAG, "Music Play Completion : index = "
							+ mCurrentPlayIndex);
					// Only advances when mLooping is true. ONE_CYCLE plays to the end once, then
					// finishes and resets to 0; with 3 entries, finishing index 2 gives 3, which
					// is not below 3, so it stops. ONE_LOOP repeats the track, ALL_LOOP wraps to
					// 0, and SHUFFLE picks any index, the current one included.
					if (mLooping) {
						switch (mPlayMode) {
						case ONE_CYCLE:
							Log.d(TAG, "\ufffd\ua3c4\ufffd\u0110\ufffd");
							mCurrentPlayIndex++;
							if (mCurrentPlayIndex < mPlayList.size()) {
								play(mCurrentPlayIndex);
							}else {
								Log.d(TAG, "\ufffd\ua3c4\ufffd\u0110\ufffd\ufffd\ufffd~");
								finishMusicPlay();
								mCurrentPlayIndex = 0;
								if (mMusicPlayer != null) {
									mMusicPlayer.setNonSlideShow(false);
								}
							}
							
							break;

						case ONE_LOOP:
							Log.d(TAG, "\ufffd\ufffd\u0203\ufffd\ufffd[\ufffdv");
							play(mCurrentPlayIndex);
							break;

						case ALL_LOOP:
							Log.d(TAG, "\ufffdS\ufffd\u0203\ufffd\ufffd[\ufffdv\ufffd\u0110\ufffd");
							mCurrentPlayIndex++;
							if (mCurrentPlayIndex >= mPlayList.size()) {
								mCurrentPlayIndex = 0;
							}
							play(mCurrentPlayIndex);
							break;

						case SHUFFLE:
							Log.d(TAG, "\ufffdV\ufffd\ufffd\ufffdb\ufffdt\ufffd\ufffd\ufffd\u0110\ufffd");
							Random rnd = new Random();
							int ran = rnd.nextInt(mPlayList.size());
							mCurrentPlayIndex = ran;
							play(mCurrentPlayIndex);
							break;
						}
					}
					if (mMusicPlayer != null) {
						mMusicPlayer.refreshList();
					}
				}
			});
			// Returning false lets MediaPlayer go on to call the completion listener, so an error
			// moves on like a finished track when mLooping is set.
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.w(TAG, "Music Play onError : index = "
							+ mCurrentPlayIndex);
					Log.w(TAG, "what = " + what);
					Log.w(TAG, "extra = " + extra);
					return false;
				}
			});
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "startMusicPlay : IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.w(TAG, "startMusicPlay : IllegalStateException");
			e.printStackTrace();
		}
	}

	/**
	 * Waits 5 s in the background, then restarts playback of the captured list at the captured
	 * index on the UI thread.
	 */
	public class LoadMusicAsyncTask extends AsyncTask<Void, Void, Void> implements ProgressListener {

		private ArrayList<PlayMediaInfo> mPlayMediaInfo;
		private int mIndex;
		private final int RECONNECT_SLEEP_TIME = 5 * 1000;

		public LoadMusicAsyncTask(ArrayList<PlayMediaInfo> array, int index) {
			mPlayMediaInfo = array;
			mIndex = index;
		}


		public void onProgress(int percent) {
			Log.d("LoadMusicAsyncTask", "onProgress");
		}

		@Override
		protected void onPreExecute() {
			Log.d("LoadMusicAsyncTask", "onPreExecute");
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("LoadMusicAsyncTask", "doInBackground");
			synchronized (this) {
				try {
					Thread.sleep(RECONNECT_SLEEP_TIME);
				} catch (InterruptedException e) {
					Log.e("LoadMusicAsyncTask", "InterruptedException");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("LoadMusicAsyncTask", "onPostExecute");
			startMusicPlay(mPlayMediaInfo, mIndex);
		}
	}

	/**
	 * Returns the path to play from. It is null when external storage is not mounted, and the text
	 * after "local:/" when the path has that prefix, with no download. Otherwise the file is
	 * downloaded into a fixed folder, which is emptied first, and renamed to its lower-cased path
	 * on success; a failed download returns the path before renaming.
	 */
	private String downloadMediaData(PlayMediaInfo info) {
		String localpath = null;
		// 外部ストレージチェック
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED) == false) {
			localpath = null;
		}else {
			int schema = info.mPath.indexOf("local:/");
			if (schema == 0) {
				localpath = info.mPath.substring("local:/".length());
				
				Log.d(TAG, "localpath = " + localpath);
			}else {
				File file = new File(info.mPath);
				
				String openpath = Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/Open/";
				localpath = openpath + file.getName();
				
				// older file delete
				File openDir = new File(openpath);
				String[] filelist = openDir.list();
				for (int i = 0; i < filelist.length; i++) {
					Log.d(TAG, "delete : " + filelist[i]);
					File f = new File(openpath + filelist[i]);
					f.delete();
				}
				
				NasProtocolDownload download = NasProtocolDownload.getInstance();
				Log.e(TAG, "info.mSharedUrl = " + info.mSharedUrl);
				Log.e(TAG, "info.mPath = " + info.mPath);
				Log.e(TAG, "localpath = " + localpath);
				download.setPath(info.mPath);
				download.setTempName(localpath);
				// A size of 0 is passed because the playlist entry carries no file size.
				download.setSize(0);
				NasProtocol.Response res = download.Execute();
				if(res.mCode == 200) {
					Log.d(TAG, "download ok! : " + localpath);
					File f = new File(localpath);
					String rename = localpath.toLowerCase();
					Log.d(TAG, "rename = " + rename);
					f.renameTo(new File(rename));
					localpath = rename;
				} else {
					Log.w(TAG, "download error(" + Integer.toString(res.mCode) + ") : " + localpath);
				}				
			}
		}
		return localpath;
	}
	
	public void setPlayMode(PlayMode mode) {
		mPlayMode = mode;
	}
	
	public PlayMode getPlayMode() {
		return mPlayMode;
	}

	/**
	 * Order of play after a track completes; see the onCompletion listener in setupMediaPlayer.
	 */
	enum PlayMode {
		ONE_CYCLE,
		ALL_LOOP,
		ONE_LOOP,
		SHUFFLE
	}
}
