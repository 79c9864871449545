/*
 * Keeps a push-message link to a RabbitMQ broker for this device. onCreate derives two identifiers
 * and stores them in the "apn" preferences. It registers one with ApnDelegate, names the queue
 * after the other, configures the connection factory and starts a worker aimed at
 * CallBack_connect. CallBack_connect blocks on the queue and hands each message body to
 * handleMessage, which passes the message's "content" fields to ApnDelegate as a Bundle. onDestroy
 * stops the worker and the consumer, stops the service through ServiceStopper, then starts it
 * again.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.apn.ApnDelegate;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceInfo;
import com.galnovio.wonderfie.util.KeyedTextCodec;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfieapn.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RabbitmqService extends Service {
	/**
	 * Set from the client ID in onCreate and used as the queue name, the consumer tag and the
	 * argument to handleCancel on destroy.
	 */
	private String queueName;
	private WorkerThread client;
	private ConnectionFactory factory;
	/**
	 * Written on the worker thread in CallBack_connect and read in onDestroy; null until a
	 * connection has been set up.
	 */
	private QueueingConsumer consumer;

	@Override
	public void onCreate() {
		AppLog.info(getClass(), "onCreate");
		Context context = getApplicationContext();

		SharedPreferences sp = context.getSharedPreferences("apn", Context.MODE_PRIVATE);
		String sClientID = sp.getString("rabbitmq_clientID", "");
		// The ID is made once and then read back, so the date in its seed only matters on the day
		// it is first created; later days reuse the stored value.
		if (TextUtils.isEmpty(sClientID)) {

			String sClientIDSeed = DeviceInfo.getOrCreateDeviceId() + DeviceInfo.formatDate(new Date(), "yyyyMMdd");
			String md5 = CommonUtils.md5Hex(sClientIDSeed.getBytes());
			AppLog.info(RabbitmqService.class, "before encrypt:" + md5);

			sClientID = KeyedTextCodec.encode(md5, "YOUR_CLIENT_ID_KEY");
			AppLog.info(RabbitmqService.class, "after encrypt:" + sClientID);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("rabbitmq_clientID", sClientID);
			editor.commit();
		}

		String sClientIDReg = sp.getString("rabbitmq_clientID_reg", "");
		// The registration ID is likewise made once from the client ID joined to appName by a
		// semicolon; clearing only the client ID leaves the older registration ID in place.
		if (TextUtils.isEmpty(sClientIDReg)) {

			int appName = (R.string.app_name);
			String sClientIDSeed = sClientID + ";" + appName;
			AppLog.info(RabbitmqService.class, "before enc:" + sClientIDSeed);

			sClientIDReg = KeyedTextCodec.encode(sClientIDSeed, "YOUR_CLIENT_ID_KEY");
			AppLog.info(RabbitmqService.class, "after enc:" + sClientIDReg);

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("rabbitmq_clientID_reg", sClientIDReg);
			editor.commit();
		}

		WFApp.getInstance().setPlatform("android_rabbitmq");
		ApnDelegate.getInstance().register(context, sClientIDReg);

		// Each device consumes its own queue, named by its client ID.
		queueName = sClientID;
		factory = new ConnectionFactory();

		// A missing or non-numeric port throws here, so the setters after it are not applied, and
		// onCreate carries on.
		try {
			// The broker and its account are settings: config.ini [Rabbitmq].
			ConfigManager config = ConfigManager.getInstance();
			factory.setHost(config.getString("Rabbitmq", "host"));
			factory.setPort(Integer.parseInt(config.getString("Rabbitmq", "port")));
			factory.setUsername(config.getString("Rabbitmq", "user"));
			factory.setPassword(config.getString("Rabbitmq", "password"));
			factory.setVirtualHost("/");

		} catch (Exception e) {
			e.printStackTrace();
		}

		client = WorkerThread.getOrCreateWorker("hv_apn_service");
		client.setTarget(this, "CallBack_connect");

		HashMap<String, Object> param = new HashMap<String, Object>();
		client.setParams(param);
		client.requireNetwork();
		client.requireSdcard();
		client.setIntervalMinutes(60);
		client.startWorker();

		AppLog.info(getClass(), "connect");
		client.notifyWorker();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		AppLog.info(getClass(), "onStart()...");
	}
	
	@Override
	public void onRebind(Intent intent) {
		AppLog.info(getClass(), "onRebind()...");
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppLog.info(getClass(), "onBind()...");
		return null;
	}

	@Override
	public void onDestroy() {
		AppLog.info(getClass(), "onDestroy()...");
		// handleCancel on the QueueingConsumer makes its pending nextDelivery throw, which ends
		// the loop in CallBack_connect and lets that method close the connection.
		client.terminate(false);
		try {
			if (consumer != null) consumer.handleCancel(queueName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// ServiceStopper targets the same package-derived component name as the start request
		// below, so both act on this service.
		final ServiceStopper stopper = new ServiceStopper(this);
		stopper.stop();
		// restart the service on a background thread after stopping it
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent();
				String intentName = stopper.context.getApplicationContext().getPackageName() + ".RabbitmqService";
				intent.setClassName(stopper.context, intentName);

				if (stopper.context != null) {
					try {
						stopper.context.startService(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Expects a JSON object whose "content" member is itself an object, and copies each member as
	 * a string. For example, {"content":{"title":"Hi","id":5}} gives title "Hi" and id "5".
	 * Malformed JSON or a missing "content" object is logged, and the message is dropped.
	 */
	private void handleMessage(String message) {
		try {
			JSONObject message_json = new JSONObject(message);
			Bundle bundle = new Bundle();

			JSONObject content = message_json.getJSONObject("content");
			for (Iterator<String> iter = content.keys(); iter.hasNext(); ) {
				String key = iter.next();
				bundle.putString(key, content.getString(key));
			}

			ApnDelegate.getInstance().onPushMessage(bundle);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void CallBack_connect(Map<String, Object> param, Map<String, Object> result) {
		Connection connection = null;

		try {
			connection = factory.newConnection();
			Channel channel = connection.createChannel();

			channel.queueDeclare(queueName, false, false, true, null);
			AppLog.info(getClass(), " [*] Waiting for messages. " + "heartbeat is " + connection.getHeartbeat());

			consumer = new QueueingConsumer(channel);
			channel.basicConsume(queueName, true, queueName, consumer);

			// Only a failure in nextDelivery, such as the cancel from onDestroy, leaves this loop.
			while (true) {
				AppLog.warn(getClass(), "running rabbitmq delivery");
				QueueingConsumer.Delivery delivery;
				try {
					delivery = consumer.nextDelivery();

				} catch (Exception e) {
					AppLog.debug(getClass(), "error nextDelivery");
					e.printStackTrace();
					break;
				}

				String message = new String(delivery.getBody());
				AppLog.warn(getClass(), " [x] Received '" + message + "'");
				handleMessage(message);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (connection != null && connection.isOpen()) {
				AppLog.debug(getClass(), "connect");
				// Closes with a 10 millisecond timeout; a connection that never opened is skipped.
				connection.close(10);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		AppLog.debug(getClass(), "end");
	}
}
