// Stand-in: the native filter renderer behind EffectBase.applyEffect, in plain Java.
package stubnative;

import com.galnovio.graphlibray.effect.EffectBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EffectBase.class)
public class ShadowEffectBase {

    // FilterType lists only Original, which changes nothing: the picture is copied
    @Implementation
    protected void applyEffect(long srcAddr, long dstAddr, int effectId) {
        Pixels p = Pixels.of(srcAddr);
        if (p != null) {
            p.to(dstAddr);
        }
    }
}
