// Stand-in for Minecraft's numeric NBT tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() { return getAsNumber().intValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    @Override
    public Tag copy() { return this; }

    /**
     * Prints the bare number; Minecraft's SNBT adds a type suffix such as L or f.
     */
    @Override
    public String toString() { return getAsNumber().toString(); }

    @Override
    public boolean equals(Object o) { return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber()); }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }
}
