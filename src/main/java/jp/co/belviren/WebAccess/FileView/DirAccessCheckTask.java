/*
 * Checks whether a NAS directory can be listed, as a NasProtocolTask. setPath supplies the
 * directory, the background step runs an ls request on it, and the result code decides between the
 * subclass hooks onPostExecuteOK and onPostExecuteNG. Every failure except a session error also
 * shows one shared error dialog, which is built in the constructor. setPath must be called before
 * the task runs.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolLs;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccessBiz.R;

public abstract class DirAccessCheckTask extends NasProtocolTask
{
    protected String mDownloadDirectory; // ファイルの保存先ディレクトリ
    private String mCheckPath;           // 認証するディレクトリのパス
    private AlertDialog mSimpleErrorDialog; // 簡易ダイアログ

    /**
     * Builds a non-cancelable dialog with a single OK button and no action. Each failure reuses it
     * by changing only its message.
     */
    public DirAccessCheckTask(Activity activity, String downloadDir)
    {
        super(activity, true);
        mDownloadDirectory = downloadDir;
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), null);
        alertDialogBuilder.setCancelable(false);
        mSimpleErrorDialog = alertDialogBuilder.create();
        // ダイアログのタイトルの設定
        mSimpleErrorDialog.setTitle(mActivity.getString(R.string.error));
    }
    
    /**
     * Leaves mDownloadDirectory null, so subclasses using this form must not rely on it.
     */
    public DirAccessCheckTask(Activity activity)
    {
        super(activity, true);
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok), null);
        alertDialogBuilder.setCancelable(false);
        mSimpleErrorDialog = alertDialogBuilder.create();
        // ダイアログのタイトルの設定
        mSimpleErrorDialog.setTitle(mActivity.getString(R.string.error));
    }
    
    /*
     * 処理開始
     */
    protected void onPreExecute()
    {
        mMessage = mActivity.getString(R.string.now_processing);
        // The message is set before super runs, so the progress display can use it.
        super.onPreExecute();
    }
    
    /*
     * バックグラウンド処理
     */
    protected Integer doInBackground(Void... params)
    {
        NasProtocolLs ls = NasProtocolLs.getInstance();
        ls.setPath(mCheckPath);
        Log.d("DirAccessCheckTask", "[doInBackground] path = " + mCheckPath);
        // Only the status code is kept; the listing itself is discarded.
        return ls.Execute().mCode;
    }
    
    /*
     * 処理終了
     */
    protected void onPostExecute(Integer result)
    {
        String message;
        // The result decides the outcome: 200 calls the OK hook. A session error calls the NG hook
        // with no dialog. The three communication exceptions show the network error message, and
        // any other code shows the directory error message, both before calling the NG hook.
        switch (result)
        {
            case 200:
                // 動作権限ありの場合
                onPostExecuteOK();
                break;
            case NasProtocol.SESSION_ERROR:
                onPostExecuteNG(result);
                break;
            case NasProtocol.NAS_PROTOCOL_EXCEPTION:
            case NasProtocol.SOCKET_EXCEPTION:
            case NasProtocol.IO_EXCEPTION:
                // 通信エラーの場合
                message = mActivity.getString(R.string.network_error);
                mSimpleErrorDialog.setMessage(message);
                mSimpleErrorDialog.show();
                onPostExecuteNG(result);
                break;
            default:
                message = mActivity.getString(R.string.cd_error);
                mSimpleErrorDialog.setMessage(message);
                mSimpleErrorDialog.show();
                onPostExecuteNG(result);
                break;
        }
        // Runs after the hooks, so the base class finishes only once the subclass has reacted.
        super.onPostExecute(result);
    }

    public void setPath(String path)
    {
        // The path comes from the listing, already decoded; NasProtocolLs encodes it.
        mCheckPath = path;
    }
    
    protected abstract void onPostExecuteNG(int result); // ダウンロード失敗時の処理

    protected abstract void onPostExecuteOK();           // ダウンロード成功時の処理

}
