/*
 * Encrypts and decrypts strings with AES, using a key derived from a fixed password, and carries
 * the ciphertext as lowercase hex text. encrypt and decrypt each build a Cipher and take their key
 * from getSecretKey. They convert between bytes and hex in opposite directions, so decrypt expects
 * strings in the form encrypt produces. The caught cryptographic exceptions are logged, and the
 * method then returns null instead of throwing. One shared instance is reached through
 * getInstance.
 */
package jp.co.belviren.WebAccess.biz;

import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文字列の暗号化、復号化を行うクラス
 */
public class TextEncryption {

	/** デバッグ用タグ */
	private static final String TAG = "TextEncryption";
	/** 秘密鍵アルゴリズム(AES) */
	private static final String ALGORITHM_KEY = "AES";
	/** アルゴリズム パディング */
	private static final String ALGORITHM = "AES/ECB/PKCS7Padding";
	/** キーダイジェストの型 */
	private static final String KEY_DIGEST_ALGORITHM = "SHA-256";
	/** 暗号化キー */
	private final String BIZ_PROFILE_PASSWORD = "PLACEHOLDER_PROFILE_PASSWORD" ;

	/** TextEncryption */
	public static final TextEncryption mInstance = new TextEncryption();

	/**
	 * コンストラクタ(非公開)
	 */
	private TextEncryption(){
	}

	/**
	 * シングルトンなので参照用メソッドを公開する
	 * @return 自分自身のインスタンス
	 */
	public static TextEncryption getInstance(){
		return mInstance;
	}

	/**
	 * 文字列をAESで暗号化する
	 * @param  inText 暗号化する対象の文字列
	 * @return outText 暗号化された文字列
	 * @throws IOException
	 */
	public String encrypt(String inText) throws IOException {
		String outText = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(ALGORITHM);
			// The key is derived again on every call from the same password, so encrypt and
			// decrypt always use the same key.
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(BIZ_PROFILE_PASSWORD));
			// getBytes uses the platform default charset, and decrypt rebuilds the string with
			// that same default. With PKCS7 padding the output is a whole number of 16-byte
			// blocks; for example, a 5-byte input gives 16 bytes and a 16-byte input gives 32.
			byte[] outputData = cipher.doFinal(inText.getBytes());

			/** 暗号化データを16進後、文字列に */
			StringBuffer strbuf = new StringBuffer(outputData.length * 2);
			for (int byteLoop = 0; outputData.length > byteLoop; byteLoop++) {
				// Masking turns the signed byte into 0 to 255; for example, -1 becomes 255 and
				// prints as "ff", where toHexString on the raw value would print "ffffffff".
				int bt = outputData[byteLoop] & 0xff;
				// 暗号化結果を16進文字2ケタにする
				if (bt < 0x10) {
					// Values below 16 get a leading zero (0x0a becomes "0a"), so every byte is
					// exactly two characters and decrypt can split the text into fixed pairs.
					strbuf.append("0");
				}
				strbuf.append(Integer.toHexString(bt));
			}
			outText = strbuf.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "Algorithm not found :" + e.toString());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			Log.e(TAG, "Padding is injustice :" + e.toString());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			Log.e(TAG, "Key is injustice :" + e.toString());
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSize is injustice :" + e.toString());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e(TAG, "Padding is injustice :" + e.toString());
			e.printStackTrace();
		}
		return outText;
	}

	/**
	 * 文字列をAESで複合化する
	 * @param inText
	 * @return outText
	 * @throws IOException
	 */
	public String decrypt(String inText) throws IOException {

		String outText = null;
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(BIZ_PROFILE_PASSWORD));
			// Two hex characters make one byte, and integer division drops an odd trailing
			// character. Characters that are not hex make parseInt throw NumberFormatException,
			// which is not caught here.
			byte[] bytes = new byte[inText.length()/2];
			for(int byteLoop = 0;bytes.length > byteLoop;byteLoop++){
				// parseInt yields 0 to 255, and the cast wraps values above 127 to negatives; for
				// example, "ff" gives -1, which restores the byte encrypt wrote.
				bytes[byteLoop] = (byte)Integer.parseInt(inText.substring(byteLoop*2, (byteLoop+1)*2),16);
			}
			byte[] outputData = cipher.doFinal(bytes);
			outText = new String(outputData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "Algorithm not found :" + e.toString());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			Log.e(TAG, "Padding is injustice :" + e.toString());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			Log.e(TAG, "Key is injustice :" + e.toString());
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "IllegalBlockSize is injustice :" + e.toString());
			e.printStackTrace();
		} catch (BadPaddingException e) {
			Log.e(TAG, "Padding is injustice :" + e.toString());
			e.printStackTrace();
		}
		return outText;
	}
	
	/**
	 * SecretKeySpecを作成する。
	 * @param key 暗号化キー
	 * @return secretKey SecretKeySpec
	 */
	private SecretKey getSecretKey(String key){
		MessageDigest msgDigest;
		SecretKey secretKey = null;
		try {
			msgDigest = MessageDigest.getInstance(KEY_DIGEST_ALGORITHM);
			msgDigest.update(key.getBytes());
			// SHA-256 gives 32 bytes, which the second loop below turns into 64 lowercase hex
			// characters.
			byte[] hash = msgDigest.digest();
			String output = "";
			for(int i=0;i<hash.length;i++){
				output += String.format("%02X,", hash[i]);
			}
			StringBuffer strbuf = new StringBuffer(hash.length * 2);
			for (int byteLoop = 0; hash.length > byteLoop; byteLoop++) {
				int bt = hash[byteLoop] & 0xff;
				// ハッシュ値を16進文字2ケタにする
				if (bt < 0x10) {
					strbuf.append("0");
				}
				strbuf.append(Integer.toHexString(bt));
			}
			String hashString = strbuf.toString();
			byte[] temp = hashString.getBytes();
			// The AES key is the first 32 bytes of that hex text, which are 32 hex-digit
			// characters and make a 256-bit key. The string always has 64 characters, so indices 0
			// to 31 exist.
			byte[] keyByte = new byte[32];
			for(int i=0;i<keyByte.length;i++){
				keyByte[i] = temp[i];
			}
			secretKey = new SecretKeySpec(keyByte,ALGORITHM_KEY);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "SHA-256 get failed : " + e.toString());
		}
		// null if SHA-256 is unavailable.
		return secretKey;
	} 
}
