/*
 * Saves and loads a business profile as an XML file in the map/string/boolean layout, packing list
 * values into single strings so each list fits in one string entry. outputPrefFile walks a
 * BizPreference field by field and writes one named element for each. loadPrefFileBiz reads the
 * file through the inherited loadPrefFile and copies every key it finds into a fresh
 * BizPreference, keeping defaults for missing keys. Lists go through encodeTagString and
 * decodeTagString. Nas lists are encoded twice: each Nas becomes a Nas-tagged string, and those
 * strings become one String-tagged string. The key constants are the only link between writer and
 * reader.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.nas.Nas;

import org.xmlpull.v1.XmlSerializer;

/**
 * Adds the business-profile file format on top of PreferencesAccessor; every member is static, so
 * it holds no per-instance state.
 */
public class BizPreferenceAccessor extends PreferencesAccessor {

	private static final String TAG = "BizPreferenceAccessor";

	/**
	 * Tag words used to build list delimiters. NAS_LIST_TAG separates the fields of one Nas, and
	 * STRING_LIST_TAG separates list items, including whole encoded Nas entries.
	 */
	private static final String NAS_LIST_TAG = "Nas";
	private static final String STRING_LIST_TAG = "String";

	/**
	 * Number of fields convertNasToString writes; convertStringToNas rejects any decoded list of
	 * another length.
	 */
	private static final int NAS_PARAM_NUM = 7;

	/**
	 * Key names written as the name attribute of each element and looked up again on load.
	 * Renaming one makes files written before the change load that field as its default.
	 */
	private static final String BIZ_PREF_TAG_MANAGER_PASSWORD = "manager_password";
	private static final String BIZ_PREF_TAG_BIZ_APPLY_PASSWORD = "biz_apply_password";
	private static final String BIZ_PREF_TAG_WEBSERVER_URL = "webserver_url";
	private static final String BIZ_PREF_TAG_PROFILE_NAME = "profile_name";
	private static final String BIZ_PREF_TAG_MAKE_DATETIME = "make_datetime";
	private static final String BIZ_PREF_TAG_BIZNAS_LIST = "biznas_list";

	private static final String BIZ_PREF_TAG_DOWNLOAD_FLG = "download_flg";
	private static final String BIZ_PREF_TAG_UPLOAD_FLG = "upload_flg";
	private static final String BIZ_PREF_TAG_MAKEDIR_FLG = "makedir_flg";
	private static final String BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG = "remakethumbnail_flg";
	private static final String BIZ_PREF_TAG_MAKEURL_FLG = "makeURL_flg";
	private static final String BIZ_PREF_TAG_COPY_FLG = "copy_flg";
	private static final String BIZ_PREF_TAG_MOVE_FLG = "move_flg";
	private static final String BIZ_PREF_TAG_RENAME_FLG = "rename_flg";
	private static final String BIZ_PREF_TAG_DELETE_FLG = "delete_flg";
	private static final String BIZ_PREF_TAG_EXTENSION_FLG = "extension_flg";
	private static final String BIZ_PREF_TAG_EXTENSION_LIST = "extension_list";
	private static final String BIZ_PREF_TAG_NASREGIST_FLG = "nasregist_flg";
	private static final String BIZ_PREF_TAG_SHOWNAME_FLG = "showname_flg";
	private static final String BIZ_PREF_TAG_PROFILEPOLICY_FLG = "profilepolicy_flg";
	private static final String BIZ_PREF_TAG_USERAGENT_FLG = "useragent_flg";

	private static final String BIZ_PREF_TAG_WHITELIST_FLG = "whitelist_flg";
	private static final String BIZ_PREF_TAG_WHITELIST_URL = "whitelist_url";
	private static final String BIZ_PREF_TAG_WHITELIST_NAME = "whitelist_name";
	private static final String BIZ_PREF_TAG_WHITELIST_LIST = "whitelist_list";

	private static final String BIZ_PREF_TAG_BLACKLIST_FLG = "blacklist_flg";
	private static final String BIZ_PREF_TAG_BLACKLIST_URL = "blacklist_url";
	private static final String BIZ_PREF_TAG_BLACKLIST_NAME = "blacklist_name";
	private static final String BIZ_PREF_TAG_BLACKLIST_LIST = "blacklist_list";

	/**
	 * Holder for one profile. The initial values are what loadPrefFileBiz leaves in place when a
	 * key is absent from the file. mFile is set only by loading and is never written out.
	 */
	public static class BizPreference {
		public File mFile = null;
		public String mManagerPassword = "";
		public String mBizApplyPassword = "";
		public String mWebServerURL = "";
		public String mProfileName = "";
		public String mMakeDatetime = "";
		public ArrayList<Nas> mNasList = new ArrayList<Nas>();

		public Boolean mDownloadFlg = false;
		public Boolean mUploadFlg = false;
		public Boolean mMakedirFlg = false;
		public Boolean mRemakethumbnailFlg = false;
		public Boolean mMakeURLFlg = false;
		public Boolean mCopyFlg = false;
		public Boolean mMoveFlg = false;
		public Boolean mRenameFlg = false;
		public Boolean mDeleteFlg = false;

		public Boolean mExtensionFlg = false;
		public ArrayList<String> mExtensionList = new ArrayList<String>();

		public Boolean mNasRegistFlg = false;
		public Boolean mShowNameFlg = false;
		public Boolean mProfilePolicyFlg = false;
		public Boolean mUseragentFlg = false;

		public Boolean mWhitelistFlg = false;
		public String mWhitelistURL = "";
		public String mWhitelistName = "";
		public ArrayList<String> mWhitelistList = new ArrayList<String>();

		public Boolean mBlacklistFlg = false;
		public String mBlacklistURL = "";
		public String mBlacklistName = "";
		public ArrayList<String> mBlacklistList = new ArrayList<String>();
	}

	/**
	 * Writes pref to path as a UTF-8 standalone XML document with one root map element. String
	 * entries carry their text as element content, and boolean entries carry it in a value
	 * attribute. Opening the FileOutputStream replaces any existing file at path. Failures are
	 * logged and swallowed, so the caller gets no sign that the file is missing or partial.
	 */
	public static void outputPrefFile(Context context, String path, BizPreference pref) {
		Log.d(TAG, "outputPrefFile : path = " + path);
		XmlSerializer serializer = Xml.newSerializer();
		FileOutputStream os = null;

		try {
			os = new FileOutputStream(path);
			serializer.setOutput(os, "utf-8");
			serializer.startDocument("utf-8", true);
			// The newline text nodes only put each entry on its own line, as whitespace text
			// between elements.
			serializer.text("\n");
			serializer.startTag("", "map");
			serializer.text("\n");

			// 1 ManagerPassword
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_MANAGER_PASSWORD);
			serializer.text(pref.mManagerPassword);
			serializer.endTag("", "string");
			serializer.text("\n");

			// 2 BizApplyPassword
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_BIZ_APPLY_PASSWORD);
			serializer.text(pref.mBizApplyPassword);
			serializer.endTag("", "string");
			serializer.text("\n");

			// 3 WebServerURL
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_WEBSERVER_URL);
			serializer.text(pref.mWebServerURL);
			serializer.endTag("", "string");
			serializer.text("\n");

			// 4 ProfileName
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_PROFILE_NAME);
			serializer.text(pref.mProfileName);
			serializer.endTag("", "string");
			serializer.text("\n");

			// 5 make_datetime
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_MAKE_DATETIME);
			serializer.text(pref.mMakeDatetime);
			serializer.endTag("", "string");
			serializer.text("\n");

			// 6 BizNas List
			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_BIZNAS_LIST);
			// The NAS list is stored as one nested string. mNasList must be non-null and hold no
			// null entries, because convertNasToString reads each entry through its getters.
			serializer.text(convertNasArrayListToString(pref.mNasList));
			serializer.endTag("", "string");
			serializer.text("\n");

			// 7 Download
			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_DOWNLOAD_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mDownloadFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_UPLOAD_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mUploadFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_MAKEDIR_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mMakedirFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mRemakethumbnailFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_MAKEURL_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mMakeURLFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_COPY_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mCopyFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_MOVE_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mMoveFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_RENAME_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mRenameFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_DELETE_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mDeleteFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_EXTENSION_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mExtensionFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_EXTENSION_LIST);
			// An empty list still writes the start and end markers, which decode back to an empty
			// list; this is how an empty list stays distinct from a malformed value.
			serializer.text(convertStringArrayListToString(pref.mExtensionList));
			serializer.endTag("", "string");
			serializer.text("\n");

			// 8 Other
			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_NASREGIST_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mNasRegistFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_SHOWNAME_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mShowNameFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_PROFILEPOLICY_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mProfilePolicyFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_USERAGENT_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mUseragentFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			// 9 White
			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_WHITELIST_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mWhitelistFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_WHITELIST_URL);
			serializer.text(pref.mWhitelistURL);
			serializer.endTag("", "string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_WHITELIST_NAME);
			serializer.text(pref.mWhitelistName);
			serializer.endTag("", "string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_WHITELIST_LIST);
			serializer.text(convertStringArrayListToString(pref.mWhitelistList));
			serializer.endTag("", "string");
			serializer.text("\n");

			// 10 Black
			serializer.startTag("", "boolean");
			serializer.attribute("", "name", BIZ_PREF_TAG_BLACKLIST_FLG);
			serializer.attribute("", "value", String.valueOf(pref.mBlacklistFlg));
			serializer.endTag("", "boolean");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_BLACKLIST_URL);
			serializer.text(pref.mBlacklistURL);
			serializer.endTag("", "string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_BLACKLIST_NAME);
			serializer.text(pref.mBlacklistName);
			serializer.endTag("", "string");
			serializer.text("\n");

			serializer.startTag("", "string");
			serializer.attribute("", "name", BIZ_PREF_TAG_BLACKLIST_LIST);
			serializer.text(convertStringArrayListToString(pref.mBlacklistList));
			serializer.endTag("", "string");
			serializer.text("\n");

			serializer.endTag("", "map");
			serializer.text("\n");
			serializer.endDocument();
			// flush makes sure the serializer's buffered output reaches os before the stream is
			// closed in the finally block.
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
			// os stays null if opening the file failed, so there is nothing to close; a failure
			// while closing is ignored.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads file through the inherited loadPrefFile and maps its string and boolean entries onto a
	 * new BizPreference. Each key is looked up in the map that matches the element type
	 * outputPrefFile writes for it. Switching a key between string and boolean therefore needs
	 * both methods changed. Absent keys keep the BizPreference defaults.
	 */
	public static BizPreference loadPrefFileBiz(Context context, File file) {
		PreferencesAccessor.Preference pref = loadPrefFile(context, file);	// read

		BizPreference prefBiz = new BizPreference();
		// Kept only on the loaded object; outputPrefFile does not write it back.
		prefBiz.mFile = file;

		if(pref.strPref.get(BIZ_PREF_TAG_MANAGER_PASSWORD) != null) {
			prefBiz.mManagerPassword = pref.strPref.get(BIZ_PREF_TAG_MANAGER_PASSWORD);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_BIZ_APPLY_PASSWORD) != null) {
			prefBiz.mBizApplyPassword = pref.strPref.get(BIZ_PREF_TAG_BIZ_APPLY_PASSWORD);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_WEBSERVER_URL) != null) {
			prefBiz.mWebServerURL = pref.strPref.get(BIZ_PREF_TAG_WEBSERVER_URL);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_PROFILE_NAME) != null) {
			prefBiz.mProfileName = pref.strPref.get(BIZ_PREF_TAG_PROFILE_NAME);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_MAKE_DATETIME) != null) {
			prefBiz.mMakeDatetime = pref.strPref.get(BIZ_PREF_TAG_MAKE_DATETIME);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_BIZNAS_LIST) != null) {
			// The list converters return null for a stored value that fails to decode, and that
			// null is assigned as it is. After loading, mNasList and the other list fields can
			// therefore be null, not just empty.
			prefBiz.mNasList = convertStringToNasArrayList(pref.strPref.get(BIZ_PREF_TAG_BIZNAS_LIST));
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_DOWNLOAD_FLG) != null) {
			prefBiz.mDownloadFlg = pref.boolPref.get(BIZ_PREF_TAG_DOWNLOAD_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_UPLOAD_FLG) != null) {
			prefBiz.mUploadFlg = pref.boolPref.get(BIZ_PREF_TAG_UPLOAD_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_MAKEDIR_FLG) != null) {
			prefBiz.mMakedirFlg = pref.boolPref.get(BIZ_PREF_TAG_MAKEDIR_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG) != null) {
			prefBiz.mRemakethumbnailFlg = pref.boolPref.get(BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_MAKEURL_FLG) != null) {
			prefBiz.mMakeURLFlg = pref.boolPref.get(BIZ_PREF_TAG_MAKEURL_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_COPY_FLG) != null) {
			prefBiz.mCopyFlg = pref.boolPref.get(BIZ_PREF_TAG_COPY_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_MOVE_FLG) != null) {
			prefBiz.mMoveFlg = pref.boolPref.get(BIZ_PREF_TAG_MOVE_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_RENAME_FLG) != null) {
			prefBiz.mRenameFlg = pref.boolPref.get(BIZ_PREF_TAG_RENAME_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_DELETE_FLG) != null) {
			prefBiz.mDeleteFlg = pref.boolPref.get(BIZ_PREF_TAG_DELETE_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_EXTENSION_FLG) != null) {
			prefBiz.mExtensionFlg = pref.boolPref.get(BIZ_PREF_TAG_EXTENSION_FLG);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_EXTENSION_LIST) != null) {
			prefBiz.mExtensionList = convertStringToStringArrayList(pref.strPref.get(BIZ_PREF_TAG_EXTENSION_LIST));
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_NASREGIST_FLG) != null) {
			prefBiz.mNasRegistFlg = pref.boolPref.get(BIZ_PREF_TAG_NASREGIST_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_SHOWNAME_FLG) != null) {
			prefBiz.mShowNameFlg = pref.boolPref.get(BIZ_PREF_TAG_SHOWNAME_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_PROFILEPOLICY_FLG) != null) {
			prefBiz.mProfilePolicyFlg = pref.boolPref.get(BIZ_PREF_TAG_PROFILEPOLICY_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_USERAGENT_FLG) != null) {
			prefBiz.mUseragentFlg = pref.boolPref.get(BIZ_PREF_TAG_USERAGENT_FLG);
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_WHITELIST_FLG) != null) {
			prefBiz.mWhitelistFlg = pref.boolPref.get(BIZ_PREF_TAG_WHITELIST_FLG);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_WHITELIST_URL) != null) {
			prefBiz.mWhitelistURL = pref.strPref.get(BIZ_PREF_TAG_WHITELIST_URL);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_WHITELIST_NAME) != null) {
			prefBiz.mWhitelistName = pref.strPref.get(BIZ_PREF_TAG_WHITELIST_NAME);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_WHITELIST_LIST) != null) {
			prefBiz.mWhitelistList = convertStringToStringArrayList(pref.strPref.get(BIZ_PREF_TAG_WHITELIST_LIST));
		}
		if(pref.boolPref.get(BIZ_PREF_TAG_BLACKLIST_FLG) != null) {
			prefBiz.mBlacklistFlg = pref.boolPref.get(BIZ_PREF_TAG_BLACKLIST_FLG);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_URL) != null) {
			prefBiz.mBlacklistURL = pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_URL);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_NAME) != null) {
			prefBiz.mBlacklistName = pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_NAME);
		}
		if(pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_LIST) != null) {
			prefBiz.mBlacklistList = convertStringToStringArrayList(pref.strPref.get(BIZ_PREF_TAG_BLACKLIST_LIST));
		}

		return prefBiz;
	}

	// String（List）<->ArrayList<String> EncodeDecode
	public static ArrayList<String> convertStringToStringArrayList(String stringArrayListText) {
		// The input must not be null, because decodeTagString calls length() on it. A malformed
		// value is logged both there and here, and null is returned.
		ArrayList<String> stringList = decodeTagString(stringArrayListText, STRING_LIST_TAG);
		if(stringList == null) {
			Log.e(TAG, "stringArrayListText format error");
		}
		return stringList;
	}
	/**
	 * A null list encodes to an empty string, which decodeTagString later rejects as malformed.
	 */
	public static String convertStringArrayListToString(ArrayList<String> stringList) {
		return encodeTagString(stringList, STRING_LIST_TAG);
	}

	// String（NasList）<->ArrayList<Nas> EncodeDecode
	public static Nas convertStringToNas(String nasText) {
		// Decodes one Nas in the field order convertNasToString writes: name, NAS name, DNS name,
		// user, password, icon, auto-login. It returns null if the text is malformed or does not
		// have exactly seven fields. The icon field goes through Integer.parseInt, which throws
		// NumberFormatException on non-numeric text. The last field is always true or false text,
		// so String.split never drops a trailing empty field here and the count stays seven.
		boolean formatCheck = true;
		Nas nas = new Nas();

		ArrayList<String> nasList = decodeTagString(nasText, NAS_LIST_TAG);
		if(nasList != null) {
			if(nasList.size() == NAS_PARAM_NUM) {
				nas.setName(nasList.get(0));
				nas.setNasName(nasList.get(1));
				nas.setDnsName(nasList.get(2));
				nas.setUser(nasList.get(3));
				nas.setPassword(nasList.get(4));
				nas.setIcon(Integer.parseInt(nasList.get(5)));
				// parseBoolean yields true only for the text true, ignoring case; anything else
				// becomes false.
				nas.setAutoLogin(Boolean.parseBoolean(nasList.get(6)));
			} else {
				formatCheck = false;
			}
		} else {
			formatCheck = false;
		}
		if(formatCheck == false) {
			Log.e(TAG, "NasText format error");
			nas = null;
		}
		return nas;
	}
	public static String convertNasToString(Nas nas) {
		// Adds the seven fields in the order convertStringToNas reads them, with icon as decimal
		// text and auto-login as true or false. Keep both methods and NAS_PARAM_NUM in step when
		// adding a field.
		ArrayList<String> nasList = new ArrayList<String>();
		String nasText = "";

		nasList.add(nas.getName());
		nasList.add(nas.getNasName());
		nasList.add(nas.getDnsName());
		nasList.add(nas.getUser());
		nasList.add(nas.getPassword());
		nasList.add(Integer.toString(nas.getIcon()));
		nasList.add(Boolean.toString(nas.getAutoLogin()));

		nasText = encodeTagString(nasList, NAS_LIST_TAG);

		return nasText;
	}
	public static ArrayList<Nas> convertStringToNasArrayList(String nasArrayListText) {
		// Decodes the outer String-tagged list, then decodes each entry as a Nas. An entry that
		// fails keeps its place as a null element, so indexes line up with the stored order. Only
		// a malformed outer string makes the whole result null.
		boolean formatCheck = true;
		ArrayList<Nas> nasList = new ArrayList<Nas>();
		Nas nas;

		ArrayList<String> nasTextList = convertStringToStringArrayList(nasArrayListText);
		if(nasTextList != null) {
			for(int stringLoop = 0; nasTextList.size() > stringLoop; stringLoop++) {
				nas = convertStringToNas(nasTextList.get(stringLoop));
				if(nas != null) {
					nasList.add(nas);
				} else {
					nasList.add(null);
				}
			}
		} else {
			formatCheck = false;
		}
		if(formatCheck == false) {
			Log.e(TAG, "NasArrayListText format error");
			nasList = null;
		}
		return nasList;
	}
	/**
	 * Encodes each Nas, then joins the encoded texts as a String-tagged list. With two entries,
	 * each becomes [<Nas>…<Nas><Nas>] and the result is
	 * [<String>first<String>second<String><String>]. The outer step escapes any literal String
	 * inside a Nas text as (String), and decoding restores it. nasList must not be null.
	 */
	public static String convertNasArrayListToString(ArrayList<Nas> nasList) {
		String nasArrayListText = "";

		ArrayList<String> nasTextList = new ArrayList<String>();
		for(int nasLoop = 0; nasList.size() > nasLoop; nasLoop++) {
			String nasText = convertNasToString(nasList.get(nasLoop));
			nasTextList.add(nasText);
		}
		nasArrayListText = convertStringArrayListToString(nasTextList);

		return nasArrayListText;
	}

	// ArrayList<String> Decode (String Split)
	public static ArrayList<String> decodeTagString(String stringArrayListText, String tag) {
		boolean formatCheck = true;
		ArrayList<String> stringArrayList = new ArrayList<String>();
		String startTag = "[<" + tag + ">";
		String endTag = "<" + tag + ">]";
		String divisionTag = "<" + tag + ">";

		// A null input throws NullPointerException at this call.
		if(stringArrayListText.length() > 1) {
			// lastIndexOf equals length minus the end marker's length only when the text actually
			// ends with that marker.
			if((stringArrayListText.indexOf(startTag) == 0) && (stringArrayListText.lastIndexOf(endTag) == (stringArrayListText.length() - endTag.length()))) {
				// Copies the characters between the markers. The offset is the start marker's
				// length, and the count is the total length minus both marker lengths.
				String strPartText = String.copyValueOf(stringArrayListText.toCharArray(), startTag.length(), stringArrayListText.length() - (startTag.length() + endTag.length()));
				if(strPartText.length() > 0) {
					// split treats divisionTag as a regular expression, which matches literally
					// for the letter tags used here. It drops trailing empty pieces, so the
					// divider after the last item adds no extra element. Empty pieces between
					// dividers stay and become empty strings.
					String[] strings = strPartText.split(divisionTag);
					for(int stringloop = 0; strings.length > stringloop; stringloop++) {
						if(strings[stringloop].length() > 0) {
							// Undoes the escaping from encodeTagString, so an item that held the
							// tag word gets it back.
							String value = strings[stringloop].replace("(" + tag + ")" , tag);
							stringArrayList.add(value);
						} else {
							stringArrayList.add("");
						}
					}
				}
			} else {
				formatCheck = false;
			}
		} else {
			formatCheck = false;
		}

		if(formatCheck == false) {
			Log.e(TAG, "decodeTagString format error");
			stringArrayList = null;
		}

		return stringArrayList;
	}

	// ArrayList<String> Encode (String Connect)
	public static String encodeTagString(ArrayList<String> stringArrayList, String tag) {
		String stringArrayListText = "";
		String startTag = "[<" + tag + ">";
		String endTag = "<" + tag + ">]";
		String divisionTag = "<" + tag + ">";

		if(stringArrayList != null) {
			stringArrayListText += startTag;

			for(int stringloop = 0; stringArrayList.size() > stringloop; stringloop++) {
				// An empty item adds only the divider, so it appears as two dividers back to back.
				if(stringArrayList.get(stringloop).length() > 0) {
					String value = stringArrayList.get(stringloop).replace(tag , "(" + tag + ")");
					stringArrayListText += value + divisionTag;
				} else {
					stringArrayListText += divisionTag;
				}
			}
			stringArrayListText += endTag;
		}

		return stringArrayListText;
	}

}
