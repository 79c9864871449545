package com.galnovio.wonderfie.cache;

import java.util.Map;

/**
 * Told of each inform row (plugin, cacheType, param) the server has announced. The classes named
 * in triggers are created by reflection through their no-argument constructors.
 */
public interface IInformChecker {
    String[] triggers = {
            "com.galnovio.wonderfie.book.InformChecker",
            "com.galnovio.wonderfie.source.InformChecker"
    };

    void inform(Map<String, Object> inform);
}
