// Stand-in for Minecraft's voxel shape: empty or a full block.
package net.minecraft.world.phys.shapes;

/**
 * Only an empty shape or a full cube exists here, unlike Minecraft's arbitrary shapes.
 */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(true);
    public static final VoxelShape BLOCK = new VoxelShape(false);
    private final boolean empty;

    private VoxelShape(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }

    public double max(net.minecraft.core.Direction.Axis axis) { return empty ? Double.NEGATIVE_INFINITY : 1.0; }

    public double min(net.minecraft.core.Direction.Axis axis) { return empty ? Double.POSITIVE_INFINITY : 0.0; }
}
