/*
 * Lets the user create or edit one business profile, kept as a numbered preference XML file at
 * mPath. onCreate either adopts the file named in the intent or picks the first unused number,
 * then fills the preference controls by init or loadPreferenceFile and snapshots them with backUp.
 * Every change listener reruns checkEnable, which recomputes mChecked from the required inputs and
 * keeps the whitelist and blacklist options mutually exclusive. The back key and the confirm
 * button both lead to finishConfirm; its OK path writes the file, splits and exports it with the
 * apply password, and offers to mail the result. If the activity is destroyed before mFinish is
 * set, onDestroy deletes a new profile file or restores the snapshot of an edited one.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.bizProtocol.IntentMailSend;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccessBiz.R;

/**
 * State falls into three groups: the preference controls found in onCreate, the mode flags that
 * steer the exit paths, and the snapshot fields that backUp fills and restore writes back.
 */
public class BizPreferenceActivity extends PreferenceActivity {
	private static final String TAG = "BizPreferenceActivity";

	/**
	 * Instance constants passed to setMaxListSize in onCreate: this one for the NAS list, the next
	 * for the extension list, and ID_LIST_SIZE for both the whitelist and the blacklist ID lists.
	 */
	public final int USERNAS_LIST_SIZE = 32;
	public final int EXTENSION_LIST_SIZE = 32;
	public final int ID_LIST_SIZE = 32;

	// Preference
	private String mPath;
	/**
	 * Controls are looked up by key in onCreate after addPreferencesFromResource. Every method
	 * below dereferences them without a null check, so none of them may run before that lookup.
	 */
	private EditTextPreference mManagerPasswordPreference;
	private EditTextPreference mBizApplyPasswordPreference;
	/**
	 * Custom control whose getText feeds both the summary and the profile name parsed in
	 * checkEnable; onCreate gives it a header and a footer string to show around the text.
	 */
	private InputTextPreference mWebServerURLPreference;
	private Preference mProfileNamePreference;
	private Preference mMakeDatetimePreference;
	/**
	 * NAS list control; finishConfirm and checkEnable read only its count, and onActivityResult
	 * adds or replaces entries in it.
	 */
	private BizNasListPreference mBizNasListPreference;
	private CheckBoxPreference mDownloadFlgPreference;
	private CheckBoxPreference mUploadFlgPreference;
	private CheckBoxPreference mMakedirFlgPreference;
	private CheckBoxPreference mRemakethumbnailFlgPreference;
	private CheckBoxPreference mMakeURLFlgPreference;
	private CheckBoxPreference mCopyFlgPreference;
	private CheckBoxPreference mMoveFlgPreference;
	private CheckBoxPreference mRenameFlgPreference;
	private CheckBoxPreference mDeleteFlgPreference;
	private CheckBoxPreference mExtensionFlgPreference;
	private CheckBoxPreference mProfilePolicyFlgPreference;
	private CheckBoxPreference mUseragentFlgPreference;
	private CheckBoxPreference mWhitelistFlgPreference;
	private CheckBoxPreference mBlacklistFlgPreference;
	/**
	 * The extension list is enabled and validated only while mExtensionFlgPreference is checked;
	 * see checkEnable.
	 */
	private StringListPreference mExtensionListPreference;
	private InputTextPreference mWhitelistURLPreference;
	private Preference mWhitelistNamePreference;
	private StringListPreference mWhitelistListPreference;
	private InputTextPreference mBlacklistURLPreference;
	private Preference mBlacklistNamePreference;
	private StringListPreference mBlacklistListPreference;

	/**
	 * Set only on the OK path and by the cancel_regist button. Once it is true, onDestroy skips
	 * its delete or restore step, so a profile that was just saved is not undone.
	 */
	private boolean mFinish = false;
	/**
	 * Held so the anonymous listeners below can pass the activity as a context, because inside
	 * them "this" is the listener.
	 */
	private Activity mActivity = this;
	/**
	 * True only when onCreate received no FILE_NAME extra and picked a fresh numbered path. It
	 * selects init over loadPreferenceFile, and deletion of the file over restore when the user
	 * discards.
	 */
	private boolean mRegist = false;
	/**
	 * Set by every checkEnable call and cleared once at the end of onCreate, so any later listener
	 * call marks the profile as edited and finishConfirm then shows its dialog.
	 */
	private boolean mChanged = false;
	/**
	 * Result of the last checkEnable run. It is true only when every required input is present,
	 * and it picks which of the three dialogs finishConfirm builds.
	 */
	private boolean mChecked = false;

	/**
	 * Snapshot of the control values, written by backUp once in onCreate and pushed back into the
	 * controls by restore.
	 */
	private String mManagerPassword;
	private String mBizApplyPassword;
	private String mWebServerURL;
	private String mProfileName;
	private String mMakeDatetime;
	/**
	 * The empty list is only a placeholder until backUp replaces it with the list read from the
	 * control.
	 */
	private ArrayList<Nas> mBizNasList = new ArrayList<Nas>();
	private boolean mDownloadFlg;
	private boolean mUploadFlg;
	private boolean mMakedirFlg;
	private boolean mRemakethumbnailFlg;
	private boolean mMakeURLFlg;
	private boolean mCopyFlg;
	private boolean mMoveFlg;
	private boolean mRenameFlg;
	private boolean mDeleteFlg;
	private boolean mExtensionFlg;
	private ArrayList<String> mExtensionList = new ArrayList<String>();
	private boolean mProfilePolicyFlg;
	private boolean mUseragentFlg;
	private boolean mWhitelistFlg;
	private String mWhitelistURL;
	private String mWhitelistName;
	private ArrayList<String> mWhitelistIDList = new ArrayList<String>();
	/**
	 * Holds the blacklist checkbox state, the counterpart of mWhitelistFlg.
	 */
	private boolean mBlacklistIDFlg;
	private String mBlacklistURL;
	private String mBlacklistName;
	private ArrayList<String> mBlacklistIDList = new ArrayList<String>();

	@Override
	protected void onDestroy() {
		// Cleanup runs only when the activity ends without OK or cancel_regist. Examples are
		// finish() from the mail dialog before mFinish was set, or a direct finish with no
		// changes.
		if (!mFinish) {
			if (mRegist) {
				// 起動後に追加したので、終了時に破棄
				File listfile = new File(mPath);
				// File.delete simply returns false when nothing exists at mPath, which is the
				// usual case for a new profile that was never confirmed.
				listfile.delete();
			} else {
				// 起動後に編集したので、変更内容を元に戻す
				restore();
			}
		}
		// Called after restore so the controls are reset while the activity is still intact.
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// The back key is consumed and true is returned, so the default finish never runs and
		// leaving always goes through finishConfirm.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 戻るボタンを潰す
			finishConfirm();
			handled = true;
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Chooses a dialog from the flags. If neither mChanged nor mRegist is set it finishes at once
	 * with no dialog. Otherwise it shows one of three dialogs: the missing inputs when mChecked is
	 * false, a duplicate filter name warning, or the full settings summary with an OK button.
	 * Every dialog gets cancel_regist and cancel buttons; only the summary gets OK.
	 */
	private void finishConfirm() {
		// 終了確認ダイアログを表示して終了処理起動
		if (mChanged || mRegist) {
			AlertDialog.Builder editDialogBuilder  = new AlertDialog.Builder(this);
			editDialogBuilder.setTitle(getString(R.string.biz_edit_exit));
			// Each missing item is found by comparing a control's summary with the prompt string
			// that checkEnable wrote into it. For example, an empty manager password leaves the
			// summary as manager_password_input, so that test matches and the manager_password
			// label is appended. checkEnable must therefore have run, which onCreate ensures.
			if (!mChecked) {
				String errorString = "";
				errorString += getString(R.string.biz_edit_exit_message_start);
				if (mManagerPasswordPreference.getSummary().equals(getString(R.string.manager_password_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.manager_password);
				}
				if (mBizApplyPasswordPreference.getSummary().equals(getString(R.string.biz_apply_password_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.biz_apply_password);
				}
				// The NAS list has no prompt summary, so its count is tested directly, the same
				// way checkEnable clears mChecked.
				if (mBizNasListPreference.getBizNasListCount() == 0) {
					errorString += "\n\n\ufffd@*" + getString(R.string.biznas_list);
				}
				// checkEnable writes the filter prompts only while the matching flag is checked
				// and otherwise clears the summary to "". A disabled filter therefore never adds a
				// line here.
				if (mWhitelistURLPreference.getSummary().equals(getString(R.string.biz_whitelist_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.biz_whitelist);
				}
				if (mWhitelistNamePreference.getSummary().equals(getString(R.string.whitelist_name_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.whitelist_name_text);
				}
				if (mBlacklistURLPreference.getSummary().equals(getString(R.string.biz_blacklist_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.biz_blacklist);
				}
				if (mBlacklistNamePreference.getSummary().equals(getString(R.string.blacklist_name_input))) {
					errorString += "\n\n\ufffd@*" + getString(R.string.blacklist_name_text);
				}
				// Both the flag and the size are checked, matching checkEnable, and a second
				// warning line goes under the label.
				if ((mExtensionFlgPreference.isChecked()) && (mExtensionListPreference.getList().size() == 0)) {
					errorString += "\n\n\ufffd@*" + getString(R.string.extension_list);
					errorString += "\n\ufffd@-" + getString(R.string.biz_edit_exit_message_warning_extensions);
				}
				// No positive button is set on this branch, so the user can only discard with
				// cancel_regist or close the dialog with cancel and fix the inputs.
				errorString += "\n\n" + getString(R.string.biz_edit_exit_message_end);
				editDialogBuilder.setMessage(errorString);
			} else {
				// フィルター名が重複していないかチェック
				if ((mWhitelistNamePreference.isEnabled()) && (mBlacklistNamePreference.isEnabled())
						&& (mWhitelistNamePreference.getSummary().equals(mBlacklistNamePreference.getSummary()))) {
					// Both filter name fields are listed. As in the missing-input branch no
					// positive button is added, so saving stays blocked until the names differ.
					String errorString = "";
					errorString = getString(R.string.biz_edit_exit_message_filename_equals_start);
					errorString += "\n\n\ufffd@*" + getString(R.string.whitelist_name_text);
					errorString += "\n\n\ufffd@*" + getString(R.string.blacklist_name_text);
					errorString += "\n\n" + getString(R.string.biz_edit_exit_message_filename_equals_end);
					editDialogBuilder.setMessage(errorString);
				} else {
					// 問題なかったら、
					// 作成しますか？確認ウィンドウ表示
					String confirmText = "";
					// The summary is built section by section: a title line, then one line per
					// setting, each ending in a newline.
					confirmText += getString(R.string.biz_edit_msg) + "\n\n";
					// The web server section appears only when a URL was entered. checkEnable does
					// not require one, as the profile name test there passes on its own prompt
					// text.
					if (mWebServerURLPreference.getText().length() > 0) {
						confirmText += "\n" + getString(R.string.biz_confirm_webserver_title) + "\n";
						confirmText += mWebServerURLPreference.getText() + "\n";
					}
					confirmText += "\n" + getString(R.string.biz_confirm_naslist_title) + "\n";
					// The NAS count is formatted into the resource pattern; with three NAS entries
					// the argument is 3.
					confirmText += String.format(getString(R.string.biz_confirm_naslist), mBizNasListPreference.getBizNasListCount()) + "\n";
					// NASの自動登録、編集時の名前更新はOFFで固定
					confirmText += "\n" + getString(R.string.biz_confirm_nasregist_title) + "\n";
					// These two fixed lines match outputPrefFile, which always writes
					// mNasRegistFlg and mShowNameFlg as false.
					confirmText += getString(R.string.biz_confirm_nasregist_nas_regist_off) + "\n";
					confirmText += getString(R.string.biz_confirm_nasregist_show_name_off) + "\n";
					// Records whether any explorer permission box is checked. If none is, the
					// single "not" line is shown in place of an empty section.
					boolean isCheck = false;
					confirmText += "\n" + getString(R.string.biz_confirm_explorer_title) + "\n";
					if (mDownloadFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.download_regist_check) + "\n";
					}
					if (mUploadFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.upload_regist_check) + "\n";
					}
					if (mMakedirFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.makedir_regist_check) + "\n";
					}
					if (mRemakethumbnailFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.remakethumbnail_regist_check) + "\n";
					}
					if (mMakeURLFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.makeURL_regist_check) + "\n";
					}
					if (mCopyFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.copy_regist_check) + "\n";
					}
					if (mMoveFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.move_regist_check) + "\n";
					}
					if (mRenameFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.rename_regist_check) + "\n";
					}
					if (mDeleteFlgPreference.isChecked()) {
						isCheck = true;
						confirmText += getString(R.string.delete_regist_check) + "\n";
					}
					if (!isCheck) {
						confirmText += getString(R.string.biz_confirm_explorer_not) + "\n";
					}
					confirmText += "\n" + getString(R.string.biz_confirm_extension_title) + "\n";
					if (mExtensionFlgPreference.isChecked()) {
						confirmText += getString(R.string.biz_confirm_extension_on) + "\n";
						ArrayList<String> extensionList = mExtensionListPreference.getList();
						confirmText += getString(R.string.biz_confirm_extension_list);
						// The extensions are joined with commas and no trailing comma; a list of
						// jpg and png gives "jpg,png".
						for (int i = 0; i < extensionList.size(); i++) {
							confirmText += extensionList.get(i);
							if (i + 1 < extensionList.size()) {
								confirmText += ",";
							}
						}
						confirmText += "\n";
					} else {
						confirmText += getString(R.string.biz_confirm_extension_off) + "\n";
					}
					confirmText += "\n" + getString(R.string.biz_confirm_terminal_title) + "\n";
					// The whitelist is tested first and the blacklist only in the else branch.
					// This matches checkEnable, which never leaves both flags checked.
					if (mWhitelistFlgPreference.isChecked()) {
						confirmText += getString(R.string.biz_confirm_terminal_white);
						confirmText += mWhitelistURLPreference.getText().toString() + "\n";
						// The ID count line is added only for a non-empty list; with 2 IDs the
						// pattern receives 2.
						int whiteList = mWhitelistListPreference.getList().size(); 
						if (whiteList > 0) {
							confirmText += String.format(getString(R.string.biz_confirm_terminal), whiteList) + "\n";
						}
					} else {
						if (mBlacklistFlgPreference.isChecked()) {
							confirmText += getString(R.string.biz_confirm_terminal_black);
							confirmText += mBlacklistURLPreference.getText().toString() + "\n";
							int blackList = mBlacklistListPreference.getList().size(); 
							if (blackList > 0) {
								confirmText += String.format(getString(R.string.biz_confirm_terminal), blackList) + "\n";
							}
						} else {
							confirmText += getString(R.string.biz_confirm_terminal_not) + "\n";
						}
					}
					confirmText += "\n" + getString(R.string.biz_confirm_profile_policy_title) + "\n";
					if (mProfilePolicyFlgPreference.isChecked()) {
						confirmText += getString(R.string.biz_confirm_profile_policy_on) + "\n";
					} else {
						confirmText += getString(R.string.biz_confirm_profile_policy_off) + "\n";
					}
					confirmText += "\n" + getString(R.string.biz_confirm_useragent_title) + "\n";
					if (mUseragentFlgPreference.isChecked()) {
						confirmText += getString(R.string.biz_confirm_useragent_on) + "\n";
					} else {
						confirmText += getString(R.string.biz_confirm_useragent_off) + "\n";
					}
					editDialogBuilder.setMessage(confirmText);

					// OKボタンクリックの設定（処理開始／コピーメール送信／完了通知()）
					editDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// プロファイル作成日時の現在時刻を取得
							Date date = new Date(System.currentTimeMillis());
							// This replaces the creation time stamped by init, so outputPrefFile
							// records the moment of confirmation.
							mMakeDatetimePreference.setSummary(date.toString());

							// プロファイル保存ファイル書き込み
							mFinish = true;
							outputPrefFile();

							// プロファイルリストファイル更新
							BizListFile.getInstance().reloadBizList();

							// プロファイル分割保存
							Biz biz = new Biz();
							// The Biz object is loaded from the file outputPrefFile just wrote, so
							// the split save sees the confirmed values rather than the temporary
							// preferences.
							File file = new File(mPath);
							biz.setPreference(mActivity, file);
							biz.loadPref();
							// The first returned name is used as the list file and the rest as the
							// split parts. The code below reads index 0 unchecked, so this call
							// must return at least one name.
							ArrayList<String> fileNameList = BizFilePorter.getInstance().savePorterBiz(biz);

							// Applyパスワードを保存
							ApplyPasswordAccessor.ApplyPasswordPreference applyPass = new ApplyPasswordAccessor.ApplyPasswordPreference();
							// The apply password is stored in its own preference file through
							// ApplyPasswordAccessor, apart from the profile.
							applyPass.mApplyPassword = mBizApplyPasswordPreference.getText();
							ApplyPasswordAccessor.outputPrefFile(mActivity, ApplyPasswordAccessor.getPrefFilePathPass(mActivity), applyPass);

							// プロファイル分割保存ファイルlistファイルをexport
							// （モード変更並びパスワードでの暗号化処理）
							String resultPath = BizFilePorter.getInstance().exportPreferenceFileSd(fileNameList.get(0), "Encryption", mBizApplyPasswordPreference.getText());

							// プロファイル分割保存ファイルexport
							for (int i = 1; fileNameList.size() > i; i++) {
								BizFilePorter.getInstance().exportPreferenceFileSd(fileNameList.get(i), null, mBizApplyPasswordPreference.getText());
							}

							// OKで完了表示
							AlertDialog.Builder completeDialogBuilder  = new AlertDialog.Builder(mActivity);
							// Only the first export's path decides success. A non-null path leads
							// to the mail offer; null leads to an error dialog.
							if (resultPath != null) {
								// メール送信するかダイアログ表示

								// メール送信
								final File outputFile = new File(resultPath);
								completeDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										IntentMailSend mail = new IntentMailSend(mActivity);
										// The mail is sent with empty strings for the first three
										// arguments and text/plain as the type. finish() follows
										// at once; mFinish is already true, so onDestroy leaves
										// the saved file alone.
										mail.mailSend("", "", "", outputFile, "text/plain");
										finish();
									}  
								});  
								// メール送信キャンセル
								completeDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){  
										finish();
									}
								});
								completeDialogBuilder.setTitle(getString(R.string.biz_edit_output));
								String errorString = "";
								errorString += getString(R.string.biz_output_complete_start);
								errorString += "\n\n\ufffd@*" + outputFile.getParent();
								errorString += "\n\n" + getString(R.string.biz_output_complete_end);
								completeDialogBuilder.setMessage(errorString);
								completeDialogBuilder.create().show();

							} else {
								// OKボタン押下でのみ戻る操作可能
								completeDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								// Not cancelable, so the only way out is OK, which finishes the
								// activity.
								completeDialogBuilder.setCancelable(false);
								completeDialogBuilder.setTitle(getString(R.string.error));
								completeDialogBuilder.setMessage(getString(R.string.biz_output_error));
								completeDialogBuilder.create().show();
							}
							
						}
					});
				}
			}
			// プロファイル登録キャンセル時の処理設定
            editDialogBuilder.setNeutralButton(getString(R.string.cancel_regist), new DialogInterface.OnClickListener() {
                // Discards the session: a new profile's file is deleted, and an edited one gets
                // its snapshot back. mFinish is then set so onDestroy does not repeat the work.
                public void onClick(DialogInterface dialog, int which) {
					// 新規登録時はファイルそのものの削除、
					// 変更時は変更前の状態に戻す
					if (mRegist) {
						File listfile = new File(mPath);
						listfile.delete();
					} else {
						restore();
					}
					mFinish = true;
                    finish();
                }
            });
            // キャンセルボタンの設定
			editDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
			editDialogBuilder.setCancelable(true);
			editDialogBuilder.create().show();
		} else {
			// 変更がなかったら終了判定は無し。確認ダイアログは出さない
        	finish();
		}
	}

	/**
	 * Resets every control for a new profile. Passwords and names become "", flags are unchecked,
	 * lists are emptied, and the date is stamped. The three URL fields get a template made of
	 * header, example and footer strings.
	 */
	private void init() {
		// 起動後に追加したときの初期設定
		// 内部保持しているリストの削除
		// コントロール類の初期化 左カラム
		mManagerPasswordPreference.setText("");
		mBizApplyPasswordPreference.setText("");
		mWebServerURLPreference.init();
		// The same header and footer are given to setShowTextView in onCreate, so the template
		// text lines up with what the control shows around it.
		mWebServerURLPreference.setText(getString(R.string.url_webserver_header) + getString(R.string.biz_webserver_example) + getString(R.string.url_webserver_footer));
		mProfileNamePreference.setSummary("");
		Date date = new Date(System.currentTimeMillis());
		// A provisional stamp; the OK handler overwrites it with the confirmation time.
		mMakeDatetimePreference.setSummary(date.toString());
		mBizNasListPreference.init();
		mBizNasListPreference.setList(new ArrayList<Nas>());
		mDownloadFlgPreference.setChecked(false);
		mUploadFlgPreference.setChecked(false);
		mMakedirFlgPreference.setChecked(false);
		mRemakethumbnailFlgPreference.setChecked(false);
		mMakeURLFlgPreference.setChecked(false);
		mCopyFlgPreference.setChecked(false);
		mMoveFlgPreference.setChecked(false);
		mRenameFlgPreference.setChecked(false);
		mDeleteFlgPreference.setChecked(false);
		mExtensionFlgPreference.setChecked(false);
		mExtensionListPreference.init();
		mExtensionListPreference.setList(new ArrayList<String>());
		mProfilePolicyFlgPreference.setChecked(false);
		mUseragentFlgPreference.setChecked(false);
		// コントロール類の初期化 右カラム
		mWhitelistFlgPreference.setChecked(false);
		mWhitelistURLPreference.init();
		mWhitelistURLPreference.setText(getString(R.string.url_whitelist_header) + getString(R.string.url_whitelist_example) + getString(R.string.url_whitelist_footer));
		mWhitelistNamePreference.setSummary("");
		mWhitelistListPreference.setList(new ArrayList<String>());
		mBlacklistFlgPreference.setChecked(false);
		mBlacklistURLPreference.init();
		mBlacklistURLPreference.setText(getString(R.string.url_blacklist_header) + getString(R.string.url_blacklist_example) + getString(R.string.url_blacklist_footer));
		mBlacklistNamePreference.setSummary("");
		mBlacklistListPreference.setList(new ArrayList<String>());
	}

	/**
	 * Called once in onCreate, after init or loadPreferenceFile and before checkEnable. The
	 * snapshot therefore holds the values as loaded, before checkEnable rewrites any summaries.
	 */
	private void backUp() {
		// 起動時の変更前情報をバックアップ
		mManagerPassword = mManagerPasswordPreference.getText();
		mBizApplyPassword = mBizApplyPasswordPreference.getText();
		mWebServerURL = mWebServerURLPreference.getText();
		// toString needs a non-null summary. For a new profile, init guarantees this by setting ""
		// on the profile name, whitelist name and blacklist name.
		mProfileName = mProfileNamePreference.getSummary().toString();
		mMakeDatetime = mMakeDatetimePreference.getSummary().toString();
		mBizNasList = mBizNasListPreference.getList();
		mDownloadFlg = mDownloadFlgPreference.isChecked();
		mUploadFlg = mUploadFlgPreference.isChecked();
		mMakedirFlg = mMakedirFlgPreference.isChecked();
		mRemakethumbnailFlg = mRemakethumbnailFlgPreference.isChecked();
		mMakeURLFlg = mMakeURLFlgPreference.isChecked();
		mCopyFlg = mCopyFlgPreference.isChecked();
		mMoveFlg = mMoveFlgPreference.isChecked();
		mRenameFlg = mRenameFlgPreference.isChecked();
		mDeleteFlg = mDeleteFlgPreference.isChecked();
		mExtensionFlg = mExtensionFlgPreference.isChecked();
		mExtensionList = mExtensionListPreference.getList();
		mProfilePolicyFlg = mProfilePolicyFlgPreference.isChecked();
		mUseragentFlg = mUseragentFlgPreference.isChecked();
		mWhitelistFlg = mWhitelistFlgPreference.isChecked();
		mWhitelistURL = mWhitelistURLPreference.getText();
		mWhitelistName =mWhitelistNamePreference.getSummary().toString();
		mWhitelistIDList = mWhitelistListPreference.getList();
		mBlacklistIDFlg = mBlacklistFlgPreference.isChecked();
		mBlacklistURL = mBlacklistURLPreference.getText();
		mBlacklistName = mBlacklistNamePreference.getSummary().toString();
		mBlacklistIDList = mBlacklistListPreference.getList();
	}

	/**
	 * The exact inverse of backUp, one field at a time. It is used by onDestroy and by
	 * cancel_regist, and only for a profile that was not new.
	 */
	private void restore() {
		// 変更前状態に戻す
		mManagerPasswordPreference.setText(mManagerPassword);
		mBizApplyPasswordPreference.setText(mBizApplyPassword);
		mWebServerURLPreference.setText(mWebServerURL);
		mProfileNamePreference.setSummary(mProfileName);
		mMakeDatetimePreference.setSummary(mMakeDatetime);
		mBizNasListPreference.setList(mBizNasList);
		mDownloadFlgPreference.setChecked(mDownloadFlg);
		mUploadFlgPreference.setChecked(mUploadFlg);
		mMakedirFlgPreference.setChecked(mMakedirFlg);
		mRemakethumbnailFlgPreference.setChecked(mRemakethumbnailFlg);
		mMakeURLFlgPreference.setChecked(mMakeURLFlg);
		mCopyFlgPreference.setChecked(mCopyFlg);
		mMoveFlgPreference.setChecked(mMoveFlg);
		mRenameFlgPreference.setChecked(mRenameFlg);
		mDeleteFlgPreference.setChecked(mDeleteFlg);
		mExtensionFlgPreference.setChecked(mExtensionFlg);
		mExtensionListPreference.setList(mExtensionList);
		mProfilePolicyFlgPreference.setChecked(mProfilePolicyFlg);
		mUseragentFlgPreference.setChecked(mUseragentFlg);
		mWhitelistFlgPreference.setChecked(mWhitelistFlg);
		mWhitelistURLPreference.setText(mWhitelistURL);
		mWhitelistNamePreference.setSummary(mWhitelistName);
		mWhitelistListPreference.setList(mWhitelistIDList);
		mBlacklistFlgPreference.setChecked(mBlacklistIDFlg);
		mBlacklistURLPreference.setText(mBlacklistURL);
		mBlacklistNamePreference.setSummary(mBlacklistName);
		mBlacklistListPreference.setList(mBlacklistIDList);
	}

	private void loadPreferenceFile() {
		// If the loader returns null, no control is touched and each keeps the value it was
		// inflated with from the temporary shared preferences.
		BizPreferenceAccessor.BizPreference pref = BizPreferenceAccessor.loadPrefFileBiz(this, new File(mPath));
		if (pref != null) {
			mManagerPasswordPreference.setText(pref.mManagerPassword);
			mBizApplyPasswordPreference.setText(pref.mBizApplyPassword);
			mWebServerURLPreference.setText(pref.mWebServerURL);
			mProfileNamePreference.setSummary(pref.mProfileName);
			mMakeDatetimePreference.setSummary(pref.mMakeDatetime);
			mBizNasListPreference.setList(pref.mNasList);
			mDownloadFlgPreference.setChecked(pref.mDownloadFlg);
			mUploadFlgPreference.setChecked(pref.mUploadFlg);
			mMakedirFlgPreference.setChecked(pref.mMakedirFlg);
			mRemakethumbnailFlgPreference.setChecked(pref.mRemakethumbnailFlg);
			mMakeURLFlgPreference.setChecked(pref.mMakeURLFlg);
			mCopyFlgPreference.setChecked(pref.mCopyFlg);
			mMoveFlgPreference.setChecked(pref.mMoveFlg);
			mRenameFlgPreference.setChecked(pref.mRenameFlg);
			mDeleteFlgPreference.setChecked(pref.mDeleteFlg);
			mExtensionFlgPreference.setChecked(pref.mExtensionFlg);
			mExtensionListPreference.setList(pref.mExtensionList);
			mProfilePolicyFlgPreference.setChecked(pref.mProfilePolicyFlg);
			mUseragentFlgPreference.setChecked(pref.mUseragentFlg);
			mWhitelistFlgPreference.setChecked(pref.mWhitelistFlg);
			mWhitelistURLPreference.setText(pref.mWhitelistURL);
			mWhitelistNamePreference.setSummary(pref.mWhitelistName);
			mWhitelistListPreference.setList(pref.mWhitelistList);
			mBlacklistFlgPreference.setChecked(pref.mBlacklistFlg);
			mBlacklistURLPreference.setText(pref.mBlacklistURL);
			mBlacklistNamePreference.setSummary(pref.mBlacklistName);
			mBlacklistListPreference.setList(pref.mBlacklistList);
		}
	}

	/**
	 * Builds a BizPreference from the current controls and writes it to mPath. Only the OK handler
	 * calls it, so it is the one place the real profile file is written.
	 */
	private void outputPrefFile() {
		Log.d(TAG, "outputPrefFile : path = " + mPath);
		BizPreferenceAccessor.BizPreference pref = new BizPreferenceAccessor.BizPreference();
		pref.mFile = null;
		pref.mManagerPassword = mManagerPasswordPreference.getText();
		pref.mBizApplyPassword = mBizApplyPasswordPreference.getText();
		pref.mWebServerURL = mWebServerURLPreference.getText();
		// The profile name and the filter names come from summaries that checkEnable derived from
		// the URLs, not from any text the user typed into them.
		pref.mProfileName = mProfileNamePreference.getSummary().toString();
		pref.mMakeDatetime = mMakeDatetimePreference.getSummary().toString();
		pref.mNasList = mBizNasListPreference.getList();
		pref.mDownloadFlg = mDownloadFlgPreference.isChecked();
		pref.mUploadFlg = mUploadFlgPreference.isChecked();
		pref.mMakedirFlg = mMakedirFlgPreference.isChecked();
		pref.mRemakethumbnailFlg = mRemakethumbnailFlgPreference.isChecked();
		pref.mMakeURLFlg = mMakeURLFlgPreference.isChecked();
		pref.mCopyFlg = mCopyFlgPreference.isChecked();
		pref.mMoveFlg = mMoveFlgPreference.isChecked();
		pref.mRenameFlg = mRenameFlgPreference.isChecked();
		pref.mDeleteFlg = mDeleteFlgPreference.isChecked();
		pref.mExtensionFlg = mExtensionFlgPreference.isChecked();
		pref.mExtensionList = mExtensionListPreference.getList();
		// Both flags are always written as false, as the confirm summary states.
		pref.mNasRegistFlg = false;
		pref.mShowNameFlg = false;
		pref.mProfilePolicyFlg = mProfilePolicyFlgPreference.isChecked();
		pref.mUseragentFlg = mUseragentFlgPreference.isChecked();
		pref.mWhitelistFlg = mWhitelistFlgPreference.isChecked();
		pref.mWhitelistURL = mWhitelistURLPreference.getText();
		pref.mWhitelistName = mWhitelistNamePreference.getSummary().toString();
		pref.mWhitelistList = mWhitelistListPreference.getList();
		pref.mBlacklistFlg = mBlacklistFlgPreference.isChecked();
		pref.mBlacklistURL = mBlacklistURLPreference.getText();
		pref.mBlacklistName = mBlacklistNamePreference.getSummary().toString();
		pref.mBlacklistList = mBlacklistListPreference.getList();
		BizPreferenceAccessor.outputPrefFile(this, mPath, pref);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A FILE_NAME extra means an existing profile is being edited; without it a new path is
		// chosen below.
		mPath = getIntent().getStringExtra("FILE_NAME");
		if (mPath == null) {
			// 未使用のプロファイルファイル番号を探す
			int maxProfileNo = 0;
			// Probes biz_preference0.xml, biz_preference1.xml and so on, and takes the first name
			// that does not exist. If 0 and 1 exist, mPath becomes biz_preference2.xml. Nothing is
			// created here, and the loop only ends at a missing name.
			do {
				File listfile = new File(PreferencesAccessor.getPrefDir(this)
						+ "biz_preference" + Integer.toString(maxProfileNo) + ".xml");
				if (!listfile.exists()) {
					mRegist = true;
					mPath = listfile.getPath();
					break;
				}
				maxProfileNo ++;
			} while(true);
		}

		// 一時使用ファイル用意
		getPreferenceManager().setSharedPreferencesName("preference_temp.xml");
		// The preference name is set first, so the controls inflated here persist their values to
		// the scratch file preference_temp.xml and not to mPath.
		addPreferencesFromResource(R.xml.biz_pref);

		// コントロール類の取得 左カラム
		mManagerPasswordPreference = (EditTextPreference) findPreference("manager_password");
		mBizApplyPasswordPreference = (EditTextPreference) findPreference("biz_apply_password");
		mWebServerURLPreference = (InputTextPreference) findPreference("webserver_url");
		// The web server URL control shows its text between the header and footer strings that
		// init also uses for its template.
		mWebServerURLPreference.setShowTextView(getString(R.string.url_webserver_header), getString(R.string.url_webserver_footer));
		mProfileNamePreference = findPreference("profile_name");
		mMakeDatetimePreference = findPreference("make_datetime");
		mBizNasListPreference = (BizNasListPreference) findPreference("biznas_list");
		mBizNasListPreference.setMaxListSize(USERNAS_LIST_SIZE);
		mDownloadFlgPreference = (CheckBoxPreference) findPreference("download_flg");
		mUploadFlgPreference = (CheckBoxPreference) findPreference("upload_flg");
		mMakedirFlgPreference = (CheckBoxPreference) findPreference("makedir_flg");
		mRemakethumbnailFlgPreference = (CheckBoxPreference) findPreference("remakethumbnail_flg");
		mMakeURLFlgPreference = (CheckBoxPreference) findPreference("makeURL_flg");
		mCopyFlgPreference = (CheckBoxPreference) findPreference("copy_flg");
		mMoveFlgPreference = (CheckBoxPreference) findPreference("move_flg");
		mRenameFlgPreference = (CheckBoxPreference) findPreference("rename_flg");
		mDeleteFlgPreference = (CheckBoxPreference) findPreference("delete_flg");
		mExtensionFlgPreference = (CheckBoxPreference) findPreference("extension_flg");
		mExtensionListPreference = (StringListPreference) findPreference("extension_list");
		mExtensionListPreference.setMaxListSize(EXTENSION_LIST_SIZE);
		mExtensionListPreference.setTextSize(getResources().getDimension(R.dimen.extension_text_size));
		// Each list control gets its own key here; the whitelist and blacklist lists below are
		// configured the same way with the ID size and the terminal list text size.
		mExtensionListPreference.setTextWatcher("extension_list");
		mProfilePolicyFlgPreference = (CheckBoxPreference) findPreference("profilepolicy_flg");
		mUseragentFlgPreference = (CheckBoxPreference) findPreference("useragent_flg");
		mWhitelistFlgPreference = (CheckBoxPreference) findPreference("whitelist_flg");
		mWhitelistURLPreference = (InputTextPreference) findPreference("whitelist_url");
		mWhitelistURLPreference.setShowTextView(getString(R.string.url_whitelist_header), getString(R.string.url_whitelist_footer));
		mWhitelistNamePreference = findPreference("whitelist_name");
		mWhitelistListPreference = (StringListPreference) findPreference("whitelist_list");
		mWhitelistListPreference.setMaxListSize(ID_LIST_SIZE);
		mWhitelistListPreference.setTextSize(getResources().getDimension(R.dimen.terminallist_text_size));
		mWhitelistListPreference.setTextWatcher("whitelist_list");
		mBlacklistFlgPreference = (CheckBoxPreference) findPreference("blacklist_flg");
		mBlacklistURLPreference = (InputTextPreference) findPreference("blacklist_url");
		mBlacklistURLPreference.setShowTextView(getString(R.string.url_blacklist_header), getString(R.string.url_blacklist_footer));
		mBlacklistNamePreference = findPreference("blacklist_name");
		mBlacklistListPreference = (StringListPreference) findPreference("blacklist_list");
		mBlacklistListPreference.setMaxListSize(ID_LIST_SIZE);
		mBlacklistListPreference.setTextSize(getResources().getDimension(R.dimen.terminallist_text_size));
		mBlacklistListPreference.setTextWatcher("blacklist_list");
		
		// Preferenceファイルデータ編集処理
		if (mRegist) {
			// A new profile starts from init's defaults; an existing one is filled from its file.
			init();
		} else {
			loadPreferenceFile();
		}

		// 編集可否のチェックと画面制御
		backUp();
		// checkEnable fills the prompts and derived names and sets mChanged. The line after it
		// clears mChanged, so opening an existing profile and leaving without edits shows no
		// dialog.
		checkEnable();
		mChanged = false;

		// 各項目のリスナーとして登録
		// 左カラム
		mManagerPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// Each listener returns false so the framework discards newValue. Any value is applied
			// by the explicit setText or setChecked call, and checkEnable then revalidates.
			public boolean onPreferenceChange(
					Preference preference, Object newValue) {
				mManagerPasswordPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});
		mBizApplyPasswordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(
					Preference preference, Object newValue) {
				mBizApplyPasswordPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});
		// Unlike the password listeners this one applies no value; checkEnable reads whatever
		// getText returns.
		mWebServerURLPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				checkEnable();
				return false;
			}
		});
		mProfileNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// These display-only entries reject every change; only code sets their summaries.
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				return false;
			}
		});
		mMakeDatetimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				return false;
			}
		});
		mBizNasListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				checkEnable();
				return false;
			}
		});
		mDownloadFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Boolean.valueOf(true).equals(newValue) is true only for a Boolean true value, so
				// null or any other object leaves the box unchecked. The same pattern is used by
				// every checkbox below.
				mDownloadFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mUploadFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUploadFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mMakedirFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mMakedirFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mRemakethumbnailFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mRemakethumbnailFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mMakeURLFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mMakeURLFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mCopyFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mCopyFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mMoveFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mMoveFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mRenameFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mRenameFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mDeleteFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mDeleteFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mExtensionFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mExtensionFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mExtensionListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkEnable();
				return false;
			}
		});
		mProfilePolicyFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mProfilePolicyFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mUseragentFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mUseragentFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		// 右カラム
		mWhitelistFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// Checking the whitelist makes checkEnable uncheck and disable the blacklist flag, and
			// unchecking it enables that flag again.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mWhitelistFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mWhitelistURLPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkEnable();
				return false;
			}
		});
		mWhitelistNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});
		mWhitelistListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkEnable();
				return false;
			}
		});
		mBlacklistFlgPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// The blacklist flag is disabled while the whitelist is checked, so this fires only
			// with the whitelist off, and checkEnable then disables the whitelist flag.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mBlacklistFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});
		mBlacklistURLPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkEnable();
				return false;
			}
		});
		mBlacklistNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				return false;
			}
		});
		mBlacklistListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				checkEnable();
				return false;
			}
		});

		// 確定ボタンの押下時の処理
		ButtonPreference ok = (ButtonPreference) findPreference("biz_ok");
		// The confirm button takes the same path as the back key.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishConfirm();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only REQUEST_BIZNAS_REGIST is handled. RESULT_CANCELED is ignored, and any other non-OK
		// code is only logged.
		boolean err = false;
		Log.w(TAG, "result code. request = " + requestCode + " : result = " + resultCode);
		switch (requestCode) {
		case WebAccess.REQUEST_BIZNAS_REGIST:
			if (resultCode == RESULT_OK) {
				try {
					if (intent.getStringExtra("FILE_NAME") != null) {
						String path = intent.getStringExtra("FILE_NAME");
						File file = new File(path);

						Nas nas = new Nas();
						// The Nas is loaded from the returned file, and delete is called on it
						// before it is handed to the list control.
						nas.setPreference(mActivity, file);
						nas.loadPref();
						nas.delete();

						// EDIT_NUMBER defaults to -1, which appends the NAS. A value of 0 or more
						// replaces the entry at that position.
						int position = intent.getIntExtra("EDIT_NUMBER", -1);
						if (position > -1) {
							mBizNasListPreference.editAdapterNasList(nas, position);
						} else {
							mBizNasListPreference.addAdapterNasList(nas);
						}
					}
				} catch (Exception e) {
					// Any failure while loading or inserting is logged and swallowed, leaving the
					// list unchanged.
					Log.w(TAG, e.toString());
					e.printStackTrace();
				}
			} else if (resultCode != RESULT_CANCELED) {
				err = true;
			}
			break;

		default:
			break;
		}
		if (err) {
			Log.w(TAG, "result code error. request = " + requestCode + " : result = " + resultCode);
		}
	}

	/**
	 * Recomputes mChecked from scratch: it starts true and each missing required input clears it.
	 * It also writes the prompt summaries that finishConfirm matches, derives the profile and
	 * filter names from their URLs, and enforces the whitelist and blacklist exclusivity. It sets
	 * mChanged on every call.
	 */
	private void checkEnable() {
		mChecked = true;
		// Password summaries are reset to "" so a password is never shown; the tests below put a
		// prompt back only when the text is empty.
		mManagerPasswordPreference.setSummary("");
		mBizApplyPasswordPreference.setSummary("");
		if (mExtensionFlgPreference.isChecked()) {
			mExtensionListPreference.setEnabled(true);
			// The summary is the list's toString; extensions jpg and png show as "[jpg, png]". An
			// empty list fails validation only while the flag is checked.
			mExtensionListPreference.setSummary(mExtensionListPreference.getList().toString());
			if (mExtensionListPreference.getList().size() == 0) {
				mChecked = false;
			}
		} else {
			mExtensionListPreference.setEnabled(false);
			mExtensionListPreference.setSummary("");
		}
		// toString on getText needs non-null text; init sets "" for a new profile.
		if (mManagerPasswordPreference.getText().toString().length() > 0) {
			mManagerPasswordPreference.setSummary("");
		} else {
			mManagerPasswordPreference.setSummary(getString(R.string.manager_password_input));
			mChecked = false;
		}
		if (mBizApplyPasswordPreference.getText().toString().length() > 0) {
			mBizApplyPasswordPreference.setSummary("");
		} else {
			mBizApplyPasswordPreference.setSummary(getString(R.string.biz_apply_password_input));
			mChecked = false;
		}
		// An empty NAS list fails validation but gets no summary prompt, so finishConfirm checks
		// the count itself.
		if (mBizNasListPreference.getBizNasListCount() == 0) {
			mChecked = false;
		}
		// A URL enables the profile policy option, and the profile name is parsed from it. The
		// name is kept only if it is longer than the footer string: with a 4-character footer, a
		// parsed name of 4 characters or fewer is replaced by "".
		if (mWebServerURLPreference.getText().length() > 0) {
			mProfilePolicyFlgPreference.setEnabled(true);
			String httpURL = mWebServerURLPreference.getText();
			mWebServerURLPreference.setSummary(httpURL);
			String profileName = BizUtil.parseFileNameFromURL(httpURL);
			if (profileName.length() > getString(R.string.url_webserver_footer).length()) {
				mProfileNamePreference.setSummary(profileName);
			} else {
				mProfileNamePreference.setSummary("");
			}
		} else {
			// With no URL, prompts are shown and the profile policy option is unchecked and
			// disabled.
			mProfileNamePreference.setSummary(getString(R.string.profile_name_input));
			mWebServerURLPreference.setSummary(getString(R.string.biz_webserver_input));
			mProfilePolicyFlgPreference.setChecked(false);
			mProfilePolicyFlgPreference.setEnabled(false);
		}
		// An empty derived name becomes the prompt and fails validation. With an empty URL the
		// summary already holds the prompt from above, so this test passes and mChecked is left
		// unchanged.
		if (mProfileNamePreference.getSummary().toString().length() > 0) {
			mProfileNamePreference.setSummary(mProfileNamePreference.getSummary().toString());
		} else {
			mProfileNamePreference.setSummary(getString(R.string.profile_name_input));
			mChecked = false;
		}
		mMakeDatetimePreference.setSummary(mMakeDatetimePreference.getSummary().toString());
		// While the whitelist is checked, the blacklist flag is forced off and disabled. The
		// whitelist URL and name go through the same derivation as the web server URL, except that
		// here an empty URL fails validation.
		if (mWhitelistFlgPreference.isChecked()) {
			mBlacklistFlgPreference.setEnabled(false);
			mBlacklistFlgPreference.setChecked(false);
			mWhitelistURLPreference.setEnabled(true);
			mWhitelistNamePreference.setEnabled(true);
			mWhitelistListPreference.setEnabled(true);
			mWhitelistListPreference.setSummary(mWhitelistListPreference.getList().toString());
			if (mWhitelistURLPreference.getText().length() > 0) {
				String httpURL = mWhitelistURLPreference.getText();
				mWhitelistURLPreference.setSummary(httpURL);
				String profileName = BizUtil.parseFileNameFromURL(httpURL);
				if (profileName.length() > getString(R.string.url_whitelist_footer).length()) {
					mWhitelistNamePreference.setSummary(profileName);
				} else {
					mWhitelistNamePreference.setSummary("");
				}
			} else {
				mWhitelistURLPreference.setSummary(getString(R.string.biz_whitelist_input));
				mChecked = false;
			}
			// The name summary is either a parsed name, "", or the prompt. Only "" fails here; it
			// becomes the whitelist_name_input prompt that finishConfirm later matches.
			if (mWhitelistNamePreference.getSummary().toString().length() > 0) {
				mWhitelistNamePreference.setSummary(mWhitelistNamePreference.getSummary().toString());
			} else {
				mWhitelistNamePreference.setSummary(getString(R.string.whitelist_name_input));
				mChecked = false;
			}
		} else {
			// With the whitelist off, its sub-controls are disabled and their summaries cleared to
			// "", so finishConfirm's prompt tests cannot match them; the blacklist flag becomes
			// selectable again.
			mWhitelistURLPreference.setEnabled(false);
			mWhitelistURLPreference.setSummary("");
			mWhitelistNamePreference.setEnabled(false);
			mWhitelistNamePreference.setSummary("");
			mWhitelistListPreference.setEnabled(false);
			mWhitelistListPreference.setSummary("");
			mBlacklistFlgPreference.setEnabled(true);
		}
		// This runs after the whitelist block, which has already unchecked the blacklist flag if
		// the whitelist is on. At most one flag stays checked, and the opposite flag is disabled
		// while its partner is on.
		if (mBlacklistFlgPreference.isChecked()) {
			mWhitelistFlgPreference.setEnabled(false);
			mWhitelistFlgPreference.setChecked(false);
			mBlacklistURLPreference.setEnabled(true);
			mBlacklistNamePreference.setEnabled(true);
			mBlacklistListPreference.setEnabled(true);
			mBlacklistListPreference.setSummary(mBlacklistListPreference.getList().toString());
			if (mBlacklistURLPreference.getText().length() > 0) {
				String httpURL = mBlacklistURLPreference.getText();
				mBlacklistURLPreference.setSummary(httpURL);
				String profileName = BizUtil.parseFileNameFromURL(httpURL);
				if (profileName.length() > getString(R.string.url_blacklist_footer).length()) {
					mBlacklistNamePreference.setSummary(profileName);
				} else {
					mBlacklistNamePreference.setSummary("");
				}
			} else {
				mBlacklistURLPreference.setSummary(getString(R.string.biz_blacklist_input));
				mChecked = false;
			}
			if (mBlacklistNamePreference.getSummary().toString().length() > 0) {
				mBlacklistNamePreference.setSummary(mBlacklistNamePreference.getSummary().toString());
			} else {
				mBlacklistNamePreference.setSummary(getString(R.string.blacklist_name_input));
				mChecked = false;
			}
		} else {
			// Mirror of the whitelist-off branch: blacklist sub-controls are disabled and cleared,
			// and the whitelist flag is re-enabled.
			mBlacklistURLPreference.setEnabled(false);
			mBlacklistURLPreference.setSummary("");
			mBlacklistNamePreference.setEnabled(false);
			mBlacklistNamePreference.setSummary("");
			mBlacklistListPreference.setEnabled(false);
			mBlacklistListPreference.setSummary("");
			mWhitelistFlgPreference.setEnabled(true);
		}
		// Set unconditionally, including by the initial call in onCreate, which is why onCreate
		// clears it right after.
		mChanged = true;
	}

}
