/*
 * Drives the NAS login panel: it binds the user and password fields and three linked checkboxes,
 * runs the login request off the UI thread, and shows a success or failure dialog. A response code
 * of 200 starts an AutoLogoutTimer thread. That thread logs out and calls the listener's onLogout
 * once 1800 seconds pass without a notifyOperation call. Confirming the success dialog saves the
 * typed credentials and checkbox states to the NAS's XML preference file, hides the panel and
 * reports to the listener. init must run before showLoginView, and setNas must come before
 * showLoginView, login(), version() or setNasXML, since they read mNas.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.nas.NasPreferenceAccessor;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolLogin;
import jp.co.belviren.WebAccess.protocol.NasProtocolLogout;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.protocol.NasProtocolVersion;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class LoginManager {
    private static final String TAG = "LoginManager";

    private AlertDialog mDialogSuccess;
    private AlertDialog mDialogFail;
    private CheckBox mCheckLogin;
    private CheckBox mCheckUser;
    private CheckBox mCheckPass;
    private EditText mEditUser;
    private EditText mEditPass;
    private Button mLoginExeButton;
    private LoginManagerListener mListener;
    private LoginTextWatcher mCompleteTextWatcher = new LoginTextWatcher();
    private LoginButtonClickListener mLoginButtonClickListener;
    private Context mContext;
    private AutoLogoutTimer mLogoutTimer;
    private Nas mNas;
    /**
     * Set true by a successful button login and reported to the listener when the success dialog
     * is confirmed. The auto-logout timer sets it back to false when it fires.
     */
    private Boolean mRetFinishLoginView = false;
    private View mLoginView;

    public interface LoginManagerListener {
        public abstract void onFinishLoginView(Boolean result);
        public abstract void onLogout();
    }

    /**
     * The context must be an Activity, because init casts it to find views and the timer and
     * auto-login cast it to run code on the UI thread.
     */
    public LoginManager(Activity act) {
        mContext = act;
    }

    public void setNas(Nas nas) {
        mNas = nas;
    }

    public void init(LoginManagerListener finish) {
        // Views are looked up in the activity's current layout, so the content view holding the
        // login table must already be set.
        mLoginView = ((Activity)mContext).findViewById(R.id.LoginTableLayout);
        mEditUser = (EditText)((Activity)mContext).findViewById(R.id.login_user_input);
        mEditPass = (EditText)((Activity)mContext).findViewById(R.id.login_pass_input);
        mCheckPass = (CheckBox)((Activity)mContext).findViewById(R.id.checkbox_password);
        mCheckUser = (CheckBox)((Activity)mContext).findViewById(R.id.checkbox_user);
        mCheckLogin = (CheckBox)((Activity)mContext).findViewById(R.id.checkbox_auto_login);

        // ユーザチェックがオフの時
        if (!mCheckUser.isChecked()) {
            // Dependency rule kept throughout: the password box is usable only while the user box
            // is checked, and auto-login only while the password box is checked as well. For
            // example, user checked and password unchecked leaves password enabled and auto-login
            // disabled.
            mCheckPass.setEnabled(false);
            mCheckLogin.setEnabled(false);
        }
        else if (mCheckPass.isChecked()) {
            mCheckPass.setEnabled(true);
            mCheckLogin.setEnabled(true);
        }
        else {
            mCheckPass.setEnabled(true);
            mCheckLogin.setEnabled(false);
        }

        mLoginExeButton = (Button)((Activity)mContext).findViewById(R.id.login_button);
        mLoginButtonClickListener = new LoginButtonClickListener();

        // One watcher serves both fields, so an edit to either one re-evaluates whether the login
        // button is enabled.
        mEditUser.addTextChangedListener(mCompleteTextWatcher);
        mEditPass.addTextChangedListener(mCompleteTextWatcher);
        mListener = finish;

        //各チェックボックスの挙動
        mCheckUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCheckUser.isChecked())
                {
                    mCheckPass.setEnabled(true);
                }
                else{
                    // Unchecking the user box clears and disables both dependent boxes, so neither
                    // a password nor auto-login can be selected without a user.
                    mCheckUser.setChecked(false);
                    mCheckPass.setChecked(false);
                    mCheckLogin.setChecked(false);
                    mCheckPass.setEnabled(false);
                    mCheckLogin.setEnabled(false);
                }
            }
        });
        mCheckPass.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mCheckPass.isChecked())
                {
                    mCheckLogin.setEnabled(true);
                }
                else{
                    // Unchecking the password also clears and disables auto-login. The user box
                    // stays checked, because the password box can only be clicked while the user
                    // box is enabled and checked.
                    mCheckUser.setChecked(true);
                    mCheckPass.setChecked(false);
                    mCheckLogin.setChecked(false);
                    mCheckPass.setEnabled(true);
                    mCheckLogin.setEnabled(false);
                }
            }
        });

        // ログイン後のダイアログ(ログイン成功時)
        String msg = mContext.getString(R.string.login_msg_success);
        String ok  = mContext.getString(R.string.ok);
        AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(mContext);
        successDialogBuilder.setMessage(msg);
        successDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //情報を端末内に保存
                String user = mEditUser.getText().toString();
                String pass = mEditPass.getText().toString();
                Log.d(TAG, "[setNasXML] user=" + user);
                // setNasXML reads the checkbox states as they are when OK is pressed, not as they
                // were when login ran.
                setNasXML(user, pass);

                // ソフトキーボードを隠す
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard is dismissed through the user field's window token before the
                // panel is hidden.
                imm.hideSoftInputFromWindow(mEditUser.getWindowToken(), 0);
                hideLoginView();

                // Reports true after a button login unless the auto-logout timer has fired and
                // reset the flag in between.
                mListener.onFinishLoginView(mRetFinishLoginView);
            }
        });
        successDialogBuilder.setCancelable(true);
        mDialogSuccess = successDialogBuilder.create();


        // ログイン後のダイアログ(ログイン失敗時)
        msg = mContext.getString(R.string.login_msg_fail);
        AlertDialog.Builder failDialogBuilder= new AlertDialog.Builder(mContext);
        failDialogBuilder.setMessage(msg);
        // The failure dialog's OK does nothing else, so the panel stays open with the typed values
        // for another attempt.
        failDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        failDialogBuilder.setCancelable(true);
        mDialogFail = failDialogBuilder.create();

    }

    public void showLoginView() {
        Log.d(TAG, "showLoginView");

        // ログインボタンのテキストを設定
        String login = mContext.getString(R.string.login);
        // The click listener is attached here rather than in init, so the button starts a login
        // only after the panel has been shown once.
        mLoginExeButton.setText(login);

        // Listener設定
        mLoginExeButton.setOnClickListener(mLoginButtonClickListener);

        mLoginExeButton.setVisibility(View.VISIBLE);

        // 保存済みのログイン情報を表示
        String user = mNas.getUser();
        String pass = mNas.getPassword();
        mEditUser.setText(user);
        mEditPass.setText(pass);

        // Field values come from mNas, while checkbox states come from the NAS's XML file. The
        // branch below then blanks whatever the flags mark as unsaved. For example, login_flg true
        // and password_flg false empties the password field and disables auto-login.
        File file = new File(mNas.getXMLPath());
        PreferencesAccessor.Preference pref = PreferencesAccessor.loadPrefFile(mContext, file);
        mCheckUser.setChecked(pref.boolPref.get("login_flg"));
        mCheckPass.setChecked(pref.boolPref.get("password_flg"));
        mCheckLogin.setChecked(pref.boolPref.get("autologin_flg"));

        if (!mCheckUser.isChecked()) {

            mCheckPass.setEnabled(false);
            mCheckLogin.setEnabled(false);
            mEditUser.setText("");
            mEditPass.setText("");
        }
        else if (mCheckPass.isChecked()) {
            mCheckPass.setEnabled(true);
            mCheckLogin.setEnabled(true);
        }
        else{
            mCheckPass.setEnabled(true);
            mCheckLogin.setEnabled(false);
            mEditPass.setText("");
        }

        KeyBoardUtil.showSoftwareKeyboard(mEditUser);
        mLoginView.setVisibility(View.VISIBLE);
    }

    public void hideLoginView() {
        // Clearing the fields fires the text watcher, which disables the login button until both
        // are filled again.
        mEditUser.setText("");
        mEditPass.setText("");
        mLoginView.setVisibility(View.INVISIBLE);
    }

    public Boolean login() {
        // Auto-login with stored credentials. It returns false without sending a request when mNas
        // is null, either credential is empty, or auto-login is off. Because the failure dialog is
        // posted with runOnUiThread, this method can be called from any thread.
        Boolean result = false;
        if (mNas != null){
            String user = mNas.getUser();
            String pass = mNas.getPassword();
            Boolean auto = mNas.getAutoLogin();

            if (!"".equals(user) && !"".equals(pass)) {
                if (auto) {
                    result = login(user, pass);
                    if (!result) {
                        ((Activity)mContext).runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                mDialogFail.show();
                            }
                        });
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sends the login request synchronously, so the button path calls it from doInBackground. Only
     * the user name is trimmed; the password is sent exactly as typed. Any earlier timer is
     * interrupted before a new one starts, so at most one auto-logout timer runs per manager.
     */
    public Boolean login(String user, String pass) {
        String trimmedUser = user.trim();
        NasProtocolLogin login = NasProtocolLogin.getInstance();
        login.setPassword(pass);
        login.setUser(trimmedUser);
        NasProtocolLogin.Response result = login.Execute();

        Log.d(TAG, "result.getCode = " + result.getCode());

        Boolean loggedIn = false;
        // Only code 200 counts as success; any other code returns false and leaves the current
        // timer untouched.
        if (result.getCode() == 200) {
            if (mLogoutTimer != null) {
                mLogoutTimer.interrupt();
                mLogoutTimer = null;
            }
            mLogoutTimer = new AutoLogoutTimer();
            mLogoutTimer.start();
            loggedIn = true;
        }

        return loggedIn;


    }


    public void logout() {
        // Sends the logout request and clears the cookie shared by NasProtocol. It then stops the
        // timer so that no later timeout fires onLogout again.
        NasProtocolLogout logout = NasProtocolLogout.getInstance();
        logout.Execute();
        NasProtocol.clearCookie();
        if (mLogoutTimer != null) {
            mLogoutTimer.interrupt();
            mLogoutTimer = null;
        }
    }
    /*
     * Nasのバージョン確認
     */
    public Boolean version() {
        NasProtocolVersion version = NasProtocolVersion.getInstance();
        NasProtocol.Response result = version.Execute();
        try {
            Log.e(TAG, "version :" + result.mMessage);
            // The version is taken as the response message parsed as a double, so "1.5" gives 1.5.
            // Any exception while parsing or logging stores null instead.
            mNas.setVersion(Double.parseDouble(result.mMessage));
        } catch(Exception e) {
            mNas.setVersion(null);
        }
        return (result == null ? false : true);
    }

    public class LoginButtonClickListener implements View.OnClickListener {

        public LoginButtonClickListener() {
        }
        // ログインボタンリスナー設定
        @Override
        public void onClick(View v) {
            Log.d(TAG, "LoginButtonClickListener:onClick");
            Log.d(TAG, "Input User = " + mEditUser.getText());

            (new NasProtocolTask((Activity) mContext, true) {
                // Carries the login result from the background step to onPostExecute, which runs
                // on the UI thread where the dialogs can be shown.
                boolean mResult;
                protected java.lang.Integer doInBackground(Void... params) {
                    String user = mEditUser.getText().toString();
                    String pass = mEditPass.getText().toString();
                    mResult = login(user, pass);

                    return null;
                }

                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    if (mResult) {
                        // Set only on success; a failed attempt leaves the flag at its previous
                        // value.
                        mRetFinishLoginView = true;
                        mDialogSuccess.show();
                    } else {
                        mDialogFail.show();
                    }
                }
            }).execute();
        }
    }

    public class CancelButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the panel, which clears both fields, and reports false to the listener.
            Log.d(TAG, "CancelButtonClickListener:onClick");
            hideLoginView();
            mListener.onFinishLoginView(false);
        }
    }

    private class LoginTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enables the button only when the trimmed user and the password are both non-empty.
            // For example, user "  " with password "x" leaves it disabled.
            String user = mEditUser.getText().toString().trim();
            String pass = mEditPass.getText().toString();

            if (user.length() >0 && pass.length() >0) {
                mLoginExeButton.setEnabled(true);
            }
            else{
                mLoginExeButton.setEnabled(false);
            }
        }
    }

    /**
     * Session timer thread. It waits up to AUTO_LOGOUT_TIME seconds for a message, and each
     * message restarts the wait. A timeout runs logout and onLogout on the UI thread and ends the
     * thread. An interrupt ends the thread without logging out.
     */
    public class AutoLogoutTimer extends Thread {

        private static final String TAG = "AutoLogoutTimer";
        private static final int AUTO_LOGOUT_TIME = 1800;

        // メッセージID定義
        public static final int MSG_ID_NOTIFY = 1;

        // メッセージキュー
        private static final int MSG_QUEUE_CAPACITY = 30;
        /**
         * offer drops a message when all 30 slots are full. Any pending message already restarts
         * the wait, so nothing is lost.
         */
        private ArrayBlockingQueue<Integer> mQueue = new ArrayBlockingQueue<Integer>(MSG_QUEUE_CAPACITY);


        public void post(int msg) {
            mQueue.offer(msg);
        }

        @Override
        public void run() {

            Log.d(TAG, "AutoLogoutTimer start");
            Integer ret = 0;

            while(true) {

                try {
                    // poll returns null once 1800 seconds (30 minutes) pass with no message
                    // posted.
                    ret = mQueue.poll(AUTO_LOGOUT_TIME, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "InterruptedException : logouted");
                    break;
                }

                if (ret == null) {
                    // キューにメッセージが受信できなかった場合(＝タイムアウト＝ネットワーク未操作)
                    Log.d(TAG, "AutoLogoutTimer TimeOut");
                    // Cleared so that a success dialog confirmed after the timeout reports false.
                    mRetFinishLoginView = false;
                    ((Activity)mContext).runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            logout();
                            if (mListener != null) {
                                mListener.onLogout();
                            }
                            else{
                                Log.w(TAG, "mListener is null");
                            }
                        }
                    });
                    break;
                }

                // 受信したメッセージはタイムアウトのリセットのみ
                boolean disConnect = false;
                // The message ID is not used, and disConnect stays false, so every message only
                // restarts the wait.
                switch(ret) {
                default:
                    break;
                }

                if (disConnect) {
                    break;
                }
            }
            Log.d(TAG, "run finished");
        }
    }

    public void notifyOperation() {
        // Reports user activity to keep the session alive; it does nothing when no login has
        // started a timer.
        if (mLogoutTimer != null) {
            mLogoutTimer.post(AutoLogoutTimer.MSG_ID_NOTIFY);
        }
    }

    public boolean isOpened() {
        // isShown is true only when the panel and all of its ancestors are visible.
        return mLoginView.isShown();
    }

    public void setNasXML(String user, String pass)
    {

        // 現在のNas情報XMLを取得
        String path = mNas.getXMLPath();
        Log.d(TAG, "[setNasXML] xml path = " + path);
        NasPreferenceAccessor.NasPreference pref = NasPreferenceAccessor.loadPrefFileNas(mContext, new File(path));
        if (pref != null)
        {
            // ログイン情報を設定（チェックされた項目のみ保存）
            pref.mUser = mCheckUser.isChecked() ? user : "";
            // The password is persisted only when both the user and password boxes are checked.
            // For example, user checked and password unchecked saves the user name with an empty
            // password.
            pref.mPass = mCheckUser.isChecked() && mCheckPass.isChecked() ? pass : "";
            // チェック状態を設定
            pref.mLoginFlg = mCheckUser.isChecked();
            pref.mPassFlg = mCheckPass.isChecked();
            pref.mAutoFlg = mCheckLogin.isChecked();

            Log.d(TAG, "mIcon = " + pref.mIcon);
            Log.d(TAG, "mName = " + pref.mName);
            Log.d(TAG, "mNasname = " + pref.mNasname);
            Log.d(TAG, "mUser = " + pref.mUser);
            Log.d(TAG, "mLoginFlg = " + pref.mLoginFlg);
            Log.d(TAG, "mPassFlg = " + pref.mPassFlg);
            Log.d(TAG, "mAutoFlg = " + pref.mAutoFlg);
            Log.d(TAG, "mRegisteredDate = " + pref.mRegisteredDate);

            //更新情報を出力
            NasPreferenceAccessor.outputPrefFile(mContext, path, pref);

            // Nas内データに設定
            mNas.setUser(user);
            mNas.setPassword(pass);
            mNas.setAutoLogin(pref.mAutoFlg);
        }
    }
}
