/*
 * DialogPreference that edits a list of Nas entries and persists it as one string through
 * BizPreferenceAccessor. onCreateDialogView builds the list with a BizNasListAdapter, where
 * tapping a row toggles its selection. Add and Edit start BizNasPreferenceActivity for a result,
 * and addAdapterNasList and editAdapterNasList let a caller feed entries back into the open
 * dialog. Delete and all other changes touch only the adapter until the dialog closes with a
 * positive result, which persists them; any other close reloads the adapter from mNasList.
 * checkBizNasList keeps the three buttons' enabled state in step with the list size and the
 * selection.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccessBiz.R;

public class BizNasListPreference extends DialogPreference {

	private static final String TAG = "BizNasListPreference";

	private Activity mActivity;

	private LayoutInflater mLayoutInflater;

	private View mLayout;

	private ListView mListView;

	private Button mAddButton;

	private Button mEditButton;

	private Button mDeleteButton;

	private BizNasListAdapter mBizNasListAdapter;

	/**
	 * Last committed list; the adapter is reloaded from it.
	 */
	private ArrayList<Nas> mNasList = new ArrayList<Nas>();

	/**
	 * Defaults to 0, which keeps the Add button disabled until setMaxListSize is given a positive
	 * value.
	 */
	private int mMaxListSize;

	public BizNasListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mActivity = (Activity) context;
		mLayoutInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getBizNasListCount() {
		// Goes through getList, which also rewrites mNasList, the adapter and the persisted
		// string, so any selection in an open dialog is cleared.
		return getList().size();
	}


	@Override
	protected View onCreateDialogView() {

			mLayout        = mLayoutInflater.inflate(R.layout.biznas_list_regist,null);
			mListView      = (ListView) mLayout.findViewWithTag("biznasList");
			// A new adapter is made each time the dialog view is created and is filled from
			// mNasList.
			mBizNasListAdapter = new BizNasListAdapter(mActivity,null);

			setAdapterNasList(mNasList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				mBizNasListAdapter.changeFlg(arg2);
				mBizNasListAdapter.notifyDataSetChanged();
				// Refreshes the buttons, since the selection count decides whether Edit and Delete
				// are enabled.
				checkBizNasList();
			}

		});
		mListView.setAdapter(mBizNasListAdapter);
		
		mAddButton = (Button) mLayout.findViewWithTag("add");
		mAddButton.setVisibility(View.VISIBLE);
		// All three buttons start disabled; the checkBizNasList call at the end sets their real
		// state.
		mAddButton.setEnabled(false);
		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, BizNasPreferenceActivity.class);
				mActivity.startActivityForResult(i, WebAccess.REQUEST_BIZNAS_REGIST);
			}
			
		});
		
		mEditButton = (Button) mLayout.findViewWithTag("edit");
		mEditButton.setVisibility(View.VISIBLE);
		mEditButton.setEnabled(false);
		mEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Nas nas = null;
				int editNum = -1;
				
				// Takes the first selected row; checkBizNasList enables Edit only when exactly one
				// row is selected.
				for(int checkLoop = 0;mBizNasListAdapter.getCount() > checkLoop;checkLoop++){
					if(mBizNasListAdapter.getFlg(checkLoop)) {
						nas     = mBizNasListAdapter.getNas(checkLoop);
						editNum = checkLoop;
						break;
					}
				}
				
				if(nas != null && editNum > -1) {
					// A Nas without a path is given nasbiz_preference.xml in the app's preference
					// directory before saving, so the activity receives a file name.
					if(nas.getPath() == null) {
						File file = new File(PreferencesAccessor.getPrefDir(mActivity) + "nasbiz_preference.xml");
						nas.setPreference(mActivity, file);
					}

					nas.savePref();
					
					Intent i = new Intent(mActivity, BizNasPreferenceActivity.class);
					i.putExtra("FILE_NAME", nas.getPath());
					// EDIT_NUMBER carries the row position, which matches the position argument of
					// editAdapterNasList.
					i.putExtra("EDIT_NUMBER", editNum);
					mActivity.startActivityForResult(i, WebAccess.REQUEST_BIZNAS_REGIST);
				}
			}

		});
		
		mDeleteButton = (Button) mLayout.findViewWithTag("delete");
		mDeleteButton.setVisibility(View.VISIBLE);
		mDeleteButton.setEnabled(false);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Selected entries are collected first and removed afterward, so the scan by index
				// is not disturbed by removals.
				ArrayList<Nas> deleteList = new ArrayList<Nas>();
				
				for(int checkLoop = 0;mBizNasListAdapter.getCount() > checkLoop;checkLoop++){
					if(mBizNasListAdapter.getFlg(checkLoop)) {
						deleteList.add(mBizNasListAdapter.getNas(checkLoop));
					}
				}
				
				for(int deleteLoop = 0; deleteList.size() > deleteLoop;deleteLoop++) {
					mBizNasListAdapter.removeNas(deleteList.get(deleteLoop));
				}
				
				checkBizNasList();
			}

		});

		checkBizNasList();

		return mLayout;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if(positiveResult) {
			// The adapter's list is serialized, persisted and passed to change listeners, and
			// mNasList then takes the adapter's contents.
			persistString(BizPreferenceAccessor.convertNasArrayListToString(mBizNasListAdapter.getNasList()));
			callChangeListener(BizPreferenceAccessor.convertNasArrayListToString(mBizNasListAdapter.getNasList()));
			mNasList = mBizNasListAdapter.getNasList();
		} else {
			// A non-positive close reloads the adapter from mNasList, discarding adds, edits,
			// deletes and selections made in the dialog.
			setAdapterNasList(mNasList);
		}
		super.onDialogClosed(positiveResult);
	}

	public void init() {
		ArrayList<Nas> nasList = new ArrayList<Nas>();
		// Persists an empty list and empties both mNasList and the adapter.
		persistString(BizPreferenceAccessor.convertNasArrayListToString(nasList));
		mNasList.clear();
		setAdapterNasList(mNasList);
	}
	
	public void setMaxListSize(int maxListSize) {
		mMaxListSize = maxListSize;
	}

	public ArrayList<Nas> getList() {
		
		String persistedString;
		ArrayList<Nas> nasList = new ArrayList<Nas>();
		
		// The default is a serialized empty list, so a missing value yields an empty list.
		persistedString = getPersistedString(BizPreferenceAccessor.convertNasArrayListToString(nasList));
		nasList  = BizPreferenceAccessor.convertStringToNasArrayList(persistedString);
		
		setList(nasList);
		
		return nasList;
	}

	public void setList(ArrayList<Nas> nasList) {
		mNasList.clear();
		// Copies the elements into the existing mNasList object, then reloads the adapter and
		// persists the list.
		for (int loop1 = 0; nasList.size() > loop1; loop1++) {
			mNasList.add(nasList.get(loop1));
		}
		setAdapterNasList(mNasList);
		persistString(BizPreferenceAccessor.convertNasArrayListToString(mNasList));
	}

	
	
	public void addAdapterNasList(Nas nas) {
		if (mBizNasListAdapter != null) {
			mBizNasListAdapter.addNas(nas);
			checkBizNasList();
		} else {
			Log.i("BizNasListPreference", "Adapter not found");
		}
	}

	public void editAdapterNasList(Nas nas,int position) {
		if (mBizNasListAdapter != null) {
			mBizNasListAdapter.changeNas(nas, position);
			checkBizNasList();
		} else {
			Log.i("BizNasListPreference", "Adapter not found");
		}
	}

	public void setAdapterNasList(ArrayList<Nas> nas) {
		if (mBizNasListAdapter != null) {
			// The adapter is always reloaded from mNasList, which clears every selection.
			mBizNasListAdapter.setNasList(mNasList);
			checkBizNasList();
		} else {
			Log.i("BizNasListPreference", "Adapter not found");
		}
	}

	public void checkBizNasList() {

		if (mBizNasListAdapter != null) {
			boolean addButtonFlg = false;
			boolean deleteButtonFlg = false;
			boolean editButtonFlg = false;
			int flgCount = 0;

			// Example: a maximum of 5 with 3 rows and 2 selected enables Add and Delete and
			// disables Edit, because Edit needs exactly one selected row.
			if (mMaxListSize > mBizNasListAdapter.getCount()) {
				addButtonFlg = true;
			}

			for (int viewLoop = 0; mBizNasListAdapter.getCount() > viewLoop; viewLoop++) {
				if (mBizNasListAdapter.getFlg(viewLoop)) {
					deleteButtonFlg = true;
					flgCount++;
				}
			}

			if (flgCount == 1) {
				editButtonFlg = true;
			}

			if (mAddButton != null) {
				mAddButton.setEnabled(addButtonFlg);
			}

			if (mDeleteButton != null) {
				mDeleteButton.setEnabled(deleteButtonFlg);
			}

			if (mEditButton != null) {
				mEditButton.setEnabled(editButtonFlg);
			}

			// Redraws the list so that a toggled or changed row shows at once.
			mBizNasListAdapter.notifyDataSetChanged();
			
			Log.i("test","maxListSize : "+mMaxListSize+" Count : "+Integer.toString(mBizNasListAdapter.getCount())+" Flg : "+Boolean.toString(addButtonFlg));
		}
	}
}
