/*
 * Drives the business-profile screens of one activity. init loads the stored profile list, creates
 * the login manager and a shared error dialog, and imports a profile path handed over by an
 * intent. showLoginManagerView sends the user to the login view when the first stored profile
 * passes its check, and to the settings activity otherwise. applyProfile and loadProfile fetch an
 * encrypted .bizprofile from external storage, a given file or an HTTP URL, and decrypt it through
 * BizFilePorter with a typed password; on success they save that password and restart the
 * activity. init must run before the other public methods, which use the views and login manager
 * it sets.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.ViewController;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessService;
import jp.co.belviren.WebAccess.bizProtocol.BizProtocolTask;
import jp.co.belviren.WebAccess.bizProtocol.IntentMailSend;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

public class BizViewController implements LoginManager.LoginManagerListener {
	private static final String TAG="BizViewController";
	
	private LoginManager mLoginManager;
	private Activity mActivity;
	private ViewController mViewController;
	private WebAccessService mService;
	private SettingController.Settings mSetting;
	
	/**
	 * Shared OK-only, non-cancelable error dialog built in init; showLoginManagerView replaces its
	 * dismiss listener each time it uses it.
	 */
	private AlertDialog mSimpleErrorDialog;
	private AlertDialog mImageShowDialog;
	/**
	 * Names of the profiles applied by the last getSDcardProfile call, which loadProfile reads to
	 * build the success message; it may be null after a failed apply.
	 */
	private ArrayList<String> mSetFileName = new ArrayList<String>();
	
	/**
	 * Only stores the activity; views, the login manager and dialogs are created in init, so init
	 * must be called before any other method.
	 */
	public BizViewController(Activity act) {
		mActivity = act;
	}
	
	/**
	 * サムネイルのHeaderテキスト
	 */
	private TextView mHeaderText;
	
	/**
	 * NAS一覧のレイアウト
	 */
	private FrameLayout mNasListLayout;

	/**
	 * 各種 Viewの初期化
	 */
	public void init(ViewController viewController) {
		
		// Reloaded first because later steps, such as showLoginManagerView and onFinishLoginView,
		// read entry 0 of this list.
		BizListFile.getInstance().reloadBizList();
		
		mViewController = viewController;
		
		mNasListLayout = (FrameLayout)mActivity.findViewById(R.id.LinearNasList);
		mHeaderText = (TextView) mActivity.findViewById(R.id.HeadCenterText);
		
		mLoginManager = new LoginManager(mActivity);
		// Registers this object as the listener, so the login view reports back through
		// onFinishLoginView.
		mLoginManager.init(this);
		
		/*
		 * エラーダイアログ(OKのみ表示) - エラー終了用
		 */
		AlertDialog.Builder simpleDialogBuilder = new AlertDialog.Builder(mActivity);
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), null );
		// Not cancelable, so the dialog closes only through OK, which still fires any dismiss
		// listener set on it.
		simpleDialogBuilder.setCancelable(false);
		mSimpleErrorDialog = simpleDialogBuilder.create();
		
		/*
		 * イメージダイアログ(OKのみ表示) - イメージ用
		 */
		AlertDialog.Builder imageDialogBuilder = new AlertDialog.Builder(mActivity);
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), null );
		simpleDialogBuilder.setCancelable(false);
		mImageShowDialog = imageDialogBuilder.create();
		
		// intentから引き継いだプロファイルの設定開始
		if(WebAccessBiz.intentBizprofilePath.length() > 0 && !WebAccessBiz.isShutDown) {
			// Reached only when an intent left a path and the app is not shutting down.
			Log.d(TAG," bizprofile import : " + WebAccessBiz.intentBizprofilePath);
			// VIEW stores a "file:/" URI, which is cut and decoded; SEND stores a bare path.
			String path = WebAccessBiz.intentBizprofilePath;
			if(path.startsWith("file:/")) {
				path = FileUtil.decodePath(path.substring(6), "UTF-8");
			}
			Log.d(TAG," file path decode : " + path);
			// Cleared before loading, so a later init call does not import the same file again.
			WebAccessBiz.intentBizprofilePath = "";
			// isHttp false with a non-empty path goes to getLocalProfile after the password
			// prompt; an empty path would instead scan external storage.
			loadProfile(false, path);
		}
	}
	
	/**
	 * サムネイルのHeader設定
	 */
	public void setThumbnailsHeader() {
        String title = mActivity.getString(R.string.nas_list_title);
        mHeaderText.setText(title);
	}
	
	/**
	 *  ログイン画面終了
	 */
	@Override
	public void onFinishLoginView(Boolean success) {
		// ログインオプション画面の表示
        if(success == true) {
        	Intent i = new Intent(mActivity, BizPreferenceActivity.class);
			// The settings activity receives the path of the first stored profile.
			i.putExtra("FILE_NAME", BizListFile.getInstance().getPath(0));
			mActivity.startActivityForResult(i, WebAccess.REQUEST_BIZ_REGIST);
        }

		// Runs for both outcomes, so closing the login view always returns to the NAS list.
		mNasListLayout.setVisibility(View.VISIBLE);
		mViewController.setCurrentView(ViewController.CurrentView.NAS_LIST);
		setThumbnailsHeader();
	}
	
	/**
	 *  戻るキー押下処理
	 */
	public boolean onBackKeyDown() {
		// Defaults to true so the key counts as handled; it stays true if an exception is
		// swallowed below.
		boolean ret = true;
		
		try{
			// Only an open login view consumes the key; the view is hidden and reported as a
			// failed login so the NAS list comes back.
			if( mLoginManager.isOpened()) {
				mLoginManager.hideLoginView();
				onFinishLoginView(false);
			} else {
				// false lets the caller handle the key itself.
				ret = false;
			}
		} catch( Exception e ) {
		}
		return ret;
	}
	
	/**
	 * setMenuClickListener
	 */
	public void setMenuClickListener( Menu mMenu ) {
		return;
	}
	
	/**
	* ログインマネージャ画面表示
	*/
	public void showLoginManagerView() {
		Log.d(TAG, "showLoginManager");
		// Set before the branches, so every path below is tracked as the setting view; only entry
		// 0 of the profile list is checked and used.
		mViewController.setCurrentView(ViewController.CurrentView.BIZ_SETTING);

		// プロファイル設定状況チェック－設定済
		if(BizListFile.getInstance().getBizList().size() > 0) {
			// Bizプロファイル証明書のチェック
			if (BizListFile.getInstance().getBizList().get(0).getProfile().checkProfile()) {
				// 証明書チェックOKの場合
				mNasListLayout.setVisibility(View.INVISIBLE);
				mLoginManager.showLoginView();

			} else {
				// 証明書チェックNGの場合
				// プロファイルの不整合エラーを表示して設定画面を起動
				mSimpleErrorDialog.setTitle(mActivity.getString(R.string.error));
				mSimpleErrorDialog.setMessage(mActivity.getString(R.string.biz_profile_error));
				// Replaces any listener from an earlier call, since this dialog instance is
				// shared.
				mSimpleErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						// エラー設定ファイル削除
						File deleteFile = new File(BizListFile.getInstance().getPath(0));
						// The profile file is removed before settings open; the delete result is
						// not checked, and no FILE_NAME extra is passed.
						deleteFile.delete();
						// 設定画面の起動
						Intent i = new Intent(mActivity, BizPreferenceActivity.class);
						mActivity.startActivityForResult(i, WebAccess.REQUEST_BIZ_REGIST);
					}
				});
				mSimpleErrorDialog.show();
			}

		} else { // プロファイル設定－未設定
			// With no stored profile, settings open directly with no FILE_NAME extra.
			Intent i = new Intent(mActivity, BizPreferenceActivity.class);
			mActivity.startActivityForResult(i, WebAccess.REQUEST_BIZ_REGIST);
		}
	}
	
	/**
	 * プロファイルの削除
	 */
	public void deleteProfile() {
		// Profileの削除 - 確認ダイアログの表示 
		new AlertDialog.Builder(mActivity)
			.setPositiveButton(mActivity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						
						// Stored profiles are deleted first, then the saved apply-password file;
						// only after that is the user asked to finish the app.
						BizListFile.getInstance().deleteBizAll();
						ApplyPasswordAccessor.delete(mActivity, 
								new File(ApplyPasswordAccessor.getPrefFilePathPass(mActivity)));
								
								// 削除終了、アプリ終了を促す
								new AlertDialog.Builder(mActivity)
									.setPositiveButton(mActivity.getString(R.string.ok), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												// アプリ終了
												mActivity.finish();
											}
										 })
										 .setCancelable( false )
										 .setTitle(mActivity.getString(R.string.biz_delete))
										 .setMessage((mActivity.getString(R.string.biz_delete_finish_msg)))
										 .create()
										 .show();
					}
				})
				.setNegativeButton( mActivity.getString(R.string.cancel), null)
				.setTitle(mActivity.getString(R.string.biz_delete))
				.setMessage(mActivity.getString(R.string.biz_delete_msg))
				.create()
				.show();
	}
	
	/**
	 * プロファイルの適用
	 */
	public void applyProfile() {
		// sdcard内の.bizprofileファイルの有無確認
		boolean bExsit = false;
		// Read-only media also qualifies because the storage is only listed here.
		String SDstate = Environment.getExternalStorageState();
		if( SDstate.equalsIgnoreCase( Environment.MEDIA_MOUNTED )
				|| SDstate.equalsIgnoreCase( Environment.MEDIA_MOUNTED_READ_ONLY )) {
			// SDカードがマウントされている
			File dirFile = Environment.getExternalStorageDirectory();
			// Lists only the top directory, not subfolders; list returns null when the directory
			// cannot be read, and the loop then does nothing.
			String[] fileList = dirFile.list();
			for (int i = 0; fileList != null && i < fileList.length; i++) {
				// Matches the text anywhere in the name, so "a.bizprofile.bak" counts too.
				if(fileList[i].indexOf(".bizprofile") != -1){
					// sdcard上にbizprofileあり
					Log.d(TAG,"find bizprofile : " + fileList[i]);
					bExsit = true;
					break;
				}
			}
		} else {
			// SDカードがマウントされていない
			Log.i(TAG,"SDcard status error : status = " + SDstate);
		}
		
		// プロファイルの存在確認(1件未満の場合)
		if(BizListFile.getInstance().getBizList().size() == 0
				&& bExsit) {
			// 設定ファイルをsdcardから取得
			loadProfile(false, "");
		} else {
			//設定ファイルを、sdcard or ネットワーク から取得
			final EditText edit = new EditText(mActivity);
			// Reached when a profile is already stored or no file is on storage; the positive
			// button loads from storage, and the negative ("Next") button fetches from the URL
			// typed in the edit box.
			final AlertDialog dialog = 
				new AlertDialog.Builder(mActivity)
				.setPositiveButton( mActivity.getString(R.string.biz_apply_sd),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Log.d(TAG,"apply select from sd");
							loadProfile(false, "");
						}
					})
					.setNegativeButton( mActivity.getString(R.string.next), 
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								Log.d(TAG,"apply select from http");
								// The URL is read when the button is clicked, so later edits are
								// included.
								loadProfile(true, edit.getText().toString());
							}
					 })
					.setTitle(mActivity.getString(R.string.biz_apply))
					.setMessage(mActivity.getString(R.string.biz_apply_msg))
					.setView(edit)
					.create();

			// エディットボックスにURLを指定することで"次へ"ボタンを有効にする
			AddressTextWatcher textWatcher = new AddressTextWatcher(dialog);
			edit.setInputType(InputType.TYPE_CLASS_TEXT|
					InputType.TYPE_TEXT_VARIATION_URI);
			// The example text is set before the watcher is added, so it does not change the
			// button state; the starting state of the Next button is set after show below.
			edit.setText(R.string.biz_apply_example);
			edit.addTextChangedListener(textWatcher);
			
			// AlertDialog creates its buttons in show, so getButton is called only after it.
			dialog.show();
			Button btnCencel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			btnCencel.setEnabled(true);
			// sdcardにbizprofileファイルがない場合
			if( bExsit == false) {
				Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// With no file on storage, the storage button stays disabled for the life of this
				// dialog, since nothing re-enables it.
				btnOk.setEnabled(false);
			}
		}
	}
	
	/**
	 * プロファイルの読み込み
	 * @param isHttp httpかsdcardか
	 * @param url プロファイル取得先URL(ファイルパス)
	 */
	private void loadProfile(final boolean isHttp, final String url) {
		// Password field shared by the prompt and the success dialogs, which read it again when
		// saving.
		final EditText edit = new EditText(mActivity);
		edit.setInputType(InputType.TYPE_CLASS_TEXT|
				InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		new AlertDialog.Builder(mActivity)
			.setPositiveButton(mActivity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						if(isHttp) { // httpからbizprofile取得
							// 通信はUIスレッド外で行い、その間はスピナーを表示する
							new BizProtocolTask(mActivity) {
								// Field initializers run when the task is created on the click, so
								// the password is captured before background work starts.
								String mPassword = edit.getText().toString();
								boolean mResult = false;

								@Override
								protected Integer doInBackground(Void... params) {
									mResult = getWebServerProfile(url, mPassword);
									return null;
								}

								@Override
								protected void onPostExecute(Integer result) {
									super.onPostExecute(result);
									// Only success is handled here; getWebServerProfile already
									// showed the failure dialog itself.
									if(mResult) {
										String strFormat = mActivity.getString(R.string.biz_file_readinfo_start);
										strFormat += "\n\n\ufffd@*"+ url;
										strFormat += "\n\n" + mActivity.getString(R.string.biz_SDcard_readinfo_end);
								
										AlertDialog.Builder simpleDialogBuilder 
											= new AlertDialog.Builder(mActivity);
										simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), 
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														// パスワードの書き込み
														ApplyPasswordAccessor.ApplyPasswordPreference applyPreference = new ApplyPasswordAccessor.ApplyPasswordPreference();
														// The password is read again from the prompt field,
														// not taken from mPassword.
														applyPreference.mApplyPassword = edit.getText().toString();
														ApplyPasswordAccessor.outputPrefFile(mActivity, 
																ApplyPasswordAccessor.getPrefFilePathPass(mActivity),
																applyPreference);
												
														// アプリ再起動
														mActivity.finish();
												
														// Restarts by finishing the activity just above,
														// then starting a new one from the same intent.
														Intent intent = mActivity.getIntent();
														mActivity.startActivity(intent);
													}
												});
										simpleDialogBuilder.setCancelable( false );
										AlertDialog simpleErrorDialog = simpleDialogBuilder.create();
										simpleErrorDialog.setTitle(mActivity.getString(R.string.biz_apply));
										simpleErrorDialog.setMessage(strFormat);
										simpleErrorDialog.show();
									}
								}
							}.execute();
						} else { // sdcardからbizprofile取得
							// A non-empty path means a specific file, as from the intent import in
							// init.
							if(url.length() > 0) { // ローカルのファイルを指定された場合
								if(getLocalProfile(url, edit.getText().toString())) {
									String strFormat = mActivity.getString(R.string.biz_file_readinfo_start);
									strFormat += "\n\n\ufffd@*"+ url;
									strFormat += "\n\n" + mActivity.getString(R.string.biz_SDcard_readinfo_end);
									
									AlertDialog.Builder simpleDialogBuilder 
										= new AlertDialog.Builder(mActivity);
									simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
													// パスワードの書き込み
													ApplyPasswordAccessor.ApplyPasswordPreference applyPreference = new ApplyPasswordAccessor.ApplyPasswordPreference();
													applyPreference.mApplyPassword = edit.getText().toString();
													ApplyPasswordAccessor.outputPrefFile(mActivity, 
															ApplyPasswordAccessor.getPrefFilePathPass(mActivity),
															applyPreference);
													
													// アプリ再起動
													mActivity.finish();
													
													Intent intent = mActivity.getIntent();
													mActivity.startActivity(intent);
												}
											});
									simpleDialogBuilder.setCancelable( false );
									AlertDialog simpleErrorDialog = simpleDialogBuilder.create();
									simpleErrorDialog.setTitle(mActivity.getString(R.string.biz_apply));
									simpleErrorDialog.setMessage(strFormat);
									simpleErrorDialog.show();
								}
							} else { // sdcardにbizprofile取得
								// On success getSDcardProfile has filled mSetFileName, so the loop
								// below never sees null.
								if(getSDcardProfile(edit.getText().toString())) {
									int listLoop = 0;
									String strFormat = mActivity.getString(R.string.biz_SDcard_readinfo_start);
									// Adds one block per applied file name; two names give two
									// extra entries between the start and end texts.
									while(mSetFileName.size() > listLoop) {
										strFormat += "\n\n\ufffd@*"+ mSetFileName.get(listLoop);
										listLoop++;
									}
									strFormat += "\n\n" + mActivity.getString(R.string.biz_SDcard_readinfo_end);
									
									AlertDialog.Builder simpleDialogBuilder 
										= new AlertDialog.Builder(mActivity);
									simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,int which) {
													// パスワードの書き込み
													ApplyPasswordAccessor.ApplyPasswordPreference applyPreference = new ApplyPasswordAccessor.ApplyPasswordPreference();
													applyPreference.mApplyPassword = edit.getText().toString();
													ApplyPasswordAccessor.outputPrefFile(mActivity, 
															ApplyPasswordAccessor.getPrefFilePathPass(mActivity),
															applyPreference);
													
													// アプリ再起動
													mActivity.finish();
													
													Intent intent = mActivity.getIntent();
													mActivity.startActivity(intent);
												}
											});
									simpleDialogBuilder.setCancelable( false );
									AlertDialog simpleErrorDialog = simpleDialogBuilder.create();
									simpleErrorDialog.setTitle(mActivity.getString(R.string.biz_apply));
									simpleErrorDialog.setMessage(strFormat);
									simpleErrorDialog.show();
								}
							}
						}
					}
				})
				.setTitle(mActivity.getString(R.string.biz_apply_input))
				.setMessage(mActivity.getString(R.string.biz_apply_input_msg))
				.setView(edit)
				.create()
				.show();
	}
	
	/**
	 * WebServerからbizprofileを読み込み (UIスレッド外で呼ばれるため、エラーダイアログはUIスレッドで表示する)
	 * @param httpPath profileの場所を指定したパス(URL)
	 * @param password プロファイルのパスワード
	 * @return プロファイル読込の成否
	 */
	private boolean getWebServerProfile(String httpPath, String password) {
		ArrayList<String> setFileName = new ArrayList<String>();
		String UAString = "";
		boolean bRet = false;
		// Downloads with an empty user agent string and the "Decryption" mode, using the typed
		// password.
		try{
			// bizprofileファイルダウンロード
			// 復号化　あり
			bRet = BizFilePorter.getInstance().httpDownloadFile(
					httpPath, 
					UAString, 
					"Decryption", 		// 復号化 ⇒ プロファイルのロード
					password					// パスワード
					);	// bizprofileのサーバからのダウンロード
			// The downloaded data is loaded by the file name parsed from the URL.
			if(bRet) {
				// bizprofileファイルからBiz情報を読み込み
				BizFilePorter.getInstance().loadPorterBiz(
						BizUtil.parseFileNameFromURL(httpPath)
						);	// エクスポートファイルからBiz情報取得
				
				setFileName = BizFilePorter.getInstance().setPorterPreferenceFIle();
				// null from setPorterPreferenceFIle marks failure; any list, even an empty one,
				// counts as success.
				if(setFileName != null) {
					bRet = true;
				}else {
					bRet = false;
				}
				
			}else {
				Log.d(TAG,"getWebServerProfile file download fail");
				// This method runs on the task's background thread, so the dialog is posted to the
				// UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(mActivity)
							.setPositiveButton( mActivity.getString(R.string.ok), null )
							.setCancelable(false)
							.setTitle(mActivity.getString(R.string.biz_apply_error))
							.setMessage((mActivity.getString(R.string.biz_webserver_profile_faild)))
							.create()
							.show();
					}
				});
			}
		} catch(IOException e) {
			Log.d(TAG,"getWebServerProfile fail");
			bRet = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(mActivity)
						.setPositiveButton( mActivity.getString(R.string.ok), null )
						.setCancelable(false)
						.setTitle(mActivity.getString(R.string.biz_apply_error))
						.setMessage((mActivity.getString(R.string.biz_apply_error_msg)))
						.create()
						.show();
				}
			});
		}
		
		// Porter data is cleared after success and after IOException alike; other exceptions skip
		// this and propagate.
		BizFilePorter.getInstance().allDeletePorterBiz();
		return bRet;
	}
	
	/**
	 *  bizprofileを読み込み (ファイルを特定)
	 * @param filePath bizprofileの保存先パス
	 * @param password プロファイルのパスワード
	 * @return プロファイル読込の成否
	 */
	private boolean getLocalProfile(String filePath, String password) {
		ArrayList<String> setFileName = new ArrayList<String>();
		boolean bRet = false;
		Log.d(TAG,"getLocalProfile : " + filePath);
		try{
				// 復号化してインポート
				bRet = BizFilePorter.getInstance().importPreferenceLocalFile(
						filePath,
						"Decryption", 	// 暗号化ありbizprofile
						password);				// パスワード
				
				if(bRet) {
					// bizprofileファイルからBiz情報を読み込み
					BizFilePorter.getInstance().loadPorterBiz(
							BizUtil.parseFileNameFromURL(filePath)
							);	// エクスポートファイルからBiz情報取得
					
					setFileName = BizFilePorter.getInstance().setPorterPreferenceFIle();
					if(setFileName != null) {
						bRet = true;
					}else {
						bRet = false;
					}
				}else {
					Log.d(TAG,"getLocalProfile import file notfound");
					// Shown directly, since this method is called from a dialog click on the UI
					// thread.
					new AlertDialog.Builder(mActivity)
						.setPositiveButton( mActivity.getString(R.string.ok), null )
						.setCancelable(false)
						.setTitle(mActivity.getString(R.string.biz_apply_error))
						.setMessage((mActivity.getString(R.string.biz_apply_local_error_msg)))
						.create()
						.show();
				}
		} catch(IOException e) {
			Log.d(TAG,"getLocalProfile file import fail");
			bRet = false;
			new AlertDialog.Builder(mActivity)
					.setPositiveButton( mActivity.getString(R.string.ok), null )
					.setCancelable(false)
					.setTitle(mActivity.getString(R.string.biz_apply_error))
					.setMessage((mActivity.getString(R.string.biz_apply_error_msg)))
					.create()
					.show();
		}
		
		// Cleared on both outcomes, as in getWebServerProfile.
		BizFilePorter.getInstance().allDeletePorterBiz();
		return bRet;
	}
	
	/**
	 *  bizprofileを読み込み (SDcard内の全ファイルを対象)
	 * @param password プロファイルのパスワード
	 * @return プロファイル読込の成否
	 */
	private boolean getSDcardProfile(String password) {
		// Reset on every call, so the success message lists only this run's files.
		mSetFileName = new ArrayList<String>();
		boolean bRet = false;  
		
		// 暗号化しているので復号化して取得
		bRet = BizFilePorter.getInstance().importPreferenceFileSd(
				"Decryption", password);
		if(bRet) {
			// エクスポートファイルからBiz情報取得
			mSetFileName = BizFilePorter.getInstance().setPorterPreferenceFIle();
			if(mSetFileName != null) {
				bRet = true;
			} else {
				bRet = false;
			}
		}
		
		BizFilePorter.getInstance().allDeletePorterBiz();
		// Here the error dialog follows the porter cleanup and covers both failure causes with one
		// message.
		if(!bRet) {
			Log.d(TAG,"getSDcardProfile fail");
			new AlertDialog.Builder(mActivity)
			.setPositiveButton( mActivity.getString(R.string.ok), null )
			.setCancelable(false)
			.setTitle(mActivity.getString(R.string.biz_apply_error))
			.setMessage((mActivity.getString(R.string.biz_apply_error_msg)))
			.create()
			.show();
		}
		
		return bRet;
	}
	
	/**
	 * 登録用IDの表示
	 */
	public void showDeviceIDDialog() {
		Log.d(TAG, "showLoginManager");
		// The ID is loaded once and captured by the mail button listener, the QR image and the
		// text view.
		final String IdentificationID = BizID.getInstance().loadID(mActivity);
		
		AlertDialog.Builder imageDialogBuilder = new AlertDialog.Builder(mActivity);
		imageDialogBuilder.setPositiveButton( mActivity.getString(R.string.mailsend), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ID情報のメール送信
						IntentMailSend mMailSend = new IntentMailSend(mActivity);
						// Address and subject are empty, the ID is the text body, and there is no
						// attachment.
						mMailSend.mailSend(
								"", 				// アドレス
								"", 				// タイトル
								IdentificationID,	// 登録用ID
								null, 				// 添付ファイル
								"text/plain");
					}
				} );
		imageDialogBuilder.setNegativeButton( mActivity.getString(R.string.cancel), null );
		AlertDialog imageShowDialog = imageDialogBuilder.create();

		imageShowDialog.setTitle(mActivity.getString(R.string.BizID));

		LayoutInflater mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must hold views tagged "image" and "text", which are looked up below by tag.
		View dialogList = mInflater.inflate(R.layout.image_dialog, null);

		// 2次元バーコードの設定
		ImageView qrView = (ImageView)dialogList.findViewWithTag("image");
		// Draws the ID as a QR code; 100 is passed through to BizUtil.getQRcord.
		qrView.setImageBitmap(BizUtil.getQRcord(mActivity, 100, IdentificationID));
		TextView textView = (TextView)dialogList.findViewWithTag("text");
		textView.setText(IdentificationID);

		imageShowDialog.setView(dialogList);
		
		imageShowDialog.show();
	}
	
	/**
	 * Enables the Next button of the apply dialog only while the typed text looks like an HTTP
	 * profile URL.
	 */
	private class AddressTextWatcher implements TextWatcher {
		private AlertDialog mDialog;
		private String match_url = "^http(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+.bizprofile)$";
		
		public AddressTextWatcher(AlertDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String url = s.toString();
			// Checked on each edit, so the button follows the text while the dialog is open.
			if( url.matches(match_url)) {
				mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
			}
			else {
				mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	 }
}
