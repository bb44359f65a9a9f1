/*
 * Callback interface; implementers receive the server player whose first combat hit connected.
 */
package com.example.generichenshin.api;

import net.minecraft.server.level.ServerPlayer;

/** Mighty Combat 第一击实际命中至少一个目标时回调。 */
public interface CombatHitHook {
    void onCombatFirstHit(ServerPlayer player);
}
