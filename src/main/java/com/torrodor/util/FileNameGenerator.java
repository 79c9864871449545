package com.torrodor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names recorded files by the time of the call, e.g. "20190110_153000".
 */
public final class FileNameGenerator {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);

    public final String generateName() {
        return format.format(new Date());
    }
}
