// Stand-in for NeoForge's entity extension: persistent data and capabilities.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.capabilities.EntityCapability;

public interface IEntityExtension {
    CompoundTag getPersistentData();

    default <T> T getCapability(EntityCapability<T, Void> capability) { return getCapability(capability, null); }

    default <T, C> T getCapability(EntityCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }
}
