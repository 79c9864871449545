package com.galnovio.graphlibray.effect;

/**
 * Native filter renderer; effectId is the ordinal of a FilterType.
 */
public class EffectBase {
    public EffectBase() {
        super();
    }
    public native void applyEffect(long srcAddr, long dstAddr, int effectId);
}
