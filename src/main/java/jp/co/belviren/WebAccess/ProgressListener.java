package jp.co.belviren.WebAccess;

/**
 * Receives progress updates; the range of the value is up to the caller.
 */
public interface ProgressListener {
	void onProgress(int progress);
}
