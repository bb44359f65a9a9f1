// Stand-in for GeckoLib's animation manager (the mod registers no controllers).
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public final class AnimatableManager<T extends GeoAnimatable> {
    private AnimatableManager() {}

    public static final class ControllerRegistrar {}
}
