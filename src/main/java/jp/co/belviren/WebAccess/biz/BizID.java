/*
 * Creates, reads and checks a device identifier kept as ID.xml in a BizID/ folder beside the app's
 * private "temp" directory. makeID builds the identifier from the Wi-Fi MAC address and the
 * telephony device ID and writes it in a map/string XML layout. loadID parses that layout into a
 * small name-value holder and returns the entry named BizID in upper case, and checkID reduces
 * loadID to a yes or no. The single shared instance holds no state between calls.
 */
package jp.co.belviren.WebAccess.biz;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BizID {

	private static String TAG = "BizID";

	//固定テーブル情報
	private final String ID_REGIST_DIR = "BizID/";

	public static final BizID mInstance = new BizID();

	private BizID(){

	}

	public static BizID getInstance()
	{
		return mInstance;
	}
	
	/**
	 * Tag names written to ID.xml and matched case-insensitively when it is read.
	 */
	protected static final String TAG_BOOLEAN = "boolean";
	protected static final String TAG_STRING = "string";
	
	/**
	 * Holds values parsed from ID.xml keyed by their name attribute; only the string entries are
	 * looked up afterwards.
	 */
	private class Preference
	{
		public HashMap<String, String> strPref;
		public HashMap<String, Boolean> boolPref;
		public Preference()
		{
			strPref = new HashMap<String, String>();
			boolPref = new HashMap<String, Boolean>();
		}
	}
	
	
	public boolean makeID(Context c)
	{
		boolean bRet = false;
		
		//保存ファイルパス取得
		String IDFilePath = getIDDir(c) + "ID.xml";
		
		File IDFileDir = new File( getIDDir(c) );
		//保存ディレクトリがなければ新規作成
		if(!IDFileDir.exists()) 
		{
			// mkdir creates only the last level; its parent exists because getDir created the temp
			// folder inside it.
			IDFileDir.mkdir();
		}
		
		WifiManager manager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);  
		WifiInfo wifiinfo = manager.getConnectionInfo();  
		String macAddress = wifiinfo.getMacAddress();
		if(macAddress != null)
		{
			// Colons are stripped, e.g. aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF once upper-cased
			// below.
			macAddress = macAddress.replace(":", "");			
		}
		else
		{
			macAddress = "000000000000";
		}
		
		TelephonyManager telManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telManager.getDeviceId();
		if(deviceID == null) deviceID = "000000000000000";
		
		// The ID is the prefix A_, then the MAC digits, then the device ID, both upper-cased.
		String bizID = "A_" + macAddress.toUpperCase() + deviceID.toUpperCase();
		XmlSerializer serializer = Xml.newSerializer();
		FileOutputStream os = null;
		try 
		{
			// Opening the stream this way replaces any existing ID.xml.
			os = new FileOutputStream(IDFilePath);
			serializer.setOutput(os, "utf-8");
	        serializer.startDocument("utf-8", true); // standalone=true

	        serializer.text("\n");
			// Writes a map element holding one string element named BizID, the layout loadID
			// parses.
			serializer.startTag("", "map");
			serializer.text("\n");
			
			serializer.startTag("", TAG_STRING);
			serializer.attribute("", "name", "BizID");
			serializer.text(bizID);
			serializer.endTag("", TAG_STRING);
			
			serializer.text("\n");
			serializer.endTag("", "map");
			serializer.text("\n");
		
	        serializer.endDocument();
	        serializer.flush();
		} 
		catch (IllegalArgumentException e) 
		{
			Log.e(TAG,"outputPrefFileBizID : IllegalArgumentException");
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			Log.e(TAG,"outputPrefFileBizID : IllegalStateException");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.e(TAG,"outputPrefFileBizID : IOException");
			e.printStackTrace();
		}
		finally
		{
			// Closes the stream whether or not writing failed; errors from close are ignored.
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return bRet;
	}
	
	
	public String loadID(Context c)
	{	
		String bizID = null;
		boolean bRet = false;
		
		//IDファイルのパスを取得
		String IDFilePath = getIDDir(c) + "ID.xml";
		//IDファイル読み込みのためのクラス
		File IDFile = new File(IDFilePath);
		//保存ファイルがあるか
		if(IDFile.exists())
		{
			Preference pref = new Preference();
			FileInputStream is = null;
			
			try 
			{
				//プリファレンスファイル読み込み開始
				is = new FileInputStream(IDFile);
				XmlPullParser xmlPullParser = Xml.newPullParser();
		        xmlPullParser.setInput(is, "utf-8"); 
	
		        int eventType = xmlPullParser.getEventType();
				// Walks every parser event: a string tag maps its name attribute to its text, and
				// a boolean tag maps it to its value attribute.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch(eventType) {
					case XmlPullParser.START_TAG: 
						String tagName = xmlPullParser.getName();	
						if (TAG_STRING.equalsIgnoreCase(tagName)) {
							String name = xmlPullParser.getAttributeValue(null,	"name");
							String text = xmlPullParser.nextText();
							pref.strPref.put(name, text );
						}
						else if ( TAG_BOOLEAN.equalsIgnoreCase(tagName)) {
							String name = xmlPullParser.getAttributeValue(null,	"name");
							Boolean bool = Boolean.valueOf(xmlPullParser.getAttributeValue(null,"value"));
							pref.boolPref.put(name, bool );
						}
					}
					eventType = xmlPullParser.next(); 
				}
	
		        //プリファレンス読み込み終了
			}
			catch (FileNotFoundException e) 
			{
				Log.e(TAG,"loadPrefFileBizID : FileNotFoundException");
				e.printStackTrace();
			} 
			catch (XmlPullParserException e) 
			{
				Log.e(TAG,"loadPrefFileBizID : XmlPullParserException");
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				Log.e(TAG,"loadPrefFileBizID : IOException");
				e.printStackTrace();
			}
			finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			
			//取得情報取り出し			
			//テキストIDセット
			if( pref.strPref.get("BizID") != null )
			{
				// Parse errors above are only logged, so a BizID entry read before an error still
				// counts.
				bizID = pref.strPref.get("BizID").toUpperCase();
				bRet = true;
			}
			else
			{	//IDが無い
				bRet = false;
			}
		}
		
		// Null is returned when the file is missing or holds no BizID entry.
		if(bRet != true)
		{//ファイル読み込みエラー
			bizID = null;
		}
		
		return bizID;
	}
	
	
	public boolean checkID(Context c)
	{
		String ID = loadID(c);
		boolean bRet = true;
		// True only for an ID that loaded and is non-empty.
		if(ID != null)
		{
			if( !"".equals(ID) ) bRet = true;
			else bRet = false;
		}
		else
		{
			bRet = false;			
		}
		return bRet;
	}
	
	/*==============================================================*/
	/*		パス取得関連										*/
	/*==============================================================*/
	private String getIDDir(Context c)
	{
	    // Gives <root>/BizID/ with a trailing slash, using the same root as the porter directory.
	    String path = c.getDir("temp", Context.MODE_PRIVATE).getParent();
	    path = path + "/" + ID_REGIST_DIR;
	    Log.d(TAG, "getIDDir = " + path);
	    return path;
	}
}
