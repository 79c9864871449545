// Stand-in: pause-on-scroll listener of the obfuscated image loader; it is Universal Image Loader's PauseOnScrollListener.
package com.c.a.b.f;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class c extends PauseOnScrollListener {

    /** Loading goes on while the list is dragged and pauses while it flings. */
    public c(ImageLoader imageLoader) {
        super(imageLoader, false, true);
    }
}
