// Stand-in for Minecraft's NBT size accounter (the stand-in reads without a quota).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    /**
     * The quota is ignored; Minecraft's accounter throws once a read goes over it.
     */
    public static NbtAccounter create(long quota) { return new NbtAccounter(); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}
