/*
 * Locates the app's preference directories and reads preference XML files into plain maps. Both
 * directory helpers take the parent of the private "temp" directory from Context.getDir as the
 * data directory and append a fixed subdirectory name. loadPrefFile keeps only string and boolean
 * entries. updatePrefDirName moves the old directory to the new name.
 */
package jp.co.belviren.WebAccess;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferencesAccessor {
	
	private static final String TAG = "PreferencesAccessor";
	protected static final String TAG_BOOLEAN = "boolean";
	protected static final String TAG_MAP = "map";
	protected static final String TAG_STRING = "string";
	protected static final String UTF8 = "utf-8";

	// 設定ファイルのディレクトリ名（新: "prefs"、旧: "shared_prefs"）
	public static final String PREFERENCE_DIR = "prefs/";
	/**
	 * Both names end with a slash, so the helpers return paths ending in a separator.
	 */
	public static final String PREFERENCE_DIR_OLD = "shared_prefs/";
	public static final String PREF_TEMP_FILENAME = "preference_temp.xml";
	
	public static String getPrefDir(Context context) {
		// getDir creates the directory if it is missing; only its parent, the data directory, is
		// used.
		File tmp = context.getDir("temp", Context.MODE_PRIVATE);
		String dateDir = tmp.getParent();
		return dateDir + "/" + PREFERENCE_DIR;
	}

	public static String getPrefDirOld(Context context) {
		File tmp = context.getDir("temp", Context.MODE_PRIVATE);
		String dateDir = tmp.getParent();
		return dateDir + "/" + PREFERENCE_DIR_OLD;
	}

	/**
	 * Result of loadPrefFile: one map for string entries and one for boolean entries, both empty
	 * at creation.
	 */
	public static class Preference {
		public HashMap<String, String> strPref;
		public HashMap<String, Boolean> boolPref;

		public Preference() {
			strPref = new HashMap<String, String>();
			boolPref = new HashMap<String, Boolean>();
		}	
	}

	// load preferences file
	public static Preference loadPrefFile(Context context, File file){
		Log.d(TAG,"loadPrefFile");
		String key = null;
		String value = null;
		Preference finalPref = new Preference();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(fis, UTF8);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Tags match case-insensitively; the map root and any other element type are
					// skipped.
					if(TAG_MAP.equalsIgnoreCase(name)) {
						break;
					} else if (TAG_STRING.equalsIgnoreCase(name)) {
						key = parser.getAttributeValue(null, "name");
						// nextText reads the element's text and leaves the parser on its end tag,
						// which next() below steps past; a repeated name overwrites the earlier
						// value.
						value = parser.nextText();
						finalPref.strPref.put(key, value);
					} else if (TAG_BOOLEAN.equalsIgnoreCase(name)) {
						key = parser.getAttributeValue(null, "name");
						// Boolean.valueOf gives true only for "true" in any case, so a missing or
						// different value attribute stores false.
						boolean boolValue = Boolean.valueOf(parser.getAttributeValue(null, "value"));
						finalPref.boolPref.put(key, boolValue);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (FileNotFoundException e) {
			// Errors are only logged; the caller gets the entries read before the failure, or
			// empty maps.
			Log.e(TAG,"loadPrefFileNas : FileNotFoundException");
			e.printStackTrace();
		} catch(XmlPullParserException e) {
			Log.e(TAG,"loadPrefFileNas : XmlPullParserException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"loadPrefFileNas : IOException");
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return finalPref;
	}

	/**
	 * 新ディレクトリ(prefs)が無く旧ディレクトリ(shared_prefs)がある場合、
	 * 旧ディレクトリを新ディレクトリ名へリネームする。
	 */
	public static void updatePrefDirName(Context context) {
		File prefDirOld = new File(getPrefDirOld(context));
		File prefDirNew = new File(getPrefDir(context));
		// Renames only when the new directory is missing and the old one exists; if both exist,
		// the new one is kept and the old one is left in place.
		boolean needUpdate = ((!prefDirNew.exists()) && prefDirOld.exists());
		if (needUpdate) {
			Log.i(TAG, "updatePrefDirName : Update pref dir name. "
					+ prefDirNew.getPath() + " << " + prefDirOld.getPath());
			prefDirOld.renameTo(prefDirNew);
		}
	}

}
