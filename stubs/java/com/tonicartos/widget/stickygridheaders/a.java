// Stand-in: the sticky grid's header adapter interface under the names the code calls.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Items are grouped under headers; item positions run on across headers, so header 1's first
 * item is position b(0).
 */
public interface a extends ListAdapter {

    /** Number of items under the given header. */
    int b(int header);

    /** Number of headers. */
    int f();

    /** The view for the given header, reusing convertView when it is not null. */
    View a(int header, View convertView);
}
