/*
 * List adapter and click handler for the file browser. setPath scans a directory and skips names
 * that start with a dot. It marks each entry as a file or a directory, sorts directories first,
 * and clears the check list. getView builds each row in code and highlights checked positions. A
 * click opens a directory, or toggles a file's check, or opens the file in VIEW mode; a long-click
 * asks to delete in VIEW mode and opens the file otherwise. setPath must succeed before rows are
 * drawn or checks are read, because mCheckList is only created there.
 */
package jp.co.belviren.WebAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import jp.co.belviren.WebAccess.util.FileUtil;
import jp.co.belviren.WebAccess.util.KeyBoardUtil;
import jp.co.belviren.WebAccessBiz.R;

public class LocalFileSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	private static final String	TAG			= "LocalFileSelectAdapter";
	
	/**
	 * Stays empty until a setPath call succeeds; after that it always holds a path that was a
	 * directory when it was scanned.
	 */
	private String				mCurrentPath= "";
	private String				mTopDirectory = "";
	private Context				mContext;
	private int				    mFlags;
	
	private ArrayList<LocalFileInfo> mFileList = new ArrayList<LocalFileInfo>();

	private int					mThumbnailSize;
    private int			        mTextSize;
    private int					mTextHeigt;
	
	/**
	 * Positions in mFileList, kept in the order they were checked; only valid for the list that
	 * setPath built at the same time.
	 */
	private ArrayList<Integer>  mCheckList;
    /**
     * Number of directory entries, which the sort places first, at positions 0 to
     * mDirectoryCount-1.
     */
    private int					mDirectoryCount = 0;
    
    /**
     * One builder serves every delete prompt; each long-click replaces its positive button before
     * a dialog is created.
     */
    AlertDialog.Builder			mAlertDialogBuilder;

	public LocalFileSelectAdapter(Context context) {
		mContext = context;
		
		File top = Environment.getExternalStorageDirectory();
		mTopDirectory = top.getPath();
		Log.d(TAG, "top directory = " + mTopDirectory);
		
		if(WebAccess.WINDOW_LARGE == true){
			mThumbnailSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size_for_large);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height_for_large);
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size_for_large);
		}
		else{
			mThumbnailSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_thumb_size);
			mTextHeigt = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_height);
			mTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_text_size);
		}

		String cancel = mContext.getString(R.string.cancel);
		String delete = mContext.getString(R.string.delete);
		String delete_msg = mContext.getString(R.string.delete_confirm);

		mAlertDialogBuilder = new AlertDialog.Builder(mContext);

		mAlertDialogBuilder.setTitle(delete);
		mAlertDialogBuilder.setMessage(delete_msg);
		// A null listener on Cancel just dismisses the dialog.
		mAlertDialogBuilder.setNegativeButton(cancel, null);
		mAlertDialogBuilder.setCancelable(false);
	}
	
	public void setMode(int flags) {
		mFlags = flags;
	}

	@Override
	public int getCount() {
		int count = 0;
		if(mFileList != null){
			count = mFileList.size();
		}
		if(mFlags == LocalFileSelect.SINGLE_DIRECTORY_PICK){
			count = mDirectoryCount;
		}
		
		Log.d(TAG, "getCount count = " + count);
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows are found by position only; no item object or stable id is offered.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocalFileInfo fileInfo = new LocalFileInfo();
		fileInfo = mFileList.get(position);

		LinearLayout layout = null;
		
		// A new row is built only when no recycled view is given. Icon width is the thumbnail size
		// plus 20 to make room for the 20-pixel left padding.
		if(convertView == null){

	        ImageView iconView = new ImageView(mContext);
	        iconView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize+20, mThumbnailSize));
	        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	        iconView.setPadding(20,0,0,0);
	        iconView.setTag("image");
			
	        TextView titleView = new TextView(mContext);
	        titleView.setTag("title");
	        titleView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt/2));
	        titleView.setPadding(20, 0, 0, 0);
	        titleView.setTextSize(mTextSize);
	        titleView.setSingleLine();
	        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

	        TextView sizeView = new TextView(mContext);
	        sizeView.setTag("size");
	        sizeView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt/3));
	        sizeView.setPadding(20, 0, 0, 0);
	        // Integer division happens first, so a size of 20 gives 20/3 = 6, times 2 = 12.
	        sizeView.setTextSize(mTextSize/3*2);
	        sizeView.setSingleLine();
	        sizeView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

	        LinearLayout layoutText = new LinearLayout(mContext);
	        layoutText.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mTextHeigt));
	        layoutText.setOrientation(LinearLayout.VERTICAL);
	        layoutText.setVerticalGravity(Gravity.CENTER_VERTICAL);
	        layoutText.addView(titleView);
	        layoutText.addView(sizeView);
	        
	        layout = new LinearLayout(mContext);
	        layout.setTag(position);
	        layout.setOrientation(LinearLayout.HORIZONTAL);
	        layout.setGravity(Gravity.CENTER);
	        layout.addView(iconView);
	        layout.addView(layoutText);
		}
		else{
			layout = (LinearLayout)convertView;
		}
        
		// Both branches set the background because a recycled row may still carry a highlight from
		// another position.
		if(getCheck(position) == true){
			layout.setBackgroundColor(0xFF00FFFF);
		}
		else{
			layout.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Children are found by the tags set above, so convertView must be a row this adapter
		// built.
		ImageView iconView = (ImageView)layout.findViewWithTag("image");
		if(fileInfo.mFileType == LocalFileType.FILE){
			iconView.setImageResource(R.drawable.generic);
		}
		else{
			iconView.setImageResource(R.drawable.folder);
		}
		
		TextView titleView = (TextView)layout.findViewWithTag("title");
		TextView sizeView  = (TextView)layout.findViewWithTag("size");
		
		String strSize = "";

		// Directories keep an empty size line; their length is not shown.
		if(fileInfo.mFileType == LocalFileType.FILE){
			strSize = FileUtil.getFileSizeString(fileInfo.mFileSize);
		}
		
		File filename = new File(fileInfo.mFilename);
		// Only the last part of the path is shown as the title.
		titleView.setText(filename.getName());
		sizeView.setText(strSize);

		return layout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LocalFileInfo fileInfo = new LocalFileInfo();
		fileInfo = mFileList.get(position);
		
		// Opening a directory calls setPath, which clears the check list, so files checked in
		// another directory are lost.
		if(fileInfo.mFileType == LocalFileType.DIRECTORY){
			String newPath = fileInfo.mFilename;
			setPath(newPath);
		}
		else if(fileInfo.mFileType == LocalFileType.FILE){
			if(mFlags == LocalFileSelect.VIEW){
				showLocalFile(position);
			}
			else{
				flipCheck(position);
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Vibrates first, so every long-press gets this feedback, whatever the mode.
		KeyBoardUtil.vibrateShort(mContext);

		if(mFlags == LocalFileSelect.VIEW){
			// Ask for confirmation before deleting
			String ok			= mContext.getString(R.string.ok);
			
			// A final copy is needed for the anonymous listener to capture the position.
			final int posision = position;

			mAlertDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteLocalFile(posision);
				}
			});

			mAlertDialogBuilder.create().show();
		}
		else{
			showLocalFile(position);
		}

		// Returning true consumes the long-press, so no ordinary click follows it.
		return true;
	}
	
	public void deleteLocalFile(int position){
		LocalFileInfo fileInfo = new LocalFileInfo();
		fileInfo = mFileList.get(position);

		File newDir = new File(fileInfo.mFilename);
		try{
			// Rescans the current directory after the delete so the rows and positions match the
			// disk again. The toast is shown only if an exception is thrown.
			newDir.delete();
			setPath(mCurrentPath);			
		}
		catch(Exception e){
			Toast.makeText(mContext, String.format(((Activity)mContext).getString(R.string.command_error_delete), newDir.getPath()), Toast.LENGTH_SHORT).show();
		}
	}

	public void showLocalFile(int position){
		LocalFileInfo fileInfo = new LocalFileInfo();
		fileInfo = mFileList.get(position);

		File newDir = new File(fileInfo.mFilename);
		try{
			Intent intent = new Intent();
			// Builds a file URI from the encoded path and a MIME type guessed from the file name.
			// If no app handles it, ActivityNotFoundException shows the toast.
			intent.setDataAndType (Uri.parse("file://" + FileUtil.encodePath(newDir.getPath())), FileUtil.getMimeType(newDir.getName()));
			intent.setAction("android.intent.action.VIEW");
			((Activity)mContext).startActivity(intent);
		}
		catch (ActivityNotFoundException e){
			Toast.makeText(mContext, ((Activity)mContext).getString(R.string.cannot_find_player), Toast.LENGTH_SHORT).show();
		}
	}
	
	// Return a selected file list
	public ArrayList<String> getCheckList(){
		// Paths come out in the order the items were checked, not in list order. For example,
		// checking position 4 and then position 1 gives [path of 4, path of 1]. An empty check
		// list gives an empty list.
		return new ArrayList<String>(){
			private static final long serialVersionUID = 1L;
			{
				for(Iterator<Integer> i = mCheckList.iterator(); i.hasNext();){
					add(mFileList.get(i.next().intValue()).mFilename);
				}
			}
		};
	}
	
	/**
	 * Return a check state of the item
	 * 
	 * @param posision
	 * @return true if the item is being checked.
	 */
	public boolean getCheck(int posision){
		// The int is boxed, and contains compares with Integer.equals, so the position's value is
		// what matters.
		return mCheckList.contains(posision);
	}
	
	/**
	 * flip the check state of the item
	 *
	 * @param posision
	 * @return the check state of the item
	 */
	public boolean flipCheck(int posision){
		boolean checked;
		if(mCheckList.contains(posision)){
			// Integer.valueOf picks remove(Object); remove(int) would remove by index and drop the
			// wrong entry.
			mCheckList.remove(Integer.valueOf(posision));
			checked = false;
		}
		else{
			mCheckList.add(posision);	
			checked = true;
		}
		return checked;
	}
	
	public String getPath(){
		return mCurrentPath;
	}

	/**
	 * A path that is not a directory is logged and ignored, and the current path, list and checks
	 * stay unchanged.
	 */
	public void setPath(String path){
		Log.d(TAG, "setPath : path = " + path);
		
		File dir = new File(path);
		if(dir.isDirectory() == false){
			Log.e(TAG, "path \"" + path + "\" is not directory");
			return;
		}
		
		mCurrentPath = path;
		mFileList.clear();
		// A new check list is made because old positions would point into the new listing.
		mCheckList = new ArrayList<Integer>();

		String[] filelist = dir.list();
		mDirectoryCount = 0;
		
		// dir.list() returns null when the directory cannot be read, and that leaves an empty
		// listing.
		if(filelist != null){
			
			for(int i=0;i<filelist.length;i++){
				//Don't display hidden file
    			if(filelist[i].substring(0, 1).equals(".")){
    				continue;
    			}
    			
    			LocalFileInfo fileInfo = new LocalFileInfo();
		
				// With DOWNLOAD_PATH, which ends in a slash, this string has a doubled slash, and
				// mFilename keeps it as built.
				fileInfo.mFilename = path + "/" + filelist[i];
				
				File file = new File(fileInfo.mFilename);
					
				if(file.isDirectory() == true){
					fileInfo.mFileType = LocalFileType.DIRECTORY;
					mDirectoryCount++;
				}
				else{
					fileInfo.mFileType = LocalFileType.FILE;
				}
				
				// Stored for directories too, but getView shows a size only for files.
				fileInfo.mFileSize = file.length();

				mFileList.add(fileInfo);
			}
		}

		// Directories sort before files, and each group is ordered by String.compareTo on the full
		// path. All entries share the same parent, so this orders by name, case-sensitively: "B"
		// comes before "a".
		Collections.sort(mFileList, new Comparator<LocalFileInfo>() {

			@Override
			public int compare(LocalFileInfo lhs, LocalFileInfo rhs)
			{
				// Directory < Other type file
				if (lhs.mFileType == LocalFileType.DIRECTORY)
				{
					if (rhs.mFileType == LocalFileType.DIRECTORY)
					{
						return lhs.mFilename.compareTo(rhs.mFilename);
					}
					else
					{
						return -1;
					}
				}
				else
				{
					if (rhs.mFileType == LocalFileType.DIRECTORY)
					{
						return 1;
					}
					else
					{
						return lhs.mFilename.compareTo(rhs.mFilename);
					}
				}
			}
		});

		// Tells the attached list to redraw with the new entries and cleared checks.
		notifyDataSetChanged();
	}

	private enum LocalFileType{
		FILE,
		DIRECTORY
	}

	/**
	 * One directory entry: the full path built in setPath, whether it is a file or a directory,
	 * and its length in bytes.
	 */
	private class LocalFileInfo {
		
		public LocalFileType	mFileType;
		public String			mFilename;
		public long				mFileSize;
	}
}
