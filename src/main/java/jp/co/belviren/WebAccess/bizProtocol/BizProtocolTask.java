/*
 * Runs a background task behind a modal spinner dialog. onPreExecute inflates the spinner layout,
 * shows mMessage or the default processing text, and makes the dialog non-cancelable;
 * onPostExecute dismisses it. The base doInBackground does nothing and returns null, so subclasses
 * supply the work. A subclass must set mMessage before execute() is called, because the dialog
 * reads it once at start.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import jp.co.belviren.WebAccessBiz.R;

public class BizProtocolTask extends AsyncTask<Void, Void, Integer>{

	/**
	 * Null selects the default processing string from resources.
	 */
	protected String mMessage = null;
	
	protected Activity mActivity = null;
	private Dialog mProgressDialog;


	public BizProtocolTask(Activity mActivity) {
		super();
		this.mActivity = mActivity;
	}



	@Override
	protected void onPostExecute(Integer result) {
		mProgressDialog.dismiss();
	}


	@Override
	protected void onPreExecute() {
		View showView = mActivity.getLayoutInflater().inflate(
				R.layout.spinner_dialog, null);
		TextView message = (TextView) showView
				.findViewById(R.id.wait_message_text);

		if(mMessage == null) {
			message.setText(mActivity.getString(R.string.now_processing));
		}
		else {
			message.setText(mMessage);
		}

		mProgressDialog = new Dialog(mActivity, R.style.Theme_SpinnerDialog);
		mProgressDialog.setContentView(showView);
		mProgressDialog.setCancelable(false);

		// ダイアログの表示
		mProgressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return null;
	}

	

}
