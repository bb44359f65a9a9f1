// Stand-in for GeckoLib's per-animatable state cache.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Concrete and holds only the animatable here, while GeckoLib's AnimatableInstanceCache is
 * abstract.
 */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) { this.animatable = animatable; }
}
