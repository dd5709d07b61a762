/*
 * Keeps the porter directory, a file_porter/ folder beside the app's private "temp" directory,
 * where profile files and the whitelist and blacklist files they name are saved, loaded, imported
 * and exported. The single shared instance must get init with an Activity first, because every
 * porter path is resolved through that Activity and init creates the directory. Saving and loading
 * follow the same chain: the profile file is handled first, then the whitelist and blacklist files
 * its profile names, each resolved inside the porter directory through getPorterFile. Files arrive
 * by HTTP download, local copy or external storage and leave for external storage through BizUtil
 * copy helpers. setPorterPreferenceFIle turns the porter profiles into numbered biz_preference XML
 * files in the preference directory.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.bizProtocol.HttpFileDownload;
import jp.co.belviren.WebAccess.util.FileUtil;

public class BizFilePorter {

	private static String TAG = "BizFilePorter";

	//固定テーブル情報
	private final String TD_REGIST_DIR = "file_porter/";
	/**
	 * Sub-folder of the porter directory where HTTP downloads are written before being moved up
	 * into the porter directory itself.
	 */
	private final String TD_HTTPFILE_DIR = "http_file/";
	/**
	 * Appended to the external storage root, so bulk import and export work on the storage root
	 * folder itself.
	 */
	private final String SD_REGIST_DIR = "/";

	/**
	 * Passed to BizUtil.moveDirAllFile as its limit on the number of files for bulk import and
	 * export.
	 */
	private final int LIMIT_BIZPROFILE_NUM = 1;

	/**
	 * Set by init; the porter paths come from this Activity's Context, so a call before init fails
	 * on a null Context.
	 */
	private Activity mActivity = null;

	public static final BizFilePorter mInstance = new BizFilePorter();

	private BizFilePorter(){

	}

	/**
	 * Stores the Activity and then ensures the porter directory exists; must run before the other
	 * instance methods.
	 */
	public void init(Activity act)
	{
		mActivity = act;

		reloadBizList();
	}

	public static BizFilePorter getInstance()
	{
		return mInstance;
	}

	/**
	 * Only creates the porter directory, including missing parents through mkdirs; it reads no
	 * files.
	 */
	public void reloadBizList()
	{
		String text = getPorterBizListDir( mActivity );
		File listdir = new File(text);
		if(!listdir.exists())
		{
			listdir.mkdirs();
		}
	}

    /**
     * For each profile file the filter matches, loads the profile and then its named whitelist and
     * blacklist into a new Biz.
     */
    private void loadBizListFile()
    {
    	File file = new File(getPorterBizListDir(mActivity));
		//ディレクトリにあるすべてのプロファイルファイルを検索
    	File bizPrefarences[] = file.listFiles(FileUtil.getFileRegexFilter("[*].bizprofile"));
        	    if(bizPrefarences != null)
        	    {
        	    	for (int i = 0; i < bizPrefarences.length; i++)
        	    	{
        	    		//bizプロファイルインスタンス作成
        	    		Biz biz = new Biz();

        	    		//プリファレンス読み込み
        	    		biz.getProfile().setPreference( mActivity, bizPrefarences[i]);
        	    		biz.getProfile().loadProfilePref();

        	    		// A null list name skips that list; a name that resolves outside the
        	    		// porter directory makes getPorterFile return null, which is skipped the
        	    		// same way, as is a file that does not exist.
        	    		if(biz.getProfile().getWhitelistName() != null)
        	    		{
        	    			//whiteリストプリファレンス読み込み
        	    			File whitePrefarence = getPorterFile(mActivity,
        	    					biz.getProfile().getWhitelistName());
	        	    		if(whitePrefarence != null && whitePrefarence.exists())
	        	    		{
	        	    			//bizプロファイルのホワイトリストに読み込み
	        	    			biz.getWhitelist().setPreference(mActivity, whitePrefarence );
	        	    			biz.getWhitelist().loadProfilePref();
	        	    		}
        	    		}

        	    		if(biz.getProfile().getBlacklistName() != null)
        	    		{
        	    			//blackリストプリファレンス読み込み
        	    			File blackPrefarence = getPorterFile(mActivity,
        	    					biz.getProfile().getBlacklistName());
	        	    		if(blackPrefarence != null && blackPrefarence.exists())
	        	    		{
	        	    			//bizプロファイルのブラックリストに読み込み
	        	    			biz.getBlacklist().setPreference(mActivity, blackPrefarence );
	        	    			biz.getBlacklist().loadProfilePref();
	        	    		}
        	    		}
        	    	}
        	    }

    }

	/*==============================================================*/
	/*		BIZ Porter List管理										*/
	/*==============================================================*/
	//表示webサイトの登録　ポーターファイル新規作成
	public ArrayList<String> savePorterBiz( Biz biz )
	{
		//保存したファイル名のリスト
		ArrayList<String> filePaths = new ArrayList<String>();

		//保存用のBizのコピーを作成
		Biz saveBiz = biz.makeCopyBiz();

		//プロファイル保存
		File profile = new File(getPorterBizListDir(mActivity) + saveBiz.getProfile().getProfileName());
		// Binds the profile to a file named after its profile name, directly in the porter
		// directory, then writes it; only the bare file name goes into the returned list.
		saveBiz.getProfile().setPreference( mActivity, profile );
		saveBiz.getProfile().saveProfilePref();
		filePaths.add(profile.getName());

		if(saveBiz.getProfile().getWhitelistName() != null)
		{
			//whiteリストプリファレンス保存
			File whitePrefarence = getPorterFile(mActivity,
					saveBiz.getProfile().getWhitelistName());

			// Existence is not checked when saving, since the list file is being written; only a
			// name resolving outside the porter directory, which gives null, is skipped.
			if(whitePrefarence != null)
			{
			    saveBiz.getWhitelist().setPreference(mActivity, whitePrefarence );
			    saveBiz.getWhitelist().saveProfilePref();
			    filePaths.add(whitePrefarence.getName());
			}
		}

		if(saveBiz.getProfile().getBlacklistName() != null)
		{
			//blackリストプリファレンス保存
			File blackPrefarence = getPorterFile(mActivity,
					saveBiz.getProfile().getBlacklistName());

			if(blackPrefarence != null)
			{
	        	saveBiz.getBlacklist().setPreference(mActivity, blackPrefarence );
	        	saveBiz.getBlacklist().saveProfilePref();
	        	filePaths.add(blackPrefarence.getName());
			}
		}

    	// Holds bare file names in write order, e.g. [profile, whitelist] for a profile that names
    	// a whitelist but no blacklist.
    	return filePaths;
	}

	//表示webサイトの登録　ポーターファイル読み込み
	public Biz loadPorterBiz( String profileName )
	{
		// Stays null when no profile file of that name exists in the porter directory, so callers
		// must check for null.
		Biz loadBiz = null;

		//有効なファイル？
		File profile = new File(getPorterBizListDir(mActivity) + profileName);
		if(profile.exists())
		{
			//bizプロファイルインスタンス作成
			loadBiz = new Biz();

			//プリファレンス読み込み
			loadBiz.getProfile().setPreference( mActivity, profile);
			loadBiz.getProfile().loadProfilePref();

			// Each list is read only when it is named, resolves inside the porter directory and
			// exists; otherwise the list stays as the new Biz created it.
			if(loadBiz.getProfile().getWhitelistName() != null)
			{
				//whiteリストプリファレンス読み込み
				File whitePrefarence = getPorterFile(mActivity,
						loadBiz.getProfile().getWhitelistName());
		    	if(whitePrefarence != null && whitePrefarence.exists())
		    	{
			    	//bizプロファイルのホワイトリストに読み込み
			    	loadBiz.getWhitelist().setPreference(mActivity, whitePrefarence );
			    	loadBiz.getWhitelist().loadProfilePref();
			    }
			}

			if(loadBiz.getProfile().getBlacklistName() != null)
			{
				//blackリストプリファレンス読み込み
				File blackPrefarence = getPorterFile(mActivity,
						loadBiz.getProfile().getBlacklistName());
		    	if(blackPrefarence != null && blackPrefarence.exists())
		    	{
		        	//bizプロファイルのブラックリストに読み込み
		        	loadBiz.getBlacklist().setPreference(mActivity, blackPrefarence );
		        	loadBiz.getBlacklist().loadProfilePref();
		        }
			}
		}

    	return loadBiz;
	}

	//表示webサイトの登録　ポーター全ファイル削除
	public void allDeletePorterBiz()
	{
		String porterDirPath = getPorterBizListDir(mActivity);
    	File porterDir = new File(porterDirPath);
		if(porterDir.exists())
		{
    		//ファイルの一覧取得
    		String[] porterDirFileName = porterDir.list();

    		// Deletes each entry list() returns; a sub-folder such as http_file/ is removed only
    		// when empty, because File.delete does not remove a non-empty directory.
    		for(int fileLoop = 0; porterDirFileName.length > fileLoop; fileLoop++)
    		{
    			//削除ファイル選択
        		File file = new File( porterDirPath + porterDirFileName[fileLoop]);
        		file.delete();
    		}
    	}
	}

	//指定URLのポーターファイルをダウンロードして取り込む
	public boolean httpDownloadFile( String getURL, String userAgent, String mode, String pass ) throws IOException
	{
		boolean bRet = false;

		// The target file name comes from the URL; a null name skips the download and the method
		// returns false.
		String getFileName = BizUtil.parseFileNameFromURL(getURL);

		String httpFileDir = getPorterHttpFileDir(mActivity);
		String porteFileDir = getPorterBizListDir(mActivity);

		bRet = false;
		// The do-while(false) wraps the body so it runs exactly once.
		do
		if(getFileName != null)
		{
			//指定されたURLからのファイルをダウンロード
			HttpFileDownload http = new HttpFileDownload();
			// Sets a timeout value of 5000 and the caller's user agent on the downloader before
			// the request.
			http.init(5000, userAgent);
			// Only an HTTP 200 result counts; the file is saved under http_file/ and then moved
			// with the mode and pass into the porter directory under the same name, and that
			// move's result becomes the return value. IOException from either step reaches the
			// caller.
			if(http.fileDownload(getURL, httpFileDir + getFileName) == HttpURLConnection.HTTP_OK)
			{
				//ダウンロード成功
				//ポーターファイルリストにコピーする
				bRet = BizUtil.moveFileChannel( httpFileDir + getFileName, porteFileDir + getFileName, mode, pass );
			}
		}
		while(false);

		return bRet;
	}

	//ポーターファイルのコピー
	public boolean importPreferenceLocalFile( String path, String mode, String pass ) throws IOException
	{
		boolean bRet = false;

		File file = new File( path );
		String getFileName = file.getName();

		String porteFileDir = getPorterBizListDir(mActivity);

		Log.d(TAG, "importPreferenceLocalFile * " + " get File Name : " + getFileName);

		bRet = false;
		// Copies only when the source exists; the copy keeps the source's base name, e.g. a source
		// path ending in x.bizprofile lands as x.bizprofile in the porter directory.
		do
		if(getFileName != null && file.exists())
		{
			//ポーターファイルリストにコピーする
			bRet = BizUtil.moveFileChannel( path, porteFileDir + getFileName, mode, pass );
		}
		while(false);

		return bRet;
	}

	//BIZポーターファイルの外部記憶装置からのインポート
	public boolean importPreferenceFileSd(String mode, String pass)
	{
		int  result = 0;
		String cardStatus = Environment.getExternalStorageState();
		// Read-only media is accepted here because importing only reads from external storage.
		if (cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
				|| cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			// Moves .bizprofile files from the external storage root into the porter directory
			// with the given mode and pass, limited by LIMIT_BIZPROFILE_NUM; the returned count
			// decides success.
			result = BizUtil.moveDirAllFile(getSDcardBizListDir(), getPorterBizListDir( mActivity), ".bizprofile", mode, LIMIT_BIZPROFILE_NUM, pass);
		}
		else
		{	//SDcard未挿入
			Log.i(TAG, "SDcard status error : status = " + cardStatus);
		}
		boolean bRet = false;
		// True only when at least one file was moved; storage that is not mounted leaves the count
		// at 0.
		if (result > 0) bRet = true;
		return bRet;
	}

	//BIZポーターファイルの外部記憶装置へのエクスポート
	public boolean exportPreferenceFileSd( String pass )
	{
		int  result = 0;
		String cardStatus = Environment.getExternalStorageState();
		// Requires writable media, so MEDIA_MOUNTED_READ_ONLY fails here although import accepts
		// it.
		if (cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			// Export passes a null mode to the move, while import passes the caller's mode.
			result = BizUtil.moveDirAllFile(getPorterBizListDir(mActivity), getSDcardBizListDir(), ".bizprofile", null, LIMIT_BIZPROFILE_NUM, pass);
		}
		else
		{	//SDcard未挿入、もしくは読み込みのみモード
			Log.i(TAG, "SDcard status error : status = " + cardStatus);
		}
		boolean bRet = false;
		if (result > 0) bRet = true;

		return bRet;
	}

	//指定されたポータファイルのエクスポート
	public String exportPreferenceFileSd(String fileName, String mode, String pass)
	{
		String  exportFilePath = null;

		boolean  result = false;

		//外部記憶装置が書き込み可能か
		String cardStatus = Environment.getExternalStorageState();
		if (cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			//インポートファイル指定

			String importDirPath = getPorterBizListDir( mActivity );
			//エクスポートディレクトリ無ければ作成
			String exportDirPath = getSDcardBizListDir();
			File exportDir = new File(exportDirPath);
			if(!exportDir.exists())
			{
				// mkdir creates only this last folder level.
				exportDir.mkdir();
			}

			try
			{
				//指定されたファイルのコピー
				result = BizUtil.moveFileChannel(importDirPath + fileName, exportDirPath + fileName, mode, pass);
				exportFilePath = exportDirPath + fileName;
			}
			catch (IOException e)
			{
				Log.i(TAG, "SDcard export error : " + e.getMessage());
				result = false;
			}
		}
		else
		{	//SDcard未挿入、もしくは読み込みのみモード
			Log.i(TAG, "SDcard status error : status = " + cardStatus);
		}

		// Clears the path whenever the copy returned false, threw, or storage was not writable, so
		// a non-null result means the copy reported success.
		if(result == false) exportFilePath = null;

		return exportFilePath;
	}

	//ポーターファイルを読み込み、bizプリファレンスファイルとして保存
	public ArrayList<String> setPorterPreferenceFIle()
	{
		ArrayList<String> readFileName = new ArrayList<String>();

	    // Counts converted profiles and also supplies the number in each biz_preference<n>.xml
	    // name, starting at 0.
	    int readFileNum = 0;

		String importDirPath = getPorterBizListDir( mActivity );
	    //ローカルディレクトリ無ければ作成
	    String exportDirPath = PreferencesAccessor.getPrefDir( mActivity );
	    File importDir = new File(importDirPath);

	    File exportDir = null;
	    exportDir = new File(exportDirPath);

	    //ファイルが存在する
	    if(importDir.exists())
	    {
	    	//ファイルの一覧取得
	    	String[] importDirFileName = importDir.list();

	    	for(int fileLoop = 0; importDirFileName.length > fileLoop; fileLoop++)
	    	{
	    		//プロファイルの検索
	    		if( importDirFileName[fileLoop].endsWith(".bizprofile") )
	    		{
		    		// The preference directory is created only once a profile file is actually
		    		// found.
		    		if(!exportDir.exists())
		    		{
			    		exportDir.mkdir();
			    	}

		    		//読み込みプロフィールファイル
		    		File importFile = new File( importDirPath + importDirFileName[fileLoop] );
		    		Log.d(TAG, "Read Profile : " + importFile.getPath());
		    		if(importFile.exists())
		    		{
		    			Biz loadBiz = new Biz();
		    			loadBiz.getProfile().setPreference(mActivity,importFile);
		    			loadBiz.getProfile().loadProfilePref();
		    			// Names are recorded in read order: each profile followed by its whitelist
		    			// and blacklist when those were loaded.
		    			readFileName.add(importFile.getName());

		    			// Here a list is read only when its name is non-empty.
		    			if(loadBiz.getProfile().getWhitelistName().length() > 0)
		    			{
		    				//ホワイトリストファイル
		    				File importWhiteFile = getPorterFile(mActivity, loadBiz.getProfile().getWhitelistName());
			    			Log.d(TAG, "Read Whitelist : " + importWhiteFile);
		    				if(importWhiteFile != null && importWhiteFile.exists())
		    				{
		    					loadBiz.getWhitelist().setPreference(mActivity, importWhiteFile);
		    					loadBiz.getWhitelist().loadProfilePref();
		    					readFileName.add(importWhiteFile.getName());
		    				}
		    			}

		    			if(loadBiz.getProfile().getBlacklistName().length() > 0)
		    			{
		    				//ブラックリストファイル
		    				File importBlackFile = getPorterFile(mActivity, loadBiz.getProfile().getBlacklistName());
			    			Log.d(TAG, "Read Blacklist : " + importBlackFile);
		     				if(importBlackFile != null && importBlackFile.exists())
		    				{
		    				   	loadBiz.getBlacklist().setPreference(mActivity, importBlackFile);
		    					loadBiz.getBlacklist().loadProfilePref();
		    					readFileName.add(importBlackFile.getName());
		    				}
		    			}

		    			//biz_preference<番号>.xml として保存
		    			Biz biz = loadBiz.makeCopyBiz();
		    			// The third converted profile, for example, becomes biz_preference2.xml;
		    			// these names match the filter BizListFile uses to load its list.
		    			String xmlName = "biz_preference"+ Integer.toString(readFileNum) +".xml";
		    			//プリファレンスファイル
		    			File exportFile = new File( exportDirPath + xmlName );
		    			biz.setPreference( mActivity, exportFile );
		    			biz.savePref();

		    			readFileNum++;
		    		}
		    	}

	    	}
	    }

		// Returns null rather than an empty list when no profile was converted.
		if(readFileNum <= 0) readFileName = null;

		return readFileName;
	}

	/*==============================================================*/
	/*		パス取得関連										*/
	/*==============================================================*/
	private String getPorterBizListDir(Context c)
	{
	    // Uses the parent of the private "temp" directory, which getDir creates if needed, as the
	    // app data root, giving <root>/file_porter/ with a trailing slash so callers append file
	    // names directly.
	    String path = c.getDir("temp", Context.MODE_PRIVATE).getParent();
	    path = path + "/" + TD_REGIST_DIR;
	    Log.d(TAG, "getPrefDir = " + path);
	    return path;
	}

	//ポーターディレクトリ内のファイル取得（ディレクトリ外を指す場合はnull）
	private File getPorterFile(Context c, String name)
	{
		String dirPath = getPorterBizListDir(c);
		File file = new File(dirPath + name);
		try
		{
			// Compares canonical paths with a trailing separator, so a name such as ../x that
			// resolves outside the porter directory yields null, and a sibling folder whose name
			// merely starts with file_porter cannot match by prefix.
			String basePath = new File(dirPath).getCanonicalPath() + File.separator;
			if(file.getCanonicalPath().startsWith(basePath)) return file;
		}
		catch (IOException e)
		{
			Log.i(TAG, "getPorterFile error : " + e.getMessage());
		}
		// Also returned when resolving a canonical path throws.
		return null;
	}

	private String getPorterHttpFileDir(Context c)
	{
	    // Gives <root>/file_porter/http_file/, the download target used by httpDownloadFile.
	    String path = c.getDir("temp", Context.MODE_PRIVATE).getParent();
	    path = path + "/" + TD_REGIST_DIR + TD_HTTPFILE_DIR;
	    Log.d(TAG, "getPrefDir = " + path);
	    return path;
	}

	private String getSDcardBizListDir()
	{
        // Returns the external storage root plus "/" when storage is mounted, read-only included,
        // and an empty string otherwise.
        String cardStatus = Environment.getExternalStorageState();
        if (cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
        		|| cardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
        	return  Environment.getExternalStorageDirectory() + SD_REGIST_DIR;
        }
        return "";
	}


}
