/*
 * Static file helpers. moveFileChannel moves one file to a destination path and deletes the source
 * afterward, either as a plain channel copy or by passing it through FileEncryption's encrypt or
 * decrypt with a password. moveDirAllFile runs that per-file move over a sorted directory listing,
 * filtered by extension and capped by a count. The class also takes the text after a URL's last
 * slash as a file name, compares two files' modification times, and downloads a QR chart into an
 * app-private utility directory, then decodes it to a Bitmap. The methods share only the constants
 * and the log tag.
 */
package jp.co.belviren.WebAccess.biz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import jp.co.belviren.WebAccess.bizProtocol.HttpFileDownload;

/**
 * biz Utilクラス
 */
public class BizUtil {
	/** 暗号化モード */
	public static final String ENCRYPTION_MODE = "Encryption";
	/** 復号化モード */
	public static final String DECRYPTION_MODE = "Decryption";
	/** ユーティリティディレクトリ */
	private static final String UTIL_REGIST_DIR = "utility/";
	/**
	 * Log tag used by every log call in this class.
	 */
	private static String TAG = "BizUtil";

	/**
	 * ファイルを移動する(モード指定で下記の動作を行う)
	 * ************************************************************ <br>
	 * 暗号化、復号化を行わない場合(モード=null) srcFileからdstFileにデータを移動 <br>
	 * 暗号化を行う場合(モード=Encryption) srcFileを暗号化してdstFileにデータを移動 <br>
	 * 復号化を行う場合(モード=Decryption) srcFileを復号化してdstFileにデータを移動 <br>
	 * ************************************************************ <br>
	 * @param srcFilePath 移動元ファイルパス
	 * @param dstFilePath 移動先(出力先)ファイルパス
	 * @param mode 暗号化・復号化モード
	 * @param pass 暗号化・復号化モードの時に使用
	 * @return 処理成否
	 * @throws IOException IOエラー
	 */
	public static boolean moveFileChannel(String srcFilePath,
			String dstFilePath, String mode, String pass) throws IOException {
		File filePathFromSaved = new File(srcFilePath);
		// If dstFilePath has no directory part, getParent returns null and the File constructor
		// throws NullPointerException.
		File filePathToSaved = new File(new File(dstFilePath).getParent());
		if (!filePathFromSaved.exists()) {
			throw new IOException("FAILED_TO_GET_FILE");
		}
		// mkdirs creates the whole missing chain; a failure is reported as IOException rather than
		// a false return.
		if (!filePathToSaved.exists()) {
			if (!filePathToSaved.mkdirs()) {
				throw new IOException("FAILED_TO_CREATE_PATH");
			}
		}

		Log.i(TAG, "copy from:" + srcFilePath);
		Log.i(TAG, "copy to:" + dstFilePath);
		// A null mode and any unrecognized mode both take the plain-copy path. The comparison is
		// case-sensitive, so "encryption" is copied unchanged.
		if (mode == null) {
			// 暗号化・復号化の指定がない場合はそのままコピー
			FileChannel channelSource = new FileInputStream(srcFilePath)
					.getChannel();
			FileChannel channelTarget = null;
			try {
				channelTarget = new FileOutputStream(dstFilePath)
						.getChannel();

				// Copies from offset 0 for the source's full size in one transferTo call.
				channelSource.transferTo(0, channelSource.size(), channelTarget);
			} finally {
				channelSource.close();
				if (channelTarget != null) {
					channelTarget.close();
				}
			}
			// Deleting after the copy makes this a move; if copying throws, the source is left in
			// place.
			new File(srcFilePath).delete();

			Log.i(TAG, "Nomalcopy execute");
		} else if (mode.equals(ENCRYPTION_MODE)) {
			// 暗号化
			File srcFile = new File(srcFilePath);
			File dstFile = new File(dstFilePath);
			FileEncryption.getInstance().encrypt(srcFile, dstFile, pass);
			// The source is deleted only if encrypt returned without throwing.
			srcFile.delete();

			Log.i(TAG, "Encryption execute");
		} else if (mode.equals(DECRYPTION_MODE)) {
			// 復号化
			File srcFile = new File(srcFilePath);
			File dstFile = new File(dstFilePath);
			FileEncryption.getInstance().decrypt(srcFile, dstFile, pass);
			srcFile.delete();

			Log.i(TAG, "Decryption execute");
		} else {
			// 想定外のモード指定の場合は通常コピー
			FileChannel channelSource = new FileInputStream(srcFilePath)
					.getChannel();
			FileChannel channelTarget = null;
			try {
				channelTarget = new FileOutputStream(dstFilePath)
						.getChannel();

				channelSource.transferTo(0, channelSource.size(), channelTarget);
			} finally {
				channelSource.close();
				if (channelTarget != null) {
					channelTarget.close();
				}
			}
			new File(srcFilePath).delete();

			Log.i(TAG, "Nomalcopy execute");
		}

		// Every path that does not throw returns true, so callers detect failure through
		// IOException.
		return true;
	}
	/**
	 * ファイルを一括で移動させる
	 * ************************************************************ <br>
	 * 暗号化、復号化を行わない場合(モード= null ) importからexportにエクステンジョンを持ったファイルを移動 <br>
	 * 暗号化を行う場合(モード= Encryption ) importからexportにエクステンジョンを持ったファイルを 暗号化して移動 <br>
	 * 復号化を行う場合(モード= Decryption) importからexportにエクステンジョンを持ったファイルを 復号化して移動 <br>
	 * ************************************************************ <br>
	 * @param importDirPath 移動元ファイルのディレクトリ指定
	 * @param exportDirPath 移動先ファイルのディレクトリ指定
	 * @param extension 移動させるファイルの拡張子
	 * @param mode 暗号化・復号化モード
	 * @param limitNum ファイルの移動数制限値(-1で無制限)
	 * @param pass 暗号化・復号化のパスワード
	 * @return movefilenum ファイル移動数
	 */
	public static int moveDirAllFile(String importDirPath, String exportDirPath,
			String extension, String mode, int limitNum, String pass) {
		// Counts only successful moves; failed files do not use up the limit.
		int moveFileNum = 0;

		File importDir = new File(importDirPath);
		File exportDir = new File(exportDirPath);

		// 指定ディレクトリが存在するかチェックします
		if (importDir.exists()) {
			// list returns null when the path is not a directory or cannot be read.
			String[] importDirFileName = importDir.list();
			if (importDirFileName != null) {
				// 配列をソートします
				Arrays.sort(importDirFileName);

				// ファイルの移動数繰り返し処理(ファイルの移動数制限を超えるまで繰り返し)
				for (int fileLoop = 0; importDirFileName.length > fileLoop
						&& (limitNum == -1 || moveFileNum < limitNum); fileLoop++) {

					// The loop stops once moveFileNum reaches limitNum. A limit of 0 moves
					// nothing, and -1 moves every entry.
					if (extension != null) {
						// A name equal to the extension is skipped. For example, with "jpg",
						// "a.jpg" (5 > 3) passes, but "jpg" alone does not.
						if (importDirFileName[fileLoop].endsWith(extension)
								&& importDirFileName[fileLoop].length() > extension
										.length()) {
							// The export directory is created only when a file qualifies, so an
							// import with no matches creates nothing.
							if (!exportDir.exists()) {
								exportDir.mkdir();
							}
							try {
								// Paths are joined by plain concatenation, so both directory paths
								// must end with a separator, e.g. "in/" + "a.jpg".
								moveFileChannel(importDirPath
										+ importDirFileName[fileLoop],
										exportDirPath
												+ importDirFileName[fileLoop],
										mode, pass);
								moveFileNum++;
							} catch (IOException e) {
								Log.e(TAG, "moveDirAllFile error1 : "
										+ e.getMessage());

							}
						}
					} else {
						// With no extension filter, every listed name is attempted, including
						// subdirectories.
						if (!exportDir.exists()) {
							exportDir.mkdir();
						}
						try {
							moveFileChannel(importDirPath
									+ importDirFileName[fileLoop],
									exportDirPath
											+ importDirFileName[fileLoop],
									mode, pass);
							moveFileNum++;
						} catch (IOException e) {
							Log.e(TAG, "moveDirAllFile error2 : "
									+ e.getMessage());
						}
					}
				}
			} else {
				Log.i(TAG, "moveDirAllFile error3 : File not found");
			}
			// importディレクトリが存在しない場合
		} else {
			Log.i(TAG, "moveDirAllFile error4 : Directory not found");
		}
		return moveFileNum;
	}
	/**
	 * URLからファイル名を取得する
	 * 
	 * @param URL
	 * @return fileName
	 */
	public static String parseFileNameFromURL(String URL) {
		String fileName = null;

		if ((URL.length() > 0) && (URL.lastIndexOf("/") != -1)) {

			// Offset lastIndexOf("/")+1 with count length-lastIndexOf("/")-1 takes exactly the
			// characters after the last slash.
			fileName = String.copyValueOf(URL.toCharArray(), (URL
							.lastIndexOf("/") + 1), ((URL.length() - URL
							.lastIndexOf("/")) - 1));
		}
		return fileName;
	}
	/**
	 * ファイルの更新日時を比較する 比較元ファイルが新しい場合、trueを返す 同時刻あるいは比較先ファイルが新しい場合 falseを返す
	 * 
	 * @param srcFilePath 比較元ファイルパス
	 * @param dstFilePath 比較先ファイルパス
	 * @return 比較元ファイルが新しい場合true
	 * @throws IOException IO例外
	 */
	public static boolean comparisonFileTimeStamp(String srcFilePath,
			String dstFilePath) throws IOException {
		File filePathFromSaved = new File(srcFilePath);
		File filePathToSaved = new File(dstFilePath);
		// Throws only when both files are missing. A single missing file reads lastModified as 0,
		// so a missing target with an existing source returns true.
		if (!filePathFromSaved.exists() && !filePathToSaved.exists()) {
			throw new IOException("FAILED_TO_GET_FILE");
		}
		Log.i(TAG, "comparison from:" + srcFilePath);
		Log.i(TAG, "comparison to:" + dstFilePath);

		long modifiedSource = 0;
		long modifiedTarget = 0;
		boolean comparisonResult = false;
		modifiedSource = filePathFromSaved.lastModified();
		modifiedTarget = filePathToSaved.lastModified();
		// 比較元ファイルが新しい場合は、trueを返す
		if (modifiedSource > modifiedTarget) {
			Log.i(TAG, "comparison true");
			comparisonResult = true;
		} else {
			Log.i(TAG, "comparison false");
		}
		return comparisonResult;
	}
	/**
	 * QRcord取得
	 * @param activity activity
	 * @param size サイズ
	 * @param msg メッセージ
	 * @return bm bitmap
	 */
	public static Bitmap getQRcord(Activity activity, int size, String msg) {
		Bitmap bm = null;

		// The size is used for both width and height (200 gives "200x200"), and msg is appended
		// URL-encoded.
		String url = "http://chart.apis.google.com/chart?chs="
				+ Integer.toString(size) + "x" + Integer.toString(size)
				+ "&cht=qr&chl=" + Uri.encode(msg);
		String path = getUtilityDir(activity) ;
		// The same output path is used on every call.
		String bmp = path + "QRcode.bmp";
		HttpFileDownload http = new HttpFileDownload();
		http.init(5000, "");
		http.fileDownload(url, bmp);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// Returns null when the download left no file; decodeFile also returns null for data it
		// cannot decode.
		if (new File(bmp).exists()) {
			bm = BitmapFactory.decodeFile(bmp, options);
		} else {
			Log.e(TAG, "QRcode bitmap NotFound");
		}
		return bm;
	}
	
		/**
		 * ユーティリティが格納されているディレクトリを取得します
		 * 
		 * @param c コンテキスト
		 * @return ユーティリティディレクトリ
		 */
		private static String getUtilityDir(Context c) {
			// getDir("temp") returns the app-private app_temp directory; its parent is the app
			// data directory, so the result is that directory plus "/utility/". This method does
			// not create the utility directory itself.
			String path = c.getDir("temp", Context.MODE_PRIVATE)
					.getParent();
			path += "/" + UTIL_REGIST_DIR ;

			Log.d(TAG, "getPrefDir = " + path);
			return path;
		}
}
