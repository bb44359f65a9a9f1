/*
 * Callback interface; implementers receive the punching server player and the heavy flag.
 */
package com.example.generichenshin.api;

import net.minecraft.server.level.ServerPlayer;

/** Mighty Combat 连段第一击挥出时回调（heavy = 右键重击）。 */
public interface FirstPunchHook {
    void onFirstPunch(ServerPlayer player, boolean heavy);
}
