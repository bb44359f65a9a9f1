// Stand-in for the player-animation library's controller layer: plays one animation from PlayerAnimResources and records play/end/stop.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractFadeModifier;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import standin.Recorder;

public class PlayerAnimationController implements IAnimation {
    private final AbstractClientPlayer player;
    private final List<AbstractFadeModifier> modifiers = new ArrayList<>();
    private ResourceLocation animation;
    private PlayerAnimResources.Animation data;
    private int tick;

    /**
     * The handler is never called here; the library's controller asks it each tick whether to
     * continue.
     */
    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
    }

    public void removeAllModifiers() { modifiers.clear(); }

    // False when no such animation is loaded; the layer is then left as it was.
    public boolean replaceAnimationWithFade(AbstractFadeModifier fade, ResourceLocation id, boolean fadeFromNothing) {
        PlayerAnimResources.Animation found = PlayerAnimResources.get(id);
        if (found == null) {
            record("missing " + id);
            return false;
        }
        // Fades are only listed for the record; nothing here blends any pose.
        if (fadeFromNothing || isActive()) modifiers.add(fade);
        animation = id;
        data = found;
        tick = 0;
        record("play " + id + " " + found.ticks() + "t" + (found.endless() ? " loop " : " ") + modifiers);
        return true;
    }

    public void stopTriggeredAnimation() {
        if (animation == null) return;
        record("stop " + animation);
        animation = null;
    }

    @Override
    public boolean isActive() { return animation != null; }

    @Override
    public void tick() {
        if (animation != null && ++tick >= data.ticks() && !data.endless()) {
            record("end " + animation);
            animation = null;
        }
    }

    private void record(String what) {
        Recorder.record("anim " + player.getName().getString() + " "
                + PlayerAnimationAccess.getPlayerAnimManager(player).nameOf(this) + " " + what);
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, int tick, Consumer<ResourceLocation> setter);
    }
}
