/*
 * Saves a list of terminal IDs to an XML file and reads it back into a TerminallistPreference.
 * outputPrefFile writes a terminallist root that holds one terminalID element per entry.
 * loadPrefFile walks the file with a pull parser and collects the text of each terminalID. Errors
 * on both sides are logged and not thrown, and loadPrefFile always returns a preference object.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * BizPreferenceAccessor中端末リスト設定ファイル読み書き用のクラス
 *
 */
public class TerminallistPreferenceAccessor extends CommonPreferenceAccessor{

	/** デバッグログ用TAG */
	private final static String TAG = "TerminallistPreferenceAccessor" ;
	
	/** Terminallistタグ (TerminallistPreference.xml用) */
	private final static String BIZ_PREF_TAG_TERMINAL_LIST = "terminallist" ;
	/** TerminalIDタグ (TerminallistPreference.xml用) */
	private final static String BIZ_PREF_TAG_TERMINAL_ELEMENT = "terminalID" ;
	
	/**
	 * XMLの端末リスト設定ファイルの出力
	 *
	 * 設定ファイルをXML形式で出力する。
	 * @param appContext	コンテキスト
	 * @param prefFilePath	出力先
	 * @param pref			設定データ
	 */
	public static void outputPrefFile(Context appContext, String prefFilePath, TerminallistPreference pref) {
		Log.d(TAG, "outputPrefFile : path = " + prefFilePath) ;
		XmlSerializer serializer = Xml.newSerializer();
		
		try {
			FileOutputStream fileOutput = new FileOutputStream(prefFilePath);
			serializer.setOutput(fileOutput, "utf-8");
			
			// The declaration is marked standalone, and the newline text nodes only put each
			// element on its own line.
			serializer.startDocument("utf-8", true);
			serializer.text("\n");

			setTerminallistElement(serializer, pref.mTerminallist) ;
			serializer.endDocument();
			serializer.flush();			
			fileOutput.close();
		 } catch (IllegalArgumentException e) {
			 Log.e(TAG, "outputPrefFile : IllegalArgumentException") ;
			 e.printStackTrace();
		 } catch (IllegalStateException e) {
			 Log.e(TAG, "outputPrefFile : IllegalStateException") ;
			 e.printStackTrace();
		 } catch (IOException e) {
			 Log.e(TAG, "outputPrefFile : IOException") ;
			 e.printStackTrace(); 
		 }
	}
	
	/**
	 * XMLの端末リスト設定ファイルの読み込み
	 *
	 * 設定ファイルをXML形式で読み込む。
	 * @param appContext	コンテキスト
	 * @param file			入力ファイル
	 * @return              設定データ
	 *
	 */
	public static TerminallistPreference loadPrefFile(Context appContext, File file) {
		Log.d(TAG, "loadPrefFile : file = " + file.getPath()) ;
		String terminal = "" ;
		TerminallistPreference pref = new TerminallistPreference() ;
		try {
			FileInputStream inputStream = new FileInputStream(file);
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(inputStream, "utf-8");

			int eventType = xmlPullParser.getEventType();
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag_str = xmlPullParser.getName();
					// The root tag carries no data, so parsing simply moves on to its children;
					// tag names match regardless of case.
					if (BIZ_PREF_TAG_TERMINAL_LIST.equalsIgnoreCase(tag_str)) {
						// 読み飛ばす
					} else if (BIZ_PREF_TAG_TERMINAL_ELEMENT.equalsIgnoreCase(tag_str)) {
						// nextText reads the element's text and leaves the parser on its end tag;
						// the id attribute written by setTerminallistElement is never read back.
						terminal = xmlPullParser.nextText();
						// Elements with empty text are skipped, so an empty ID never enters the
						// list.
						if (!terminal.equals("")) {
							pref.mTerminallist.add(terminal);
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
			inputStream.close();
			// 読み込み完了
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "loadPrefProFile : FileNotFoundException") ;
			ex.printStackTrace();
		} catch (XmlPullParserException ex) {
			Log.e(TAG, "loadPrefProFile : XmlPullParserException") ;
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.e(TAG, "loadPrefProFile : IOException") ;
			ex.printStackTrace();
		}
		// Returned even after a failure. It holds whatever IDs were read up to that point, and is
		// empty if the file could not be opened.
		return pref ;
	}
	
	/**
	 * 端末設定XMLエレメント(出力)
	 * @param serializer		シリアライザ
	 * @param terminallist		端末リスト
	 * @throws IllegalArgumentException 
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static void setTerminallistElement(XmlSerializer serializer, ArrayList<String> terminallist) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag("", BIZ_PREF_TAG_TERMINAL_LIST);
		serializer.text("\n") ;
		for (int listLoop = 0 ;terminallist.size() > listLoop ; listLoop++) {
			serializer.startTag("", BIZ_PREF_TAG_TERMINAL_ELEMENT);
			// id is the 1-based position; for example, ["A","B"] becomes terminalID id="1" with
			// text A, then id="2" with text B.
			serializer.attribute("", "id", Integer.toString( (listLoop + 1)  ));
			serializer.text(terminallist.get(listLoop)) ;
			serializer.endTag("", BIZ_PREF_TAG_TERMINAL_ELEMENT);
			serializer.text("\n") ;
		}
		serializer.endTag("", BIZ_PREF_TAG_TERMINAL_LIST);
		serializer.text("\n") ;
	}
	
	/**
	 * 端末リスト設定値
	 */
	public static class TerminallistPreference{
		/** 端末リスト */
		public ArrayList<String> mTerminallist = new ArrayList<String>() ;
		/** 端末リストファイル */
		public File mFile = null ;
	}
}
