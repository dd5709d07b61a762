/*
 * Opens a file reached through a NAS shared link and chooses how to show it from the media type of
 * its extension. The file is either downloaded and then viewed, handed to an external app, played
 * by the music service, or loaded into the in-app WebView. The setters must supply the error
 * dialog, view controller, service and listener before use. checkSharedLinkAccess reports the
 * share-URL result code to the listener from a background task. showSharedFile stores the Nas in
 * mNas and builds mSharedMedia; the private helpers and the download task read both later. The
 * context is cast to Activity, so it must be one.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PlayMediaInfo;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessService;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolAxs;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * 共有リンクファイル表示機能を提供します。
 */
public class SharedFileViewer {
	
	/** SET : クラス名 */
	private static final String TAG = "SharedFileViewer";
	
	/** SET : 共通エラー用ダイアログ */
	private AlertDialog mSimpleErrorDialog;
	
	/** SET : ビューコントローラ */
	private FileViewController mFileView;
	
	/** SET : アクティビティ */
	private Context mContext;
	
	/** SET : サービス */
	private WebAccessService mService;
	
	/** SET : Nasオブジェクト */
	private Nas mNas;
	
	/** SET : 共有ファイル共通データ */
	private MediaData mSharedMedia;
	
	/** SET : コールバックリスナー */
	private SharedFileViewerListener mListener;
	
	/**
	 * Receives the code returned by getSharedURL, called from the task's onPostExecute once the
	 * background check has finished.
	 */
	public interface SharedFileViewerListener {
		public void onCompleteAccessCheck(int code);
	}
	
	/**
	 * コンストラクタ
	 * @param context アプリケーションコンテキスト
	 */
	public SharedFileViewer(Context context) {

		// Stored as a Context but cast to Activity for tasks, view lookup and
		// startActivityForResult.
		mContext = context;
	}
	
	/** SET : アラートダイアログ */
	public void setErrordialog (AlertDialog simpleErrorDialog) {

		mSimpleErrorDialog = simpleErrorDialog;
	}
	
	/** SET : ビューコントローラ */
	public void setFileViewController (FileViewController fileViewController) {
		
		mFileView = fileViewController;
	}
	
	/** SET : サービス */
	public void setService (WebAccessService service) {
		
		mService = service;
	}
	
	/** SET : リスナー */
	public void setListener (SharedFileViewerListener listener) {
		
		mListener = listener;
	}
	
	/** 共有リンクへのアクセス確認 */
	public void checkSharedLinkAccess (Nas nas) {
		
		// Kept in the field so the anonymous task below reads the same Nas when it runs later.
		mNas = nas;
		
		new NasProtocolTask((Activity)mContext, true){
							
			protected void onPreExecute(){
								
				// The loading message is assigned before super.onPreExecute so the base class
				// already has it when its own pre-execute step runs.
				mMessage = mActivity.getString(R.string.now_loading);
								
				super.onPreExecute();
			}
			
			protected Integer doInBackground(Void... arg0) {
				
				// The static protocol layer is pointed at this Nas before the share-URL request is
				// made.
				NasProtocol.setNas(mNas);
				
				int code = mNas.getSharedURL();
				
				Log.d(TAG,"Shared Link Check : code = " + code);
				
				return code;				
			}
			
			protected void onPostExecute (Integer result) {
				
				// The listener is called before the base post-execute step; a listener that was
				// never set would throw here.
				mListener.onCompleteAccessCheck(result);
				
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/** 共有ファイルの表示 */
	public void showSharedFile (Nas nas) {
		
		Log.d(TAG,"showSharedFile");
		
		// 共有ファイル共通情報の取得
		mNas = nas;
		
		// 拡張子の取得
		String filePath = mNas.getNasSharePath();
		// Takes the text after the last dot, e.g. "/share/docs/song.mp3" gives "mp3"; a path with
		// no dot gives back the whole path.
		String exe = filePath.substring(filePath.lastIndexOf(".") + 1);
		
		Log.d(TAG,"exe = " + exe);
		
		// メディアオブジェクトの取得
		mSharedMedia = new MediaData(mContext,exe);
		
		Log.d(TAG,"mSharedMedia.mediaType = " + mSharedMedia.mediaType);

		// NULL and the document-like types fall through into the IMAGE case, so all of them take
		// the download path.
		switch(mSharedMedia.mediaType) {
				
			case NULL:
			case BITTORRENT:
			case DOCUMENT:
			case PRESENTATION:
			case RTF:
			case SPREADSHEET:
			// =========================================
			// ダウンロード処理
			// =========================================
			case IMAGE		:
				download();
				break;
				
			case AUDIO			:	
			case MOVIE			:
			case MOVIE_PLAY		:
				// =========================================
				// 外部アプリ起動表示
				// =========================================
				launchExternalApp();
				break;
			
			// playMusic either downloads the file or streams it, depending on its extension.
			case AUDIO_PLAY		:
				// =========================================
				// 音楽プレイヤー再生
				// =========================================
				playMusic();
				break;
				
			// Archives are not opened; the user only feels a short vibration.
			case ARCHIVE		:
				// =========================================
				// 圧縮ファイルなので開けない
				// =========================================
				KeyBoardUtil.vibrateShort(mContext);
				break;
			
			case HTML			:
			case TEXT			:
				// =========================================
				// Webviewで表示
				// =========================================
				showWebView();	
				break;
				
		}
	}
	
	/** 外部アプリ起動 */
	private void launchExternalApp(){
		
		// Only the file name is encoded, e.g. "/dir/My Song.mp3" becomes nasUrl + "/rpc" + "/dir/"
		// + the encoded "My Song.mp3"; the directory part is kept as is.
		String nasFilePath = mNas.getNasSharePath();
		
		// ファイル名の取得/エンコード
		int filePathIndex = nasFilePath.lastIndexOf("/");
		String fileName = nasFilePath.substring(filePathIndex+1);
		fileName = FileUtil.encodePath(fileName);
		
		String filaPath = nasFilePath.substring(0, filePathIndex+1) ;
 		
 		String remotePath = mNas.getNasUrl() + "/rpc" + filaPath + fileName;
	
 		Uri uri = Uri.parse(remotePath);
 		
 		// A missing handler for the MIME type surfaces as ActivityNotFoundException and becomes a
 		// short toast.
 		try {
 			sendIntent(uri);
 		} catch (ActivityNotFoundException e) {
 			String msg = mContext.getString(R.string.cannot_find_player);
 			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
 		}
	}
	
	/**
	 * Builds an ACTION_VIEW intent typed with mSharedMedia.mimeType; the result comes back under
	 * WebAccess.REQUEST_PLAYER.
	 */
	private void sendIntent (Uri uri) {
		
		Log.d(TAG, "sendIntent : uri = " + uri);
		Intent intent = new Intent();
		intent.setDataAndType(uri, mSharedMedia.mimeType);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		
		((Activity)mContext).startActivityForResult(intent, WebAccess.REQUEST_PLAYER);
	}
	
	/** ファイルダウンロード */
	private void download () {
	
		Log.d(TAG,"download");
		
		// ダウンロード処理
		new NasProtocolTask((Activity)mContext,true) {
			
			// ローカルデータパス
			String mPathLocalFile;
			
			// Runs before the background step: it empties the local open folder, then fixes the
			// local target path.
			protected void onPreExecute () {
				
				// デフォルトパスにあるファイルを削除
				String dirPath = Environment.getExternalStorageDirectory() 
				+ "/Buffalo/WebAccess/Open/";
				
				File outDir = new File(dirPath);

				// list() returns null when the folder does not exist yet, so the delete loop is
				// skipped.
				String[]filelist = outDir.list();
				
				// 全ファイルを削除
				if (filelist != null) {
					for(int i = 0; i < filelist.length; i++) {
						
						File f = new File(dirPath + filelist[i]);
						f.delete();

					}
				}
				
				// リモートパスの取得
				String sharedpath = mNas.getNasSharePath();
				
				Log.d(TAG,"sharedpath = " + sharedpath);
				
				// The cut keeps the leading slash, e.g. "/share/a.jpg" gives "/a.jpg", which is
				// appended to dirPath.
				String file = sharedpath.substring(sharedpath.lastIndexOf("/"));

				mPathLocalFile = dirPath + file;
				
				Log.d(TAG,"mPath = " + sharedpath);
				Log.d(TAG,"mPathLocalFile = " + mPathLocalFile);
				
				// プログレスダイアログ用のメッセージ
				mMessage = mActivity.getString( R.string.now_loading);
				super.onPreExecute();
			}

			protected Integer doInBackground(Void... params) {

				String pathRemoteFile = mNas.getNasSharePath().substring(4);
					
				// 引数初期化
				NasProtocolAxs axs = NasProtocolAxs.getInstance();
				// The shared NasProtocolAxs instance gets the remote and local paths before
				// Execute, whose mCode is the HTTP result.
				axs.setPath(pathRemoteFile);
				axs.setLocalPath(mPathLocalFile);
	
				// ダウンロードリクエスト
				return axs.Execute().mCode;
				
			}

			protected void onPostExecute(Integer result) {

				// Only HTTP_OK leads to viewing; any other code shows the error dialog and clears
				// the current path.
				if (result == HttpURLConnection.HTTP_OK) {

					try {
						switch (mSharedMedia.mediaType) {
							// Reached when playMusic chose a download: the local copy is played
							// with a "local:/" prefix while the share URL is kept alongside.
							case AUDIO_PLAY:{

								// プレイリスト情報の生成
								ArrayList<PlayMediaInfo> playList = new ArrayList<PlayMediaInfo>();
								PlayMediaInfo info = new PlayMediaInfo();
								info.mGet = true;
								info.mPath = "local:/" + mPathLocalFile;
								info.mSharedUrl = mNas.getNasShareFullPath();
								playList.add(info);

								// 再生！
								mService.startMusicPlay(playList, 0);
							}
							break;
							case IMAGE: {
								
								// TIFF images go to an external viewer through a file URI; every
								// other image is shown in the built-in image viewer.
								if(mSharedMedia.mimeType.equals("image/tiff")) {
									
									Uri uri = Uri.parse("file://" + mPathLocalFile);
									
									Log.d(TAG, "image/tiff uri:" + uri.toString());
									
									sendIntent(uri);
								}
								else {
								
									// Switches to the share view, shows flipper child 1, hides the
									// WebView and shows the image viewer in non-full-screen mode.
									mFileView.mViewState = FileViewController.FileViewState.SHARE_VIEW;
									
									mFileView.mFileViewFlipper.setDisplayedChild(1);
									
									mFileView.mViewController.hiddenNasList();
									mFileView.mViewController.offFullScreen();
									mFileView.mWebViewLayout.setVisibility(View.GONE);
									mFileView.mFileViewFlipper.setVisibility(View.VISIBLE);
									mFileView.mImageViewer.setVisibility(View.VISIBLE);
									mFileView.mImageViewer.setFullScreenMode(false);
									
									mFileView.mImageViewer.show(mPathLocalFile);
									
									File f = new File(mPathLocalFile);
									// The header shows the UTF-8-decoded local file name.
									String filename = FileUtil.decodePath(f.getName(), "UTF-8");
		
									mFileView.mHeaderText.setText(filename);
								}
							}
							break;
							// Any other downloaded type is opened by an external app through a
							// file URI.
							default: {
								
								Uri uri = Uri.parse("file://" + mPathLocalFile);
								Log.d(TAG, "uri:" + uri.toString());
								sendIntent(uri);
							}
							break;
						}
					} catch (ActivityNotFoundException e) {
						String msg = mActivity.getString(R.string.cannot_find_player);
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					mSimpleErrorDialog.setTitle(mActivity
							.getString(R.string.long_tap_menu_open));
					mSimpleErrorDialog
							.setMessage(mActivity.getString(R.string.file_get_error));
					mSimpleErrorDialog.show();
				
					// Clears the view controller's current path after a failed download.
					mFileView.setCurrentPath(null);
				}
				
				super.onPostExecute(result);
			}
		}.execute();	
	}
	
	/** WebView表示機能 */
	private void showWebView () {
		
		mFileView.mViewState = FileViewController.FileViewState.SHARE_VIEW;
		
		WebView webView = (WebView)((Activity)mContext).findViewById(R.id.WebViewer);
		// A "loading..." placeholder replaces any previous page while the share URL loads.
		webView.loadDataWithBaseURL("about:blank", "loading...", "text/html" , "UTF-8", null);
		
		String url = mNas.getNasShareFullPath();
		
		Log.d(TAG,"showWebView : URL = " + url);
		
		mFileView.mFileViewFlipper.setDisplayedChild(1);

		mFileView.mViewController.hiddenNasList();
		mFileView.mViewController.offFullScreen();
		mFileView.mWebViewLayout.setVisibility(View.VISIBLE);
		mFileView.mFileViewFlipper.setVisibility(View.VISIBLE);
		mFileView.mImageViewer.setVisibility(View.GONE);
		mFileView.mHeaderText.setVisibility(View.VISIBLE);
		

		// File is used here only to take the last path segment of the URL for the header.
		File f = new File(url);
		String filename = FileUtil.decodePath(f.getName(), "UTF-8");
		
		mFileView.mHeaderText.setText(filename);

		webView.loadUrl(url);
		// With a WebViewClient set, link navigation stays inside this WebView instead of going to
		// a browser.
		webView.setWebViewClient(new WebViewClient() {
		});
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
	}
	
	/** 音楽プレイヤー再生機能 */
	private void playMusic () {
		
		Log.d(TAG,"playMusic : URL = " + mNas.getNasShareFullPath());
		
		String filePath = mNas.getNasSharePath();
		// Extension taken with FileUtil.getExtension, which is compared against the resource list
		// below.
		String exe = FileUtil.getExtension(filePath);
		
		// ダウンロード再生可能な音楽フォーマットリストの取得
		String downloadMedia[] = mContext.getResources().getStringArray(R.array.mediatype_list_audio_playable_download);
		
		int countDownloadMedia = 0;
		// Linear search: the loop stops at the first match, so an index below the length means the
		// extension is in the download list.
		while(countDownloadMedia < downloadMedia.length) {
					
			if(downloadMedia[countDownloadMedia].equals(exe)) {
						
				break;
			}
			countDownloadMedia++;
		}
		
		// Listed formats are downloaded first and then played from the local copy in the download
		// task's AUDIO_PLAY branch; all others are streamed from the share URL.
		if(countDownloadMedia < downloadMedia.length){
			
			
			// ダウンロード再生
			download();
		}
		else {
			
			// プレイリスト情報の生成
			ArrayList<PlayMediaInfo> playList = new ArrayList<PlayMediaInfo>();
			PlayMediaInfo info = new PlayMediaInfo();
			info.mGet = true;
			info.mPath = mNas.getNasShareFullPath() ;
			info.mSharedUrl = mNas.getNasShareFullPath();
			playList.add(info);
			
			// 音楽再生
			mService.startMusicPlay(playList, 0);
		}
		
	}
}
