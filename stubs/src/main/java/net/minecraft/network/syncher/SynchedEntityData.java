// Stand-in for Minecraft's synced entity data (the host shares entities between sides, nothing to sync).
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {}
}
