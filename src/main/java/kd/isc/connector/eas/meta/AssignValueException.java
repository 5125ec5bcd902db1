/*
 * Wraps a failure while assigning one property, naming it and keeping the cause.
 */
package kd.isc.connector.eas.meta;

public class AssignValueException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public AssignValueException(String property, Throwable e) {
		super("赋值字段[" + property + "]时异常：", e);
	}
}
