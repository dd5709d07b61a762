/*
 * Saves and loads a single apply-password string in an XML file with a map root and one named
 * string entry. The path joins the preference directory, the package name and a fixed suffix.
 * outputPrefFile writes the entry, and loadPrefFilePass parses the file through the inherited
 * loadPrefFile and takes out that key. Write errors are logged rather than rethrown.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.belviren.WebAccess.PreferencesAccessor;

import org.xmlpull.v1.XmlSerializer;

public class ApplyPasswordAccessor extends PreferencesAccessor {

	private static final String TAG = "ApplyPasswordAccessor";

	public static final String WEB_PREF_TAG_PASS = "apply_password";

	private static String PREFERENCE_FILE_NAME_EXT = "_pass_preferences.xml";

    public static class ApplyPasswordPreference {
		public String mApplyPassword = "";
	}

	/**
	 * Web設定ファイル(Pass)のフルパスを返します.
	 * @param context
	 * @return パス
	 */
	public static String getPrefFilePathPass(Context context) {
		// No separator is added here, so getPrefDir's result must already end with one.
		return getPrefDir(context) + context.getPackageName() + PREFERENCE_FILE_NAME_EXT;
	}

    /**
     * 指定された設定ファイルを削除します.
     * @param context
     * @param file
     */
	public static void delete(Context context, File file) {
		// The boolean result of delete is ignored, so a failed delete goes unreported.
		file.delete();
	}

	/**
	 * PASSで使用する設定ファイルを出力します.
	 * @param context
	 * @param path
	 * @param pref
	 */
    public static void outputPrefFile(Context context, String path, ApplyPasswordPreference pref){
        Log.d(TAG, "outputPrefFile : " + path);
    	XmlSerializer xmlSerialize = Xml.newSerializer();
		FileOutputStream fileOutputStream = null;
        try {
	        // Opening the stream truncates any existing file, so a failure after this point can
	        // leave a partial file.
	        fileOutputStream = new FileOutputStream(path);
	        xmlSerialize.setOutput(fileOutputStream, "utf-8");
	        xmlSerialize.startDocument("utf-8",true);
            // The newline text nodes only put each element on its own line.
            xmlSerialize.text("\n");
	        xmlSerialize.startTag("", "map");
            xmlSerialize.text("\n");
	        xmlSerialize.startTag("", "string");
			xmlSerialize.attribute("", "name", WEB_PREF_TAG_PASS);
			// The serializer escapes XML special characters in the password text.
			xmlSerialize.text(pref.mApplyPassword);
	        xmlSerialize.endTag("", "string");
            xmlSerialize.text("\n");
	        xmlSerialize.endTag("","map");
            xmlSerialize.text("\n");
	        xmlSerialize.endDocument();
	        // Flushing pushes buffered output into the stream before the finally block closes it.
	        xmlSerialize.flush();
	    }catch (IllegalArgumentException e){
	    	Log.e(TAG, "outputPrefFile : IllegalArgumentException");
		    e.printStackTrace();
	    }catch (IllegalStateException e){
	    	Log.e(TAG, "outputPrefFile : IllegalStateException");
	        e.printStackTrace();
	    }catch (IOException e){
	    	Log.e(TAG, "outputPrefFile : IOException");
	        e.printStackTrace();
	    }finally{
			// The stream is closed whether or not writing succeeded, and errors from close are
			// dropped.
			if (fileOutputStream != null){
				try {
					fileOutputStream.close();
				}catch (IOException e){
				}
			}
	    }
    }

    /**
     * 設定ファイル(Pass)を読み込みPreferenceオブジェクトとして返します.
     * @param context アプリ
     * @param file 設定ファイル
     */
	public static ApplyPasswordPreference loadPrefFilePass(Context context, File file) {
        Log.d(TAG,"loadPrefFilePass : "+file.getPath());

        Preference pref = loadPrefFile(context, file);
        ApplyPasswordPreference prefWeb = new ApplyPasswordPreference();
        // A missing key leaves the default empty string.
        if(pref.strPref.get(WEB_PREF_TAG_PASS) != null) {
            prefWeb.mApplyPassword = pref.strPref.get(WEB_PREF_TAG_PASS);
        }

    	return prefWeb;
    }
}
