// Stand-in: xUtils 2 request parameters (text fields and files) for HttpUtils.sendSync; xUtils 2 is not served by a registry.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    /** Fields in the order they were added; each value is a String or a File. */
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public final void a(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public final void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file);
    }

    public final int size() {
        return names.size();
    }

    public final String nameAt(int index) {
        return names.get(index);
    }

    public final Object valueAt(int index) {
        return values.get(index);
    }

    public final boolean hasFiles() {
        for (Object value : values) {
            if (value instanceof File) {
                return true;
            }
        }
        return false;
    }
}
