/*
 * Puts the krcsm riders listed in HenshinConfig.KRC_SM_RIDERS under a shared
 * RiderHenshinController. Every public method forwards to one static instance, so tick,
 * tryHenshin, isActive, clear and restoreMainHand all act on the same per-player state.
 */
package com.example.generichenshin.compat.krcsm;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.RiderHenshinController;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** krcsm 骑士（HenshinConfig.KRC_SM_RIDERS，总开关+单骑士开关）的变身接管；时间节点取 riders.<骑士名>。 */
public final class KrcsmCompatController {

    /**
     * The rider list is copied once, when the class initialises.
     */
    private static final List<String> RIDERS = List.of(HenshinConfig.KRC_SM_RIDERS);
    /**
     * The predicate reads the global krcsm switch and the per-rider switch every time it runs. A
     * rider must also be in the fixed list to count.
     */
    private static final RiderHenshinController C = new RiderHenshinController(
            k -> HenshinConfig.isKrcsmCompatEnabled() && RIDERS.contains(k) && HenshinConfig.isKrcsmRiderEnabled(k), true);

    private KrcsmCompatController() {}

    public static void tick(ServerPlayer player) { C.tick(player); }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) { return C.tryHenshin(player, initial); }

    public static boolean isActive(UUID id) { return C.isActive(id); }

    public static void clear(UUID id) { C.clear(id); }

    public static void restoreMainHand(ServerPlayer player) { C.restoreMainHand(player); }
}
