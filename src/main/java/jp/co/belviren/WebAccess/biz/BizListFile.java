/*
 * Keeps an in-memory list of Biz entries loaded from the numbered biz_preference XML files in the
 * preference directory. init stores the Activity and loads the list, and reloadBizList creates the
 * directory if needed and rebuilds the list from disk. The delete methods remove entries from both
 * the list and storage. The single instance must be initialized before use, because every path
 * comes from the stored Activity.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.util.FileUtil;

public class BizListFile {

	private static String TAG = "BizRegisterFile";

	//内部フィールド変数
	private ArrayList<Biz> mBizList = new ArrayList<Biz>();

	private Activity mActivity = null;


	private static final BizListFile mInstance = new BizListFile();

	//シングルトン
	private BizListFile(){

	}

	public void init(Activity act)
	{
		mActivity = act;

		reloadBizList();
	}

	public static BizListFile getInstance()
	{
		return mInstance;
	}

    public void reloadBizList()
    {
    	//Biz登録情報格納ディレクトリが無い場合作る
    	File listdir = new File(getBizListDir());
		if(!listdir.exists())
		{
			listdir.mkdirs();
		}

		loadBizListFile();
    }

    /**
     * Returns a new list holding the same Biz objects, so adding to or removing from it leaves the
     * internal list unchanged, while edits to a Biz are shared.
     */
    public ArrayList<Biz> getBizList()
    {
        ArrayList<Biz> bizList = new ArrayList<Biz>();
        for( int loop = 0; mBizList.size() > loop; loop++ )
        {
        	bizList.add( mBizList.get(loop) );
        }

    	return  bizList;
    }

	//プリファレンスファイル格納ディレクトリの取得
	private String getBizListDir()
	{
		return PreferencesAccessor.getPrefDir(mActivity);
	}

    //ファイルからビズリストの読み込み
    private void loadBizListFile()
    {
    	File file = new File(getBizListDir());
		//ディレクトリにあるすべてのプリファレンスファイルを検索
    	File bizPrefarences[] = file.listFiles(FileUtil.getFileRegexFilter("biz_preference[0-9]+\\.xml"));

    	// Cleared before rebuilding so a reload keeps no entries for files that are gone; entry
    	// order follows listFiles.
    	mBizList.clear();
    	if(bizPrefarences != null)
    	{
    		for (int i = 0; i < bizPrefarences.length; i++)
    		{
    			//ビズプロファイル読み込み
    			Biz biz = new Biz();
    			biz.setPreference(mActivity, bizPrefarences[i]);
        		biz.loadPref();

        		//リスト情報にプロファイルを追加
        		mBizList.add( biz );

        	}
    	}
    	Log.d(TAG, "loadBizList : list size = " + mBizList.size());
    }

    //biz Webサイト登録リストの削除
    public void deleteBiz( int index )
    {
 		//リストから外して削除
    	Biz biz = mBizList.remove( index );
    	// remove throws for an index outside the list before any delete runs.
    	biz.delete();
    }

    //biz Webサイト登録リストの全削除
    public void deleteBizAll()
    {
 		//リストから外して削除
    	while(!mBizList.isEmpty())
    	{
    		Biz biz = mBizList.remove( 0 );
        	biz.delete();
    	}
    	{
        	// After the list is empty, any matching preference file still on disk, such as one not
        	// loaded into the list, is deleted as well.
        	File file = new File(getBizListDir());
    		//ディレクトリにあるすべてのプリファレンスファイルを検索
        	File bizPrefarences[] = file.listFiles(FileUtil.getFileRegexFilter("biz_preference[0-9]+\\.xml"));

        	for(int i = 0; i < bizPrefarences.length; i++)
        	{
        		// The log line appends the true or false result of delete to the path.
        		Log.d(TAG, "delete file : " + bizPrefarences[i].getPath() + bizPrefarences[i].delete());
        	}
    	}
    }

    public String getPath( int index )
    {
    	String strPath = null;
    	// Returns null when the index is not below the list size.
    	if( mBizList.size() > index )
    	{
    		strPath = mBizList.get(index).getPath();
    	}
    	return strPath;
    }
}
