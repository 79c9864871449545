/*
 * Stops the service named by the context's package name followed by ".RabbitmqService", using an
 * explicit intent; RabbitmqService.onDestroy calls it before starting that same name again.
 */
package com.galnovio.wonderfie.apn.rabbitmq;

import android.content.Context;
import android.content.Intent;

import com.galnovio.wonderfie.log.AppLog;

public final class ServiceStopper {
	Context context = null;

	public ServiceStopper(Context context) {
		this.context = context;
	}

	public final void stop() {
		final Intent intent = new Intent();

		String intentName = this.context.getApplicationContext().getPackageName() + ".RabbitmqService";
		AppLog.debug(this.getClass(), "RabbitmqService:" + intentName);
		intent.setClassName(this.context, intentName);

		if (this.context != null) context.stopService(intent);
	}
}
