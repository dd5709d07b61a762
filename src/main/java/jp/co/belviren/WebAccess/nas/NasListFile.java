/*
 * Loads every saved NAS entry and every saved share entry from preference files in the app's
 * preference directory into two lists. It also deletes entries together with their files. init
 * must be called first, because the activity is kept in a static field that all instances share
 * and that every load uses. The directory is created if missing before it is listed.
 */
package jp.co.belviren.WebAccess.nas;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.co.belviren.WebAccess.PreferencesAccessor;
import jp.co.belviren.WebAccess.util.FileUtil;

public class NasListFile{

	/***************************************************************************************************
	 * global variables
	 ***************************************************************************************************/
	private static String TAG = "NasListFile";
	/**
	 * Static, so calling init on any instance changes the activity used by all of them.
	 */
	private static Activity mActivity = null;

	public static final String PAS_PREF_DECLEATION = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>";
	private ArrayList<Nas> mNasList;
	private ArrayList<Nas> mNasShareList;

	public NasListFile() {
		mNasList = new ArrayList<Nas>();
		mNasShareList = new ArrayList<Nas>();
	}

	public void init(Activity act) {
		mActivity = act;
	}

	/**
	 * NAS_Listのprefデータをロードする
	 * 
	 */
	public void loadNasList() {
		/*
		 * NASリスト及び、NASの設定ファイルをロード
		 */
		File listdir = new File(PreferencesAccessor.getPrefDir(mActivity));
		if (!listdir.exists()) {
			listdir.mkdirs();
		}
		loadNasListFile();
	}

	/**
	 * NASのShareリストのprefデータをロードする
	 * 
	 */
	public void loadNasShareList() {

		File listdir = new File(PreferencesAccessor.getPrefDir(mActivity));
		if (!listdir.exists()) {
			listdir.mkdirs();
		}
		loadNasShareListFile();
	}

	public ArrayList<Nas> getNasList() {
		return mNasList;
	}


	public ArrayList<Nas> getNasShareList() {
		return mNasShareList;
	}


	/* NAS_Listファイルのファイルデータを読込む */
	private void loadNasListFile() {
		File file = new File(PreferencesAccessor.getPrefDir(mActivity));
		// Only names of the form nas_preference followed by digits and .xml are picked up.
		File[] nasPreferences = file.listFiles(FileUtil.getFileRegexFilter("nas_preference[0-9]+\\.xml"));

		/* 読み込み順番の保証 */
		ArrayList<File> nasPreferenceList = new ArrayList<File>();
		for (int fileLoop = 0; nasPreferences.length > fileLoop; fileLoop++) {
			nasPreferenceList.add(nasPreferences[fileLoop]);
		}

		// Sorting by plain string order puts nas_preference10.xml before nas_preference2.xml.
		Collections.sort(nasPreferenceList, new Comparator<File>() {
			@Override
			public int compare(File arg0, File arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		});

		// Clearing first makes each load a full reload rather than an append.
		mNasList.clear();
		int fileCount = nasPreferenceList.size();
		for(int i = 0; i < fileCount; i++){
			Nas nas = new Nas();
			// Entries bound this way can later be written back with savePref.
			nas.setPreference(mActivity, nasPreferenceList.get(i));
			nas.loadPref();
			mNasList.add(nas);
		}
		Log.d(TAG,"loadNasList : list size = " + mNasList.size());
	}


	/* NAS_Shareファイルのファイルデータを読込む */
	private void loadNasShareListFile() {

		File file = new File(PreferencesAccessor.getPrefDir(mActivity));
		File[] nasPrefarences = file.listFiles(FileUtil.getFileRegexFilter("nasshare_preference[0-9]+\\.xml"));

		mNasShareList.clear();
		// Share files are used in listFiles order, which is not sorted. They are loaded with
		// loadPref(Context, File), so they have no bound context for savePref.
		for(int i = 0; i < nasPrefarences.length; i++){
			Nas nasShare = new Nas();
			nasShare.loadPref(mActivity,nasPrefarences[i]);
			mNasShareList.add(nasShare);
		}
		Log.d(TAG,"mNasShareList : list size = " + mNasShareList.size());
	}

	public void deleteNas(int index) {
		Log.d(TAG, "[deleteNas] mNasList=" + mNasList + "index=" + index);
		// Removes the entry and deletes its backing file. An index out of range throws before
		// anything is deleted.
		mNasList.remove(index).delete();
	}

	public void deleteNasShare(int index) {
		Log.d(TAG, "[deleteNasShare] mNasShareList=" + mNasShareList + "index=" + index);
		mNasShareList.remove(index).delete();
	}

	public String getPath(int index){
		return mNasList.get(index).getPath();
	}
	
	public String getNasSharePath(int index){
		return mNasShareList.get(index).getPath();
	}

}
