/*
 * Single-method callback asking an implementer to refresh its list.
 */
package jp.co.belviren.WebAccess;

public interface NotificationCallBack {
	void refreshList();
}
