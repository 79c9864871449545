/*
 * The purchase runs as three chained loads on the same PaymentHandler. initViews fetches the
 * storage items into the adapter. A tap on the buy button orders the selected item, and pay()
 * charges the returned order through PaymentStandIn before the final load reports it. Each step
 * starts only from the previous step's callback, and any error stops the chain with a toast. Only
 * a reported payment broadcasts, runs the triggers and closes the screen with RESULT_OK.
 */
package com.galnovio.wonderfie.payment.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadRequest;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.loader.ResponseCallback;
import com.galnovio.wonderfie.payment.IPaymentTrigger;
import com.galnovio.wonderfie.payment.PaymentStandIn;
import com.galnovio.wonderfie.payment.adapter.PaymentAdapter;
import com.galnovio.wonderfie.payment.handler.PaymentHandler;
import com.galnovio.wonderfie.payment.request.StorageItem;
import com.galnovio.wonderfiepayment.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Buys storage space: lists the storage items, orders the chosen one (so/StorageSo), pays it and
 * reports the payment (so/StoragePayment). The new space info is broadcast as
 * ...action.space.purchased with the extra "purchase_result".
 */
public class WFPaymentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept for the whole activity, since all three loads and their callbacks go through it.
	 */
	private PaymentHandler handler;
	/**
	 * Stays null until the item list arrives, so nothing can be selected or bought before then.
	 */
	private PaymentAdapter adapter;
	private ListView listView;
	private Button buyButton;

	@Override
	protected final int getLayoutId() {
		return R.layout.wf_payment_activity;
	}

	@Override
	protected final String getTitleText() {
		return getString(R.string.wf_payment_title);
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_payment);
	}

	@Override
	protected final void initViews(Bundle savedInstanceState) {
		handler = new PaymentHandler(this);
		listView = (ListView) findViewById(R.id.payment_list);
		buyButton = (Button) findViewById(R.id.payment_buy);
		// Nothing can be bought until an item is chosen.
		buyButton.setEnabled(false);
		buyButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				// Enabled only here, so onClick always finds an adapter with a selected position.
				buyButton.setEnabled(true);
			}
		});

		LoadRequest request = new LoadRequest();
		request.setForce(true);
		request.setShowProgress(true);
		handler.load(PaymentHandler.TASK_GET_STORAGE_ITEMS, request, new ResponseCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(LoadResult result) {
				// As in the loaders, isSuccess() true marks the error case, so the message is
				// shown and the list stays without an adapter.
				if (result.isSuccess()) {
					Toast.makeText(WFPaymentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				Map<String, Object> data = (Map<String, Object>) result.getData();
				// The loader's data is a map whose "storageItems" entry holds the rows to list.
				adapter = new PaymentAdapter(WFPaymentActivity.this, (List<StorageItem>) data.get("storageItems"));
				listView.setAdapter(adapter);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.payment_buy) {
			// Reads the position set by the last row tap, so the order is for the row highlighted
			// in the list.
			StorageItem item = (StorageItem) adapter.getItem(adapter.getSelectedPosition());
			LoadRequest request = new LoadRequest(item);
			request.setForce(true);
			request.setShowProgress(true);
			// 下单
			handler.load(PaymentHandler.TASK_REQUEST_ITEM, request, new ResponseCallback() {
				@Override
				public void onResult(LoadResult result) {
					// An error here ends the purchase before anything is paid.
					if (result.isSuccess()) {
						Toast.makeText(WFPaymentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					} else {
						// The order JSON the server returned is passed on unchanged, so the same
						// SoNbr goes to both the payment and the report.
						pay((JSONObject) result.getData());
					}
				}
			});
		}
	}

	/**
	 * The order is only reported to the server once it is paid; an unpaid order stays on this
	 * screen with a message.
	 */
	private void pay(JSONObject orderInfo) {
		// A null answer means the order was not paid, and nothing is sent to the server.
		JSONObject paymentResult = PaymentStandIn.pay(orderInfo);
		if (paymentResult == null) {
			Toast.makeText(this, R.string.wf_payment_unpaid, Toast.LENGTH_LONG).show();
			return;
		}
		// The report carries the server's order, the payment answer and the payment way together
		// under these keys.
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("orderInfo", orderInfo);
		payload.put("paymentResult", paymentResult);
		payload.put("payment_way", PaymentStandIn.PAYMENT_WAY);
		LoadRequest request = new LoadRequest(payload);
		request.setForce(true);
		request.setShowProgress(true);
		handler.load(PaymentHandler.TASK_REQUEST_PAYMENT, request, new ResponseCallback() {
			@Override
			public void onResult(LoadResult result) {
				// The payment went through but the server did not accept the report; the screen
				// stays open with its message.
				if (result.isSuccess()) {
					Toast.makeText(WFPaymentActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				// The answer carries the new space info in the shape the profile page shows.
				JSONObject data = (JSONObject) result.getData();
				JSONObject storageInfo = data.optJSONObject("StorageInfo");
				Bundle extras = new Bundle();
				// When StorageInfo is absent, optJSONObject gives null and the extra holds the
				// text "null".
				extras.putString("purchase_result", String.valueOf(storageInfo));
				WFApp.getInstance().sendAppBroadcast("com.galnovio.wonderfie.action.space.purchased", extras);

				// Each trigger is created through its no-argument constructor. A class that fails
				// to load or throws is only printed, so the remaining triggers still run and the
				// screen still closes.
				for (String trigger : IPaymentTrigger.triggers) {
					try {
						Class<?> c = Class.forName(trigger);
						((IPaymentTrigger) c.newInstance()).paymentSuccess();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Tells the page that started this one that space was bought.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
}
