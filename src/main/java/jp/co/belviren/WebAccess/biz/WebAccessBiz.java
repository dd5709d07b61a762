/*
 * Runs startup and teardown for an administrator-supplied business profile inside an Android
 * activity. It loads the stored profile list, downloads a newer profile and terminal ID lists from
 * the configured web server, decides whether this device may run, and writes the profile's NAS
 * entries as numbered preference files. createProcessing must run first: it fills mSettingBizList,
 * which every later check reads, and it rereads that list after each successful download so the
 * checks see what the porter installed. Server URLs, policy flags and terminal lists come only
 * from the first list entry. Failures show non-cancelable dialogs; a failed terminal or condition
 * check sets the static isShutDown flag and finishes the activity once its dialog is dismissed.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccessBiz.R;

public class WebAccessBiz{
	private static String TAG = "WebAccessBiz";
	
	//終了フラグ
	public static boolean isShutDown = false;
	//インテントで指定された設定ファイルのパス 
	public static String intentBizprofilePath = ""; 
	
	//リスト関係
	private ArrayList<Biz> mSettingBizList;		//管理者から提供された設定ファイルから作成されたリスト
	
	/**
	 * Filled only by setNasListProfile, so it stays null when the startup checks fail, and
	 * destroyProcessing then deletes nothing.
	 */
	private ArrayList<Nas> mNasList;			//適用するNASのリスト

	//コンテキスト
	private Activity mActivity;
	
	//結果
	private boolean mProfileResult;             //プロファイル結果
	private boolean mSDcardResult;				//SDカード設定ファイル結果
	/**
	 * Set by createProcessing before checkCondition runs, and read again by shutDownOperation
	 * through checkCondition.
	 */
	private boolean mTerminallistResult;		//端末リスト結果
	
	public WebAccessBiz(Activity act){
		mActivity = act;
	}

	/**
	 * アプリケーションの多数の初期化処理
	 */
	public void createProcessing(){
		// The ID must exist before any download, because the user agent and checkTerminallist both
		// load it.
		initBizID();
		
		// The porter is initialised before checkBizPolicy and getWebServerTerminallist, which
		// download through it.
		BizFilePorter.getInstance().init(mActivity);
		//プロファイルを読み込む
		readBizProfile();
		//ポリシーを適用しているかチェックする
		checkBizPolicy();
		//端末リストを設定する
		mTerminallistResult = getWebServerTerminallist("");
		//端末リスト設定をされていたら、再度プロファイルを読み込む
		if(mTerminallistResult){
			// The list is reread because a successful terminal-list download replaced the stored
			// profile file through the porter.
			readBizProfile();
		}
		Log.d(TAG,"mTerminallistResult = " + Boolean.toString(mTerminallistResult));
		// Runs after every reread, so the menu controller gets the final list rather than the one
		// read at start.
		setBizProfile();
		
		//NAS一覧をリセットする
	    resetNasListPreference();
	    //条件チェック
	    boolean IDcheck = checkTerminallist();
	    // Both checks are computed before branching, so checkCondition is evaluated even when the
	    // ID check already failed.
	    boolean condition = checkCondition();
	    //ターミナルリストのチェック
	    if(IDcheck && condition){
	    	//NAS一覧を設定する
	    	setNasListProfile();
	    }else{
	    	//アプリケーションを終了する
	    	isShutDown = true;
		    //アプリケーションを終了する
	    	shutDownOperation();
	    }
	}
	
	/**
	 * アプリケーションの処理を終了する
	 */
	public void destroyProcessing(){
		//NASリストをすべて削除する
		deleteNasListProfile();
		BizFilePorter.getInstance().allDeletePorterBiz();
	}

	/**
	 * 端末IDを生成する
	 */
	public void initBizID(){
		//IDを生成する
		boolean check = BizID.getInstance().checkID(mActivity);
		// makeID is called only when checkID reports no usable ID, so an existing ID is kept
		// across launches.
		if(!check){
			BizID.getInstance().makeID(mActivity);
		}
	}

	
	/**
	 * 設定したBizのリストが変化していないのかチェックする
	 * @param bizList
	 * @return
	 */
	public boolean checkSettingBizList(ArrayList<Biz> bizList){
		// Returns false on any size difference, but the loop still compares the common prefix
		// pairwise with bizEquals; for example, sizes 3 and 2 give false even if the first two
		// entries match.
		boolean bRet = true;
		if(mSettingBizList.size() != bizList.size()){
			bRet = false;
			Log.i(TAG,"not equals : mBizList.size");
		}
		for(int bizLoop = 0; mSettingBizList.size() > bizLoop && bizList.size() > bizLoop; bizLoop++){
			if(!mSettingBizList.get(bizLoop).bizEquals(bizList.get(bizLoop))){
				bRet = false;
				Log.i(TAG,"not equals : mBizList");
			}
		}
		return bRet;
	}
	
	/**
	 * WebServerからプロファイルを取得して設定する
	 */
	private boolean getWebServerProfile(String pass){
		boolean bRet = false;
		ArrayList<String> loadMessage = new ArrayList<String>();
		
		//WebServerのurlを取得してBizファイルをダウンロードする
		int useBizNo = 0;
		// Only the first list entry supplies the server URL; an empty list skips the download and
		// returns false.
		if(mSettingBizList.size() > useBizNo){
			String URL = mSettingBizList.get(useBizNo).getProfile().getWebServerURL();
			String userAgent = "";
			if(mSettingBizList.get(useBizNo).getProfile().getUseragentFlg()){
				// The terminal ID is sent in the user agent only when the profile's flag asks for
				// it; otherwise an empty user agent is passed.
				userAgent = "WebAccessBiz ID = " + BizID.getInstance().loadID(mActivity);
			}
			try{
				Log.d(TAG,"getWebServerProfile : " + URL);
				// The stored apply password from checkBizPolicy is passed with the "Decryption"
				// argument, unlike the terminal-list downloads, which pass null.
				bRet = BizFilePorter.getInstance().httpDownloadFile(URL , userAgent, "Decryption" , pass);
				if(bRet){
					//ダウンロードしたBizファイルの情報を取得する
					Biz getBiz = BizFilePorter.getInstance().loadPorterBiz(BizUtil.parseFileNameFromURL(URL));
					//プロファイルをチェックする
					if(getBiz.getProfile().checkProfile()){
						//日時を比較する
						if(mSettingBizList.get(useBizNo).comparisonMakeDatetime(getBiz)){
							// (端末に設定されているBizlistより、新しいプロファイルの場合
							Log.d(TAG,"getWebServerProfile load new preference");
							// A newer profile counts as success only if the porter manages to
							// install it as the preference file.
							if(BizFilePorter.getInstance().setPorterPreferenceFIle() != null){
								bRet = true;
							}else{
								bRet = false;
							}
						}else{
							// (新しいプロファイルではない場合
							Log.d(TAG,"getWebServerProfile load old preference");
							// A profile that is not newer still returns true, so checkBizPolicy
							// rereads the list and does not apply the policy restriction.
							bRet = true;
						}
					}else{
						//プロファイルに問題がある場合
						bRet = false;
						readFaildWebServerProfileOperation(mActivity.getString(R.string.biz_webserver_profile_faild_apply));
					}
				}else{
					//Bizファイルがダウンロードできなかったとき
					if(URL.length() != 0){
						readFaildWebServerProfileOperation(mActivity.getString(R.string.biz_webserver_profile_faild_download));
					}
				}
			}catch (IOException e) {
				//Bizファイルの取得または読み込みに失敗した
				readFaildWebServerProfileOperation(mActivity.getString(R.string.biz_webserver_profile_faild_apply));
			}
		}
		
		// Temporary porter files are cleared after both success and failure, so the next download
		// starts empty.
		BizFilePorter.getInstance().allDeletePorterBiz();

		return bRet;
	}
	
	/**
	 * WebServerから端末リスト（ホワイトリスト・ブラックリスト）を取得して設定する
	 * @param pass
	 * @return
	 */
	private boolean getWebServerTerminallist(String pass){
		boolean bRet= false;
		ArrayList<String> loadMessage = new ArrayList<String>();
		
		//WebServerのurlを取得して端末リストをダウンロードする
		int useBizNo = 0;
		if(mSettingBizList.size() > useBizNo){
			// The current first entry is staged in the porter before the lists are downloaded.
			BizFilePorter.getInstance().savePorterBiz(mSettingBizList.get(useBizNo));
			boolean whitelistFlg = mSettingBizList.get(useBizNo).getProfile().getWhitelistFlg();
			boolean blacklistFlg = mSettingBizList.get(useBizNo).getProfile().getBlacklistFlg();
			try{
				//端末リストの読み込み
				if(whitelistFlg){
					//ホワイトリストのダウンロード
					String whitelistURL = mSettingBizList.get(useBizNo).getProfile().getWhitelistURL();
					// A failed download shows a dialog only when the profile policy flag is off;
					// with the flag on, checkCondition fails instead and shutDownOperation reports
					// it.
					boolean whitelistResult = BizFilePorter.getInstance().httpDownloadFile(whitelistURL , "", null,pass);
					if(whitelistResult){
						//リスト選択許可
					    bRet = true;
					}else{
						if(!mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg()){
							//リストがダウンロードできなかったとき
							readFaildWebServerUserlistOperation();
						}
					}
				}
				// Either list succeeding sets the result; for example, a working whitelist with a
				// failing blacklist still returns true.
				if(blacklistFlg){
					//ブラックリストのダウンロード
					String blacklistURL = mSettingBizList.get(useBizNo).getProfile().getBlacklistURL();
					boolean blacklistResult = BizFilePorter.getInstance().httpDownloadFile(blacklistURL, "", null, pass);
					if(blacklistResult){
						//リスト選択許可
					    bRet = true;
					}else{
						if(!mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg()){
							//リストがダウンロードできなかったとき
							readFaildWebServerUserlistOperation();
						}
					}
				}
				//クライアント側で持っているプロファイルリストの差し替え
				if(bRet){
					// The result finally depends on the porter installing the updated preference
					// file.
					if(BizFilePorter.getInstance().setPorterPreferenceFIle() != null){
							bRet = true;
					}else{
						bRet = false;
					}
				}
			}catch (IOException e) {
				//リストに問題あり
				if(!mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg()){
					readFaildWebServerUserlistOperation();
				}
			}
		}
		BizFilePorter.getInstance().allDeletePorterBiz();

		return bRet;

	}
	
	/**
	 * Bizリストファイルから Biz情報を初期化しArrayListに格納する
	 */
	private void readBizProfile(){
		//Bizリストファイルを読み込む
		BizListFile.getInstance().init(mActivity);
		mSettingBizList = BizListFile.getInstance().getBizList();
	}
	
	/**
	 * 登録されているNAS情報を整理する
	 */
	private void resetNasListPreference(){
	    // getPrefDir is joined directly to each file name, the same way settingNas builds NAS file
	    // names.
	    File file = new File(PreferencesAccessor.getPrefDir(mActivity));
	    String [] fileName = file.list();
	    for(int fileLoop = 0; fileName.length > fileLoop; fileLoop++){
	    	//NASに関するファイルの場合のみBizで追加したNASを削除する
	    	if(getNasNumber(fileName[fileLoop]) >= 1000){
			    File deleteFile = new File(PreferencesAccessor.getPrefDir(mActivity) + fileName[fileLoop]);
			    deleteFile.delete();
	    	}
	    }
	}
	/**
	 * 管理ファイルから得られた情報を元にブラウザのNAS設定情報を設定する
	 */
	private void setNasListProfile(){
		 //NASのリストを取得する
		mNasList = getNasList();
		Log.i(TAG,"setNasList length : " + mNasList.size());
		//NASの設定
		if(mNasList != null){
			for(int nasLoop = 0; mNasList.size() > nasLoop; nasLoop++){
				mNasList.get(nasLoop).savePref();
			}
		}
	}
	/**
	 * 設定したNASを削除する
	 */
	private void deleteNasListProfile(){
		if(mNasList != null){
			for(int nasLoop = 0; mNasList.size() > nasLoop; nasLoop++){
				mNasList.get(nasLoop).delete();
			}
		}		
	}
	
	/**
	 * Bizのポリシーチェック処理
	 */
	private void checkBizPolicy(){

		// The policy stays allowed when the list is empty, when the profile download succeeds, or
		// when the profile policy flag is off.
		boolean policyResult = true;
		//policyの設定をチェックする（BIZファイルの使用に関する）
		int useBizNo = 0;
		ArrayList<String> errorPolicy = new ArrayList<String>();
		if(mSettingBizList.size() > useBizNo){
			Log.d(TAG,"policy : " + mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg() );
			boolean profilePolicyFlg = mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg();
					
			//Bizファイルを取得する
			Log.d(TAG, "locad new profile from url");
			File f = new File(ApplyPasswordAccessor.getPrefFilePathPass(mActivity));
			ApplyPasswordAccessor.ApplyPasswordPreference prefRead = ApplyPasswordAccessor.loadPrefFilePass(mActivity, f);
			// The password comes from the stored apply-password file; without one, the download is
			// tried with an empty password.
			if(prefRead.mApplyPassword != null){
				mProfileResult = getWebServerProfile(prefRead.mApplyPassword);
			}else{
				Log.d(TAG,"checkBizPolicy : none mApplyPassword");
				mProfileResult = getWebServerProfile("");
			}
			//Bizファイルを再度読み込む
			if(mProfileResult){
				readBizProfile();
			}
			//ブラウザの設定をする前にポリシーを設定する
			if(!mProfileResult){
				// A failed profile download restricts the menus only when the first entry's
				// profile policy flag is on.
				if(profilePolicyFlg){
					errorPolicy.add(mActivity.getString(R.string.profile_policy_check));
					policyResult = false;
				}
			}
		}
		//各メニューの表示制御
		if(policyResult){
			// The menu policy is set before the error dialog, so the restriction is already in
			// effect while the dialog shows.
			BizMenuAccessController.getInstance().setPolicy(true);
		}else{
			BizMenuAccessController.getInstance().setPolicy(false);
			//メニューの表示制御後に制限をかける
			policyLimitOperation(errorPolicy);
		}
	}
	
	/**
	 * Without list flags the device is allowed. With a whitelist only, the ID must be listed; with
	 * a blacklist only, it must not be listed. With both, the blacklist is checked last and wins,
	 * so an ID in both lists is rejected. An empty whitelist rejects every device.
	 */
	private boolean checkTerminallist(){
		boolean terminalResult = true;
		int useBizNo = 0;
		if(mSettingBizList.size() > useBizNo){
			boolean whitelistFlg = mSettingBizList.get(useBizNo).getProfile().getWhitelistFlg();
			boolean blacklistFlg = mSettingBizList.get(useBizNo).getProfile().getBlacklistFlg();
			String bizID = BizID.getInstance().loadID(mActivity);
			
			if(whitelistFlg && !blacklistFlg){
				//ホワイトリスト設定でブラックリスト未設定
				terminalResult = false;
				ArrayList<String> whitelist = mSettingBizList.get(useBizNo).getWhitelist().getIDlistList();
				for(int listLoop = 0; whitelist.size() > listLoop;listLoop++){
					if(whitelist.get(listLoop).equals(bizID)){
						//プロファイルを使用
						terminalResult = true;
					}
				}
			}
			if(!whitelistFlg && blacklistFlg){
				//ホワイトリスト未設定、ブラックリスト設定
				terminalResult = true;
				ArrayList<String> blacklist = mSettingBizList.get(useBizNo).getBlacklist().getIDlistList();
				for(int listLoop = 0; blacklist.size() > listLoop;listLoop++){
					if(blacklist.get(listLoop).equals(bizID)){
						//プロファイルを使用しない
						terminalResult = false;
					}
				}
			}
			if(whitelistFlg && blacklistFlg){
				//ホワイトリスト設定、ブラックリスト設定
				terminalResult = false;
				ArrayList<String> whitelist = mSettingBizList.get(useBizNo).getWhitelist().getIDlistList();
				for(int listLoop = 0; whitelist.size() > listLoop;listLoop++){
					if(whitelist.get(listLoop).equals(bizID)){
						//プロファイルを使用
						terminalResult = true;
					}
				}
				ArrayList<String> blacklist = mSettingBizList.get(useBizNo).getBlacklist().getIDlistList();
				for(int listLoop = 0; blacklist.size() > listLoop;listLoop++){
					if(blacklist.get(listLoop).equals(bizID)){
						//プロファイルを使用しない
						terminalResult = false;
					}
				}
			}
		}
		return terminalResult;
	}
	
	/**
	 * Fails only when the policy flag is on, at least one list is enabled, and
	 * getWebServerTerminallist returned false; for example, policy on, whitelist on and download
	 * failed gives false.
	 */
	private boolean checkCondition(){
		boolean conditionResult = true;
		int useBizNo = 0;
		//ユーザリストを読み込むのに失敗した場合
		if(mSettingBizList.size() > useBizNo){
			if(mSettingBizList.get(useBizNo).getProfile().getProfilePolicyFlg()){
				if(mSettingBizList.get(useBizNo).getProfile().getWhitelistFlg() && !mTerminallistResult){
					conditionResult = false;
				}
				if(mSettingBizList.get(useBizNo).getProfile().getBlacklistFlg() && !mTerminallistResult){
					conditionResult = false;
				}
			}
		}
		return conditionResult;
	}

	
	/**
	 * Biz管理リストをNAS登録に変換する
	 * @return Nas list
	 */
	private ArrayList<Nas> getNasList(){
		// Each NAS gets number (listIndex+1)*1000 + nasIndex; for example, the third NAS of the
		// second entry becomes 2002, which keeps these numbers at 1000 or above for
		// resetNasListPreference.
		ArrayList<Nas> retNasList = new ArrayList<Nas>();
		ArrayList<Biz> bizList = mSettingBizList;		
		for(int bizLoop = 0; bizList.size() > bizLoop; bizLoop++){
			ArrayList<Nas> nasList = bizList.get(bizLoop).getProfile().getNasList();
			for(int nasLoop = 0; nasList.size() > nasLoop; nasLoop++){
				//1000番台以降に設定
				int number = ((bizLoop+1) * 1000) + nasLoop;
				retNasList.add(settingNas(nasList.get(nasLoop),number));
			}
		}
		return retNasList;
	}

	/**
	 * The fields are copied into a new Nas bound to its numbered file; nothing is written here,
	 * because setNasListProfile calls savePref afterwards.
	 */
	private Nas settingNas(Nas registNas, int number){
		Nas nas = new Nas();
		
		//連番付きの設定ファイル名を作る
		File file = new File(
				PreferencesAccessor.getPrefDir(mActivity) + "nas_preference" + Integer.toString(number) + ".xml");
		
		nas.setName(registNas.getName());
		nas.setNasName(registNas.getNasName());
		nas.setDnsName(registNas.getDnsName());
		nas.setUser(registNas.getUser());
		nas.setPassword(registNas.getPassword());
		nas.setIcon(registNas.getIcon());
		nas.setAutoLogin(registNas.getAutoLogin());
		nas.setPreference(mActivity,file);

		return nas;
	}

	/**
	 * For example, "nas_preference1001.xml" strips to "1001" and returns 1001; names without both
	 * markers, and empty names, return -1.
	 */
	private int getNasNumber(String fileName){
		String fileNum = "";
		int nasNumber = -1;
		
		if(fileName.length() > 0){
			fileNum = fileName;
			//NASに関するファイルか判定する
			if(fileName.indexOf("nas_preference") != -1){
				if(fileName.indexOf(".xml") != -1){
					nasNumber = Integer.parseInt(fileNum.replace("nas_preference","").replace(".xml", ""));
				}
			}
		}
		return nasNumber;
	}
	/**
	 * Bizプロファイルを各、メニューの表示制御に設定する
	 */
	private void setBizProfile(){
		// The controller receives the whole list, not only the first entry.
		BizMenuAccessController.getInstance().init(mSettingBizList);
	}


	/**
	 * WebServerからプロファイルの読み込み失敗時の処理
	 */
	private void readFaildWebServerProfileOperation(String reason){
		String errorMessage = mActivity.getString(R.string.biz_webserver_profile_faild);
		errorMessage += "\n" + reason;
		
		AlertDialog.Builder simpleDialogBuilder = new AlertDialog.Builder(mActivity);
		// The OK button has no listener, so pressing it only closes the dialog.
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok),null);
		// Non-cancelable, so the back key cannot close the dialog and the user must press OK.
		simpleDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = simpleDialogBuilder.create();
		errorDialog.setTitle(mActivity.getString(R.string.biz_apply_policy));
		errorDialog.setMessage(errorMessage);
		errorDialog.show();

		return;
	}

	/**
	 * WebServerのユーザリストの読み込み失敗時の処理
	 */
	private void readFaildWebServerUserlistOperation(){
		String errorMessage = mActivity.getString(R.string.biz_webserver_userlist_faild);
		
		AlertDialog.Builder simpleDialogBuilder = new AlertDialog.Builder(mActivity);
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok),null);
		simpleDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = simpleDialogBuilder.create();
		errorDialog.setTitle(mActivity.getString(R.string.biz_apply_policy));
		errorDialog.setMessage(errorMessage);
		errorDialog.show();

		return;
	}
	
	/**
	 * アプリケーションを使用する際ののポリシーチェックにひっかかった場合の処理
	 */
	private void policyLimitOperation(ArrayList<String> policylist){
		// The message is the start text, then one line per policy error, then the end text.
		String errorMessage = mActivity.getString(R.string.biz_policy_injustice_start);
		for(int listLoop = 0; policylist.size() > listLoop; listLoop++){
			errorMessage += "\n\n\ufffd@*" + policylist.get(listLoop);
		}
		errorMessage += "\n\n" + mActivity.getString(R.string.biz_policy_injustice_end);
		
		AlertDialog.Builder simpleDialogBuilder = new AlertDialog.Builder(mActivity);
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok),null);
		simpleDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = simpleDialogBuilder.create();
		errorDialog.setTitle(mActivity.getString(R.string.error));
		errorDialog.setMessage(errorMessage);
		errorDialog.show();


		return;

	}
	
	/**
	 * アプリケーション終了操作
	 */	
	private void shutDownOperation(){

		AlertDialog.Builder simpleDialogBuilder = new AlertDialog.Builder(mActivity);
		simpleDialogBuilder.setPositiveButton(mActivity.getString(R.string.ok),null);
		simpleDialogBuilder.setCancelable(false);
		AlertDialog errorDialog = simpleDialogBuilder.create();
		
		String errorMessage = "";
		// checkCondition is re-evaluated to decide whether the user-list failure line goes before
		// the terminal message.
		if(!checkCondition()){
			//ユーザリストを読み込むのに失敗した場合
			errorMessage = mActivity.getString(R.string.biz_webserver_userlist_faild) + "\n";
		}
		errorMessage += mActivity.getString(R.string.biz_terminal_injustice);
		
		errorDialog.setTitle(mActivity.getString(R.string.shutdown));
		errorDialog.setMessage(errorMessage);
		
		// The activity is finished only when the dialog is dismissed, and because it is
		// non-cancelable, pressing OK is the only way to dismiss it.
		errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				mActivity.finish();
			}
		});

	    //ダイアログ表示
		errorDialog.show();	
	}
}
