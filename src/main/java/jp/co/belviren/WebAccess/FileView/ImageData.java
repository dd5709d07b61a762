/*
 * Keeps a static 30-slot ring of cache states for numbered images, each stored in a temp_image
 * file under external storage named by its slot. Image n uses slot n % 30, and number[] records
 * which image currently owns each slot. A flag is read or set only when that owner matches, so an
 * image that has lost its slot reads as not cached. init must run before use.
 */
package jp.co.belviren.WebAccess.FileView;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

public class ImageData
{
    public final static int IMAGE_NUMBER = 30;
        
    private static int[] number = new int[IMAGE_NUMBER];
    private static boolean[] isCache = new boolean[IMAGE_NUMBER];
    private final static String TAG = "ImageData";
    
    public static void init()
    {
        for( int i=0; i<IMAGE_NUMBER; ++i)
        {
            // -1 marks a slot with no owner, since image numbers are never negative here.
            number[i] = -1; //setされていない
            isCache[i] = false;
        }
    }
    
    //ダウンロード開始した時点で、すでにイメージがセットされていたらリセット
    //this is for caution!!!! do not call after set binary data
    public static void resetImage(int _number)
    {
        // Takes the slot for this number unconditionally and marks it not cached, even if another
        // image owned it.
        number[_number % IMAGE_NUMBER] = _number;        
        isCache[_number % IMAGE_NUMBER] = false;
    }
    
    //ダウンロードが終わった時点で、キャッシュがセットされてたら呼ぶ。
    public static void setImage(int _number)
    {
        // Claims the slot only if another number holds it. If this number already owns it, its
        // cache flag is kept.
        if (number[_number % IMAGE_NUMBER] != _number) {
            number[_number % IMAGE_NUMBER] = _number;
            isCache[_number % IMAGE_NUMBER] = false;
        }        
    }
    
    //ダウンロードが終わった時点で、キャッシュがセットされてたら呼ぶ。
    public static void setCache(int _number)
    {
        if (number[_number % IMAGE_NUMBER] == _number) {
            isCache[_number % IMAGE_NUMBER] = true;            
        }
    }
    
    //指定されたイメージがキャッシュ済みか
    public static boolean isCache(int _number)
    {
        // Example: images 1 and 31 share slot 1. After image 31 claims it, isCache(1) returns
        // false whatever the flag holds.
        if (number[_number % IMAGE_NUMBER] == _number) { 
            return isCache[_number % IMAGE_NUMBER];
        }
        return false;    
    }
    
    //指定されたイメージを返す
    public static Drawable getImage(int _number)
    {
        Drawable drawable = null;
        try {
            //Fileポインタを新規作成して返す。
            String FileName = Environment.getExternalStorageDirectory() + "/Buffalo/WebAccess/Temp/temp_image"
                    + Integer.toString(_number % IMAGE_NUMBER);
            //キャッシュ済でイメージをセットしたものがキャッシュ済であること
            if ((number[_number % IMAGE_NUMBER] == _number) &&
                    (isCache[_number % IMAGE_NUMBER])) {
                // The file is named by slot, not by number, so the ownership check above is what
                // keeps one image from being shown as another.
                drawable  = new BitmapDrawable(FileName);
            } else {
                Log.w(TAG, "getImage : not found : " + FileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "[Drawable] OutOfMemoryError");
        }
        // Null when the image is not owned or not cached, or when loading throws or runs out of
        // memory.
        return drawable;
    }
    
}
