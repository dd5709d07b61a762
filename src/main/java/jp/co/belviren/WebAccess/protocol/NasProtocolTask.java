/*
 * Base AsyncTask that shows a modal spinner dialog while a subclass does its work in the
 * background. onPreExecute inflates R.layout.spinner_dialog on the UI thread and shows mMessage,
 * or the default processing string when it is null. It also routes dialog cancellation to
 * cancel(), and onPostExecute dismisses the dialog. doInBackground here does no work and returns
 * null, so subclasses supply the work and set mMessage before execute is called. cancel() stops
 * the task and releases WebAccess.touchSemaphore.
 */
package jp.co.belviren.WebAccess.protocol;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccessBiz.R;

/**
 * メッセージ付きスピナーを表示し、バックグランドでAPI処理を行う時のスーパークラス
 */
public class NasProtocolTask extends AsyncTask<Void, Void, Integer>{
	/** ファイルがない */
	public static final int FILE_NOT_FOUND = -4; 
	/** ディレクトリがない */
	public static final int DIRECTORY_NOT_FOUND = -5;
	/** キャンセルされた */
	public static final int CANCELLED = -6; 
	/** プログレスダイアログ */
	private Dialog mProgressDialog;
	/** メッセージ */
	protected String mMessage = null;
	/** アクティビティ */
	protected Activity mActivity;
	/** 対象パス */
	protected String mPath = "";
	/** キャンセル可能か */
	private boolean mCancelable = false;
	
	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 * @param cancelable ダイアログがキャンセルできるか
	 */
	public NasProtocolTask(Activity activity, boolean cancelable){
		// mPath keeps its default empty string with this constructor.
		mActivity = activity;
		mCancelable = cancelable;
	}
	
	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 * @param cancelable ダイアログがキャンセルできるか
	 * @param path 対象パス
	 */
	public NasProtocolTask(Activity activity, boolean cancelable, String path){
		mActivity = activity;
		mCancelable = cancelable;
		mPath = path;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// mProgressDialog is created only in onPreExecute, so this depends on that having run
		// first.
		mProgressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.spinner_dialog, null);
		TextView textView = (TextView)view.findViewById(R.id.wait_message_text);
		
		// mMessage is read here, so a subclass must assign it before execute for a custom text to
		// show.
		if (mMessage == null) {
			textView.setText(mActivity.getString(R.string.now_processing));			
		} else {
			textView.setText(mMessage);
		}
		mProgressDialog = new Dialog(mActivity, R.style.Theme_SpinnerDialog);
		mProgressDialog.setContentView(view);
		// When cancelable is false, back and outside touches do not dismiss the dialog, so the
		// cancel listener never fires.
		mProgressDialog.setCancelable(mCancelable);
		mProgressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				cancel();
			}
		});
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Returns null, so a subclass that does not override this passes null to onPostExecute.
		return null;
	}
	
	/**
	 * 処理をキャンセルする
	 */
	protected void cancel(){
		Log.d("NasProtocolTask", "cancel");
		// true lets AsyncTask interrupt the background thread if it is running.
		super.cancel(true);
		// Releases one permit of the shared semaphore on each call, which happens on every dialog
		// cancellation.
		WebAccess.touchSemaphore.release();
	}
}
