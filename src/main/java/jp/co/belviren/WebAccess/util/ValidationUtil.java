/*
 * Static checks for a NAS name. The name must be 3 to 20 characters long, counting both ends, and
 * may use only ASCII letters, digits, underscore and hyphen. The character pattern is compiled on
 * first use and cached in a static field.
 */
package jp.co.belviren.WebAccess.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * check data
 *
 */
public class ValidationUtil {

    private static String TAG = ValidationUtil.class.getSimpleName();
    private static Pattern mInputCharPatternOfNasComName;

    private ValidationUtil() {}

    public static boolean isValidForLengthOfNasComName(String nasComName) {

        Log.d(TAG, "isValidForLengthOfNasComName was called.");

        if(nasComName != null &&
            nasComName.length() >= 3 &&
            nasComName.length() <= 20)
        {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isValidateForInputCharPatternOfNasComName(String nasComName) {

        Log.d(TAG, "isValidateForInputCharPatternOfNasComName was called.");

        if(mInputCharPatternOfNasComName == null) {
            // matches() requires the whole input to fit, so the lazy quantifier still covers every
            // character and an empty name fails.
            mInputCharPatternOfNasComName = Pattern.compile("[a-zA-Z0-9_-]+?");
        }

        Matcher m = mInputCharPatternOfNasComName.matcher(nasComName);

        return m.matches();
    }
}
