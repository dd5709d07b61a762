/*
 * Wires the file view's options menu to dialogs and background tasks that create a folder, rebuild
 * thumbnails, reload the listing, search, and pick or capture media for upload. init must run
 * first: it registers the object with the WebAccess activity and builds the reused dialogs.
 * setSetting and setDirNameListener must then supply the settings and the UploadListener, since
 * almost every path reads them. An upload passes through a directory access check before the
 * listener's service sends it. Every other command returns a result code, which showCommandDialog
 * turns into a message, a listener callback or a success flag.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessService;
import jp.co.belviren.WebAccess.protocol.FileInfo;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolLs;
import jp.co.belviren.WebAccess.protocol.NasProtocolMkdir;
import jp.co.belviren.WebAccess.protocol.NasProtocolPurge;
import jp.co.belviren.WebAccess.protocol.NasProtocolSearch;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class UploadMenu {
    private static final String TAG = "UploadMenu";

    private Activity mActivity;
    /**
     * Set when the camera option is chosen and read by uploadCaptureImageFile after the capture
     * returns; it is null until a capture has been started.
     */
    private String mCapturePath;
    /**
     * Holds the local path between uploadFileData and the check task's callback, which reads this
     * field rather than a local variable, so it sees the most recently set value.
     */
    private String mUploadFilePath;
    private SettingController.Settings mSetting;
    /**
     * Supplies the remote URL, current folder, service and media manager, and receives the error,
     * refresh and finish callbacks; it must be set before any menu command runs.
     */
    private UploadListener mUploadListener;

    /**
     * Built once in makeDialog and reused for every "new folder" request, so its text field is
     * cleared before each show.
     */
    private AlertDialog mFolderNameDialog;
    private EditText mFolderEditText;
    private TextView mEditAlertText;
    private AlertDialog mSelectFileMenuDialog;
    private AlertDialog mSelectTakeMenuDialog;

    /**
     * Starts as the cancelable dialog from makeDialog, but ShowTimeOutDialog and NotFoundSearch
     * replace it with new non-cancelable instances; showCommandDialog uses whichever instance is
     * current.
     */
    private AlertDialog mSimpleMessageDialog;
    private AlertDialog mFileSearchResultShow;

    /**
     * Replaced on each search click; RequestSearchResult reads whichever field was created last.
     */
    private EditText mEditSearchText;
    /**
     * Recreated on every search, so it holds one entry, keyed by the folder the search ran in.
     */
    private HashMap<String, ArrayList<FileInfo>> mResSearchLogs;
    /**
     * Backs the result dialog; SearchClickListener indexes into it by row position, so it must
     * still match the rows when a row is tapped.
     */
    private ArrayList<FileInfo> mSearchResultList;

    /**
     * Callbacks the host view supplies. Each command below reads the remote state through them and
     * reports back through onError, refleshFileView, FileViewReflesh or finish.
     */
    public interface UploadListener {
        public String getUrl();
        public String getDirName();
        public WebAccessService getService();
        public void onError(int code);
        public void refleshFileView();
        public void FileViewReflesh();
        public MediaDataManager getMediaDataManager();
        public void finish();
    }

    /**
     * The cast requires the activity to be a WebAccess, otherwise a ClassCastException is thrown
     * before any dialog is built.
     */
    public void init(Activity act) {
        mActivity = act;
        ((WebAccess)mActivity).setUploadMenu(this);

        // Needs mActivity from the line above, because every dialog and string is created from it.
        makeDialog();
    }

    public void setSetting(SettingController.Settings setting) {
        Log.d(TAG, "setSetting");
        mSetting = setting;
    }

    public void setDirNameListener(UploadListener listener) {
        mUploadListener = listener;
    }

    public void uploadCaptureImageFile() {
        Log.d(TAG, "uploadCaptureImageFile");

        // Sends the file the camera was told to write in TakeMenuClickListener case 0.
        uploadFileData(mCapturePath);
    }

    /**
     * A "content" URI is resolved to a file path through the DATA column. A "file" URI uses its
     * path directly, already decoded. Any other scheme leaves local_file empty.
     */
    public void uploadFileData(Uri uri) {
        Log.d(TAG, "uploadFileData");
        Log.d(TAG, "uri = " + uri);
        String schema = uri.getScheme();
        String local_file = "";

        if (schema.equals("content")) {
            ContentResolver cr = mActivity.getContentResolver();
            // Only the DATA column is requested, so index 0 below is that column.
            String[] columns = {MediaStore.MediaColumns.DATA};
            Cursor c = cr.query(uri, columns, null, null, null);
            // Only the first row of the cursor is read. With no row or no data this throws for the
            // caller's error dialog, and the cursor is closed either way.
            try {
                c.moveToFirst();
                // Passing the value through File normalises the path string, for example
                // collapsing a doubled separator, before it is used.
                local_file = new File(c.getString(0)).getPath();
            } finally {
                c.close();
            }
        } else if (schema.equals("file")) {
            local_file = uri.getPath();
        }

        Log.d(TAG, "local_file = " + local_file);

        // Delegates to the String overload, which does the remote check and the upload.
        uploadFileData(local_file);
    }

    public void uploadFileData(String local_path) {
        Log.d(TAG, "uploadFileData");
        Log.d(TAG, "path = " + local_path);
        // Reads mSetting, so setSetting must have been called before any upload.
        Log.d(TAG, "image setting = " + mSetting.mImageQuality);

        // Kept in a field because the upload happens later in the check task's callback, not here.
        mUploadFilePath = local_path;

        // The check task reports either onPostExecuteOK or onPostExecuteNG with a code; the upload
        // request is only sent from the OK branch.
        DirAccessCheckTask checkTask = new DirAccessCheckTask(mActivity) {
            @Override
            protected void onPostExecuteOK() {
                // 同名ファイルがあった場合に、リネームする
                MediaDataManager manager = mUploadListener.getMediaDataManager();
                // Names of the entries currently held by the media manager, used as the set of
                // names the new file must not collide with.
                ArrayList<String> fileList = manager.getNameList();
                File localfile = new File(mUploadFilePath);
                // Only the last path component is compared and sent; the local folders are
                // dropped.
                String filename = localfile.getName();
                filename = FileUtil.renameOverwriteFile(fileList, filename);
                // For example, a current folder "/share/photos" and a renamed file "a.jpg" give
                // "/share/photos/a.jpg".
                String remote_path = mUploadListener.getDirName() + "/" + filename;
                Log.d(TAG, "renamed remote path = " + remote_path);

                // アップロードリクエスト送信
                File file = new File(mUploadFilePath);
                // The service receives both the remote path and the local path, along with the
                // byte size computed from the local file.
                mUploadListener.getService().uploadFile(
                        mUploadListener.getUrl(),
                        remote_path,
                        mUploadFilePath,
                        (int) file.length(),
                        false);
            }

            @Override
            protected void onPostExecuteNG(int code) {
                // Any failure of the access check goes straight to the listener, and nothing is
                // uploaded.
                mUploadListener.onError(code);
            }
        };

        // The path must be set before execute, because the task checks the folder that will
        // receive the file.
        checkTask.setPath(mUploadListener.getDirName());
        checkTask.execute(new Void[] { null });
    }

    /**
     * Builds the four dialogs reused across calls: folder name, simple message, capture menu and
     * file menu.
     */
    private void makeDialog() {
        String ok = mActivity.getString(R.string.ok);
        String cancel = mActivity.getString(R.string.cancel);
        String title = mActivity.getString(R.string.folder_name_msg);

        // フォルダ名入力ダイアログ
        mFolderEditText = new EditText(mActivity);
        mFolderEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The watcher validates each change and enables or disables the OK button of the folder
        // dialog.
        mFolderEditText.addTextChangedListener(new MkdirTextWatcher());

        mEditAlertText = new TextView(mActivity);
        mEditAlertText.setTextColor(Color.RED);

        // A vertical layout puts the name field above the red warning text that the watcher fills
        // in.
        LinearLayout mEditRenameView = new LinearLayout(mActivity);
        mEditRenameView.setOrientation(LinearLayout.VERTICAL);
        mEditRenameView.addView(mFolderEditText);
        mEditRenameView.addView(mEditAlertText);

        AlertDialog.Builder folderNameDialogBuilder = new AlertDialog.Builder(mActivity);
        folderNameDialogBuilder.setView(mEditRenameView);
        folderNameDialogBuilder.setCancelable(true);
        folderNameDialogBuilder.setTitle(title);
        folderNameDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the folder task starts, which reads the name from
                // mFolderEditText.
                mFolderNameDialog.dismiss();
                // フォルダ作成
                getNasProtocolMkdirTask().execute(new Void[0]);
            }
        });
        folderNameDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mFolderNameDialog.dismiss();
            }
        });

        // The listeners above refer to mFolderNameDialog, and they only run after this assignment,
        // when the dialog is shown.
        mFolderNameDialog = folderNameDialogBuilder.create();

        // 共通メッセージ表示
        AlertDialog.Builder simpleMessageDialog = new AlertDialog.Builder(mActivity);
        // The OK button has no action of its own; AlertDialog buttons close the dialog on click.
        simpleMessageDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        simpleMessageDialog.setCancelable(true);
        mSimpleMessageDialog = simpleMessageDialog.create();

        // 動画・画像アップロードメニュー
        String[] items = mActivity.getResources().getStringArray(R.array.upload_select_take_list);
        title = mActivity.getString(R.string.upload_take_pic_video);

        AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(mActivity);
        AlertDialogBuilder.setTitle(title);
        AlertDialogBuilder.setCancelable(true);
        // TakeMenuClickListener receives the row position, so the listener's cases must follow the
        // order of upload_select_take_list.
        AlertDialogBuilder.setItems(items, new TakeMenuClickListener());

        mSelectTakeMenuDialog = AlertDialogBuilder.create();

        // ファイルメニュー
        items = mActivity.getResources().getStringArray(R.array.upload_select_file_list);
        title = mActivity.getString(R.string.upload_select_file);

        AlertDialog.Builder FileDialogBuilder = new AlertDialog.Builder(mActivity);
        FileDialogBuilder.setTitle(title);
        FileDialogBuilder.setCancelable(true);
        // FileMenuClickListener maps positions 0, 1 and 2, so this array's order decides which
        // picker each row opens.
        FileDialogBuilder.setItems(items, new FileMenuClickListener());

        mSelectFileMenuDialog = FileDialogBuilder.create();
    }

    /**
     * Returns a new task instance on every call, so each folder request runs in its own task
     * object.
     */
    public NasProtocolMkdireTask getNasProtocolMkdirTask(){
        return new NasProtocolMkdireTask(mActivity);
    }

    /**
     * コマンド結果の表示
     */
    public boolean showCommandDialog(Integer result, String path, String command) {
        // 結果を画面表示する
        boolean result_ok = false;

        // 200 is the only code treated as success; every other code is mapped below to a message,
        // a listener call, or both.
        if (result == 200) {
            result_ok = true;
        } else {
            // The command name passed by the caller becomes the dialog title, for example the
            // folder or thumbnail command string.
            String title = command;
            String message = "";

            switch(result) {
                case NasProtocolTask.CANCELLED:
                    // キャンセル
                    message = mActivity.getString(R.string.process_cancelled);
                    break;

                // These two codes first go to ShowTimeOutDialog, which replaces and shows
                // mSimpleMessageDialog; the block at the end then sets the same title and message
                // on that instance.
                case NasProtocol.IO_EXCEPTION:
                case NasProtocol.NAS_PROTOCOL_EXCEPTION:
                    message = mActivity.getString(R.string.command_protocol_error);
                    ShowTimeOutDialog(title, message);
                    break;

                // A socket error both sets a message and notifies the listener.
                case NasProtocol.SOCKET_EXCEPTION:
                    message = mActivity.getString(R.string.command_socket_error);
                    mUploadListener.onError(result);
                    break;

                // A session error leaves message empty, so only the listener is told and no dialog
                // is shown here.
                case NasProtocol.SESSION_ERROR:
                    mUploadListener.onError(result);
                    break;

                // 403 only shows the message; the listener is not notified.
                case 403:
                    // 権限がありません
                    message = mActivity.getString(R.string.forbidden_error);
                    break;

                // 404 sets a message and also notifies the listener.
                case 404:
                    message = mActivity.getString(R.string.folder_get_error);
                    mUploadListener.onError(result);
                    break;

                // Any other code, for example 500, shows the generic failure message and asks the
                // listener to finish.
                default:
                    message = mActivity.getString(R.string.folder_msg_fail);
                    mUploadListener.finish();
                    break;
            }

            // Skips the dialog when no case set a message, as for SESSION_ERROR.
            if (!message.equals("")) {
                mSimpleMessageDialog.setTitle(title);
                mSimpleMessageDialog.setMessage(message);
                mSimpleMessageDialog.show();
            }
        }

        // Callers use the return value to decide whether to show their own success toast.
        return result_ok;
    }

    /**
     * Builds a new non-cancelable dialog and stores it in the shared field, so later messages from
     * showCommandDialog use this instance.
     */
    private void ShowTimeOutDialog( String title, String message) {

        String ok = mActivity.getString(R.string.ok);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Without cancel, the back key cannot close it; only the OK button can.
        alertDialogBuilder.setCancelable(false);
        mSimpleMessageDialog = alertDialogBuilder.create();

        mSimpleMessageDialog.setTitle(title);
        mSimpleMessageDialog.setMessage(message);
        mSimpleMessageDialog.show();
    }

    /**
     *  メニュー作成
     */
    public void setMenuClickListener(Menu menu) {
        // Each id must be present in the inflated menu, because findItem returns null for a
        // missing id and the call on it would throw.
        menu.findItem(R.id.menu_mkdir).setOnMenuItemClickListener(new FolderButtonClickListener());
        // The purge item is bound to the thumbnail rebuild, which lists and purges the current
        // folder and its direct subfolders.
        menu.findItem(R.id.menu_purge).setOnMenuItemClickListener(new ThumbButtonClickListener());
        menu.findItem(R.id.menu_pic_video).setOnMenuItemClickListener(new TakeButtonClickListener());
        menu.findItem(R.id.menu_file).setOnMenuItemClickListener(new SelFileButtonClickListener());
        menu.findItem(R.id.menu_reload).setOnMenuItemClickListener(new FolderReloadClickListener());

        // 検索処理
        menu.findItem(R.id.menu_search).setOnMenuItemClickListener(new SearchFileClickListener());
    }

    /**
     * フォルダ作成
     */
    public class NasProtocolMkdireTask extends NasProtocolTask {
        NasProtocol.Response mRes = null;
        String mPath = "";

        public NasProtocolMkdireTask(Activity activity) {
            super(activity, true);
        }

        @Override
        protected void onPreExecute() {
            // The message is set before calling super, so it is already in place when the parent's
            // onPreExecute runs.
            mMessage = mActivity.getString(R.string.now_processing);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            NasProtocolMkdir mkdir = NasProtocolMkdir.getInstance();

            // The name comes from the dialog's field as it stands when the task runs, after the OK
            // click dismissed the dialog.
            String newDir = mFolderEditText.getText().toString();
            String dir = mUploadListener.getDirName();
            // For example, the current folder "/share" and the input "docs" give "/share/docs".
            dir = dir + "/" + newDir;
            Log.d(TAG, "make folder : " + dir);
            mkdir.setDirPath(dir);

            // Only the response code is kept; it decides the dialog or toast in onPostExecute.
            return mkdir.Execute().mCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 結果を画面表示
            if (showCommandDialog(result, mPath, mActivity.getString(R.string.upload_folder))) {
                String msg = mActivity.getString(R.string.folder_msg_success);
                Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
                toast.show();
                mUploadListener.finish();
            }

            // null is passed to the parent rather than the result code.
            super.onPostExecute(null);
        }

        @Override
        protected void onCancelled() {
            // A cancelled folder request also ends with finish, as a successful one does.
            mUploadListener.finish();
            super.onCancelled();
        }

        @Override
        protected void cancel() {
            // Shows the cancelled message through the same code mapping before the parent cancels.
            showCommandDialog(NasProtocolTask.CANCELLED, mPath, mActivity.getString(R.string.upload_folder));
            super.cancel();
        }
    }


    /**
     * フォルダ名ダイアログテキストウォッチャー
     */
    private class MkdirTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "LoginTextWatcher:onTextChanged");

            // Changes made while the dialog is hidden are ignored, which lets
            // FolderButtonClickListener clear the field without touching the button.
            if (mFolderNameDialog.isShowing()) {
                String newname = mFolderEditText.getText().toString();
                // Empty text clears the warning; bad characters or a name already listed show a
                // warning; in all three cases OK ends up disabled.
                if (newname.length() > 0) {
                    // 入力あり
                    if (!FileUtil.checkRegexFileName(newname)) {
                        // 不正な文字列あり
                        mEditAlertText.setText(mActivity.getString(R.string.format_error_regex));
                    }
                    else if(!mUploadListener.getMediaDataManager().getNameList().contains(newname)){
                        // Exist Foder Name check
                        mEditAlertText.setText("");
                        // return skips the disable at the end, so only a valid, unused name leaves
                        // OK enabled.
                        mFolderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        return;
                    }
                    else {
                        mEditAlertText.setText(
                                mActivity.getString(R.string.format_error_exist));
                    }
                } else {
                    // 入力なし
                    mEditAlertText.setText("");
                }
                // Reached by every case except an accepted name.
                mFolderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    /**
     * ファイル追加メニューリスナー
     */
    private class FileMenuClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // Positions outside 0 to 2 fall through and nothing happens.
            switch(item) {
                case 0: {
                    // 画像
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");

                    // Images and videos use the same request code, so the activity's result
                    // handler gets both through REQUEST_PICK.
                    mActivity.startActivityForResult(intent, WebAccess.REQUEST_PICK);
                    break;
                }

                case 1: {
                    // ビデオ
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("video/*");

                    mActivity.startActivityForResult(intent, WebAccess.REQUEST_PICK);
                    break;
                }

                case 2: {
                    // ファイルブラウザ
                    Intent i = new Intent(mActivity.getApplication(), LocalFileSelect.class);
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The in-app browser reports with its own request code, separate from the
                    // single pick above.
                    mActivity.startActivityForResult(i, WebAccess.REQUEST_PICK_MULTIPLE);
                    break;
                }
            }
        }
    }

    /**
     * フォルダ追加ボタンリスナー
     */
    private class FolderButtonClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Cleared while the dialog is still hidden, so the watcher ignores this change.
            mFolderEditText.setText("");
            mFolderNameDialog.show();
            // The button can only be fetched after show, and it starts disabled until the watcher
            // accepts a name.
            mFolderNameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            KeyBoardUtil.showSoftwareKeyboard(mFolderEditText);

            // Returning false leaves the event unconsumed, so the menu's default handling still
            // runs; the same holds for each menu listener here.
            return false;
        }
    }

    /**
     * ファイル追加ボタンリスナー
     */
    private class SelFileButtonClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            mSelectFileMenuDialog.show();
            return false;
        }
    }

    /**
     * フォルダ再読み込みボタンリスナー
     */
    private class FolderReloadClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Runs the reload in a task that always reports 200, so showCommandDialog is not
            // involved and the view is just redrawn.
            new NasProtocolTask(mActivity, true) {
                @Override
                protected void onPreExecute() {
                    mMessage = mActivity.getString(R.string.now_processing);
                    super.onPreExecute();
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    MediaDataManager manager = mUploadListener.getMediaDataManager();
                    manager.reload();

                    return 200;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // 一覧の再描画
                    mUploadListener.FileViewReflesh();
                    super.onPostExecute(result);
                }
            }.execute(new Void[] { null });
            return false;
        }
    }

    /** サムネイル再生成ボタンリスナー
     */
    private class ThumbButtonClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            new NasProtocolTask(mActivity, true) {
                @Override
                protected void onPreExecute() {
                    mMessage = mActivity.getString(R.string.now_processing);
                    super.onPreExecute();
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // Builds the list of folders to process: the current folder first, then each
                    // direct subfolder.
                    MediaDataManager manager = mUploadListener.getMediaDataManager();
                    ArrayList<String> fileList = manager.getNameList();
                    ArrayList<String> dirList = new ArrayList<String>();
                    // 対象フォルダ一覧にカレントフォルダを登録
                    String currentDir = mUploadListener.getDirName();
                    dirList.add(currentDir);
                    // 対象フォルダ一覧にデータフォルダ内の各フォルダのフルパスを登録
                    for (int i = 0; i < fileList.size(); i++) {
                        // Entries are read by the same index as the name list, so both lists must
                        // stay in the same order.
                        MediaData mMediaData = manager.getMediaData(i);
                        if (mMediaData.file.isDirectory()) {
                            // For example, "/share" with the entry "photos" gives "/share/photos";
                            // only one level below the current folder is added.
                            String encDir = currentDir + "/" + fileList.get(i);
                            Log.d(TAG, "directory name = " + encDir);
                            dirList.add(encDir);
                        }
                    }

                    NasProtocolPurge purge = NasProtocolPurge.getInstance();
                    NasProtocolLs ls = NasProtocolLs.getInstance();
                    // Stays 200 if every listing succeeds, which makes showCommandDialog report
                    // success.
                    Integer result = 200;

                    Iterator<String> itList = dirList.iterator();
                    String path;
                    int res;

                    while (itList.hasNext()) {
                        // Cancellation is checked before and after each listing so a cancel stops
                        // the loop at the next folder.
                        if (isCancelled()) {
                            Log.w(TAG, "cancelled");
                            // キャンセル
                            result = NasProtocolTask.CANCELLED;
                            break;
                        }
                        path = itList.next();
                        ls.setPath(path);
                        res = ls.Execute().mCode;
                        if (isCancelled()) {
                            Log.w(TAG, "cancelled");
                            // キャンセル
                            result = NasProtocolTask.CANCELLED;
                            break;
                        }
                        // A purge is only sent for a folder whose listing returned 200, and its
                        // own result is not checked.
                        if (res == 200) {
                            purge.setPath(path);
                            purge.Execute();
                        } else {
                            // The first failing listing code ends the loop and is returned;
                            // folders before it were already purged.
                            result = res;
                            break;
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // 結果を画面表示する
                    if (showCommandDialog(result, null, mActivity.getString(R.string.upload_remake_thumbnail))) {
                        String msg = mActivity.getString(R.string.upload_remake_thumbnail_message);
                        Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
                        toast.show();
                        mUploadListener.finish();
                    }
                    super.onPostExecute(result);
                }
            }.execute(new Void[] {null});
            return false;
        }
    }

    /**
     * 画像、動画撮影ボタンリスナー
     */
    private class TakeButtonClickListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            mSelectTakeMenuDialog.show();
            return false;
        }
    }

    /**
     * 画像、動画撮影メニューリスナー
     */
    private class TakeMenuClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            // sdcard が有効かチェック
            String sdcard = Environment.getExternalStorageState();
            // Both capture options need external storage, so an unmounted card blocks either
            // choice with an alert.
            if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {
                String ok = mActivity.getString(R.string.ok);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                // A null listener still closes the dialog when OK is pressed.
                alertDialogBuilder.setPositiveButton(ok, null);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.sd_card_not_available);
                alertDialogBuilder.setMessage(R.string.sd_card_not_available_msg);
                AlertDialog errdialog = alertDialogBuilder.create();
                errdialog.show();
            } else {
                switch(item){
                    case 0: {
                        // 撮影画像の保存先をURI形式で渡す
                        String save_dir = Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/CapturedImage/";
                        Date date = new Date();
                        // HH is the 24-hour field, so each second of the day gives its own
                        // 14-digit name before ".jpg".
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                        String filename = formatter.format(date) + ".jpg";
                        // Stored so uploadCaptureImageFile can send this exact file once the
                        // camera returns; the folder is not created here.
                        mCapturePath = save_dir + filename;

                        Log.d(TAG, "save_path = " + mCapturePath);

                        // カメラ
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The camera receives a file URI for the output, so it writes the picture
                        // to mCapturePath.
                        Uri uri = Uri.fromFile(new File(mCapturePath));
                        Log.d(TAG, "path = " + mCapturePath);
                        Log.d(TAG, "uri = " + uri);

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // REQUEST_PICTURE tells the activity that the result is the file at
                        // mCapturePath.
                        mActivity.startActivityForResult(intent, WebAccess.REQUEST_PICTURE);
                        break;
                    }

                    case 1: {
                        // VideoCamera
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // No output location is passed here, unlike the photo case, so the capture
                        // app chooses where the video goes.
                        mActivity.startActivityForResult(intent, WebAccess.REQUEST_VIDEO);
                        break;
                    }
                }
            }
        }
    }

    /** 検索ボタンクリック
     *
     */
    private class SearchFileClickListener implements MenuItem.OnMenuItemClickListener {
        /**
         * A new search dialog is built on every click. It leaves the shared mSimpleMessageDialog
         * and mEditAlertText to the other commands.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String ok = mActivity.getString(R.string.ok);
            String cancel = mActivity.getString(R.string.cancel);
            String title = mActivity.getString(R.string.search_file);
            String message = mActivity.getString(R.string.search_msg);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The search runs in a task; its result code goes through showCommandDialog
                    // like the other commands.
                    new NasProtocolTask(mActivity, true) {
                        @Override
                        protected void onPreExecute() {
                            mMessage = mActivity.getString(R.string.now_processing);
                            super.onPreExecute();
                        }

                        @Override
                        protected Integer doInBackground(Void... params) {
                            // Performs the request and fills mSearchResultList as a side effect,
                            // before onPostExecute reads it.
                            Integer httpRes = RequestSearchResult();
                            Log.d("doInBackground", "httpRes=" + httpRes);
                            return httpRes;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // Here the parent's onPostExecute runs first, before the result is
                            // shown, unlike the other tasks.
                            super.onPostExecute(result);
                            // 結果を画面表示する
                            if (showCommandDialog(result, "", mActivity.getString(R.string.search_result_file))) {
                                // On 200, the result list or the "not found" dialog is shown, then
                                // the listener finishes.
                                ShowSearchResult();
                                mUploadListener.finish();
                            }
                        }
                    }.execute(new Void[] {null});
                }
            });

            alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The dialog closes only through OK or Cancel.
            alertDialogBuilder.setCancelable(false);

            mEditSearchText = new EditText(mActivity);
            mEditSearchText.setInputType(InputType.TYPE_CLASS_TEXT);

            TextView mSearchAlertText = new TextView(mActivity);
            mSearchAlertText.setTextColor(Color.RED);

            LinearLayout mEditSearchView = new LinearLayout(mActivity);
            mEditSearchView.setOrientation(LinearLayout.VERTICAL);
            mEditSearchView.addView(mEditSearchText);
            mEditSearchView.addView(mSearchAlertText);
            // The keyboard is requested for the field before the dialog is shown.
            KeyBoardUtil.showSoftwareKeyboard(mEditSearchText);


            AlertDialog mSearchDialog = alertDialogBuilder.create();
            mSearchDialog.setTitle(title);
            mSearchDialog.setMessage(message);
            // The view is attached after create, which the dialog allows before it is shown.
            mSearchDialog.setView(mEditSearchView);
            mSearchDialog.show();

            return false;
        }
    }

    /**
     * 検索ファイル一覧取得
     */
    private Integer RequestSearchResult() {
        // ファイル名エディットBOX取得
        String searchText = mEditSearchText.getText().toString();
        MediaDataManager manager = mUploadListener.getMediaDataManager();
        // The search is rooted at the media manager's current full path, which also keys the
        // stored results.
        String currentpath = manager.getCurrentFullPath();

        // 検索要求
        NasProtocolSearch search = NasProtocolSearch.getInstance();
        search.init(mActivity);
        search.setCurrentPath(currentpath);
        search.setSearchText(searchText);
        // The response carries both the code returned below and the found entries.
        NasProtocol.Response result = search.Execute();
        int iresult = result.mCode;
        mResSearchLogs = new HashMap<String, ArrayList<FileInfo>>();
        mResSearchLogs.put(currentpath, result.getList());

        mSearchResultList = new ArrayList<FileInfo>();
        // The list shown is the one just stored under currentpath, that is, the response's list.
        mSearchResultList = mResSearchLogs.get(currentpath);

        // The code is returned even on failure; the results are stored in either case.
        return iresult;
    }

    /**
     * 検索ファイル結果表示リスナー
     */

    private class SearchClickListener implements DialogInterface.OnClickListener {
        /**
         * item is the position in mSearchResultList. A folder opens itself, and a file opens the
         * folder that contains it.
         */
        @Override
        public void onClick(DialogInterface dialog, int item) {
            String filepath;
            // A folder yields its own path; a file yields the folder that holds it.
            if (mSearchResultList.get(item).isDirectory()) {
                filepath = mSearchResultList.get(item).getPath();
            } else {
                filepath = mSearchResultList.get(item).getDir();
            }
            Log.d(TAG, " click file path : " + filepath);

            MediaDataManager manager = mUploadListener.getMediaDataManager();
            // Fetches the listing for the chosen folder; it is installed only on 200, and the view
            // is redrawn in either case.
            NasProtocol.Response res = manager.setPath(filepath);
            // The listing is fetched for the chosen path and installed, if it came, before the view
            // is redrawn.
            if (res.mCode == 200) {
                manager.setFileList(filepath, res.getList());
            }

            mUploadListener.refleshFileView();
        }
    }

    /**
     * File Search Result Dialog Show
     */
    private void ShowSearchResult() {
        // get File list
        String[] items = new String[mSearchResultList.size()];
        // An empty result shows the "not found" dialog instead of an empty list.
        if (mSearchResultList.size() != 0) {
            for (int i = 0; i < mSearchResultList.size(); i++) {
                // Each row is labelled with the entry's full path, and the row order is the list
                // order.
                items[i] = mSearchResultList.get(i).getPath();
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setItems(items, new SearchClickListener());

            String title = mActivity.getString(R.string.search_result_file);
            // Kept in a field, and the tap on a row is handled by SearchClickListener.
            mFileSearchResultShow = alertDialogBuilder.create();
            mFileSearchResultShow.setTitle(title);
            mFileSearchResultShow.show();
        } else {
            Log.d(TAG, "not found search file");
            NotFoundSearch();
        }
    }

    /**
     * 検索結果ファイルなし表示
     */
    public void NotFoundSearch() {
        String title = mActivity.getString(R.string.search_result_file);
        String message = mActivity.getString(R.string.search_no_file);
        String ok = mActivity.getString(R.string.ok);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setCancelable(false);

        // This replaces the shared message dialog with a new non-cancelable one, so later calls to
        // showCommandDialog use this instance.
        mSimpleMessageDialog = alertDialogBuilder.create();
        mSimpleMessageDialog.setTitle(title);
        mSimpleMessageDialog.setMessage(message);
        mSimpleMessageDialog.show();
    }

}
