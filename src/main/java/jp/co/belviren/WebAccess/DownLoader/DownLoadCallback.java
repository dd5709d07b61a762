package jp.co.belviren.WebAccess.DownLoader;

import jp.co.belviren.WebAccess.FileView.MediaData;

/**
 * 取得イメージセットコールバックインターフェース
 * DownLoadManagerクラスからの通知
 *
 */
public interface DownLoadCallback
{
	/*
	 * 取得コールバックイメージセット
	 */
	void onImageDownLoad(MediaData mediadata);
	
	/*
	 * サムネイル取得コールバックイメージセット
	 */
	void onThumbnailDownLoad(MediaData mediadata);

	/*
	 * 動画再生（仮）
	 */
	void onMovieDownLoad(MediaData mediadata);

	/*
	 * 音楽再生（仮）
	 */
	void onSoundDownLoad(MediaData mediadata);
}
