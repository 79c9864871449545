// Stand-in: task queue order of the obfuscated image loader; hands on to Universal Image Loader's QueueProcessingType.
package com.c.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public enum g {
    b(QueueProcessingType.LIFO);

    final QueueProcessingType processingType;

    g(QueueProcessingType processingType) {
        this.processingType = processingType;
    }

    public final QueueProcessingType toProcessingType() {
        return processingType;
    }
}
