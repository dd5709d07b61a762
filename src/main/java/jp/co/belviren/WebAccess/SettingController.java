/*
 * Loads the web preference file into a Settings object and fills in defaults for empty values.
 * init must run first, because load reads the Context stored in a static field that every instance
 * shares.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;

public class SettingController {
	private static final String TAG = "SettingController";
	static Context mContext;
	/**
	 * load refills and returns this same object each time, so earlier holders see the new values.
	 */
	private Settings mCurrentSetting = new Settings();

	// 背景カラー
	// ブラック
	// 0:
	// ホワイト
	// 1:
	public static final int SETTING_BACKGROUND_BLACK = 0;
	public static final int SETTING_BACKGROUND_WHITE = 1;

	// 設定
	// 背景、イメージ画質、スライドショーのインターバル、ダイアログ表示
	public class Settings {
		public int mBackground;
		public Pair<Integer, Integer> mImageQuality;
		public int mSlideInterval;
		public boolean mOpenDialogShow;
	}

	public void init(Context context) {
		mContext = context;
	}

	// 設定を読み込む
	public Settings load() {
		Log.d(TAG, "load");
		File prefFile = new File(
				WebAccessPreferenceAccessor.getPrefFilePathWeb(mContext));
		WebAccessPreferenceAccessor.WebAccessPreference data = WebAccessPreferenceAccessor
				.loadPrefFileWeb(mContext, prefFile);

		// 背景
		if (data.mBackground.equals("")) {
			mCurrentSetting.mBackground = SETTING_BACKGROUND_BLACK;
		} else {
			mCurrentSetting.mBackground = Integer.parseInt(data.mBackground);
		}

		// イメージ画質
		if (data.mImageQuality.equals("")) {
			mCurrentSetting.mImageQuality = new Pair<Integer, Integer>(800, 600);
		} else {
			// Stored as width x height, e.g. "1024x768" becomes the pair (1024, 768), and empty
			// gives 800x600.
			String[] quality = data.mImageQuality.split("x");
			mCurrentSetting.mImageQuality = new Pair<Integer, Integer>(
					Integer.parseInt(quality[0]), Integer.parseInt(quality[1]));
		}

		// スライドショーのインターバル
		if (data.mSlideshowInterval.equals("")) {
			mCurrentSetting.mSlideInterval = 10;
		} else {
			mCurrentSetting.mSlideInterval = Integer
					.parseInt(data.mSlideshowInterval);
		}

		// ダイアログ表示のON、OFF
		mCurrentSetting.mOpenDialogShow = data.mOpenDialogShow;

		return mCurrentSetting;
	}

	public interface OnHidenSettingView {
		void onHidenSettingView();
	}

	public interface OnSettingChanged {
		void onSettingChanged(Settings settings);
	}

}
