/*
 * Turns the launch Intent into static fields of WebAccess and WebAccessBiz, choosing by action: a
 * single share, a multiple share, or a viewed URL. Shared URIs go through getFilePathFromUri,
 * which accepts the content and file schemes and rejects paths inside the app's own data
 * directory.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.biz.WebAccessBiz;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Records shared files or a tapped URL in static fields, then opens the main screen after 500 ms.
 * A shared item that cannot be resolved shows a toast and ends here instead.
 */
public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to the window.
		setTheme(R.style.Theme_Black_NoTitleBar);

		Intent it=getIntent();
		String action = it.getAction();

		// Cleared first so values from an earlier launch do not carry over.
		WebAccess.nasShareName = null;
		WebAccess.streamPath = null;
		if (action.equals(Intent.ACTION_SEND)) {
			Log.d("WebAccess", "ACTION_SEND");
			final String streamPath = getFilePathFromUri((Uri)it.getParcelableExtra(Intent.EXTRA_STREAM));
			if (streamPath != null) {
				// A .bizprofile file goes to its own field and leaves streamPath null, so no send
				// toast follows later.
				if (streamPath.endsWith(".bizprofile")) {
					WebAccessBiz.intentBizprofilePath = streamPath;
				} else {
					WebAccess.streamPath = new ArrayList<String>() {
						private static final long serialVersionUID = 1L;
						{
							add(streamPath);
						}
					};
				}
			} else {
				WebAccess.streamPath = null;
				Toast.makeText(this, getString(R.string.send_error), Toast.LENGTH_SHORT).show();
				// ビューの生成
				super.onCreate(savedInstanceState);
				// finish only after super.onCreate has run, since Android requires that call even
				// when the activity ends at once.
				finish();
				return;
			}
		}
		else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			Log.d("WebAccess", "ACTION_SEND_MULTIPLE");
			ArrayList<Uri> streamUri = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streamUri != null) {
				WebAccess.streamPath = new ArrayList<String>();
				for (Uri tmpUri : streamUri) {
					String streamPath = getFilePathFromUri(tmpUri);
					if (streamPath != null) {
						WebAccess.streamPath.add(streamPath);
					} else {
						// One unresolved URI discards the whole batch; a null extra list instead
						// goes on with streamPath null.
						WebAccess.streamPath = null;

						Toast.makeText(this, getString(R.string.send_error), Toast.LENGTH_SHORT).show();
						// ビューの生成
						super.onCreate(savedInstanceState);
						finish();
						return;
					}
				}
			}
		}else if(action.equals(Intent.ACTION_VIEW)){
			String TapURL=it.getDataString();
			// Applies the same .bizprofile split as a single share; any other URL is stored as the
			// share name.
			if (TapURL.endsWith(".bizprofile")) {
				WebAccessBiz.intentBizprofilePath = TapURL;
			} else {
				WebAccess.nasShareName = TapURL;
			}
		}

		// ビューの生成
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// After 500 ms the main screen starts and this one finishes; the toast shows only when
		// files were shared.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				Intent i = new Intent(getApplication(), WebAccess.class);
				// メイン画面を起動
				startActivity(i);

				// このスプラッシュ画面のActivityをfinishさせる
				finish();

				if (WebAccess.streamPath!=null) {
					Toast.makeText(SplashActivity.this, getString(R.string.send_start),
							Toast.LENGTH_LONG).show();
				}
			}
		}, 500);
	}

	private String getFilePathFromUri(Uri streamUri){
		String pathName = null;
		if (streamUri!=null) {
			Log.d("getFilePathFromUri", streamUri.toString());
			Log.d("getFilePathFromUri", streamUri.getScheme());
			// A content URI is resolved through the MediaStore DATA column of the first row;
			// schemes other than content and file yield null.
			if (streamUri.getScheme().equals("content")){
				Cursor c = getContentResolver().query(streamUri, null, null, null, null);
				c.moveToFirst();
				String dataPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				c.close();
				pathName = dataPath ;
			}else if (streamUri.getScheme().equals("file")){
				pathName = streamUri.getPath();
			}
		}
		// Paths inside the app's own data directory are refused like unresolved ones.
		if (pathName != null && isInAppDataDir(pathName)) {
			pathName = null;
		}
		return pathName;
	}

	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve links and .. segments; the separator check keeps a sibling
			// such as /x/app2 from matching /x/app.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// An unresolvable path counts as inside, so it is refused.
			return true;
		}
	}
}
