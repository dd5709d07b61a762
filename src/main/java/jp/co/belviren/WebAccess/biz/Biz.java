/*
 * Holds one shared-settings bundle in memory and moves it to and from storage. The bundle is a
 * Profile (passwords, server URL, NAS list, permission flags, extension list, whitelist and
 * blacklist settings) plus two Terminallist ID lists. Biz reads and writes the whole bundle as one
 * file through BizPreferenceAccessor, but only after setPreference has supplied a Context and a
 * File. Profile and each Terminallist can instead be bound to files of their own, through
 * ProfilePreferenceAccessor and CSVPreferenceAccessor. makeCopyBiz, bizEquals and
 * comparisonMakeDatetime let a caller snapshot a bundle, tell whether an incoming bundle differs,
 * and tell whether it is at least as new.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.co.belviren.WebAccess.nas.Nas;

/**
 * 企業共有設定クラス
 */
public class Biz {
	/**
	 * Static and shared with the inner Profile and Terminallist classes, so all their log lines
	 * carry the same tag.
	 */
	private static String TAG = "Biz";
	/**
	 * Key strings for each setting, one per Profile field plus one per ID list; none of them is
	 * read inside this class itself.
	 */
	public static final String BIZ_REGISTER_KEY_MANAGER_PASSWORD     = "manager_password";
	public static final String BIZ_REGISTER_KEY_BIZ_APPLY_PASSWORD   = "biz_apply_password";
	public static final String BIZ_REGISTER_KEY_WEBSERVER_URL        = "webserver_url";
	public static final String BIZ_REGISTER_KEY_PROFILE_NAME         = "profile_name";
	public static final String BIZ_REGISTER_KEY_MAKE_DATETIME        = "make_datetime";
	public static final String BIZ_REGISTER_KEY_BIZNAS_LIST          = "biznas_list";
	public static final String BIZ_REGISTER_KEY_UPLOAD_FLG           = "upload_flg";
	public static final String BIZ_REGISTER_KEY_DOWNLOAD_FLG         = "download_flg";
	public static final String BIZ_REGISTER_KEY_MAKEDIR_FLG          = "makedir_flg";
	public static final String BIZ_REGISTER_KEY_REMAKETHUMBNAIL_FLG = "remakethumbnail_flg";
	public static final String BIZ_REGISTER_KEY_MAKEURL_FLG          = "makeURL_flg";
	public static final String BIZ_REGISTER_KEY_COPY_FLG             = "copy_flg";
	public static final String BIZ_REGISTER_KEY_MOVE_FLG             = "move_flg";
	public static final String BIZ_REGISTER_KEY_RENAME_FLG           = "rename_flg";
	public static final String BIZ_REGISTER_KEY_DELETE_FLG           = "delete_flg";
	public static final String BIZ_REGISTER_KEY_EXTENSION_FLG        = "extension_flg";
	public static final String BIZ_REGISTER_KEY_EXTENSION_LIST       = "extension_list";
	public static final String BIZ_REGISTER_KEY_NASREGIST_FLG        = "nasregist_flg";
	public static final String BIZ_REGISTER_KEY_SHOWNAME_FLG         = "showname_flg";
	public static final String BIZ_REGISTER_KEY_PROFILEPOLICY_FLG    = "profilepolicy_flg";
	public static final String BIZ_REGISTER_KEY_USERAGENT_FLG        = "useragent_flg";
    public static final String BIZ_REGISTER_KEY_WHITELISTID_FLG      = "whitelist_flg";
    public static final String BIZ_REGISTER_KEY_WHITELISTID_LIST     = "whitelist_list";
    public static final String BIZ_REGISTER_KEY_BLACKLISTID_FLG      = "blacklist_flg";
    public static final String BIZ_REGISTER_KEY_BLACKLISTID_LIST     = "blacklist_list";
    public static final String BIZ_REGISTER_KEY_WHITELIST_URL        = "whitelist_url";
    public static final String BIZ_REGISTER_KEY_WHITELIST_NAME       = "whitelist_name";
    public static final String BIZ_REGISTER_KEY_BLACKLIST_URL        = "blacklist_url";
    public static final String BIZ_REGISTER_KEY_BLACKLIST_NAME       = "blacklist_name";
    
	/**
	 * The Profile and the two lists are created in the constructor and replaced only by
	 * makeCopyBiz on the copy it builds, so callers can rely on them being non-null.
	 */
	private Profile mProfile;
	private Terminallist mWhitelist;
	private Terminallist mBlacklist;
	/**
	 * Both stay null until setPreference is called; loadPref and savePref check them and do
	 * nothing else while either is null.
	 */
	private Context mContext;
	private File mPref;

	/**
	 * コンストラクタ
	 * @category コンストラクタ
	 */
	public Biz(){
		// Each part starts with its own defaults (empty strings, false flags, empty lists), so a
		// Biz that is never loaded still compares and copies without null checks.
		this.mProfile = new Profile();
		this.mWhitelist = new Terminallist();
		this.mBlacklist = new Terminallist();
		mContext = null;
		mPref = null;
	}
	
	/**
	 * Requires setPreference first; with mPref still null this dereference throws
	 * NullPointerException.
	 */
	public String getPath(){
		return mPref.getPath();
	}
	
	/* (非 Javadoc)
	 * 共通設定ファイルの保存先を設定する
	 */
	public void setPreference(Context context, File fileName){
		// Only stores the pair; nothing is read or written until loadPref or savePref is called.
		mContext = context;
		mPref = fileName;
	}

	/* (非 Javadoc)
	 * 共通設定ファイルを取得する
	 * @category 共通設定ファイル
	 */
	public void loadPref(){
		
		// Without a context or target file there is nothing to read, so the call logs and leaves
		// every current value unchanged.
		if((mContext == null) || (mPref == null)){
			Log.e(TAG, "PreferenceSetting not found");
			return;
		}
		// The accessor builds the whole preference object from the file; the lines below move its
		// fields into the Profile and the two ID lists.
		BizPreferenceAccessor.BizPreference pref = BizPreferenceAccessor.loadPrefFileBiz(mContext, mPref);
		
		mProfile.mManagerPassword     = pref.mManagerPassword;
		mProfile.mBizApplyPassword    = pref.mBizApplyPassword;
		mProfile.mWebServerURL        = pref.mWebServerURL;
		mProfile.mProfileName         = pref.mProfileName;
		mProfile.mMakeDatetime        = pref.mMakeDatetime;
		// The NAS and extension lists are assigned as references from the preference object, not
		// copied element by element, so Profile now holds the loader's lists.
		mProfile.mNasList             = pref.mNasList;
		mProfile.mDownloadFlg         = pref.mDownloadFlg;
		mProfile.mUploadFlg           = pref.mUploadFlg;
		mProfile.mMakedirFlg          = pref.mMakedirFlg;
		mProfile.mRemakethumbnailFlg  = pref.mRemakethumbnailFlg;
		mProfile.mMakeURLFlg          = pref.mMakeURLFlg;
		mProfile.mCopyFlg             = pref.mCopyFlg;
		mProfile.mMoveFlg             = pref.mMoveFlg;
		mProfile.mRenameFlg           = pref.mRenameFlg;
		mProfile.mDeleteFlg           = pref.mDeleteFlg;
		mProfile.mExtensionFlg        = pref.mExtensionFlg;
		mProfile.mExtensionList       = pref.mExtensionList;
		mProfile.mNasRegistFlg        = pref.mNasRegistFlg;
		mProfile.mShowNameFlg         = pref.mShowNameFlg;
		// The NAS-registration and show-name flags read two lines above are overwritten here, so
		// after loadPref both are always false whatever the file held. savePref still writes the
		// in-memory values, so these two flags do not survive a save followed by a load through
		// this class.
		mProfile.mNasRegistFlg        = false;
		mProfile.mShowNameFlg         = false;
		mProfile.mProfilePolicyFlg    = pref.mProfilePolicyFlg;
		
		mProfile.mUseragentFlg        = pref.mUseragentFlg;
		mProfile.mWhitelistFlg        = pref.mWhitelistFlg;
		mProfile.mWhitelistURL        = pref.mWhitelistURL;
		mProfile.mWhitelistName       = pref.mWhitelistName;
		// The ID lists go into the Terminallist objects rather than Profile, which keeps the
		// Profile-only file format free of them.
		mWhitelist.mIDlistList        = pref.mWhitelistList;
		mProfile.mBlacklistFlg        = pref.mBlacklistFlg;
		mProfile.mBlacklistURL        = pref.mBlacklistURL;
		mProfile.mBlacklistName       = pref.mBlacklistName;
		mBlacklist.mIDlistList        = pref.mBlacklistList;
	}

	/* (非 Javadoc)
	 * 共通設定ファイルを保存する
	 * @category 共通設定ファイル
	 */
	public void savePref(){
		// Same guard as loadPref: without a context and file, nothing is written and no exception
		// is raised.
		if((mContext == null) || (mPref == null)){
			Log.e(TAG, "PreferenceSetting not found");
			return;
		}
		// A fresh preference object is filled from current state on each save, so no earlier load
		// result is reused.
		BizPreferenceAccessor.BizPreference pref = new BizPreferenceAccessor.BizPreference();
		pref.mManagerPassword    = mProfile.mManagerPassword;
		pref.mBizApplyPassword   = mProfile.mBizApplyPassword;
		pref.mWebServerURL       = mProfile.mWebServerURL;
		pref.mProfileName        = mProfile.mProfileName;
		pref.mMakeDatetime       = mProfile.mMakeDatetime;
		// Lists are handed over as the live references held by Profile and the Terminallists, so
		// the writer sees exactly what is in memory at this moment.
		pref.mNasList            = mProfile.mNasList;
		pref.mDownloadFlg        = mProfile.mDownloadFlg;
		pref.mUploadFlg          = mProfile.mUploadFlg;
		pref.mMakedirFlg         = mProfile.mMakedirFlg;
		pref.mRemakethumbnailFlg = mProfile.mRemakethumbnailFlg;
		pref.mMakeURLFlg         = mProfile.mMakeURLFlg;
		pref.mCopyFlg            = mProfile.mCopyFlg;
		pref.mMoveFlg            = mProfile.mMoveFlg;
		pref.mRenameFlg          = mProfile.mRenameFlg;
		pref.mDeleteFlg          = mProfile.mDeleteFlg;
		pref.mExtensionFlg       = mProfile.mExtensionFlg;
		pref.mExtensionList      = mProfile.mExtensionList;
		pref.mNasRegistFlg       = mProfile.mNasRegistFlg;
		pref.mShowNameFlg        = mProfile.mShowNameFlg;
		pref.mProfilePolicyFlg   = mProfile.mProfilePolicyFlg;
		
		pref.mUseragentFlg       = mProfile.mUseragentFlg;
		pref.mWhitelistFlg       = mProfile.mWhitelistFlg;
		pref.mWhitelistURL       = mProfile.mWhitelistURL;
		pref.mWhitelistName      = mProfile.mWhitelistName;
		// The whitelist and blacklist ID lists come from the Terminallist objects, in contrast to
		// the URL and name fields, which come from Profile.
		pref.mWhitelistList      = mWhitelist.mIDlistList;
		pref.mBlacklistFlg       = mProfile.mBlacklistFlg;
		pref.mBlacklistURL       = mProfile.mBlacklistURL;
		pref.mBlacklistName      = mProfile.mBlacklistName;
		pref.mBlacklistList      = mBlacklist.mIDlistList;
		
		// The accessor receives the path string rather than the File, unlike loadPrefFileBiz,
		// which receives the File.
		BizPreferenceAccessor.outputPrefFile(mContext, mPref.getPath(), pref);
	}


	/* (非 Javadoc)
	 * 共通設定ファイルを削除する
	 * @category 共通設定ファイル
	 */
	public void delete(){
		// Returns nothing to the caller; File.delete's true/false result is only logged. It needs
		// setPreference first, because a null mPref throws NullPointerException here.
		Log.e("",Boolean.toString(mPref.delete()));
	}

	/**
	 * Returns the live Profile, not a copy; setter-free fields can still change through this
	 * object's load methods.
	 */
	public Profile getProfile(){
		return mProfile;
	}
	
	public Terminallist getWhitelist(){
		return mWhitelist;
	}
	public Terminallist getBlacklist(){
		return mBlacklist;
	}
	
	/**
	 * Decides whether getBiz's profile timestamp is the same age as or newer than this one's; it
	 * returns false only when the incoming time parses to a smaller value.
	 */
	public boolean comparisonMakeDatetime(Biz getBiz){
		
		boolean isFlg = true;
		// Each value stays 0 if its parse fails, and that 0 then takes part in the comparison
		// below.
		long haveProfile = 0;
		long getProfile  = 0;
		String TimeText = "";
		try{
			String MakeDatetime =  this.mProfile.getMakeDatetime();
			String times[] = MakeDatetime.split(" ");
			// Expects the Date.toString shape "Wdy Mon dd hh:mm:ss Zone yyyy", split on single
			// spaces into six tokens. Tokens 2, 1, 5 and 3 are rebuilt as "dd Mon yyyy hh:mm:ss
			// GMT", which Date.parse accepts. The zone token is dropped, so the clock time is read
			// as GMT on both sides, and their relative order holds when both were written in the
			// same zone.
			TimeText = times[2] + " " + times[1] + " " + times[5] + " " + times[3] + " GMT";
			// Date.parse yields milliseconds since the epoch. A bad string throws
			// IllegalArgumentException, fewer than six tokens throw ArrayIndexOutOfBoundsException
			// and a null timestamp throws NullPointerException; each is caught, logged and leaves
			// the value at 0.
			haveProfile = Date.parse(TimeText);
		}catch(Exception e){
			Log.e(TAG, "this profile DateTime is Injustice : TimeText = " + TimeText);
		}
		try{
			// Same reconstruction for the incoming bundle. TimeText still holds this profile's
			// text if this block fails before reassigning it, so the log may show the earlier
			// string.
			String MakeDatetime = getBiz.mProfile.getMakeDatetime();
			String times[] = MakeDatetime.split(" ");
			TimeText = times[2] + " " + times[1] + " " + times[5] + " " + times[3] + " GMT";
			getProfile  = Date.parse(TimeText);
		}catch(Exception e){
			Log.e(TAG, "get profile DateTime is Injustice : TimeText = " + TimeText);
		}
		
		// Worked cases: both parse to the same millis gives true. Both fail gives 0 >= 0, so true.
		// This profile fails and the incoming one parses gives a positive value >= 0, so true. The
		// incoming one fails and this one parses gives 0 >= positive, so false.
		if(getProfile >= haveProfile){
			Log.d(TAG, "get new profile : haveProfile = " + this.mProfile.getMakeDatetime() + " getProfile = " + getBiz.mProfile.getMakeDatetime());
		}else{
			Log.d(TAG, "get old profile : haveProfile = " + this.mProfile.getMakeDatetime() + " getProfile = " + getBiz.mProfile.getMakeDatetime());
			isFlg = false;
		}
		
		return isFlg;
	}
	
	public Biz makeCopyBiz(){
		// The new Biz gets fresh parts, but mContext and mPref are not carried over. On the copy,
		// loadPref and savePref just log and return until setPreference is called, and getPath
		// throws.
		Biz bizCopy = new Biz();
		
		// Profile copying builds new NAS and extension lists, but the Nas elements themselves are
		// the same objects as in the original list.
		bizCopy.mProfile =  mProfile.makeCopyProfile();
		bizCopy.mWhitelist =  mWhitelist.makeCopyTerminallist();
		bizCopy.mBlacklist =  mBlacklist.makeCopyTerminallist();
		
		return bizCopy;
	}
	
	/**
	 * True only when Profile, whitelist and blacklist all match. Each part is evaluated only while
	 * the earlier ones matched, because && short-circuits.
	 */
	public boolean bizEquals(Biz biz){
		boolean bRet = false;
		
		if(	(this.mProfile.profileEquals(biz.mProfile) == true) 
			&& (this.mWhitelist.terminallistEquals(biz.mWhitelist) == true)
			&& (this.mBlacklist.terminallistEquals(biz.mBlacklist) == true)){
			bRet = true;
		}
		
		return bRet; 
	}
	
	/**
	 * Only Profile fields are logged; the two ID lists are not written out here.
	 */
	public	void bizLog(){
		this.mProfile.profileLog();
	}
	
	/**
	 * An inner (non-static) class, so each instance is tied to an enclosing Biz. Every field
	 * starts at a non-null default, so the equality and copy code can call methods on them
	 * directly.
	 */
	public class Profile{
		/* 共通設定ファイル */
		private String mManagerPassword =  "";
		private String mBizApplyPassword = "";
		private String mWebServerURL = "";
		private String mProfileName = "";
		private String mMakeDatetime =  "";
		/**
		 * The order matters: profileEquals compares NAS entries position by position, so the same
		 * entries in another order count as different.
		 */
		private ArrayList<Nas> mNasList = new ArrayList<Nas>();
		private Boolean mDownloadFlg =  false;
		private Boolean mUploadFlg =  false;
		private Boolean mMakedirFlg =  false;
		private Boolean mRemakethumbnailFlg =  false;
		private Boolean mMakeURLFlg =  false;
		private Boolean mCopyFlg =  false;
		private Boolean mMoveFlg =  false;
		private Boolean mRenameFlg =  false;
		private Boolean mDeleteFlg =  false;
		private Boolean mExtensionFlg =  false;
		private ArrayList<String> mExtensionList = new ArrayList<String>();
		private Boolean mNasRegistFlg =  false;
		private Boolean mShowNameFlg =  false;
		private Boolean mProfilePolicyFlg = false;
		
		private Boolean mUseragentFlg = false;
		private Boolean mWhitelistFlg = false;
		private String mWhitelistURL = "";
		private String mWhitelistName = "";
		private Boolean mBlacklistFlg = false;
		private String mBlacklistURL = "";
		private String mBlacklistName = "";
		
		/**
		 * Separate from the Biz file: these fields let a Profile be saved or loaded on its own,
		 * without the ID lists.
		 */
		private Context mProfileContext;
		private File mProfilePref;
		/**
		 * コンストラクタ
		 * @category コンストラクタ
		 */
		public Profile(){
			mProfileContext = null;
			mProfilePref = null;
			
		}
		
		/**
		 * Requires setPreference on this Profile first; a null mProfilePref throws
		 * NullPointerException.
		 */
		public String getPath(){
			return mProfilePref.getPath();
		}
		
		public void setPreference(Context context, File fileName){
			mProfileContext = context;
			mProfilePref = fileName;
		}

		public void saveProfilePref(){
			// Without a context and file the save is skipped after logging, leaving any existing
			// file untouched.
			if((mProfileContext == null) || (mProfilePref == null)){
				Log.e(TAG, "PreferenceSetting not found");
				return;
			}
			// The field set matches the Profile half of Biz.savePref; the two ID lists are not
			// part of this format.
			ProfilePreferenceAccessor.ProfilePreference pref = new ProfilePreferenceAccessor.ProfilePreference();
			pref.mManagerPassword     = this.mManagerPassword;
			pref.mBizApplyPassword    = this.mBizApplyPassword;
			pref.mWebServerURL        = this.mWebServerURL;
			pref.mProfileName         = this.mProfileName;
			pref.mMakeDatetime        = this.mMakeDatetime;
			// The live lists are passed to the writer, as in Biz.savePref.
			pref.mNasList             = this.mNasList;
			pref.mDownloadFlg         = this.mDownloadFlg;
			pref.mUploadFlg           = this.mUploadFlg;
			pref.mMakedirFlg          = this.mMakedirFlg;
			pref.mRemakethumbnailFlg  = this.mRemakethumbnailFlg;
			pref.mMakeURLFlg          = this.mMakeURLFlg;
			pref.mCopyFlg             = this.mCopyFlg;
			pref.mMoveFlg             = this.mMoveFlg;
			pref.mRenameFlg           = this.mRenameFlg;
			pref.mDeleteFlg           = this.mDeleteFlg;
			pref.mExtensionFlg        = this.mExtensionFlg;
			pref.mExtensionList       = this.mExtensionList;
			pref.mNasRegistFlg        = this.mNasRegistFlg;
			pref.mShowNameFlg         = this.mShowNameFlg;
			pref.mProfilePolicyFlg    = this.mProfilePolicyFlg;
			
			pref.mUseragentFlg        = this.mUseragentFlg;
			pref.mWhitelistFlg        = this.mWhitelistFlg;
			pref.mWhitelistURL        = this.mWhitelistURL;
			pref.mWhitelistName       = this.mWhitelistName;
			pref.mBlacklistFlg        = this.mBlacklistFlg;
			pref.mBlacklistURL        = this.mBlacklistURL;
			pref.mBlacklistName       = this.mBlacklistName;
			
			// The path string is passed instead of the File, the same as in the Biz save path.
			ProfilePreferenceAccessor.outputPrefFile(mProfileContext, mProfilePref.getPath(), pref);
		}
		
		public void loadProfilePref(){
			
			// No file bound means no change: every field keeps its current value.
			if((mProfileContext == null) || (mProfilePref == null)){
				Log.e(TAG, "PreferenceSetting not found");
				return;
			}
			// Unlike Biz.loadPref, this loader keeps the stored NAS-registration and show-name
			// flags rather than forcing them to false.
			ProfilePreferenceAccessor.ProfilePreference pref = ProfilePreferenceAccessor.loadPrefFile(mProfileContext, mProfilePref);
			
			this.mManagerPassword     = pref.mManagerPassword;
			this.mBizApplyPassword    = pref.mBizApplyPassword;
			this.mWebServerURL        = pref.mWebServerURL;
			this.mProfileName         = pref.mProfileName;
			this.mMakeDatetime        = pref.mMakeDatetime;
			this.mNasList             = pref.mNasList;
			this.mDownloadFlg         = pref.mDownloadFlg;
			this.mUploadFlg           = pref.mUploadFlg;
			this.mMakedirFlg          = pref.mMakedirFlg;
			this.mRemakethumbnailFlg  = pref.mRemakethumbnailFlg;
			this.mMakeURLFlg          = pref.mMakeURLFlg;
			this.mCopyFlg             = pref.mCopyFlg;
			this.mMoveFlg             = pref.mMoveFlg;
			this.mRenameFlg           = pref.mRenameFlg;
			this.mDeleteFlg           = pref.mDeleteFlg;
			this.mExtensionFlg        = pref.mExtensionFlg;
			this.mExtensionList       = pref.mExtensionList;
			this.mNasRegistFlg        = pref.mNasRegistFlg;
			this.mShowNameFlg         = pref.mShowNameFlg;
			this.mProfilePolicyFlg    = pref.mProfilePolicyFlg;
			
			this.mUseragentFlg        = pref.mUseragentFlg;
			this.mWhitelistFlg        = pref.mWhitelistFlg;
			this.mWhitelistURL        = pref.mWhitelistURL;
			this.mWhitelistName       = pref.mWhitelistName;
			this.mBlacklistFlg        = pref.mBlacklistFlg;
			this.mBlacklistURL        = pref.mBlacklistURL;
			this.mBlacklistName       = pref.mBlacklistName;
		}

		/* (非 Javadoc)
		 * 管理者パスワードが設定されたプロファイルかチェックする
		 * @return boolean 管理者パスワードが設定されていればtrue
		 */
		public boolean checkProfile(){
			// A Profile counts as real only when a manager password is present; an empty string,
			// as in a freshly constructed Profile, gives false.
			if(this.mManagerPassword.length() <= 0){
				// プロファイルではない
				return false;
			}
			return true;
		}
		
		/* (非 Javadoc)
		 * 管理者パスワードチェック
		 */
		public boolean checkManagerPassword(String managerPassword){
			boolean ret = false;
			// String.equals returns false for a null argument, so a null input never matches. An
			// empty stored password does match an empty input.
			if(this.mManagerPassword.equals(managerPassword)) ret = true;

			return ret;
		}
		
		/* (非 Javadoc)
		 * 申請パスワードチェック
		 */
		public boolean checkApplyPassword(String applyPassword){
			boolean ret = false;
			// Same rule as the manager check: exact, case-sensitive match, and a null argument
			// returns false.
			if(this.mBizApplyPassword.equals(applyPassword)) ret = true;

			return ret;
		}

		/* (非 Javadoc)
		 * 管理者パスワード取得
		 */
		private String getManagerPassword(){
			// Private: outside code can only test the password through checkManagerPassword and
			// cannot read it; makeCopyProfile uses it.
			return mManagerPassword;
		}
		
		/* (非 Javadoc)
		 * 申請パスワード取得
		 */
		private String getBizApplyPassword(){
			return mBizApplyPassword;
		}

		/* (非 Javadoc)
		 * WebServerURL取得
		 */
		public String getWebServerURL(){
			return mWebServerURL;
		}
		
		/* (非 Javadoc)
		 * プロファイル名取得
		 */
		public String getProfileName(){
			return mProfileName;
		}
		
		/* (非 Javadoc)
		 * プロファイル更新日時取得
		 */
		public String getMakeDatetime(){
			return mMakeDatetime;
		}
		
		/* (非 Javadoc)
		 * NASリスト取得
		 */
		public ArrayList<Nas> getNasList(){
			// Returns a new list so callers can add or remove entries without touching the
			// profile's list, though the Nas objects in it are shared.
			ArrayList<Nas> nasList = new ArrayList<Nas>();
			for(int nasLoop = 0; this.mNasList.size() > nasLoop; nasLoop++){
				nasList.add(this.mNasList.get(nasLoop));
			}
			return nasList;
		}
		
		/* (非 Javadoc)
		 * ダウンロードフラグ取得
		 */
		public Boolean getDownloadFlg(){
			return mDownloadFlg;
		}
		
		/* (非 Javadoc)
		 * アップロードフラグ取得
		 */
		public Boolean getUploadFlg(){
			return mUploadFlg;
		}
		
		/* (非 Javadoc)
		 * ディレクトリ作成フラグ取得
		 */
		public Boolean getMakedirFlg(){
			return mMakedirFlg;
		}
		
		/* (非 Javadoc)
		 * サムネイル再作成フラグ取得
		 */
		public Boolean getRemakethumbnailFlg(){
			return mRemakethumbnailFlg;
		}
		
		/* (非 Javadoc)
		 * URL作成フラグ取得
		 */
		public Boolean getMakeURLFlg(){
			return mMakeURLFlg;
		}
		
		/* (非 Javadoc)
		 * コピーフラグ取得
		 */
		public Boolean getCopyFlg(){
			return mCopyFlg;
		}
		
		/* (非 Javadoc)
		 * 移動フラグ取得
		 */
		public Boolean getMoveFlg(){
			return mMoveFlg;
		}
		
		/* (非 Javadoc)
		 * リネームフラグ取得
		 */
		public Boolean getRenameFlg(){
			return mRenameFlg;
		}
		
		/* (非 Javadoc)
		 * 削除フラグ取得
		 */
		public Boolean getDeleteFlg(){
			return mDeleteFlg;
		}
		
		/* (非 Javadoc)
		 * 拡張子制限フラグ取得
		 */
		public Boolean getExtensionFlg(){
			return mExtensionFlg;
		}
		
		/* (非 Javadoc)
		 * 拡張子リスト取得
		 */
		public ArrayList<String> getExtensionList(){
			// Fresh list on each call, in the same order; the strings themselves are immutable, so
			// this copy is fully separate from the profile.
			ArrayList<String> stringList = new ArrayList<String>();
			for(int loop = 0; this.mExtensionList.size() > loop; loop++){
				stringList.add(this.mExtensionList.get(loop));
			}
			return stringList;
		}
		
		/* (非 Javadoc)
		 * NAS登録フラグ取得
		 */
		public Boolean getNasRegistFlg(){
			return mNasRegistFlg;
		}
		
		/* (非 Javadoc)
		 * ユーザー名表示フラグ取得
		 */
		public Boolean getShowNameFlg(){
			return mShowNameFlg;
		}
		
		/* (非 Javadoc)
		 * プロファイル上書き、切り替え制限フラグ取得
		 */
		public Boolean getProfilePolicyFlg(){
			return mProfilePolicyFlg;
		}
		
		/* (非 Javadoc)
		 * UserAgent制限フラグ取得
		 */
		public Boolean getUseragentFlg(){
			return mUseragentFlg;
		}
		
		/* (非 Javadoc)
		 * WhitelistID制限フラグ取得
		 */
		public Boolean getWhitelistFlg(){
			return mWhitelistFlg;
		}
		
		/* (非 Javadoc)
		 * WhitelistURL取得
		 */
		public String getWhitelistURL(){
			return mWhitelistURL;
		}
		
		/* (非 Javadoc)
		 * WhitelistID名取得
		 */
		public String getWhitelistName(){
			return mWhitelistName;
		}
		
		/* (非 Javadoc)
		 * Blacklistid制限フラグ取得
		 */
		public Boolean getBlacklistFlg(){
			return mBlacklistFlg;
		}
		
		/* (非 Javadoc)
		 * BlacklistURL取得
		 */
		public String getBlacklistURL(){
			return mBlacklistURL;
		}
		/* (非 Javadoc)
		 * Blacklist名取得
		 */
		public String getBlacklistName(){
			return mBlacklistName;
		}
		
		/**
		 * Builds a detached snapshot. Strings and flags are copied as values, the lists as new
		 * lists through the getters, and the preference binding is left null, so the copy has no
		 * file until setPreference is called on it.
		 */
		public Profile makeCopyProfile(){
			Profile profileCopy = new Profile();
			profileCopy.mManagerPassword = this.getManagerPassword();
			profileCopy.mBizApplyPassword = this.getBizApplyPassword();
			profileCopy.mWebServerURL = this.getWebServerURL();
			profileCopy.mProfileName = this.getProfileName();
			profileCopy.mMakeDatetime = this.getMakeDatetime();
			// getNasList supplies a new list, so adding or removing NAS entries on the copy does
			// not change the original's list.
			profileCopy.mNasList = this.getNasList();
			profileCopy.mDownloadFlg = this.getDownloadFlg();
			profileCopy.mUploadFlg = this.getUploadFlg();
			profileCopy.mMakedirFlg = this.getMakedirFlg();
			profileCopy.mRemakethumbnailFlg = this.getRemakethumbnailFlg();
			profileCopy.mMakeURLFlg = this.getMakeURLFlg();
			profileCopy.mCopyFlg = this.getCopyFlg();
			profileCopy.mMoveFlg = this.getMoveFlg();
			profileCopy.mRenameFlg = this.getRenameFlg();
			profileCopy.mDeleteFlg = this.getDeleteFlg();
			profileCopy.mExtensionFlg = this.getExtensionFlg();
			profileCopy.mExtensionList = this.getExtensionList();
			profileCopy.mNasRegistFlg = this.getNasRegistFlg();
			profileCopy.mShowNameFlg = this.getShowNameFlg();
			profileCopy.mProfilePolicyFlg = this.getProfilePolicyFlg();

			profileCopy.mUseragentFlg = this.getUseragentFlg();
			profileCopy.mWhitelistFlg = this.getWhitelistFlg();
			profileCopy.mWhitelistURL = this.getWhitelistURL();
			profileCopy.mWhitelistName = this.getWhitelistName();
			profileCopy.mBlacklistFlg = this.getBlacklistFlg();
			profileCopy.mBlacklistURL = this.getBlacklistURL();
			profileCopy.mBlacklistName = this.getBlacklistName();
			
			return profileCopy;
		}
		
		/**
		 * Checks every field without stopping at the first mismatch, so the log lists every
		 * differing field in one pass; the result is false if any check failed.
		 */
		public boolean profileEquals(Profile profile){
			boolean bRet = true;
			
			// String fields are compared with equals, which needs this side to be non-null; the
			// defaults and the copy path keep them non-empty references.
			if( this.mManagerPassword.equals(profile.mManagerPassword) == false){
				bRet = false;
				Log.i(TAG, "not equals : mManagerPassword");
			}
			if( this.mBizApplyPassword.equals(profile.mBizApplyPassword) == false){
				bRet = false;
				Log.i(TAG, "not equals : mBizApplyPassword");
			}
			if( this.mWebServerURL.equals(profile.mWebServerURL) == false){
				bRet = false;
				Log.i(TAG, "not equals : mWebServerURL");
			}
			if( this.mProfileName.equals(profile.mProfileName) == false){
				bRet = false;
				Log.i(TAG, "not equals : mProfileName");
			}
			if( this.mMakeDatetime.equals(profile.mMakeDatetime) == false){
				bRet = false;
				Log.i(TAG, "not equals : mMakeDatetime");
			}
			// A size mismatch skips the element loop, so differing lengths are logged once rather
			// than per entry.
			if( this.mNasList.size() != profile.mNasList.size()){
				bRet = false;
				Log.i(TAG, "not equals : mNasList.size()");
			}else{
				// Entries are matched by index through nasEquals; a list holding the same NAS
				// entries in a different order fails here.
				for(int nasLoop = 0; this.mNasList.size() > nasLoop; nasLoop++){
					if( this.mNasList.get(nasLoop).nasEquals(profile.mNasList.get(nasLoop)) == false){
						bRet = false;
						Log.i(TAG, "not equals : mNasList");
					}
				}
			}
			// Flags are Boolean objects compared with !=, which compares references; autoboxed
			// true and false are the cached Boolean.TRUE and Boolean.FALSE.
			if( this.mDownloadFlg != profile.mDownloadFlg){
				bRet = false;
				Log.i(TAG, "not equals : mDownloadFlg");
			}
			if( this.mUploadFlg != profile.mUploadFlg){
				bRet = false;
				Log.i(TAG, "not equals : mUploadFlg");
			}
			if( this.mMakedirFlg != profile.mMakedirFlg){
				bRet = false;
				Log.i(TAG, "not equals : mMakedirFlg");
			}
			if( this.mRemakethumbnailFlg != profile.mRemakethumbnailFlg){
				bRet = false;
				Log.i(TAG, "not equals : mRemakethumbnailFlg");
			}
			if( this.mMakeURLFlg != profile.mMakeURLFlg){
				bRet = false;
				Log.i(TAG, "not equals : mMakeURLFlg");
			}
			if( this.mCopyFlg != profile.mCopyFlg){
				bRet = false;
				Log.i(TAG, "not equals : mCopyFlg");
			}
			if( this.mMoveFlg != profile.mMoveFlg){
				bRet = false;
				Log.i(TAG, "not equals : mMoveFlg");
			}
			if( this.mRenameFlg != profile.mRenameFlg){
				bRet = false;
				Log.i(TAG, "not equals : mRenameFlg");
			}
			if( this.mDeleteFlg != profile.mDeleteFlg){
				bRet = false;
				Log.i(TAG, "not equals : mDeleteFlg");
			}
			if( this.mExtensionFlg != profile.mExtensionFlg){
				bRet = false;
				Log.i(TAG, "not equals : mExtensionFlg");
			}
			// Same size-then-index rule as the NAS list, so extension order counts as a
			// difference.
			if( this.mExtensionList.size() != profile.mExtensionList.size()){
				bRet = false;
				Log.i(TAG, "not equals : mExtensionList.size()");
			}else{
				for(int extensionLoop = 0; this.mExtensionList.size() > extensionLoop; extensionLoop++){
					if( this.mExtensionList.get(extensionLoop).equals(profile.mExtensionList.get(extensionLoop)) == false){
						bRet = false;
						Log.i(TAG, "not equals : mExtensionList");
					}
				}
			}
			if( this.mNasRegistFlg != profile.mNasRegistFlg){
				bRet = false;
				Log.i(TAG, "not equals : mNasRegistFlg");
			}
			if( this.mShowNameFlg != profile.mShowNameFlg){
				bRet = false;
				Log.i(TAG, "not equals : mShowNameFlg");
			}
			if( this.mProfilePolicyFlg != profile.mProfilePolicyFlg){
				bRet = false;
				Log.i(TAG, "not equals : mProfilePolicyFlg");
			}
			if( this.mUseragentFlg != profile.mUseragentFlg){
				bRet = false;
				Log.i(TAG, "not equals : mUseragentFlg");
			}
			if( this.mWhitelistFlg != profile.mWhitelistFlg){
				bRet = false;
				Log.i(TAG, "not equals : mWhitelistFlg");
			}
			if( this.mWhitelistURL.equals(profile.mWhitelistURL) == false){
				bRet = false;
				Log.i(TAG, "not equals : mWhitelistURL");
			}
			if( this.mWhitelistName.equals(profile.mWhitelistName) == false){
				bRet = false;
				Log.i(TAG, "not equals : mWhitelistName");
			}
			if( this.mBlacklistFlg != profile.mBlacklistFlg){
				bRet = false;
				Log.i(TAG, "not equals : mBlacklistFlg");
			}
			if( this.mBlacklistURL.equals(profile.mBlacklistURL) == false){
				bRet = false;
				Log.i(TAG, "not equals : mBlacklistURL");
			}
			if( this.mBlacklistName.equals(profile.mBlacklistName) == false){
				bRet = false;
				Log.i(TAG, "not equals : mBlacklistName");
			}
			
			// The binding fields mProfileContext and mProfilePref are not part of equality, so a
			// copy with no file equals its source when the data matches.
			return bRet;
		}
		
		/**
		 * Passwords are left out of the log. The useragent, whitelist and blacklist settings are
		 * not logged here either.
		 */
		public	void profileLog(){
			Log.i(TAG, "webserver_url : " + this.mWebServerURL);
			Log.i(TAG, "profile_name : " + this.mProfileName);
			Log.i(TAG, "make_datetime : " + this.mMakeDatetime);
			for(int loop = 0; this.mNasList.size() > loop; loop++){
				// A NAS entry with an empty name is logged as "null" instead of its details, so an
				// unnamed entry shows up as a single line.
				if(this.mNasList.get(loop).getName().length() > 0){
					Log.i(TAG, "biznas_list.Name : " + this.mNasList.get(loop).getName());
					Log.i(TAG, "biznas_list.NasName : " + this.mNasList.get(loop).getNasName());
					Log.i(TAG, "biznas_list.DnsName : " + this.mNasList.get(loop).getDnsName());
					Log.i(TAG, "biznas_list.User : " + this.mNasList.get(loop).getUser());
					Log.i(TAG, "biznas_list.Icon : " + this.mNasList.get(loop).getIcon());
					Log.i(TAG, "biznas_list.AutoLogin : " + this.mNasList.get(loop).getAutoLogin());
					Log.i(TAG, "biznas_list.Version : " + this.mNasList.get(loop).getVersion());
					Log.i(TAG, "biznas_list.Url : " + this.mNasList.get(loop).getNasUrl());
					Log.i(TAG, "biznas_list.Path : " + this.mNasList.get(loop).getPath());
				}else{
					Log.i(TAG, "biznas_list : null");
				}

			}
			Log.i(TAG, "download_flg : " + this.mDownloadFlg.toString());
			Log.i(TAG, "upload_flg : " + this.mUploadFlg.toString());
			Log.i(TAG, "makedir_flg : " + this.mMakedirFlg.toString());
			Log.i(TAG, "remakethumbnail_flg : " + this.mRemakethumbnailFlg);
			Log.i(TAG, "makeURL_flg : " + this.mMakeURLFlg);
			Log.i(TAG, "copy_flg : " + this.mCopyFlg);
			Log.i(TAG, "move_flg : " + this.mMoveFlg);
			Log.i(TAG, "rename_flg : " + this.mRenameFlg);
			Log.i(TAG, "delete_flg : " + this.mDeleteFlg);
			Log.i(TAG, "extension_flg : " + this.mExtensionFlg.toString());
			// Empty extension strings are logged as "null", the same convention as for unnamed NAS
			// entries.
			for(int loop = 0; this.mExtensionList.size() > loop; loop++){
				if(this.mExtensionList.get(loop).length() > 0){
					Log.i(TAG, "extension_list : " + this.mExtensionList.get(loop));
				}else{
					Log.i(TAG, "extension_list : null");
				}
			}
			Log.i(TAG, "nasregist_flg : " + this.mNasRegistFlg);
			Log.i(TAG, "showname_flg : " + this.mShowNameFlg);
			Log.i(TAG, "profilepolicy_flg : " + this.mProfilePolicyFlg);
		}
		
	}

	/**
	 * Wraps one ordered list of ID strings. The same class serves as both whitelist and blacklist;
	 * which role it plays depends only on which Biz field holds it.
	 */
	public class Terminallist{
		
		
		/**
		 * Starts empty and is replaced wholesale by loadProfilePref or makeCopyTerminallist, never
		 * altered in place by this class.
		 */
		private ArrayList<String> mIDlistList;
		
		private Context mTerminalContext;
		private File mTerminalPref;
		public Terminallist(){
			mIDlistList = new ArrayList<String>();
			mTerminalContext = null;
			mTerminalPref = null;
			
		}

		/**
		 * Requires setPreference on this list first; otherwise mTerminalPref is null and this
		 * throws NullPointerException.
		 */
		public String getPath(){
			return mTerminalPref.getPath();
		}
		
		public void setPreference(Context context, File fileName){
			mTerminalContext = context;
			mTerminalPref = fileName;
		}
		
		public void saveProfilePref(){
			// No context or file means the save is skipped after logging.
			if((mTerminalContext == null) || (mTerminalPref == null)){
				Log.e(TAG, "PreferenceSetting not found");
				return;
			}
			CSVPreferenceAccessor.CSVPreference pref = new CSVPreferenceAccessor.CSVPreference();

			// The live list is handed over as the CSV content; the order of the entries is the
			// order in which they are written.
			pref.mCSVlist = this.mIDlistList;
			
			CSVPreferenceAccessor.outputPrefFile(mTerminalContext, mTerminalPref.getPath(), pref);
		}
		
		public void loadProfilePref(){
			
			// With nothing bound, the current list is kept unchanged.
			if((mTerminalContext == null) || (mTerminalPref == null)){
				Log.e(TAG, "PreferenceSetting not found");
				return;
			}
			CSVPreferenceAccessor.CSVPreference pref = CSVPreferenceAccessor.loadPrefFile(mTerminalContext, mTerminalPref);

			// Replaces the list reference with the one the CSV loader built, so earlier references
			// obtained from this object no longer reflect it.
			this.mIDlistList       = pref.mCSVlist;
		}
		
		/**
		 * Returns a copy so callers cannot change the stored IDs through the result.
		 */
		public ArrayList<String> getIDlistList(){
			ArrayList<String> IdList = new ArrayList<String>();
			for(int loop = 0; this.mIDlistList.size() > loop; loop++){
				IdList.add(this.mIDlistList.get(loop));
			}
			return IdList;
		}
		
		/**
		 * The copy gets a new list of the same strings but no context or file binding.
		 */
		public Terminallist makeCopyTerminallist(){
			Terminallist terminallistCopy = new Terminallist();
			
			terminallistCopy.mIDlistList = this.getIDlistList();
			
			return terminallistCopy;
		}
		
		/**
		 * Equal only when both lists have the same length and the same string at every index, so
		 * [a, b] and [b, a] differ.
		 */
		public boolean terminallistEquals(Terminallist terminallist){
			boolean bRet = true;
			
			if( this.mIDlistList.size() != terminallist.mIDlistList.size()){
				bRet = false;
				Log.i(TAG, "not equals : mIDlistList.size()");
			}else{
				// The whole list is scanned even after a mismatch, logging each differing
				// position.
				for(int whitelistIDLoop = 0; this.mIDlistList.size() > whitelistIDLoop; whitelistIDLoop++){
					if( this.mIDlistList.get(whitelistIDLoop).equals(terminallist.mIDlistList.get(whitelistIDLoop)) == false){
						bRet = false;
						Log.i(TAG, "not equals : mIDlistList");
					}
				}
			}
			
			// The file binding is ignored, so two lists with identical IDs but different target
			// files compare equal.
			return bRet;
		}
		
	}
}
