/*
 * Holds shared tag and encoding names for preference file reading and writing, plus a Preference
 * holder whose string map keeps each setting under its key.
 */
package jp.co.belviren.WebAccess.biz;

import java.util.HashMap;

/**
 * 個人プロファイルのプリファレンス情報取得用Accessorクラス<br>
 * Preferenceファイルの読み込み、書き込み手法を変更する場合に<br>
 * 変更箇所を抑えるためのクラス
 */
public class CommonPreferenceAccessor
{
	protected static final String UTF8					= "utf-8";
	protected static final String TAG_WEBAXSBIZINFO		= "WebAxsBizInfo";
	protected static final String TAG_FORMATVERSION		= "format_version";
	
	/**
	 * プリファレンスの保持用
	 */
	public static class Preference
	{
		public HashMap<String, String> strPref = new HashMap<String, String>();
	}
}
