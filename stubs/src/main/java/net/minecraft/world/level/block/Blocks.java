// Stand-in for Minecraft's vanilla blocks the host's flat world and runs use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only four blocks are registered here; Minecraft's Blocks registers every vanilla block.
 */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Block.Properties.of()));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block LEVER = register("lever", new LeverBlock(Block.Properties.of()));
    public static final Block ANVIL = register("anvil", new AnvilBlock(Block.Properties.of()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
