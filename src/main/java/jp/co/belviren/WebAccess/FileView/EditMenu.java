/*
 * Runs the edit drawer of a remote file list, with share, copy, move, rename, delete, download and
 * paste actions. Each action runs as a NasProtocolTask subclass that sends protocol requests in
 * the background and reports through showCommandDialog. Copy and move only record the checked
 * list, its directory and the mode; the transfer happens when paste is pressed in another
 * directory. Paste first asks about each name clash, one dialog at a time, and then deletes the
 * approved targets before copying or moving. The host supplies data and callbacks through
 * EditListener, which must be set before init and before any button is used.
 */
package jp.co.belviren.WebAccess.FileView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import jp.co.belviren.WebAccess.ExclusiveButton;
import jp.co.belviren.WebAccess.LocalFileSelect;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessService;
import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccess.protocol.FileInfo;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolCp;
import jp.co.belviren.WebAccess.protocol.NasProtocolMv;
import jp.co.belviren.WebAccess.protocol.NasProtocolRm;
import jp.co.belviren.WebAccess.protocol.NasProtocolShare;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class EditMenu {
	private final static String TAG = "EditMenu";
	/**
	 * True after the copy button and false after the move button; it decides whether the paste
	 * task sends a copy or a move request.
	 */
	boolean			mCopying;
	/**
	 * Check list captured when copy or move was pressed; null or empty hides the paste button, and
	 * finish clears it unless an overwrite was declined.
	 */
	ArrayList<FileInfo> mSelectList;
	/**
	 * Directory the selection was taken from; paste stays disabled while the current directory
	 * equals it, and it is reloaded after a successful paste.
	 */
	String			mSelectDir;
	/**
	 * Working copy of mSelectList for one paste; entries whose overwrite the user declined are
	 * removed from it.
	 */
	ArrayList<FileInfo> mPasteList;
	/**
	 * Set when the user answers no to any overwrite prompt, so finish keeps mSelectList for
	 * another paste.
	 */
	boolean			mOverWriteCancel;
	/**
	 * Sources the user agreed to overwrite; the paste task deletes the same-named entries in the
	 * current directory before copying.
	 */
	ArrayList<FileInfo> mOverWriteList;
	boolean			mOpenState = false;		// close state

	SlidingDrawer	mEditSlidingDrawer;
	ExclusiveButton	mEditSharedButton;
	/**
	 * Called with the URL after a successful share; clicking this menu's share button replaces it
	 * with mShareTaskPostExecutorEdit, so a value from setShareTaskPostExecutor lasts only until
	 * then.
	 */
	ShareTaskPostExecutor mShareTaskPostExecutor;
	EditSharedButtonClickListener mShareListener;
	ExclusiveButton	mEditCopyButton;
	ExclusiveButton	mEditMoveButton;
	ExclusiveButton	mEditRenameButton;
	ExclusiveButton	mEditDeleteButton;
	ExclusiveButton	mEditDownloadButton;
	EditDownloadButtonClickListener	mDownloadListener;
	TextView		mEditCountTextView;
	ExclusiveButton	mEditPasteButton;

	private Activity			mActivity;
	AlertDialog		mSimpleMessageDialog;
	AlertDialog		mRemoveDialog;
	AlertDialog		mRenameDialog;
	RenameTextWatcher	mEditRenameTextWatcher;
	EditText		mEditRenameText;
	TextView		mEditAlertText;

	AlertDialog		mShareDialog;
	/**
	 * Holds the day count picked in the share dialog; the share task reads it for the lifetime and
	 * the mail text reads it for the expiry date.
	 */
	AvailableDateClickListener
					mAvailableDate
						= new AvailableDateClickListener();
	ShareTaskPostExecutorEdit
					mShareTaskPostExecutorEdit
						= new ShareTaskPostExecutorEdit();

	EditListener	mEditListener;

	/**
	 * Every button, task and dialog callback goes through this listener, so it has to be set
	 * before the user can press anything.
	 */
	public void setFileViewListener(EditListener	editListener) {
		mEditListener = editListener;
	}

	/***************************************************************
	 * 初期化
	 * @param act
	 ***************************************************************
	 */
	public void init(Activity act) {
		// mActivity is stored first because all the lookups below and makeDialog use it.
		mActivity = act;

		mEditSlidingDrawer = (SlidingDrawer)mActivity.findViewById(R.id.editslidingdrawer);

		mEditSharedButton = (ExclusiveButton)mActivity.findViewById(R.id.EditSharedButton);
		// The share and download listeners are kept in fields so getShareListener and
		// getDownloadListener can hand the same objects to other views.
		mShareListener = new EditSharedButtonClickListener();
		mEditSharedButton.setOnClickListener(mShareListener);
		mEditCopyButton = (ExclusiveButton)mActivity.findViewById(R.id.EditCopyButton);
		mEditCopyButton.setOnClickListener(new EditCopyButtonClickListener());
		mEditMoveButton = (ExclusiveButton)mActivity.findViewById(R.id.EditMoveButton);
		mEditMoveButton.setOnClickListener(new EditMoveButtonClickListener());
		mEditRenameButton = (ExclusiveButton)mActivity.findViewById(R.id.EditRenameButton);
		mEditRenameButton.setOnClickListener(new EditRenameButtonClickListener());
		mEditDeleteButton = (ExclusiveButton)mActivity.findViewById(R.id.EditDeleteButton);
		mEditDeleteButton.setOnClickListener(new EditDeleteButtonClickListener());
		mEditDownloadButton = (ExclusiveButton)mActivity.findViewById(R.id.EditDownloadButton);
		mDownloadListener = new EditDownloadButtonClickListener();
		mEditDownloadButton.setOnClickListener(mDownloadListener);

		mEditCountTextView = (TextView)mActivity.findViewById(R.id.EditCountText);
		mEditPasteButton = (ExclusiveButton)mActivity.findViewById(R.id.EditPasteButton);
		mEditPasteButton.setOnClickListener(new EditPasteButtonClickListener());

		// Dialogs are built once here and reused; each show only changes their text or state.
		makeDialog();
	}

	/***************************************************************
	 * Dialog準備
	 ***************************************************************
	 */
	public void makeDialog() {
		//Dialogで使う文字列をstring.xmlから取得する
		String	ok = mActivity.getString(R.string.ok);
		String	cancel = mActivity.getString(R.string.cancel);
		String	title = mActivity.getString(R.string.rename_msg);
		String	delete = mActivity.getString(R.string.delete);
		String	delete_msg = mActivity.getString(R.string.delete_confirm);

		// OK-only dialog shared by checkSdcardState and showCommandDialog, which set its title and
		// message before each show.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setPositiveButton(ok, null);
		alertDialogBuilder.setCancelable(false);
		mSimpleMessageDialog = alertDialogBuilder.create();


		//削除確認ダイアログ
		{
			alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setTitle(delete);
			alertDialogBuilder.setMessage(delete_msg);
			alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new delete task object is created for every confirmation rather than
					// reusing one instance.
					getNasProtocolRmTask().execute();
				}
			});
			alertDialogBuilder.setNegativeButton(cancel, null);
			alertDialogBuilder.setCancelable(false);
			// ダイアログの作成
			mRemoveDialog = alertDialogBuilder.create();
		}

		{
			//リネームのダイアログのレイアウトを作成
			mEditRenameText = new EditText(mActivity);
			// The rename dialog stacks this edit field above a red alert line; RenameTextWatcher
			// fills the alert and enables or disables OK as the name changes.
			mEditRenameText.setInputType(InputType.TYPE_CLASS_TEXT);
			mEditRenameTextWatcher = new RenameTextWatcher();
			mEditRenameText.addTextChangedListener(mEditRenameTextWatcher);

			mEditAlertText = new TextView(mActivity);
			mEditAlertText.setTextColor(Color.RED);

			LinearLayout mEditRenameView = new LinearLayout(mActivity);
			mEditRenameView.setOrientation(LinearLayout.VERTICAL);
			mEditRenameView.addView(mEditRenameText);
			mEditRenameView.addView(mEditAlertText);

			//リネームのアラートダイアログを作成
			alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setView(mEditRenameView);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is closed before the task starts; the task reads the typed name
					// from mEditRenameText in the background.
					mRenameDialog.dismiss();
					getNasProtocolRenameTask().execute();
				}
			});
			alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mRenameDialog.dismiss();

				}
			});
			mRenameDialog = alertDialogBuilder.create();

			//共有日数選択のダイアログを作成
			String[]	items = new String[30];
			for(int i = 0; i < 30; i++){
				items[i] = String.valueOf(i+1);
			}
			title = mActivity.getString(R.string.share_msg);
			alertDialogBuilder = new AlertDialog.Builder(mActivity);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setSingleChoiceItems(items, 0, mAvailableDate);
			alertDialogBuilder.setCancelable(true);
			alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mShareDialog.dismiss();
					getNasProtocolShareTask().execute();
				}
			});
			alertDialogBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mShareDialog.dismiss();
				}
			});
			mShareDialog = alertDialogBuilder.create();
		}
	}

	/**
	 * Factory used by the delete dialog so each confirmation gets its own task.
	 */
	public NasProtocolRmTask getNasProtocolRmTask() {
		return new NasProtocolRmTask(mActivity);
	}

	/***************************************************************
	 * 削除を行う
	 ***************************************************************
	 */
	public class NasProtocolRmTask extends NasProtocolTask{
		MediaDataManager mMediaDataManager;
		NasProtocol.Response	mRes = null;
		/**
		 * Last path attempted, so error and cancel messages name the entry where processing
		 * stopped.
		 */
		String				mPath = "";

		public NasProtocolRmTask(Activity activity) {
			super(activity, true);
		}

		@Override
		protected void onPreExecute() {
			// The processing message is assigned before the base pre-execute step is invoked.
			mMessage = mActivity.getString(R.string.now_processing);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			mMediaDataManager = mEditListener.getMediaDataManager();

			NasProtocolRm rm = NasProtocolRm.getInstance();
			Iterator<FileInfo> i = mEditListener.getMediaDataManager().getCheckList().iterator();
			while (i.hasNext()) {
				// Cancellation is checked only between requests, so a request already sent runs to
				// the end.
				if (isCancelled()) {
					return NasProtocolTask.CANCELLED;
				}
				FileInfo info = i.next();
				mPath = info.getPath();

				rm.setPath(mPath);

				mRes = rm.Execute();

				if (mRes.mCode != 200)
				{
					// The file or folder type comes from the first checked entry, which is not
					// necessarily the entry that failed.
					if (mRes.mCode == 404)
						mRes.mCode = fileOrDirectory(mMediaDataManager);
					break;
				}
			}
			// The code of the last response is returned, which is 200 only when every delete
			// succeeded.
			return mRes.mCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list is reloaded here only on success; on the generic error path
			// showCommandDialog reloads it itself.
			if (showCommandDialog(result, mPath, mActivity.getString(R.string.delete))) {
				mEditListener.getMediaDataManager().reload();
			}
			finish();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Some entries may already be gone when the task is cancelled, so the listing is
			// refreshed.
			mEditListener.getMediaDataManager().reload();
		}

		@Override
		protected void cancel() {
			super.cancel();
			// Shows the cancelled message with the last attempted path, then ends the edit
			// session.
			showCommandDialog(NasProtocolTask.CANCELLED, mPath, mActivity.getString(R.string.delete));
			finish();
		}
	}

	/***************************************************************
	 * 選択ファイルを指定ディレクトリへダウンロードする
	 ***************************************************************
	 */
	public void setDownloadDirectory(String downloadDirectory) {
		Pair<String, Long>	pair;
		ArrayList<Pair<String, Long>> filenames
			= new ArrayList<Pair<String, Long>>();
		ArrayList<FileInfo> checklist
			= mEditListener.getMediaDataManager().getCheckList();
		long mTotalSize = 0;
		if(checklist.size() > 0){
			FileInfo fileinfo;
			Iterator<FileInfo> i = mEditListener.getMediaDataManager().getCheckList().iterator();
			while (i.hasNext()) {
				fileinfo = i.next();
				String path = fileinfo.getPath();
				long size = fileinfo.getSize();

				mTotalSize += size;
				pair = new Pair<String, Long>(path, new Long(size));
				filenames.add(pair);
			}
		} else {
			FileInfo fileinfo;
			int	item = mEditListener.getSelectItemIndex();
			fileinfo = mEditListener.getMediaDataManager().getFileInfo(item);
			String path = fileinfo.getPath();
			long size = fileinfo.getSize();

			mTotalSize += size;
			pair = new Pair<String, Long>(path, new Long(size));
			filenames.add(pair);
		}

		// Final copies let the anonymous task below read the list and the total.
		final ArrayList<Pair<String, Long>> downLoadfiles = filenames;
		final long	mTotalSize2 = mTotalSize;
		DirAccessCheckTask	checkTask
			= new DirAccessCheckTask(
					mActivity,
					downloadDirectory) {
			@Override
			protected void onPostExecuteOK() {
				// Nothing is queued and the edit session stays open when the card is missing or
				// too small; checkSdcardState has already shown the dialog.
				if (checkSdcardState(mTotalSize2)) {
					if (mEditListener.getService() != null) {
						File 		fileDownload
							= new File(mDownloadDirectory);
						// File.list returns null when the folder is missing or unreadable, so the
						// name list then stays empty.
						String[]	filelist = fileDownload.list();
						ArrayList<String> array = new ArrayList<String>();
						if (filelist != null) {
							for (int filecount = 0; filecount < filelist.length; filecount++) {
								array.add(filelist[filecount]);
							}
						}
						Pair<String, Long> pair;

						Iterator<Pair<String, Long>> iFile = downLoadfiles.iterator();
						while(iFile.hasNext()){
							pair =  iFile.next();
							File file = new File(pair.first);
							long size = pair.second.longValue();

							String filename = file.getName();
							// Each local name is checked against the names already in the download
							// folder before the service is called.
							filename = FileUtil.renameOverwriteFile(array, filename);

							mEditListener.getService().download(
									mEditListener.getUrl(),
									file.getPath(),
									mDownloadDirectory + "/" + filename, size);
						}
						String	msg = mActivity.getString(R.string.download_start);
						Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Log.e(TAG, "Service is not prepared");
					}
					// Reached whenever the card check passes, including when the service is
					// missing and nothing was queued.
					mEditListener.finish();
				}
			}

			@Override
			protected void onPostExecuteNG(int code) {
				// Access failures go straight to the host with the check task's code; no download
				// is queued.
				mEditListener.onError(code);
			}
		};

		// Access is checked on the remote directory that contains the first file in the list.
		String path = downLoadfiles.get(0).first;
		File file = new File(path);
		String dir = file.getParent();
		checkTask.setPath(dir);
		checkTask.execute(new Void[] {null});
	}

	/***************************************************************
	 * SDカードの状態を確認
	 * @return boolean マウントされていない、または空き容量が不足する場合false それ以外true
	 ***************************************************************
	 */
	private Boolean checkSdcardState(long totalSize){

		Boolean	ret = true;
		String	state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			String	title = mActivity.getString(R.string.sd_card_not_available);
			String	message = mActivity.getString(R.string.sd_card_not_available_msg);
			mSimpleMessageDialog.setTitle(title);
			mSimpleMessageDialog.setMessage(message);
			mSimpleMessageDialog.show();
			ret = false;
		} else {
			//SDカードからパスを取得
		    String	path = Environment.getExternalStorageDirectory().getAbsolutePath();

		    StatFs statFs = new StatFs(path);
		    // The block size is cast to long before multiplying so the product cannot overflow
		    // int: 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, more than
		    // an int holds.
		    long availableSize = (long)statFs.getBlockSize() * statFs.getAvailableBlocks(); // 空き領域バイトを計算
		    Log.d(TAG, "total size = " + totalSize);
		    Log.d(TAG, "available size = " + availableSize);
			if (totalSize > availableSize) {
				String	title = mActivity.getString(R.string.sd_card_capacity_shortage);
				String	message = mActivity.getString(R.string.sd_card_capacity_shortage_msg);
				mSimpleMessageDialog.setTitle(title);
				mSimpleMessageDialog.setMessage(message);
				mSimpleMessageDialog.show();
				ret = false;
			}
		}
		return ret;
	}


	/***************************************************************
	 * コマンド実行後の表示
	 * @param result     結果コード
	 * @param path       対象パス
	 * @param command    コマンド名
	 * @return boolean   成功時true
	 ***************************************************************
	 */
	public boolean showCommandDialog(Integer result, String path, String command) {
		boolean ret = true;
		if (result == 200) {
			String	message = "";
			// The command is matched by comparing it with the localized action strings, so callers
			// must pass exactly these resource strings; any other name produces an empty toast.
			if (command.equals(mActivity.getString(R.string.share))) {
				message = mActivity.getString(R.string.command_complete_share);
			} else if (command.equals(mActivity.getString(R.string.copy))) {
				message = mActivity.getString(R.string.command_complete_copy);
			} else if (command.equals(mActivity.getString(R.string.move))) {
				message = mActivity.getString(R.string.command_complete_move);
			} else if (command.equals(mActivity.getString(R.string.rename))) {
				message = mActivity.getString(R.string.command_complete_rename);
			} else if (command.equals(mActivity.getString(R.string.delete))) {
				message = mActivity.getString(R.string.command_complete_delete);
			}
			Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
			toast.show();
		} else {
			String	message = "";
			String	title = command;
			switch (result) {
			// A raw 404 still reaches here when a task did not remap it; the host is told as well
			// as the user.
			case 404:
				//ファイルorディレクトリが取得できない
				message = mActivity.getString(R.string.file_get_error);
				mEditListener.onError(result);
				break;
			// Permission denial only shows the message; the host is not notified.
			case 403:
				//権限がない
				message = mActivity.getString(R.string.forbidden_error);
				break;
			case NasProtocolTask.DIRECTORY_NOT_FOUND:
				//ディレクトリが取得できない
				message = mActivity.getString(R.string.folder_get_error);
				mEditListener.onError(result);
				break;
			case NasProtocolTask.FILE_NOT_FOUND:
				//ファイルが取得できない
				message = mActivity.getString(R.string.file_get_error);
				mEditListener.onError(result);
				break;
			case NasProtocolTask.CANCELLED:
				message = mActivity.getString(R.string.process_cancelled);
				break;
			// Any code not listed, for example 500, gets a per-command message formatted with the
			// path, and the listing is reloaded and refreshed because the operation may have
			// partly run. Case order does not matter, since a switch matches by value.
			default:
				{
					String format = "";
					if (command.equals(mActivity.getString(R.string.share))) {
						format = mActivity.getString(R.string.command_error_share);
					} else if (command.equals(mActivity.getString(R.string.copy))) {
						format = mActivity.getString(R.string.command_error_copy);
					} else if (command.equals(mActivity.getString(R.string.move))) {
						format = mActivity.getString(R.string.command_error_move);
					} else if (command.equals(mActivity.getString(R.string.rename))) {
						format = mActivity.getString(R.string.command_error_rename);
					} else if (command.equals(mActivity.getString(R.string.delete))) {
						format = mActivity.getString(R.string.command_error_delete);
					}
					message = String.format(format, path);

					mEditListener.getMediaDataManager().reload();
					mEditListener.onRefresh();
				}
				break;

			case NasProtocol.NAS_PROTOCOL_EXCEPTION:
			case NasProtocol.SOCKET_EXCEPTION:
			case NasProtocol.IO_EXCEPTION:
				message = mActivity.getString(R.string.command_socket_error);
				mEditListener.onError(result);
				break;
			// No message is set here, so no dialog appears and the host's onError handles the
			// session failure.
			case NasProtocol.SESSION_ERROR:
				mEditListener.onError(result);
				break;
			}

			// An empty message, as after SESSION_ERROR or an unknown command in the default case,
			// means no dialog.
			if (!message.equals("")) {
				mSimpleMessageDialog.setTitle(title);
				mSimpleMessageDialog.setMessage(message);
				mSimpleMessageDialog.show();
			}
			ret = false;
		}
		return ret;
	}

	public NasProtocolRenameTask getNasProtocolRenameTask() {
		return new NasProtocolRenameTask(mActivity);
	}

	/***************************************************************
	 * 名前変更
	 ***************************************************************
	 */
	public class NasProtocolRenameTask extends NasProtocolTask{
		MediaDataManager mMediaDataManager;
		String				mPath = "";

		public NasProtocolRenameTask(Activity activity) {
			super(activity, true);
		}

		@Override
		protected void onPreExecute() {
			mMessage = mActivity.getString(R.string.now_processing);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			mMediaDataManager = mEditListener.getMediaDataManager();

			NasProtocolMv mv = NasProtocolMv.getInstance();

			{
				// Only the first checked entry is used; setEditButtonEnable enables rename only
				// when exactly one entry is checked.
				mPath = mMediaDataManager.getCheckList().get(0).getPath();
				mv.setSrc(mPath);
				// With current path "/share/docs" and typed name "b.txt" the target is
				// "/share/docs/b.txt".
				String dstPath = mMediaDataManager.getCurrentFullPath() + "/" + mEditRenameText.getText().toString();
				mv.setDst(dstPath);
			}

			int res = mv.Execute().mCode;

			if (res == 404) {
				// A 404 becomes DIRECTORY_NOT_FOUND or FILE_NOT_FOUND according to the first
				// checked entry.
				res = fileOrDirectory(mMediaDataManager);
			}

			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (showCommandDialog(result, mPath, mActivity.getString(R.string.rename))) {
				mMediaDataManager.reload();
			}
			finish();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mEditListener.getMediaDataManager().reload();
		}

		@Override
		protected void cancel() {
			super.cancel();
			showCommandDialog(NasProtocolTask.CANCELLED, mPath, mActivity.getString(R.string.rename));
			finish();
		}
	}

	public NasProtocolShareTask getNasProtocolShareTask() {
		return new NasProtocolShareTask(mActivity);
	}

	/***************************************************************
	 * 共有
	 ***************************************************************
	 */
	public class NasProtocolShareTask extends NasProtocolTask{
		MediaDataManager mMediaDataManager;
		String				mUrl = null;
		String				mPath;

		public NasProtocolShareTask(Activity activity) {
			super(activity, true);
		}

		@Override
		protected void onPreExecute() {
			mMessage = mActivity.getString(R.string.now_processing);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			mMediaDataManager = mEditListener.getMediaDataManager();

			NasProtocolShare share = NasProtocolShare.getInstance();

			ArrayList<FileInfo> checklist = mMediaDataManager.getCheckList();
			if(checklist.size() > 0){
				mPath = checklist.get(0).getPath();
			} else {
				int	item = mEditListener.getSelectItemIndex();
				mPath = mMediaDataManager.getFileInfo(item).getPath();
			}

			// The lifetime comes from the dialog listener, so it has to be read after the user
			// pressed OK.
			share.setTtlFromDays(mAvailableDate.getDate());
			share.setDirPath(mPath);

			NasProtocol.Response res = share.Execute();
			// The response message is kept as the link whatever the code, but it is passed on only
			// when the code is 200.
			mUrl = res.mMessage;
			Log.d(TAG, "share URI received");
			int resI = res.mCode;
			if (resI == 404) {
				resI = fileOrDirectory(mMediaDataManager);
			}
			return resI;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 200) {
				// On success the executor, such as the mail composer, runs before the completion
				// toast is shown.
				mShareTaskPostExecutor.exec(result, mUrl);
			}
			showCommandDialog(result, mPath, mActivity.getString(R.string.share));
			finish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Lets the host install its own post-share action; clicking the edit share button replaces it
	 * again.
	 */
	public void setShareTaskPostExecutor(ShareTaskPostExecutor exec) {
		mShareTaskPostExecutor = exec;
	}

	/**
	 * Returns a new listener, so its dialog queue is separate from the one installed on the paste
	 * button in init.
	 */
	public EditPasteButtonClickListener getEditPasteButtonClickListener() {
		return new EditPasteButtonClickListener();
	}

	/***************************************************************
	 * 貼り付け
	 ***************************************************************
	 */
	public class EditPasteButtonClickListener implements View.OnClickListener {
		int mPasteAlert;
		/**
		 * Queue of pending overwrite prompts; the head is shown and removed when it is dismissed.
		 */
		ArrayList<PasteConfrimDialog> mDialogs = new ArrayList<PasteConfrimDialog>();

		@Override
		public void onClick(View v) {
			MediaDataManager mMediaDataManager =
				mEditListener.getMediaDataManager();
			// ArrayList.clone is shallow, so declined entries can be removed from mPasteList
			// without touching mSelectList, while both share the same FileInfo objects.
			mPasteList = (ArrayList<FileInfo>)mSelectList.clone();
			ArrayList<String> nameList = mMediaDataManager.getNameList();
			Iterator<String> itNameList = nameList.iterator();
			// Names are stored encoded and decoded again below; the name from a listed path is
			// already decoded, so the comparison is made between decoded forms on both sides.
			ArrayList<String> nameListEnc = new ArrayList<String>();
			while (itNameList.hasNext()) {
				nameListEnc.add(URLEncoder.encode(itNameList.next()));
			}

			//上書されるファイルのリストとキャンセルかどうかのブールを設定する
			mOverWriteCancel = false;
			mOverWriteList = new ArrayList<FileInfo>();
			FileInfo file;
			String fileName;
			String containName;
			Iterator<FileInfo> i = mPasteList.iterator();
			mPasteAlert = 0;

			while (i.hasNext()) {
				file = i.next();
				fileName = FileUtil.getFileName(file.getPath());
				Log.d(TAG, "overwrite check file = " + fileName);
				// Each matching listing entry queues its own dialog, so a name that appears twice
				// in the listing is asked about twice.
				for (int loop = 0;nameListEnc.size()>loop;loop++) {
					try {
						containName = URLDecoder.decode(nameListEnc.get(loop),"UTF-8");
						if (containName.equals(fileName)) {
							mDialogs.add(new PasteConfrimDialog(file, fileName));
						}
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "[I]Can not Decode file name : " + fileName);
						e.printStackTrace();
					} catch (IllegalArgumentException t) {
						Log.w(TAG, "[I]Could not decode path : " + fileName);
						t.printStackTrace();
					}
				}
			}
			endPaste();
		}

		/**
		 * Called after scanning and again after each prompt is dismissed, so prompts appear in
		 * sequence. Example: three files with one clash answered no leaves two in mPasteList and
		 * the task runs; if every file was declined, the list is empty and only finish runs.
		 */
		public void endPaste() {
			if (mDialogs.size() > 0) {
				PasteConfrimDialog confirm;
				confirm = mDialogs.get(0);
				confirm.show();
			} else {
				if (mPasteList.size() > 0) {
					getNasProtocolPasteTask().execute();
				} else {
					finish();
				}
			}
		}

		/**
		 * One overwrite prompt for a single source file; both answers dismiss it, and the dismiss
		 * listener moves on to the next prompt.
		 */
		public class PasteConfrimDialog {
			FileInfo mSrcFile;
			String mFileName;

			public PasteConfrimDialog(FileInfo srcFile, String fileName) {
				mSrcFile = srcFile;
				mFileName = fileName;
			}
			public void remove() {
				// ArrayList.remove finds the entry with equals, so the entry is removed only when
				// a FileInfo that is equal to mSrcFile is in mPasteList.
				if (mPasteList.remove(mSrcFile)) {
					Log.w(TAG, "mPastList.remove = true");
				} else {
					Log.w(TAG, "mPastList.remove = false");
				}
			}
			public void show() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
				alertDialogBuilder.setTitle(mActivity.getString(R.string.paste_confirm_title));
				alertDialogBuilder.setMessage(String.format(
						mActivity.getString(R.string.paste_confirm), mFileName));

					alertDialogBuilder.setPositiveButton(
						mActivity.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Yes keeps the file in the paste list and marks its existing
								// counterpart for deletion before the copy.
								mOverWriteList.add(mSrcFile);
							}
					});
				alertDialogBuilder.setNegativeButton(
						mActivity.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No drops this file from the paste and makes finish keep the
								// original selection.
								mOverWriteCancel = true;
								remove();
							}
				});
				alertDialogBuilder.setCancelable(false);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// The head is removed before endPaste runs, so the next call shows the
						// following prompt or starts the paste.
						mDialogs.remove(0);
						endPaste();
					}
				});
				alertDialog.show();
			}
		}
	}

	//---------------------------------------------------------
	public NasProtocolPasteTask getNasProtocolPasteTask() {
		return new NasProtocolPasteTask(mActivity);
	}

	/**
	 * 貼り付け処理
	 */
	public class NasProtocolPasteTask extends NasProtocolTask{

		NasProtocol.Response mRes = null;
		MediaDataManager mMediaDataManager;
		String mPath = "";

		public NasProtocolPasteTask(Activity activity) {
			super(activity, true);
		}

		/**
		 * 処理中メッセージを設定する
		 */
		@Override
		protected void onPreExecute() {
			mMessage = mActivity.getString(R.string.now_processing);
			super.onPreExecute();
		}

		/**
		 * 上書き対象を削除し、コピーまたは移動を行う
		 */
		@Override
		protected Integer doInBackground(Void... unused) {
			mMediaDataManager = mEditListener.getMediaDataManager();
			String dirCurrent = mMediaDataManager.getDirPath();

			Iterator<FileInfo> itOverWrite = mOverWriteList.iterator();

			NasProtocolRm rm = NasProtocolRm.getInstance();

			// A failed delete stops only the delete loop; the copy or move loop still runs, and
			// its results replace mRes.
			while (itOverWrite.hasNext()) {
				if (isCancelled()) {
					Log.w(TAG, "cancelled");
					return NasProtocolTask.CANCELLED;
				}
				// The target is the current directory plus the source's name; for source "x/a.txt"
				// in "/share/docs" this deletes "/share/docs/a.txt".
				String	delPath = dirCurrent + "/" + itOverWrite.next().getName();
				rm.setPath(delPath);
				mRes = rm.Execute();
				if (mRes.mCode != 200) {
					break;
				}
			}

			Iterator<FileInfo> i = mPasteList.iterator();
			Integer ret = null;
			FileInfo info = null;
			while (i.hasNext()) {
				if (isCancelled()) {
					Log.w(TAG, "cancelled");
					ret = NasProtocolTask.CANCELLED;
					break;
				}
				info = i.next();
				mPath = info.getPath();

				if (mCopying) {
					NasProtocolCp cp = NasProtocolCp.getInstance();
					cp.setSrc(mPath);
					cp.setDst(mMediaDataManager.getDirPath());
					mRes = cp.Execute();
					// Success moves on to the next file, 404 is turned into a file or folder code
					// for this source, and any other code falls through to the break below.
					if (mRes.mCode == 200) {
						continue;
					} else
					if (mRes.mCode == 404) {
						mRes.mCode = fileOrDirectoryPaste(info);
						break;
					}
				} else {
					NasProtocolMv mv = NasProtocolMv.getInstance();
					mv.setSrc(mPath);
					mv.setDst(mMediaDataManager.getDirPath());
					mRes = mv.Execute();
					if (mRes.mCode == 200) {
						continue;
					} else
					if (mRes.mCode == 404) {
						mRes.mCode = fileOrDirectoryPaste(info);
						break;
					}
				}
				break;
			}

			// ret is set only on cancellation; otherwise the last response code is returned, which
			// is 200 when every request succeeded.
			if (ret == null) {
				ret = mRes.mCode;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (showCommandDialog(
					result,
					mPath,
					mCopying ? mActivity.getString(R.string.copy) : mActivity.getString(R.string.move))) {
				// Both the source directory recorded at copy or move time and the current listing
				// are reloaded, because a move changes both.
				mMediaDataManager.reload(mSelectDir);
				mMediaDataManager.reload();
			}
			finish();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mEditListener.getMediaDataManager().reload();
		}

		@Override
		protected void cancel() {
			super.cancel();
			// The cancel message names copy or move according to mCopying and shows the last path
			// attempted.
			showCommandDialog(NasProtocolTask.CANCELLED, mPath, mCopying ? mActivity.getString(R.string.copy) : mActivity.getString(R.string.move));
			finish();
		}
	}

	/***************************************************************
	 * コピーボタン
	 ***************************************************************
	 */
	public class EditCopyButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			mSelectList = mEditListener.getMediaDataManager().getCheckList();
			mSelectDir = mEditListener.getMediaDataManager().getCurrentFullPath();
			mCopying = true;
			setEditButtonEnable();
			// setEditButtonEnable enables copy whenever anything is checked, so the button is
			// disabled afterwards to show that copy mode is active.
			v.setEnabled(false);
		}
	}

	public class EditDeleteButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			mRemoveDialog.show();
		}
	}

	public class EditDownloadButtonClickListener implements View.OnClickListener {
		public void onClick(View v){
			// Opens the local folder picker; the chosen folder comes back to the activity with
			// request code REQUEST_PICK_DIRECTORY.
			Intent inte = new Intent(mActivity.getApplication(), LocalFileSelect.class);
			inte.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			mActivity.startActivityForResult(inte, WebAccess.REQUEST_PICK_DIRECTORY);
		}
	}

	public class EditSharedButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Switches the post-share action back to the mail composer before the day dialog
			// opens.
			mShareTaskPostExecutor = mShareTaskPostExecutorEdit;
			mShareDialog.show();
		}
	}

	public class EditRenameButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			try {
				// The dialog is shown before setText because the watcher only acts while the
				// dialog is showing; the unchanged name is already in the listing, so OK starts
				// disabled.
				mRenameDialog.show();
				FileInfo info = mEditListener.getMediaDataManager().getCheckList().get(0);
				String	oldName = info.getName();
				mEditRenameText.setText(oldName);
				KeyBoardUtil.showSoftwareKeyboard(mEditRenameText);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Same as copy, but records move mode so the paste task sends move requests.
	 */
	public class EditMoveButtonClickListener implements View.OnClickListener{
		public void onClick(View v) {
			mSelectList = mEditListener.getMediaDataManager().getCheckList();
			mSelectDir = mEditListener.getMediaDataManager().getCurrentFullPath();
			mCopying = false;
			setEditButtonEnable();
			v.setEnabled(false);
		}
	}

	/**
	 * Stores the chosen day count as item index plus one, from 1 to 30, and defaults to 1 until a
	 * choice is made.
	 */
	private class AvailableDateClickListener implements DialogInterface.OnClickListener {
		private int mDate = 1;
		@Override
		public void onClick(DialogInterface dialog, int item) {
			mDate = item + 1;
		}
		public int getDate() {
			return mDate;
		}
	}

	/***************************************************************
	 * チェック済み先頭項目がディレクトリかファイルかでエラーコードを返す
	 * @param myMediaDataManager
	 *
	 * @return int
	 ***************************************************************
	 */
	public int fileOrDirectory(MediaDataManager myMediaDataManager) {
		int size = myMediaDataManager.getCheckList().size();
		Log.d(TAG, "mMediaDataManager.getCheckList().size=" + size);
		FileInfo info = myMediaDataManager.getCheckList().get(0);
		int res;
		if ( info.isDirectory() )
			res = NasProtocolTask.DIRECTORY_NOT_FOUND;
		else
			res = NasProtocolTask.FILE_NOT_FOUND;
		return res;
	}

	/**
	 * Same mapping as fileOrDirectory, but judged on the given paste source itself.
	 */
	public int fileOrDirectoryPaste(FileInfo info) {
		int res;
		if (info.isDirectory())
			res = NasProtocolTask.DIRECTORY_NOT_FOUND;
		else
			res = NasProtocolTask.FILE_NOT_FOUND;
		return res;
	}

	/***************************************************************
	 * 編集ボタンの表示と有効/無効を設定する
	 ***************************************************************
	 */
	public void setEditButtonEnable() {
		MediaDataManager myMediaDataManager = mEditListener.getMediaDataManager();
		int count = myMediaDataManager.getCheckCount();

		String	selectString 
			= mActivity.getString(R.string.edit_button_name_select);
		String	select = selectString + " (" + Integer.toString(count) + ")";
		mEditCountTextView.setText(select);

		if (mSelectList == null || mSelectList.size() == 0) {
			mEditPasteButton.setVisibility(View.INVISIBLE);
		} else {
			String	pasteString 
				= mActivity.getString(R.string.edit_button_name_paste);
			String	paste = pasteString + " (" + Integer.toString(mSelectList.size()) + ")";
			mEditPasteButton.setVisibility(View.VISIBLE);
			mEditPasteButton.setText(paste);
			// Pasting into the directory the selection came from is blocked by disabling the
			// button.
			mEditPasteButton.setEnabled(
				(!mSelectDir.equals(myMediaDataManager.getCurrentFullPath())));
		}

		mEditCopyButton.setVisibility(View.VISIBLE);
		mEditMoveButton.setVisibility(View.VISIBLE);
		mEditDeleteButton.setVisibility(View.VISIBLE);
		mEditRenameButton.setVisibility(View.VISIBLE);
		mEditSharedButton.setVisibility(View.VISIBLE);
		mEditDownloadButton.setVisibility(View.VISIBLE);
		if (count == 0) {
			mEditCopyButton.setEnabled(false);
			mEditMoveButton.setEnabled(false);
			mEditDeleteButton.setEnabled(false);
			mEditRenameButton.setEnabled(false);
			mEditSharedButton.setEnabled(false);
			mEditDownloadButton.setEnabled(false);
		} else if (count == 1) {
			mEditCopyButton.setEnabled(true);
			mEditMoveButton.setEnabled(true);
			mEditDeleteButton.setEnabled(true);
			mEditRenameButton.setEnabled(true);
			mEditSharedButton.setEnabled(true);
			mEditDownloadButton.setEnabled(!myMediaDataManager.isCheckedDirectory());
		} else {
			mEditCopyButton.setEnabled(true);
			mEditMoveButton.setEnabled(true);
			mEditDeleteButton.setEnabled(true);
			mEditRenameButton.setEnabled(false);
			mEditSharedButton.setEnabled(false);
			mEditDownloadButton.setEnabled(!myMediaDataManager.isCheckedDirectory());
		}
		// Runs after every visibility and enable state has been set.
		BizMenuAccessController.getInstance().editMenuAccessController(mActivity);
	}

	/**
	 * Callbacks the host supplies: data access, the download service and server URL, the selected
	 * row index, error reporting, refresh and the end of an edit session.
	 */
	public interface EditListener{
		void finish();
		void onRefresh();
		void onError(int command);
		MediaDataManager getMediaDataManager();
		WebAccessService getService();
		String getUrl();
		int getSelectItemIndex();
	}

	/**
	 * Ends an edit session; the copy or move selection is cleared unless an overwrite was
	 * declined, so the remaining files can still be pasted.
	 */
	void finish() {
		if (!mOverWriteCancel) {
			mSelectList = null;
		}
		mEditListener.finish();
	}

	/**
	 * Button states are refreshed before the drawer opens so the counts match the current check
	 * list.
	 */
	public void showMenu() {
		setEditButtonEnable();
		mEditSlidingDrawer.animateOpen();
		mEditListener.onRefresh();
		mOpenState = true;
	}

	/**
	 * The open flag is cleared only when the drawer was actually open; the host is refreshed in
	 * either case.
	 */
	public void hideMenu() {
		if (mEditSlidingDrawer.isOpened()) {
			mEditSlidingDrawer.animateClose();
			mOpenState = false;
		}
		mEditListener.onRefresh();
	}

	/**
	 * Returns the flag kept by showMenu and hideMenu, not the drawer's own state.
	 */
	public boolean isOpened() {
		return mOpenState;
	}

	public int getSize() {
		return mEditSlidingDrawer.getHeight();
	}

	public View.OnClickListener getShareListener() {
		return mShareListener;
	}

	public View.OnClickListener getDownloadListener() {
		return mDownloadListener;
	}

	/**
	 * Receives the result code and the share link after a successful share.
	 */
	public interface ShareTaskPostExecutor {
		public void exec(Integer result, String url);
	}

	    // リネームのエラー監視を実際に行う
	private class RenameTextWatcher implements TextWatcher{

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d(TAG, "LoginTextWatcher:onTextChanged");

			if (mRenameDialog.isShowing()) {

				String	newname = mEditRenameText.getText().toString();
				if (newname.length() > 0) {
					if (!FileUtil.checkRegexFileName(newname)) {
						mEditAlertText.setText(mActivity.getString(
									R.string.format_error_regex));
					} else
					if (mEditListener.getMediaDataManager()
								.getNameList().contains(newname)) {
							mEditAlertText.setText(mActivity.getString(
									R.string.format_error_exist));
					} else {
						mEditAlertText.setText("");
						mRenameDialog.getButton(
									AlertDialog.BUTTON1).setEnabled(true);
						return;
					}
				} else {
					mEditAlertText.setText("");
				}
				mRenameDialog.getButton(AlertDialog.BUTTON1)
					.setEnabled(false);
			}
		}
	}

	/**
	 * Opens a mail composer with the decoded path, the expiry date and time, and the link, using
	 * the header, period and footer strings.
	 */
	private class ShareTaskPostExecutorEdit implements ShareTaskPostExecutor {
		@Override
		public void exec(Integer result, String url) {
			Log.d(TAG, "ShareTaskPostExecutorEdit.exec()");
			Calendar calendar = Calendar.getInstance();
			// The expiry is the current time plus the chosen days; choosing 7 gives the same time
			// of day seven days later.
			calendar.add(Calendar.DATE, mAvailableDate.getDate());
			String	path;
			// The path is chosen the same way as in the share task, so the mail names the entry
			// that was shared.
			ArrayList<FileInfo> checklist = mEditListener.getMediaDataManager().getCheckList();
			if(checklist.size() > 0){
				path = checklist.get(0).getPath();
			} else {
				int	item = mEditListener.getSelectItemIndex();
				path = mEditListener.getMediaDataManager().getFileInfo(item).getPath();
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a bare mailto: URI asks for a mail app and leaves the recipient
			// empty.
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, String.format(
						"%s\n%s (%s:%s %s)\n\n%s\n\n%s",
						mActivity.getResources().getText(R.string.share_mail_header),
						URLDecoder.decode(path),
						mActivity.getResources().getText(R.string.share_mail_period),
						DateFormat.getDateFormat(mActivity).format(calendar.getTime()),
						DateFormat.getTimeFormat(mActivity).format(calendar.getTime()),
						url,
						mActivity.getResources().getText(R.string.share_mail_footer) 
					));
			mActivity.startActivity(intent);
		}
	}
}
