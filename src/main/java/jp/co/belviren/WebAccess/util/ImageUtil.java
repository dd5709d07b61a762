/*
 * Decodes image files into Bitmaps, either at full size or bounded by a width and height box.
 * resizeImageFile reads only the image bounds first, then picks an integer subsample so the decode
 * stays small. If the decoded result still exceeds the box, resizeImage scales it exactly, keeping
 * its proportions.
 */
package jp.co.belviren.WebAccess.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Image Util Class
 * ImageUtil
 */
public class ImageUtil {

    private static final String TAG = "ImageUtil";

    /**
     *
     * @param file
     * @return ImageBitmap
     */
    public static Bitmap openImageFile(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(file, options);
    }

    public static Bitmap resizeImageFile(String file, int limitWidth, int limitHeight) {

        // Image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        // For a portrait image the box is turned to match, so the longer limit applies to the
        // longer side.
        if(options.outWidth < options.outHeight) {
            int temp = limitWidth;
            limitWidth = limitHeight;
            limitHeight = temp;
        }

        if(limitWidth != 0 && limitHeight != 0) {
            // Example: a 4000x3000 image in a 1000x800 box gives scaleW 5, scaleH 4 and scale 4,
            // so it decodes at 1000x750. An image already smaller than the box gives scale 0,
            // which decodes at full size. The decoder may round the sample size to a power of two.
            int scaleW = options.outWidth / limitWidth + 1;
            int scaleH = options.outHeight / limitHeight + 1;
            int scale = Math.max(scaleW, scaleH) - 1;

            options.inSampleSize = scale;
        }

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        Bitmap bit = BitmapFactory.decodeFile(file, options);

        if(bit != null) {
            // Subsampling only divides by whole steps, so an exact scale is applied only when the
            // result still overflows the box.
            if(limitWidth != 0 && limitHeight != 0 && (bit.getWidth() > limitWidth || bit.getHeight() > limitHeight)) {
                bit = resizeImage(bit, limitWidth, limitHeight);
            }
        } else {
            Log.w(TAG, "Broken Bitmap Data : file = " + file);
        }

        return bit;
    }

    public static Bitmap resizeImage(Bitmap src, int limitWidth, int limitHeight) {
        int width = src.getWidth();
        int height = src.getHeight();
        float scaleWidth = ((float)limitWidth)/(float)width;
        float scaleHeight = ((float)limitHeight)/(float)height;

        // The smaller ratio keeps the aspect ratio: 1200x900 into 1000x800 scales by about 0.833
        // to give 1000x750.
        float scale = Math.min(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
    }
}
