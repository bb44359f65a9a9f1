// Stand-in for the Curios mod (its curios:item_handler capability over a player's curio slots) and the two masks of the KRC Curios Delight add-on.
package curios;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Curios {
    public static final EntityCapability<IItemHandler, Void> ITEM_HANDLER =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("curios", "item_handler"), IItemHandler.class);
    public static final DeferredRegister<Item> KCD_ITEMS = DeferredRegister.create(Registries.ITEM, "krc_curios_delight");
    /** By player UUID, so the client's player sees the same slots, as Curios' sync would show them. */
    private static final Map<UUID, Slots> SLOTS = new ConcurrentHashMap<>();

    static {
        for (String mask : new String[] {"ichigo_mask", "v3_mask"})
            KCD_ITEMS.register(mask, () -> new Item(new Item.Properties().stacksTo(1)));
    }

    private Curios() {}

    /** Host: attaches the masks and the capability; call once, with the mod bus, before registration fires. */
    public static void init(IEventBus modBus) {
        KCD_ITEMS.register(modBus);
        modBus.addListener(Curios::registerCapabilities);
    }

    /** Host: puts a stack into one of the player's 4 curio slots. */
    public static void setCurio(Player player, int slot, ItemStack stack) {
        slots(player).stacks[slot] = stack;
    }

    private static Slots slots(Player player) {
        return SLOTS.computeIfAbsent(player.getUUID(), id -> new Slots());
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerEntity(ITEM_HANDLER, EntityType.PLAYER, (player, context) -> slots(player));
    }

    private static final class Slots implements IItemHandler {
        /**
         * Always four slots per player, starting empty; Curios builds a player's slots from its
         * configured slot types instead.
         */
        private final ItemStack[] stacks = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }
    }
}
