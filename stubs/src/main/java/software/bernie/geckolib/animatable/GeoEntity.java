// Stand-in for GeckoLib's animated entity: triggered animations are recorded by name.
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;

public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(String controllerName, String animName) {
        // The controllerName is ignored. GeckoLib's version plays the animation on that named
        // controller.
        standin.Recorder.record("geo anim " + animName + " on " + ((Entity) this).getId());
    }
}
