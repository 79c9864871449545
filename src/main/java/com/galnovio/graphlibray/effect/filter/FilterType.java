package com.galnovio.graphlibray.effect.filter;

/**
 * The native side gets the ordinal; the name is the stored key of a choice.
 */
public enum FilterType {
    Original
}
