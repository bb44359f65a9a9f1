// Stand-in for NeoForge's payload context: the player on the receiving side and its work queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task on the receiving side's next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
