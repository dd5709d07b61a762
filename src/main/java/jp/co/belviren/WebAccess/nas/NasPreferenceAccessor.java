/*
 * Saves one NAS connection's settings as an XML file shaped like Android's shared-preferences
 * files, and reads such a file back into a NasPreference. outputPrefFile writes a map element
 * holding entries keyed by a name attribute. String entries carry their value as text, and boolean
 * entries carry it in a value attribute. loadPrefFileNas hands parsing to
 * PreferencesAccessor.loadPrefFile, then copies each known key from its string and boolean maps
 * into the matching field, keeping the field's default when a key is absent. The NAS_PREF_TAG
 * constants are the keys both directions share.
 */
package jp.co.belviren.WebAccess.nas;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.belviren.WebAccess.PreferencesAccessor;

import org.xmlpull.v1.XmlSerializer;

public class NasPreferenceAccessor extends PreferencesAccessor
{
	/** ログ用のタグ */
	private static final String TAG = "NasPreferenceAccessor";

	/**
     * ファイル出力
     * @param c Context
     * @param file ファイルパス
     * @param pref NasPreference
     */
    public static void outputPrefFile(Context c, String file, NasPreference pref)
    {
    	Log.d(TAG, "outputPrefFile");
        XmlSerializer serializer = Xml.newSerializer();
        try
        {
        	// The path is opened for writing, so an existing file is replaced rather than appended
        	// to.
        	FileOutputStream os = new FileOutputStream(file);

        	serializer.setOutput(os, "utf-8");
        	// Declares UTF-8 with standalone set to true. The newline text nodes written between
        	// elements only put one entry per line and carry no data.
        	serializer.startDocument("utf-8", true);
            serializer.text("\n");
        	serializer.startTag("", "map");
            serializer.text("\n");

                // Entries are written in a fixed order, but the loader looks each one up by key,
                // so the order does not matter when reading back.
                serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_NAME);
                    serializer.text(pref.mName);
                serializer.endTag("", "string");
                serializer.text("\n");

				serializer.startTag("", "string");
				// 登録済みのNAS名
					serializer.attribute("", "name", NAS_PREF_TAG_NAS_NAME);
					serializer.text(pref.mNasname);
				serializer.endTag("", "string");
				serializer.text("\n");


                serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_ICON);
                    // The icon number is written as a string entry, which is why the loader parses
                    // it back from strPref; for example, mIcon 3 is written as the text 3.
                    serializer.text(String.valueOf(pref.mIcon));
                serializer.endTag("", "string");
                serializer.text("\n");

                // Boolean entries hold their value in a value attribute with no text, and the
                // loader reads them back from boolPref.
                serializer.startTag("", "boolean");
                    serializer.attribute("", "name", NAS_PREF_TAG_DNS_CHECK);
                    serializer.attribute("", "value", String.valueOf(pref.mDnsCheck));
                serializer.endTag("", "boolean");
                serializer.text("\n");

                serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_DNS_NAME);
                    serializer.text(pref.mDnsName);
                serializer.endTag("", "string");
                serializer.text("\n");

                serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_USER);
                    serializer.text(pref.mUser);
                serializer.endTag("", "string");
                serializer.text("\n");


                serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_PASS);
                    serializer.text(pref.mPass);
                serializer.endTag("", "string");
                serializer.text("\n");

                serializer.startTag("", "boolean");
                    serializer.attribute("", "name", NAS_PREF_TAG_LOGIN_FLG);
                    serializer.attribute("", "value", String.valueOf(pref.mLoginFlg));
                serializer.endTag("", "boolean");
                serializer.text("\n");

                serializer.startTag("", "boolean");
                    serializer.attribute("", "name", NAS_PREF_TAG_PASS_FLG);
                    serializer.attribute("", "value", String.valueOf(pref.mPassFlg));
                serializer.endTag("", "boolean");
                serializer.text("\n");

                serializer.startTag("", "boolean");
                    serializer.attribute("", "name", NAS_PREF_TAG_AUTO_LOGIN_FLG);
                    serializer.attribute("", "value", String.valueOf(pref.mAutoFlg));
                serializer.endTag("", "boolean");
                serializer.text("\n");

				serializer.startTag("", "string");
                    serializer.attribute("", "name", NAS_PREF_TAG_NAS_SHARE_NAME);
                    serializer.text(pref.mNasShareFullPath);
                serializer.endTag("", "string");
                serializer.text("\n");

                serializer.startTag("", "string");
            		// NASの登録日
					serializer.attribute("", "name", NAS_PREF_TAG_NAS_REGISTERED_DATE);
					serializer.text(pref.mRegisteredDate);
                serializer.endTag("", "string");
                serializer.text("\n");


            serializer.endTag("", "map");
            serializer.text("\n");

            serializer.endDocument();
            // Flushes the serializer's buffered output before the stream is closed.
            serializer.flush();

            os.close();
        }
        catch (IllegalArgumentException e)
        {
        	// Errors are only logged. The method returns normally either way, so a caller cannot
        	// tell whether the file was written.
        	Log.e(TAG, "outputPrefFile : IllegalArgumentException");
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
        	Log.e(TAG, "outputPrefFile : IllegalStateException");
            e.printStackTrace();
        } catch (IOException e) {
        	Log.e(TAG, "outputPrefFile : IOException");
            e.printStackTrace();
        }
    }

    /** 設定値保持クラス */
    public static class NasPreference
    {
        /**
         * loadPrefFileNas sets this to the file it read. outputPrefFile ignores it and takes its
         * target path as a separate argument.
         */
        public File mFile = null;
        /**
         * Defaults are empty strings, false and 0, and they remain after loading for any key
         * missing from the file.
         */
        public String mName = "";
        public String mNasname = "";
        public int mIcon = 0;
        public String mUser = "";
        public String mPass = "";
        public boolean mLoginFlg = false;
        public boolean mPassFlg = false;
        public boolean mAutoFlg = false;
        public String mNasShareFullPath = "";
        public boolean mDnsCheck = false;
        public String mDnsName = "";

        public String mRegisteredDate = "";	// NASを登録した日付


        public NasPreference()
        {
        }
    }


    /**
     * プリファレンス設定ファイル読み込み処理
     * @param c Context
     * @param file ファイル
     * @return 設定された情報
     */
    public static NasPreference loadPrefFileNas(Context c, File file)
    {
    	// xml のパースは PreferencesAccessor で行う
    	Preference pref = PreferencesAccessor.loadPrefFile(c, file);

        // 読み込み
        NasPreference prefNas = new NasPreference();

        // 設定ファイルパス
        prefNas.mFile = file;

        // 名前
        if (pref.strPref.get(NAS_PREF_TAG_NAME) != null)
            prefNas.mName = pref.strPref.get(NAS_PREF_TAG_NAME);

        //登録済みNAS名を呼び出す
        if(pref.strPref.get(NAS_PREF_TAG_NAS_NAME) != null){
        	// Each value is copied only when its key is present in the parsed maps. For example, a
        	// file lacking RegisteredDate still loads, with that field left empty.
        	prefNas.mNasname = pref.strPref.get(NAS_PREF_TAG_NAS_NAME);
        }

         //DNSを使うかどうか
         if (pref.boolPref.get(NAS_PREF_TAG_DNS_CHECK) != null)
             prefNas.mDnsCheck  = pref.boolPref.get(NAS_PREF_TAG_DNS_CHECK);

         //DNS名
         if (pref.strPref.get(NAS_PREF_TAG_DNS_NAME) != null)
             prefNas.mDnsName = pref.strPref.get(NAS_PREF_TAG_DNS_NAME);

        // ユーザー名
        if (pref.strPref.get(NAS_PREF_TAG_USER) != null)
            prefNas.mUser = pref.strPref.get(NAS_PREF_TAG_USER);

        // パスワード
        if (pref.strPref.get(NAS_PREF_TAG_PASS) != null)
            prefNas.mPass = pref.strPref.get(NAS_PREF_TAG_PASS);

        // アイコン
        if (pref.strPref.get(NAS_PREF_TAG_ICON) != null)
        {
            // Integer.valueOf turns the stored text back into the icon index, so "3" gives 3. Text
            // that is not a decimal integer throws NumberFormatException out of this method.
            prefNas.mIcon = Integer.valueOf(pref.strPref.get(NAS_PREF_TAG_ICON));
        }

        // ユーザー名への入力をするかしないか
        if (pref.boolPref.get(NAS_PREF_TAG_LOGIN_FLG) != null)
            prefNas.mLoginFlg = pref.boolPref.get(NAS_PREF_TAG_LOGIN_FLG);
        // パスワード名への入力をするかしないか
        if (pref.boolPref.get(NAS_PREF_TAG_PASS_FLG) != null)
            prefNas.mPassFlg = pref.boolPref.get(NAS_PREF_TAG_PASS_FLG);
        // 自動ログインのON/OFF
        if (pref.boolPref.get(NAS_PREF_TAG_AUTO_LOGIN_FLG) != null)
            prefNas.mAutoFlg = pref.boolPref.get(NAS_PREF_TAG_AUTO_LOGIN_FLG);

        // NAS共有フォルダパス
        if (pref.strPref.get(NAS_PREF_TAG_NAS_SHARE_NAME) != null)
        	prefNas.mNasShareFullPath = pref.strPref.get(NAS_PREF_TAG_NAS_SHARE_NAME);

        // NASの登録日
        if (pref.strPref.get(NAS_PREF_TAG_NAS_REGISTERED_DATE) != null)
        	prefNas.mRegisteredDate = pref.strPref.get(NAS_PREF_TAG_NAS_REGISTERED_DATE);


        // A file with none of the keys yields an object holding only defaults and mFile.
        return prefNas;
    }

    // プリファレンスの識別タグ
    private static final String NAS_PREF_TAG_NAME = "Name";

	/** プリファレンスの識別タグ NASの名前 */
	private static final String NAS_PREF_TAG_NAS_NAME = "NasName";

    /**
     * These strings are the name attributes on disk. Changing one makes values saved under the old
     * key load as defaults.
     */
    private static final String NAS_PREF_TAG_ICON = "Icon";

    /** DNSを使うかどうか */
    public static final String NAS_PREF_TAG_DNS_CHECK = "DnsCheck";
    /** DNS名 */
    public static final String NAS_PREF_TAG_DNS_NAME = "DnsName";

    /** フルパスと共有フォルダ名タグ */
    private static final String NAS_PREF_TAG_NAS_SHARE_NAME = "Nas_Share_Name";

    private static final String NAS_PREF_TAG_USER = "login";
    private static final String NAS_PREF_TAG_PASS = "password";

    /** ユーザー名を入れるか入れないかのタグ */
    public static final String NAS_PREF_TAG_LOGIN_FLG = "login_flg";
    /** パスワードを入れるか入れないかのタグ */
    public static final String NAS_PREF_TAG_PASS_FLG = "password_flg";
    /** 自動ログインのタグ */
    public static final String NAS_PREF_TAG_AUTO_LOGIN_FLG = "autologin_flg";

    // NAS登録日用のタグ
    public static final String NAS_PREF_TAG_NAS_REGISTERED_DATE = "RegisteredDate";


}
