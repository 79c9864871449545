package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Bound by the widget's stack view (setRemoteAdapter); each widget gets its own factory.
 */
public class AppWidgetService_book extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AppWidgetViewsFactory();
	}
}
