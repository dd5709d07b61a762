/*
 * Runs a login screen that lives inside the activity's own layout, checking an entered password
 * against the profile of the first Biz entry. init must run first: it finds the views, attaches
 * the watcher that enables the login button only for non-empty input, and builds the success and
 * failure dialogs. showLoginView then reveals the screen. A button click runs the check in a
 * BizProtocolTask and shows one of the two dialogs; confirming the success dialog hides the screen
 * and reports to the LoginManagerListener.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.belviren.WebAccess.OptionsMenuListener;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.bizProtocol.BizProtocolTask;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class LoginManager implements OptionsMenuListener
{
    private static final  String TAG             = "biz.LoginManager";
    private         Context mContext        = null;

    private         View               mLoginView              = null;
    private         TextView           mHeaderText             = null;
    private         EditText           mEditPass               = null;
    private         TextView           mTextPass               = null;
    private         Button             mLoginExeButton         = null;
    private         LoginButtonClickListener    mLoginButtonClickListener   = null;
    private         LoginTextWatcher            mCompleteTextWatcher        = new LoginTextWatcher();
    private         LoginManagerListener        mListener                   = null;
    private         AlertDialog mDialogSuccess = null;
    private         AlertDialog mDialogFail = null;
    /**
     * Value passed to the listener when the success dialog is confirmed; it is set true only after
     * a successful check, and nothing here sets it back to false.
     */
    private         Boolean     mRetFinishLoginView = (false);

    /**
     * コンストラクタ。
     * このクラスを利用するには、コンストラクタで必ず、<br>
     * 利用するコンテキストを渡してください。
     *
     * @param act
     *            利用するコンテントアクティビティ
     */
    public LoginManager(Activity act)
    {
        mContext = act;
    }

    /**
     * 初期化メソッド
     */
    public void init(LoginManagerListener finish)
    {
        // All of these views must exist in the activity's current layout, because the other
        // methods and listeners use them without null checks.
        mLoginView = ((Activity)mContext).findViewById(R.id.LoginManagerTableLayout);
        mTextPass = (TextView)((Activity)mContext).findViewById(R.id.loginManager_pass_text);
        mEditPass = (EditText)((Activity)mContext).findViewById(R.id.loginManager_pass_input);
        mLoginExeButton = (Button)((Activity)mContext).findViewById(R.id.loginManager_button);
        mHeaderText = (TextView)((Activity) mContext).findViewById(R.id.HeadCenterText);
        mLoginButtonClickListener = new LoginButtonClickListener();

        // Attaching the watcher here means every text change, including the clears in
        // showLoginView and hideLoginView, updates the button's enabled state.
        mEditPass.addTextChangedListener(mCompleteTextWatcher);

        mListener = finish;

        // ログイン成功ダイアログ作成
        String msg = mContext.getString(R.string.login_msg_success);
        String positive = mContext.getString(R.string.ok);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setPositiveButton(positive,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened by showLoginView before the screen is hidden, then
                // reports the result to the listener given to init.
                imm.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
                LoginManager.this.hideLoginView();
                LoginManager.this.mListener.onFinishLoginView(mRetFinishLoginView);
            }
        });
        dialogBuilder.setCancelable(true);
        mDialogSuccess = dialogBuilder.create();

        // ログイン失敗ダイアログ作成
        msg = mContext.getString(R.string.login_msg_fail);
        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(mContext);
        dialogBuilder2.setMessage(msg);
        // On failure, OK only closes the dialog; the screen stays open with the entered text so
        // the user can try again.
        dialogBuilder2.setPositiveButton(positive, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        dialogBuilder2.setCancelable(true);
        mDialogFail = dialogBuilder2.create();

    }

    /**
     * ログイン画面を表示します。
     * 各コンテンツを表示します。<br>
     * 利用者側が自分でコンテンツ等の表示をする必要はありません。
     */
    public void showLoginView()
    {
        Log.d(TAG, "showLoginView");

		// Registers this instance as the app-wide options menu listener while the login screen is
		// shown; its onPrepareOptionsMenu leaves the menu untouched.
		WebAccess.mOptionsMenuListener = this;

		String title = mContext.getString(R.string.manager_login);
		mHeaderText.setText(title);
		String btnText = mContext.getString(R.string.manager);
		mLoginExeButton.setText(btnText);
		mLoginExeButton.setOnClickListener(mLoginButtonClickListener);
		mLoginExeButton.setVisibility(View.VISIBLE);
		// Clearing the field fires the watcher and disables the login button until something is
		// typed.
		mEditPass.setText("");
		KeyBoardUtil.showSoftwareKeyboard(mEditPass);

        // ログイン画面を表示
        mLoginView.setVisibility(View.VISIBLE);
    }

    /**
     * ログイン画面を非表示にします
     */
    public void hideLoginView()
    {
        mEditPass.setText("");
        // INVISIBLE keeps the layout space; isOpened then reports false.
        mLoginView.setVisibility(View.INVISIBLE);
    }

    /**
     * ログイン画面の表示状況を話します。
     *
     * @return true -> 開いている / false -> 開いていない
     */
    public boolean isOpened()
    {
        // isShown is true only when this view and all of its ancestors are visible.
        return mLoginView.isShown();
    }

    /**
     * 管理者パスワードを元にログインを行います。
     * @param pass ログイン用パスワード
     * @return true -> ログイン成功 / false -> ログイン失敗
     */
    public boolean login(String pass)
    {
        Log.d(TAG, "login");
        boolean loginRet = false;
        // Requires at least one entry in the Biz list, and the password is checked against the
        // profile of entry 0 only.
        Biz manager = BizListFile.getInstance().getBizList().get(0);
        loginRet = manager.getProfile().checkManagerPassword(pass);
        return loginRet;
    }

    /**
     * TextWatcher
     *
     */
    private class LoginTextWatcher implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String pass = mEditPass.getText().toString();
            // A non-empty password enables the button; clearing the field disables it again.
            if (pass.length() > 0)
            {
                mLoginExeButton.setEnabled(true);
            }
            else
            {
                mLoginExeButton.setEnabled(false);
            }
        }

    }

    /**
     * ログイン実行時のリスナ
     *
     */
    public class LoginButtonClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "LoginButtonClickListener:onClick");
            new BizProtocolTask((Activity) mContext)
            {
                // The result is kept in a field because doInBackground returns null, and
                // onPostExecute reads mResult instead of its argument.
                boolean mResult = false;

                @Override
                protected Integer doInBackground(Void... params)
                {
                    String pass = mEditPass.getText().toString();
                    // Called from doInBackground, so the password check runs in the task rather
                    // than directly in the click handler.
                    mResult = LoginManager.this.login(pass);
                    return null;
                }

                @Override
                protected void onPostExecute(Integer result)
                {
                    super.onPostExecute(result);
                    if (mResult)
                    {

                        // Set before the dialog is shown, so its OK handler passes true to the
                        // listener.
                        mRetFinishLoginView = true;
                        mDialogSuccess.show();
                    }
                    else
                    {
                        mDialogFail.show();
                    }
                }

            }.execute();
        }
    }

    public class CancelButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "CancelButtonClickListener:onClick");
            // Cancelling hides the screen and always reports false, whatever earlier logins
            // returned.
            LoginManager.this.hideLoginView();
            LoginManager.this.mListener.onFinishLoginView(false);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    public interface LoginManagerListener
    {
        /**
         * Receives true after a confirmed successful login and false on cancel.
         */
        public void onFinishLoginView(Boolean result);
    }
}
