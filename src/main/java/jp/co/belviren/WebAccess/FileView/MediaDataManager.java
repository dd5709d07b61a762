/*
 * Keeps one NAS folder listing and serves it to list and grid views by position. A listing request
 * goes out through setPath, and the caller hands the result to setFileList (setNasSharePath does
 * both steps itself). mediaInit then builds index lists for photo, audio and video entries, plus
 * mMedias, a pool of MEDIA_SIZE reusable MediaData slots with one extra slot for entry 0. The list
 * state decides how a view position maps to a whole-listing index, and check marks are kept as
 * whole-listing indices. Thumbnail and image loads are queued only for positions inside the cache
 * range and while mIdling is true. init must run before setNas, which uses the managers and the
 * listing cache it creates.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.belviren.WebAccess.DownLoader.DownLoadCallback;
import jp.co.belviren.WebAccess.DownLoader.DownLoadManager;
import jp.co.belviren.WebAccess.DownLoader.ThumbnailManager;
import jp.co.belviren.WebAccess.WebAccess;
import jp.co.belviren.WebAccess.biz.BizMenuAccessController;
import jp.co.belviren.WebAccess.nas.Nas;
import jp.co.belviren.WebAccess.protocol.FileInfo;
import jp.co.belviren.WebAccess.protocol.NasProtocol.Response;
import jp.co.belviren.WebAccess.protocol.NasProtocolLs;

public class MediaDataManager {
	static final String TAG = "MediaDataManager";
	//Error
	static final int ERROR = -1;
	//TopDirectory
	static final int TOP_DIRECTORY = 1;
	//NotTopDirectory
	static final int NOT_TOP_DIRECTORY = 0;
	//MediaListSize
	public int MEDIA_SIZE = 0;

	/**
	 * Folder that setNas lists first after switching NAS.
	 */
	private static final String ROOT_PATH = "/";
	//State
	private ListState mListState;
	//Context
	private Context mContext;
	//Nas
	private Nas mNas;
	//CurrentPath
	private File mCurrentPath;					// current path
	//CheckList
	private ArrayList<Integer> mCheckList;		// Check list
	//Medias
	private ArrayList<MediaData> mMedias;
	//AllFileList
	private ArrayList<FileInfo> mResLs;
	//PhotoList
	private ArrayList<Integer> mPhotoList;
	//AudoList
	private ArrayList<Integer> mAudioList;
	//VideoList
	private ArrayList<Integer> mVideoList;
	//Indepth
	private HashMap<String, ArrayList<FileInfo>> mResLsLogs;
	//ThumbnailManager
	private ThumbnailManager mThumbnailManager;
	//DownLoadManager
	private DownLoadManager mDownloadManager;
	//CacheRange
	private int mCacheStart = 0;
	/**
	 * MEDIA_SIZE is still 0 when this runs, so the range starts empty and isVisibleItem rejects
	 * every position until setVisiblePosision is called.
	 */
	private int mCacheEnd = MEDIA_SIZE;
	/**
	 * When false, getThumbnailData and getTileData return data without queuing any download;
	 * setEnable sets it.
	 */
	private boolean mIdling = true;

	public MediaDataManager(Context context) {
		super();
		mContext = context;
		// Managers and the listing cache are only created by init.
		mListState = ListState.LIST_STATE_ALL;
	}

	/**
	 * initialize.
	 */
	public void init()
	{
		//DownLoadManager
		mDownloadManager = new DownLoadManager(mContext);
		// Gives the download manager a back-reference to this object.
		mDownloadManager.setMediaDataManager(this);
		//ThumbnailManager
		mThumbnailManager = new ThumbnailManager(mContext);
		//Indepth
		mResLsLogs = new HashMap<String, ArrayList<FileInfo>>();
		//MediaDataList's size
		if(WebAccess.WINDOW_LARGE){
			// MEDIA_SIZE is both the slot count of mMedias and the divisor that maps an index to a
			// slot.
			MEDIA_SIZE = 90;
		}else{
			MEDIA_SIZE = 50;
		}
	}

	public Response setNas(Nas nas) {
		mNas = nas;
		mDownloadManager.setVersion(mNas.getVersion());
		// Cached listings belong to the previous NAS.
		mResLsLogs.clear();
		// Only sends the root request; nothing is stored until the caller passes the result to
		// setFileList.
		return setPath(ROOT_PATH);
	}

	/**
	 * Issues an ls request through the shared NasProtocolLs instance and leaves this object's
	 * state unchanged.
	 */
	public Response setPath(String path) {
		Log.d(TAG,"setPath: path = " + path);
		NasProtocolLs nasProtocolLs = NasProtocolLs.getInstance();
		nasProtocolLs.setPath(path);
		return nasProtocolLs.Execute();
	}
	
	public void setFileList(String path, ArrayList<FileInfo> filelist){
		mCurrentPath = new File(path);
		// The listing is filtered by BizMenuAccessController and then cached under its path, so
		// upDirectory can reuse it without a new request.
		mResLs = BizMenuAccessController.getInstance().checkOutPermissionFileList(filelist);
		mResLsLogs.put(path, mResLs);
		mediaInit(mResLs);
	}

	/**
	 * Unlike setPath, this applies the listing itself, but only on code 200, and without the
	 * permission filter.
	 */
	public Response setNasSharePath(String path, Nas nas) {
		Log.d(TAG,"setPath: path = " + path);
		NasProtocolLs nasProtocolLs = NasProtocolLs.getInstance(nas);
		nasProtocolLs.setPath(path);
		Response result = nasProtocolLs.Execute();
		if (result.mCode == 200) {
			mCurrentPath = new File(path);
			mResLs = result.getList();
			mResLsLogs.put(path, mResLs);
			mediaInit(mResLs);
		}
		return result;
	}

	/**
	 * Example with MEDIA_SIZE 50 and a listing [photo, folder, mp3]: mPhotoList=[0],
	 * mAudioList=[2], imagenumber 0 and audionumber 0, slots 0-2 get real data, slots 3-49 get
	 * placeholders, and slot 50 gets entry 0. mMedias therefore holds MEDIA_SIZE+1 items. Check
	 * marks are reset on every listing change.
	 */
	private void mediaInit(ArrayList<FileInfo> resLs) {
		mResLs = resLs;
		MediaData dummy = null;
		mPhotoList = new ArrayList<Integer>();
		mCheckList = new ArrayList<Integer>();
		mAudioList = new ArrayList<Integer>();
		mVideoList = new ArrayList<Integer>();
		Iterator<FileInfo> it = mResLs.iterator();
		mMedias = new ArrayList<MediaData>();
		int idx = 0;
		int imageidx = 0;
		int audioidx = 0;
		int videoidx = 0;
		while (it.hasNext()) {
			MediaData mediaData = new MediaData(mContext, idx, it.next());
			if (mediaData.mediaType == MediaData.MediaType.IMAGE) {
				mPhotoList.add(idx);
				mediaData.imagenumber=imageidx;
				imageidx++;
			}else if(mediaData.mediaType == MediaData.MediaType.AUDIO_PLAY
					||mediaData.mediaType == MediaData.MediaType.AUDIO){
				mAudioList.add(idx);
				mediaData.audionumber=audioidx;
				audioidx++;
			}else if(mediaData.mediaType == MediaData.MediaType.MOVIE_PLAY
					||mediaData.mediaType == MediaData.MediaType.MOVIE){
				mVideoList.add(idx);
				mediaData.videonumber=videoidx;
				videoidx++;
			}
			// Entries past the pool size get no slot here; getMediaData builds them on demand.
			if(idx < MEDIA_SIZE)
			{
				mMedias.add(mediaData);
			}
			// getMediaData reads index 0 from the extra last slot, because slot 0 is shared with
			// indices MEDIA_SIZE, 2*MEDIA_SIZE and so on.
			if (idx == 0) {
				dummy = mediaData;
			}
			idx++;
		}
		for(;idx< MEDIA_SIZE;idx++)
		{
			MediaData mediaData = new MediaData(idx);
			mMedias.add(mediaData);
		}
		// With an empty listing, dummy is still null, so the extra slot holds null.
		mMedias.add(dummy);
		ImageData.init();
	}

	/**
	 * Returns 0 before any listing has been applied.
	 */
	public int getCount() {
		int count = 0;
		if (mResLs != null) {
			switch (mListState) {
			case LIST_STATE_ALL:		//ALL
				count = mResLs.size();
				break;
			case LIST_STATE_MUSIC:		//MUSIC
				count = mAudioList.size();				
				break;
			case LIST_STATE_MOVIE:		//MOVIE
				count = mVideoList.size();				
				break;
			case LIST_STATE_IMAGE:		//IMAGE
				count = mPhotoList.size();				
				break;
			}
		}
		return count;
	}

	public boolean getCheck(int idx) {
		// The view position is turned into a whole-listing index, so a mark stays on the same file
		// when the list state changes.
		int index = getCurrentMediaIndex(idx);				
		return mCheckList.contains(index);
	}

	public int getCheckCount() {
		return mCheckList.size();
	}

	public boolean flipCheck(int idx) {
		boolean flg;
		int index = getCurrentMediaIndex(idx);				
		if (mCheckList.contains(index)) {
			// The cast selects remove(Object), which removes the value rather than the element at
			// that position.
			mCheckList.remove((Object) index);
			flg = false;
		} else {
			mCheckList.add(index);
			flg = true;
		}
		return flg;
	}

	/**
	 * Same mapping as convertIndexAllFile, except that image positions wrap around through
	 * getPhotoIndexOfAllList.
	 */
	protected int getCurrentMediaIndex(int index){
		int ret=0;
		switch (mListState) {
		case LIST_STATE_ALL:
			ret=index;
			break;
		case LIST_STATE_MUSIC:
			ret=getAudioIndexOfAllList(index);
			break;
		case LIST_STATE_MOVIE:
			ret=getVideoIndexOfAllList(index);
			break;
		case LIST_STATE_IMAGE:
			ret=getPhotoIndexOfAllList(index);
			break;
		}
		return ret;
	}
	public void clearCheck() {
		mCheckList.clear();
	}

	public ArrayList<FileInfo> getCheckList() {
		// Anonymous subclass filled in its initializer.
		return new ArrayList<FileInfo>() {
			private static final long serialVersionUID = 1L;
			{
				// Sorts mCheckList in place, so the files come back in listing order.
				Collections.sort(mCheckList);
				Iterator<Integer> i = mCheckList.iterator();
				while (i.hasNext()) {
					this.add(mResLs.get(i.next()));
				}
			}
		};
	}

	public FileInfo getFileInfo(int idx) {
		return mResLs.get(idx);
	}

	/**
	 * Returns the name of every entry in the current listing. As a side effect, mCheckList is
	 * sorted in place from highest to lowest index.
	 */
	public ArrayList<String> getNameList() {
		return new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				Collections.sort(mCheckList,new Comparator<Integer>(){
					@Override
					public int compare(Integer object1, Integer object2) {
						return object2.compareTo(object1);
					}

				});
				Iterator<FileInfo> i = mResLs.iterator();
				while (i.hasNext()) {
					String name = i.next().getName();
					this.add(name);
					Log.d(TAG,name);
				}
			}
		};
	}

	public int getPhotoCount() {
		if (mPhotoList == null)
			return 0;
		return mPhotoList.size();
	}
	public int getPhotoIndexOfAllList(int idx) {
		// Wraps at both ends. With photos at [0,3,7], idx 3 gives 0 and idx -1 gives 7. An empty
		// photo list throws.
		return idx >= mPhotoList.size() ? mPhotoList.get(0) : (idx < 0 ? mPhotoList.get(mPhotoList.size()-1): mPhotoList.get(idx));
	}

	public int getVideoIndexOfAllList(int idx) {
		// No wrapping; a position out of range throws IndexOutOfBoundsException.
		return mVideoList.get(idx);
	}

	public int getAudioIndexOfAllList(int idx) {
		return mAudioList.get(idx);
	}

	public int getIndexOfPhotoList(int no) {
		// Inverse mapping; returns -1 when the entry is not of that type.
		return mPhotoList.indexOf(no);
	}
	public int getIndexOfVideoList(int no) {
		return mVideoList.indexOf(no);
	}
	public int getIndexOfAudioList(int no) {
		return mAudioList.indexOf(no);
	}

	public ArrayList<String> getAudioList()
	{
		Log.d(TAG, "getAudioList");   
		ArrayList<String> audioList = new ArrayList<String>();
		// Paths are collected in listing order.
		for (Iterator<Integer> it = mAudioList.iterator(); it.hasNext();)
		{
			FileInfo file = mResLs.get(it.next());
			String path = file.getPath();
			audioList.add(path);
		}
		
		return audioList;
	}
	
	public int getAudioCount()
	{
		int audioCount;
		
		// Is null before the first listing is applied.
		if(mAudioList == null )
		{
			Log.e(TAG, "AudioList == null");
			audioCount = 0;
		}
		else
		{
			Log.e(TAG, "AudioList.size() = " + mAudioList.size());
			audioCount = mAudioList.size();
		}
		
		return audioCount;
	}
	
	public Boolean isDirectory(int idx) {
		// Takes a whole-listing index; it is not converted by list state.
		MediaData mMediaData = getMediaData(idx);
		return mMediaData.file.isDirectory();
	}

//ディレクトの移動
	public Response downDirectory(int idx) {
		// Converts the view position, then only sends the request; setFileListDownDirectory
		// applies the result.
		MediaData mediaData = getMediaData(convertIndexAllFile(idx));
		return setPath(mediaData.file.getPath());
	}
	
	public void setFileListDownDirectory(int idx, ArrayList<FileInfo> filelist) {
		MediaData mediaData = getMediaData(convertIndexAllFile(idx));
		setFileList(mediaData.file.getPath(), filelist);
	}

	/**
	 * Reuses a cached listing when one exists. Otherwise it fetches the parent again; if that
	 * fails, the current folder and its listing stay.
	 */
	public void upDirectory() {
		Log.d(TAG, "upDirecroty : " + mCurrentPath.getParent());
		File current = mCurrentPath;
        // At the root, getParent() is null and new File(null) throws NullPointerException, so this
        // may run only when isTopDirectory returns NOT_TOP_DIRECTORY.
        mCurrentPath = new File(mCurrentPath.getParent());
		ArrayList<FileInfo> list = mResLsLogs.get(mCurrentPath.getPath());
		if (list != null) {
			// The cached list is used as it was stored, without filtering it again.
			mediaInit(list);
		} else {
			Response res = setPath(mCurrentPath.getPath());
			if (res.mCode == 200) {
				setFileList(mCurrentPath.getPath(),res.getList());
			} else {
				// Restores the folder that is still displayed.
				mCurrentPath = current;
			}
		}
	}

	/**
	 * Fetches the current folder again; applying it clears the check marks.
	 */
	public Response reload() {
		Response res = setPath(mCurrentPath.getPath());
		if (res.mCode == 200) {
			setFileList(mCurrentPath.getPath(),res.getList());
		}
		return res;
	}

	/**
	 * Refreshes only a path already in the cache and does not touch the displayed listing; returns
	 * null for an uncached path.
	 */
	public Response reload(String path) {
		Response res = null;
		if (mResLsLogs.containsKey(path)) {
			NasProtocolLs nasProtocolLs= NasProtocolLs.getInstance();
			nasProtocolLs.setPath(path);
			res = nasProtocolLs.Execute();
			if (res.mCode == 200) {
				mResLsLogs.put(path, BizMenuAccessController.getInstance().checkOutPermissionFileList(res.getList()));
			}
		}
		return res;
	}

	public String getDirPath() {
		return mCurrentPath.getPath();
	}

	/**
	 * "/" has no parent, so it gives TOP_DIRECTORY; "/share" gives NOT_TOP_DIRECTORY; before any
	 * listing the result is ERROR.
	 */
	public int isTopDirectory() {
		int result = NOT_TOP_DIRECTORY;
		if(mCurrentPath != null ){
			if (mCurrentPath.getParent() == null) {
				result = TOP_DIRECTORY;
			}
		}else{
			result = ERROR;
		}
		return result;
	}

	public String getCurrentFullPath() {
		return mCurrentPath.toString();
	}

	public File getCurrentFullFilePath()
	{
		return mCurrentPath;
	}
	
	public String getCurrentDirNameNasName() {
		String dirname = mCurrentPath.getName();
		// File("/").getName() is "", so the root is shown under the NAS name.
		if (dirname.equals("")) {
			dirname = mNas.getName();
		}
		return dirname;
	}

	/**
	 * "/a/b" gives "a", "/a" gives the NAS name and "/" gives null.
	 */
	public String getParentDirNameNasName() {
		String dirname = null;
		if (mCurrentPath.getParent() == null) {
			dirname = null;
		} else if (mCurrentPath.getParent().equals("/")) {
			dirname = mNas.getName();
		} else {
			File parentFile = new File(mCurrentPath.getParent());
			dirname = parentFile.getName();
		}
		return dirname;
	}

	public ArrayList<Pair<String, Long>> getFileSize(String dirPath){
		ArrayList<FileInfo> fileInfos = mResLsLogs.get(dirPath);
		ArrayList<Pair<String,Long>> sitePairs = new ArrayList<Pair<String,Long>>();
		
		// The positions come from the current listing but are read against the cached listing of
		// dirPath, so they line up only when dirPath is the current folder.
		for(int cnt = 0; cnt < mAudioList.size(); cnt++)
		{
			String name = fileInfos.get(mAudioList.get(cnt)).getName();
			// "Song.MP3" gives ("mp3", size). For a name without a dot, idx is -1, so the whole
			// name is used in lower case.
			int idx = name.lastIndexOf(".");
			
			sitePairs.add(new Pair<String, Long>(name.toLowerCase().substring(idx+1), fileInfos.get(mAudioList.get(cnt)).getSize()));
		}
		return sitePairs;
	}
	
	public void setCurrentDirPath(File file)
	{
		mCurrentPath = file;
	}
	
	//ImageLoad処理
	public MediaData getImageData(int idx,	DownLoadCallback downLoadCallback) throws IndexOutOfBoundsException
	{
		Log.d(TAG, "getImageData : index = " + idx );
		// idx is a view position and is converted to a whole-listing index.
		MediaData mediaData = getMediaData(convertIndexAllFile(idx));
		if (mediaData.imagenumber >= 0 && mediaData.mediaType == MediaData.MediaType.IMAGE ) {
			// ImageData receives the entry's position among photos, not its listing index.
			ImageData.setImage(mediaData.imagenumber);
			mDownloadManager.addThumbQueue(mediaData, downLoadCallback);
		}
		return mediaData;
	}
	
	//OriginalImageLoad処理
	public MediaData getOriginalImageData(int idx, DownLoadCallback downLoadCallback) {
		Log.d(TAG, "getOriginalImageData : index = " + idx );
		MediaData mediaData = getMediaData(convertIndexAllFile(idx));
		if (mediaData.imagenumber >= 0 && mediaData.mediaType == MediaData.MediaType.IMAGE ) {
			ImageData.setImage(mediaData.imagenumber);
			// Same as getImageData, but queues the full image instead of the thumbnail.
			mDownloadManager.addOrigQueue(mediaData, downLoadCallback);
		}
		return mediaData;
	}

	//Thumbnail処理
	public MediaData getThumbnailData(int idx,DownLoadCallback downLoadCallback) throws IndexOutOfBoundsException
	{
		MediaData mMediaData;
		// The cache range is in view positions, so the check runs before conversion.
		if (!isVisibleItem(idx)) return null;
		mMediaData = getMediaData(convertIndexAllFile(idx));
		if(mIdling==true&&mMediaData!=null) {
			// Only images without thumbget set are queued.
			if (mMediaData.mediaType == MediaData.MediaType.IMAGE && !mMediaData.thumbget) {
				mThumbnailManager.add(mMediaData, downLoadCallback, null);
			}
		}
		return mMediaData;
	}

	public MediaData getTileData(int idx,
			DownLoadCallback downLoadCallback) throws IndexOutOfBoundsException {
		MediaData mMediaData;
		if (!isVisibleItem(idx)) return null;
		mMediaData = getMediaData(convertIndexAllFile(idx));
		if(mIdling==true && mMediaData.mediaType == MediaData.MediaType.IMAGE && !mMediaData.tileget) {
			// The old thumbnail is dropped before the tile request is queued.
			mMediaData.thumbnail=null;
			mThumbnailManager.add(mMediaData, downLoadCallback, "L");
		}
		return mMediaData;
	}

	//FileTaype処理
	public MediaData.MediaType getMediaType(int idx) throws IndexOutOfBoundsException
	{
		// Takes a whole-listing index.
		Log.e(TAG, "getMediaType : index = " + idx );
		return getMediaData(idx).mediaType;
	}

	//FileInfo処理
	public MediaData getMediaData(int idx) throws IndexOutOfBoundsException
	{
		// Example with MEDIA_SIZE 50: idx 0 reads slot 50 and idx 73 reads slot 23. If that slot
		// holds another entry, a new MediaData is built from mResLs and replaces it, so at most
		// one entry per slot stays cached.
		MediaData mediaData = null;
		if(idx == 0)
		{
			try {
				mediaData=mMedias.get(MEDIA_SIZE);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "IndexOutOfBoundsException");
				return mediaData;
			}
		}
		else
		{
			try {
				// A negative idx gives a negative slot, which throws and yields null.
				mediaData=mMedias.get(idx%MEDIA_SIZE);
			} catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "IndexOutOfBoundsException");
				return mediaData;
			}
		}

		try {
			if (mediaData.number != idx) {
				mediaData = new MediaData(mContext, idx, mResLs.get(idx));
				if (mPhotoList.contains(idx)) {
					// Only the photo number is restored on a rebuilt entry.
					mediaData.imagenumber = getIndexOfPhotoList(idx);
				}
				if (idx == 0) {
					mMedias.set(MEDIA_SIZE,mediaData);
				}else{
					mMedias.set(idx % MEDIA_SIZE, mediaData);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "IndexOutOfBoundsException");
			
		}
		return mediaData;
	}

	public boolean contains(MediaData mediaData) {
		return mMedias.contains(mediaData);
	}

	//Thumnail出力位置処理
	public void setVisiblePosision(int firstVisibleItem,int visibleItemCount) {
		// Centres a window of MEDIA_SIZE positions on the visible rows so they never share a slot.
		// With MEDIA_SIZE 50, first 20 and count 10: half is 20, so the range is 0 to 50. First 5
		// gives -15 to 35; the start may be negative.
		mCacheStart = firstVisibleItem-(MEDIA_SIZE-visibleItemCount)/2;
		mCacheEnd =firstVisibleItem+visibleItemCount+(MEDIA_SIZE-visibleItemCount)/2;
		resetVisiblePosision();
	}

	public void resetVisiblePosision() {
		if (mCacheEnd >= getCount()){
			// Shifts the window back. For example, a count of 40 turns 0-50 into -10-40.
			mCacheStart = mCacheStart-(mCacheEnd - getCount());
			mCacheEnd = getCount();
		}
	}

	private boolean isVisibleItem(int idx) {
		// The start is inclusive and the end exclusive.
		return mCacheStart <= idx && mCacheEnd > idx;
	}
	//Index変換処理
	/*全体のindexを表示中リストのindexに変換する場合*/
	public int convertIndex(int idx)
	{
		// Returns -1 when the entry is not in the filtered list; in LIST_STATE_ALL idx is returned
		// unchanged.
		switch (mListState) {
		case LIST_STATE_MUSIC:
			idx = mAudioList.indexOf(idx);
			break;
		case LIST_STATE_MOVIE:
			idx = mVideoList.indexOf(idx);
			break;
		case LIST_STATE_IMAGE:
			idx = mPhotoList.indexOf(idx);
			break;
		}
		return idx;
	}
	/*全体のindexを変換する場合*/
	public int convertIndexAllFile(int idx)
	{
		// A position past the filtered list throws IndexOutOfBoundsException.
		switch (mListState) {
		case LIST_STATE_MUSIC:
			idx = mAudioList.get(idx);
			break;
		case LIST_STATE_MOVIE:
			idx = mVideoList.get(idx);
			break;
		case LIST_STATE_IMAGE:
			idx = mPhotoList.get(idx);
			break;
		}
		return idx;
	}

	public void setEnable(boolean flg) {
		/*Thumnailgetの状態*/
		mIdling = flg;
	}

	/**
	 * True when any checked entry is a folder.
	 */
	public boolean isCheckedDirectory() {
		boolean res = false;
		Iterator<Integer> i = mCheckList.iterator();
		while (i.hasNext()) {
			if (mResLs.get(i.next()).isDirectory()) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	public void purge(){
		// Negative starts are clamped to 0.
		for (int i = Math.max(mCacheStart, 0) ; i < mCacheEnd; i++) {
			// Keeps thumbnails near the middle of the range. For range 0-50 the midpoint is 25, so
			// positions 20-30 keep their data and the rest are cleared.
			if ((mCacheStart+mCacheEnd)/2 +5 < i ||  (mCacheStart+mCacheEnd)/2 -5 > i) {
				int idx = convertIndexAllFile(i);
				MediaData data=getMediaData(idx);
				if(data!=null){
					data.thumbnail=null;
					data.thumbget=false;
					data.thumbreqest=3;
					data.tileget=false;
					data.tilereqest=3;
				}
			} 
			
		}		
	}

	public void setListState(ListState listState) {
		// Changes how every view-position method maps indices; the cache range is not recomputed
		// here.
		mListState = listState;
	}

	public ListState getListState() {
		return mListState;
	}

	/**
	 * Chooses which list view positions refer to.
	 */
	public enum ListState {
		LIST_STATE_ALL, LIST_STATE_MUSIC, LIST_STATE_MOVIE, LIST_STATE_IMAGE
	}
}
