/*
 * Writes and reads the app's settings as an XML file in the shared-preferences layout: a map
 * element holding named string entries and one boolean entry. getPrefFilePathWeb builds the file
 * path from the inherited getPrefDir and the package name. outputPrefFile serializes a
 * WebAccessPreference to a given path. loadPrefFileWeb reads a file through the inherited
 * loadPrefFile and copies the four known keys into a fresh WebAccessPreference, keeping its
 * defaults for any key the file lacks.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * WebAccess設定値ファイルアクセッサクラス
 * 
 */
public class WebAccessPreferenceAccessor extends PreferencesAccessor {
	/** ログ用TAG */
	private static final String TAG = "WebAccessPreferenceAccessor";

	/** 画像品質のタグ設定値 */
	public static final String WEB_PREF_TAG_IMAGE = "ImageQuality";
	/** 背景色のタグ設定値 */
	public static final String WEB_PREF_TAG_BACKGROUND = "Background";
	/** スライドショーの間隔のタグ設定値 */
	public static final String WEB_PREF_TAG_SLIDE_INTERVAL = "SlideshowInterval";
	/** ファイルオープンダイアログの表示設定のタグ設定値 */
	public static final String WEB_PREF_TAG_OPEN_DIALOG = "OpenDialogShow";
	
	/**
	 * The file name is the package name plus this suffix, for example
	 * "jp.co.belviren.WebAccessBiz_preferences.xml". It is appended to getPrefDir's result with no
	 * separator added.
	 */
	private static String PREFERENCE_FILE_NAME_EXT = "_preferences.xml";

	
	/**
	 * WebAccess設定値を保持するクラス
	 */
	public static class WebAccessPreference {

		/** 画像品質値 */
		public String mImageQuality = "";
		/** 背景色値 */
		public String mBackground = "";
		/** スライドショーの間隔値 */
		public String mSlideshowInterval = "";
		/** ファイルオープンダイアログ表示設定値 */
		public boolean mOpenDialogShow = true;
	}
	
	/**
	 * 設定ファイル絶対パスを返します。
	 * @param context コンテキスト
	 * @return 設定ファイル絶対パス
	 */
	public static String getPrefFilePathWeb(Context context) {
		return getPrefDir(context) + context.getPackageName() + PREFERENCE_FILE_NAME_EXT;
	}
	

	/**
	 * 設定をファイルに出力します。<br>
	 * 設定値は{@link WebAccessPreference}で指定します。
	 * @param context コンテキスト
	 * @param outputPath 出力ファイルパス
	 * @param pref 出力値
	 */
	public static void outputPrefFile(Context context, String outputPath, WebAccessPreference pref) {
		Log.d(TAG, "outputPrefFile");
		XmlSerializer serializer = Xml.newSerializer();
		// Declared outside the try so the finally block can close the stream whichever step fails;
		// an error while closing is ignored.
		FileOutputStream os = null;
		try {
			// Opening the stream truncates any existing file, so each call rewrites the whole file
			// rather than updating single entries.
			os = new FileOutputStream(outputPath);
			serializer.setOutput(os, "utf-8");
			// ドキュメント開始
			serializer.startDocument("utf-8", true);
			serializer.text("\n");
			serializer.startTag("" ,"map");
			serializer.text("\n");
			
			serializer.startTag("", "string");
			serializer.attribute("", "name", WEB_PREF_TAG_BACKGROUND);
			serializer.text(pref.mBackground);
			serializer.endTag("" ,"string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", WEB_PREF_TAG_IMAGE);
			serializer.text(pref.mImageQuality);
			serializer.endTag("" ,"string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", WEB_PREF_TAG_SLIDE_INTERVAL);
			serializer.text(pref.mSlideshowInterval);
			serializer.endTag("" ,"string");
			serializer.text("\n");

			// The boolean entry stores its value in a value attribute rather than as element text,
			// unlike the three string entries.
			serializer.startTag("", "boolean");
			serializer.attribute("", "name", WEB_PREF_TAG_OPEN_DIALOG);
			serializer.attribute("", "value", String.valueOf(pref.mOpenDialogShow));
			serializer.endTag("" ,"boolean");
			serializer.text("\n");
			
			// ドキュメント終了
			serializer.endTag("", "map");
			serializer.text("\n");
			serializer.endDocument();
			// Flushing pushes the serializer's buffered output into the stream before the finally
			// block closes it.
			serializer.flush();
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "outputPrefFile : IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e(TAG, "outputPrefFile : IllegalStateException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "outputPrefFile : IOException");
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 設定ファイル読み込み WebAccess設定値
	 *
	 * @param context コンテキスト
	 * @param prefFile 設定値ファイル
	 * @return 読み込み結果
	 */
	public static WebAccessPreference loadPrefFileWeb(Context context, File prefFile) {
		Log.d(TAG, "loadPrefFileWeb");
		// The inherited loader returns maps keyed by each entry's name attribute, split into
		// strPref and boolPref.
		Preference pref = loadPrefFile(context, prefFile);
		
		WebAccessPreference prefWeb = new WebAccessPreference();
		
		// Each key is copied only when present, so a missing entry keeps the default; for example,
		// a file without OpenDialogShow yields mOpenDialogShow true and a missing ImageQuality
		// yields an empty string.
		if (pref.strPref.get(WEB_PREF_TAG_IMAGE) != null) {
			prefWeb.mImageQuality = pref.strPref.get(WEB_PREF_TAG_IMAGE);
		}
		if (pref.strPref.get(WEB_PREF_TAG_BACKGROUND) != null) {
			prefWeb.mBackground = pref.strPref.get(WEB_PREF_TAG_BACKGROUND);
		}
		if (pref.strPref.get(WEB_PREF_TAG_SLIDE_INTERVAL) != null) {
			prefWeb.mSlideshowInterval = pref.strPref.get(WEB_PREF_TAG_SLIDE_INTERVAL);
		}
		if (pref.boolPref.get(WEB_PREF_TAG_OPEN_DIALOG) != null) {
			// Unboxing the Boolean here is reached only after the null check above.
			prefWeb.mOpenDialogShow = pref.boolPref.get(WEB_PREF_TAG_OPEN_DIALOG);
		}
		
		return prefWeb;
		
	}
}
