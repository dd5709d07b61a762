/*
 * Shows the download and upload requests held by WebAccessService and lets the user act on each
 * one according to its state. onCreate loads the settings to choose a theme and binds to the
 * service. Once connected, it registers itself with setServiceManager so the service can call
 * refreshList, and it fills the list. A tap stores the chosen request in mCancelRequest, which the
 * dialog handlers read when clicked. Depending on the state, the tap confirms a cancel, opens the
 * finished file, offers a retry, or shows a canceling notice. onDestroy clears the registration
 * and unbinds.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.WebAccessService.Request;
import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccessBiz.R;

public class WebAccessServiceManage 
extends Activity 
implements NotificationCallBack {
    private static final String TAG = "WebAccessServiceManage";
 
    /**
     * Null until onServiceConnected runs and again after a disconnect; showList and refreshList
     * dereference it without a check, so they rely on the connection being up.
     */
    private WebAccessService mService;
    
    private ServiceListViewAdapter mListViewAdapter = new ServiceListViewAdapter(this);
    private ListView mListView;
    private TextView mTitleView;
    /**
     * mRemoveDialog is built once in onCreate and only its message changes per tap; the other
     * three dialogs are rebuilt on every tap that shows them.
     */
    private AlertDialog mReDownloadDialog;
    private AlertDialog mRemoveDialog;
    private AlertDialog mReUploadDialog;
    private AlertDialog mCancelingDialog;

    /**
     * The request tapped most recently; each dialog button reads it at click time, so it acts on
     * whichever item was last tapped.
     */
    private WebAccessService.Request mCancelRequest;

    /**
     * Static and public, so the background setting chosen in onCreate can be read without a
     * reference to this activity.
     */
    public static int colorBackground;
    private SettingController mSettingController = new SettingController();

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mService = ((WebAccessService.WebAccessServiceBinder)service).getService();
            // Registering here is what lets the service push updates through refreshList; showList
            // can run now because mService is set.
            mService.setServiceManager(WebAccessServiceManage.this);
            showList();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // The registration is cleared before the reference is dropped so the service holds no
            // pointer to this activity.
            mService.setServiceManager(null);
            mService = null;
        }
        
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting Load
        mSettingController.init(this);
        // Settings must be loaded before setTheme, and setTheme must come before super.onCreate so
        // the chosen theme applies to the views created afterward.
        SettingController.Settings setting = mSettingController.load();
        colorBackground = setting.mBackground;
        
        // 0: black background, 1: light background
        switch (setting.mBackground) {
            case SettingController.SETTING_BACKGROUND_BLACK:
                setTheme(R.style.Theme_Black_NoTitleBar);
                break;
            case SettingController.SETTING_BACKGROUND_WHITE:
                setTheme(R.style.Theme_Light_NoTitleBar);
                break;
            // Any background value other than the two known ones falls back to the black theme.
            default:
                setTheme(R.style.Theme_Black_NoTitleBar);
                break;
        }
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        

        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // mServiceConnection, so the list is filled in onServiceConnected rather than here.
        bindService(new Intent(this, WebAccessService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        if (WebAccess.WINDOW_LARGE) {
            setContentView(R.layout.service_manage_for_large);
        } else {
            setContentView(R.layout.service_manage);
        }
        mListView = (ListView) findViewById(R.id.service_request_list_view);
        mTitleView = (TextView) findViewById(R.id.service_manage_title);
        mTitleView.setText(R.string.service_manage_title_load);
        RelativeLayout controller = (RelativeLayout) findViewById(R.id.music_control);
        // The playback control bar in the layout is hidden on this screen.
        controller.setVisibility(View.GONE);

        makeDialog();
    }

    @Override
    protected void onRestart() {
        // Reloads the list when the user returns to this screen; this assumes the service
        // connection from onCreate is already established.
        showList();
        super.onRestart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mServiceConnection != null) {
            // The manager is cleared before unbinding so the service stops calling back into an
            // activity that is being destroyed.
            if (mService != null) {
                mService.setServiceManager(null);
            }
            unbindService(mServiceConnection);
        }
    }

    private void showList() {
        Log.d(TAG, "showLoadList");
        // The adapter and click listener are reattached on every call, and then the current list
        // is fetched from the service and redrawn.
        mListView.setAdapter(mListViewAdapter);
        mListView.setOnItemClickListener(new ListItemClickListener());
        ArrayList<Request> list = mService.getList();
        mListViewAdapter.setList(list);
        mListViewAdapter.notifyDataSetChanged();
        
    }
    
    private void makeDialog() {
        // Remove(Cancel)Dailog
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(cancel);
        // The OK button cancels whatever mCancelRequest holds when it is clicked and then redraws
        // the list; the message is filled in per tap by the click listener.
        alertDialogBuilder.setPositiveButton(ok,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                mService.cancelLoad(mCancelRequest);
                mListViewAdapter.notifyDataSetChanged();
                Log.d(TAG, "calcel dialog ok click end");
            }
            });
        alertDialogBuilder.setNegativeButton(cancel,null);
        alertDialogBuilder.setCancelable(false);
        mRemoveDialog = alertDialogBuilder.create();
    }
    
    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
            Log.d(TAG, "onItemClick, index = " + index);           
            // The tapped position indexes the adapter's current list, and the request it finds is
            // kept for the dialog handlers.
            mCancelRequest = mListViewAdapter.getListItem(index);

            // States: 0/1 pending or loading, 2 finished, -1/-2 failed, -3 canceling.
            // Service types: 1 download, 2 upload.
            if (mCancelRequest.mState == WebAccessService.STATE_WAITING ||
                    mCancelRequest.mState == WebAccessService.STATE_DOING) {
                String message = "";
                // Download requests show the remote path and all other types show the local path;
                // both are decoded as UTF-8 before display.
                if (mCancelRequest.mServiceType == WebAccessService.SERVICE_DOWNLOAD ) {
                    String path = FileUtil.decodePath(mCancelRequest.mRemotePath,"UTF-8");
                    message = getString(R.string.download_cancel_confirm_msg) + "\n";
                    message += path;
                }
                else {
                    String path = FileUtil.decodePath(mCancelRequest.mLocalPath,"UTF-8");
                    message = getString(R.string.upload_cancel_confirm_msg) + "\n";
                    message += path;
                }

                mRemoveDialog.setMessage(message);
                mRemoveDialog.show();
            }
            else if (mCancelRequest.mState == WebAccessService.STATE_GONE) {
                File newDir = new File(mCancelRequest.mLocalPath);
                try {
                    // Logs the encoded and decoded forms of the path at error level.
                    Log.e(TAG, FileUtil.encodePath(newDir.getPath()));
                    Log.e(TAG, FileUtil.decodePath(newDir.getPath(),"UTF-8"));
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.parse("file://" + FileUtil.encodePath(newDir.getPath())), FileUtil.getMimeType(newDir.getName()));
                    intent.setAction(Intent.ACTION_VIEW);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebAccessServiceManage.this, getString(R.string.cannot_find_player), Toast.LENGTH_SHORT).show();
                }    
            }
            else if ((mCancelRequest.mState == WebAccessService.STATE_ERROR ||
                     mCancelRequest.mState == WebAccessService.STATE_CANCEL ) &&
                     mCancelRequest.mServiceType == WebAccessService.SERVICE_DOWNLOAD) {
                makeReDownloadDialog();
                mReDownloadDialog.show();
            }
            else if ((mCancelRequest.mState == WebAccessService.STATE_ERROR ||
                    mCancelRequest.mState == WebAccessService.STATE_CANCEL ) &&
                    mCancelRequest.mServiceType == WebAccessService.SERVICE_UPLOAD) {
               makeReUploadDialog();
               mReUploadDialog.show();
            }
            else if (mCancelRequest.mState == WebAccessService.STATE_CANCELING) {
                makeCancelingDialog();
                mCancelingDialog.show();
            }
        }        
    }
    
    /**
     * On OK, the request's URL, paths, size and delete flag are copied into locals, the old entry
     * is removed with removeLog, and the upload is queued again with the same parameters. The list
     * is then reread from the service and redrawn.
     */
    private void makeReUploadDialog() {
        // Re upload dialog
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        String title = getString(R.string.upload);
        String msg = getString(R.string.re_upload);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(ok,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                String url = mCancelRequest.mUrl;
                String remote_path = mCancelRequest.mRemotePath;
                String local_path = mCancelRequest.mLocalPath;
                long size = mCancelRequest.mSize;
                Boolean delFlag = mCancelRequest.mFlag;
                // The fields are read into locals before removeLog runs, so the retry uses the
                // values the entry had when it was tapped.
                mService.removeLog(mCancelRequest);
                mService.uploadFile(url, remote_path, local_path, size, delFlag);
                ArrayList<Request> list = mService.getList();
                mListViewAdapter.setList(list);
                mListViewAdapter.notifyDataSetChanged();
            }
            });
        alertDialogBuilder.setNegativeButton(cancel,  null);
        alertDialogBuilder.setCancelable(false);
        mReUploadDialog = alertDialogBuilder.create();
    }
    
    /**
     * Built fresh on every tap; it has only an OK button with no action and cannot be dismissed by
     * cancel.
     */
    private void makeCancelingDialog() {
        // Canceling dialog
        String ok = getString(R.string.ok);
        String title = getString(R.string.canceling);
        String msg = getString(R.string.canceling_msg);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(ok,null);
        alertDialogBuilder.setCancelable(false);
        mCancelingDialog = alertDialogBuilder.create();
    }
    
    /**
     * Works like makeReUploadDialog but calls download, which takes no delete flag: it copies the
     * URL, paths and size, removes the old entry and queues the download again.
     */
    private void makeReDownloadDialog() {
        // Re dowonload dialog
        String ok = getString(R.string.ok);
        String cancel = getString(R.string.cancel);
        String title = getString(R.string.download);
        String msg = getString(R.string.re_download);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(ok,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                String url = mCancelRequest.mUrl;
                String remote_path = mCancelRequest.mRemotePath;
                String local_path = mCancelRequest.mLocalPath;
                long size = mCancelRequest.mSize;
                mService.removeLog(mCancelRequest);
                mService.download(url, remote_path, local_path, size);
                ArrayList<Request> list = mService.getList();
                mListViewAdapter.setList(list);
                mListViewAdapter.notifyDataSetChanged();
            }
            });
        alertDialogBuilder.setNegativeButton(cancel,  null);
        alertDialogBuilder.setCancelable(false);
        mReDownloadDialog = alertDialogBuilder.create();
    }

    /**
     * This is the NotificationCallBack hook the service calls after setServiceManager. It
     * refreshes the data the same way showList does but does not reattach the adapter or the
     * listener.
     */
    @Override
    public void refreshList() {
        ArrayList<Request> list = mService.getList();
        mListViewAdapter.setList(list);
        mListViewAdapter.notifyDataSetChanged();
        
    }
}
