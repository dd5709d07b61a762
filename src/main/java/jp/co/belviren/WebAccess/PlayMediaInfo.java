/*
 * Mutable playlist entry: file path, shared URL, whether its info was fetched, and a play state
 * code.
 */
package jp.co.belviren.WebAccess;

public class PlayMediaInfo {
	static public int PLAYINFO_STATE_PLAY = 1;
	static public int PLAYINFO_STATE_PLAY_ERROR = 2;
	static public int PLAYINFO_STATE_NET_ERROR = 3;
	static public int PLAYINFO_STATE_NET_CONNECT = 4;
	public String mPath = null;
	public String mSharedUrl = null;
	public boolean mGet = false;
	public int mPlay = PLAYINFO_STATE_PLAY;
}
