/*
 * Builds and sends the two "so" calls: StorageSo creates an order for one item, and StoragePayment
 * submits a payment for an order. Each method returns ApiClient's result. Any exception while
 * building or sending prints its stack trace and becomes ApiClient.errorResult.
 */
package com.galnovio.wonderfie.payment.request;

import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.util.CommonUtils;

public final class StorageOrder {
	
	public static LoadResult buildItemRequest(StorageItem item) {
		try {
			ApiRequest request = new ApiRequest("so", "StorageSo", true, true);
			request.addParam("ItemCode", item.getItemCode());
			// The quantity comes from the item's DefaultQty value, or 1 when absent. It is read
			// from the map directly because StorageItem has no getter for it.
			request.addParam("Qty", "" + CommonUtils.getInt(item.values, "DefaultQty", 1));
			request.addParam("Price", String.valueOf(item.getPrice()));
			request.addParam("Currency", item.getCurrency());
			return ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			return ApiClient.errorResult();
		}
	}
	
	public static LoadResult buildPaymentRequest(String soNbr, String soChkCode, 
			float soAmount, String paymentWay, String paymentResult) {
		try {
			ApiRequest request = new ApiRequest("so", "StoragePayment");
			request.addParam("SoNbr", soNbr);
			request.addParam("SoChkCode", soChkCode);
			// The float is sent as its String.valueOf text, so 9.9f becomes "9.9".
			request.addParam("SoAmount", String.valueOf(soAmount));
			request.addParam("Payment", paymentWay);
			request.addParam("PaymentInfo", paymentResult);
			return ApiClient.send(request);
		} catch (Exception e) {
			e.printStackTrace();
			return ApiClient.errorResult();
		}
	}

}
