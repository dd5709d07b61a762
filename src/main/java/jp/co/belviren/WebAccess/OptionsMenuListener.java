/*
 * Single-method callback that passes an options Menu to its implementer for preparing.
 */
package jp.co.belviren.WebAccess;

import android.view.Menu;

public interface OptionsMenuListener {
	void onPrepareOptionsMenu(Menu menu);
}
