/*
 * Holds one file or directory entry built by NasProtocol.Response.setLsResult: name, full path,
 * directory and writable flags, size and three integer timestamps, all fixed at construction and
 * read through getters.
 */
package jp.co.belviren.WebAccess.protocol;

public class FileInfo {
	private String mName;
	private String mPath;
	private Boolean mDirectory;
	private Boolean mWritable;
	private long mSize;
	private int mAtime;
	private int mMtime;
	private int mCtime;
	
	public FileInfo(String name, String path, Boolean directory, Boolean writable, long size, int atime, int mtime, int ctime) {
		mName = name;
		mPath = path;
		mDirectory = directory;
		mWritable = writable;
		mSize = size;
		mAtime = atime;
		mMtime = mtime;
		mCtime = ctime;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getDecodePath()
	{
		return mPath;
	}
	
	public Boolean isDirectory(){
		return mDirectory;
	}
	
	public Boolean getWritable(){
		return mWritable;
	}
	
	public long getSize(){
		return mSize;
	}
	
	public String getDir(){
		// Removes the name from the path to leave its directory; for example path "/share/a.txt"
		// with name "a.txt" gives "/share/".
		return mPath.replace(mName, "");
	}
	
	public int getAtime(){
		return mAtime;
	}
	
	public int getMtime(){
		return mMtime;
	}
	
	public int getCtime(){
		return mCtime;
	}
};
