package com.galnovio.wonderfie.payment.error;

/**
 * The code and message a PaymentException carries.
 */
final class ErrorInfo {
	int code;
	String message;

	ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
