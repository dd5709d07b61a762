/*
 * Writes a list of strings to a text file, one per line, and reads such a file back into a flat
 * list split on commas and line breaks. Both methods catch and log I/O errors, so callers get no
 * failure signal: a failed write is only logged, and a failed or missing load returns an object
 * with an empty list, never null.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * CSVファイルの読み書きクラス。
 */
public class CSVPreferenceAccessor {
	private static final String TAG = "CSVPreferenceAccessor";
	
	// CSVファイル構造格納用
	public static class CSVPreference {
		// ファイル名
		public File mFile = null;		
		// CSVの値リスト
		public ArrayList<String> mCSVlist = new ArrayList<String>();
		
		public CSVPreference(){}
	}
	
	/**
	 * CSVファイルの出力
	 * @param c アクティビティ
	 * @param path CSVファイル名(パス指定)
	 * @param pref CSVファイルの書式
	 */
	public static void outputPrefFile(Context c, String path, CSVPreference pref) {
		Log.d(TAG,"outputPrefFile : path = " + path);
		
		File file = new File(path);
		// ファイルの書き込み
		try {
			if(file.exists()!= true) {
				// A missing file is created first; an existing one is overwritten, since
				// FileWriter is opened without append.
				file.createNewFile();
			}
			
			if(file.isFile() && file.canWrite()) {
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));

				String text = "";
				for( int CSVLoop = 0; pref.mCSVlist.size() > CSVLoop; CSVLoop++ ) {
					text += pref.mCSVlist.get(CSVLoop) + "\n";
				}
				
				try {
					bw.write(text);
					
					// Adds one more line break after the last entry.
					bw.newLine(); // 一行の空白行(改行)
				}
				finally {
					bw.close();
				}
			} else {
				Log.e(TAG,"outputPrefFile : cannot open file");
			}
		}
		catch(IOException e) {
			Log.e(TAG,"outputPrefFile : IOException");
			e.printStackTrace();
		}
		return;
	}
		
	/**
	 * CSVのファイル指定でプロファイル読込
	 * @param c アクティビティ
	 * @param file ローカルcsvファイル
	 * @return 読み込んだCSVの構造物
	 */
	public static CSVPreference loadPrefFile(Context c, File file) {
		Log.d(TAG,"loadPrefFile : file = " + file.getPath());
		CSVPreference pref = new CSVPreference();
		// ファイルの読み取り 
		try {
			if(file.exists()) {
				if(file.isFile() && file.canRead()) {
					
					BufferedReader br = new BufferedReader(new FileReader(file));
					String text = "";
					try {
						// 可能なだけ１行ずつファイルを読み込む
						String line = br.readLine();
						
						// 読み込んだ行を順に処理する
						while( line != null ) {
							// Each line is prefixed with a break, so the text begins with one and
							// the split below yields an empty first entry.
							text += "\n" + line;
							line = br.readLine();
						}
					}
					finally {
						br.close();
					}
					
					pref.mCSVlist = new ArrayList<String>();
					// Rows are flattened: a file holding "a,b" then "c" becomes the text
					// "\na,b\nc" and the list "", "a", "b", "c". split drops trailing empty
					// pieces, so the blank line written by outputPrefFile adds no entry.
					String[] CSVlist = text.split(",|\n");
					
					for( int CSVLoop = 0; CSVlist.length > CSVLoop; CSVLoop++ ) {
						pref.mCSVlist.add(CSVlist[CSVLoop].trim());
					}					
				} else {
					Log.e(TAG,"loadPrefFile : cannot open file");
				}
			} else {
				Log.e(TAG,"loadPrefFile : notfound loadPrefFile");
			}

		}
		catch(FileNotFoundException e) {
			Log.e(TAG,"outputPrefFile : FileNotFoundException");
			e.printStackTrace();
		}
		catch(IOException e) {
			Log.e(TAG,"outputPrefFile : IOException");
			e.printStackTrace();
		}
		
		return pref;
	}
}
