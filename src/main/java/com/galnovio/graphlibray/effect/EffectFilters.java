/*
 * Lists every FilterType in declaration order, so a list position equals the ordinal the native
 * side receives.
 */
package com.galnovio.graphlibray.effect;

import com.galnovio.graphlibray.effect.filter.FilterType;

import java.util.Arrays;
import java.util.List;

public final class EffectFilters {
    // In ordinal order
    public static List<FilterType> getFilterTypes() {
        return Arrays.asList(FilterType.values());
    }
}
