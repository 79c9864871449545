/*
 * Checked exception that carries an ErrorInfo built from a code and a message. The message also
 * becomes the exception's own message, and an optional cause is passed through.
 */
package com.galnovio.wonderfie.payment.error;

public final class PaymentException extends Exception {
	ErrorInfo error;

	private PaymentException(ErrorInfo error) {
		this(error, null);
	}

	public PaymentException(int code, String message) {
		this(new ErrorInfo(code, message));
	}
	
	private PaymentException(ErrorInfo errorInfo, Exception e) {
		super(errorInfo.message, e);
		this.error = errorInfo;
	}

	public PaymentException(int code, String message, Exception e) {
		this(new ErrorInfo(code, message), e);
	}
}
