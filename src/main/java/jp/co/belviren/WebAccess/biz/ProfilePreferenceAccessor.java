/*
 * Saves a profile as a UTF-8 XML file and reads it back into a ProfilePreference object.
 * outputPrefFile writes a root element, then a nas_settings element, then a fixed format version,
 * then calls one set...Element helper per field. Each helper writes a single element and its
 * trailing newline. loadPrefFile walks the file with a pull parser and routes each element's text
 * to a field by tag name, ignoring case. TextEncryption encrypts the two passwords and four
 * per-NAS values on the way out and decrypts them on the way in, so both directions must cover the
 * same tags.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.nas.Nas;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static members, so callers use it without an instance; the nested ProfilePreference
 * is the data object passed in and out.
 */
public class ProfilePreferenceAccessor extends CommonPreferenceAccessor{
	
	private static final String TAG="ProfilePreferenceAccessor";
	
    // XML tags
	private static final String FORMAT_VERSION									= "1.00";
	/**
	 * Outermost element; outputPrefFile nests every other element in nas_settings inside it.
	 */
	private static final String BIZ_PREF_TAG_WEBAXS_BIZINFO						= "WebAxsBizInfo";		// Root
	private static final String BIZ_PREF_TAG_NAS_SETTINGS						= "nas_settings";
	/**
	 * Written with the constant FORMAT_VERSION on output; loadPrefFile reads this element but
	 * discards its value.
	 */
	private static final String BIZ_PREF_TAG_FORMAT_VERSION						= "format_version";
	/**
	 * The two password elements hold encrypted text; loadPrefFile decrypts them.
	 */
	private static final String BIZ_PREF_TAG_MANAGER_PASSWORD					= "manager_password";
	private static final String BIZ_PREF_TAG_BIZ_APPLY_PASSWORD					= "biz_apply_password";
	private static final String BIZ_PREF_TAG_WEBSERVER_URL						= "webserver_url";
	private static final String BIZ_PREF_TAG_PROFILE_NAME						= "profile_name";
	private static final String BIZ_PREF_TAG_MAKE_DATETIME						= "make_datetime";
	/**
	 * Container for one biznas element per Nas; its start tag carries no text of its own.
	 */
	private static final String BIZ_PREF_TAG_BIZNAS_LIST						= "biznas_list";
	private static final String BIZ_PREF_TAG_BIZNAS_ELEMENT						= "biznas";
	private static final String BIZ_PREF_TAG_NAS_NAME							= "nas_name";
	/**
	 * The nasname, dnsname, user and pass elements are encrypted per NAS; name, icon and autologin
	 * are stored as plain text.
	 */
	private static final String BIZ_PREF_TAG_NAS_NASNAME						= "nas_nasname";
	private static final String BIZ_PREF_TAG_NAS_DNSNAME						= "nas_dnsname";
	private static final String BIZ_PREF_TAG_NAS_USER							= "nas_user";
	private static final String BIZ_PREF_TAG_NAS_PASS							= "nas_pass";
	private static final String BIZ_PREF_TAG_NAS_ICON							= "nas_icon";
	private static final String BIZ_PREF_TAG_NAS_AUTOLOGIN						= "nas_autologin";
	
	private static final String BIZ_PREF_TAG_NAS_VERSION						= "nas_version";
	private static final String BIZ_PREF_TAG_DOWNLOAD_FLG						= "download_flg";
	private static final String BIZ_PREF_TAG_UPLOAD_FLG							= "upload_flg";
	private static final String BIZ_PREF_TAG_MAKEDIR_FLG						= "makedir_flg";
	private static final String BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG				= "remakethumbnail_flg";
	private static final String BIZ_PREF_TAG_MAKEURL_FLG						= "makeURL_flg";
	private static final String BIZ_PREF_TAG_COPY_FLG							= "copy_flg";
	private static final String BIZ_PREF_TAG_MOVE_FLG							= "move_flg";
	private static final String BIZ_PREF_TAG_RENAME_FLG							= "rename_flg";
	private static final String BIZ_PREF_TAG_DELETE_FLG							= "delete_flg";
	private static final String BIZ_PREF_TAG_EXTENSION_FLG						= "extension_flg";
	private static final String BIZ_PREF_TAG_EXTENSION_LIST						= "extensions";
	private static final String BIZ_PREF_TAG_EXTENSION_ELEMENT					= "extension";
	private static final String BIZ_PREF_TAG_NASREGIST_FLG						= "nasregist_flg";
	private static final String BIZ_PREF_TAG_SHOWNAME_FLG						= "showname_flg";
	/**
	 * Unlike the 1/0 flags, this element holds the words accept or reject.
	 */
	private static final String BIZ_PREF_TAG_PROFILEPOLICY_FLG					= "security_policy";
	private static final String BIZ_PREF_TAG_USERAGENT_FLG						= "useragent_flg";
	private static final String BIZ_PREF_TAG_WHITELIST_FLG						= "whitelist_flg";
	/**
	 * Whitelist and blacklist URL and name elements are plain text with no encryption.
	 */
	private static final String BIZ_PREF_TAG_WHITELIST_URL						= "whitelist_url";
    private static final String BIZ_PREF_TAG_WHITELIST_NAME						= "whitelist_name";
    private static final String BIZ_PREF_TAG_BLACKLIST_FLG						= "blacklist_flg";
    private static final String BIZ_PREF_TAG_BLACKLIST_URL						= "blacklist_url";
    private static final String BIZ_PREF_TAG_BLACKLIST_NAME						= "blacklist_name";
    
	/*
	 *	ProfilePreferenceファイルに出力する
	 *	Argument1 : context Activityのコンテキスト
	 *  Argument2 : path 出力先pathString
	 *  Argument3 : pref ProfilePreference
	 */
	public static void outputPrefFile(Context context, String path, ProfilePreference pref){
		// Errors go only to the log; the method returns normally either way, so callers cannot
		// tell whether the file was fully written.
		Log.d(TAG,"outputPrefFile : path = " + path);
		XmlSerializer serializer = Xml.newSerializer();
		FileOutputStream os = null;
		try{
			// Opening the stream creates or truncates the file at path, so a failure later in this
			// block leaves a partial XML file behind.
			os = new FileOutputStream(path);
			serializer.setOutput(os, "utf-8");
			// The true argument marks the declaration standalone; the newline text calls here and
			// below only make the file readable line by line.
			serializer.startDocument("utf-8", true);
			serializer.text("\n");
			
			serializer.startTag("", BIZ_PREF_TAG_WEBAXS_BIZINFO);
			serializer.text("\n");
			
			serializer.startTag("", BIZ_PREF_TAG_NAS_SETTINGS);
			serializer.text("\n");
			
			//	_format_ver_element
			serializer.startTag("", BIZ_PREF_TAG_FORMAT_VERSION);
			serializer.text(FORMAT_VERSION);
			serializer.endTag("", BIZ_PREF_TAG_FORMAT_VERSION);
			serializer.text("\n");

			// The loader matches elements by tag name, not position, so the order of these calls
			// only matters for the file's layout. The one exception is the NAS fields, which must
			// stay inside their biznas element.
			setManagerPasswordElement(serializer, pref.mManagerPassword);
			setBizApplyPasswordElement(serializer, pref.mBizApplyPassword);
			setWebServerURLElement(serializer, pref.mWebServerURL);
			setProfileNameElement(serializer, pref.mProfileName);
			setMakeDatetimeElement(serializer, pref.mMakeDatetime);
			// Writes biznas_list with one biznas child per entry; an empty list yields an empty
			// container, which loads back as an empty list.
			setNasListElement(serializer, pref.mNasList);
			setDownloadFlgElement(serializer, pref.mDownloadFlg);
			setUploadFlgElement(serializer, pref.mUploadFlg);
			setMakedirFlgElement(serializer, pref.mMakedirFlg);
			setRemakethumbnailFlgElement(serializer, pref.mRemakethumbnailFlg);
			setMakeURLFlgElement(serializer, pref.mMakeURLFlg);
			setCopyFlgElement(serializer, pref.mCopyFlg);
			setMoveFlgElement(serializer, pref.mMoveFlg);
			setRenameFlgElement(serializer, pref.mRenameFlg);
			setDeleteFlgElement(serializer, pref.mDeleteFlg);
			setExtensionFlgElement(serializer, pref.mExtensionFlg);
			setExtensionListElement(serializer, pref.mExtensionList);
			setNasRegistFlgElement(serializer, pref.mNasRegistFlg);
			setShowNameFlgElement(serializer, pref.mShowNameFlg);
			setProfilePolicyFlgElement(serializer, pref.mProfilePolicyFlg);
			setUseragentFlgElement(serializer, pref.mUseragentFlg);
			setWhitelistFlgElement(serializer, pref.mWhitelistFlg);
			setWhitelistURLElement(serializer, pref.mWhitelistURL);
			setWhitelistNameElement(serializer, pref.mWhitelistName);
			setBlacklistFlgElement(serializer, pref.mBlacklistFlg);
			setBlacklistURLElement(serializer, pref.mBlacklistURL);
			setBlacklistNameElement(serializer, pref.mBlacklistName);

			
			serializer.endTag("", BIZ_PREF_TAG_NAS_SETTINGS);
			serializer.text("\n");

			serializer.endTag("", BIZ_PREF_TAG_WEBAXS_BIZINFO);
			serializer.text("\n");

			serializer.endDocument();
			// Pushes buffered output to the stream before the finally block closes it.
			serializer.flush();
		}catch(IllegalArgumentException e){
			Log.e(TAG,"outputPrefFile : IllegalArgumentException");
			e.printStackTrace();
		}catch(IllegalStateException e){
			Log.e(TAG,"outputPrefFile : IllegalStateException");
			e.printStackTrace();			
		}catch(IOException e){
			Log.e(TAG,"outputPrefFile : IOException");
			e.printStackTrace();		
		}finally{
			// os stays null if the FileOutputStream constructor failed, so this check avoids
			// closing a stream that never opened; a failure on close is ignored.
			if(os != null){
				try{
					os.close();
				}catch(IOException e){
				}
			}
		}
	}
	
	/*
	 *	int型の 1 0 を boolean型の true false を変換する
	 */
	private static boolean intToBoolean(String value){
		
		// Any integer other than zero gives true, so "1" and "2" are true and "0" is false. Text
		// that is not an integer, including the empty text of an empty element, throws
		// NumberFormatException.
		return (Integer.parseInt(value) != 0);
	}
	
	/*
	 *	ProfilePreferenceファイルをロードする
	 *	Arugment1 : context Activityのコンテキスト
	 *	Arugment2 : file 読み込むファイル
	 */
	public static ProfilePreference loadPrefFile(Context context, File file){
		// Returns a ProfilePreference even on failure; fields not yet read keep the constructor
		// defaults. mFile is never set here.
		Log.d(TAG,"loadPrefFile : file = " + file.getPath());
		// The constructor fills every field with empty strings, false or empty lists, which are
		// the values left when an element is missing.
		ProfilePreference pref = new ProfilePreference();
		FileInputStream is = null;

		try{
			is = new FileInputStream(file);
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(is, "utf-8");

			int eventType;
			String name;
			// Replaces the constructor's lists with fresh ones before parsing, so the NAS and
			// extension lists hold only what this file contains.
			pref.mExtensionList = new ArrayList<String>();
			pref.mNasList = new ArrayList<Nas>();
			
			// Only START_TAG events do work; text, end-tag and whitespace events between elements
			// fall to the default branch and are skipped.
			for(eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()){
                switch(eventType){
					case XmlPullParser.START_TAG:
						name = xmlPullParser.getName();
						// Container tags are passed over without nextText, because their content
						// is child elements rather than text; the parser then goes on to the
						// children.
						if(BIZ_PREF_TAG_BIZNAS_LIST.equalsIgnoreCase(name) ||
							BIZ_PREF_TAG_EXTENSION_LIST.equalsIgnoreCase(name)){
							break;
						}else if(BIZ_PREF_TAG_BIZNAS_ELEMENT.equalsIgnoreCase(name)){
							// Appends an empty Nas. The following nas_* child elements fill in
							// this last entry, so each biznas must precede its own children.
							pref.mNasList.add(new Nas());
							break;							
						}else{
	                		String text = "";
	                		// nextText reads an element's text and moves to its end tag. For
	                		// elements with child elements, such as the root or nas_settings, it
	                		// throws; text becomes "" and the tag matches no branch below.
	                		try{
	                			text = xmlPullParser.nextText();
	                		}catch(XmlPullParserException e){
	                			text = "";
	                		}
							// The version is read but not checked, so files with any
							// format_version load the same way.
							if(BIZ_PREF_TAG_FORMAT_VERSION.equalsIgnoreCase(name)){
								break;
								
								
							}else if(BIZ_PREF_TAG_MANAGER_PASSWORD.equalsIgnoreCase(name)){
								// The stored text is the encrypted form written by
								// setManagerPasswordElement; decrypting here reverses it.
								pref.mManagerPassword = TextEncryption.getInstance().decrypt(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_BIZ_APPLY_PASSWORD.equalsIgnoreCase(name)){
								pref.mBizApplyPassword = TextEncryption.getInstance().decrypt(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_WEBSERVER_URL.equalsIgnoreCase(name)){
								pref.mWebServerURL = text;
								break;
								
								
							}else if(BIZ_PREF_TAG_PROFILE_NAME.equalsIgnoreCase(name)){
								pref.mProfileName = text;
								break;
								
								
							}else if(BIZ_PREF_TAG_MAKE_DATETIME.equalsIgnoreCase(name)){
								pref.mMakeDatetime = text;
								break;
								
							}else if(BIZ_PREF_TAG_NAS_NAME.equalsIgnoreCase(name)){
								// Every NAS child tag writes to the last Nas in the list. If one
								// appears before any biznas, get(size()-1) is get(-1) and throws
								// IndexOutOfBoundsException.
								pref.mNasList.get(pref.mNasList.size()-1).setName(text);
								break;

								
							}else if(BIZ_PREF_TAG_NAS_NASNAME.equalsIgnoreCase(name)){
								// The four encrypted NAS values are decrypted before being set,
								// matching the encrypt calls in setNasListElement.
								String decText = TextEncryption.getInstance().decrypt(text);
								pref.mNasList.get(pref.mNasList.size()-1).setNasName(decText);
								break;
								
								
							}else if(BIZ_PREF_TAG_NAS_DNSNAME.equalsIgnoreCase(name)){
								String decText = TextEncryption.getInstance().decrypt(text);
								pref.mNasList.get(pref.mNasList.size()-1).setDnsName(decText);
								break;
								
								
							}else if(BIZ_PREF_TAG_NAS_USER.equalsIgnoreCase(name)){
								String decText = TextEncryption.getInstance().decrypt(text);
								pref.mNasList.get(pref.mNasList.size()-1).setUser(decText);
								break;	
								
								
							}else if(BIZ_PREF_TAG_NAS_PASS.equalsIgnoreCase(name)){
								String decText = TextEncryption.getInstance().decrypt(text);
								pref.mNasList.get(pref.mNasList.size()-1).setPassword(decText);
								break;
								
								
						}else if(BIZ_PREF_TAG_NAS_ICON.equalsIgnoreCase(name)){	
							// The icon is stored as a decimal integer. A non-numeric value throws
							// NumberFormatException, which no catch below handles, so it leaves
							// loadPrefFile.
							pref.mNasList.get(pref.mNasList.size()-1).setIcon(Integer.parseInt(text));
							break;
							
							
						}else if(BIZ_PREF_TAG_NAS_AUTOLOGIN.equalsIgnoreCase(name)){
							// The autologin text "1" or "0" becomes true or false through
							// intToBoolean.
							pref.mNasList.get(pref.mNasList.size()-1).setAutoLogin(intToBoolean(text));
							break;
							
							// 以下フラグ
						}else if(BIZ_PREF_TAG_DOWNLOAD_FLG.equalsIgnoreCase(name)){
							// Each _flg element uses intToBoolean, so "1" loads as true and "0" as
							// false, mirroring the 1/0 text written by the flag setters.
							pref.mDownloadFlg = intToBoolean(text);
							break;
							
							
						}else if(BIZ_PREF_TAG_UPLOAD_FLG.equalsIgnoreCase(name)){
							pref.mUploadFlg = intToBoolean(text);
							break;
							
							
						}else if(BIZ_PREF_TAG_MAKEDIR_FLG.equalsIgnoreCase(name)){
							pref.mMakedirFlg = intToBoolean(text);
							break;
							
							
						}else if(BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG.equalsIgnoreCase(name)){
							pref.mRemakethumbnailFlg = intToBoolean(text);
							break;
							
						
						}else if(BIZ_PREF_TAG_MAKEURL_FLG.equalsIgnoreCase(name)){
							pref.mMakeURLFlg = intToBoolean(text);
							break;
							
							
							}else if(BIZ_PREF_TAG_COPY_FLG.equalsIgnoreCase(name)){
								pref.mCopyFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_MOVE_FLG.equalsIgnoreCase(name)){
								pref.mMoveFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_RENAME_FLG.equalsIgnoreCase(name)){
								pref.mRenameFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_DELETE_FLG.equalsIgnoreCase(name)){
								pref.mDeleteFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_EXTENSION_FLG.equalsIgnoreCase(name)){
								pref.mExtensionFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_EXTENSION_ELEMENT.equalsIgnoreCase(name)){
								// Extension values are appended in document order; the id
								// attribute written on output is not read, and duplicates are
								// kept.
								pref.mExtensionList.add(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_NASREGIST_FLG.equalsIgnoreCase(name)){
								pref.mNasRegistFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_SHOWNAME_FLG.equalsIgnoreCase(name)){
								pref.mShowNameFlg = intToBoolean(text);
								break;
								
								// accept -> false : それ以外 -> true
							}else if(BIZ_PREF_TAG_PROFILEPOLICY_FLG.equalsIgnoreCase(name)){
								// The comparison is case-sensitive although tag names are not.
								// "accept" gives false; "reject", "Accept" or empty text all give
								// true.
								if(text.equals("accept")){
									pref.mProfilePolicyFlg = false;
								}else{
									pref.mProfilePolicyFlg = true;
								}
								break;
								
								
							}else if(BIZ_PREF_TAG_USERAGENT_FLG.equalsIgnoreCase(name)){
								pref.mUseragentFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_WHITELIST_FLG.equalsIgnoreCase(name)){
								pref.mWhitelistFlg = intToBoolean(text);
								break;
								
							}else if(BIZ_PREF_TAG_WHITELIST_URL.equalsIgnoreCase(name)){
								pref.mWhitelistURL = text;
								break;
								
								
							}else if(BIZ_PREF_TAG_WHITELIST_NAME.equalsIgnoreCase(name)){
								pref.mWhitelistName = text;
								break;
								
								
							}else if(BIZ_PREF_TAG_BLACKLIST_FLG.equalsIgnoreCase(name)){
								pref.mBlacklistFlg = intToBoolean(text);
								break;
								
								
							}else if(BIZ_PREF_TAG_BLACKLIST_URL.equalsIgnoreCase(name)){
								pref.mBlacklistURL = text;
								break;
								
								
							}else if(BIZ_PREF_TAG_BLACKLIST_NAME.equalsIgnoreCase(name)){								
								pref.mBlacklistName = text;
								break;

							}else{
								break;
							}
						}
                	// Ignores every event other than START_TAG. The START_TAG branch always breaks
                	// before reaching here, so nothing falls through.
                	default:
                        break;
				}
			}
		}catch(FileNotFoundException e){
			Log.e(TAG,"loadPrefProFile : FileNotFoundException");
			e.printStackTrace();

		}catch(XmlPullParserException e){
			Log.e(TAG,"loadPrefProFile : XmlPullParserException");
			e.printStackTrace();

		}catch(IOException e){
			Log.e(TAG,"loadPrefProFile : IOException");
			e.printStackTrace();
		}finally{
			// is is null only if opening the file failed; errors on close are ignored.
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
				}
			}
		}
		return pref;
	}

	/*
	 *  ManagerPassword XmlSerializer書き込み処理
	 */ 
	public static void setManagerPasswordElement(XmlSerializer serializer, String managerPassword) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_MANAGER_PASSWORD);
		// The encrypted text goes into the element; loadPrefFile decrypts it with the same
		// TextEncryption instance.
		String text = TextEncryption.getInstance().encrypt(managerPassword);
		serializer.text(text);
		serializer.endTag("", BIZ_PREF_TAG_MANAGER_PASSWORD);
		serializer.text("\n");
	}
	
	/*
	 *  BizApplyPassword XmlSerializer書き込み処理
	 */ 
	public static void setBizApplyPasswordElement(XmlSerializer serializer, String applyPassword) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_BIZ_APPLY_PASSWORD);
		// Same encrypt-on-write, decrypt-on-read pairing as the manager password.
		String text = TextEncryption.getInstance().encrypt(applyPassword);
		serializer.text(text);
		serializer.endTag("", BIZ_PREF_TAG_BIZ_APPLY_PASSWORD);
		serializer.text("\n");
	}
	
	/*
	 *  WebServerURL XmlSerializer書き込み処理
	 */
	public static void setWebServerURLElement(XmlSerializer serializer, String webServerURL)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_WEBSERVER_URL);
		// Written as-is without encryption; loadPrefFile assigns the text straight back to
		// mWebServerURL.
		serializer.text(webServerURL);
		serializer.endTag("", BIZ_PREF_TAG_WEBSERVER_URL);
		serializer.text("\n");
	}
	
	/*
	 *  ProfileName XmlSerializer書き込み処理
	 */
	public static void setProfileNameElement(XmlSerializer serializer, String profileName)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_PROFILE_NAME);
		serializer.text(profileName);
		serializer.endTag("", BIZ_PREF_TAG_PROFILE_NAME);
		serializer.text("\n");
	}
	
	/*
	 *  MakeDatetime XmlSerializer書き込み処理
	 */
	public static void setMakeDatetimeElement(XmlSerializer serializer, String makeDatetime)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_MAKE_DATETIME);
		// The datetime is stored as the opaque string held in mMakeDatetime; no format is checked
		// in either direction.
		serializer.text(makeDatetime);
		serializer.endTag("", BIZ_PREF_TAG_MAKE_DATETIME);
		serializer.text("\n");
	}

	/*
	 *  NasList XmlSerializer書き込み処理
	 */
	public static void setNasListElement(XmlSerializer serializer, ArrayList<Nas> nasList)throws IllegalArgumentException,IllegalStateException, IOException{
		// Opens the container before the loop so it is present even when nasList is empty.
		serializer.startTag("", BIZ_PREF_TAG_BIZNAS_LIST);
		serializer.text("\n");

		for(int listLoop=0; nasList.size() > listLoop; listLoop++){
			serializer.startTag("", BIZ_PREF_TAG_BIZNAS_ELEMENT);
			// The id attribute numbers entries from 1, so the third Nas gets id="3". The loader
			// ignores it and relies on element order instead.
			serializer.attribute("", "id", Integer.toString(listLoop+1));
			serializer.text("\n");
			
			// name
			serializer.startTag("", BIZ_PREF_TAG_NAS_NAME);
			serializer.text(nasList.get(listLoop).getName());
			serializer.endTag("", BIZ_PREF_TAG_NAS_NAME);
			serializer.text("\n");
			
			// nasname
			serializer.startTag("", BIZ_PREF_TAG_NAS_NASNAME);
			// The nasname, dnsname, user and password values pass through TextEncryption.encrypt;
			// name, icon and autologin are written as plain text.
			String text = TextEncryption.getInstance().encrypt(nasList.get(listLoop).getNasName());
			serializer.text(text);
			serializer.endTag("", BIZ_PREF_TAG_NAS_NASNAME);
			serializer.text("\n");
			
			// dnsname
			serializer.startTag("", BIZ_PREF_TAG_NAS_DNSNAME);
			String text2 = TextEncryption.getInstance().encrypt(nasList.get(listLoop).getDnsName());
			serializer.text(text2);
			serializer.endTag("", BIZ_PREF_TAG_NAS_DNSNAME);
			serializer.text("\n");
			
			// user
			serializer.startTag("", BIZ_PREF_TAG_NAS_USER);
			String text3 = TextEncryption.getInstance().encrypt(nasList.get(listLoop).getUser());
			serializer.text(text3);
			serializer.endTag("", BIZ_PREF_TAG_NAS_USER);
			serializer.text("\n");
			
			// password
			serializer.startTag("", BIZ_PREF_TAG_NAS_PASS);
			String text4 = TextEncryption.getInstance().encrypt(nasList.get(listLoop).getPassword());
			serializer.text(text4);
			serializer.endTag("", BIZ_PREF_TAG_NAS_PASS);
			serializer.text("\n");
			
			// icon
			serializer.startTag("", BIZ_PREF_TAG_NAS_ICON);
			// The int icon is written as decimal text and parsed back with Integer.parseInt on
			// load.
			serializer.text(Integer.toString(nasList.get(listLoop).getIcon()));
			serializer.endTag("", BIZ_PREF_TAG_NAS_ICON);
			serializer.text("\n");
			
			// autologin
			serializer.startTag("", BIZ_PREF_TAG_NAS_AUTOLOGIN);
			// Booleans are written as the text 1 or 0 so that intToBoolean can restore them.
			if(nasList.get(listLoop).getAutoLogin()){
				serializer.text("1");
			}else{
				serializer.text("0");				
			}
			serializer.endTag("", BIZ_PREF_TAG_NAS_AUTOLOGIN);
			serializer.text("\n");
			
			// Closing each biznas here keeps the child elements grouped; the loader creates a new
			// Nas only on the next biznas start tag.
			serializer.endTag("", BIZ_PREF_TAG_BIZNAS_ELEMENT);
			serializer.text("\n");
		}
		serializer.endTag("", BIZ_PREF_TAG_BIZNAS_LIST);
		serializer.text("\n");
	}
	
	/*
	 *  DownloadFlg XmlSerializer書き込み処理
	 */
	public static void setDownloadFlgElement(XmlSerializer serializer, boolean downloadFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_DOWNLOAD_FLG);
		// Every flag setter below follows this pattern: true writes "1" and false writes "0". The
		// Boolean argument is unboxed, so a null value throws NullPointerException before anything
		// is written.
		if(downloadFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_DOWNLOAD_FLG);
		serializer.text("\n");
	}

	/*
	 *  UploadFlg XmlSerializer書き込み処理
	 */
	public static void setUploadFlgElement(XmlSerializer serializer, boolean uploadFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_UPLOAD_FLG);
		if(uploadFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_UPLOAD_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  MakedirFlg XmlSerializer書き込み処理
	 */
	public static void setMakedirFlgElement(XmlSerializer serializer, boolean makedirFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_MAKEDIR_FLG);
		if(makedirFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_MAKEDIR_FLG);
		serializer.text("\n");
	}

	/*
	 *  RemakethumbnailFlg XmlSerializer書き込み処理
	 */
	public static void setRemakethumbnailFlgElement(XmlSerializer serializer, boolean remakethumbnailFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG);
		if(remakethumbnailFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_REMAKETHUMBNAIL_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  MakeURLFlg XmlSerializer書き込み処理
	 */
	public static void setMakeURLFlgElement(XmlSerializer serializer, boolean makeURLFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_MAKEURL_FLG);
		if(makeURLFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_MAKEURL_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  CopyFlg XmlSerializer書き込み処理
	 */
	public static void setCopyFlgElement(XmlSerializer serializer, boolean copyFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_COPY_FLG);
		if(copyFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_COPY_FLG);
		serializer.text("\n");
	}

	/*
	 *  MoveFlg XmlSerializer書き込み処理
	 */
	public static void setMoveFlgElement(XmlSerializer serializer, boolean moveFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_MOVE_FLG);
		if(moveFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_MOVE_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  RenameFlg XmlSerializer書き込み処理
	 */
	public static void setRenameFlgElement(XmlSerializer serializer, boolean renameFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_RENAME_FLG);
		if(renameFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_RENAME_FLG);
		serializer.text("\n");
	}

	/*
	 *  DeleteFlg XmlSerializer書き込み処理
	 */
	public static void setDeleteFlgElement(XmlSerializer serializer, boolean deleteFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_DELETE_FLG);
		if(deleteFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_DELETE_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  ExtensionFlg XmlSerializer書き込み処理
	 */
	public static void setExtensionFlgElement(XmlSerializer serializer, boolean extensionFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_EXTENSION_FLG);
		if(extensionFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_EXTENSION_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  ExtensionList XmlSerializer書き込み処理
	 */
	public static void setExtensionListElement(XmlSerializer serializer, ArrayList<String> extensionList)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_EXTENSION_LIST);
		serializer.text("\n");
		// Each extension becomes its own element with a 1-based id attribute; for an empty list
		// only the empty extensions container is written.
		for(int listLoop=0; extensionList.size() > listLoop; listLoop++){
			serializer.startTag("", BIZ_PREF_TAG_EXTENSION_ELEMENT);
			serializer.attribute("", "id", Integer.toString(listLoop+1));
			serializer.text(extensionList.get(listLoop));
			serializer.endTag("", BIZ_PREF_TAG_EXTENSION_ELEMENT);
			serializer.text("\n");
		}
		serializer.endTag("", BIZ_PREF_TAG_EXTENSION_LIST);
		serializer.text("\n");
	}
	
	/*
	 *  NasRegistFlg XmlSerializer書き込み処理
	 */
	public static void setNasRegistFlgElement(XmlSerializer serializer, boolean nasRegisitFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_NASREGIST_FLG);
		if(nasRegisitFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_NASREGIST_FLG);
		serializer.text("\n");
	}

	/*
	 *  ShowNameFlg XmlSerializer書き込み処理
	 */
	public static void setShowNameFlgElement(XmlSerializer serializer, boolean showNameFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_SHOWNAME_FLG);
		if(showNameFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_SHOWNAME_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  ProfilePolicyFlg XmlSerializer書き込み処理
	 */
	public static void setProfilePolicyFlgElement(XmlSerializer serializer, boolean profilePolicyFlg)throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_PROFILEPOLICY_FLG);
		// true is written as reject and false as accept. loadPrefFile maps accept back to false
		// and any other text to true, so the value survives a save and load.
		if(profilePolicyFlg){
			serializer.text("reject");
		}else{
			serializer.text("accept");
		}
		serializer.endTag("", BIZ_PREF_TAG_PROFILEPOLICY_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  UseragentFlg XmlSerializer書き込み処理
	 */
	public static void setUseragentFlgElement(XmlSerializer serializer, boolean useragentFlg) throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_USERAGENT_FLG);
		if(useragentFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_USERAGENT_FLG);
		serializer.text("\n");
	}

	/*
	 *  WhitelistFlg XmlSerializer書き込み処理
	 */
	public static void setWhitelistFlgElement(XmlSerializer serializer, boolean whitelistFlg) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_WHITELIST_FLG);
		if(whitelistFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_WHITELIST_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  WhitelistURL XmlSerializer書き込み処理
	 */
	public static void setWhitelistURLElement(XmlSerializer serializer, String whitelistURL) throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_WHITELIST_URL);
		// The URL is written unencrypted, like the other whitelist and blacklist values.
		serializer.text(whitelistURL);
		serializer.endTag("", BIZ_PREF_TAG_WHITELIST_URL);
		serializer.text("\n");
	}
	
	/*
	 *  WhitelistName XmlSerializer書き込み処理
	 */
	public static void setWhitelistNameElement(XmlSerializer serializer, String whitelistName) throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_WHITELIST_NAME);
		serializer.text(whitelistName);
		serializer.endTag("", BIZ_PREF_TAG_WHITELIST_NAME);
		serializer.text("\n");
	}
	
	/*
	 *  BlacklistFlg XmlSerializer書き込み処理
	 */
	public static void setBlacklistFlgElement(XmlSerializer serializer, boolean blacklistFlg) throws IllegalArgumentException, IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_BLACKLIST_FLG);
		if(blacklistFlg){
			serializer.text("1");
		}else{
			serializer.text("0");
		}
		serializer.endTag("", BIZ_PREF_TAG_BLACKLIST_FLG);
		serializer.text("\n");
	}
	
	/*
	 *  BlacklistURL XmlSerializer書き込み処理
	 */
	public static void setBlacklistURLElement(XmlSerializer serializer, String blacklistURL) throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_BLACKLIST_URL);
		serializer.text(blacklistURL);
		serializer.endTag("", BIZ_PREF_TAG_BLACKLIST_URL);
		serializer.text("\n");
	}
	

	/*
	 *  BlacklistName XmlSerializer書き込み処理
	 */
	public static void setBlacklistNameElement(XmlSerializer serializer, String blacklistName) throws IllegalArgumentException,IllegalStateException, IOException{
		serializer.startTag("", BIZ_PREF_TAG_BLACKLIST_NAME);
		// Last element inside nas_settings; outputPrefFile closes nas_settings and the root right
		// after this call.
		serializer.text(blacklistName);
		serializer.endTag("", BIZ_PREF_TAG_BLACKLIST_NAME);
		serializer.text("\n");
	}

	
    /*
     * ProfilePreference構造体
     */
    public static class ProfilePreference{
    	
    	/**
    	 * Neither outputPrefFile nor loadPrefFile reads or sets mFile; it stays null unless a
    	 * caller assigns it.
    	 */
    	public File mFile;
    	public String mManagerPassword;
    	public String mBizApplyPassword;
    	public String mWebServerURL;
    	public String mProfileName;
    	public String mMakeDatetime;
    	/**
    	 * Each Nas here becomes one biznas element; loadPrefFile rebuilds the list in file order.
    	 */
    	public ArrayList<Nas> mNasList;
    	/**
    	 * The flags are boxed Boolean objects. The constructor sets them to false, and the writers
    	 * unbox them, so a flag later set to null makes outputPrefFile throw.
    	 */
    	public Boolean mDownloadFlg;
    	public Boolean mUploadFlg;
    	public Boolean mMakedirFlg;
    	public Boolean mRemakethumbnailFlg;
    	public Boolean mMakeURLFlg;
    	public Boolean mCopyFlg;
    	public Boolean mMoveFlg;
    	public Boolean mRenameFlg;
    	public Boolean mDeleteFlg;
    	public Boolean mExtensionFlg;
    	public ArrayList<String> mExtensionList;
    	public Boolean mNasRegistFlg;
    	public Boolean mShowNameFlg;
    	/**
    	 * true is stored in the file as reject and false as accept, not as 1/0.
    	 */
    	public Boolean mProfilePolicyFlg;
    	public Boolean mUseragentFlg;
    	public Boolean mWhitelistFlg;
    	public String mWhitelistURL;
    	public String mWhitelistName;
    	public Boolean mBlacklistFlg;
    	public String mBlacklistURL;
    	public String mBlacklistName;

    	/**
    	 * Gives every field a non-null default except mFile, so a new instance can be passed
    	 * straight to outputPrefFile. That is also the state a failed or partial load starts from.
    	 */
    	public ProfilePreference(){
    		mFile = null;
        	mManagerPassword = "";
        	mBizApplyPassword = "";
    		mWebServerURL = "";
        	mProfileName = "";
        	mMakeDatetime = "";
        	mNasList = new ArrayList<Nas>();
        	mDownloadFlg = false;
        	mUploadFlg = false;
        	mMakedirFlg = false;
        	mRemakethumbnailFlg = false;
        	mMakeURLFlg = false;
        	mCopyFlg = false;
        	mMoveFlg = false;
        	mRenameFlg = false;
        	mDeleteFlg = false;
        	mExtensionFlg = false;
        	mExtensionList = new ArrayList<String>();
        	mNasRegistFlg = false;
        	mShowNameFlg = false;
        	mProfilePolicyFlg = false;
        	mUseragentFlg = false;
        	mWhitelistFlg = false;
        	mWhitelistURL = "";
        	mWhitelistName = "";
        	mBlacklistFlg = false;
        	mBlacklistURL = "";
        	mBlacklistName = "";
    	}
    }
}
