/*
 * Turns empty-handed clicks by an equipped player into combat packets on the client, and detects a
 * triple sneak that asks the server to toggle combat. Left clicks send MightyCombatPacket(0) and
 * right clicks send MightyCombatPacket(1), each only when canCombat passes and the player is not
 * sneaking. Right clicks on blocks with their own interaction are skipped, and right clicks on
 * monsters are consumed. onClientTick counts rising edges of the sneak key and sends a
 * combat_toggle request on the third press inside the time limits. The local enable flag gates the
 * click handlers; it is changed only through setCombatEnabledLocal.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.KrcCuriosDelightCompat;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CauldronBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FletchingTableBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientMightyCombat {
    /**
     * Volatile because the setter may run on a different thread from the click handlers that read
     * it.
     */
    private static volatile boolean combatEnabledLocal = true;
    private static boolean lastShiftDown = false;
    private static int sneakPresses = 0;
    /**
     * MIN_VALUE marks "no sneak yet"; it is only ever set together with sneakPresses = 0.
     */
    private static long firstSneakTick = Long.MIN_VALUE;
    private static long lastSneakTick = Long.MIN_VALUE;
    // 30 ticks ~ 1.5 seconds
    private static final int SNEAK_WINDOW_TICKS = 30;
    // 12 ticks ~ 0.6 seconds, time between consecutive sneaks
    private static final int SNEAK_GAP_TICKS = 12;

    private ClientMightyCombat() {
    }

    public static void setCombatEnabledLocal(boolean enabled) {
        combatEnabledLocal = enabled;
    }

    public static boolean isCombatEnabledLocal() {
        return combatEnabledLocal;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Tracking is reset when there is no player, a screen is open or the player is dead, so
        // presses made before opening a GUI don't count toward a later toggle.
        if (mc.player == null || mc.screen != null || !mc.player.isAlive()) {
            resetSneakTracking();
            return;
        }
        boolean shiftDown = mc.player.isShiftKeyDown();
        // Only the tick where shift goes from up to down counts as a press; holding shift adds
        // nothing.
        if (shiftDown && !lastShiftDown) {
            if (meetsToggleRequirements(mc.player)) {
                long now = mc.player.tickCount;
                // If the previous sneak is too old or out of the window, start over
                if (sneakPresses == 0 || now - lastSneakTick > SNEAK_GAP_TICKS || now - firstSneakTick > SNEAK_WINDOW_TICKS) {
                    sneakPresses = 1;
                    firstSneakTick = now;
                } else {
                    sneakPresses++;
                }
                lastSneakTick = now;
                if (sneakPresses >= 3) {
                    // The count resets after sending, so a fourth press starts a new sequence
                    // instead of toggling again.
                    sneakPresses = 0;
                    PacketDistributor.sendToServer(new ActionRequestPacket("combat_toggle"));
                }
            } else {
                // A press made without meeting the requirements wipes any progress toward the
                // toggle.
                resetSneakTracking();
            }
        }
        lastShiftDown = shiftDown;
    }

    private static void resetSneakTracking() {
        lastShiftDown = false;
        sneakPresses = 0;
        firstSneakTick = Long.MIN_VALUE;
        lastSneakTick = Long.MIN_VALUE;
    }

    /**
     * Both hands must be empty to toggle, which is stricter than canCombat, where only the main
     * hand is checked.
     */
    private static boolean meetsToggleRequirements(Player player) {
        boolean hasMask = KrcCuriosDelightCompat.hasMaskEquipped(player);
        boolean wornFull = !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        // Require mainhand empty (strict)
        boolean mainEmpty = player.getMainHandItem().isEmpty();
        boolean offhandEmpty = player.getOffhandItem().isEmpty();
        return (hasMask || wornFull) && mainEmpty && offhandEmpty;
    }

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        Player player = event.getEntity();
        if (!canCombat(player)) return;
        // While sneaking, clicks send nothing, so sneak presses made toward the toggle never fire
        // attacks.
        if (player.isShiftKeyDown()) return;
        PacketDistributor.sendToServer(new MightyCombatPacket(0));
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // The event fires again on the server in single player: only the client sends.
        if (!event.getLevel().isClientSide()) return;
        Player player = event.getEntity();
        if (!canCombat(player)) return;
        if (player.isShiftKeyDown()) return;
        // Only handle the initial click (START)
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        PacketDistributor.sendToServer(new MightyCombatPacket(0));
    }

    @SubscribeEvent
    public static void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        // Fired once per empty hand: one click sends once, for the main hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();
        if (!canCombat(player)) return;
        if (player.isShiftKeyDown()) return;
        PacketDistributor.sendToServer(new MightyCombatPacket(1));
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Fired per hand, and on the server as well in single player: only the client's main hand sends.
        if (!event.getLevel().isClientSide() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();
        if (!canCombat(player)) return;
        if (player.isShiftKeyDown()) return;

        // Don't trigger the combat action when the player is interacting with a
        // block that has its own interaction (doors, workstations, etc.).
        if (isInteractiveBlock(player, event.getPos())) return;

        PacketDistributor.sendToServer(new MightyCombatPacket(1));
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The event fires again on the server in single player: only the client sends.
        if (!event.getLevel().isClientSide()) return;
        Player player = event.getEntity();
        if (!canCombat(player)) return;
        // Intercept interaction with monsters so right-click triggers the combat action
        if (event.getTarget() instanceof Monster) {
            // Send right-click combat packet to server
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
            // Cancel further local processing of the interaction; CONSUME also ends the click, so the
            // offhand is not tried next
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
        }
    }

    /**
     * Check if the block the player is targeting is an interactive block
     * that should NOT trigger the combat action.
     */
    private static boolean isInteractiveBlock(Player player, BlockPos pos) {
        // The state is read from the client's level at the clicked position.
        BlockState state = player.level().getBlockState(pos);
        // Any block with a block entity (chests, furnaces, etc.)
        if (state.hasBlockEntity()) return true;
        Block block = state.getBlock();
        // Doors (all doors)
        if (block instanceof DoorBlock) return true;
        // Trapdoors
        if (block instanceof TrapDoorBlock) return true;
        // Fence gates
        if (block instanceof FenceGateBlock) return true;
        // Buttons
        if (block instanceof ButtonBlock) return true;
        // Levers
        if (block instanceof LeverBlock) return true;
        // Redstone components
        if (block instanceof RepeaterBlock) return true;
        if (block instanceof ComparatorBlock) return true;
        if (block instanceof DaylightDetectorBlock) return true;
        if (block instanceof RedStoneWireBlock) return true;
        if (block instanceof NoteBlock) return true;
        // Interaction blocks (sleeping, eating cake, cooking on campfire, etc.)
        if (block instanceof BedBlock) return true;
        if (block instanceof CakeBlock) return true;
        if (block instanceof CandleCakeBlock) return true;
        if (block instanceof CampfireBlock) return true;
        // Workstations
        if (block instanceof AnvilBlock) return true;
        if (block instanceof EnchantingTableBlock) return true;
        if (block instanceof StonecutterBlock) return true;
        if (block instanceof LoomBlock) return true;
        if (block instanceof SmithingTableBlock) return true;
        if (block instanceof FletchingTableBlock) return true;
        if (block instanceof CartographyTableBlock) return true;
        if (block instanceof GrindstoneBlock) return true;
        // Misc interactive blocks
        if (block instanceof LecternBlock) return true;
        if (block instanceof ComposterBlock) return true;
        if (block instanceof CauldronBlock) return true;
        if (block instanceof ShulkerBoxBlock) return true;
        if (block instanceof JukeboxBlock) return true;
        if (block instanceof BellBlock) return true;
        if (block instanceof FlowerPotBlock) return true;
        if (block instanceof ScaffoldingBlock) return true;
        // Blocks not matched above let the right click become a combat action.
        return false;
    }

    /**
     * With a mask equipped, only an empty main hand is required and armor is ignored; without one,
     * all four armor slots must be filled. The offhand is never checked here.
     */
    private static boolean canCombat(Player player) {
        if (!combatEnabledLocal) return false;
        if (KrcCuriosDelightCompat.hasMaskEquipped(player)) {
            return player.getMainHandItem().isEmpty();
        }
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }
}
