// Stand-in for KRC's entity attachments: the ability tick, the ability cooldown (counted down each tick by KamenRiderCraftCore) and the ability in use, saved with the player.
package com.kelco.kamenridercraft.attachments;

import com.kelco.kamenridercraft.KamenRiderCraftCore;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentTypes {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, KamenRiderCraftCore.MODID);

    public static final Supplier<AttachmentType<Integer>> ABILITY_TICK = ATTACHMENT_TYPES.register("ability_tick", () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build());
    public static final Supplier<AttachmentType<Integer>> ABILITY_COOLDOWN = ATTACHMENT_TYPES.register("ability_cooldown", () -> AttachmentType.builder(() -> 0).serialize(Codec.INT).build());
    public static final Supplier<AttachmentType<String>> USED_ABILITY = ATTACHMENT_TYPES.register("used_ability", () -> AttachmentType.builder(() -> "").serialize(Codec.STRING).build());

    private AttachmentTypes() {}
}
