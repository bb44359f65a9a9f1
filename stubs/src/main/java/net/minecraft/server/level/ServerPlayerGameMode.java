// Stand-in for Minecraft's server-side game mode: the mode and the right-click item use with its event.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        // A spectator here gets no flight and no invulnerability, while the game lets spectators
        // fly, keeps them flying and makes them invulnerable.
        player.getAbilities().mayfly = type.isCreative();
        player.getAbilities().instabuild = type.isCreative();
        player.getAbilities().invulnerable = type.isCreative();
        if (!type.isCreative()) player.getAbilities().flying = false;
        return true;
    }

    public boolean isCreative() { return gameType.isCreative(); }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (ev.isCanceled()) return ev.getCancellationResult();
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> r = stack.use(level, player, hand);
        ItemStack out = r.getObject();
        if (out != player.getItemInHand(hand) || out.isEmpty()) player.setItemInHand(hand, out);
        return r.getResult();
    }
}
