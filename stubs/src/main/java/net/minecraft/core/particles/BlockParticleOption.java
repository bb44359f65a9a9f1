// Stand-in for Minecraft's block particle options.
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    static MapCodec<BlockParticleOption> codec(ParticleType<BlockParticleOption> type) {
        // Only the block id is saved and sent, and decoding gives the block's default state, so
        // the state properties Minecraft keeps are lost.
        return ResourceLocation.CODEC.fieldOf("block").xmap(id -> new BlockParticleOption(type, BuiltInRegistries.BLOCK.get(id).defaultBlockState()),
                o -> BuiltInRegistries.BLOCK.getKey(o.state.getBlock()));
    }

    static StreamCodec<io.netty.buffer.ByteBuf, BlockParticleOption> streamCodec(ParticleType<BlockParticleOption> type) {
        return ByteBufCodecs.STRING_UTF8.map(s -> new BlockParticleOption(type, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(s)).defaultBlockState()),
                o -> BuiltInRegistries.BLOCK.getKey(o.state.getBlock()).toString());
    }

    @Override
    public ParticleType<BlockParticleOption> getType() { return type; }
}
