/*
 * Encrypts or decrypts a whole file into another file with AES, streaming the data through a
 * 1024-byte copy loop. Both directions derive the key the same way: the passphrase first goes
 * through TextEncryption, then getSecretKey hashes it with SHA-256. Because of this, decrypt only
 * restores a file written by encrypt with the same passphrase. Cipher setup failures are logged
 * and swallowed, while I/O errors reach the caller.
 */
package jp.co.belviren.WebAccess.biz;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryption {
	private static final String ALGORITHM = "AES/ECB/PKCS7Padding";
	private static final String ALGORITHM_KEY = "AES";
	private static final String KEY_DIGEST_ALGORITHM = "SHA-256";
	private static final String TAG = "FileEncryption";

	/**
	 * Single shared instance; the private constructor leaves getInstance as the only way in.
	 */
	public static final FileEncryption mInstance = new FileEncryption();

	private final String BIZ_PROFILE_PASSWORD = "PROFILE_PASSWORD_PLACEHOLDER";
	
	private FileEncryption() {

	}

	public static FileEncryption getInstance() {
		return mInstance;
	}

	public void encrypt(File inFile, File outFile, String pass) throws IOException {
	    try {
	    	TextEncryption textEncryption = TextEncryption.getInstance();
	    	// The key depends on TextEncryption's output rather than the raw passphrase, and
	    	// decrypt repeats this step to get the same key.
	    	String encrypt_pass = textEncryption.encrypt(pass);
	    	
			InputStream inStream = new BufferedInputStream(new FileInputStream(inFile));
	        final Cipher cipher = Cipher.getInstance(ALGORITHM);
	        
	        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(encrypt_pass));
	        
	        final OutputStream outStream = new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)), cipher);
			
			copy(inStream, outStream);
			outStream.flush();

			// Closing the CipherOutputStream finishes the cipher and writes the last padded block,
			// which flush alone does not write; without it the file would not decrypt.
			outStream.close();
			inStream.close();
	    
		}catch(final NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "Algorithm not found :" + e.toString());
	    }catch(final NoSuchPaddingException e) {
	    	e.printStackTrace();
			Log.e(TAG, "Padding is injustice :" + e.toString());
	    }catch(final InvalidKeyException e) {
	    	e.printStackTrace();
			Log.e(TAG, "Key is injustice :" + e.toString());
	    }
	}

	public void decrypt(File inFile, File outFile, String pass) throws IOException {
	    try {
	    	TextEncryption textEncryption = TextEncryption.getInstance();
	    	String encrypt_pass = textEncryption.encrypt(pass);
	    	
	        final Cipher cipher = Cipher.getInstance(ALGORITHM);
	        
	        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(encrypt_pass));
			// Here the cipher wraps the input instead, so bytes are decrypted as copy reads them.
			InputStream inStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(inFile)), cipher);
	        final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile));

			copy(inStream, outStream);

			inStream.close();
			outStream.flush();
			outStream.close();
	    
		}catch(final NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(TAG, "Algorithm not found :" + e.toString());
	    }catch(final NoSuchPaddingException e) {
	    	e.printStackTrace();
			Log.e(TAG, "Padding is injustice :" + e.toString());
	    }catch(final InvalidKeyException e) {
	    	e.printStackTrace();
			Log.e(TAG, "Key is injustice :" + e.toString());
	    }
        
	}
	
	
	/**
	 * Builds the key from the SHA-256 digest as follows: the 32-byte digest becomes 64 lowercase
	 * hex characters, and the bytes of the first 32 characters form the AES key. Returns null if
	 * SHA-256 is unavailable.
	 */
	private SecretKey getSecretKey(String key) {
		SecretKey secretKey = null;
		
		try {
			MessageDigest msgDigest = MessageDigest.getInstance(KEY_DIGEST_ALGORITHM); 

			msgDigest.update(key.getBytes());

			byte[] hash = msgDigest.digest();

			StringBuffer strbuf;

			int byteLoop, bt, keyLoop;

			strbuf = new StringBuffer(hash.length * 2);

			for (byteLoop = 0; hash.length > byteLoop; ++byteLoop) {
				// Masking with 0xff maps the signed byte to 0..255, so byte -1 becomes 255 and
				// prints as "ff".
				bt = hash[byteLoop] & 0xff;

				// toHexString drops leading zeros, so values below 16 get a "0" prefix; byte 10
				// gives "0a", keeping two characters per byte.
				if (bt < 0x10) {
					strbuf.append("0");
				}

				strbuf.append(Integer.toHexString(bt));
			}

			// the first 32 characters of the hex digest become the key bytes
			String hashString = strbuf.toString();
			byte[] temp		= hashString.getBytes();
			// 32 bytes give a 256-bit AES key, built from half of the 64-character hex string.
			byte[] keyByte	= new byte[32];
			for(keyLoop = 0; keyByte.length > keyLoop; ++keyLoop) {
				keyByte[keyLoop] = temp[keyLoop];
			}
			
			secretKey = new SecretKeySpec(keyByte, ALGORITHM_KEY);

		}catch(final NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        Log.e(TAG, KEY_DIGEST_ALGORITHM + " get failed : " + e.toString());
	    }
		
		return secretKey;
		
	}

	private void copy(final InputStream inStream, final OutputStream outStream) throws IOException {
		final byte[] buf = new byte[1024];
		while(true) {
			final int length = inStream.read(buf);
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually read, which may be fewer than 1024.
			if(length <= 0) {
				break;
			}
			outStream.write(buf, 0, length);
		}
	}
	
}
