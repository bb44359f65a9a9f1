// Stand-in for Minecraft's list NBT tag.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : this) l.add(t.copy());
        return l;
    }

    public CompoundTag getCompound(int i) {
        // A negative index throws here, since only the upper bound is checked; Minecraft returns
        // an empty compound.
        return i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) { return i < size() ? get(i).getAsString() : ""; }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(isEmpty() ? TAG_END : get(0).getId());
        out.writeInt(size());
        for (Tag t : this) t.write(out);
    }

    static ListTag read(DataInput in) throws IOException {
        byte id = in.readByte();
        int n = in.readInt();
        ListTag l = new ListTag();
        for (int i = 0; i < n; i++) l.add(Tag.read(id, in));
        return l;
    }
}
