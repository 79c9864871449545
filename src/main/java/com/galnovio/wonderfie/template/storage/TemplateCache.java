package com.galnovio.wonderfie.template.storage;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.sync.PluginCacheUtil;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads cached plugin rows for one operation and plugin, and turns them into templates of
 * tempType.
 */
public class TemplateCache {
	private String operation = "";
	private String plugin = "";
	private int tempType;
	private Object monitor = new Object();

	public TemplateCache(String operation, String plugin, int tempType) {
		this.operation = operation;
		this.tempType = tempType;
		this.plugin = plugin;
	}

	public final boolean executeOn(BaseActivity activity) {
		boolean result = false;
		// checkPlugin calls are serialized only per TemplateCache instance.
		synchronized (monitor) {
			result = PluginCacheUtil.checkPlugin(activity, operation, plugin);
		}
		return result;
	}

	public final List<TemplateObject> listSorted(String orderColumn) {
		// orderColumn goes into the condition text as given, so it must be a bare column name.
		// "1=1" matches every row.
		CacheResult result = CacheResult.fromQuery(
				"1=1 order by " + orderColumn + " desc", operation, plugin);
		return buildList(result);
	}

	private List<TemplateObject> buildList(CacheResult result) {
		List<TemplateObject> list = new ArrayList<TemplateObject>();
		if (result != null) {
			// skip rows whose template sequence was already added
			List<Integer> tempSeqList = new ArrayList<Integer>();
			while (result.moveNext()) {
				TemplateObject template = TemplateObjectFactory
						.create(tempType);
				template.setRowData(result.toMap());
				template.parseData();
				if (!tempSeqList.contains(template.getSeq())) {
					list.add(template);
					tempSeqList.add(template.getSeq());
				}
			}
		}
		return list;
	}

	public final void clear() {
		// The argument order here is plugin then operation, the reverse of fromQuery.
		PluginCacheUtil.clearPlugin(plugin, operation);
	}
}
