/*
 * Describes one remote file entry with the MIME type and media category taken from its file
 * extension. Constructors call init for defaults and then checkExtension. checkExtension asks
 * MimeTypeMap for the MIME type and tests the extension against string-array resources to pick a
 * MediaType. The image methods pass imagenumber to static ImageData calls, so this object holds
 * only the index into that shared image store.
 */
package jp.co.belviren.WebAccess.FileView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import jp.co.belviren.WebAccess.protocol.FileInfo;
import jp.co.belviren.WebAccessBiz.R;

public class MediaData {

	private Context mContext;
	public FileInfo file;
	public int number;
	public int imagenumber;
	public int audionumber;
	public int videonumber;
	public String mimeType;
	public MediaType mediaType;
	public Drawable thumbnail;
	public boolean thumbget;
	public boolean tileget;
	public int thumbreqest;
	public int tilereqest;

	/**
	 * The extension is the text after the last dot, lowercased, so "Photo.JPG" gives "jpg"; a name
	 * with no dot, or a directory, keeps the null MIME type and MediaType.NULL.
	 */
	public MediaData(Context context, int num, FileInfo fileinfo) {
		mContext = context;
		init(num);
		file = fileinfo;

		int pos = file.getName().lastIndexOf(".");

		if(pos < 0 || file.isDirectory()){
			return;
		}

		String exe = file.getName().toLowerCase().substring(pos + 1);
		checkExtension(exe);
	}

	public MediaData(int num) {
		init(num);
	}

	/**
	 * Classifies a bare extension with number -1; no FileInfo is attached here.
	 */
	public MediaData(Context context, String exe) {
		mContext = context;
		init(-1);
		exe = exe.toLowerCase();
		checkExtension(exe);
	}

	/**
	 * FileInfo is rebuilt from the source's getters, while thumbnail is the same Drawable
	 * reference as the source's.
	 */
	public MediaData(MediaData source) {
		mContext = source.mContext;
		file = new FileInfo(source.file.getName(), source.file.getPath(), source.file.isDirectory(), source.file.getWritable(), source.file.getSize(), source.file.getAtime(),
				source.file.getMtime(), source.file.getCtime());
		number = source.number;
		imagenumber = source.imagenumber;
		audionumber = source.audionumber;
		videonumber = source.videonumber;
		mimeType = source.mimeType == null ? null : new String(source.mimeType);
		mediaType = source.mediaType;
		thumbnail = source.thumbnail;
		thumbget = source.thumbget;
		tileget = source.tileget;
		thumbreqest = source.thumbreqest;
		tilereqest = source.tilereqest;
	}

	/**
	 * Leaves file, mimeType, audionumber and videonumber unchanged, so a reused object keeps its
	 * earlier classification until checkExtension runs again.
	 */
	public void init(int num) {
		number = num;
		imagenumber = -1;
		mediaType = MediaType.NULL;
		thumbnail = null;
		thumbget = false;
		tileget = false;
		thumbreqest = 3;
		tilereqest = 3;
	}

	public void setImage() {
		ImageData.setImage(imagenumber);
	}

	public Drawable getImage() {
		return ImageData.getImage(imagenumber);
	}

	public void setImageCache() {
		ImageData.setCache(imagenumber);
	}

	public boolean isImageCache() {
		return ImageData.isCache(imagenumber);
	}

	public void resetImage() {
		ImageData.resetImage(imagenumber);
	}

	/**
	 * The slot suffix wraps at ImageData.IMAGE_NUMBER, so image numbers that differ by that count
	 * share one temp file; Java's remainder keeps the sign, so imagenumber -1 yields the suffix
	 * "-1" when IMAGE_NUMBER exceeds 1.
	 */
	public String getTempFilePath() {
		return Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/Temp/temp_image"
				+ Integer.toString(imagenumber % ImageData.IMAGE_NUMBER);
	}

	private void checkExtension(String ext) {
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

		//Some formats are not defined in android.
		if(mimeType == null){
			// These fallbacks apply only when the platform lookup returned null, and any other
			// unknown extension keeps a null MIME type.
			if(ext.equals("m4v")){
				mimeType = "video/mp4";
			}else if(ext.equals("xls")){
				mimeType = "application/vnd.ms-excel";
			}else if(ext.equals("htm")){
				mimeType = "text/html";
			}
		}

		// The first list that contains the extension wins, so an extension listed as both audio
		// and playable audio is classed AUDIO, and image is tested last.
		if (checkMediaType(R.array.mediatype_list_archive, ext)) {
			mediaType = MediaType.ARCHIVE;
		} else if (checkMediaType(R.array.mediatype_list_audio, ext)) {
			mediaType = MediaType.AUDIO;
		} else if (checkMediaType(R.array.mediatype_list_audio_playable, ext)) {
			mediaType = MediaType.AUDIO_PLAY;
		} else if (checkMediaType(R.array.mediatype_list_bittorrent, ext)) {
			mediaType = MediaType.BITTORRENT;
		} else if (checkMediaType(R.array.mediatype_list_document, ext)) {
			mediaType = MediaType.DOCUMENT;
		} else if (checkMediaType(R.array.mediatype_list_html, ext)) {
			mediaType = MediaType.HTML;
		} else if (checkMediaType(R.array.mediatype_list_movie, ext)) {
			mediaType = MediaType.MOVIE;
		} else if (checkMediaType(R.array.mediatype_list_movie_playable, ext)) {
			mediaType = MediaType.MOVIE_PLAY;
		} else if (checkMediaType(R.array.mediatype_list_presentation, ext)) {
			mediaType = MediaType.PRESENTATION;
		} else if (checkMediaType(R.array.mediatype_list_rtf, ext)) {
			mediaType = MediaType.RTF;
		} else if (checkMediaType(R.array.mediatype_list_spreadsheet, ext)) {
			mediaType = MediaType.SPREADSHEET;
		} else if (checkMediaType(R.array.mediatype_list_text_plain, ext)) {
			mediaType = MediaType.TEXT;
		} else if (checkMediaType(R.array.mediatype_list_image, ext)) {
			mediaType = MediaType.IMAGE;
		} else {
			mediaType = MediaType.NULL;
		}
	}

	/**
	 * Reloads the resource array on every call and scans it case-insensitively; it needs mContext,
	 * which only the Context-taking constructors set.
	 */
	private boolean checkMediaType(int id, String ext) {
		String[] array = mContext.getResources().getStringArray(id);
		for (int i = 0; i < array.length; i++) {
			if (array[i].equalsIgnoreCase(ext)) {
				return true;
			}
		}

		return false;
	}

	public enum MediaType {
		NULL, ARCHIVE, AUDIO, AUDIO_PLAY, BITTORRENT, DOCUMENT, HTML, MOVIE, MOVIE_PLAY, PRESENTATION, RTF,SPREADSHEET, TEXT, IMAGE
	}
}
