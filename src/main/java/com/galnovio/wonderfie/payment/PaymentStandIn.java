// Stand-in: the pay step of the storage purchase (the code holds no billing SDK); it answers unpaid unless a test's own call set it paid.
package com.galnovio.wonderfie.payment;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentStandIn {
	/** Sent as the order's Payment field. */
	public static final String PAYMENT_WAY = "standin";

	private static boolean paid = false;

	private PaymentStandIn() {
	}

	/** For tests only: makes the following pay calls answer paid (true) or unpaid (false). */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	/**
	 * Pays the order {SoNbr, SoChkCode, SoAmount}. Returns the payment result, or null when unpaid.
	 */
	public static JSONObject pay(JSONObject orderInfo) {
		if (!paid) {
			return null;
		}
		try {
			JSONObject result = new JSONObject();
			result.put("SoNbr", orderInfo.optString("SoNbr"));
			result.put("SoAmount", orderInfo.optString("SoAmount"));
			result.put("state", "paid");
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
}
