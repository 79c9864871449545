// Stand-in: the sticky grid's header adapter interface under the names the code calls, handed on to the served StickyGridHeadersBaseAdapter.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;

/**
 * Items are grouped under headers; item positions run on across headers, so header 1's first
 * item is position b(0). The served grid reads the adapter through StickyGridHeadersBaseAdapter,
 * whose three members pass straight to b, f and a.
 */
public interface a extends StickyGridHeadersBaseAdapter {

    /** Number of items under the given header. */
    int b(int header);

    /** Number of headers. */
    int f();

    /** The view for the given header, reusing convertView when it is not null. */
    View a(int header, View convertView);

    @Override
    default int getCountForHeader(int header) {
        return b(header);
    }

    @Override
    default int getNumHeaders() {
        return f();
    }

    @Override
    default View getHeaderView(int header, View convertView, ViewGroup parent) {
        return a(header, convertView);
    }
}
