/*
 * Decides which menus, views, dialog buttons and files the app offers, based on the permission
 * flags in the profile of one selected Biz entry. A single shared instance holds the Biz list, the
 * selected index and a policy switch, which callers set through init, setUseProfileNo and
 * setPolicy. Every check goes through getUseBizRegist and reads the flag again, so a change to
 * that state shows on the next call. The Menu overloads hide menu items, while the Activity
 * overloads make views INVISIBLE and so keep their layout space.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;

import jp.co.belviren.WebAccess.protocol.FileInfo;
import jp.co.belviren.WebAccessBiz.R;

public class BizMenuAccessController {
	
	
	private static String TAG = "BizMenuAccessController";
	
	/**
	 * Created eagerly, so every caller shares the same list, index and policy state.
	 */
	private static final BizMenuAccessController mInstance = new BizMenuAccessController();
	
	/**
	 * Index into mBizList; init resets it to 0, so setUseProfileNo must be called after init to
	 * keep its value.
	 */
	private int mBizNo = 0;
	
	private ArrayList<Biz> mBizList = new ArrayList<Biz>();
	
	/**
	 * While false, mBizList is ignored and every check reads mDefaultBiz instead.
	 */
	private boolean mPolicy = false;
	
	/**
	 * Fallback whose profile flags apply when the policy is off or the index is outside the list.
	 */
	private Biz mDefaultBiz = new Biz();
	
	private BizMenuAccessController() {
		
	}
	
	public static BizMenuAccessController getInstance() {
		return mInstance;
	}
	
	public void init(ArrayList<Biz> bizList) {
		// Stores the caller's list reference, so later changes to that list show through here.
		mBizList = bizList;
		mBizNo = 0;
	}
	
	public void setPolicy(boolean policy) {
		mPolicy = policy;
	}
	
	public void setUseProfileNo(int bizNo) {
		mBizNo = bizNo;
	}
	
	/**
	 * Example: with the policy on, a list of size 2 and mBizNo 2, the bounds check fails, an error
	 * is logged and mDefaultBiz is returned.
	 */
	private Biz getUseBizRegist() {
		Biz biz = mDefaultBiz;
		if(mPolicy) {
			if(mBizNo < mBizList.size()) {
				biz = mBizList.get(mBizNo);
			} else {
				Log.e(TAG,"BizSetting not found");
			}
		}
		return biz;
	}
	
	/**
	 * NAS registration menu
	 * @param menu
	 */
	public void setNASMenuAccessController(Menu menu) {

		// Only the presence of menu_regist is checked; when NAS registration is not allowed, both
		// the regist and editnas items are hidden together.
		if (menu.findItem(R.id.menu_regist) != null) {
			if (getUseBizRegist().getProfile().getNasRegistFlg() == false) {
				menu.findItem(R.id.menu_regist).setVisible(false);
				menu.findItem(R.id.menu_editnas).setVisible(false);
			}
		}

	}
	
	/**
	 * NAS registration menu
	 * @param activity
	 */
	public void setNASMenuAccessController(Activity activity) {

		if (activity.findViewById(R.id.menu_regist) != null) {
			if (getUseBizRegist().getProfile().getNasRegistFlg() == false) {
				// INVISIBLE rather than GONE keeps each view's space, so the rest of the layout
				// does not shift.
				activity.findViewById(R.id.menu_regist).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.menu_editnas).setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * OptionMenu
	 * @param menu
	 */
	public void optionMenuAccessController(Menu menu) {
		
		//Upload
		if (menu.findItem(R.id.menu_uploadmenu) != null) {
			// One upload flag governs both the upload menu and the send-upload item.
			if (getUseBizRegist().getProfile().getUploadFlg() == false) {
				menu.findItem(R.id.menu_uploadmenu).setVisible(false);
				menu.findItem(R.id.menu_send_upload).setVisible(false);
			}
		}
		
		//mkDir
		if (menu.findItem(R.id.menu_mkdir) != null) {
			if (getUseBizRegist().getProfile().getMakedirFlg() == false) {
				menu.findItem(R.id.menu_mkdir).setVisible(false);
			}
		}
		
		//reMakeThumbnail
		if (menu.findItem(R.id.menu_purge) != null) {
			// The purge item is tied to the remake-thumbnail permission.
			if (getUseBizRegist().getProfile().getRemakethumbnailFlg() == false) {
				menu.findItem(R.id.menu_purge).setVisible(false);
			}
		}
	}
	
	
	/**
	 * OptionMenu
	 * @param activity
	 */
	public void optionMenuAccessController(Activity activity) {
		
		//Upload
		if (activity.findViewById(R.id.menu_uploadmenu) != null) {
			if (getUseBizRegist().getProfile().getUploadFlg() == false) {
				activity.findViewById(R.id.menu_uploadmenu).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.menu_send_upload).setVisibility(View.INVISIBLE);
			}
		}
		
		//mkdir
		if (activity.findViewById(R.id.menu_mkdir) != null) {
			if (getUseBizRegist().getProfile().getMakedirFlg() == false) {
				activity.findViewById(R.id.menu_mkdir).setVisibility(View.INVISIBLE);
			}
		}
		
		//reMakeThumbnail
		if (activity.findViewById(R.id.menu_purge) != null) {
			if (getUseBizRegist().getProfile().getRemakethumbnailFlg() == false) {
				activity.findViewById(R.id.menu_purge).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * EditMenu
	 * @param menu
	 */
	public void editMenuAccessController(Menu menu) {

		// Each item is checked on its own, so a menu holding only some of these IDs is handled.
		if (menu.findItem(R.id.EditSharedButton) != null) {
			if (getUseBizRegist().getProfile().getMakeURLFlg() == false) {
				menu.findItem(R.id.EditSharedButton).setVisible(false);
			}
		}

		if (menu.findItem(R.id.EditCopyButton) != null) {
			if (getUseBizRegist().getProfile().getCopyFlg() == false) {
				menu.findItem(R.id.EditCopyButton).setVisible(false);
			}
		}

		if (menu.findItem(R.id.EditMoveButton) != null) {
			if (getUseBizRegist().getProfile().getMoveFlg() == false) {
				// Unlike the other items, the move item stays visible but is disabled, so it shows
				// and cannot be selected.
				menu.findItem(R.id.EditMoveButton).setEnabled(false);
			}
		}

		if (menu.findItem(R.id.EditRenameButton) != null) {
			if (getUseBizRegist().getProfile().getRenameFlg() == false) {
				menu.findItem(R.id.EditRenameButton).setVisible(false);
			}
		}

		if (menu.findItem(R.id.EditDeleteButton) != null) {
			if (getUseBizRegist().getProfile().getDeleteFlg() == false) {
				menu.findItem(R.id.EditDeleteButton).setVisible(false);
			}
		}

		if (menu.findItem(R.id.EditDownloadButton) != null) {
			if (getUseBizRegist().getProfile().getDownloadFlg() == false) {
				menu.findItem(R.id.EditDownloadButton).setVisible(false);
			}
		}
	}
	
	/**
	 * EditMenu
	 * @param activity
	 */
	public void editMenuAccessController(Activity activity) {

		if (activity.findViewById(R.id.EditSharedButton) != null) {
			if (getUseBizRegist().getProfile().getMakeURLFlg() == false) {
				activity.findViewById(R.id.EditSharedButton).setVisibility(View.INVISIBLE);
			}
		}

		if (activity.findViewById(R.id.EditCopyButton) != null) {
			if (getUseBizRegist().getProfile().getCopyFlg() == false) {
				activity.findViewById(R.id.EditCopyButton).setVisibility(View.INVISIBLE);
			}
		}

		if (activity.findViewById(R.id.EditMoveButton) != null) {
			if (getUseBizRegist().getProfile().getMoveFlg() == false) {
				activity.findViewById(R.id.EditMoveButton).setVisibility(View.INVISIBLE);
			}
		}

		if (activity.findViewById(R.id.EditRenameButton) != null) {
			if (getUseBizRegist().getProfile().getRenameFlg() == false) {
				activity.findViewById(R.id.EditRenameButton).setVisibility(View.INVISIBLE);
			}
		}

		if (activity.findViewById(R.id.EditDeleteButton) != null) {
			if (getUseBizRegist().getProfile().getDeleteFlg() == false) {
				activity.findViewById(R.id.EditDeleteButton).setVisibility(View.INVISIBLE);
			}
		}

		if (activity.findViewById(R.id.EditDownloadButton) != null) {
			if (getUseBizRegist().getProfile().getDownloadFlg() == false) {
				activity.findViewById(R.id.EditDownloadButton).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * LongTapMenu
	 * @param activity
	 * @param item
	 * @return
	 */
	public String[] longTapMenuAccessController(Activity activity,String[] item) {
		
		// Copies the array into a list so that entries can be removed by value.
		ArrayList<String> stringList = new ArrayList<String>();
		
		for(int loop1 = 0; item.length > loop1; loop1++) {
			stringList.add(item[loop1]);
		}
		
		if(getUseBizRegist().getProfile().getMakeURLFlg() == false) {
			// remove(Object) drops the first entry equal to the localized resource string, so the
			// labels passed in must match those strings exactly.
			stringList.remove(activity.getString(R.string.long_tap_menu_share_mail));
		}
		
		// The share-link entry is governed by the same make-URL flag as share-mail.
		if(getUseBizRegist().getProfile().getMakeURLFlg() == false) {
			stringList.remove(activity.getString(R.string.long_tap_menu_share_link));
		}
		
		if(getUseBizRegist().getProfile().getDownloadFlg() == false) {
			stringList.remove(activity.getString(R.string.download));
		}
		
		// Copies the remaining labels back into an array in their original order.
		String[] strings = new String[stringList.size()];
		
		for(int loop1 = 0; strings.length > loop1; loop1++) {
			strings[loop1] = stringList.get(loop1);
		}
		
		return strings;
	}
	
	
	/**
	 * NASLongTapDialog
	 * @param activity
	 * @param editDialogBuilder
	 * @param editNASClickListener
	 * @param deleteNASClickListener
	 * @param cancelNASClickListener
	 */
	public void longTapNasEditAccessController(Activity activity,AlertDialog.Builder editDialogBuilder,
			DialogInterface.OnClickListener editNASClickListener,
			DialogInterface.OnClickListener deleteNASClickListener,
			DialogInterface.OnClickListener cancelNASClickListener) {
		
		// When allowed, Edit goes in the positive slot and Delete in the neutral slot; otherwise
		// both slots get null text and listener, and Cancel is set in either case.
		if(getUseBizRegist().getProfile().getNasRegistFlg()) {
			editDialogBuilder.setPositiveButton(activity.getString(R.string.edit),editNASClickListener);
			editDialogBuilder.setNeutralButton(activity.getString(R.string.delete), deleteNASClickListener);
		} else {
			editDialogBuilder.setPositiveButton(null,null);
			editDialogBuilder.setNeutralButton(null, null);
		}
		editDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), cancelNASClickListener);
	}
	
	
	/**
	 * NASList
	 * @param name
	 * @param NASName
	 * @return
	 */
	public String nasListViewAdapterNASNameController(String name,String NASName) {
		
		String text = name;
		
		// Example: name "Office" and NASName "nas01" with the flag on give "Office\n nas01"; with
		// the flag off, just "Office".
		if(getUseBizRegist().getProfile().getShowNameFlg()) {
			text += "\n "+NASName;
		}
		
		return text;
	}
	
	public ArrayList<FileInfo> checkOutPermissionFileList(ArrayList<FileInfo> getFileList) {

		ArrayList<FileInfo> permissionFileList = new ArrayList<FileInfo>();
		
		// With extension filtering on, directories are always kept, files without a dot are
		// dropped, and other files are kept only if the lowercased text after the last dot is in
		// the profile's extension list.
		if(getUseBizRegist().getProfile().getExtensionFlg()) {
			for(int loop1 = 0; getFileList.size() > loop1;loop1++) {
				int dotPos = getFileList.get(loop1).getName().lastIndexOf(".");
				if(dotPos >= 0 && getFileList.get(loop1).isDirectory() == false) {
					// Example: "Report.PDF" gives dotPos 6 and extension "pdf"; ".bashrc" gives
					// "bashrc".
					String extension = getFileList.get(loop1).getName().toLowerCase().substring(dotPos + 1);
					if(getUseBizRegist().getProfile().getExtensionList().contains(extension)) {
						permissionFileList.add(getFileList.get(loop1));
					}
				} else 
					
					if (getFileList.get(loop1).isDirectory()) {
						permissionFileList.add(getFileList.get(loop1));
					}
			
			}
			
			return permissionFileList;
		}
		
		// With filtering off, a new list holding every entry in the same order is returned.
		for(int loop1 = 0; getFileList.size() > loop1;loop1++) {
			permissionFileList.add(getFileList.get(loop1));
		}
		
		return permissionFileList;
	}
	
}
