/*
 * The main activity: on creation it records the screen size in static fields and loads settings to
 * pick a theme and a layout. It then binds WebAccessService, starts WebAccessBiz processing,
 * initialises the ViewController, builds its dialogs and creates the working folders on external
 * storage. Settings go from SettingController to the service (once it connects) and to the view
 * controller, and are read again on every resume to catch a theme change or a changed business
 * list. Results from picker and camera activities are routed by request code to the upload menu or
 * the view controller. On destroy it empties the open and temp folders and unbinds the service.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import jp.co.belviren.WebAccess.FileView.UploadMenu;
import jp.co.belviren.WebAccess.biz.BizListFile;
import jp.co.belviren.WebAccess.biz.WebAccessBiz;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol._FakeX509TrustManager;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Also receives SettingController setting changes through onSettingChanged and passes them on to
 * the service and the view controller.
 */
public class WebAccess extends Activity 
	implements
		SettingController.OnSettingChanged
{
    //テンポラリ・ディレクトリ
	public static final String TEMP_DIR = "/Buffalo/WebAccess/Temp/";
	/**
	 * Each folder path starts and ends with a slash so it can be appended to the external storage
	 * root and a file name appended to it, as onDestroy does with dirPath + filelist[i].
	 */
	public static final String DOWNLOAD_DIR = "/Buffalo/WebAccess/Download/";
    public static final String OPEN_DIR = "/Buffalo/WebAccess/Open/";
    public static final String CAPTURED_DIR = "/Buffalo/WebAccess/CapturedImage/";
    public static final String WEBACCESS_DIR = "/Buffalo/WebAccess/";
	// NasNavigator Export File
	public static final String NAS_NAVI_EXPORT_FILE = "/Buffalo/NasNavigator/export.xml";
	// ファイルスキーマ
    public static final String SCHEMA_LOCAL = "local:/";
    public static final String SCHEMA_FILE = "file:/";
    // アクティビティの処理タイプ
	public static final int REQUEST_PLAYER = 1;
	public static final int REQUEST_PICTURE = 2;
	public static final int REQUEST_VIDEO = 3;
	public static final int REQUEST_PICK = 4;
	public static final int REQUEST_PICK_MULTIPLE = 5;
	public static final int REQUEST_REGIST = 6;
	public static final int REQUEST_VIEW = 7;
	public static final int REQUEST_BIZ_REGIST = 8;
	public static final int REQUEST_PICK_DIRECTORY = 9;
	public static final int REQUEST_BIZNAS_REGIST = 10;
	/**
	 * Filled from a string resource in onCreate, so it stays null until the first activity is
	 * created.
	 */
	public static String BUFFALO_NAS_URL;
    /**
     * Background setting that was used to choose the theme at creation; onResume compares the
     * current setting against it to detect a theme change.
     */
    public static int colorBackground = 0;
	
    // アプリケーションのログ出力タグ
	private static String TAG = "WebAccess";

	/**
	 * Built with the activity, but usable only after init(this) in onCreate; it gets the service
	 * later, from onServiceConnected.
	 */
	private ViewController mViewController = new ViewController();
	/**
	 * Called without a null check in onPrepareOptionsMenu, so it must be assigned before the
	 * options menu is first shown.
	 */
	public static OptionsMenuListener mOptionsMenuListener; 

	public static String mDownloadDirectory;
	/**
	 * streamPath
	 * <pre>
	 * エンコードしたストリーミングファイル
	 * </pre>
	 */
	public static ArrayList<String> streamPath;
	
	/**
	 * nasShareName
	 * <pre>
	 * Nasが持っているシェア共有名
	 * </pre>
	 */
	public static String nasShareName;

	/**
	 * mService
	 * <pre>
	 * WebAccessService
	 * </pre>
	 */
	private WebAccessService mService;

	/**
	 * WINDOW_HEIGHT
	 * <pre>
   	 * Window Height
	 * </pre>
	 */
	public static int WINDOW_HEIGHT = 0;
	/**
	 * WINDOW_WIDTH
	 * <pre>
	 * Window Width
	 * </pre>
	 */
	public static int WINDOW_WIDTH = 0;
	
	/**
	 * WINDOW_LARGE
	 * 
	 * flag of large window
	 */
	public static boolean WINDOW_LARGE = false;
	
	/**
	 * A single permit, so at most one holder at a time.
	 */
	public static Semaphore touchSemaphore = new Semaphore(1);

	/**
	 * 終了時の確認ダイアログ
	 */
	private AlertDialog mFinishDialog;
	
	/**
	 * 例外発生時のダイアログ
	 */
	private AlertDialog mExceptionDialog;

	/**
	 * 設定情報
	 */
	private SettingController.Settings mSetting;

	/**
	 * 設定情報対応クラス
	 */
	private SettingController mSettingController = new SettingController();
	
	/**
	 * Assigned through setUploadMenu and used by onActivityResult for single-file and camera
	 * uploads.
	 */
	private UploadMenu mUpload;
	/**
	 * Created in onCreate; onResume uses it to validate the business list and to stop processing
	 * when the user confirms shutdown.
	 */
	private WebAccessBiz mWebAccessBiz;

	/**
	 * サービス接続コネクタ
	 */
	
    private ServiceConnection mServiceConnection = new ServiceConnection(){
    	
        // Runs asynchronously after bindService, so mService is null until this callback arrives.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
            
            mService = ((WebAccessService.WebAccessServiceBinder) service).getService();
            // mSetting was loaded in onCreate before bindService, so the service receives the
            // settings as they stood at creation or as changed since.
            mService.setSetting(mSetting);
            mViewController.setService(mService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
            mService = null;
        }
    };
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	PreferencesAccessor.updatePrefDirName(this);
    	/* Obtain a reference to the WindowManager */
    	WindowManager mywm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display disp = mywm.getDefaultDisplay();
    	// Pixel size of the default display in its orientation at creation time; these values are
    	// not updated on rotation.
    	WINDOW_WIDTH = disp.getWidth();
    	WINDOW_HEIGHT = disp.getHeight();
    	
    	// Keeps only the screen-size bits of screenLayout, giving one of the SCREENLAYOUT_SIZE
    	// constants.
    	int scrSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	// Premier screens size are : Small, Normal, Large, XLarge DEfault is Large
    	if (scrSize == Configuration.SCREENLAYOUT_SIZE_SMALL || 
    			scrSize == Configuration.SCREENLAYOUT_SIZE_NORMAL || 
    			scrSize == Configuration.SCREENLAYOUT_SIZE_UNDEFINED )
    	{
    		// Small, normal and undefined sizes use the compact layout; any other size, such as
    		// large or xlarge, sets the flag and uses main_for_large.
    		WINDOW_LARGE = false;
    	}
    	else
    	{
    		WINDOW_LARGE = true;
    	}
    	
    	Log.d(TAG, "######### onCreate ######### version : " + Build.VERSION.RELEASE + " size : " + WINDOW_WIDTH + " x " + WINDOW_HEIGHT 
    			+ " Screen layout is " + scrSize + " Is large Window? =>" +  new Boolean(WINDOW_LARGE).toString())
;
    	
    	// バッファローNASのサイトのURLを文字列で取得する
    	BUFFALO_NAS_URL = getString(R.string.buffalonas_url);
    	
        mSettingController.init(this);
        
        // 設定情報を取得
        mSetting = mSettingController.load();
        
        // Remembered so that onResume can tell whether the user later switched the background in
        // preferences.
        colorBackground = mSetting.mBackground;
        
        // setTheme is called before super.onCreate and setContentView so that the theme applies to
        // the inflated views; an unrecognised value falls back to black.
        switch (mSetting.mBackground) {
		case SettingController.SETTING_BACKGROUND_BLACK: // black
			setTheme(R.style.Theme_Black_NoTitleBar);
			break;
		case SettingController.SETTING_BACKGROUND_WHITE: //white
			setTheme(R.style.Theme_Light_NoTitleBar);
			break;
		default: // black
			setTheme(R.style.Theme_Black_NoTitleBar);
		}
        
        super.onCreate(savedInstanceState);
        
        if ( WINDOW_LARGE )
        {
        	setContentView(R.layout.main_for_large); // Premier
        }
        else
        {
        	setContentView(R.layout.main); //Smaller
        }
        
        _FakeX509TrustManager.allowAllSSL();
        
        // WebAccessServiceとの接続
		bindService(
					new Intent(
							this,
							WebAccessService.class
					),
					mServiceConnection,
					Context.BIND_AUTO_CREATE
		);
				
		// Binding completes asynchronously, so for the rest of onCreate mService is still null and
		// only the view controller and business processing are set up here.
		mWebAccessBiz = new WebAccessBiz( this );
		mWebAccessBiz.createProcessing();

        // init must come before setSetting so that the controller exists to receive the settings.
        mViewController.init( this );
        mViewController.setSetting(mSetting);
        // ダイアログ作成
        makeDialog();
        // ディレクトリ作成
        makeDirectory();
        setupPhoneManager();
        
        // UserAgent のセット
        NasProtocol.mUserAgent = getString(R.string.user_agent);
    }
    
    /**
     * handler for phone status
     */
    private void setupPhoneManager(){
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        PhoneStateListener ps = new PhoneStateListener(){
            public void onCallStateChanged(int state, String number ){
            	switch(state){
            	case TelephonyManager.CALL_STATE_IDLE:
            		Log.d(TAG, "CALL_STATE_IDLE");
            		break;
            	case TelephonyManager.CALL_STATE_OFFHOOK:
            		Log.d(TAG, "CALL_STATE_OFFHOOK");
            		break;
            	case TelephonyManager.CALL_STATE_RINGING:
            		Log.d(TAG, "CALL_STATE_RINGING");
            		// Only the ringing state acts, asking the service to pause music; idle and
            		// off-hook are only logged.
            		mService.onCallMusicPause();
            		break;
            	}
            }
        };
        // get a notification for call state with the phone listener
        tm.listen(ps, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    /**
     * Reloads settings on every return to the foreground, for example after leaving
     * WebAccessPreferenceActivity.
     */
    protected void onResume(){
    	Log.d(TAG, "######### onResume #########");
    	
    	SettingController.Settings setting = mSettingController.load();
    	
    	 // Example: started with black, the user picks white in preferences, so the values differ
    	 // and the dialog appears; OK finishes the activity and starts it again with the same
    	 // intent so onCreate applies the new theme. colorBackground is updated even on Cancel, so
    	 // the dialog does not reappear on the next resume.
    	 if (setting.mBackground != colorBackground ) {
             AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(this);
             editDialogBuilder.setTitle(getString(R.string.setting_theme_changed));
             editDialogBuilder.setMessage(getString(R.string.setting_theme_changed_confirm));
             editDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {                	
                	 finish();
                	 startActivity(getIntent());
                 }
             });
             editDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
             editDialogBuilder.setCancelable(true);
             AlertDialog theme = editDialogBuilder.create();
             theme.show();
             colorBackground = setting.mBackground;
    	 }
        
        super.onResume();
    	// 設定変更していたら反映させる
        mViewController.setSetting(setting);
        // The view controller receives the freshly loaded settings, but mSetting and the service
        // keep the previous ones until onSettingChanged is called.
        mViewController.refresh();
                
        // When the business list no longer passes the check, the dialog can't be cancelled and its
        // only button stops business processing and closes the activity.
        if (!mWebAccessBiz.checkSettingBizList(BizListFile.getInstance().getBizList())) {
            AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(this);
            editDialogBuilder.setTitle(getString(R.string.shutdown));
            editDialogBuilder.setMessage(getString(R.string.setting_biz_changed_confirm));
            editDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mWebAccessBiz.destroyProcessing();
                    finish();
                }
            });
            editDialogBuilder.setCancelable(false);
            AlertDialog biz = editDialogBuilder.create();
            biz.show();
        }
    }
    
    public void onDestroy(){
    	super.onDestroy();
    	
    	Log.d(TAG, "onDestroy");
    	//テンポラリフォルダやopenフォルダの中に残っているファイル削除
    	if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
    		String dirPath = Environment.getExternalStorageDirectory() + OPEN_DIR;
            File outDir = new File(dirPath);
                        
            if(outDir.exists()){
            	// Deletes only the direct entries; File.delete returns false for a non-empty
            	// subdirectory, so nested content is left in place.
            	String filelist[] = outDir.list();
                for( int i=0; i < filelist.length; i++){
                	File f = new File(dirPath + filelist[i]);
                	f.delete();
                }
            }
        
            // Same clean-up for the temp folder as for the open folder above.
            dirPath = Environment.getExternalStorageDirectory() + TEMP_DIR;
            outDir = new File(dirPath);
                        
            if(outDir.exists()){
            	String filelist[] = outDir.list();
                for( int i=0; i < filelist.length; i++){
                	File f = new File(dirPath + filelist[i]);
                	f.delete();
                }
            }
        
        }
    	
    	// サービスとの接続を切る
       	if ( mServiceConnection != null )
    	{
    		// Pairs with the bindService call in onCreate.
    		this.unbindService(mServiceConnection);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       	// err only selects the warning log at the end; the activity state is not changed by it.
       	Uri uri;
        Boolean err = false;
        
        Log.w(TAG, "result code. request = "+requestCode+" : result = "+resultCode);
        try
        {
            switch(requestCode){
    		case REQUEST_VIDEO:
    		case REQUEST_PICK:
    			 if(resultCode == RESULT_OK){
    				 /** 準備 **/
    				 uri = intent.getData();
            		
    				 mUpload.uploadFileData(uri);
    			 }
    			 else
    			 {
    				 // A cancelled pick is normal; any other result that is not OK is counted as
    				 // an error.
    				 if(resultCode != RESULT_CANCELED) err = true;
    			 }
    			 break;
    		case REQUEST_PICK_MULTIPLE:
   			 	if(resultCode == RESULT_OK){
   			 		// The picker returns a list of URI strings under the "DATAS" extra, and the
   			 		// view controller uploads all of them.
   			 		ArrayList<String> Uris = intent.getStringArrayListExtra("DATAS"); 
   			 		mViewController.uploadFiles(Uris);
   			 	}
   			 	else
   			 	{
   			 		if(resultCode != RESULT_CANCELED) err = true;
   			 	}
   			 	break;
            case REQUEST_PICTURE:
    			if( resultCode == RESULT_OK )
    			{
    				// A camera result with a data URI is uploaded from that URI; when there is
    				// none, the captured-image file is uploaded instead.
    				if ( intent != null && intent.getData() != null )
    					{
    						uri= intent.getData();
    						mUpload.uploadFileData(uri);
    					} 
    					else {
    						mUpload.uploadCaptureImageFile();
    						
    						break;
    				 }
                }
                 else
                 {
                 	if( resultCode != RESULT_CANCELED ) err = true;
                 }
                 break;
   			 case REQUEST_PICK_DIRECTORY:
                 // The result code is not checked here: any non-null intent passes its "DATAS"
                 // string to the edit menu as the download directory.
                 String mDownloadDirectory;
   				if (intent != null) {
   					mDownloadDirectory = intent.getStringExtra("DATAS");
   					mViewController.mFileViewController.mEditMenu.setDownloadDirectory(mDownloadDirectory);
    	 		}
                break;
    		default:
    		   	err = true;
    		   	break;
           }
        }
        catch(Exception e)
        {
        	// Any exception from the branches above shows the generic error dialog instead of
        	// letting the exception escape from the callback.
        	mExceptionDialog.show();
        	e.printStackTrace();
        }
       
        if( err ) Log.w(TAG, "result code error. request = "+requestCode+" : result = "+resultCode);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown | keyCode="+keyCode);
        
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
            	// The view controller gets first claim on Back, for example to go back inside its
            	// own views; true means it was consumed.
            	if( mViewController.onBackKeyDown() ) return true;
            	
                if(mService != null){
                	// 通信中か判断する
                    ArrayList<WebAccessService.Request> list = mService.getOnGoingList();
                    // Open requests or playing music trigger a confirmation first; otherwise all
                    // NAS threads are cancelled and default Back handling closes the activity.
                    if(list.size() > 0 || mService.isPlaying())
                    {
                    	// 通信中か音楽を再生していたらダイアログを表示
                    	mFinishDialog.show();
                    	return true;
                    }
                    else
                    { 
                    	//NASとの通信スレッドを停止させて終了する
                    	mService.cancelAll();                
                    }	
                }
                break;
            default:
				break;
        }
        
        return super.onKeyDown(keyCode, event);
    }

	/* (非 Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    if( Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ){
	        Log.d(TAG, "change orientation to Landscape");
	    }else if( Configuration.ORIENTATION_PORTRAIT == newConfig.orientation ){
	        Log.d(TAG, "change orientation to Portrait");
	    }
		// The orientation value is passed on to the view controller so it can change its views.
		mViewController.onConfigurationChanged(newConfig.orientation);
	}

    @Override
	public void onSettingChanged(SettingController.Settings setting) {
    	// Keeps the activity, the service and the view controller on the same settings object.
    	mSetting = setting;
    	mService.setSetting(mSetting);
    	mViewController.setSetting(mSetting);		
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// All menu groups are hidden first, and the listener then shows only the items that fit
    	// the current screen.
    	boolean ret = super.onPrepareOptionsMenu(menu);
    	
    	//Nasオプションメニュー非表示
    	menu.setGroupVisible(R.id.menu_nas_group, false);
    	
    	//リストオプションメニュー非表示
    	menu.setGroupVisible(R.id.menu_list_group, false);
    	
    	//ギャラリーオプションメニュー非表示
    	menu.setGroupVisible(R.id.menu_gallery_group, false);    	
		//送信オプションメニュー非表示
    	menu.setGroupVisible(R.id.menu_send_group, false);
 
    	mOptionsMenuListener.onPrepareOptionsMenu(menu);    	  
    	
    	//Space
    	int menuCount = 0;
    	// Counts the visible items, including the space item if an earlier call left it visible;
    	// with six or more the space item is shown, with five or fewer it is hidden.
    	for (int i = 0; menu.size() > i; i++) {
    		if (menu.getItem(i).isVisible()) {
    			menuCount++;
    		}
    	}

    	if (menuCount >= 6) {
    		menu.findItem(R.id.menu_space).setVisible(true);
    	}else{
    		menu.findItem(R.id.menu_space).setVisible(false);
    	}
    	
    	
    	return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	
    	// Returning false from the preference click lets the normal menu handling run after the
    	// settings screen is started.
    	getMenuInflater().inflate(R.xml.menu,menu);
    	MenuItem bindClick = menu.findItem(R.id.menu_preference);
    	bindClick.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item) {
            	//設定画面へ遷移
                Intent i = new Intent(WebAccess.this, WebAccessPreferenceActivity.class);
                startActivity(i);
                return false;
            }
        });
    	
    	// The view controller attaches the listeners for the remaining menu items.
    	mViewController.setMenuClickListener(menu);
    	
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
    /**
     * Builds both dialogs once so that onKeyDown and onActivityResult only need to call show();
     * the finish dialog can't be dismissed without choosing a button.
     */
    private void makeDialog()
    {
    	String finish = getString(R.string.finish);
    	String cancel = getString(R.string.cancel);
    	String finish_msg = getString(R.string.finish_confirm);
    	String ok = getString(R.string.ok);
    	String error = getString(R.string.error);
    	String error_msg = getString(R.string.exception_error_message);
    	
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(finish);
        alertDialogBuilder.setMessage(finish_msg);
        alertDialogBuilder.setPositiveButton(finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	//NASとの通信スレッドを停止させて終了する
            	mService.cancelAll();
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton(cancel,null);
        alertDialogBuilder.setCancelable(false);
        mFinishDialog = alertDialogBuilder.create();
        
    	AlertDialog.Builder alertExceptionDialogBuilder = new AlertDialog.Builder(this);
    	alertExceptionDialogBuilder.setTitle(error);
    	alertExceptionDialogBuilder.setMessage(error_msg);
    	alertExceptionDialogBuilder.setPositiveButton(ok, null);
    	alertExceptionDialogBuilder.setCancelable(true);
    	mExceptionDialog = alertExceptionDialogBuilder.create();
    }
    
    /**
     * mkdirs also creates missing parent folders; a failure is only logged, and nothing here
     * checks that external storage is mounted.
     */
    private void makeDirectory(){
    	//開くファイルパス用のフォルダを作成
        String dirPath = Environment.getExternalStorageDirectory() + OPEN_DIR;
        File outDir = new File(dirPath);
                    
        if(!outDir.exists()){
            if(!outDir.mkdirs()){
                Log.e(TAG, "Can not mkdir : " + outDir.getPath());
            }
        }

        //ダウンロードファイルパス用のフォルダ
        dirPath = Environment.getExternalStorageDirectory() + DOWNLOAD_DIR;
        outDir = new File(dirPath);
                    
        if(!outDir.exists()){
            if(!outDir.mkdirs()){
                Log.e(TAG, "Can not mkdir : " + outDir.getPath());
            }
        }
    
        //撮影画像用のフォルダを作成
        dirPath = Environment.getExternalStorageDirectory() + CAPTURED_DIR;
        outDir = new File(dirPath);
                    
        if(!outDir.exists()){
            if(!outDir.mkdirs()){
                Log.e(TAG, "Can not mkdir : " + outDir.getPath());
            }
        }
        
        //テンポラリ用のフォルダを作成
        dirPath = Environment.getExternalStorageDirectory() + TEMP_DIR;
        outDir = new File(dirPath);
                    
        if(!outDir.exists()){
            if(!outDir.mkdirs()){
                Log.e(TAG, "Can not mkdir : " + outDir.getPath());
            }
        }
        
    }

	/**
	 * Receives the upload menu that onActivityResult later uses; until this is called mUpload is
	 * null.
	 */
	public void setUploadMenu(UploadMenu upload) {
		mUpload = upload;
	}
	
	/**
	 * Returns the controller, not a Settings snapshot; callers load from it to read the current
	 * values.
	 */
	public SettingController getSetting() {
		return mSettingController;
	}

    
}
