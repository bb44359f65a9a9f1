/*
 * Mixin that cancels Player.attack at its head while DazeControl reports the player dazed, so no
 * attack logic runs during the daze.
 */
package com.example.generichenshin.mixin;

import com.example.generichenshin.service.DazeControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerAttackGateMixin {
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void genericHenshin$blockDazedAttack(Entity target, CallbackInfo ci) {
        // The double cast reaches the Player instance that the mixin is applied to.
        Player self = (Player) (Object) this;
        // 硬直期间直接阻断攻击
        if (DazeControl.isDazed(self)) {
            ci.cancel();
        }
    }
}
