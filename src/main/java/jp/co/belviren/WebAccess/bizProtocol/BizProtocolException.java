/*
 * Checked exception that carries the cause when a URL cannot be parsed or a connection cannot be
 * opened.
 */
package jp.co.belviren.WebAccess.bizProtocol;

public class BizProtocolException extends Exception {
	private static final long serialVersionUID = 1L;
	public BizProtocolException(Throwable e) {
		super(e);
	}
}
