/*
 * An Android preference screen that creates or edits one NAS connection profile kept in an XML
 * file at mPath. onCreate picks new-profile mode (no FILE_NAME extra) or edit mode (load the
 * file), snapshots the values with backUp, then attaches listeners that store each edit and rerun
 * checkName, checkNasDnsName or checkEnable to refresh summaries, enable dependent fields and
 * recompute mChecked. The back key and the OK button both go through finishConfirm, whose dialog
 * either writes the file and returns its path or discards the edit. onStop undoes unconfirmed work
 * by deleting a new file or restoring the snapshot, guided by the shared flags mFinish, mRegist,
 * mChanged and mChecked.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.nas.ButtonPreference;
import jp.co.belviren.WebAccess.nas.NasListPreference;
import jp.co.belviren.WebAccess.nas.NasPreferenceAccessor;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.ValidationUtil;
import jp.co.belviren.WebAccessBiz.R;

public class BizNasPreferenceActivity extends PreferenceActivity {
	private static final String TAG = "BizNasPreferenceActivity";
	/**
	 * Set true only by the two dialog buttons that end the activity, so onStop skips its cleanup
	 * after a confirmed save or discard.
	 */
	private boolean mFinish = false;
	Activity mActivity = this;
	/**
	 * True when no FILE_NAME extra was given; mPath then names a new file that is deleted if the
	 * user leaves without saving.
	 */
	boolean mRegist = false;
	/**
	 * Cleared at the end of onCreate; checkEnable sets it again, and every listener reaches
	 * checkEnable, so any edit after startup makes finishConfirm show its dialog.
	 */
	boolean mChanged = false;
	/**
	 * Result of the last checkEnable run: true only when every enabled required field has text.
	 */
	boolean mChecked = false;
	String mPath;

	@Override
	protected void onStop()
	{
		// A plain finish() from finishConfirm leaves mFinish false, so this branch still runs; it
		// only restores unchanged values then, because that path needs mRegist false.
		if (!mFinish)
		{
			if (mRegist)
			{
				// The new profile file may never have been written; File.delete then just returns
				// false.
				File del = new File(mPath);
				del.delete();
			}
			else
			{
				restore();
			}
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Returning true consumes the back key, so the activity only closes through finishConfirm.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishConfirm();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void finishConfirm()
	{
		// An existing profile with no edits closes at once without a dialog.
		if (mChanged || mRegist)
		{
			final AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(this);
			editDialogBuilder.setTitle(getString(R.string.nas_edit_exit));
			// Each missing field is detected by comparing its summary with the prompt text that
			// checkName, checkNasDnsName or checkEnable put there for an empty value; the DNS name
			// summary holds its own text, so empty means "". No positive button is added here, so
			// the user can only discard or go back.
			if (!mChecked)
			{
				String strMessage = getString(R.string.nas_edit_exit_message_start);
				if (mNamePreference.isEnabled() &&
						mNamePreference.getSummary().equals(getString(R.string.nas_display_name_input)))
				{
					strMessage += "\n\n *" + getString(R.string.nas_display_name);
				}
				if (mNasNamePreference.isEnabled() &&
						mNasNamePreference.getSummary().equals(getString(R.string.nas_name_input)))
				{
					strMessage += "\n\n *" + getString(R.string.nas_name);
				}
				if (mLoginPreference.isEnabled() &&
						mLoginPreference.getSummary().equals(getString(R.string.nas_user_name_input)))
				{
					strMessage += "\n\n *" + getString(R.string.nas_user_name);
				}
				if (mPasswordPreference.isEnabled() &&
						mPasswordPreference.getSummary().equals(getString(R.string.nas_password_input)))
				{
					strMessage += "\n\n *" + getString(R.string.nas_password);
				}
				if (mDnsNamePreference.isEnabled() &&
						mDnsNamePreference.getSummary().equals(""))
				{
					strMessage += "\n\n *" + getString(R.string.setting_external_dns_name);
				}
				strMessage += "\n\n" + getString(R.string.nas_edit_exit_message_end);
				editDialogBuilder.setMessage(strMessage);
			}
			else
			{
				// Spaces are stripped before validation, e.g. "my nas" becomes "mynas"; the
				// stripped value is what gets saved.
				String inputNasComName = mNasNamePreference.getText().replace(" ", "");
				// The NAS name rules apply only when the DNS field is disabled, which checkEnable
				// does exactly when the DNS checkbox is off.
				if ((!mDnsNamePreference.isEnabled()) &&
					(!ValidationUtil.isValidForLengthOfNasComName(inputNasComName) ||
					!ValidationUtil.isValidateForInputCharPatternOfNasComName(inputNasComName)))
				{
					String strMessage = getString(R.string.text_setting_buffaloname_alert_fail);
					strMessage += "\n\n" + getString(R.string.nas_edit_exit_message_end);
					editDialogBuilder.setMessage(strMessage);
				}
				else
				{
					// Written back before outputPrefFile so the file receives the stripped name.
					mNasNamePreference.setText(inputNasComName);
					editDialogBuilder.setMessage(getString(R.string.nas_edit_msg));
					editDialogBuilder.setPositiveButton(
							getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// Must be set before finish() so onStop keeps the file that is written
							// next.
							mFinish = true;
							outputPrefFile();
							File path = new File(mPath);
							// The path goes back under the same FILE_NAME key that the caller uses
							// as input; for a new profile it is the default file path.
							getIntent().putExtra("FILE_NAME", path.getPath());
							setResult(RESULT_OK, getIntent());
							finish();

						}
					});
				}
			}
			// Discard removes the new file or restores the snapshot itself, then sets mFinish so
			// onStop does not repeat the cleanup.
			editDialogBuilder.setNeutralButton(getString(R.string.cancel_regist),
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					if (mRegist)
					{
						File del = new File(mPath);
						del.delete();
					}
					else
					{
						restore();
					}
					mFinish = true;
					finish();
				}
			});
			// A null listener just closes the dialog and leaves the user on the screen.
			editDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
			editDialogBuilder.setCancelable(true);
			editDialogBuilder.create().show();
		}
		else
		{
			finish();
		}
	}

	/**
	 * Clears every field for a new profile, since the widgets are backed by the shared preferences
	 * file named in onCreate and would otherwise show whatever it last held.
	 */
	private void init()
	{
		mNamePreference.setText("");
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
	 * Snapshot of the field values as they stood after loading, used by restore when an edit is
	 * abandoned.
	 */
	private void backUp()
	{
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

	private void restore()
	{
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
	 * If the accessor returns null, no field is touched and the widgets keep their current stored
	 * values.
	 */
	private void loadPreferenceFile() {
		NasPreferenceAccessor.NasPreference pref = NasPreferenceAccessor.loadPrefFileNas(this, new File(mPath));
		if(pref != null) {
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
	 * Copies every widget value into a fresh profile object and hands it to the accessor to write
	 * at mPath.
	 */
	private void outputPrefFile() {
		Log.d(TAG, "outputPrefFile : path = " + mPath);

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
		NasPreferenceAccessor.outputPrefFile(this, mPath, pref);
	}

	NasListPreference mListPreference;
	EditTextPreference mNamePreference;
	EditTextPreference mNasNamePreference;
	CheckBoxPreference mDnsCheckPreference;
	EditTextPreference mDnsNamePreference;
	Preference mNasUrlPreference;
	CheckBoxPreference mLoginFlgPreference;
	CheckBoxPreference mPasswordFlgPreference;
	CheckBoxPreference mAutoLoginFlgPreference;
	EditTextPreference mLoginPreference;
	EditTextPreference mPasswordPreference;
	/**
	 * Snapshot fields filled by backUp and read back only by restore.
	 */
	String mName;
	String mNasName;
	String mDnsName;
	String mLogin;
	String mPassword;
	private int mIcon;
	boolean mLoginFlg;
	boolean mPasswordFlg;
	boolean mAutoLoginFlg;
	boolean mDnsCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Presence of this extra selects edit mode; the same key carries the saved path back in
		// the result.
		mPath = getIntent().getStringExtra("FILE_NAME");
		if (mPath == null)
		{
			File listfile = new File(PreferencesAccessor.getPrefDir(this) +
					"nasbiz_preference.xml");
			mRegist = true;
			mPath = listfile.getPath();
		}
		// Widget values persist into this scratch shared-preferences file; the real profile lives
		// only in the file at mPath.
		getPreferenceManager().setSharedPreferencesName("preference_temp.xml");
		addPreferencesFromResource(R.xml.nas_pref);
		mListPreference = (NasListPreference)findPreference("Icon");
		mNamePreference = (EditTextPreference)findPreference("Name");
		mNasNamePreference = (EditTextPreference)findPreference("NasName");
		mDnsCheckPreference = (CheckBoxPreference)findPreference(
				"external_dns_check");
		mDnsCheckPreference.setChecked(false);
		mDnsNamePreference = (EditTextPreference)findPreference(
				"external_dns_name");
		mLoginFlgPreference = (CheckBoxPreference)findPreference("login_flg");
		mPasswordFlgPreference = (CheckBoxPreference)findPreference("password_flg");
		mAutoLoginFlgPreference = (CheckBoxPreference)findPreference("autologin_flg");
		mLoginPreference = (EditTextPreference)findPreference("login");
		mPasswordPreference = (EditTextPreference)findPreference("password");
		mNasUrlPreference = findPreference("URL");
		
		if (mRegist) {
			init();
		}
		else {
			loadPreferenceFile();
		}

		// backUp must follow the load so the snapshot holds the loaded values, and mChanged is
		// reset last because the checks above always set it.
		backUp();
		checkName();
		checkNasDnsName();
		mChanged = false;

		mListPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				checkName();
				// Each listener returns false, so the framework does not store newValue itself;
				// this one only refreshes the model summary and enable state from the list's
				// current index.
				return false;
			}
		});

		mLoginFlgPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The checkbox is set by hand because the false return blocks the automatic
				// update; equals yields false for null or any non-Boolean value.
				mLoginFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});

		mLoginPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mLoginPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});

		mPasswordFlgPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mPasswordFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});

		mPasswordPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mPasswordPreference.setText(newValue.toString());
				checkEnable();
				return false;
			}
		});

		mNamePreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mNamePreference.setText(newValue.toString());
				checkName();
				return false;
			}
		});

		mNasNamePreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mNasNamePreference.setText(newValue.toString());
				checkNasDnsName();
				return false;
			}
		});

		mAutoLoginFlgPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mAutoLoginFlgPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkEnable();
				return false;
			}
		});

		mDnsCheckPreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mDnsCheckPreference.setChecked(Boolean.valueOf(true).equals(newValue));
				checkNasDnsName();
				checkEnable();
				// Marks the screen changed directly, alongside the flag set inside checkEnable.
				mChanged = true;
				return false;
			}
		});

		mDnsNamePreference.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mDnsNamePreference.setText(newValue.toString());
				// The DNS name's summary shows its raw text, which finishConfirm relies on when
				// testing for an empty value.
				mDnsNamePreference.setSummary(newValue.toString());

				mChanged = true;
				checkNasDnsName();
				return false;
			}
		});

		ButtonPreference bp;
		// The on-screen OK button takes the same path as the back key.
		bp = (ButtonPreference) findPreference("nas_ok");
		bp.setOnClickListener(
				new View.OnClickListener() {
			public void onClick(View v) {
				finishConfirm();
			}
		});
	}

	/**
	 * Sets the model summary from the string array at the list's index, so the index must lie
	 * within that array. An empty display name is filled from the NAS name, e.g. "" with NAS name
	 * "mynas" becomes "mynas"; if both are empty the prompt text is shown.
	 */
	private void checkName()
	{
		String[] model_list = getResources().getStringArray(R.array.nas_model_list);
		mListPreference.setSummary(model_list[mListPreference.getIndex()]);
		String strValue = mNamePreference.getText().toString();
		
		if (strValue.length() > 0)
		{
			mNamePreference.setSummary(strValue);
		}
		else
		{
			strValue = mNasNamePreference.getText().toString();
			if (!mNasNamePreference.getText().equals(""))
			{
				mNamePreference.setText(strValue);
				mNamePreference.setSummary(strValue);
			}
			else
			{
				mNamePreference.setSummary(getString(R.string.nas_display_name_input));
			}
		}
		checkEnable();
	}

	private void checkNasDnsName()
	{
		// Both names are read before any summaries change, since the summaries below are derived
		// from them.
		String nasname = mNasNamePreference.getText().toString();
		String dnsname = mDnsNamePreference.getText().toString();

		if (mDnsCheckPreference.isChecked())
		{
			mNasUrlPreference.setSummary("http://" + mDnsNamePreference.getText() + "/");
		}
		else
		{
			final String urlBuffaloNas = getString(R.string.buffalonas_url);
			mNasUrlPreference.setSummary(
					"http://" + urlBuffaloNas + "/" + nasname);
		}
		// Summaries first get the raw text, then are overwritten below with an error or prompt
		// where needed.
		mNasNamePreference.setSummary(nasname);
		mDnsNamePreference.setSummary(dnsname);

		if (nasname.length() > 0)
		{
			// A name that FileUtil.isURL accepts may also fill an empty display name; checkName
			// then runs checkEnable once more.
			if (FileUtil.isURL(nasname))
			{
				mLoginFlgPreference.setSummary("");

				if (mNamePreference.getText().toString().length() == 0)
				{
					mNamePreference.setText(nasname);
					mNamePreference.setSummary(nasname);
					checkName();
				}
			}
			else
			{
				mNasNamePreference.setSummary(getString(R.string.format_error_url));
			}
		}
		else
		{
			mNasNamePreference.setSummary(getString(R.string.nas_name_input));
		}
		checkEnable();
	}

	/**
	 * Enables fields as a chain: login flag only when the display name and the active host field
	 * have text, login name only when the login flag is checked, password flag once a login name
	 * exists, password field when that flag is checked, and auto-login once a password exists. Any
	 * missing required value clears mChecked and shows a prompt summary.
	 */
	private void checkEnable()
	{
		mChecked = true;
		boolean mLoginPreferenceFlg = false;
		boolean mPasswordFlgPreferenceFlg = false;
		boolean mPasswordPreferenceFlg = false;
		boolean mAutoLoginFlgPreferenceFlg = false;

		// Exactly one of the NAS name and DNS name fields is enabled, chosen by the DNS checkbox.
		if (mDnsCheckPreference.isChecked()) {
			mNasNamePreference.setEnabled(false);
			mDnsNamePreference.setEnabled(true);
		} else {
			mNasNamePreference.setEnabled(true);
			mDnsNamePreference.setEnabled(false);
		}

		// Summaries are cleared first so a prompt remains only where the checks below find a gap.
		mLoginPreference.setSummary("");
		mPasswordPreference.setSummary("");
		mLoginFlgPreference.setEnabled(false);
		if (mNamePreference.getText().length() > 0)
		{
			if (mDnsCheckPreference.isChecked())
			{
				if (mDnsNamePreference.getText().length() > 0)
				{
					mLoginFlgPreference.setEnabled(true);
				}
			}
			else
			{
				if (mNasNamePreference.getText().length() > 0)
				{
					mLoginFlgPreference.setEnabled(true);
				}
			}
		}
		if (mNamePreference.isEnabled() && mNamePreference.getText().equals(""))
		{
			mChecked = false;
		}
		// Only the enabled host field counts as required, matching the enabling done above.
		if (mNasNamePreference.isEnabled() && mNasNamePreference.getText().equals(""))
		{
			mChecked = false;
		}
		if (mDnsCheckPreference.isChecked() && mDnsNamePreference.getText().equals(""))
		{
			mChecked = false;
		}
		if (mLoginFlgPreference.isEnabled() && mLoginFlgPreference.isChecked())
		{
			mLoginPreferenceFlg = true;
			if (mLoginPreference.getText().toString().length() > 0)
			{
				mLoginPreference.setSummary(mLoginPreference.getText());

				mPasswordFlgPreferenceFlg = true;
				if (mPasswordFlgPreference.isChecked())
				{
					mPasswordPreferenceFlg = true;
					if (mPasswordPreference.getText().toString().length() > 0)
					{
						mAutoLoginFlgPreferenceFlg = true;
					}
					else
					{
						mPasswordPreference.setSummary(getString(R.string.nas_password_input));
						mChecked = false;
					}
				}
			}
			else
			{
				mLoginPreference.setSummary(getString(R.string.nas_user_name_input));
				mChecked = false;
			}
		}
		// Each dependent field is enabled only if every earlier link in the chain was satisfied;
		// otherwise its flag stays false from the start.
		mLoginPreference.setEnabled(mLoginPreferenceFlg);
		mPasswordFlgPreference.setEnabled(mPasswordFlgPreferenceFlg);
		mPasswordPreference.setEnabled(mPasswordPreferenceFlg);
		mAutoLoginFlgPreference.setEnabled(mAutoLoginFlgPreferenceFlg);
		// Set on every run, which is why onCreate resets it only after its initial checks.
		mChanged = true;
	}
}
