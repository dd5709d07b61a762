/*
 * Checked exception that wraps another throwable as its cause.
 */
package jp.co.belviren.WebAccess.protocol;

public class NasProtocolException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public NasProtocolException(Throwable throwable) {
		super(throwable);
	}
}
