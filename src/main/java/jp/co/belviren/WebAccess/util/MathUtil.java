/*
 * Passes float square roots through to the platform FloatMath helper.
 */
package jp.co.belviren.WebAccess.util;

import android.util.FloatMath;

public class MathUtil {

	public static float sqrt(float seed) {
		return FloatMath.sqrt(seed);
	}

}
