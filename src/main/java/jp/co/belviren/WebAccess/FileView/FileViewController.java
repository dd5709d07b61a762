/*
 * Runs the file-browsing screen for one NAS. It connects and logs in on background tasks, loads
 * the root listing into MediaDataManager, and shows it through an icon grid, a list, or an image
 * tile grid held in a ViewFlipper. In that flipper, child 0 is the file list, child 1 is the image
 * or web viewer, and child 2 is the tile gallery. Taps open directories, viewers, external players
 * or a downloaded copy, and mViewState, mOnBackKey and WebAccess.touchSemaphore carry state
 * between these handlers. Call init before setButtons, setSetting or setService, because those
 * calls use objects that init creates.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import jp.co.belviren.WebAccess.DownLoader.DownLoadCallback;
import jp.co.belviren.WebAccess.ExclusiveButton;
import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccess.OptionsMenuListener;
import jp.co.belviren.WebAccess.PlayMediaInfo;
import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.ViewController;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessService;
import jp.co.belviren.WebAccess.FileView.MediaDataManager.ListState;
import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocol.Response;
import jp.co.belviren.WebAccess.protocol.NasProtocolDownload;
import jp.co.belviren.WebAccess.protocol.NasProtocolShareTemp;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Receives download callbacks from the three adapters, login results from LoginManager, and
 * options-menu events once WebAccess.mOptionsMenuListener points at this instance.
 */
public class FileViewController implements DownLoadCallback, LoginManager.LoginManagerListener, OptionsMenuListener
{
	private static final String TAG = "FileViewController";

	/**
	 * LOGIN is set after a successful login and LOGOUT after errors or logout. SHARE_LIST is set
	 * when a share link's listing loads. Back-key and menu code also check SHARE_VIEW.
	 */
	enum FileViewState {
		LOGOUT, LOGIN, SHARE_VIEW, SHARE_LIST,
	}

	/**
	 * Package-visible and also read from AudioPlayTask's worker thread, which uses it to tell
	 * whether a logout happened during playback setup.
	 */
	FileViewState mViewState;
	private Activity mActivity;
	private WebAccessService mService;
	private Nas mNas;
	ViewController mViewController;

	/* Settings */
	private SettingController.Settings mSettings;

	private LoginManager mLoginManager;
	private LongTapMenu mLongTapMenu;
	ViewFlipper mFileViewFlipper;
	LinearLayout mWebViewLayout;
	ImageViewer mImageViewer;
	private MediaDataManager mMediaDataManager;
	private SharedFileViewer mSharedFileViewer;
	/**
	 * Index of the last tapped item in the full, unfiltered file list. showPlayerView,
	 * openWithDownload, the long-tap menu and EditMenu (through getSelectItemIndex) all read it.
	 */
	private int mAllListItemIdx;
	/**
	 * Index within the photo list. It picks the image the viewer shows and filters which arriving
	 * image downloads are drawn in onThumbnailDownLoad.
	 */
	private int mPhotoIdx = 0;
	/**
	 * One dialog shared by every error path. Each caller overwrites its title and message before
	 * calling show.
	 */
	private AlertDialog mSimpleErrorDialog;
	/**
	 * Lets anonymous task classes register this controller as the options-menu listener, where a
	 * bare this would refer to the task.
	 */
	FileViewController mFileViewController = this;;

	/* header */
	TextView mHeaderText;

	/* on back key */
	private MenuItem.OnMenuItemClickListener mOnBackKey;
	/**
	 * The back key runs whichever listener mOnBackKey holds. setThumbnailsHeader resets it to this
	 * up-directory listener, and the viewer and tile handlers replace it while their views are
	 * showing.
	 */
	private UpDirButtonClickListener mUpDirButtonClickListener = new UpDirButtonClickListener();

	private EditCompButtonClickListener mEditCompButtonClickListener = new EditCompButtonClickListener();
	private ThumbsButtonClickListener mThumbsButtonClickListener = new ThumbsButtonClickListener();

	/* render */
	private ThumbGridViewAdapter mThumbGridViewAdapter;
	private ThumbListViewAdapter mThumbListViewAdapter;
	private TileGridViewAdapter mTilebGridViewAdapter;
	/**
	 * refresh and notifyDataSetChanged act on mCurrentAdpter. mCurrentThumbAdpter remembers
	 * whether grid or list style is active, so leaving the tiles returns to the same style.
	 */
	private WebAccessViewAdapter mCurrentAdpter;
	private WebAccessViewAdapter mCurrentThumbAdpter;

	private GridView mThumbGridView;
	private ListView mThumbListView;
	private GridView mTileGridview;

	/**
	 * Screen height minus the thumbnail grid height, measured after the first listing loads.
	 * setViewHeight subtracts it to fit the lists above the edit menu.
	 */
	private int mNotiHeadHeight;

	private ArrayList<String> mUploadList;

	/* image view */
	private TilesBackButtonClickListener mTilesBackButtonClickListener = new TilesBackButtonClickListener();
	private TilesBackButtonToFileListClickListener mTilesBackButtonToFileListClickListener = new TilesBackButtonToFileListClickListener();
	private ImageViewerListenerImp mImageViewerListener = new ImageViewerListenerImp();

	/* Animation */
	static final Animation IN_FROM_LEFT = AnimationHelper.inFromLeftAnimation();
	/**
	 * Static instances created once at class load. Forward moves pair IN_FROM_RIGHT with
	 * OUT_TO_LEFT, and backward moves pair IN_FROM_LEFT with OUT_TO_RIGHT.
	 */
	static final Animation OUT_TO_RIGHT = AnimationHelper.outToRightAnimation();
	static final Animation IN_FROM_RIGHT = AnimationHelper.inFromRightAnimation();
	static final Animation OUT_TO_LEFT = AnimationHelper.outToLeftAnimation();

	/* upload */
	private UploadMenu mUploadMenu = new UploadMenu();
	private UploadListenerImp mUploadListener = new UploadListenerImp();

	/* edit menu */
	public EditMenu mEditMenu = new EditMenu();
	private EditListenerImp mEditListener = new EditListenerImp();

	private LongTapListenerImp mLongTapListener = new LongTapListenerImp();
	private SharedFileViewerListenerImp mSharedFileViewerListener = new SharedFileViewerListenerImp();

	/**
	 * Must be set before any error path runs, because onError and the top-directory back action
	 * call it without a null check.
	 */
	private ShowNasListListener mShowNasListListener;
	public interface ShowNasListListener {
		public void showNasList();
		public void hiddenNasList();
		public void onCompleteAccessCheck(int code, Nas nas);
	}

	/**
	 * Treats both 200 and 404 as a finished access check and passes them to the listener with the
	 * current NAS. Any other code goes to the network error dialog.
	 */
	private class SharedFileViewerListenerImp implements SharedFileViewer.SharedFileViewerListener {

		@Override
		public void onCompleteAccessCheck(int code) {
			Log.d(TAG, "onCompleteAccessCheck : code = " + code);
			if(code == 200 || code == 404) {
				mShowNasListListener.onCompleteAccessCheck(code, mNas);
			} else {
				showNetworkErrorDialog(code);
			}
		}
	}


	/**
	 * Gives UploadMenu the current remote directory, the NAS URL, the service and the data
	 * manager, and redraws the listing when an upload finishes or fails.
	 */
	private class UploadListenerImp implements UploadMenu.UploadListener {
		@Override
		public String getDirName()
		{
			return mMediaDataManager.getCurrentFullPath();
		}
		@Override
		public void finish() {
			// Reload runs before notifyOperation and refresh, so the adapter redraws from the
			// updated listing.
			mMediaDataManager.reload();
			notifyOperation();
			refresh();
		}

		@Override
		public String getUrl() {
			return mNas.getNasUrl();
		}
		@Override
		public MediaDataManager getMediaDataManager() {
			return mMediaDataManager;
		}
		@Override
		public void FileViewReflesh() {
			refresh();
		}

		@Override
		public void refleshFileView() {
			// Notifies the adapter, then resets the header and the back-key action before a second
			// redraw through refresh.
			mCurrentAdpter.notifyDataSetChanged();
			setThumbnailsHeader();
			refresh();
		}
		@Override
		public WebAccessService getService() {
			return mService;
		}

		@Override
		public void onError(int code) {
			// A session error opens the re-login dialog. Any other code hides the file view and
			// returns to the NAS list.
			switch(code) {
			case NasProtocol.SESSION_ERROR:
				onSessionError();
				break;
			default:
				// The qualifier is needed because this inner class declares its own onError, which
				// would hide the outer no-argument method from an unqualified call.
				FileViewController.this.onError();
				break;
			}
		}
	}

	private class LongTapListenerImp implements LongTapMenu.LongTapListener {
		@Override
		public void open() {
			openWithDownload();
		}
	}

	/**
	 * Supplies EditMenu with the service, URL, data manager and selected index, and routes its
	 * errors the same way as the upload listener.
	 */
	private class EditListenerImp implements EditMenu.EditListener {
		@Override
		public WebAccessService getService() {
			return mService;
		}

		@Override
		public String getUrl() {
			return mNas.getNasUrl();
		}

		@Override
		public void onRefresh() {
			refresh();
		}

		@Override
		public void onError(int code) {
			switch(code) {
			case NasProtocol.SESSION_ERROR:
				onSessionError();
				break;
			default:
				// Qualified for the same reason as in UploadListenerImp: the inner onError(int)
				// hides the outer name.
				FileViewController.this.onError();
				break;
			}
		}

		@Override
		public MediaDataManager getMediaDataManager() {
			return mMediaDataManager;
		}

		@Override
		public void finish() {
			// Reuses the edit-complete handler with a null item to clear check marks, restore
			// full-height lists and hide the edit menu.
			mEditCompButtonClickListener.onMenuItemClick(null);
		}

		@Override
		public int getSelectItemIndex(){
			return mAllListItemIdx;
		}
	}

	/**
	 * Forwards viewer activity to the login timer and the viewer's full-screen requests to the
	 * ViewController.
	 */
	private class ImageViewerListenerImp implements ImageViewer.ImageViewerListener {

		@Override
		public void notifyViewerOperation()
		{
			notifyOperation();

		}

		@Override
		public void offFullScreen() {
			mViewController.offFullScreen();
		}

		@Override
		public void onFullScreen() {
			mViewController.onFullScreen();
		}
	}

	/**
	 * Only stores the activity. init must run after the activity layout exists, because it looks
	 * up views by id.
	 */
	public FileViewController(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Creates the data manager and viewer first, because the adapters, menus and SharedFileViewer
	 * created below all receive the data manager or the error dialog.
	 */
	public void init(ViewController viewController) {
		mViewController = viewController;
		mViewState = FileViewState.LOGOUT;

		mMediaDataManager = new MediaDataManager(mActivity);
		mMediaDataManager.init();
		mImageViewer = new ImageViewer();
		mImageViewer.init(mActivity, mMediaDataManager, this);
		mImageViewer.setListener(mImageViewerListener);
		mImageViewer.setGalleryFrame();

		mUploadMenu.init(mActivity);
		mUploadMenu.setDirNameListener(mUploadListener);
		mEditMenu.init(mActivity);
		mEditMenu.setFileViewListener(mEditListener);

		// Child order in this flipper (list, viewer, tiles) is what getDisplayedChild comparisons
		// against 0, 1 and 2 rely on.
		mFileViewFlipper = (ViewFlipper) mActivity.findViewById(R.id.ViewsFlipper);

		/* thumbnails adapter*/
		int orientation = mActivity.getResources().getConfiguration().orientation;
		// The grid adapter starts as both the current adapter and the remembered thumbnail style,
		// so the first listing draws as icons.
		mThumbGridViewAdapter = new ThumbGridViewAdapter(mActivity);
		mCurrentAdpter = mThumbGridViewAdapter;
		mCurrentThumbAdpter = mThumbGridViewAdapter;
        mThumbGridViewAdapter.setDownLoadCallback(this);
        mThumbGridViewAdapter.setMediaDataManager(mMediaDataManager);

        mThumbGridView = (GridView) mActivity.findViewById(R.id.ThumbGridView);
		mThumbGridView.setAdapter(mThumbGridViewAdapter);
		mThumbGridView.setOnScrollListener(mThumbGridViewAdapter);

		mThumbGridView.setOnItemClickListener(new ThumbItemClickListener());
		mThumbGridView.setOnItemLongClickListener(new ThumbItemLongClickListener());

		// Picks one of four integer resources by the large-screen flag and orientation. For
		// example, a large screen held in portrait uses grid_column_num_portrait_for_large.
		// onConfigurationChanged repeats the same choice.
		int grid_column_num = 0;
		if(WebAccess.WINDOW_LARGE) {
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_portrait_for_large);
			} else {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_landscape_for_large);
			}
		} else {
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_portrait);
			} else {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_landscape);
			}
		}

		Log.v(TAG, "[init] columnNum = " + grid_column_num + "| orientation = " + orientation);
		mThumbGridView.setNumColumns(grid_column_num);
		// The list adapter gets the same download callback and data manager as the grid, so both
		// views draw the same listing.
		mThumbListViewAdapter = new ThumbListViewAdapter(mActivity);
		mThumbListViewAdapter.setDownLoadCallback(this);
		mThumbListViewAdapter.setMediaDataManager(mMediaDataManager);

		mThumbListView = (ListView) mActivity.findViewById(R.id.ThumbListView);
		mThumbListView.setAdapter(mThumbListViewAdapter);
		mThumbListView.setOnScrollListener(mThumbListViewAdapter);

		mThumbListView.setOnItemClickListener(new ThumbItemClickListener());
		mThumbListView.setOnItemLongClickListener(new ThumbItemLongClickListener());

		/* WEBVIEW */
		mWebViewLayout = (LinearLayout) mActivity.findViewById(R.id.WebViewerLayout);

        /* Image Gallery adapter*/
        mTilebGridViewAdapter = new TileGridViewAdapter(mActivity);
        // The tile adapter reports downloads to this controller too. onThumbnailDownLoad tells
        // them apart by which flipper child is showing.
        mTilebGridViewAdapter.setDownLoadCallback(this);
        mTilebGridViewAdapter.setMediaDataManager(mMediaDataManager);

        mTileGridview = (GridView) mActivity.findViewById(R.id.GridView02);
        mTileGridview.setAdapter(mTilebGridViewAdapter);
        mTileGridview.setOnScrollListener(mTilebGridViewAdapter);

        mTileGridview.setOnItemClickListener(new TileItemClickListener());

        /* ERROR DIALOG */
		AlertDialog.Builder aldiag = new AlertDialog.Builder(mActivity);
		// A null listener means OK only dismisses the dialog. Making it not cancelable stops the
		// back key from closing it.
		aldiag.setPositiveButton(mActivity.getString(R.string.ok), null);
		aldiag.setCancelable(false);
		mSimpleErrorDialog = aldiag.create();
		mSimpleErrorDialog.setTitle(mActivity.getString(R.string.error));
		// Default text. Every show path below sets its own title and message first.
		mSimpleErrorDialog.setMessage(mActivity.getString(R.string.cd_error));

		// init(this) registers this controller, so onFinishLoginView and onLogout are called back
		// from the login flow.
		mLoginManager = new LoginManager(mActivity);
		mLoginManager.init(this);
		mLongTapMenu = new LongTapMenu(mActivity);
		// The long-tap menu shares the controller's EditMenu, so edit actions started from it use
		// the same checked-item state.
		mLongTapMenu.init(mEditMenu);
		mLongTapMenu.setListener(mLongTapListener);

		mSharedFileViewer = new SharedFileViewer(mActivity);
		mSharedFileViewer.setErrordialog(mSimpleErrorDialog);
		mSharedFileViewer.setFileViewController(this);
		mSharedFileViewer.setListener(mSharedFileViewerListener);

	}

	/**
	 * Requires init to have run, since it passes the settings on to the upload menu and the
	 * viewer.
	 */
	public void setSetting(SettingController.Settings settings) {
		Log.d(TAG, "setSetting");
		mSettings = settings;
		mUploadMenu.setSetting(settings);
		mImageViewer.setSettings(settings);
	}

	/**
	 * Registers the loader listener so the service can ask for a listing reload when an upload
	 * finishes.
	 */
	public void setService(WebAccessService service) {
		mService = service;
		mService.setLoaderListener(new LoaderListenerImp());
		mSharedFileViewer.setService(mService);
	}

	private class LoaderListenerImp implements WebAccessService.LoaderListener {
		@Override
		public void refreshFileList(String path)
		{
			String currentPath = mMediaDataManager.getDirPath();
			Log.d(TAG, "upload path = " + path);
			Log.d(TAG, "current path = " + currentPath);
			// Reloads only when the finished path equals the directory on screen. An upload into
			// /share/a while /share/b is shown leaves the listing untouched.
			if (currentPath.equals(path))
			{
				mMediaDataManager.reload();
				refresh();
			}
		}
	};

	public void setShowNasListListener(ShowNasListListener listener) {
		mShowNasListListener = listener;
	}

	/**
	 * The header TextView is shared with the viewer, so both write titles into the same view.
	 */
	public void setButtons(ExclusiveButton headleft, TextView headtxt) {
		mHeaderText = headtxt;
		mImageViewer.setHeader(mHeaderText);
	}


	/**
	 * If switching visibility throws, the session is logged out when logged in and the view is
	 * reset through onLogout. The grid adapter is still made current afterwards.
	 */
	private void showIconStyle() {
		try {
			mThumbListView.setVisibility(View.GONE);
			mThumbGridView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			if(mViewState == FileViewState.LOGIN) {
				/* LOGOUT */
				mLoginManager.logout();
			}
			onLogout();
		}
		mCurrentThumbAdpter = mThumbGridViewAdapter;
		setCurrentAdpter(mCurrentThumbAdpter);
	}

	/**
	 * Mirrors showIconStyle for the list view and makes the list adapter current.
	 */
	private void showListStyle() {
		try {
			mThumbGridView.setVisibility(View.GONE);
			mThumbListView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			if(mViewState == FileViewState.LOGIN) {
				/* LOGOUT */
				mLoginManager.logout();
			}
			onLogout();
		}
		mCurrentThumbAdpter = mThumbListViewAdapter;
		setCurrentAdpter(mCurrentThumbAdpter);
	}

	/**
	 * Resets the state to LOGOUT and stores the NAS before the task runs. The background steps run
	 * in order: redirect, login, version, root listing, and each step stops early if the task is
	 * cancelled.
	 */
	public void showFileView(Nas nas) {
		Log.d(TAG, "[showFileView] Name = "+ nas.getName());
		mViewState = FileViewState.LOGOUT;
		mNas = nas;

		new NasProtocolTask(mActivity, true) {

			@Override
			protected void onPreExecute() {
				mMessage = mActivity.getString(R.string.now_loading);
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				Integer ret = 0;
				NasProtocol.setNas(mNas);
				mLoginManager.setNas(mNas);

				if(isCancelled()) {
					Log.w(TAG, "canceled : after setNas");
					return NasProtocolTask.CANCELLED;
				}

				// Any code other than 200 from the redirect lookup is returned as is, and
				// onPostExecute passes it to showNetworkErrorDialog.
				int code = mNas.getRedirectURL();
				if(isCancelled()) {
					Log.w(TAG, "canceled : after getRedirectURL");
					return NasProtocolTask.CANCELLED;
				}

				if(code != 200) {
					return code;
				}

				// A failed login does not stop the sequence. mViewState stays LOGOUT and the
				// listing still loads if the version check passes.
				Boolean res = mLoginManager.login();
				if(isCancelled()) {
					Log.w(TAG, "canceled : after getRedirectURL");
					return NasProtocolTask.CANCELLED;
				}
				if(res) {
					mViewState = FileViewState.LOGIN;
				}

				// A failed version check becomes 403, which shows the authentication error
				// message.
				res = mLoginManager.version();
				if(isCancelled()) {
					Log.w(TAG, "canceled : after version");
					return NasProtocolTask.CANCELLED;
				}
				if(res) {
					Response result = mMediaDataManager.setNas(mNas);
					if(isCancelled()) {
						Log.w(TAG, "canceled : after setNas");
						return NasProtocolTask.CANCELLED;
					}
					ret = result.mCode;
					if(ret == 200) {
						// Only a 200 response replaces the root listing, so error results leave
						// the earlier list untouched.
						mMediaDataManager.setFileList("/", result.getList());
					}
				} else {
					ret = 403;
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.d(TAG, "onPostExecute : result = " + Integer.toString(result));
				// On success it redraws, shows the flipper, sets the header, hides the NAS list,
				// selects icon style and registers for menu events.
				if (result == 200) {
					refresh();
					mFileViewFlipper.setVisibility(View.VISIBLE);
					setThumbnailsHeader();
					mViewController.hiddenNasList();
					showIconStyle();

					WebAccess.mOptionsMenuListener = mFileViewController;

					WindowManager wm = mActivity.getWindowManager();
					Display display = wm.getDefaultDisplay();
					// For example, with a 1280-pixel display and an 1100-pixel grid this stores
					// 180, which setViewHeight later subtracts.
					mNotiHeadHeight = display.getHeight() - mThumbGridView.getHeight() ;


				} else {
					showNetworkErrorDialog(result);
				}
				super.onPostExecute(result);
			}
		}.execute((Void)null);
	}


	/**
	 * Sets the NAS globally before SharedFileViewer checks the link. The result arrives in
	 * SharedFileViewerListenerImp.onCompleteAccessCheck.
	 */
	public void checkSharedLinkAccess(Nas nas) {
		Log.d(TAG, "checkSharedLinkAccess");
		mNas = nas;
		NasProtocol.setNas(mNas);
		mSharedFileViewer.checkSharedLinkAccess(nas);
	}


	public void showSharedFile(Nas nas) {
		Log.d(TAG, "[showSharedFile] Name = "+ nas.getName());
		// Passes mNas, the NAS stored by checkSharedLinkAccess or showFileView. The nas argument
		// is only logged.
		mSharedFileViewer.showSharedFile(mNas);

		WebAccess.mOptionsMenuListener = mFileViewController;
	}

	/**
	 * Skips redirect and login and only runs the version check and root listing. On success the
	 * state becomes SHARE_LIST and the header shows the share directory name.
	 */
	public void showSharedFileView(Nas nas) {
		Log.d(TAG, "[showSharedFileView] Name = "+ nas.getName());
		Log.d(TAG, "getNasSharePath="+nas.getNasSharePath());

		new NasProtocolTask(mActivity, true) {

			@Override
			protected void onPreExecute() {
				mMessage = mActivity.getString(R.string.now_loading);
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				Integer ret = 0;

				// Uses the stored mNas rather than the nas parameter, so checkSharedLinkAccess
				// must have set it first.
				mLoginManager.setNas(mNas);
				Boolean res = mLoginManager.version();

				if(isCancelled()) {
					Log.w(TAG, "canceled : after version");
					return NasProtocolTask.CANCELLED;
				}

				if(res) {
					Response result = mMediaDataManager.setNas(mNas);
					if(isCancelled()) {
						Log.w(TAG, "canceled : after setNas");
						return NasProtocolTask.CANCELLED;
					}
					ret = result.mCode;
					if(ret == 200) {
						mMediaDataManager.setFileList("/", result.getList());
					}
				} else {
					ret = 403;
				}

				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				Log.d(TAG, "onPostExecute : result = " + Integer.toString(result));
				if (result == 200) {
					refresh();
					mViewState = FileViewState.SHARE_LIST;
					mFileViewFlipper.setVisibility(View.VISIBLE);
					setNasShareHeader(mNas.getShareDirName());
					mViewController.hiddenNasList();
					showIconStyle();
					WebAccess.mOptionsMenuListener = mFileViewController;
				}else{
					showNetworkErrorDialog(result);
				}
				super.onPostExecute(result);
			}
		}.execute((Void)null);
	}

	/**
	 * Maps a result code to the error UI. Code 0 opens the re-login dialog and leaves message
	 * empty, so no dialog is shown. 403, 404, -2, -4, -5 and any other code show the error dialog
	 * after returning to the NAS list.
	 */
	protected void showNetworkErrorDialog(Integer result)
	{
		// An empty message marks branches that must not show the shared dialog. The session branch
		// opens its own dialog instead.
		String message = "";
		switch (result) {
		case 403:
			message = mActivity.getString(R.string.auth_error);
			onError();
			break;
		case 404:
			message = mActivity.getString(R.string.cd_error);
			onError();
			break;
		case NasProtocol.UNKNOWN_HOST_EXCEPTION:
		case NasProtocol.SOCKET_EXCEPTION:
			message = mActivity.getString(R.string.network_error);
			onError();
			break;
		case NasProtocol.NETWORK_PROTOCOL_EXCEPTION:
			message = mActivity.getString(R.string.ssl_protcol_error);
			Log.e(TAG, "SSL ERRROR!!");
			onError();
			break;
		case NasProtocol.SESSION_ERROR:
			onSessionError();
			break;
		default:
			message = mActivity.getString(R.string.nas_protcol_error);
			onError();
			break;
		}
		if (!message.equals("")) {
			// The title is reset because AudioPlayTask and openWithDownload also use this shared
			// dialog and leave their own titles in it.
			mSimpleErrorDialog.setTitle(mActivity.getString(R.string.error));
			mSimpleErrorDialog.setMessage(message);
			mSimpleErrorDialog.show();
		}
	}

	/**
	 * Shows the current directory name combined with the NAS name, except at the top of a
	 * share-link listing, where the share directory name is shown instead.
	 */
	public void setThumbnailsHeader() {
		String dirCurrent = mMediaDataManager.getCurrentDirNameNasName();
		if(mViewState == FileViewState.SHARE_LIST && mMediaDataManager.isTopDirectory() == MediaDataManager.TOP_DIRECTORY) {
			dirCurrent = mNas.getShareDirName();
		}
		mHeaderText.setVisibility(View.VISIBLE);
		mHeaderText.setText(dirCurrent);
		// Any call to this method also makes the back key navigate up a directory again, so
		// handlers that leave the viewer call it to restore that behavior.
		mOnBackKey = mUpDirButtonClickListener;

		Log.d(TAG, "[setThumbnailsHeader] dirCurrent=" + dirCurrent);
	}

	/**
	 * Same as setThumbnailsHeader but with a caller-supplied title. It is used when a share-link
	 * listing first loads.
	 */
	public void setNasShareHeader(String dirCurrent) {
		mHeaderText.setVisibility(View.VISIBLE);
		mHeaderText.setText(dirCurrent);
		mOnBackKey = mUpDirButtonClickListener;
	}

	public void notifyOperation() {
		// Called at the start of most user handlers so LoginManager sees user activity.
		mLoginManager.notifyOperation();
	}

	/**
	 * Hides the file view while the login view is open. onFinishLoginView makes it visible again.
	 */
	public class LoginButtonClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.d(TAG, "LoginButtonClickListener:onClick");
			mFileViewFlipper.setVisibility(View.INVISIBLE);
			mLoginManager.showLoginView();
			return false;
		}
	};

	/**
	 * On success sets LOGIN and, only when at the top directory, reloads the root listing in the
	 * background. Whether or not login succeeded, the flipper is shown again and the header and
	 * back key are reset.
	 */
	@Override
	public void onFinishLoginView(Boolean bLogin) {
		if (bLogin) {
			mViewState = FileViewState.LOGIN;
			Log.d(TAG, "onFinishLoginView");
			switch(mMediaDataManager.isTopDirectory()){
				case MediaDataManager.TOP_DIRECTORY:
				{
					new NasProtocolTask(mActivity, false) {
						@Override
						protected Integer doInBackground(Void... params) {
							// Reloads "/" first and then the current listing, returning the second
							// reload's code so onPostExecute can show an error for it.
							mMediaDataManager.reload("/");
							return mMediaDataManager.reload().mCode;
						}

						@Override
						protected void onPostExecute(Integer result) {
							if(result == 200) {
								refresh();
							}
							else {
								showNetworkErrorDialog(result);
							}
							super.onPostExecute(result);
						}
					}.execute((Void)null);
				}
				break;
				default:
				break;
			}
		}
		mFileViewFlipper.setVisibility(View.VISIBLE);
		setThumbnailsHeader();
	}

	/**
	 * Logs out through LoginManager, then resets the view and listing through onLogout.
	 */
	public class LogoutButtonClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.d(TAG, "LogoutButtonClickListener:onClick");
			mLoginManager.logout();

			onLogout();
			return false;
		}
	};

	/**
	 * Reloads the root listing in the background and then unwinds the flipper. From child 1 it
	 * goes back to the list through the thumbs handler, and from child 2 through the tiles-to-list
	 * handler.
	 */
	@Override
	public void onLogout()
	{
		Log.e(TAG,"onLogout");
		new NasProtocolTask(mActivity, false) {
			@Override
			protected Integer doInBackground(Void... params) {
				Response result = mMediaDataManager.setPath("/");
				if(result.mCode == 200) {
					mMediaDataManager.setFileList("/", result.getList());
				}
				return result.mCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				int displId = mFileViewFlipper.getDisplayedChild();
				switch (displId) {
				case 1:
					mThumbsButtonClickListener.onMenuItemClick(null);
					break;
				case 2:
					mTilesBackButtonToFileListClickListener.onMenuItemClick(null);
					break;
				default:
					break;
				}
				// Only a successful reload finishes the logout UI: state LOGOUT, cookies cleared,
				// edit menu closed, full screen off and a toast. Otherwise the error dialog and
				// return to the NAS list run.
				if(result == 200) {
					mViewState = FileViewState.LOGOUT;
					NasProtocol.clearCookie();
					setThumbnailsHeader();
					mEditMenu.hideMenu();
					mViewController.offFullScreen();
					mImageViewer.setFullScreenMode(false);

					String msg = mActivity.getString(R.string.logout_msg);
					Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
					toast.show();
				} else {
					showNetworkErrorDialog(result);
					onError();
				}
			}
		}.execute();
	}

	/**
	 * Returns to the NAS list: hides the flipper on child 0, clears the state and cookies, closes
	 * the edit menu and leaves full screen. Other error paths use this method as the common
	 * fallback.
	 */
	public void onError() {
		mFileViewFlipper.setVisibility(View.INVISIBLE);
		mFileViewFlipper.setDisplayedChild(0);
		mShowNasListListener.showNasList();
		mViewState = FileViewState.LOGOUT;
		NasProtocol.clearCookie();
		mEditMenu.hideMenu();
		mViewController.offFullScreen();
		mImageViewer.setFullScreenMode(false);
	}

	/**
	 * Shows a non-cancelable dialog. Its OK button logs out and logs in again in the background.
	 * Only a failed login moves to LOGOUT and runs onLogout, and a successful one leaves the
	 * current view as it was.
	 */
	public void onSessionError() {
		Log.w(TAG,"onSessionError");

		AlertDialog.Builder aldiag = new AlertDialog.Builder(mActivity);
		aldiag.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new NasProtocolTask(mActivity, false) {
					boolean ret;

					@Override
					protected Integer doInBackground(Void... params) {
						mLoginManager.logout();
						ret = mLoginManager.login();
						// The outcome travels in the ret field instead of the task result, and
						// onPostExecute reads ret.
						return null;
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						if(!ret) {
							mViewState = FileViewState.LOGOUT;
							onLogout();
						}
					}
				}.execute();
			}
		});
		aldiag.setCancelable(false);
		AlertDialog dialogSession = aldiag.create();
		dialogSession.setTitle(mActivity.getString(R.string.session_error));
		dialogSession.setMessage(mActivity.getString(R.string.re_login_message));
		dialogSession.show();
	}

	/**
	 * setVisiblePosision runs before the notify so the adapter's visible range is updated when it
	 * redraws.
	 */
	public void refresh() {
		mCurrentAdpter.setVisiblePosision();
		mCurrentAdpter.notifyDataSetChanged();
	}

	private void setCurrentAdpter(BaseAdapter adpter) {
		// The cast requires a WebAccessViewAdapter. Each caller in this class passes one of the
		// three adapters created in init.
		mCurrentAdpter = (WebAccessViewAdapter)adpter;
		Log.d(TAG, "[setCurrentAdpter] mCurrentAdpter = " + mCurrentAdpter);
		refresh();
	}


	/**
	 * In edit mode a tap toggles the item's check mark. Otherwise it must take
	 * WebAccess.touchSemaphore, and taps that arrive while it is held are logged and ignored.
	 */
	private class ThumbItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			notifyOperation();
			if(mEditMenu.isOpened()){
				mMediaDataManager.flipCheck(index);
				mEditMenu.setEditButtonEnable();
				refresh();
			}
			else if (!WebAccess.touchSemaphore.tryAcquire()) {
				Log.w(TAG,"can not get Semaphore");
			}
			else {
				// Converts the tapped position, which may come from a filtered music, video or
				// image list, into an index in the full file list.
				mAllListItemIdx = mMediaDataManager.convertIndexAllFile(index);
				ListState status = mMediaDataManager.getListState();
				// In image list state the position is already a photo index. In other states it is
				// converted through getIndexOfPhotoList.
				if ( status == ListState.LIST_STATE_IMAGE ) {
					mPhotoIdx = index;
				} else {
					mPhotoIdx = mMediaDataManager.getIndexOfPhotoList(index);
				}
				// For a directory, the semaphore stays held until the listing task's onPostExecute
				// releases it, so further taps are dropped while the directory loads.
				if (mMediaDataManager.isDirectory(mAllListItemIdx)) {
					new NasProtocolTask(mActivity, true) {
						@Override
						protected void onPreExecute() {
							mMessage = mActivity.getString(R.string.now_loading);
							super.onPreExecute();
						}

						@Override
						protected Integer doInBackground(Void... params) {
							Response res = mMediaDataManager.downDirectory(mAllListItemIdx);
							// A cancelled task returns the raw code without changing the listing.
							if(isCancelled()) {
								return res.mCode;
							}
							if (res.mCode == 200) {
								mMediaDataManager.setFileListDownDirectory(mAllListItemIdx, res.getList());
							}

							return res.mCode;
						}

						@Override
						protected void onPostExecute(Integer result) {
							// Released before any other UI work, so an error dialog shown below
							// does not keep taps blocked.
							WebAccess.touchSemaphore.release();
							super.onPostExecute(result);
							if (result == 200) {
								refresh();
								setThumbnailsHeader();
							} else {
								showNetworkErrorDialog(result);
							}
						}
					}.execute((Void)null);
				}
				else {
					/* Intent */
					if (showPlayerView()) {
						// Advances from the list to the viewer only when showPlayerView displays
						// the item inside the flipper, that is for images, HTML and text.
						showNextView();
					}
					// Released right away for non-directories, because the other media types start
					// their own tasks or dialogs.
					WebAccess.touchSemaphore.release();
				}
			}
		}
	};

	/**
	 * Two phases. doInBackground gets a temporary share URL for the chosen track and starts
	 * playback with that single track. After success, a worker thread probes the other tracks by
	 * extension, rebuilds the play list around the start track, and fetches the remaining share
	 * URLs one by one.
	 */
	private class AudioPlayTask extends NasProtocolTask {
		Semaphore mSemaphore = new Semaphore(1);
		/**
		 * Field initializers run at construction, so the audio path list and view state are
		 * captured when the task is created, not when it executes.
		 */
		ArrayList<String> filePathList = mMediaDataManager.getAudioList();
		ArrayList<PlayMediaInfo> mInfoList = new ArrayList<PlayMediaInfo>();
		ArrayList<PlayMediaInfo> mLoadingInfoList = new ArrayList<PlayMediaInfo>();
		Response mRes;
		/**
		 * Compared later with the live mViewState to detect a logout that happened after playback
		 * began.
		 */
		FileViewState mCurrState = mViewState;
		int mIndex;
		/**
		 * Position of the start track in mInfoList after unplayable entries are removed.
		 */
		int startIndex = 0;
		String startPath;

			public AudioPlayTask(Activity activity) {
			super(activity, true);
		}

		public void setIndex(int index) {
			mIndex = index;
		}

		@Override
		protected void onPreExecute() {
			mMessage = mActivity.getString(R.string.now_loading);

			// Builds one PlayMediaInfo per audio path on the UI thread before the background step
			// reads mInfoList by index.
			for(String path : filePathList) {
				PlayMediaInfo info = new PlayMediaInfo();
				info.mPath = path;
				mInfoList.add(info);
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// mIndex must be a valid position in the audio list. Callers pass 0 or the result of
			// getIndexOfAudioList.
			PlayMediaInfo info = mInfoList.get(mIndex);
			startPath = info.mPath;
			Log.d(TAG, "startPath = " + startPath);

			NasProtocolShareTemp share = NasProtocolShareTemp.getInstance();
			share.setDirPath(info.mPath);
			share.setRedirect(false);
			mRes = share.Execute();
			if(isCancelled()) {
				Log.w(TAG, "cancelled");
				return NasProtocolTask.CANCELLED;
			}
			if (mRes.mCode == 200) {
				Log.d(TAG, "Share OK");
				// On success the response message holds the shared URL. mGet marks the entry as
				// already fetched so the worker thread skips it.
				info.mSharedUrl = mRes.mMessage;
				info.mGet = true;
				mInfoList.set(mIndex, info);

				mLoadingInfoList = new ArrayList<PlayMediaInfo>();
				mLoadingInfoList.add(info);
				// A refused start is turned into code 1. onPostExecute then stops playback and,
				// through the default branch, shows music_play_error without leaving the file
				// view.
				if(!mService.startMusicPlay(mLoadingInfoList, 0)) {
					// NG
					mRes.mCode = 1;
				}
			} else {
				Log.d(TAG, "Share NG");
			}
			return mRes.mCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result != 200) {
				// Any non-200 result first stops playback, then picks a message. The session
				// branch leaves msg empty so only the re-login dialog appears.
				mService.finishMusicPlay();
				String msgTitle = mActivity.getString(R.string.menu_music_play);
				String msg = "";
				switch(result) {
				case NasProtocol.SESSION_ERROR:
					onSessionError();
					break;
				case 404:
					msg = mActivity.getString(R.string.file_get_error);
					onError();
					break;
				case NasProtocol.IO_EXCEPTION:
				case NasProtocol.SOCKET_EXCEPTION:
				case NasProtocol.NAS_PROTOCOL_EXCEPTION:
					msg = mActivity.getString(R.string.command_socket_error);
					onError();
					break;
				default:
					msg = mActivity.getString(R.string.music_play_error);
					break;
				}
				if(!msg.equals("")) {
					mSimpleErrorDialog.setTitle(msgTitle);
					mSimpleErrorDialog.setMessage(msg);
					mSimpleErrorDialog.show();
				}
			} else {
			new Thread(
				new Runnable() {

					@Override
					public void run() {
						Log.d(TAG,"initial InfoList");
						for(int i = 0; i < mInfoList.size(); i++) {
							Log.d(TAG, mInfoList.get(i).mPath);
						}
						PlayMediaInfo info = mInfoList.get(mIndex);
						NasProtocolShareTemp share = NasProtocolShareTemp.getInstance();

						// These lists cache results per extension. The first track's extension and
						// the configured resource list count as playable without probing, and
						// every other extension is probed once.
						ArrayList<String> playableTypeList = new ArrayList<String>();
						ArrayList<String> notPlayableTypeList = new ArrayList<String>();
						String exe = FileUtil.getExtension(info.mPath);
						playableTypeList.add(exe);
						Log.d(TAG, "first exe = " + exe);
						String[] setting_play_list = mActivity.getResources().getStringArray(R.array.mediatype_list_audio_playable_download);
						for(int i = 0 ; i < setting_play_list.length; i++) {
							playableTypeList.add(setting_play_list[i]);
						}

						for(int i = 0; i < mInfoList.size(); i++) {
							// Stops probing as soon as the service's play list is no longer the
							// single-track list this task started, for example after another play
							// request.
							if(!mService.equalsPlayList(mLoadingInfoList)) {
								break;
							}

							PlayMediaInfo checkInfo = mInfoList.get(i);
							String checkExe = FileUtil.getExtension(checkInfo.mPath);
							if(notPlayableTypeList.contains(checkExe)) {
								Log.d(TAG, "not playable : " + checkInfo.mPath);
							} else if (playableTypeList.contains(checkExe)) {
								Log.d(TAG, "playable : " + checkInfo.mPath);
							} else {
								Log.d(TAG, "check : " + checkInfo.mPath);
								// Probing makes a share URL and asks the service whether it plays.
								// An extension that fails goes into notPlayableTypeList, so later
								// files with it are kept without another probe.
								share.setDirPath(checkInfo.mPath);
								mRes = share.Execute();
								checkInfo.mGet = true;

								if(mRes.mCode == 200) {
									checkInfo.mSharedUrl = mRes.mMessage;
									mInfoList.set(i, checkInfo);

									boolean result = mService.checkPlayable(checkInfo.mSharedUrl);
									if(result) {
										Log.d(TAG, "play check OK");
										playableTypeList.add(checkExe);
									} else {
										Log.d(TAG, "play check NG");
										notPlayableTypeList.add(checkExe);
										// The i-- makes up for the removal. For [a.mp3, b.xyz,
										// c.mp3], removing b at i=1 sets i to 0, and the loop
										// increment then visits c at 1.
										mInfoList.remove(i--);
									}

								} else {
									// A failed share request drops only this entry. Its extension
									// is not cached, so the next file with the same extension is
									// probed again.
									mInfoList.remove(i--);
								}
							}
						}

						/* check */
						Log.d(TAG,"playableTypeList");
						for(int i = 0; i < playableTypeList.size(); i++) {
							Log.d(TAG, playableTypeList.get(i));
						}
						Log.d(TAG,"notPlayableTypeList");
						for(int i = 0; i < notPlayableTypeList.size(); i++) {
							Log.d(TAG, notPlayableTypeList.get(i));
						}
						Log.d(TAG,"mPlayableInfoList");
						for(int i = 0; i < mInfoList.size(); i++) {
							Log.d(TAG, mInfoList.get(i).mPath);
						}

						/* not playable 対応 */
						for(int i = 0; i < mInfoList.size(); i++) {
							// Finds the start track's new position after removals, so the play
							// list refresh below keeps it as the starting track.
							if(mInfoList.get(i).mPath.equals(startPath)) {
								startIndex = i;
							}
						}
						try {
							mSemaphore.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Checks again under mSemaphore that no other play request replaced the
						// list before the playlist is swapped in.
						if(!mService.equalsPlayList(mLoadingInfoList)) {
							mSemaphore.release();
							return;
						}

						mActivity.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									// refreshPlayList is posted to the UI thread, while the loop
									// below keeps running on the worker thread.
									mService.refreshPlayList(mInfoList, startIndex);
								}
							});
						mSemaphore.release();

						// Walks the remaining tracks in circular order after the start. With 4
						// tracks and startIndex 2, i=1..3 visits indices 3, 0 and 1.
						for(int i = 1; i < mInfoList.size(); i++) {

							PlayMediaInfo item = mInfoList.get((startIndex+i)%mInfoList.size());

							try {
								mSemaphore.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// If the user logged out after starting from a logged-in view, entries
							// are marked fetched without a request and nothing is pushed to the
							// service.
							if(mCurrState == FileViewState.LOGIN && mViewState == FileViewState.LOGOUT) {
								item.mGet = true;
								mSemaphore.release();
							} else {

								// Only entries not already fetched in phase one or during probing
								// get a new share URL.
								if(!item.mGet) {
									share.setDirPath(item.mPath);
									mRes = share.Execute();
									item.mSharedUrl = mRes.mMessage;
									item.mGet = true;
								}

								// Compares against mInfoList because refreshPlayList installed it
								// as the service's list. A mismatch means another play request
								// took over, so the loop ends.
								if(!mService.equalsPlayList(mInfoList)) {
									mSemaphore.release();
									break;
								}

								if(mRes.mCode == 200) {
									mInfoList.set((startIndex+i)%mInfoList.size(),item);

									mActivity.runOnUiThread(
											new Runnable() {
												@Override
												public void run() {
													// Passes -1 instead of a start index, for refreshes
													// that only add a URL to an existing entry.
													mService.refreshPlayList(mInfoList, -1);
												}
											});

								}
								mSemaphore.release();
							}
						}
					}
				}
			).start();
			}
		}
	}
	/**
	 * Before playing the current folder from its first audio track, scans the file sizes and asks
	 * for confirmation if any wav file reaches the music_size_limit resource. The scan stops at
	 * the first such file.
	 */
	private class MusicPlayButtonClickListener implements MenuItem.OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			String dirPath = mMediaDataManager.getDirPath();
			ArrayList<Pair<String, Long>> songLists = mMediaDataManager.getFileSize(dirPath);
			boolean bWarning=false;
			for(int i=0; i<songLists.size();i++){
				if(songLists.get(i).first.equals("wav")){
					if(songLists.get(i).second >= mActivity.getResources().getInteger(R.integer.music_size_limit) ){
						Log.d(TAG , "music size is " +songLists.get(i).first+" "+String.valueOf(songLists.get(i).second) );
						bWarning = true;
						break;
					}
				}
			}
			if(bWarning){
				new AlertDialog.Builder(mActivity)
					.setTitle(mActivity.getResources().getString(R.string.alert))
					.setMessage(mActivity.getResources().getString(R.string.music_play_alert))
					.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AudioPlayTask audioPlayTask = new AudioPlayTask(mActivity);
							audioPlayTask.setIndex(0);
							audioPlayTask.execute();
						}
					})
					.setNegativeButton(mActivity.getResources().getString(R.string.cancel), null)
					.setCancelable(false)
					.create().show();
			}
			else{
				AudioPlayTask audioPlayTask = new AudioPlayTask(mActivity);
				audioPlayTask.setIndex(0);
				audioPlayTask.execute();
			}
			return false;
		}
	}

	private class MusicStopButtonClickListener implements MenuItem.OnMenuItemClickListener {
		/**
		 * Only pauses the service. The menu code shows this item only while the service reports it
		 * is playing.
		 */
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			mService.pauseMusicPlay();
			return false;
		}
	}

	/**
	 * Returns true only when the item is shown inside the flipper (image, HTML, text), telling the
	 * caller to flip to the viewer. Types handled by other activities, dialogs or tasks return
	 * false.
	 */
	private boolean showPlayerView() {
		MediaData.MediaType what = mMediaDataManager.getMediaType(mAllListItemIdx);
		boolean ret = true;

		switch ( what ) {

		case IMAGE:
			Log.d(TAG, "showPlayerView : index = " + mPhotoIdx);
			mViewController.offFullScreen();
			mImageViewer.setFullScreenMode(false);
			// Back then returns from the image viewer to the thumbnail list.
			mOnBackKey=mThumbsButtonClickListener;
			{
				mImageViewer.setVisibility(View.VISIBLE);
				mWebViewLayout.setVisibility(View.GONE);
				// The image list state makes mPhotoIdx line up with the list the viewer walks
				// through.
				mMediaDataManager.setListState(ListState.LIST_STATE_IMAGE);
				mImageViewer.show(mPhotoIdx);
			}
			break;

		// Gets a temporary share URL with redirect on and hands it to an external app through
		// ACTION_VIEW with the file's MIME type. The result comes back under REQUEST_PLAYER.
		case MOVIE:
		case MOVIE_PLAY:
		case AUDIO:
			// START INTENT
			ret = false;

			mImageViewer.setVisibility(View.GONE);
			new NasProtocolTask(mActivity, true) {
				MediaData media = null;
				String mUri = "";
				@Override
				protected void onPreExecute() {
					media = mMediaDataManager.getMediaData(mAllListItemIdx);
					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					NasProtocolShareTemp share = NasProtocolShareTemp.getInstance();
					share.setDirPath(media.file.getPath());
					share.setRedirect(true);
					Response res = share.Execute();
					mUri = res.mMessage;
					Log.d(TAG, "share result message = " + res.mMessage);
					return res.mCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					if (result == 200) {
						try {
							Uri uri = Uri.parse(mUri);
							Intent intent = new Intent();
							intent.setDataAndType(uri, media.mimeType);
							intent.setAction(Intent.ACTION_VIEW);
							mActivity.startActivityForResult(intent, WebAccess.REQUEST_PLAYER);
						} catch (ActivityNotFoundException e) {
							mActivity.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(mActivity, mActivity.getString(R.string.cannot_find_player), Toast.LENGTH_SHORT).show();
									
								}
							});
						}
					}
					else {
						showNetworkErrorDialog(result);
					}

				}
			}.execute();
			break;
		// Archives are not opened. The tap only gives a short vibration.
		case ARCHIVE:
			ret = false;
			KeyBoardUtil.vibrateShort(mActivity);
			break;
		// Same large-wav check as the music menu, but it scans every file without stopping early.
		// Playback then starts at the tapped track's position in the audio list.
		case AUDIO_PLAY:
			/** Music Player **/
			Log.d(TAG, "AUDIO ICON Pushed");

			/* Check File size  */
			String dirPath = mMediaDataManager.getDirPath();
			ArrayList<Pair<String, Long>> songLists = mMediaDataManager.getFileSize(dirPath);
			boolean bWarning=false;
			for(int i=0; i<songLists.size();i++){
				if(songLists.get(i).first.equals("wav")){
					if(songLists.get(i).second >= mActivity.getResources().getInteger(R.integer.music_size_limit) ){
						Log.d(TAG , "music size is " +songLists.get(i).first+" "+String.valueOf(songLists.get(i).second) );
						bWarning = true;
					}
				}
			}

			/* warning Alert and play */
			if(bWarning){
				new AlertDialog.Builder(mActivity)
					.setTitle(mActivity.getResources().getString(R.string.alert))
					.setMessage(mActivity.getResources().getString(R.string.music_play_alert))
					.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AudioPlayTask audioPlayTask = new AudioPlayTask(mActivity);
							int index = mMediaDataManager.getIndexOfAudioList(mAllListItemIdx);
							audioPlayTask.setIndex(index);
							audioPlayTask.execute();
						}
					})
					.setNegativeButton(mActivity.getResources().getString(R.string.cancel), null)
					.setCancelable(false)
					.create().show();
			}
			/* just play */
			else{

				AudioPlayTask audioPlayTask = new AudioPlayTask(mActivity);
				int index = mMediaDataManager.getIndexOfAudioList(mAllListItemIdx);
				audioPlayTask.setIndex(index);
				audioPlayTask.execute();
			}

			ret = false;
			break;

		// Switches to the web layout with a placeholder page right away, then loads the share URL
		// into the WebView once it is known.
		case HTML:
		case TEXT:
			new NasProtocolTask(mActivity, true) {
				MediaData media = null;
				String mUri = "";

				@Override
				protected void onPreExecute() {
					media = mMediaDataManager.getMediaData(mAllListItemIdx);
					mHeaderText.setText(media.file.getName());
					mImageViewer.setVisibility(View.GONE);
					mWebViewLayout.setVisibility(View.VISIBLE);

					mHeaderText.setVisibility(View.VISIBLE);
					// Back, and cancelling the loading dialog through cancel below, return to the
					// thumbnail list.
					mOnBackKey = mThumbsButtonClickListener;
					WebView webView = (WebView) mActivity.findViewById(R.id.WebViewer);
					webView.loadDataWithBaseURL("about:blank", "loading...", "text/html", "UTF-8", null);

					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					NasProtocolShareTemp share = NasProtocolShareTemp.getInstance();
					share.setDirPath(media.file.getPath());
					share.setRedirect(false);
					Response res = share.Execute();
					mUri = res.mMessage;
					Log.d(TAG, "share result message = " + res.mMessage);
					return res.mCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					if(result == 200) {
						WebView webView = (WebView) mActivity.findViewById(R.id.WebViewer);
						webView.loadUrl(mUri);
						// Setting a WebViewClient keeps link navigation inside this WebView
						// instead of passing it to another app.
						webView.setWebViewClient(new WebViewClient(){});
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setJavaScriptEnabled(true);
					}
					else {
						showNetworkErrorDialog(result);
					}
				}

				@Override
				protected void cancel() {
					super.cancel();
					mOnBackKey.onMenuItemClick(null);
				}
			}.execute();
			break;
		// Every other media type is downloaded to local storage and opened from there.
		default:
			ret = false;
			openWithDownload();
			break;
		}

		return ret;
	}

	private void openWithDownload() {
		Log.d(TAG, "openWithDownload : index = " + mAllListItemIdx);
		/* SD CARD CHECK */
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mSimpleErrorDialog.setTitle(mActivity.getString(R.string.sd_card_not_available));
			mSimpleErrorDialog.setMessage(mActivity.getString(R.string.sd_card_not_available_msg));
			mSimpleErrorDialog.show();
			return;
		}

		/* download */
		new NasProtocolTask(mActivity, true) {
			String filePath;
			MediaData media;
			NasProtocolDownload mDownload;

			@Override
			protected void onPreExecute() {
				media = mMediaDataManager.getMediaData(mAllListItemIdx);
				String dirPath = Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/Open/";

				/* clear previously opened files */
				File outDir = new File(dirPath);
				// list returns null when the folder does not exist yet, in which case there is
				// nothing to delete.
				String[] filelist = outDir.list();
				if (filelist != null) {
					for(int i = 0; i < filelist.length; i++) {
						File f = new File(dirPath + filelist[i]);
						f.delete();
					}
				}

				String fileName = media.file.getName();
				// The target is used only when it resolves inside the Open folder. A name like
				// ../x resolves outside, leaves filePath null, and ends in the file_get_error
				// dialog.
				if (isInsideDir(outDir, new File(outDir, fileName))) {
					filePath = dirPath + fileName;
				} else {
					filePath = null;
				}
				mDownload = NasProtocolDownload.getInstance();
				mMessage = mActivity.getString(R.string.now_loading);
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// -1 is not 200, so onPostExecute shows the file_get_error dialog.
				if (filePath == null) {
					return -1;
				}
				mDownload.setTempName(filePath);
				mDownload.setPath(media.file.getPath());
				return mDownload.Execute().mCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 200) {
					try {
						Uri uri = Uri.parse("file://" + filePath);
						Log.d(TAG, "uri:" + uri.toString());
						Intent intent = new Intent();
						intent.setDataAndType(uri, media.mimeType);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						mActivity.startActivityForResult(intent, WebAccess.REQUEST_PLAYER);
					} catch (ActivityNotFoundException e) {
						String msg = mActivity.getString(R.string.cannot_find_player);
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					mSimpleErrorDialog.setTitle(mActivity.getString(R.string.long_tap_menu_open));
					mSimpleErrorDialog.setMessage(mActivity.getString(R.string.file_get_error));
					mSimpleErrorDialog.show();
				}
				super.onPostExecute(result);
			}

			// Tells the downloader to stop before the base task cancels.
			@Override
			protected void cancel() {
				Log.d(TAG, "cancel");
				mDownload.setCancel();
				super.cancel();
			}
		}.execute();
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. The trailing separator stops
	 * a sibling such as Open2 from matching the Open prefix. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Moves forward one child, from list to viewer or from viewer to tiles.
	 */
	public void showNextView() {
		mFileViewFlipper.setInAnimation(IN_FROM_RIGHT);
		mFileViewFlipper.setOutAnimation(OUT_TO_LEFT);
		mFileViewFlipper.showNext();
	}

	//Tiles only
	public void showPostNextView() {
		/* Supports pre-previous views only for Tiles++ */
		mImageViewer.hide();
		// Jumps forward two children, from the list (0) straight to the tiles (2), after hiding
		// the viewer in between.
		mFileViewFlipper.setInAnimation(IN_FROM_RIGHT);
		mFileViewFlipper.setOutAnimation(OUT_TO_LEFT);
		mFileViewFlipper.showNext();
		mFileViewFlipper.showNext();
	}

	/**
	 * Moves back one child with the left-to-right animation pair.
	 */
	private void showPreviousView() {
		mFileViewFlipper.setInAnimation(IN_FROM_LEFT);
		mFileViewFlipper.setOutAnimation(OUT_TO_RIGHT);
		mFileViewFlipper.showPrevious();
	}

	//tiles only
	private void showPrePreviousView() {
		/* Supports pre-previous views only for Tiles++ */
		mImageViewer.hide();
		// Jumps back two children, from the tiles (2) to the list (0).
		mFileViewFlipper.setInAnimation(IN_FROM_LEFT);
		mFileViewFlipper.setOutAnimation(OUT_TO_RIGHT);
		mFileViewFlipper.showPrevious();
		mFileViewFlipper.showPrevious();
	}

	/**
	 * Leaves the viewer for the thumbnail list: full screen off, the remembered thumbnail adapter
	 * restored, the filter cleared to ALL, the viewer ended and the flipper moved back. Exceptions
	 * are only printed.
	 */
	private class ThumbsButtonClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.d(TAG, "ThumbsButtonClickListener");
			notifyOperation();
			mViewController.offFullScreen();
			mImageViewer.setFullScreenMode(false);
			setCurrentAdpter(mCurrentThumbAdpter);
			mMediaDataManager.setListState(ListState.LIST_STATE_ALL);
			try {
				mImageViewer.endImageViewer();
				showPreviousView();
				refresh();
				setThumbnailsHeader();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	};

	/**
	 * Reopens the last selected item from the tiles. It moves back to the viewer only when the
	 * item displays inside the flipper.
	 */
	private class TilesBackButtonClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			/* Back from player to Tiles */
			Log.d(TAG, "TilesBackButtonClickListener:onMenuItemClick");
			notifyOperation();
			if (showPlayerView()) {
				mViewController.offFullScreen();
				mImageViewer.setFullScreenMode(false);
				mImageViewer.setGalleryNumber();
				showPreviousView();
			}
			 else {
				WebAccess.touchSemaphore.release();
			}
			return false;
		}
	}

	/**
	 * Returns from the tiles to the list. It sets image state while moving back two children and
	 * redraws, then switches to ALL and redraws again.
	 */
	private class TilesBackButtonToFileListClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			/* Back from tiles to file list */
			Log.d(TAG, "TilesBackButtonToFileListClickListener:onMenuItemClick");
			notifyOperation();
			mViewController.offFullScreen();
			mImageViewer.setFullScreenMode(false);

			mMediaDataManager.setListState(ListState.LIST_STATE_IMAGE);
			showPrePreviousView();/* Supports pre-previous views only for Tiles++ */
			setThumbnailsHeader();
			setCurrentAdpter(mCurrentThumbAdpter);
			refresh();
			mMediaDataManager.setListState(ListState.LIST_STATE_ALL);
			refresh();
			return false;
		}
	}
	/**
	 * Moves from the viewer to the tiles in full screen with the image-only list and the tile
	 * adapter. Back then returns to the viewer.
	 */
	private class TilesButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			mViewController.offFullScreenGone();
			mImageViewer.setFullScreenMode(true);
			mMediaDataManager.setListState(ListState.LIST_STATE_IMAGE);
			setCurrentAdpter(mTilebGridViewAdapter);
			setThumbnailsHeader();
			mImageViewer.endImageViewer();
			showNextView();
			mOnBackKey = mTilesBackButtonClickListener;
			return false;
		}
	}

	/**
	 * Jumps from the list straight to the tiles with the image-only list. Back then returns to the
	 * list, not to the viewer.
	 */
	private class SearchPictureClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			/* picture search */
			notifyOperation();
			mMediaDataManager.setListState(ListState.LIST_STATE_IMAGE);
			setCurrentAdpter(mTilebGridViewAdapter);
			mViewController.offFullScreenGone();
			mImageViewer.setFullScreenMode(true);
			showPostNextView();
			mOnBackKey = mTilesBackButtonToFileListClickListener;
			mCurrentAdpter.notifyDataSetChanged();
			return false;
		}
	};

	/**
	 * Filters the current view to music in place. The flipper does not move.
	 */
	private class SearchMusicClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			/* music search */
			notifyOperation();
			mMediaDataManager.setListState(ListState.LIST_STATE_MUSIC);
			mCurrentAdpter.notifyDataSetChanged();
			refresh();
			return false;
		}
	};

	private class SearchVideoClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			/* video search */
			notifyOperation();
			mMediaDataManager.setListState(ListState.LIST_STATE_MOVIE);
			mCurrentAdpter.notifyDataSetChanged();
			refresh();
			return false;
		}
	};

	/**
	 * When the tiles are showing, first returns to the list and restores normal screen and header,
	 * then switches to list style.
	 */
	private class ListButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (mFileViewFlipper.getDisplayedChild() == 2) {
				showPrePreviousView();/* Supports pre-previous views only for Tiles++ */
				mViewController.offFullScreen();
				mImageViewer.setFullScreenMode(false);
				setThumbnailsHeader();
			}
			notifyOperation();
			showListStyle();
			return false;
		}
	};

	/**
	 * Clears all check marks and resizes both lists back to full height. It is also used as the
	 * close action for edit mode.
	 */
	private class EditCompButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			mMediaDataManager.clearCheck();

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT) ;
			mThumbGridView.setLayoutParams(param);
			mThumbListView.setLayoutParams(param);
			mEditMenu.hideMenu();
			return false;
		}
	};

	/**
	 * Opens the edit menu before resizing, because setViewHeight reads whether it is open.
	 */
	public class EditButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			mEditMenu.showMenu();
			setViewHeight();
			return false;
		}
	};

	private class IconButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			notifyOperation();
			showIconStyle();
			return false;
		}
	};

	/**
	 * Returns false only when the login view is closed and the flipper is hidden, leaving the key
	 * to the activity. Otherwise it closes the login view, ends edit mode, runs the current back
	 * action, or leaves a share view, in that order.
	 */
	public boolean onBackKeyDown() {
		Log.d(TAG, "[onBackKeyDown] Back key event");
		notifyOperation();
		try {
			if (mLoginManager.isOpened()) {
				mLoginManager.hideLoginView();
				onFinishLoginView(false);
			} else {
				if (mFileViewFlipper.getVisibility() == View.VISIBLE) {
					if(mEditMenu.isOpened()) {
						mEditCompButtonClickListener.onMenuItemClick(null);
					}
					else if (mViewState != FileViewState.SHARE_VIEW ) {
						mOnBackKey.onMenuItemClick(null);
						// Redraws after the back action, because actions such as leaving a filter
						// change the list without calling refresh.
						mCurrentAdpter.notifyDataSetChanged();
					}
					else {
						mViewState = FileViewState.LOGOUT;
						mFileViewFlipper.setDisplayedChild(0);
						mFileViewFlipper.setVisibility(View.INVISIBLE);
						mViewController.offFullScreen();
						mShowNasListListener.showNasList();
						mImageViewer.memoryRecycle();
					}
				}
				else {
					return false;
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "onBackKeyDown : Exception");
			e.printStackTrace();
			if(mViewState == FileViewState.LOGIN) {
				/* LOGOUT */
				mLoginManager.logout();
			}
			onLogout();
		}

		return true;
	}

	/**
	 * In edit mode long presses are consumed and ignored. Otherwise the long-tap menu opens for
	 * the item's full-list index and the current view state.
	 */
	private class ThumbItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int index,
				long id) {
			Log.d(TAG, "onLognPress index = " + index);
			if (mEditMenu.isOpened()) {
				return true;
			}
			mAllListItemIdx = mMediaDataManager.convertIndexAllFile(index);
			MediaData media = mMediaDataManager.getMediaData(mAllListItemIdx);
			mLongTapMenu.show(mAllListItemIdx, media, mViewState);
			return true;
		}
	};

	/**
	 * A tile position is a photo index and is converted to a full-list index. When the item
	 * displays inside the flipper, the view moves back from the tiles to the viewer.
	 */
	private class TileItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Taps arriving while touchSemaphore is held are ignored.
			if (WebAccess.touchSemaphore.tryAcquire()) {
				notifyOperation();
				mAllListItemIdx = mMediaDataManager.getPhotoIndexOfAllList(position);
				mPhotoIdx = position;
				if (showPlayerView()) {
					showPreviousView();
				}
				WebAccess.touchSemaphore.release();
			}
		}
	};

	/**
	 * what is the new orientation constant. The column count follows the same rules as init, and
	 * the list heights are recomputed for the new display size.
	 */
	public void onConfigurationChanged(int what) {
		int grid_column_num = 0;
		if(WebAccess.WINDOW_LARGE) {
			if(what == Configuration.ORIENTATION_PORTRAIT) {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_portrait_for_large);
			} else {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_landscape_for_large);
			}
		} else {
			if(what == Configuration.ORIENTATION_PORTRAIT) {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_portrait);
			} else {
				grid_column_num = mActivity.getResources().getInteger(R.integer.grid_column_num_landscape);
			}
		}

		mThumbGridView.setNumColumns(grid_column_num);
		mThumbGridViewAdapter.onConfigurationChanged(what);
		mImageViewer.setGalleryFrame();
		mImageViewer.onConfigurationChanged(what);
		setViewHeight();
	}

	/**
	 * When the menu opens in edit mode, edit mode is closed instead of preparing items. On the
	 * list child, a non-null WebAccess.streamPath switches to the send group used for uploading
	 * shared files.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (mEditMenu.isOpened()) {
			mEditCompButtonClickListener.onMenuItemClick(null);
		}
		else if (mViewState == FileViewState.SHARE_VIEW) {
		}
		else if (mLoginManager.isOpened()) {
		}
		else if (mFileViewFlipper.getDisplayedChild() == 0) {
			if(WebAccess.streamPath==null) {

				menu.setGroupVisible(R.id.menu_list_group, true);
				/* updated login SW by menu */
				MenuItem loginItem = menu.findItem(R.id.menu_login);
				// Login and logout items are mutually exclusive by state. In SHARE_LIST neither
				// one shows.
				loginItem.setVisible(mViewState == FileViewState.LOGOUT);

				MenuItem logoutItem = menu.findItem(R.id.menu_logout);
				logoutItem.setVisible(mViewState == FileViewState.LOGIN);
				/* updated list SW by menu */
				MenuItem listItem = menu.findItem(R.id.menu_list);
				// Offers list style only while the grid is showing, and icon style only while the
				// list is showing.
				listItem.setVisible(mThumbGridView.isShown());

				MenuItem iconItem = menu.findItem(R.id.menu_icon);
				iconItem.setVisible(mThumbListView.isShown());
				MenuItem musicPlayItem = menu.findItem(R.id.menu_music_play);
				musicPlayItem.setVisible(!mService.isPlaying());
				MenuItem musicStopItem = menu.findItem(R.id.menu_music_stop);
				musicStopItem.setVisible(mService.isPlaying());
				// Play is hidden when the current listing has no audio, even when nothing is
				// playing.
				if(mMediaDataManager.getAudioCount() == 0) {
					musicPlayItem.setVisible(false);
				}

				Log.d(TAG, "onPrepareOptionsMenu");
				Log.d(TAG, "MediaDataManager.isTopDirectory="+mMediaDataManager.isTopDirectory());
				// An error state swaps in the NAS group. Inside a share, edit, upload and mkdir
				// need a logged-in state. At the top level every file and search action is hidden.
				switch(mMediaDataManager.isTopDirectory()) {
				case MediaDataManager.ERROR:
				{
					menu.setGroupVisible(R.id.menu_list_group, false);
					menu.setGroupVisible(R.id.menu_nas_group, true);
					MenuItem editnas_item = menu.findItem(R.id.menu_editnas);
					editnas_item.setVisible(true);
					menu.findItem(R.id.menu_editnas_complete).setVisible(false);
					break;
				}
				case MediaDataManager.NOT_TOP_DIRECTORY:
				{
					MenuItem editItem = menu.findItem(R.id.menu_edit);
					editItem.setVisible(mViewState == FileViewState.LOGIN);
					MenuItem uploadItem = menu.findItem(R.id.menu_uploadmenu);
					uploadItem.setVisible(mViewState == FileViewState.LOGIN);
					MenuItem mkdirItem = menu.findItem(R.id.menu_mkdir);
					mkdirItem.setVisible(mViewState == FileViewState.LOGIN);

					MenuItem searcmenu = menu.findItem(R.id.menu_search);
					searcmenu.setVisible(true);
					MenuItem musicmenu = menu.findItem(R.id.menu_music);
					musicmenu.setVisible(true);
					MenuItem moviemenu = menu.findItem(R.id.menu_video);
					moviemenu.setVisible(true);
					MenuItem picturemenu = menu.findItem(R.id.menu_picture);
					picturemenu.setVisible(true);
					break;
				}
				case MediaDataManager.TOP_DIRECTORY:
				{
					MenuItem editItem = menu.findItem(R.id.menu_edit);
					editItem.setVisible(false);
					MenuItem uploadItem = menu.findItem(R.id.menu_uploadmenu);
					uploadItem.setVisible(false);
					MenuItem mkdirItem = menu.findItem(R.id.menu_mkdir);
					mkdirItem.setVisible(false);

					MenuItem searcmenu = menu.findItem(R.id.menu_search);
					searcmenu.setVisible(false);
					musicPlayItem.setVisible(false);
					MenuItem musicmenu = menu.findItem(R.id.menu_music);
					musicmenu.setVisible(false);
					MenuItem moviemenu = menu.findItem(R.id.menu_video);
					moviemenu.setVisible(false);
					MenuItem picturemenu = menu.findItem(R.id.menu_picture);
					picturemenu.setVisible(false);
					break;
				}
				default:
					break;
				}
			} else {
				// In send mode, below the top level, upload needs a login and login is offered
				// otherwise. At the top level the device only vibrates.
				switch(mMediaDataManager.isTopDirectory()) {
				case MediaDataManager.NOT_TOP_DIRECTORY:
				{
					menu.setGroupVisible(R.id.menu_send_group, true);
					MenuItem uploadItem = menu.findItem(R.id.menu_send_upload);
					uploadItem.setVisible(mViewState == FileViewState.LOGIN);

					MenuItem loginItem = menu.findItem(R.id.menu_send_login);
					loginItem.setVisible(mViewState != FileViewState.LOGIN);
					break;
				}
				case MediaDataManager.TOP_DIRECTORY:
					KeyBoardUtil.vibrateShort(mActivity);
					break;
				default:
					break;
				}
			}
		} else if(mFileViewFlipper.getDisplayedChild() == 1) {
			mImageViewer.onPrepareOptionsMenu(menu);

        } else if(mFileViewFlipper.getDisplayedChild() == 2) {
			MenuItem listItem = menu.findItem(R.id.menu_list);
			listItem.setVisible(true);
		}

		// Runs after every branch, so its per-item settings apply on top of the visibility chosen
		// above.
		BizMenuAccessController.getInstance().optionMenuAccessController(menu);
	}

	public void setCurrentPath(File path) {
		mMediaDataManager.setCurrentDirPath(path);
	}

	/**
	 * Attaches new listener instances to every item each time it is called. It must run before the
	 * menu is used, and it ends by letting the upload menu and the viewer bind their own items.
	 */
	public void setMenuClickListener(Menu menu)
	{
		/* list group */
		MenuItem loginItem = menu.findItem(R.id.menu_login);
		loginItem.setOnMenuItemClickListener(new LoginButtonClickListener());

		MenuItem logoutItem = menu.findItem(R.id.menu_logout);
		logoutItem.setOnMenuItemClickListener(new LogoutButtonClickListener());

		MenuItem editItem = menu.findItem(R.id.menu_edit);
		editItem.setOnMenuItemClickListener(new EditButtonClickListener());

		MenuItem listItem = menu.findItem(R.id.menu_list);
		listItem.setOnMenuItemClickListener(new ListButtonClickListener());

		MenuItem iconItem = menu.findItem(R.id.menu_icon);
		iconItem.setOnMenuItemClickListener(new IconButtonClickListener());

		MenuItem thumbsItem = menu.findItem(R.id.menu_thumbs);
		thumbsItem.setOnMenuItemClickListener(new ThumbsButtonClickListener());

		MenuItem tiledpicItem = menu.findItem(R.id.menu_tiles);
		tiledpicItem.setOnMenuItemClickListener(new TilesButtonClickListener());

		MenuItem musicPlayItem = menu.findItem(R.id.menu_music_play);
		musicPlayItem.setOnMenuItemClickListener(new MusicPlayButtonClickListener());
		MenuItem musicStopItem = menu.findItem(R.id.menu_music_stop);
		musicStopItem.setOnMenuItemClickListener(new MusicStopButtonClickListener());

		/* send group */
		MenuItem sendCancelItem = menu.findItem(R.id.menu_send_cansel);
		// Clearing streamPath returns the menu to normal browsing mode the next time it is
		// prepared.
		sendCancelItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				WebAccess.streamPath = null;
				return false;
			}
		});

		MenuItem sendUploadItem = menu.findItem(R.id.menu_send_upload);
		sendUploadItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Checks access to the current directory before uploading. Each shared path is
				// uploaded under a name that FileUtil.renameOverwriteFile derives from the names
				// already listed.
				DirAccessCheckTask checkTask = new DirAccessCheckTask(mActivity) {
					@Override
					protected void onPostExecuteOK() {
						Toast.makeText(mActivity, mActivity.getString(R.string.upload_start), Toast.LENGTH_SHORT).show();

						String remote_path = null;
						Iterator<String> i = WebAccess.streamPath.iterator();
						while(i.hasNext()) {
							String streamPath = i.next();
							File f = new File(streamPath);

							// LIST CHECK
							MediaDataManager manager = mUploadListener.getMediaDataManager();
							ArrayList<String> fileList = manager.getNameList();

							File localfile = new File(streamPath);
							String filename = localfile.getName();
							filename = FileUtil.renameOverwriteFile(fileList, filename);

							remote_path = mMediaDataManager.getCurrentFullPath() + "/" + filename;

							Log.d(TAG, "renamed remote path = " + remote_path);
							mService.uploadFile(mNas.getNasUrl(), remote_path, streamPath, f.length(), false);
						}
						// Cleared after both success and failure, so send mode always ends after
						// one attempt.
						WebAccess.streamPath = null;
					}

					@Override
					protected void onPostExecuteNG(int result){
						switch(result){
						case NasProtocol.SESSION_ERROR:
							onSessionError();
							break;
						default:
							onError();
							break;
						}
						WebAccess.streamPath = null;
					}
				};
				checkTask.setPath(mMediaDataManager.getCurrentFullPath());
				checkTask.execute((Void)null);
				return false;
			}
		});
		MenuItem sendLoginItem = menu.findItem(R.id.menu_send_login);
		sendLoginItem.setOnMenuItemClickListener(new LoginButtonClickListener());

		menu.findItem(R.id.menu_download_files).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Opens the local file picker. Its result returns to the activity under
				// REQUEST_VIEW.
				Intent i = new Intent(mActivity.getApplication(), LocalFileSelect.class);
				i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				mActivity.startActivityForResult(i, WebAccess.REQUEST_VIEW);
				return false;
			}
		});

		MenuItem searchVideoItem = menu.findItem(R.id.menu_video);
		searchVideoItem.setOnMenuItemClickListener(new SearchVideoClickListener());
		MenuItem searchPictureItme = menu.findItem(R.id.menu_picture);
		searchPictureItme.setOnMenuItemClickListener(new SearchPictureClickListener());
		MenuItem searchMusicItem = menu.findItem(R.id.menu_music);
		searchMusicItem.setOnMenuItemClickListener(new SearchMusicClickListener());

		mUploadMenu.setMenuClickListener(menu);
		mImageViewer.setMenuClickListener(menu);
	}

	public void uploadFiles(ArrayList<String> upload_list) {

		// Stored in a field because the access-check callback runs later and reads the list from
		// there.
		mUploadList = upload_list;
		DirAccessCheckTask checkTask = new DirAccessCheckTask(mActivity) {
			@Override
			protected void onPostExecuteOK() {
				Iterator<String> i = mUploadList.iterator();
				// The start toast appears only for a non-empty list, though the access check
				// itself still runs.
				if(i.hasNext()) {
					Toast.makeText(mActivity, mActivity.getString(R.string.upload_start), Toast.LENGTH_SHORT).show();
				}
				String remote_path;
				while(i.hasNext()) {
					String local_path = i.next();
					File file = new File(local_path);

					// LIST CHECK
					MediaDataManager manager = mUploadListener.getMediaDataManager();
					ArrayList<String> fileList = manager.getNameList();

					File localfile = new File(local_path);
					String filename = localfile.getName();
					filename = FileUtil.renameOverwriteFile(fileList, filename);

					remote_path = mMediaDataManager.getCurrentFullPath() + "/" + filename;
					mService.uploadFile(mNas.getNasUrl(), remote_path, file.getPath(), file.length(), false);
				}
			}

			@Override
			protected void onPostExecuteNG(int result){
				switch(result){
				case NasProtocol.SESSION_ERROR:
					onSessionError();
					break;
				default:
					onError();
					break;
				}
			}
		};
		checkTask.setPath(mMediaDataManager.getCurrentFullPath());
		checkTask.execute((Void)null);
	}

	/**
	 * With the edit menu open, for example a 1280-pixel display, mNotiHeadHeight 180 and a menu
	 * size of 200, the lists get a height of 900. Otherwise they fill the parent.
	 */
	private void setViewHeight() {
		LinearLayout.LayoutParams param = null;
		int height;

		if(mEditMenu.isOpened()) {
			WindowManager wm = mActivity.getWindowManager();
			Display display = wm.getDefaultDisplay();
			height = display.getHeight() - mNotiHeadHeight - mEditMenu.getSize();
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height) ;
		} else {
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT) ;
		}

		mThumbGridView.setLayoutParams(param);
		mThumbListView.setLayoutParams(param);
	}


	@Override
	public void onImageDownLoad(MediaData mediaData) {
		Log.d(TAG, "onImageDownLoad : " + mediaData.imagenumber);
		mImageViewer.onImageDownLoad(mediaData);
	}

	@Override
	public void onMovieDownLoad(MediaData mediaData) {
	}
	@Override
	public void onSoundDownLoad(MediaData mediaData) {
	}

	/**
	 * For the list (0) and tiles (2), a result still marked as requested has its flag reset and is
	 * fetched again, if the manager still holds it, with no redraw. For the viewer (1), only the
	 * image at mPhotoIdx is drawn.
	 */
	@Override
	public void onThumbnailDownLoad(MediaData mediaData) {
		switch(mFileViewFlipper.getDisplayedChild()) {
		case 0:
			if (mediaData.thumbreqest > 0) {
				int idx;
				mediaData.thumbget = false;
				if(mMediaDataManager.contains(mediaData))
				{
					idx = mediaData.number;
					mMediaDataManager.getThumbnailData(idx, this);
				}

				Log.d(TAG,"thumb retry");
				return;
			}
			break;
		case 1:
			if (mMediaDataManager.getIndexOfPhotoList(mediaData.imagenumber) == mPhotoIdx) {
				mImageViewer.setImage(mediaData);
			}
			else {
				return;
			}
			break;
		case 2:
			if (mediaData.tilereqest > 0) {
				int idx;
				mediaData.tileget = false;
				if(mMediaDataManager.contains(mediaData))
				{
					idx = mediaData.number;
					mMediaDataManager.getTileData(idx, this);
				}

				Log.d(TAG,"tile retry");
				return;
			}
			break;
		}
		mCurrentAdpter.notifyDataSetChanged();
	}

	private class UpDirButtonClickListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {

			Log.d(TAG, "UpDirButtonClickListener:onClick");
			ListState state = mMediaDataManager.getListState();
			if( state != ListState.LIST_STATE_ALL ) {
				mMediaDataManager.setListState(ListState.LIST_STATE_ALL);
				// Leaving a filter resets the visible range to start at 0, so the first back press
				// only clears the filter and the next one changes directory.
				mMediaDataManager.setVisiblePosision(0, mMediaDataManager.MEDIA_SIZE);
			}
			else {
			notifyOperation();

			Log.d(TAG, "onMenuItemClick");
			// 0 moves up one directory and closes edit mode. 1 is the top, where a logged-in
			// session is logged out, cookies are cleared and the NAS list is shown again.
			switch(mMediaDataManager.isTopDirectory()){
				case MediaDataManager.NOT_TOP_DIRECTORY:
					mEditCompButtonClickListener.onMenuItemClick(null);
					mMediaDataManager.upDirectory();
					setThumbnailsHeader();
					refresh();
					break;
				case MediaDataManager.TOP_DIRECTORY:
					if(mViewState == FileViewState.LOGIN) {
						/* LOGOUT */
						mViewState = FileViewState.LOGOUT;
						mLoginManager.logout();
					}
					NasProtocol.clearCookie();
					mFileViewFlipper.setVisibility(View.INVISIBLE);
					mShowNasListListener.showNasList();
				break;
				default:
				break;
				}
			}
			return false;
		}
	};
}
