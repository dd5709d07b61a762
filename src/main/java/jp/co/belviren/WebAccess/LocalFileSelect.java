/*
 * Activity that browses external storage in one of four modes, given as the launching Intent's
 * flags: pick files, view and delete downloads, or pick a directory. onCreate loads the saved
 * background setting and applies the theme before the layout is inflated. It then builds a
 * LocalFileSelectAdapter with the mode and a start directory, and gives that adapter the list's
 * item click and long-click events. The Back key moves up one directory at a time. Complete puts
 * the result in the "DATAS" extra with RESULT_OK, and Cancel returns RESULT_CANCELED.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.co.belviren.WebAccessBiz.R;

public class LocalFileSelect extends Activity {
	private static final String	TAG						= "LocalFileSelect";
	/**
	 * These values are matched against getIntent().getFlags(), so a caller chooses the mode by
	 * setting them as the Intent's flags.
	 */
	public final static int  	SINGLE_PICK				= 0;
	public final static int  	MULTIPLE_PICK			= 1;
	public final static int  	VIEW					= 2;
	public final static int  	SINGLE_DIRECTORY_PICK	= 3;
	
	/**
	 * All three paths are read once, when the class is loaded, from the external storage
	 * directory.
	 */
	private static final String	ROOT_PATH				= Environment.getExternalStorageDirectory().getPath();
	private static final String	DOWNLOAD_PATH			= Environment.getExternalStorageDirectory().getPath() + "/Buffalo/WebAccess/Download/";
	private static final String	DOWNLOAD_DIRECTORY_PATH	= Environment.getExternalStorageDirectory().getPath() + "/Buffalo/WebAccess/";

	private ExclusiveButton     mButtonComplete;
	private ExclusiveButton     mButtonCancel;

	Intent					    mIntent;
	public int				    mFlags;
	private LocalFileSelectAdapter mLocalFileSelectAdapter;
	private ListView 		    mFileListView;
	
	private SettingController mSettingController = new SettingController();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mIntent = getIntent();
		mFlags = mIntent.getFlags();
		// Any other flag value calls finish(), but onCreate keeps going to its end; createView
		// then matches no case, and the adapter never gets a start path.
		switch(mFlags){
		case SINGLE_PICK:
		case MULTIPLE_PICK:
		case VIEW:
		case SINGLE_DIRECTORY_PICK:
			break;
		default:
			finish();
			break;
		}

		mSettingController.init(LocalFileSelect.this);
		SettingController.Settings settings = mSettingController.load();
		// setTheme has to come before super.onCreate and setContentView, or the inflated views
		// will not use the chosen theme.
		switch(settings.mBackground){
		case SettingController.SETTING_BACKGROUND_BLACK:
			setTheme(R.style.Theme_Black_NoTitleBar);
			break;
		case SettingController.SETTING_BACKGROUND_WHITE:
			setTheme(R.style.Theme_Light_NoTitleBar);
			break;
		default:
			setTheme(R.style.Theme_Black_NoTitleBar);
			break;
		}
		
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		
		if(WebAccess.WINDOW_LARGE == true){
			setContentView(R.layout.local_file_select_for_large);
		}
		else{
	        setContentView(R.layout.local_file_select);
		}

        createView();
        
        String state = Environment.getExternalStorageState();
        // If storage is not mounted, the list has already been built, but a modal dialog covers it
        // and its only button closes the activity.
        if (!state.equals(Environment.MEDIA_MOUNTED)){

        	String ok = getString(R.string.ok);
        	
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			// Not cancelable, so the Back key cannot dismiss the dialog; OK is the only way out,
			// and it finishes the activity.
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setTitle  (R.string.sd_card_not_available);
			alertDialogBuilder.setMessage(R.string.sd_card_not_available_msg);

			AlertDialog dialog = alertDialogBuilder.create();
			dialog.show();
        }
	}
	
	private void createView(){
		mLocalFileSelectAdapter = new LocalFileSelectAdapter(this);
		// The mode is set before the path because getCount reads the mode the first time the list
		// asks for rows.
		mLocalFileSelectAdapter.setMode(mFlags);

		TextView header;
		// SINGLE_PICK shares the MULTIPLE_PICK set-up.
		switch(mFlags){
			case SINGLE_PICK:
			case MULTIPLE_PICK:
				header = (TextView) findViewById(R.id.local_file_select_header);
				header.setText(getString(R.string.local_file_list_title));
						
				mLocalFileSelectAdapter.setPath(ROOT_PATH);

				mButtonComplete = (ExclusiveButton)findViewById(R.id.local_select_complete);
				mButtonCancel = (ExclusiveButton)findViewById(R.id.local_select_cancel);
				
		        mButtonComplete.setOnClickListener(new CompleteClickListener());
		        mButtonCancel.setOnClickListener(new CancelClickListener());
				break;

			case VIEW:
				header = (TextView) findViewById(R.id.local_file_select_header);
				header.setText(getString(R.string.download_file_list_title));
						
				LinearLayout footer =(LinearLayout) findViewById(R.id.local_file_select_footer);
				// VIEW hides the footer and leaves both button fields null, so the buttons there
				// exist only for the two pick modes and directory pick.
				footer.setVisibility(View.GONE);
						
				mLocalFileSelectAdapter.setPath(DOWNLOAD_PATH);
				break;
			case SINGLE_DIRECTORY_PICK:
				header = (TextView) findViewById(R.id.local_file_select_header);
				header.setText(getString(R.string.local_directory_list_title));
						
				mLocalFileSelectAdapter.setPath(DOWNLOAD_DIRECTORY_PATH);
				
				mButtonComplete = (ExclusiveButton)findViewById(R.id.local_select_complete);
				mButtonCancel = (ExclusiveButton)findViewById(R.id.local_select_cancel);
				
		        mButtonComplete.setOnClickListener(new SelectDownLoadDirectoryClickListener());
		        mButtonCancel.setOnClickListener(new CancelClickListener());
				break;
		}
		
		mFileListView = (ListView)findViewById(R.id.local_file_select_list_vsiew);
		mFileListView.setAdapter(mLocalFileSelectAdapter);
		// The adapter handles both clicks and long-clicks itself; this activity only receives the
		// final Complete or Cancel.
		mFileListView.setOnItemClickListener(mLocalFileSelectAdapter);
		mFileListView.setOnItemLongClickListener(mLocalFileSelectAdapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done = false;	// default: event not handled

		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			String currPath = mLocalFileSelectAdapter.getPath();
			
			if(currPath.equals(ROOT_PATH) == true){
				finish();
			}
			else{
				File dir = new File(currPath);
				String parentPath = dir.getParent();
				
				if(parentPath == null){
					finish();
				}
				else{
					mLocalFileSelectAdapter.setPath(parentPath);
				}
			}
			// Returning true consumes Back, so the default handler does not also close the
			// activity on every press.
			done = true;
			break;

		default:
			done = super.onKeyDown(keyCode, event);
		}

		return done;
	}
    
	private class CompleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// In SINGLE_PICK and MULTIPLE_PICK, "DATAS" holds an ArrayList of full paths; in
			// SINGLE_DIRECTORY_PICK it holds one String. Readers must expect the type that matches
			// the mode.
			getIntent().putExtra("DATAS", mLocalFileSelectAdapter.getCheckList());
			// The launching Intent itself carries the result back, with the new extra added to it.
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
    
	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// No data Intent is set, so the caller gets a null data argument for a cancel.
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	private class SelectDownLoadDirectoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The result is the directory currently shown, not a checked row, so the user opens
			// the target directory and then presses Complete.
			String path = mLocalFileSelectAdapter.getPath();
			
			getIntent().putExtra("DATAS", path);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}
}
