/*
 * Drives the NAS list screen: it loads registered NAS entries and shared-NAS entries from
 * per-entry XML files through NasListFile, shows them in two ListViews, and reports the chosen
 * entry to an OnSelectNasListener. A NORMAL/EDIT state, switched by the options menu and the back
 * key, decides whether a tap selects an entry or opens its settings, and the adapters read it back
 * through getViewState. Deletions go through confirmation dialogs built once in init, which act on
 * the row that the last click or long click stored in mEditNasIndex. New entries come either from
 * a typed shared-NAS URL or from the first-run wizard in NasOpenDialog, which checks the NAS over
 * the network, asks for credentials when needed and writes a new numbered XML file. init must run
 * before show, refresh or any menu or list callback, since it creates the adapters, views and
 * dialogs they use.
 */
package jp.co.belviren.WebAccess.nas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.belviren.WebAccess.FileView.LoginManager;
import jp.co.belviren.WebAccess.OptionsMenuListener;
import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.SettingController;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.WebAccessPreferenceAccessor;
import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccess.protocol.NasProtocol;
import jp.co.belviren.WebAccess.protocol.NasProtocolLs;
import jp.co.belviren.WebAccess.protocol.NasProtocolTask;
import jp.co.belviren.WebAccessBiz.R;

/**
 * Acts as the settings-view hide callback, the options-menu listener and the listener of both list
 * adapters, so its state and its dialogs are shared by all of those callers.
 */
public class NasViewController implements SettingController.OnHidenSettingView,OptionsMenuListener,
										  NasListViewAdapter.NasListViewListener,NasShareListViewAdapter.NasShareListViewListener
{
	private Activity mActivity;
		
	private static final String TAG = "NasViewController";
	
	//NAS選択を通知するためのインターフェース
	public interface OnSelectNasListener
	{
		void onNasSelect(Nas nas);
	}
	
	/**
	 * Receives the business-menu items; setMenuClickListener forwards each of the four menu items
	 * to one of these methods without any further checks.
	 */
	public interface OnBizMenuListener
	{
		void onLoginManager();
		void onShowDeviceID();
		void onDeleteProfile();
		void onApplyProfile();
	}
	
	/**
	 * NORMAL makes a tap select an entry; EDIT makes a tap on a registered NAS open its settings
	 * and a tap on a shared NAS show a notice. The adapters read this value through getViewState.
	 */
	public enum NasViewState
	{
		NORMAL,
		EDIT
	};

	/**
	 * The NAS being set up in the wizard, kept together with mNasName so that
	 * onConfigurationChanged can rebuild the credentials dialog for the same entry.
	 */
	private Nas mNas;
	/**
	 * When non-null, show() selects this entry at once instead of showing the lists, then clears
	 * it, so it takes effect only once.
	 */
	private Nas mImportNas;

	private NasOpenDialog mNasOpenDialog = new NasOpenDialog();
	private OnSelectNasListener mSelectListener;
	private OnBizMenuListener mBizMenuListener;
	
	private ListView mNasListView;
	private NasListViewAdapter mNasListViewAdapter;
	/**
	 * Owns the on-disk entries; mNasList and mNasShareList are the lists it returns, and deletions
	 * go through it by row index.
	 */
	private NasListFile mNasListFile = new NasListFile();
	private ArrayList<Nas> mNasList;
	private ArrayList<Nas> mNasShareList;
	
	private TextView mHeaderText;
	private AlertDialog mDialogEditMenu;
	private AlertDialog mDialogEditMenuForNasShare;
	private AlertDialog mDeleteDialog;
	private AlertDialog mShareDeleteDialog;
	private AlertDialog mNasShareDialog;
	private Dialog mOpenDialog;
	private Dialog mOpenUserDialog;
	private TextView mErrormsgView;
	private EditText mEditNasShare;
	private TextView mNasShareText;
	private ImageView mNasShareBoundUpLine;
	private ImageView mNasShareBoundDownLine;
	private ListView mNasShareListView;
	private NasShareListViewAdapter mNasShareListViewAdapter;
	
	/**
	 * The space-stripped name typed in the wizard; it is also passed to the credentials dialog
	 * when that dialog is rebuilt.
	 */
	private String mNasName;
	
	private NasViewState mViewState;
	
	//エラーダイアログ用
	private AlertDialog mShareNotAccessDialog;
	
	private TextView mRegistMsgText;

	
	/**
	 * Handles taps on the registered-NAS list. In NORMAL the entry at the tapped row is passed on
	 * as the selection; in EDIT the entry's settings screen opens for the XML path at that row,
	 * and the state goes back to NORMAL at once, so only one entry is edited per EDIT session.
	 */
	private class NasItemClickListener implements AdapterView.OnItemClickListener
	{
		private static final String TAG = "NasItemClickListener";
		
		public void onItemClick(AdapterView<?> parent, View view,int position , long id) 
		{			
			Log.d(TAG,"NasItemClickListener");
			Log.d(TAG,"position = "+position);
			Nas nas = mNasList.get(position);
			if (mViewState == NasViewState.NORMAL)
			{
				mSelectListener.onNasSelect(nas);
			}
			else
			{
				Intent i = new Intent(mActivity, NasPreferenceActivity.class);
				// The settings screen gets the XML file path of the row, so the row index must
				// still match NasListFile's order at this point.
				i.putExtra("FILE_NAME",mNasListFile.getPath(position));
				mActivity.startActivityForResult(i,WebAccess.REQUEST_REGIST);
				mViewState = NasViewState.NORMAL;
				setHeader();
			}

		}
	};
	
	/**
	 * Handles taps on the shared-NAS list. The row is stored in mEditNasIndex in both states. In
	 * EDIT a notice appears instead of a settings screen, since shared entries have no settings
	 * screen here.
	 */
	private class NasShareItemClickListener implements AdapterView.OnItemClickListener
	{
		private static final String TAG = "NasShareItemClickListener";
		public void onItemClick(AdapterView<?> parent, View view,int position , long id) 
		{
			Log.d(TAG,"NasShareItemClickListener start");
			Log.d(TAG,"position = "+position);
			mEditNasIndex = position;
			if (mViewState == NasViewState.NORMAL)
			{
				Nas nas = mNasShareList.get(position);
				Log.d(TAG,"nas name = "+nas.getNasName());
				Log.d(TAG,"nas share name = "+nas.getNasSharePath());
				mSelectListener.onNasSelect(nas);
			}
			else
			{
				String ok_btn = mActivity.getString(R.string.ok);
				String message = mActivity.getString(R.string.not_edit_shared_nas_message);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
				alertDialogBuilder.setPositiveButton(ok_btn, null);
				AlertDialog msgDialog = alertDialogBuilder.create();
				msgDialog.setMessage(message);
				msgDialog.show();
			}
		}
	}
	/**
	 * Row shared by all delete paths: a click, a long click or an adapter delete button stores it
	 * here, and the OK handlers built in init read it later, when the user confirms.
	 */
	private int mEditNasIndex;
	/**
	 * Long press on a registered NAS: vibrates, records the row, lets BizMenuAccessController set
	 * up the buttons of mEditDialogBuilder with the three listener fields, then builds a new
	 * dialog from that builder, so the buttons it shows depend on the business-menu rules.
	 */
	private class NasItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int item, long arg3)
		{
			Vibrator mVibrator = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
			mVibrator.vibrate(mActivity.getResources().getInteger(R.integer.vibrate_length));
			mEditNasIndex = item;
			String msg = mActivity.getString(R.string.nas_edit_msg2);
			String ok = mActivity.getString(R.string.ok);
			
			// ビジネスメニューの編集処理
			BizMenuAccessController bmac = BizMenuAccessController.getInstance();
			bmac.longTapNasEditAccessController(mActivity,
											mEditDialogBuilder,
											mEditNASClickListener,
											mDeleteNASClickListener,
											mCancelNASClickListener);

			// A new dialog is built on every long press because the builder's buttons may have
			// been changed by the controller call just before.
			mDialogEditMenu = mEditDialogBuilder.create();
			mDialogEditMenu.setMessage(msg);
			mDialogEditMenu.show();
			return true;
		}
	};

	AlertDialog.Builder mDeleteDialogBuilder;
	AlertDialog.Builder mEditDialogBuilder;
	AlertDialog.Builder mEditDialogBuilderForNasShare;
	
	public NasViewController(Activity act)
	{
		mActivity = act;
	}
	
	public void setOnSelectListener(OnSelectNasListener listener)
	{
		mSelectListener = listener;
	}

	public void setOnLoginListener(OnBizMenuListener listener)
	{
		mBizMenuListener = listener;
	}
	
	/**
	 * Only the header TextView is kept; setHeader writes the title into it, so this must be called
	 * before setHeader runs.
	 */
	public void setButtons(Button head_left,TextView text)
	{
		mHeaderText = text;
	}
	
	/**
	 * Loads both lists from disk, wires adapters and click handlers, and builds the reusable
	 * dialogs. Everything else in the class expects this to have run once.
	 */
	public void init()
	{
		// NasListFile needs the activity before loading, and both lists must be loaded before
		// their references are handed to the adapters.
		mNasListFile.init(mActivity);
		mNasListFile.loadNasList();
		mNasListFile.loadNasShareList();
		mNasList = mNasListFile.getNasList();
		mNasShareList = mNasListFile.getNasShareList();
		
		mNasListViewAdapter = new NasListViewAdapter(mActivity);
		mNasListViewAdapter.init();
		mNasListViewAdapter.setNasList(mNasList);
		mNasListViewAdapter.setListener(this);
		
		mNasListView = (ListView) mActivity.findViewById(R.id.NasListView);
		
		mNasListView.setAdapter(mNasListViewAdapter);
		// The adapters also act as scroll listeners, so each list view's scroll events go to its
		// own adapter.
		mNasListView.setOnScrollListener(mNasListViewAdapter);
		mNasListView.setOnItemClickListener(new NasItemClickListener());
		mNasListView.setOnItemLongClickListener(new NasItemLongClickListener());
		
		mNasShareListViewAdapter = new NasShareListViewAdapter(mActivity);
		mNasShareListViewAdapter.init();
		mNasShareListViewAdapter.setNasShareList(mNasShareList);
		mNasShareListViewAdapter.setListener(this);
		
		mNasShareListView = (ListView) mActivity.findViewById(R.id.NasShareListView);
		
		mNasShareListView.setAdapter(mNasShareListViewAdapter);
		mNasShareListView.setOnScrollListener(mNasShareListViewAdapter);
		mNasShareListView.setOnItemClickListener(new NasShareItemClickListener());
		mNasShareListView.setOnItemLongClickListener(new NasShareItemLongClickListener());
		
		mNasShareText = (TextView) mActivity.findViewById(R.id.NasShareList);
		mNasShareBoundUpLine = (ImageView) mActivity.findViewById(R.id.nas_share_bound_line1);
		mNasShareBoundDownLine = (ImageView) mActivity.findViewById(R.id.nas_share_bound_line2);
		
		importNasNavigator();
		
		mRegistMsgText = (TextView) mActivity.findViewById(R.id.NasListMsg);
		// Here only the registered-NAS list is checked; show and refresh instead hide the hint
		// only when either list has entries.
		if(mNasListFile.getNasList().size() == 0)
		{
			mRegistMsgText.setVisibility(View.VISIBLE);
		}
		else
		{
			mRegistMsgText.setVisibility(View.INVISIBLE);
		}
		
		//共有NAS名が渡されている場合
		if (WebAccess.nasShareName != null)
		{
			addNasShareNameFromIntent();
		}
		
		String ok_btn = mActivity.getString(R.string.ok);
		String modify_btn = mActivity.getString(R.string.edit);
		String delete_btn = mActivity.getString(R.string.delete);
		String cancel_btn = mActivity.getString(R.string.cancel);
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		//NAS一覧のアイテム長押し時の処理メニュー
		
		String error = mActivity.getString(R.string.error);
		// This builder is also used by the long-press handler, which adds the business-menu
		// buttons to it before building each dialog.
		mEditDialogBuilder = new AlertDialog.Builder(mActivity);	
		mEditDialogBuilder.setTitle(error);

	    //-- OKボタン押したときの処理 --
		mEditDialogBuilder.setPositiveButton(ok_btn,  new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
		    }
		});
		mDialogEditMenu = mEditDialogBuilder.create();
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		
		mDeleteDialogBuilder = new AlertDialog.Builder(mActivity);	
		mDeleteDialogBuilder.setTitle (delete_btn);
		// OK deletes the registered NAS at mEditNasIndex. When mNasList is then empty the screen
		// leaves EDIT, since there is nothing left to edit, and refresh reloads both lists from
		// disk.
		mDeleteDialogBuilder.setPositiveButton(ok_btn,  new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
				mNasListFile.deleteNas(mEditNasIndex);
				if(mNasList.size() == 0)
				{
					mViewState = NasViewState.NORMAL;
					setHeader();
				}
				refresh();
		    }
		});
		mDeleteDialogBuilder.setNegativeButton(cancel_btn, null);
		mDeleteDialogBuilder.setCancelable(true);
		mDeleteDialog = mDeleteDialogBuilder.create();
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		//共有NAS一覧のアイテム長押し時の削除メニュー
		
		mEditDialogBuilderForNasShare = new AlertDialog.Builder(mActivity);	
		mEditDialogBuilderForNasShare.setTitle (delete_btn);

	    //-- OKボタン押したときの処理 --
		mEditDialogBuilderForNasShare.setNeutralButton(ok_btn,  new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
				mNasListFile.deleteNasShare(mEditNasIndex);
				if(mNasShareList.size() == 0)
				{
					mViewState = NasViewState.NORMAL;
					setHeader();
				}
				refresh();
		    }
		});
		//-- Cancelボタン押したときの処理 --
		mEditDialogBuilderForNasShare.setNegativeButton(cancel_btn, null);
		mEditDialogBuilderForNasShare.setCancelable(true);
		mDialogEditMenuForNasShare = mEditDialogBuilderForNasShare.create();
		
		///////////////////////////////////////////////////////////////////////////////////////////////
		
		mDeleteDialogBuilder = new AlertDialog.Builder(mActivity);	
		mDeleteDialogBuilder.setTitle (delete_btn);
		mDeleteDialogBuilder.setPositiveButton(ok_btn,  new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
				mNasListFile.deleteNasShare(mEditNasIndex);
				if(mNasShareList.size() == 0)
				{
					mViewState = NasViewState.NORMAL;
					setHeader();
				}
				refresh();
		    }
		});
		mDeleteDialogBuilder.setNegativeButton(cancel_btn, null);
		mDeleteDialogBuilder.setCancelable(true);
		mShareDeleteDialog = mDeleteDialogBuilder.create();
		
		
		String msg = mActivity.getString(R.string.confirm_delete_shared_nas_message);
		// A fresh builder again; mDialogEditMenuForNasShare was built from the previous one and is
		// not affected. The dialog from this builder is stored as mShareNotAccessDialog, and its
		// OK deletes the shared entry at mEditNasIndex.
		mEditDialogBuilderForNasShare = new AlertDialog.Builder(mActivity);		
		mEditDialogBuilderForNasShare.setTitle (delete_btn);		
		//-- メニューを構築 --
		mEditDialogBuilderForNasShare.setMessage(msg);
		mEditDialogBuilderForNasShare.setPositiveButton(ok_btn, new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int which)
			{
				mNasListFile.deleteNasShare(mEditNasIndex);
				if(mNasShareList.size() == 0)
				{
					mViewState = NasViewState.NORMAL;
					setHeader();
				}
				refresh();
		    }
		});
		mEditDialogBuilderForNasShare.setNegativeButton(cancel_btn, null);
		mEditDialogBuilderForNasShare.setCancelable(true);
		mShareNotAccessDialog = mEditDialogBuilderForNasShare.create();
		
	}
	
	
	private void importNasNavigator()
	{
	}
	

	/**
	 * Registers the URL handed over through WebAccess, clears the static so a later init does not
	 * register it again, then shows the share list without reloading from disk.
	 */
	private void addNasShareNameFromIntent()
	{
		Log.d(TAG,"addNasShareNameFromIntent");
		registerNasShareXML(WebAccess.nasShareName);
		WebAccess.nasShareName = null;
		showNasShareList();
	}
	
	/**
	 * Used by the manual shared-NAS dialog; unlike the intent path it calls refresh, which reloads
	 * both lists and shows or hides the share list.
	 */
	private void addNasShareName(String shareFullPathName)
	{
		Log.d(TAG,"addNasShareName");
		registerNasShareXML(shareFullPathName);
		refresh();
	}
	
	/**
	 * The layout is resized first, so that the share list appears below a shortened NAS list
	 * instead of being pushed off screen.
	 */
	private void showNasShareList()
	{
		setNasListLayout();
		mNasShareText.setVisibility(View.VISIBLE);
		mNasShareBoundUpLine.setVisibility(View.VISIBLE);
		mNasShareBoundDownLine.setVisibility(View.VISIBLE);
		mNasShareListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Splits the screen between the two lists. Example: display height 800, header 60, share
	 * header 40 gives (800-60-40)/2 = 350, so the NAS list gets 350-30 = 320 pixels and the share
	 * list fills what is left. It depends on the current display height, which is why
	 * onConfigurationChanged calls it again.
	 */
	private void setNasListLayout()
	{
		Log.d(TAG,"showNasShareList");
		WindowManager windowmanager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowmanager.getDefaultDisplay();
		int displayHeight = disp.getHeight();
		int headerHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.header_height);
		int nasShareHeaderHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.nas_share_header_height);
		int height = (displayHeight - headerHeight - nasShareHeaderHeight) / 2;
		
		LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,height - (headerHeight / 2));
		mNasListView.setLayoutParams(loadingParams);
		LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		mNasShareListView.setLayoutParams(shareParams);
		mNasShareListViewAdapter.notifyDataSetInvalidated();
		mNasShareListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The NAS list gets the full height back and all share widgets are set to GONE, so they take
	 * no space at all.
	 */
	private void hideNasShareList()
	{
		Log.d(TAG,"hideNasShareList");
		LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		mNasListView.setLayoutParams(loadingParams);
		mNasShareListView.setVisibility(View.GONE);
		mNasShareText.setVisibility(View.GONE);
		mNasShareBoundUpLine.setVisibility(View.GONE);
		mNasShareBoundDownLine.setVisibility(View.GONE);
	}
	
	//共有されたNAS用のXMLファイルを作成
	private void registerNasShareXML(String shareFullPath)
	{
		int index = shareFullPath.indexOf("://");
		String httpRemoveStr = shareFullPath.substring(index + 3);
		String[] parts = httpRemoveStr.split("/");
		
		String nasName = "";
		String dnsName = "";
		if(parts[2].equals("axs"))
		{
			nasName = parts[1];
		}
		else
		{
			dnsName = parts[0];
		}
		int index2 = 0;
	
		// Uses the first slot index whose nasshare_preferenceN.xml does not exist. Example: with
		// files 0 and 1 present it writes file 2; if file 0 was deleted while 1 remains, slot 0 is
		// used again.
		while(true)
		{
			
			File listfile = new File(PreferencesAccessor.getPrefDir(mActivity) + "nasshare_preference" + Integer.toString(index2) +".xml");
			if(!listfile.exists())
			{
				//NASファイルなし
				String pathXML = listfile.getPath();
				NasPreferenceAccessor.NasPreference pref = new NasPreferenceAccessor.NasPreference();
				pref.mFile = listfile;

				pref.mName = nasName;
				pref.mNasname = nasName;
				pref.mDnsName = dnsName;
				// The DNS flag is set exactly when the host form was parsed above, so each entry
				// carries either a NAS name or a DNS name, never both.
				if(dnsName.equals(""))
					pref.mDnsCheck = false;
				else
					pref.mDnsCheck = true;
				
				pref.mNasShareFullPath = shareFullPath;
				
				//日付の設定
				Calendar cal = Calendar.getInstance();
				String year_str = String.valueOf(cal.get(Calendar.YEAR));
				// Calendar.MONTH counts from zero, hence the +1. No field is zero-padded, so month
				// 3, hour 9 and minute 5 appear as "3", "9" and "5".
				String month_str = String.valueOf(cal.get(Calendar.MONTH) + 1);
				String day_str = String.valueOf(cal.get(Calendar.DATE));
				String hour_str = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
				String minute_str = String.valueOf(cal.get(Calendar.MINUTE));
				String second_str = String.valueOf(cal.get(Calendar.SECOND));
				pref.mRegisteredDate = year_str + "/" + month_str + "/" + day_str + " " + hour_str + ":" + minute_str + ":" + second_str;
				
				//保存先へXmlデータ出力
				NasPreferenceAccessor.outputPrefFile(mActivity,pathXML,pref);
				
				// The entry is read back from the file just written, so the in-memory Nas matches
				// what is on disk, then appended to the share list, and the adapter is notified.
				Nas nas = new Nas();			
				nas.loadPref(mActivity,listfile);
				mNasShareList.add(nas);
				mNasShareListViewAdapter.notifyDataSetChanged();
				// Besides being listed, the new entry is also handed to NasProtocol.setNas.
				NasProtocol.setNas(nas);
				nas.setPath(listfile);
				
				break;
			}
			index2++;
		}
	}

	/**
	 * Entry point each time the screen is shown: it clears the protocol cookies, forces NORMAL,
	 * and then either redraws both lists or passes a pending mImportNas straight on as the
	 * selection.
	 */
	public void show()
	{
		Log.d(TAG,"show");
		//クッキーをクリア
		NasProtocol.clearCookie();
		
		mViewState = NasViewState.NORMAL;
		if (mImportNas == null)
		{
			setHeader();
			mNasListView.setVisibility(View.VISIBLE);
			mNasListViewAdapter.notifyDataSetInvalidated();
			mNasListViewAdapter.notifyDataSetChanged();
			if(mNasList.size() == 0 && mNasShareList.size() == 0)
			{
				mRegistMsgText.setVisibility(View.VISIBLE);
			}
			else
			{
				mRegistMsgText.setVisibility(View.INVISIBLE);
			}
			if(mNasShareList.size() > 0)
			{
				showNasShareList();
			}
			else
			{
				hideNasShareList();
			}
		}
		else
		{
			mSelectListener.onNasSelect(mImportNas);
			mImportNas = null;
		}
	}
	
	/**
	 * Reloads both lists from their files and redraws them, then updates the empty-list hint and
	 * the share section; the hint shows only when both lists are empty.
	 */
	public void refresh()
	{
		mNasListFile.loadNasList();
		mNasListViewAdapter.notifyDataSetInvalidated();
		mNasListViewAdapter.notifyDataSetChanged();
		
		mNasListFile.loadNasShareList();
		mNasShareListViewAdapter.notifyDataSetInvalidated();
		mNasShareListViewAdapter.notifyDataSetChanged();
		
		Log.d(TAG,"mNasList.size() = " + mNasList.size());
		Log.d(TAG,"mNasShareList.size() = " + mNasShareList.size());
		if(mNasList.size() == 0 &&
		   mNasShareList.size() == 0)
		{
			mRegistMsgText.setVisibility(View.VISIBLE);
		}
		else
		{
			mRegistMsgText.setVisibility(View.INVISIBLE);
		}
		
		if(mNasShareList.size() > 0)
		{
			showNasShareList();
		}
		else
		{
			hideNasShareList();
		}
	}
	
	/**
	 * The share widgets are hidden only when all four have been looked up, which happens in init.
	 */
	public void hidden()
	{
		mNasListView.setVisibility(View.GONE);
		if(	mNasShareText != null &&
			mNasShareBoundUpLine != null &&
			mNasShareBoundDownLine != null &&
			mNasShareListView != null)
		{
			mNasShareText.setVisibility(View.GONE);
			mNasShareBoundUpLine.setVisibility(View.GONE);
			mNasShareBoundDownLine.setVisibility(View.GONE);
			mNasShareListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when the key was used: EDIT switches back to NORMAL and both lists redraw; in
	 * NORMAL it returns false so the caller can handle the key itself.
	 */
	public boolean onBackKeyDown()
	{
		Log.d(TAG,"onBackKeyDown : " + mViewState);
		switch (mViewState)
		{
		case NORMAL:
			return false;
		case EDIT:
			mViewState = NasViewState.NORMAL;
			setHeader();
			mNasListViewAdapter.notifyDataSetChanged();
			if(mNasShareListViewAdapter != null)
			{
				mNasShareListViewAdapter.notifyDataSetChanged();
			}
			return true;
		}
		
		return false;
	}
		
	@Override
	public void onHidenSettingView()
	{
		show();
	}

	/**
	 * Only the header title changes with the state; the button label strings read in each branch
	 * are not applied to any view.
	 */
	public void setHeader()
	{
		if (mViewState == NasViewState.NORMAL)
		{
			String set_btn = mActivity.getString(R.string.edit);
			String set_title = mActivity.getString(R.string.nas_list_title);
			mHeaderText.setText(set_title);
		}
		else
		{
			String done_btn = mActivity.getString(R.string.complete);
			String done_title = mActivity.getString(R.string.nas_list_edit_title);
			mHeaderText.setText(done_title);
		}
	}
	
	//NASの共有が不可の時の処理
	public void onErrorSharedAccess()
	{
		Log.w(TAG,"onErrorSharedAccess");
		//ダイアログ表示
		mShareNotAccessDialog.show();
	}


	/**
	 * Recomputes the list split for the new display height when shared entries exist. Open wizard
	 * dialogs are dismissed and rebuilt, so they pick the layout for the new orientation; the
	 * credentials dialog is rebuilt for the stored mNasName and mNas.
	 */
	public void onConfigurationChanged(int i)
	{
		if(mNasShareList.size() > 0)
		{
			setNasListLayout();
		}
		if (mOpenDialog != null && mOpenDialog.isShowing())
		{
			mOpenDialog.dismiss();
			mNasOpenDialog.showTopDialog(mActivity);
		}
		if (mOpenUserDialog != null && mOpenUserDialog.isShowing())
		{
			mOpenUserDialog.dismiss();
			mNasOpenDialog.showUserDialog(mActivity,mNasName,mNas);
		}
	}
	
	/**
	 * All NAS menu items are made visible first. The edit item then shows only in NORMAL with at
	 * least one registered NAS, and the done item only in EDIT. BizMenuAccessController runs last,
	 * so it can override these choices.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Log.d(TAG,"onPrepareOptionsMenu");
		
		//メニューバーの表示に合わせた処理
		menu.setGroupVisible(R.id.menu_nas_group, true);
		if (mViewState == NasViewState.EDIT)
		{
			menu.findItem(R.id.menu_editnas).setVisible(false);
			menu.findItem(R.id.menu_editnas_complete).setVisible(true);
		}
		else
		{
			//メニューの可視化
			menu.findItem(R.id.menu_editnas)
			.setVisible(mNasListViewAdapter.getCount() == 0 ? false:true);
			
			menu.findItem(R.id.menu_editnas_complete).setVisible(false);
		}
		// ビジネスメニューのアクセス可能な項目を設定する
		BizMenuAccessController.getInstance().setNASMenuAccessController(menu);
	}
	
	/**
	 * Each handler returns false, leaving the item unconsumed. The share adapter is null-checked
	 * because these handlers may fire before init has created it.
	 */
	public void setMenuClickListener(Menu menu)
	{
		menu.findItem(R.id.menu_regist).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				Intent i = new Intent(mActivity, NasPreferenceActivity.class);
				mActivity.startActivityForResult(i,WebAccess.REQUEST_REGIST);
				return false;
			}
		});
		
		menu.findItem(R.id.menu_editnas).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				mViewState = NasViewState.EDIT;
				mNasListViewAdapter.notifyDataSetChanged();
				if(mNasShareListViewAdapter != null)
				{
					mNasShareListViewAdapter.notifyDataSetChanged();
				}
				setHeader();
				return false;
			}
		});
		
		menu.findItem(R.id.menu_editnas_complete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				mViewState = NasViewState.NORMAL;
				mNasListViewAdapter.notifyDataSetChanged();
				if(mNasShareListViewAdapter != null)
				{
					mNasShareListViewAdapter.notifyDataSetChanged();
				}
				setHeader();
				return false;
			}
		});
		
		// Opens the URL dialog in its first-time form and leaves EDIT, so the lists are back in
		// selection mode while a share is added.
		menu.findItem(R.id.menu_shared_nas).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				showNasShareDialog(false);
				mViewState = NasViewState.NORMAL;
				mNasListViewAdapter.notifyDataSetChanged();
				if(mNasShareListViewAdapter != null)
				{
					mNasShareListViewAdapter.notifyDataSetChanged();
				}
				setHeader();
				return false;
			}
		});

		menu.findItem(R.id.menu_manager)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				public boolean onMenuItemClick(MenuItem item) 
				{
					mBizMenuListener.onLoginManager();
					return false;
				}
			});
		menu.findItem(R.id.menu_BizID)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
			{
				public boolean onMenuItemClick(MenuItem item) 
				{
					mBizMenuListener.onShowDeviceID();
					return false;
				}
			});
		menu.findItem(R.id.menu_biz_delete)
			.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick( MenuItem item )
				{
					mBizMenuListener.onDeleteProfile();
					return false;
				}
			} );
		menu.findItem(R.id.menu_biz_apply)
			.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
			{
			public boolean onMenuItemClick( MenuItem item )
			{
				mBizMenuListener.onApplyProfile();
				return false;
			}
			} );
	}
	
	

	/**
	 * Builds the URL dialog. again=true means the last input was rejected: the red error line
	 * shows and the previous text is copied into the new field. Invalid input reopens the dialog
	 * by calling this method again from the OK handler.
	 */
	private void showNasShareDialog(boolean again)
	{
		String ok_btn = mActivity.getString(R.string.ok);
		String cancel_btn = mActivity.getString(R.string.cancel);
		String title = mActivity.getString(R.string.regist_shared_nas);
		String message = mActivity.getString(R.string.regist_shared_nas_message);
		String errormsg = mActivity.getString(R.string.regist_shared_nas_error_message);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		alertDialogBuilder.setPositiveButton(ok_btn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			String shareFullPath = mEditNasShare.getText().toString();
			// Only URLs accepted by checkEditText are registered; registration is wrapped because
			// registerNasShareXML indexes the split path directly.
			if(checkEditText(shareFullPath))
			{
				try
				{
					Log.d(TAG,"nasShareName = " + shareFullPath);
					addNasShareName(shareFullPath);
					String ok_btn = mActivity.getString(R.string.ok);
					String title = mActivity.getString(R.string.complete);
					String message = mActivity.getString(R.string.complete_shared_nas_message);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
					alertDialogBuilder.setPositiveButton(ok_btn, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
						}});
					AlertDialog mMsgDialog = alertDialogBuilder.create();
					mMsgDialog.setTitle (title);
					mMsgDialog.setMessage(message);
					mMsgDialog.show();
				}catch(ArrayIndexOutOfBoundsException e) {
					Log.e(TAG,"ArrayIndexOutOfBoundsException | enter msg=" + shareFullPath);
				}
			}
			else
			{
				showNasShareDialog(true);
			}
		}});
		alertDialogBuilder.setNegativeButton(cancel_btn, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
		}});
		alertDialogBuilder.setCancelable(true);
		mErrormsgView = new TextView(mActivity);
		mErrormsgView.setText(errormsg);
		mErrormsgView.setTextColor(0xFFFF0000);
		if(again)
		{
			mErrormsgView.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE, unlike GONE, still takes up its space, so the dialog has the same layout
			// on its first show and on a retry.
			mErrormsgView.setVisibility(View.INVISIBLE);
		}
		String reText = "";
		// The old text must be read before mEditNasShare is replaced just below; on the first call
		// the field may not exist yet, which is why it is read only when again is true.
		if(again)
		{
			reText = mEditNasShare.getText().toString();
		}
		
		mEditNasShare = new EditText(mActivity);
		mEditNasShare.setInputType( InputType.TYPE_CLASS_TEXT );
		mEditNasShare.setText(reText);
		LinearLayout mEditSearchView = new LinearLayout(mActivity);
		mEditSearchView.setOrientation(LinearLayout.VERTICAL);
		mEditSearchView.addView(mErrormsgView);
		mEditSearchView.addView(mEditNasShare);
		mNasShareDialog = alertDialogBuilder.create();
		mNasShareDialog.setTitle (title);
		mNasShareDialog.setMessage(message);
		mNasShareDialog.setView(mEditSearchView);
		mNasShareDialog.show(); 
	}
	
	private boolean checkEditText(String url)
	{
		boolean res = false;
		String ck[] = url.split("/");
		Log.d(TAG,"[checkEditText] ck.length=" + ck.length);
		if( ck.length >= 5)
		{
			Log.d(TAG,"ck[0]=" + ck[0]
					+ "|ck[3]=" + ck[3]
					+ "|ck[4]=" + ck[4]);
					
			if( ck[0].equals("http:") &&
				( ck[3].equals("axs") || ck[4].equals("axs") ) )
			{
				res = true;
			}
		}
	
		return res;
	}
	
	
	/**
	 * Called from the adapter's delete button; the message shows the name of the entry at the row,
	 * and the row is stored so that OK deletes the same entry.
	 */
	public void showDeleteDialog(int position)
	{
		mEditNasIndex = position;
		mDeleteDialog.setMessage(String.format(mActivity.getString(R.string.nas_delete_message),mNasList.get(position).getName()));
		mDeleteDialog.show();
	}
	
	/**
	 * Same pattern for shared entries; the message is fixed and does not name the entry.
	 */
	public void showNASShareDeleteDialog(int position)
	{
		mEditNasIndex = position;
		mShareDeleteDialog.setMessage(mActivity.getString(R.string.nas_share_delete_msg));
		mShareDeleteDialog.show();
	}
	
	/**
	 * These three listeners are passed to BizMenuAccessController for the long-press dialog;
	 * nothing shown in this class assigns them.
	 */
	DialogInterface.OnClickListener mEditNASClickListener;
	
	DialogInterface.OnClickListener mDeleteNASClickListener;
	
	DialogInterface.OnClickListener mCancelNASClickListener;
	
	/////////////////////////////
	//NASの登録処理
	public void registerNasXML(Nas nas,String nasName,int icon,boolean pwFlg,String user,String pass)
	{
		int index = 0;
	
		while(true)
		{
			
			File listfile = new File(PreferencesAccessor.getPrefDir(mActivity) + "nas_preference"+Integer.toString(index)+".xml");
			if(!listfile.exists())
			{
				//NASファイルなし
				String mPath = listfile.getPath();
				NasPreferenceAccessor.NasPreference pref = new NasPreferenceAccessor.NasPreference();
				pref.mFile = listfile;

				pref.mName = nasName;
				pref.mNasname = nasName;
				pref.mLoginFlg = pwFlg;
				pref.mPassFlg = pwFlg;
				if(icon != -1)
				{
					pref.mIcon = icon;
				}
				pref.mUser = user;
				pref.mPass = pass;
				NasPreferenceAccessor.outputPrefFile(mActivity,mPath,pref);

				nas.setXMLPath(mPath);
				nas.setUser(user);
				nas.setPassword(pass);
				nas.setAutoLogin(true);
				
				mNasList.add(nas);
				mNasListViewAdapter.notifyDataSetChanged();
				NasProtocol.setNas(nas);
				nas.setPath(listfile);

				break;
			}
			index++;
		}
	}
		
	/**
	 * Exposed to both adapters through their listener interfaces, so rows can be drawn for the
	 * current mode.
	 */
	@Override
	public NasViewState getViewState()
	{
		return mViewState;
	}

	@Override
	public void onClickDelete(int position)
	{	
		showDeleteDialog(position);
	}
	
	@Override
	public void onClickNasShareDelete(int position) {
		showNASShareDeleteDialog(position);
	}
	
	/**
	 * Long press on a shared NAS: vibrates, records the row and shows the prebuilt delete dialog,
	 * whose OK deletes that row.
	 */
	private class NasShareItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int item, long arg3)
		{
			Vibrator mVibrator = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
			mVibrator.vibrate(mActivity.getResources().getInteger(R.integer.vibrate_length));
			mEditNasIndex = item;
			String msg = mActivity.getString(R.string.nas_share_delete_msg);
			mDialogEditMenuForNasShare.setMessage(msg);
			mDialogEditMenuForNasShare.show();
			return true;
		}
	};
	
	/**
	 * First-run setup wizard. The flow is: welcome dialog, then name dialog, then a background
	 * connection check; next comes either direct registration or the credentials dialog followed
	 * by a login, and at the end a folder notice. Back buttons return one step. All steps share
	 * mContext, and they read mNoDialogShowCheck from the welcome dialog, so showTopDialog must
	 * have run before registration completes.
	 */
	public class NasOpenDialog extends Activity
	{
    	private EditText mEditNasName;
    	private EditText mEditUserName;
    	private EditText mEditPassword;
    	private CheckBox mNoDialogShowCheck;
    	private CheckBox mMemoryPassword;
    	private Context mContext;
    	
		/**
		 * Builds the welcome dialog with one of four layouts, chosen by orientation and by
		 * WebAccess.WINDOW_LARGE, and stores it in mOpenDialog so onConfigurationChanged can
		 * rebuild it. It cannot be cancelled, so it closes only through its own controls.
		 */
		public void showTopDialog(Context context)
		{
	    	mContext = context;
	    	
			// コンテキストからDialogを生成
			mOpenDialog = new Dialog(context,R.style.Theme_OpenDialog);
			
			// レイアウトファイルをxmlからインフレート
			//スマホとタブレットでレイアウトが異なる
			if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				if(WebAccess.WINDOW_LARGE)
				{
					mOpenDialog.setContentView(R.layout.open_dialog_for_large);
				}
				else
				{
					mOpenDialog.setContentView(R.layout.open_dialog);
				}
			}
			else
			{
				if(WebAccess.WINDOW_LARGE)
				{
					mOpenDialog.setContentView(R.layout.open_dialog_landscape_for_large);
				}
				else
				{
					mOpenDialog.setContentView(R.layout.open_dialog_landscape);
				}
			}
			
			((TextView)mOpenDialog.findViewById(R.id.header)).setText(R.string.welcome);
			
			TextView  textView1 = (TextView) mOpenDialog.findViewById(R.id.text1);
			textView1.setText(R.string.open_dialog_new);
			textView1.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v)
				{
					mOpenDialog.dismiss();
	    	    	showNasNameDialog(mContext);
				}
			});
			
			TextView textView2 = (TextView) mOpenDialog.findViewById(R.id.text2);
			textView2.setText(R.string.open_dialog_manual);
			textView2.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// 取扱説明書のURLを開く
					String strUrl = mActivity.getString(R.string.help_url);
					Uri uri = Uri.parse(strUrl);
					Intent i = new Intent(Intent.ACTION_VIEW,uri);
					mActivity.startActivity(i);
				}
			});
			
			mNoDialogShowCheck = (CheckBox) mOpenDialog.findViewById(R.id.checkbox_no_dialog);
			mNoDialogShowCheck.setText(R.string.open_dialog_nonshow);
			Button btnFinish = (Button) mOpenDialog.findViewById(R.id.btnFinish);
			btnFinish.setText(R.string.close_dialog);
			btnFinish.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(final View v)
				{
					// When the user ticks "don't show again", the preference is written before
					// closing; setOpenDialogShow also calls finish() on this object.
					if(mNoDialogShowCheck.isChecked())
					{
						setOpenDialogShow();
					}
					mOpenDialog.dismiss();
				}
			});
			
			mOpenDialog.setCancelable(false);
			mOpenDialog.show();
		}
		
		/**
		 * Asks for the NAS name. Next starts a background task whose result goes to
		 * NasNameConnectionCheck; the dialog object is kept so that error dialogs can show it
		 * again with the typed text still in place.
		 */
		public void showNasNameDialog(final Context context)
		{
			mContext = context;
			final Dialog openNasNameDialog = new Dialog(context,R.style.Theme_OpenDialog);
			if(WebAccess.WINDOW_LARGE)
			{
				openNasNameDialog.setContentView(R.layout.open_dialog_nas_name_for_large);
			}
			else
			{
				openNasNameDialog.setContentView(R.layout.open_dialog_nas_name);
			}
			
			((TextView)openNasNameDialog.findViewById(R.id.header)).setText(R.string.nas_regist_title);
			((TextView)openNasNameDialog.findViewById(R.id.text1)).setText(R.string.open_dialog_nas_name);
			((TextView)openNasNameDialog.findViewById(R.id.text2)).setText(R.string.nas_name);
			mEditNasName = (EditText)openNasNameDialog.findViewById(R.id.NasNameEditText);
			
			Button btnBack = (Button)openNasNameDialog.findViewById(R.id.btnBack);
			btnBack.setText(R.string.back);
			btnBack.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v)
				{
					openNasNameDialog.dismiss();
					showTopDialog(mContext);
				}
			});
			
			Button btnNext = (Button)openNasNameDialog.findViewById(R.id.btnNext);
			btnNext.setText(R.string.next);
			btnNext.setOnClickListener(new View.OnClickListener()
	    	{
				public void onClick(View v)
				{
					new NasProtocolTask((Activity)mContext,true)
					{
						private int mResCode;
						private NasProtocol.Response mRes;

			        	@Override
						protected void onPreExecute()
			        	{
			        		openNasNameDialog.dismiss();
			        		// mMessage is set before super.onPreExecute() so it is already in
			        		// place when the base class runs. The name is read and stripped of
			        		// spaces here, on the UI thread, before any background work starts.
			        		mMessage = mActivity.getString(R.string.open_dialog_now_processing);
			        		super.onPreExecute();	
			    			mNasName = mEditNasName.getText().toString();
			    			mNasName = removeNasNameSpace(mNasName);
			    			Log.d(TAG,"NAS name = [" + mNasName + "]");
			    			mNas = new Nas(mNasName,WebAccess.BUFFALO_NAS_URL);
			    			NasProtocol.setNas(mNas);
			        	}
			        	
			        	@Override
			            protected Integer doInBackground(Void... params)
			        	{
			        		try
			        		{
			        			// Fixed five-second pause before the lookup; an interrupt only
			        			// cuts the wait short and the lookup still runs.
			        			Thread.sleep(5000);
			        		}
			        		catch(InterruptedException e)
			                {
			        			Log.e(TAG,"[showNasNameDialog] InterruptedException");
			                }   
			        		// 名前解決とフォルダ一覧の取得はここで行い、結果の表示はonPostExecuteで行う
			        		mResCode = mNas.getRedirectURL();
			        		// The folder listing of "/" runs only after a 200 redirect result.
			        		// Otherwise mRes stays null, which is fine because
			        		// NasNameConnectionCheck reads it only when the code is 200.
			        		if(mResCode == 200)
			        		{
			        			NasProtocolLs ls;
			        			ls = NasProtocolLs.getInstance();
			        			String path = "/";
			        			ls.setPath(path);
			        			mRes = ls.Execute();
			        		}
			        		// Results travel through the fields mResCode and mRes, not through the
			        		// return value, so onPostExecute receives null.
			        		return null;
			            }
			        	
			        	@Override
			            protected void onPostExecute(Integer result)
			        	{
			        		super.onPostExecute(result);
			    			NasNameConnectionCheck(mNas, mNasName, openNasNameDialog, mResCode, mRes);
			        	}
					}.execute(new Void[]{null});
				}
			});
			
			openNasNameDialog.setCancelable(false);
			openNasNameDialog.show();
		}

    	/**
    	 * Asks for user name and password for a NAS whose anonymous listing came back empty. The
    	 * stored nasName and nas let onConfigurationChanged rebuild this dialog for the same
    	 * entry.
    	 */
    	public void showUserDialog(Context context,String nasName,final Nas nas)
    	{
    		mContext = context;
    		final String mNasName = nasName;
    		mOpenUserDialog = new Dialog(context,R.style.Theme_OpenDialog);
    		//スマホとタブレットでレイアウトが異なる
    		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    		{
    			if(WebAccess.WINDOW_LARGE)
        		{
        			mOpenUserDialog.setContentView(R.layout.open_dialog_user_for_large);
        		}
        		else
        		{
        			mOpenUserDialog.setContentView(R.layout.open_dialog_user);
        		}
    		}
    		else
    		{
    			if(WebAccess.WINDOW_LARGE)
        		{
    				mOpenUserDialog.setContentView(R.layout.open_dialog_user_landscape_for_large);
        		}
        		else
        		{
        			mOpenUserDialog.setContentView(R.layout.open_dialog_user_landscape);
        		}
    		}
    		
    		((TextView)mOpenUserDialog.findViewById(R.id.header)).setText(R.string.nas_regist_title);
    		((TextView)mOpenUserDialog.findViewById(R.id.text1)).setText(R.string.nas_user_name_password_input);
    		((TextView)mOpenUserDialog.findViewById(R.id.userName)).setText(R.string.nas_user_name);
    		((TextView)mOpenUserDialog.findViewById(R.id.password)).setText(R.string.nas_password);
    		mEditUserName = (EditText)mOpenUserDialog.findViewById(R.id.userNameEditText);
    		mEditPassword = (EditText)mOpenUserDialog.findViewById(R.id.passwordEditText); 
    		mMemoryPassword = (CheckBox)mOpenUserDialog.findViewById(R.id.checkbox_password);
    		mMemoryPassword.setText(R.string.open_dialog_password_memory);
    		
    		Button btnBack = (Button)mOpenUserDialog.findViewById(R.id.btnBack);
			btnBack.setText(R.string.back);
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){	
					mOpenUserDialog.dismiss();
					showNasNameDialog(mContext);
				}		
			});
        	
			Button btnNext = (Button)mOpenUserDialog.findViewById(R.id.btnNext);
			btnNext.setText(R.string.next);
			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					
					// The text is read on the UI thread, before the task starts, so the background
					// login never touches views.
					final String user = mEditUserName.getText().toString();
					final String pass = mEditPassword.getText().toString();

					// ログインはUIスレッド外で行い、結果の表示はonPostExecuteで行う
					new NasProtocolTask((Activity)mContext,true)
					{
						private LoginManager mLoginManager = new LoginManager(mActivity);
						private Boolean mResult;

						@Override
						protected Integer doInBackground(Void... params)
						{
							mResult = mLoginManager.login(user, pass);
							return null;
						}

						@Override
						protected void onPostExecute(Integer res)
						{
							super.onPostExecute(res);
							// mResult is a Boolean set in doInBackground; onPostExecute runs after
							// it, so it holds the login result when unboxed here.
							if(mResult)
							{
								boolean pwFlg;
								// The remember-password box decides pwFlg, which registerNasXML
								// stores as both the login and the password flag.
								if(mMemoryPassword.isChecked())
								{
									pwFlg = true;
								}
								else
								{
									pwFlg = false;
								}
								mOpenUserDialog.dismiss();
								registerNasXML(nas,mNasName,-1,pwFlg,user,pass);
								// The "don't show again" choice comes from the welcome dialog's
								// checkbox.
								if(mNoDialogShowCheck.isChecked())
								{
									setOpenDialogShow();
								}
								mRegistMsgText.setVisibility(View.INVISIBLE);
						
								//Activityに通知
								mSelectListener.onNasSelect(nas);
						
								//フォルダ表示の通知ダイアログを表示する
								showFolderDisplayDialog(mContext);
						
							}
							else
							{

								AlertDialog.Builder failDialogBuilder = new AlertDialog.Builder(mContext);
								String msg = mContext.getString(R.string.login_msg_fail);
								String ok = mContext.getString(R.string.ok);
								failDialogBuilder.setMessage(msg);
								failDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
		
								failDialogBuilder.setCancelable(false);
								AlertDialog failDialog = failDialogBuilder.create();
								failDialog.show();
							}
						}
					}.execute(new Void[]{null});
		        	
		        }
		    });

    		mOpenUserDialog.setCancelable(false);
    		mOpenUserDialog.show();
    	}
    	
    	/**
    	 * Final notice of the wizard; unlike the other steps it may be dismissed with back as well
    	 * as with its button.
    	 */
    	public void showFolderDisplayDialog(final Context context)
    	{
    		mContext = context;
        	final Dialog openFolderDisplayDialog = new Dialog(context,R.style.Theme_OpenDialog);
    		if(WebAccess.WINDOW_LARGE)
    		{
    			openFolderDisplayDialog.setContentView(R.layout.open_dialog_notify_folder_display_for_large);
    		}
    		else
    		{
    			openFolderDisplayDialog.setContentView(R.layout.open_dialog_notify_folder_display);
    		}
    		
    		((TextView)openFolderDisplayDialog.findViewById(R.id.notification)).setText(R.string.open_dialog_notification);
    		
    		Button btnFin = (Button) openFolderDisplayDialog.findViewById(R.id.btnFinish);
    		btnFin.setText(R.string.close_dialog);
    		btnFin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){	
					openFolderDisplayDialog.dismiss();
				}		
			});
    		
    		openFolderDisplayDialog.setCancelable(true);
    		openFolderDisplayDialog.show();
       	}
    	
    	/**
    	 * Removes only the ASCII space character, so "my nas 01" becomes "mynas01"; tabs and other
    	 * whitespace stay.
    	 */
    	public String removeNasNameSpace(String nasName)
    	{
    		// NAS名からスペースをすべて取り除く
			return nasName.replace(" ", "");
    	}

    	/**
    	 * Decides the next wizard step. Lookup and listing both 200 with at least one item:
    	 * register without credentials and select the entry. Both 200 but an empty list: ask for
    	 * credentials. Listing not 200: protocol error. Lookup not 200: unknown-host and socket
    	 * errors show a network message, anything else a protocol error. On every error, OK shows
    	 * the name dialog again.
    	 */
    	public void NasNameConnectionCheck(Nas nas,String nasName,final Dialog openNasNameDialog,int resCode,NasProtocol.Response res)
    	{
    		Log.d(TAG,"[NasNameConnectionCheck1] res = " + resCode);
    		if(resCode == 200)
    		{
    			Log.d(TAG,"[NasNameConnectionCheck2] res = " + res.mCode);
    			if(res.mCode == 200)
    			{
    				int size = 0;
    				size = res.getList().size();
    				if(size > 0)
    				{
    					openNasNameDialog.dismiss();
    					registerNasXML(nas,nasName,-1,false,"","");
    					if(mNoDialogShowCheck.isChecked())
    					{
    						setOpenDialogShow();
    					}
    					mRegistMsgText.setVisibility(View.INVISIBLE);
						
    					//Activityに通知
    					mSelectListener.onNasSelect(nas);

    				}
    				else
    				{
    					openNasNameDialog.dismiss();
    					showUserDialog(mContext,nasName,nas);
    				}
    			}
    			else
    			{
        			AlertDialog.Builder failDialogBuilder = new AlertDialog.Builder(mContext);
        			String msg = mContext.getString(R.string.nas_protcol_error);
            		String ok = mContext.getString(R.string.ok);
            		
            		failDialogBuilder.setMessage(msg);
            		failDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				// Shows again the same name dialog that onPreExecute dismissed, so the
            				// user can correct the name and retry.
            				openNasNameDialog.show();
            			}
            		});
            		
            		failDialogBuilder.setCancelable(false);
            		AlertDialog failDialog = failDialogBuilder.create();
            		failDialog.show();
    			}
    			
    		}
    		else
    		{
    			String msg;
    			switch (resCode)
    			{
    			case NasProtocol.UNKNOWN_HOST_EXCEPTION:
    			case NasProtocol.SOCKET_EXCEPTION:
    				msg = mContext.getString(R.string.network_error);
    				break;
    			default:
        			msg = mContext.getString(R.string.nas_protcol_error);
        			break;
    			}

    			AlertDialog.Builder failDialogBuilder = new AlertDialog.Builder(mContext);
        		String ok = mContext.getString(R.string.ok);
        		
        		failDialogBuilder.setMessage(msg);
        		failDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				openNasNameDialog.show();
        			}
        		});
        		
        		failDialogBuilder.setCancelable(false);
        		AlertDialog failDialog = failDialogBuilder.create();
        		failDialog.show();
    		}
    	}
    	
    	/**
    	 * Turns off the welcome dialog: the stored preference is read, the background, image
    	 * quality and slideshow interval are copied into a new object with mOpenDialogShow set to
    	 * false, and the file is rewritten. Only those three fields are carried over.
    	 */
    	public void setOpenDialogShow()
    	{
    		File f = new File(WebAccessPreferenceAccessor.getPrefFilePathWeb(mContext));
        	WebAccessPreferenceAccessor.WebAccessPreference prefRead   = WebAccessPreferenceAccessor.loadPrefFileWeb(mContext, f);
        	WebAccessPreferenceAccessor.WebAccessPreference prefWrite = new WebAccessPreferenceAccessor.WebAccessPreference();
        	
        	// NoDialogShow項目のみをfalseで更新する
        	prefWrite.mBackground		= prefRead.mBackground;
        	prefWrite.mImageQuality		= prefRead.mImageQuality;
        	prefWrite.mSlideshowInterval= prefRead.mSlideshowInterval;
        	prefWrite.mOpenDialogShow	= false;
        	
        	WebAccessPreferenceAccessor.outputPrefFile(mContext, f.getPath(), prefWrite);
        	finish();
    	}
		
	}
	
	
}
