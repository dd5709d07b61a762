/*
 * Edits one NAS connection entry that is stored as a preference XML file. The entry is either new,
 * saved under the first free nas_preference<N>.xml name, or an existing file passed as the
 * FILE_NAME extra. The screen's widgets are backed by a fixed temporary preference store. onCreate
 * fills them from blanks or from the file, snapshots them with backUp, and wires listeners that
 * apply each new value and then rerun checkName, checkNasDnsName and checkEnable to refresh
 * summaries and enable states. Leaving goes through finishConfirm, which either writes the file or
 * discards; onStop also discards unless mFinish was set.
 */
package jp.co.belviren.WebAccess.nas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.ValidationUtil;
import jp.co.belviren.WebAccessBiz.R;

/**
 * NAS登録画面
 *
 */
public class NasPreferenceActivity extends PreferenceActivity {
	private static final String TAG = "NasPreferenceActivity";
	
	/** FLAG:終了処理開始 */
	private boolean mFinish = false;

	/** IF:Activity */
	Activity mActivity = this;

	/** PreferenceController */
	SettingController mSettingController = new SettingController();

	/** 設定 */
	SettingController.Settings mSetting;

	/** Preferenceファイル名 */
	String mPath;

	/** アイコンのID */
	private int mIcon;

	/** FLAG:新規登録 */
	boolean mRegist = false;

	/** FLAG:項目の変更 */
	boolean mChanged = false;

	/** 一時保管用 */
	String mName, mNasName, mLogin, mPassword, mDnsName;
	/**
	 * Snapshot of every widget value, taken by backUp once loading is done and written back by
	 * restore when an edit is discarded.
	 */
	boolean mLoginFlg, mPasswordFlg, mAutoLoginFlg, mDnsCheck;

	/** アイコンリスト */
	NasListPreference mListPreference;
	/** 表示名 */
	EditTextPreference mNamePreference;
	/** NAS名 */
	EditTextPreference mNasNamePreference;

	/** 外部DNS使用 */
	CheckBoxPreference mDnsCheckPreference;
	/** 外部DNS名 */
	EditTextPreference mDnsNamePreference;

	/** ユーザー名 */
	EditTextPreference mLoginPreference;
	/** パスワード */
	EditTextPreference mPasswordPreference;
	/** ログインするチェックボックス */
	CheckBoxPreference mLoginFlgPreference;
	/** パスワードを保存チェックボックス */
	CheckBoxPreference mPasswordFlgPreference;
	/** 自動的にログインするチェックボックス */
	CheckBoxPreference mAutoLoginFlgPreference;

	/** NAS URL */
	Preference mNasUrlPreference;


	/**
	 * Discards work unless a dialog button already decided the outcome. A new entry's file at
	 * mPath is deleted, whether or not it was ever written. An existing entry has its widgets
	 * reset from the snapshot.
	 */
	@Override
	protected void onStop(){
		// mFinish is set only by the dialog's save and discard buttons. Stopping the activity any
		// other way takes the discard path.
		if(!mFinish){
			if(mRegist){
				File listfile = new File(mPath);
				listfile.delete();
			}else{
				restore();
			}
		}
		super.onStop();
	}

	/**
	 * Key Down処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is consumed (ret stays true) and routed to the same confirmation as the on-screen
		// OK button, so it never closes the screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishConfirm();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	/**
	 * 終了処理
	 */
	public void finishConfirm(){
		// checkEnable sets mChanged on every run, and onCreate clears it only after its own
		// checks. After any listener fires, therefore, an existing entry always gets the dialog;
		// an untouched existing entry closes at once.
		if (!mChanged && !mRegist) {
			finish();
		} else {
			// 確認ダイアログ生成
			AlertDialog.Builder editDialogBuilder;
			editDialogBuilder = new AlertDialog.Builder(this);
			editDialogBuilder.setTitle(getString(R.string.nas_edit_exit));
			
			// The login checkbox is enabled by checkEnable only when the display name and the
			// active address field are both filled, so a disabled box means a required field is
			// empty.
			if(!mLoginFlgPreference.isEnabled()){
				// 必須項目が未入力の場合
				String message = getString(R.string.nas_edit_exit_message_start);
				// With external DNS on, the display name and DNS name are required; otherwise only
				// the NAS name is listed. This branch offers no save button.
				if (mDnsCheckPreference.isChecked()) {
					if(mNamePreference.getText().equals("")){
						message +="\n\n *" + getString(R.string.nas_display_name);
					}
					if (mDnsNamePreference.getText().equals("")) {
						message += "\n\n *" + getString(R.string.setting_external_dns_name);
					}
				} else {
					if (mNasNamePreference.getText().equals("")) {
						message += "\n\n *" + getString(R.string.nas_name);
					}
				}
				message +="\n\n" + getString(R.string.nas_edit_exit_message_end);
				editDialogBuilder.setMessage(message);

			}else{
				// 必須項目が入力済みの場合はNAS名を検証
				String inputNasComName=mNasNamePreference.getText().replace(" ", "");

				// OK (save) is offered with external DNS on, where the NAS name is not used, or when
				// both length and character checks pass; otherwise the dialog allows only discard or
				// stay.
				if(mDnsCheckPreference.isChecked() || (ValidationUtil.isValidForLengthOfNasComName(inputNasComName)
								&&ValidationUtil.isValidateForInputCharPatternOfNasComName(inputNasComName))){
					editDialogBuilder.setMessage(getString(R.string.nas_edit_msg));
						editDialogBuilder.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// mFinish is set before finish() so that onStop does not
										// delete or roll back what was just written.
										mFinish = true;
										outputPrefFile();
										finish();
									}
								});

				}else{
					// An invalid NAS name gives no positive button, leaving only discard or stay.
					// For example, "my nas" is checked as "mynas" because spaces are stripped
					// first.
					String message =getString(R.string.text_setting_buffaloname_alert_fail);
					message+="\n\n"+getString(R.string.nas_edit_exit_message_end);
					editDialogBuilder.setMessage(message);
				}


			}
			// 登録取り消しボタン
			editDialogBuilder.setNeutralButton(getString(R.string.cancel_regist),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Discard mirrors onStop: it deletes the new entry's file or restores
							// the snapshot, then sets mFinish so onStop does not repeat the work.
							if(mRegist){
								File listfile = new File(mPath);
								listfile.delete();
							}else{
								restore();
							}
							mFinish = true;
							finish();
						}
					});
			// キャンセルボタン
			editDialogBuilder.setNegativeButton(getString(R.string.cancel),
					null);
			// The negative button has no listener; it only dismisses the dialog and keeps the user
			// on the screen.
			editDialogBuilder.setCancelable(true);
			AlertDialog editDialog = editDialogBuilder.create();
			editDialog.show();
		}
	}


	/**
	 * 新規登録時の初期化
	 */
	private void init(){

		//初回起動時は未入力、チェック無しにする
		mNamePreference.setText("");
		// Every field is cleared explicitly because the widgets read the fixed temporary store,
		// which would otherwise show values left there by an earlier session.
		mNasNamePreference.setText("");
		mDnsNamePreference.setText("");
		mLoginPreference.setText("");
		mPasswordPreference.setText("");
		mDnsCheckPreference.setChecked(false);
		mLoginFlgPreference.setChecked(false);
		mPasswordFlgPreference.setChecked(false);
		mAutoLoginFlgPreference.setChecked(false);

		mListPreference.init();

	}

	/**
	 * Back Up設定
	 */
	private void backUp() {
		// Called once in onCreate, after init or loadPreferenceFile, so the snapshot holds the
		// entry's starting state rather than the temporary store's leftovers.
		mName = mNamePreference.getText();
		mNasName = mNasNamePreference.getText();
		mLogin = mLoginPreference.getText();
		mPassword = mPasswordPreference.getText();
		mIcon = mListPreference.getIndex();
		mLoginFlg = mLoginFlgPreference.isChecked();
		mPasswordFlg = mPasswordFlgPreference.isChecked();
		mAutoLoginFlg = mAutoLoginFlgPreference.isChecked();
		mDnsCheck = mDnsCheckPreference.isChecked();
		mDnsName = mDnsNamePreference.getText();

	}

	/**
	 * 設定を元に戻す
	 */
	private void restore() {
		// Setting the widgets also writes the temporary store, so the next screen opened on it
		// starts from these values.
		mNamePreference.setText(mName);
		mNasNamePreference.setText(mNasName);
		mLoginPreference.setText(mLogin);
		mPasswordPreference.setText(mPassword);
		mListPreference.setIndex(mIcon);
		mLoginFlgPreference.setChecked(mLoginFlg);
		mPasswordFlgPreference.setChecked(mPasswordFlg);
		mAutoLoginFlgPreference.setChecked(mAutoLoginFlg);
		mDnsCheckPreference.setChecked(mDnsCheck);
		mDnsNamePreference.setText(mDnsName);

	}

	/**
	 * Preference File読み込み
	 */
	private void loadPreferenceFile() {
		// When the file cannot be read (pref is null), the widgets keep whatever the temporary
		// store already held.
		NasPreferenceAccessor.NasPreference pref = NasPreferenceAccessor.loadPrefFileNas(this, new File(mPath));
		if (pref != null) {
			mListPreference.setIndex(pref.mIcon);
			mNamePreference.setText(pref.mName);
			mNasNamePreference.setText(pref.mNasname);
			mDnsCheckPreference.setChecked(pref.mDnsCheck);
			mDnsNamePreference.setText(pref.mDnsName);
			mLoginPreference.setText(pref.mUser);
			mPasswordPreference.setText(pref.mPass);
			mLoginFlgPreference.setChecked(pref.mLoginFlg);
			mPasswordFlgPreference.setChecked(pref.mPassFlg);
			mAutoLoginFlgPreference.setChecked(pref.mAutoFlg);
		}
	}

	/**
	 * Preference File出力
	 */
	private void outputPrefFile() {

		Log.d(TAG, "outputPrefFile : path = "+mPath);
		
		NasPreferenceAccessor.NasPreference pref = new NasPreferenceAccessor.NasPreference();
		pref.mFile = null;
		pref.mName = mNamePreference.getText();
		pref.mNasname = mNasNamePreference.getText();
		pref.mIcon = mListPreference.getIndex();
		pref.mUser = mLoginPreference.getText();
		pref.mPass = mPasswordPreference.getText();
		pref.mLoginFlg = mLoginFlgPreference.isChecked();
		pref.mPassFlg = mPasswordFlgPreference.isChecked();
		pref.mAutoFlg = mAutoLoginFlgPreference.isChecked();
		pref.mDnsCheck = mDnsCheckPreference.isChecked();
		pref.mDnsName = mDnsNamePreference.getText();

		// For a new entry this creates the file at the free name chosen in onCreate. That same
		// file is what a later discard deletes.
		NasPreferenceAccessor.outputPrefFile(this, mPath, pref);
	}

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * 設定をロード
		 */
		mSetting = mSettingController.load();

		/*
		 * 読み出すプリファレンスXMLファイル名
		 * 未指定の場合は未使用のファイル名で新規登録
		 */
		mPath = getIntent().getStringExtra("FILE_NAME");

		// Without FILE_NAME, names are probed from index 0 upward. For example, if
		// nas_preference0.xml and nas_preference1.xml exist, mPath becomes the prefs directory
		// plus nas_preference2.xml. Nothing is written until the user saves.
		if (mPath == null) {
			mRegist = true;
			int count = 0;
			do {
				File listfile = new File(
						PreferencesAccessor.getPrefDir(this) + "nas_preference"
								+ Integer.toString(count) + ".xml");

				if (!listfile.exists()) {
					mPath = listfile.getPath();
					break;
				}
				count++;
			} while (true);
		}

		// プリファレンス設定画面
		getPreferenceManager().setSharedPreferencesName(
				"preference_temp.xml");
		// The store name must be set before the XML is inflated, so that every field reads and
		// writes preference_temp.xml instead of the default store.
		addPreferencesFromResource(R.xml.nas_pref);

		/*
		 * 画面設定用変数のインスタンス化
		 */
		mListPreference = (NasListPreference) findPreference("Icon");
		mNamePreference = (EditTextPreference) findPreference("Name");
		mNasNamePreference = (EditTextPreference) findPreference("NasName");
		mDnsCheckPreference = (CheckBoxPreference) findPreference("external_dns_check");
		// This box is forced off before loading; it matters for an existing entry whose file fails
		// to load.
		mDnsCheckPreference.setChecked(false);
		mDnsNamePreference = (EditTextPreference) findPreference("external_dns_name");
		mLoginPreference = (EditTextPreference) findPreference("login");
		mPasswordPreference = (EditTextPreference) findPreference("password");
		mLoginFlgPreference = (CheckBoxPreference) findPreference("login_flg");
		mPasswordFlgPreference = (CheckBoxPreference) findPreference("password_flg");
		mAutoLoginFlgPreference = (CheckBoxPreference) findPreference("autologin_flg");
		mNasUrlPreference = findPreference("URL");

		/* 原本作成の処理 */
		if(mRegist==true){//新規登録の場合
			init();
		}else{//更新の場合
			loadPreferenceFile();
		}

		// Order matters here. The snapshot comes before the checks, which may fill an empty
		// display name from the NAS name. mChanged is then reset because every check run sets it.
		backUp();
		checkName();
		checkNasDnsName();
		mChanged = false;



		/*
		 * 各ボタン、EditTextのリスナー
		 * 
		 * EditTextの文字列変更処理の記述に注意！
		 */
		/*
		 * リストプリファレンスのリスナー
		 */
		mListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only the summaries and enable states are refreshed; returning false stops the
				// framework from storing newValue itself.
				checkName();			
				return false;
			}
		});

		/*
		 * ログインする チェックボックスのリスナー
		 */
		mLoginFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The framework calls this before storing the value, so the listener sets it
				// itself and returns false. That way checkEnable sees the new state; the same
				// pattern is used by the other listeners.
				if(Boolean.valueOf(true).equals(newValue)){
					mLoginFlgPreference.setChecked(true);
				}else{
					mLoginFlgPreference.setChecked(false);
				}
				checkEnable();
				// Unchecking login also unchecks password saving and auto-login, so no dependent
				// option stays on while its parent is off.
				if(!mLoginFlgPreference.isChecked()){
					mPasswordFlgPreference.setChecked(false);
					mAutoLoginFlgPreference.setChecked(false);					
				}
				return false;
			}
		});

		/*
		 * ユーザー名 文字列変更時のリスナー
		 */
		mLoginPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The text is stored before checkEnable so that an empty user name immediately
				// disables the password-save box.
				mLoginPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});

		/*
		 * パスワードを保存 チェックボックスのリスナー
		 */
		mPasswordFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(Boolean.valueOf(true).equals(newValue)){
					mPasswordFlgPreference.setChecked(true);
				}else{
					mPasswordFlgPreference.setChecked(false);
				}
				checkEnable();
				// Auto-login depends on a saved password, so turning saving off clears it as well.
				if(!mPasswordFlgPreference.isChecked()){
					mAutoLoginFlgPreference.setChecked(false);					
				}
				return false;
			}
		});

		/*
		 * パスワード 文字列変更時のリスナー
		 */
		mPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPasswordPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});

		/*
		 * NAS表示名 文字列変更時のリスナー
		 */
		mNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mNamePreference.setText(newValue.toString());
				checkName();
				return false;
			}
		});
		
		/*
		 * NAS名 文字列変更時のリスナー
		 */
		mNasNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A NAS name change can also supply a default display name through
				// checkNasDnsName.
				mNasNamePreference.setText(newValue.toString());
				checkNasDnsName();
				return false;
			}
		});

		/*
		 * 自動的にログインする チェックボックスのリスナー
		 */
		mAutoLoginFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(Boolean.valueOf(true).equals(newValue)){
					mAutoLoginFlgPreference.setChecked(true);
				}else{
					mAutoLoginFlgPreference.setChecked(false);
				}
				checkEnable();
				return false;
			}
		});
		
		/*
		 * 外部DNS使用 チェックボックスのリスナー
		 */
		mDnsCheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(Boolean.valueOf(true).equals(newValue)){
					mDnsCheckPreference.setChecked(true);
				}else{
					mDnsCheckPreference.setChecked(false);
				}
				checkNasDnsName();
				checkEnable();

				// mChanged is already set by checkEnable; this keeps the DNS edits marked even if
				// that changes.
				mChanged=true;
				return false;
			}
		});

		/*
		 * 外部DNS 文字列変更時のリスナー
		 */
		mDnsNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mDnsNamePreference.setText(newValue.toString());
				// The summary shows the raw text; checkNasDnsName, called next, sets it again.
				mDnsNamePreference.setSummary(newValue.toString());
				mChanged=true;
				checkNasDnsName();
				return false;
			}
		});

		/*
		 * OKボタンのリスナー
		 */
		ButtonPreference mButton = (ButtonPreference) findPreference("nas_ok");
		// The OK preference button does not save directly; it goes through the same confirmation
		// as the back key.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishConfirm();
			}
		});
	}

	/**
	 * 表示名のチェック
	 */
	private void checkName(){
		String[] iconEntries = getResources().getStringArray(R.array.nas_model_list);
		// The list index selects the model name shown as the icon summary, so it must stay within
		// nas_model_list.
		mListPreference.setSummary(iconEntries[mListPreference.getIndex()]);
		String name = mNamePreference.getText().toString();
		if(name.length()>0)
			mNamePreference.setSummary(name);
		else{
			String nasName = mNasNamePreference.getText().toString();
			// An empty display name defaults to the NAS name, for example "mynas". If both are
			// empty, the input prompt is shown instead.
			if(!mNasNamePreference.getText().equals("")){
				mNamePreference.setText(nasName);
				mNamePreference.setSummary(nasName);
			}else{
				mNamePreference.setSummary(getString(R.string.nas_display_name_input));
			}
		}
		checkEnable();
	}

	/**
	 * NAS名、DNS名のチェック
	 */
	private void checkNasDnsName(){
		String nasName = mNasNamePreference.getText().toString();
		String dnsName = mDnsNamePreference.getText().toString();

		/* URL */
		if(mDnsCheckPreference.isChecked()){
			mNasUrlPreference.setSummary("http://" + mDnsNamePreference.getText() + "/");			
		}else{
			String urlBuffaloNas = getString(R.string.buffalonas_url);
			mNasUrlPreference.setSummary("http://" + urlBuffaloNas + "/" + nasName);
		}
	
		// Both summaries start as the raw text, and the NAS one may be replaced below by an error
		// or input prompt.
		mNasNamePreference.setSummary(nasName);
		mDnsNamePreference.setSummary(dnsName);
		if(nasName.length()>0){
			// Only a name that FileUtil.isURL accepts can fill an empty display name. A rejected
			// name keeps the format error as its summary.
			if(FileUtil.isURL(nasName)){
				mLoginFlgPreference.setSummary("");
				if(mNamePreference.getText().toString().length()==0){
					mNamePreference.setText(nasName);
					mNamePreference.setSummary(nasName);
					// checkName does not call back into this method, so this call cannot loop.
					checkName();
				}
			}else{
				mNasNamePreference.setSummary(getString(R.string.format_error_url));
			}
		}else{
			mNasNamePreference.setSummary(getString(R.string.nas_name_input));
		}
		checkEnable();
	}

	/**
	 * Enableのチェック
	 */
	private void checkEnable(){
		// These locals start false and are set only along the enabling chain below; each widget's
		// enabled state is applied once at the end.
		boolean
		mLoginPreferenceFlg = false,
		mPasswordFlgPreferenceFlg = false,
		mPasswordPreferenceFlg = false,
		mAutoLoginFlgPreferenceFlg = false;

		/*
		 *  NAS名欄、DNS欄
		 */
		if(mDnsCheckPreference.isChecked()){
			// Only the address field for the current mode is editable: the NAS name without
			// external DNS, the DNS name with it.
			mNasNamePreference.setEnabled(false);
			mDnsNamePreference.setEnabled(true);
		}else{
			mNasNamePreference.setEnabled(true);
			mDnsNamePreference.setEnabled(false);
		}
		
		/*
		 * 表示名欄とNAS名欄(外部DNS使用時はDNS名欄)が埋まっていたらログインチェックを有効
		 */
		mLoginPreference.setSummary("");
		mPasswordPreference.setSummary("");
		// Login stays disabled unless the display name and the active address field are both
		// non-empty.
		mLoginFlgPreference.setEnabled(false);
		if(mNamePreference.getText().length()>0){
			if(mDnsCheckPreference.isChecked()){
				if(mDnsNamePreference.getText().length()>0)
					mLoginFlgPreference.setEnabled(true);
			}else{
				if(mNasNamePreference.getText().length()>0)
					mLoginFlgPreference.setEnabled(true);
			}
		}

		/*
		 * ログインチェックがされた場合の処理
		 */
		if(mLoginFlgPreference.isEnabled() && mLoginFlgPreference.isChecked()){
			// The chain runs login checked, then user name editable, then non-empty user name
			// enables password saving. Saving checked makes the password editable, and a non-empty
			// password enables auto-login.
			mLoginPreferenceFlg = true;
			if(mLoginPreference.getText().toString().length()>0){
				mLoginPreference.setSummary(mLoginPreference.getText());
				mPasswordFlgPreferenceFlg = true;
				if(mPasswordFlgPreference.isChecked()){
					mPasswordPreferenceFlg = true;
					if(mPasswordPreference.getText().toString().length()>0){
						mAutoLoginFlgPreferenceFlg = true;
					}else{
						mPasswordPreference.setSummary(getString(R.string.nas_password_input));
					}
				}
			}else{
				mLoginPreference.setSummary(getString(R.string.nas_user_name_input));
			}
		}

		// Fields off the chain are disabled but keep their checked state and text.
		mLoginPreference.setEnabled(mLoginPreferenceFlg);
		mPasswordFlgPreference.setEnabled(mPasswordFlgPreferenceFlg);
		mPasswordPreference.setEnabled(mPasswordPreferenceFlg);
		mAutoLoginFlgPreference.setEnabled(mAutoLoginFlgPreferenceFlg);

		// Every run marks the screen as changed, including the runs made during onCreate before
		// mChanged is reset.
		mChanged = true;
	}
}
