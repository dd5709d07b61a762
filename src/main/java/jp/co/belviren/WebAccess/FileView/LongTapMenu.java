/*
 * Shows a long-tap menu for a file entry. It picks the login or logout item list from the view
 * state and filters that list through BizMenuAccessController. A chosen item is matched by its
 * label against string resources and routed to the listener's open, EditMenu's share-mail or
 * download listeners, or EditMenu's share dialog. The share task's URL comes back through
 * ShareTaskPostExecutorLongTap, which shows the link with a copy-to-clipboard button. init must
 * run before show, and setListener before "open" is chosen.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccessBiz.R;

public class LongTapMenu {
    private static final String TAG = "LongTapDialog";
    private String[] mLoginItems;
    private String[] mLogoutItems;
    /**
     * The list behind the most recently shown dialog. MenuClickListener indexes into it, so it
     * must match that dialog's items.
     */
    private String[] mCurrentItems;
    private AlertDialog mMenuLoginWithOpen;
    private AlertDialog mMenuLogoutWithOpen;
    private AlertDialog.Builder mAlertLoginDialogBuilder;
    private AlertDialog.Builder mAlertLogoutDialogBuilder;
    private AlertDialog.Builder mAlertShareDialogBuilder;
    private AlertDialog mShareLink;
    private Context mContext;
    private LongTapListener mListener;
    private EditMenu mEditMenu;
    /**
     * The last URL delivered by the share task; the copy button puts it on the clipboard.
     */
    private String mSharedUrl = "";
    private ShareTaskPostExecutorLongTap mShareTaskPostExecutorLongTap = new ShareTaskPostExecutorLongTap();

    public interface LongTapListener {
        public void open();
    }

    public LongTapMenu(Context context) {
        mContext = context;
    }

    public void init(EditMenu edit) {
        mEditMenu = edit;

        String cancel = mContext.getString(R.string.cancel);

        // LoginWithOpen
        mLoginItems = mContext.getResources().getStringArray(R.array.long_tap_menu_login_list_open);
        // Filtering may remove entries, which is why clicks are later resolved by label text
        // instead of by fixed position.
        mLoginItems = BizMenuAccessController.getInstance().longTapMenuAccessController((Activity)mContext, mLoginItems);
        mAlertLoginDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertLoginDialogBuilder.setCancelable(true);
        mAlertLoginDialogBuilder.setItems(mLoginItems, new MenuClickListener());
        mAlertLoginDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the EditMenu session as well as closing the menu.
                mEditMenu.finish();
            }
        });
        mMenuLoginWithOpen = mAlertLoginDialogBuilder.create();
        // LogoutWithOpen
        mLogoutItems = mContext.getResources().getStringArray(R.array.long_tap_menu_logout_list_open);
        mLogoutItems = BizMenuAccessController.getInstance().longTapMenuAccessController((Activity)mContext, mLogoutItems);
        mAlertLogoutDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertLogoutDialogBuilder.setCancelable(true);
        mAlertLogoutDialogBuilder.setItems(mLogoutItems, new MenuClickListener());
        mAlertLogoutDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mEditMenu.finish();
            }
        });
        mMenuLogoutWithOpen = mAlertLogoutDialogBuilder.create();

        String title = mContext.getString(R.string.share_link);
        String copy  = mContext.getString(R.string.clip_board_copy);
        TextView text;
        text = new TextView(mContext);
        // This TextView becomes the share dialog's view; the URL itself is shown later through
        // setMessage.
        text.setTag("share_link_text");

        // 共有リンク表示用のダイアログを定義
        mAlertShareDialogBuilder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the share dialog closes only through the copy or cancel button.
        mAlertShareDialogBuilder.setCancelable(false);
        mAlertShareDialogBuilder.setTitle(title);
        mAlertShareDialogBuilder.setView(text);
        mAlertShareDialogBuilder.setPositiveButton(copy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the URL stored by the last exec call through the legacy android.text
                // clipboard API.
                clipboard.setText(mSharedUrl);
            }
        });
        mAlertShareDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        mShareLink = mAlertShareDialogBuilder.create();
    }

    public void show(int index, MediaData media, FileViewController.FileViewState mViewState) {
        Log.d(TAG, "show");
        // Directories get no menu; EditMenu is finished immediately and there is no vibration.
        if (media.file.isDirectory() ) {
            mEditMenu.finish();
        }
        else{
            //選択時にバイブレーションを鳴らす
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(mContext.getResources().getInteger(R.integer.vibrate_length));

            if (mViewState == FileViewController.FileViewState.LOGIN) {
                // The list is rebuilt and filtered on every show. A new dialog is created because
                // the builder's items changed, and mCurrentItems is updated to the same array the
                // dialog displays.
                mLoginItems = mContext.getResources().getStringArray(R.array.long_tap_menu_login_list_open);
                mLoginItems = BizMenuAccessController.getInstance().longTapMenuAccessController((Activity)mContext, mLoginItems);
                mAlertLoginDialogBuilder.setItems(mLoginItems, new MenuClickListener());
                mCurrentItems = mLoginItems;
                mMenuLoginWithOpen = mAlertLoginDialogBuilder.create();
                mMenuLoginWithOpen.setTitle(media.file.getName());
                mMenuLoginWithOpen.show();
            }
            else {
                mLogoutItems = mContext.getResources().getStringArray(R.array.long_tap_menu_logout_list_open);
                mLogoutItems = BizMenuAccessController.getInstance().longTapMenuAccessController((Activity)mContext, mLogoutItems);
                mAlertLogoutDialogBuilder.setItems(mLogoutItems, new MenuClickListener());
                mCurrentItems = mLogoutItems;
                mMenuLogoutWithOpen = mAlertLogoutDialogBuilder.create();
                mMenuLogoutWithOpen.setTitle(media.file.getName());
                mMenuLogoutWithOpen.show();
            }
        }
    }

    private class MenuClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // Resolves the click by comparing the item's text with each label. An item matching
            // none of them does nothing. For example, an entry whose text equals R.string.download
            // invokes EditMenu's download listener.
            String strItem = mCurrentItems[item];
            String open       = mContext.getString(R.string.long_tap_menu_open);
            String share_mail = mContext.getString(R.string.long_tap_menu_share_mail);
            String share_link = mContext.getString(R.string.long_tap_menu_share_link);
            String download   = mContext.getString(R.string.download);

            if ( strItem.equals(open) ) {
                mListener.open();
            } else if ( strItem.equals(share_mail) ) {
                View.OnClickListener mail = mEditMenu.getShareListener();
                // EditMenu's listeners are called directly with a null view, so they must not rely
                // on the view argument.
                mail.onClick(null);
            } else if ( strItem.equals(share_link) ) {
                // This class's executor is registered before EditMenu's share dialog opens, so the
                // resulting URL is delivered back here.
                mEditMenu.setShareTaskPostExecutor(mShareTaskPostExecutorLongTap);
                mEditMenu.mShareDialog.show();
            } else if ( strItem.equals(download) ) {
                View.OnClickListener down = mEditMenu.getDownloadListener();
                down.onClick(null);
            }
        }
    }

    public void setListener(LongTapListener listener) {
        mListener = listener;
    }

    private class ShareTaskPostExecutorLongTap implements EditMenu.ShareTaskPostExecutor {

        @Override
        public void exec(Integer result, String url) {
            Log.d(TAG, "ShareTaskPostExecutorLongTap.exec()");
            // The result code is not checked; the URL is stored for the copy button and shown as
            // the dialog's message.
            mSharedUrl = url;
            mShareLink.setMessage(url);
            mShareLink.show();
        }
    }
}
