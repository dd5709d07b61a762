/*
 * Coordinates the NAS list, file list and business-settings screens of one activity and routes
 * callbacks between them. init builds the three sub-controllers, registers this object as their
 * listener, sizes the header title and looks up the header and zoom layouts, so the other methods
 * need init to have run first. The field mCurrentView decides which sub-controller handles
 * back-key and refresh, and the static WebAccess.mOptionsMenuListener is repointed when the NAS
 * list or file list is shown. Selecting a NAS either opens its file view at once or starts a
 * shared-link access check, whose result comes back through onCompleteAccessCheck.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.FileView.FileViewController;
import jp.co.belviren.WebAccess.biz.BizViewController;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.nas.NasViewController;
import jp.co.belviren.WebAccessBiz.R;

public class ViewController implements
		NasViewController.OnSelectNasListener, FileViewController.ShowNasListListener,
		NasViewController.OnBizMenuListener {

	public FileViewController mFileViewController;
	private NasViewController mNasViewController;
	private BizViewController mBizViewController;
	private Activity mActivity;
	/**
	 * Starts as NAS_LIST in init; showNasList and hiddenNasList switch it between NAS_LIST and
	 * FILE_LIST, and only setCurrentView can set BIZ_SETTING.
	 */
	private CurrentView mCurrentView;
	private TextView mHeaderText;
	private ExclusiveButton mHeaderLeft;
	private FrameLayout mHeaderViewLayout;
	private LinearLayout mZoomButtonLayout;
	private static String TAG = ViewController.class.getSimpleName();

	public enum CurrentView {
		NAS_LIST, FILE_LIST, BIZ_SETTING;
	}

	public void init(Activity act) {
		mActivity = act;
		mNasViewController = new NasViewController(act);
		mNasViewController.init();
		mNasViewController.setOnSelectListener(this);
		mNasViewController.setOnLoginListener(this);

		// The options menu starts out served by the NAS controller, matching the initial NAS_LIST
		// view.
		WebAccess.mOptionsMenuListener = mNasViewController;

		mFileViewController = new FileViewController(act);
		mFileViewController.init(this);
		mFileViewController.setShowNasListListener(this);

		mBizViewController = new BizViewController(act);
		mBizViewController.init(this);

		mHeaderText = (TextView) mActivity.findViewById(R.id.HeadCenterText);

		WindowManager windowmanager = (WindowManager) mActivity
				.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = disp.getWidth();
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int sizeHeaderLeft = (int) mActivity.getResources().getDimension(
				R.dimen.parent_dir_button_width);

		// Leave room for the header buttons on both sides
		width = width - (sizeHeaderLeft * 2);
		mHeaderText.setWidth(width);

		mFileViewController.setButtons(mHeaderLeft, mHeaderText);
		mNasViewController.setButtons(mHeaderLeft, mHeaderText);
		mHeaderViewLayout = (FrameLayout) mActivity
				.findViewById(R.id.HeaderViewLayout);
		mZoomButtonLayout = (LinearLayout) mActivity
				.findViewById(R.id.zoom_button_layout);
		mCurrentView = CurrentView.NAS_LIST;
	}

	public void setSetting(SettingController.Settings setting) {
		Log.d(TAG, "setSetting");
		mFileViewController.setSetting(setting);
	}

	public void setService(WebAccessService service) {
		mFileViewController.setService(service);
	}

	/**
	 * For BIZ_SETTING the menu listener keeps whatever value it had before.
	 */
	public void setCurrentView(CurrentView view) {
		mCurrentView = view;
		switch (view) {
		case NAS_LIST:
			WebAccess.mOptionsMenuListener = mNasViewController;
			break;
		case FILE_LIST:
			WebAccess.mOptionsMenuListener = mFileViewController;
			break;
		default:
			break;
		}
	}

	@Override
	public void onNasSelect(Nas nas) {
		// An empty share path opens the NAS's file view directly; otherwise the path is a shared
		// link that has to pass an access check first.
		if (nas.getNasSharePath().equals("")) {
			mFileViewController.showFileView(nas);
		} else {
			mFileViewController.checkSharedLinkAccess(nas);
		}
	}

	@Override
	public void showNasList() {
		mCurrentView = CurrentView.NAS_LIST;
		mNasViewController.show();
		Log.d(TAG, "NAS list show!");
		WebAccess.mOptionsMenuListener = mNasViewController;
	}

	@Override
	public void hiddenNasList() {
		mCurrentView = CurrentView.FILE_LIST;
		mNasViewController.hidden();
	}

	@Override
	public void onCompleteAccessCheck(int code, Nas nas) {
		Log.d(TAG, "onCompleteAccessCheck : code = " + code);
		// Only 200 and 404 are acted on; any other code leaves both views as they are.
		if (code == 200) {
			// ファイル共有リンクへのアクセス
			String share = nas.getNasSharePath();
			// Keeps the last path segment together with its slash, so "/a/b/docs" gives "/docs". A
			// dot in that segment is taken to mean a file.
			String strBuf = share.substring(share.lastIndexOf("/"));
			if (strBuf.contains(".")) {
				// ファイル
				mFileViewController.showSharedFile(nas);
			} else {
				try {
					// Drops the leading slash, so "/docs" becomes "docs", which is stored as the
					// share directory name.
					strBuf = strBuf.substring(1, strBuf.length());
				} catch (IndexOutOfBoundsException e) {}
				nas.setShareDirName(strBuf);
				mFileViewController.showSharedFileView(nas);
			}
		} else if (code == 404) {
			// Clears the file view's path before the NAS controller reports the failed shared
			// access.
			mFileViewController.setCurrentPath(null);
			mNasViewController.onErrorSharedAccess();
		}
	}

	public void refresh() {
		// Only the NAS list is refreshed and shown again; the other views do nothing here.
		switch (mCurrentView) {
		case NAS_LIST:
			mNasViewController.refresh();
			showNasList();
		default:
			break;
		}
	}

	/**
	 * Hides the header, shows the zoom buttons, and keeps the window fullscreen and the screen
	 * awake; offFullScreen undoes each of these steps.
	 */
	public void onFullScreen() {
		mHeaderViewLayout.setVisibility(View.GONE);
		mZoomButtonLayout.setVisibility(View.VISIBLE);
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void offFullScreen() {
		mHeaderViewLayout.setVisibility(View.VISIBLE);
		mZoomButtonLayout.setVisibility(View.GONE);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Hides both the header and the zoom buttons but leaves the window flags unchanged.
	 */
	public void offFullScreenGone() {
		mHeaderViewLayout.setVisibility(View.GONE);
		mZoomButtonLayout.setVisibility(View.GONE);
	}

	public void onConfigurationChanged(int orientation) {
		mNasViewController.onConfigurationChanged(orientation);
		mFileViewController.onConfigurationChanged(orientation);
	}

	/**
	 * Passes the back key to the controller of the current view and returns its answer, or false
	 * when no case matches.
	 */
	public boolean onBackKeyDown() {
		Log.d(TAG, "onBackKeyDown");
		boolean bRet = false;
		switch (mCurrentView) {
		case NAS_LIST:
			bRet = mNasViewController.onBackKeyDown();
			break;
		case FILE_LIST:
			bRet = mFileViewController.onBackKeyDown();
			break;
		case BIZ_SETTING:
			bRet = mBizViewController.onBackKeyDown();
			break;
		default:
			Log.w(TAG, "CurrentView Error. (" + mCurrentView + ")");
			break;
		}
		return bRet;
	}

	/**
	 * Both controllers register on the same menu, each for its own items.
	 */
	public void setMenuClickListener(Menu menu) {
		mFileViewController.setMenuClickListener(menu);
		mNasViewController.setMenuClickListener(menu);
	}

	public void uploadFiles(ArrayList<String> uris) {
		mFileViewController.uploadFiles(uris);
	}

	@Override
	public void onLoginManager() {
		mBizViewController.showLoginManagerView();
	}

	@Override
	public void onShowDeviceID() {
		mBizViewController.showDeviceIDDialog();
	}

	@Override
	public void onDeleteProfile() {
		mBizViewController.deleteProfile();
	}

	@Override
	public void onApplyProfile() {
		mBizViewController.applyProfile();
	}

}
