// Stand-in for Minecraft's open container menu (the host has no container screens to sync).
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /**
     * Sends nothing; Minecraft syncs changed slots to the client.
     */
    public void broadcastChanges() {}
}
