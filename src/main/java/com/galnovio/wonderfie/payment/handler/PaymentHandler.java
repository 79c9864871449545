/*
 * Runs three payment tasks for an AsyncLoader bound to an activity: listing storage items from the
 * local cache, ordering one item, and submitting a payment result for an order. fetch picks the
 * task by its id and returns that task's LoadResult. The order and payment tasks build their
 * requests through StorageOrder. A task id outside the three constants yields null.
 */
package com.galnovio.wonderfie.payment.handler;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.payment.request.StorageItem;
import com.galnovio.wonderfie.payment.request.StorageOrder;
import com.galnovio.wonderfiepayment.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PaymentHandler extends AsyncLoader {
	
	public static final int TASK_GET_STORAGE_ITEMS = 2014120801;
	public static final int TASK_REQUEST_ITEM = 2014120901;
	public static final int TASK_REQUEST_PAYMENT = 2014120902;
	
	public PaymentHandler(Activity callbackActivity) {
		super(callbackActivity);
	}
	
	@Override
	public LoadResult fetch(int taskId, LoadRequest request) {
		LoadResult result = null;
		switch(taskId) {
			case TASK_GET_STORAGE_ITEMS: {
				result = new LoadResult();
				// The cast assumes the activity is a BaseActivity. With no cached entry, the task
				// fails with the network error message instead of returning an empty list.
				if (!StorageItem.hasCachedItems((BaseActivity) this.getActivity())) {
					result = ApiClient.errorResult();
					result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
				} else {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("storageItems", StorageItem.loadItems());
					result.setData(data);
				}
				break;
			}
			case TASK_REQUEST_ITEM: {
				// The payload for this task must be a StorageItem, or the cast throws.
				StorageItem item = (StorageItem) request.getPayload();
				result = StorageOrder.buildItemRequest(item);
				break;
			}
			case TASK_REQUEST_PAYMENT: {
				result = buildOrderResult(request);
				break;
			}
		}
		return result;
	}
	
	/**
	 * The payload must be a map with "orderInfo" as a JSONObject holding SoNbr, SoChkCode and
	 * SoAmount, "paymentResult" whose string form parses as JSON, and "payment_way" as a String. A
	 * missing key, a failed cast or a non-numeric amount ends in the catch and the generic error
	 * result.
	 */
	@SuppressWarnings("unchecked")
	private static LoadResult buildOrderResult(LoadRequest request) {
		LoadResult result = new LoadResult();
		try {
			Map<String, Object> payload = (Map<String, Object>) request.getPayload();
			JSONObject orderInfo = (JSONObject) payload.get("orderInfo");
			// Parsing the string form checks that the payment result is valid JSON before it is
			// sent on.
			JSONObject paymentResult = new JSONObject(payload.get("paymentResult").toString());
			String paymentWay = (String) payload.get("payment_way");
			result = StorageOrder.buildPaymentRequest(
					orderInfo.getString("SoNbr"), 
					orderInfo.getString("SoChkCode"), 
					Float.valueOf(orderInfo.getString("SoAmount")), 
					paymentWay, 
					paymentResult.toString());
		} catch (Exception e) {
			e.printStackTrace();
			result = ApiClient.errorResult();
		}
		return result;
	}

}
