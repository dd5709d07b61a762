/*
 * Hands a mail to whichever app the user picks. mailSend fills an ACTION_SEND intent with the MIME
 * type, an optional recipient, the subject, the body and an optional file. It wraps that intent in
 * a chooser titled by R.string.mailsend, starts it from the stored Activity, and returns whether
 * the start worked.
 */
package jp.co.belviren.WebAccess.bizProtocol;

import java.io.File;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import jp.co.belviren.WebAccessBiz.R;

/**
 * Intentによるメール送信クラス
 * 　本文と添付ファイル（任意）をメールアプリに渡します。
 */
public class IntentMailSend {
	private static final String TAG = "IntentMailSend";

	private Activity mActivity;

	public IntentMailSend(Activity activity) {
		mActivity = activity;
	}

	/**
	 * メール送信
	 * @param address 宛先（空の場合は指定しない）
	 * @param subject 件名
	 * @param text 本文
	 * @param file 添付ファイル（nullの場合は添付しない）
	 * @param type MIMEタイプ
	 * @return メールアプリを起動できた場合true
	 */
	public boolean mailSend(String address, String subject, String text, File file, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		// A null or empty address leaves EXTRA_EMAIL unset, so the mail app opens with no
		// recipient.
		if (address != null && address.length() > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (file != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.mailsend)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "mailSend : " + e.toString());
			Toast.makeText(mActivity, R.string.cannot_find_player, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
