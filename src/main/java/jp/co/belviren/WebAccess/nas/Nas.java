/*
 * Holds one saved NAS entry: display name, NAS name or DNS host, credentials, icon, auto-login
 * flag and shared-folder paths, backed by a preference XML file. setPreference binds a context and
 * file once; after that, loadPref and savePref move fields to and from NasPreferenceAccessor.
 * getRedirectURL and getSharedURL ask the server through NasProtocol for the current address and
 * store it in mNasUrl. getSharedURL then opens the share with NasProtocolAxs.
 */
package jp.co.belviren.WebAccess.nas;

import android.content.Context;
import android.util.Log;

import java.io.File;

import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolAxs;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

import org.apache.http.HttpStatus;

public class Nas {

	private static final String TAG = "Nas";

	private Context mContext;
	private File mPref;
	private String mXMLPath;

	private String mName;
	private String mNasName;
	private String mUser;
	private String mPass;
	private int		mIcon;
	private String mDnsName;
	private Boolean mAutoLogin;
	private Double  mVersion;
	private String mNasUrl;
	private String mNasSharePath;
	private String mNasShareFullPath;
	/**
	 * Keeps the loaded full path for display. getSharedURL later replaces mNasShareFullPath with
	 * the redirect target but leaves this copy alone.
	 */
	private String mNasShareFullPathForDisplay;
	private String mShareDirName;
	//直近の登録日
	private String mRegisteredDate;

	public Nas() {
		mName = "";
		mNasName = "";
		mUser = "";
		mPass = "";
		// The no-argument form starts with icon -1, while the named form uses 0.
		mIcon = -1;
		mDnsName = "";
		mAutoLogin = false;
		mVersion = null;
		mNasUrl = "";

		mContext = null;
		mPref = null;
		mXMLPath = "";

		mNasSharePath = "";
		mNasShareFullPath = "";
		mNasShareFullPathForDisplay = "";
		mShareDirName = "";
		mRegisteredDate = ""; 
	}

	public Nas(String nasName, String dictUrl) {
		mName = nasName;
		mNasName = nasName;
		mUser = "";
		mPass = "";
		mIcon = 0;
		mDnsName = dictUrl;
		mAutoLogin = false;
		mVersion = null;
		mNasUrl = "";
		mXMLPath = "";

		mNasSharePath = "";
		mNasShareFullPath = "";
		mNasShareFullPathForDisplay = "";
		mShareDirName = "";
		mRegisteredDate = ""; 
	}

	public String getPath() {
		if(mPref != null) {
			return mPref.getPath();
		}
		
		return null;
	}

	public boolean setPreference(Context c, File file) {
		boolean ret = true;
		// Binding happens once: any later call returns false and keeps the first context and file.
		if(mContext == null && mPref == null) {
			mContext = c;
			mPref = file;
		}
		else {
			Log.e(TAG, "PreferenceSetting Already set");
			ret = false;
		}

		return ret;
	}

	public void setPath(File file) {
		mPref = file;
	}

	public void setXMLPath(String pass) {
		mXMLPath = pass;
	}

	public String getXMLPath() {
		return mXMLPath;
	}

	public void loadPref() {
		// Needs setPreference first; otherwise only an error is logged and the fields are
		// unchanged.
		if(mContext != null && mPref != null) {
			loadPref(mContext, mPref);
		}
		else {
			Log.e(TAG, "PreferenceSetting not found");
		}
	}

	public void savePref() {
		if(mContext != null && mPref != null) {
			NasPreferenceAccessor.NasPreference pref = new NasPreferenceAccessor.NasPreference();
			pref.mName = mName;
			pref.mNasname = mNasName;
			pref.mDnsName = mDnsName;
			pref.mIcon = mIcon;
			pref.mUser = mUser;
			pref.mPass = mPass;

			// The DNS check flag is saved only for a non-empty host that differs from the default
			// host string resource. loadPref uses this flag to decide which name to restore.
			if(mDnsName.length() > 0 && !mDnsName.equals(mContext.getString(R.string.buffalonas_url))) {
				pref.mDnsCheck = true;
			}
			else {
				pref.mDnsCheck = false;
			}

			// The login and password flags record whether each value is non-empty. loadPref
			// restores user and password only when the matching flags are set.
			if(mUser.length() > 0) {
				pref.mLoginFlg = true;
			}
			else {
				pref.mLoginFlg = false;
			}

			if(mPass.length() > 0) {
				pref.mPassFlg = true;
			}
			else {
				pref.mPassFlg = false;
			}

			pref.mAutoFlg = mAutoLogin;


			NasPreferenceAccessor.outputPrefFile(mContext, mPref.getPath(), pref);
		}
		else {
			Log.e(TAG, "PreferenceSetting not found");
		}
	}

	/**
	 * Loads without binding a context, so savePref and the no-argument loadPref only log an error
	 * on entries loaded this way. mPref is replaced by the file the accessor reports.
	 */
	public void loadPref(Context c, File file) {
		NasPreferenceAccessor.NasPreference pref = NasPreferenceAccessor.loadPrefFileNas(c, file);

		mPref = pref.mFile;
		mName = pref.mName;
		mIcon = pref.mIcon;
		mAutoLogin = pref.mAutoFlg;
		// With a custom DNS host the NAS name is cleared. Otherwise the NAS name is kept and the
		// host is reset to the default constant from WebAccess.
		if(pref.mDnsCheck == true) {
			mNasName = "";
			mDnsName = pref.mDnsName;
		}
		else {
			mNasName = pref.mNasname;
			mDnsName = WebAccess.BUFFALO_NAS_URL;
		}

		mXMLPath = file.getPath();
		mNasShareFullPath = pref.mNasShareFullPath;
		mNasShareFullPathForDisplay = mNasShareFullPath;
		// The share path is the decoded tail from "/axs/" onward, so ".../axs/photos" gives
		// "/axs/photos". Without that marker the previous share path is kept.
		int find = mNasShareFullPath.indexOf("/axs/");
		if(find != -1) {
			mNasSharePath = FileUtil.decodePath(mNasShareFullPath.substring(find),"UTF-8");
		}

		if(pref.mLoginFlg == true) {
			mUser = pref.mUser;
		}
		else {
			mUser = "";
		}

		if(pref.mLoginFlg == true && pref.mPassFlg == true) {
			mPass = pref.mPass;
		}
		else {
			mPass = "";
		}

		// Auto-login survives only when both credentials are non-empty and the saved auto, login
		// and password flags are all set.
		mAutoLogin = !mUser.equals("") && !mPass.equals("") && mAutoLogin == true
				&& pref.mLoginFlg == true && pref.mPassFlg == true;
		
		mRegisteredDate = pref.mRegisteredDate;
		
	}

	public void delete() {
		if(mPref != null) {
			Log.e(TAG, "[delete] mPref=" + mPref + " result:" + Boolean.toString(mPref.delete()));
		}
		else {
			Log.e(TAG, "[delete] mPref=" + mPref);
		}
	}

	//イニシャライズ済み
	public String getName() {
		return mName;
	}
	//イニシャライズ済み
	public void setName(String name) {
		mName = name;
	}
	//イニシャライズ済み
	public String getNasName() {
		return mNasName;
	}
	//イニシャライズ済み
	public void setNasName(String nasName) {
		mNasName = nasName;
	}
	//イニシャライズ済み
	public String getUser() {
		return mUser;
	}
	//イニシャライズ済み
	public void setUser(String user) {
		mUser = user;
	}
	//イニシャライズ済み
	public String getPassword() {
		return mPass;
	}
	//イニシャライズ済み
	public void setPassword(String pass) {
		mPass = pass;
	}
	//イニシャライズ済み
	public int getIcon() {
		return mIcon;
	}
	//イニシャライズ済み
	public void setIcon(int icon) {
		mIcon = icon;
	}
	//イニシャライズ済み
	public Boolean getAutoLogin() {
		return mAutoLogin;
	}
	//イニシャライズ済み
	public void setAutoLogin(Boolean autoLogin) {
		mAutoLogin = autoLogin;
	}
	//イニシャライズ済み
	public String getShareDirName() {
		return mShareDirName;
	}
	//イニシャライズ済み
	public void setShareDirName(String dirname) {
		mShareDirName = dirname;
	}
	
	//イニシャライズ済み
	public String getRegisteredDate() {
		return mRegisteredDate;
	}
	
	public int getRedirectURL() {
	    NasProtocol proc = NasProtocol.getInstance();

	    //Protocol 送信
	    NasProtocol.Response res = proc.getRedirectURL("http://" + mDnsName + "/" + FileUtil.encodePath(mNasName));
	    if(res.mCode == HttpStatus.SC_OK) {
	    	String url = res.mMessage;
	    	if(url.charAt(url.length() - 1) == '/') {
	    		url = new String(url.substring(0, url.length() - 1));
	    	}
	    	mNasUrl = url;
	    }

	    return res.mCode;
	}

	/**
	 * Sends the same redirect request as getRedirectURL but returns the message without checking
	 * the code or storing it.
	 */
	public String getURL() {
	    NasProtocol proc = NasProtocol.getInstance();

	    //Protocol 送信
	    NasProtocol.Response res = proc.getRedirectURL("http://" + mDnsName + "/" + FileUtil.encodePath(mNasName));

	    return res.mMessage; 
	}

	public int getSharedURL() {
		/*
		 * Nas#mNasShareFullPath に取得済みshareNASの URLが入っているはずなのでそのURLを
		GET して paramをセットする
	   */

		Log.d(TAG, "getSharedURL");
		int code;

		NasProtocol proc = NasProtocol.getInstance();
		//Protocol 送信
	    NasProtocol.Response res = proc.getRedirectURL(mNasShareFullPath); 
		if(res.mCode == HttpStatus.SC_OK) {

			mNasShareFullPath = res.mMessage;
			String mFullPath = mNasShareFullPath;
			int find = mFullPath.indexOf("://") + 3;
			int find2 = mFullPath.indexOf("/", find);
			mNasUrl = mFullPath.substring(0, find2);
			// Dropping four characters removes the leading "/axs", so "/axs/photos" becomes
			// "/photos" for NasProtocolAxs.
			String nasPreSharePath = mNasSharePath.substring(4);

			NasProtocolAxs axs = NasProtocolAxs.getInstance();
			axs.setPath(nasPreSharePath);

			// The method returns the share request's code when the redirect succeeded, otherwise
			// the redirect's own code.
			res = axs.Execute();
			code = res.mCode;
		} else {
			code = res.mCode;
		}
		return code;
	}
	//イニシャライズ済み
	public String getNasUrl() {
		return mNasUrl;
	}
	//イニシャライズ済み
	public void setAutoLogin(boolean autoLogin) {
		mAutoLogin = autoLogin;
	}
	//イニシャライズ済み
	public void setNasUrl(String nasURL) {
		mNasUrl = nasURL;
	}
	//イニシャライズ済み
	public void setVersion(Double version) {
		mVersion = version;
	}
	//イニシャライズ済み
	public Double getVersion() {
		return mVersion;
	}
	//イニシャライズ済み
	public void setNasSharePath(String nasShareName) {
		mNasSharePath = nasShareName;
	}
	//イニシャライズ済み
	public String getNasSharePath() {
		return mNasSharePath;
	}
	//イニシャライズ済み
	public String getNasShareFullPath() {
		return mNasShareFullPathForDisplay;
	}

	public String getDnsName() {
		return mDnsName;
	}

	public void setDnsName(String dnsName) {
		this.mDnsName = dnsName;
	}

	/**
	 * Compares names, credentials, URL, icon, auto-login and version one field at a time and logs
	 * each mismatch; the DNS host and share paths are not compared. A null version matches only
	 * another null.
	 */
	public boolean nasEquals(Nas nas) {
		boolean bRet = true;
		if (!mName.equals(nas.mName)) {
			bRet = false;
			Log.i(TAG, "not equals : mName");
		}
		if (!mNasName.equals(nas.mNasName)) {
			bRet = false;
			Log.i(TAG, "not equals : mNasName");
		}
		if (!mUser.equals(nas.mUser)) {
			bRet = false;
			Log.i(TAG, "not equals : mUser");
		}
		if (!mPass.equals(nas.mPass)) {
			bRet = false;
			Log.i(TAG, "not equals : mPass");
		}
		if (!mNasUrl.equals(nas.mNasUrl)) {
			bRet = false;
			Log.i(TAG, "not equals : mPass");
		}

		if (mIcon != nas.mIcon) {
			bRet = false;
			Log.i(TAG, "not equals : mIcon");
		}
		if (mAutoLogin != nas.mAutoLogin) {
			bRet = false;
			Log.i(TAG, "not equals : mAutoLogin");
		}
		
		if (mVersion == null ? nas.mVersion != null : !mVersion.equals(nas.mVersion)) {
			bRet = false;
			Log.i(TAG, "not equals : mVersion");
		}
		
		return bRet;
	}
}
