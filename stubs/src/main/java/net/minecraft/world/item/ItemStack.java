// Stand-in for Minecraft's ItemStack: item, count and data components, saved as NBT.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /**
     * Unlike the game's codec, which writes count, item and component patch, this sends the whole
     * saved NBT, with an empty compound for an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, s) -> NbtIo.writeToBuf(buf, s.isEmpty() ? new CompoundTag() : (CompoundTag) s.save(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), NbtIo.readFromBuf(buf)));
    /**
     * The game's STREAM_CODEC rejects empty stacks; here it is the optional codec, so they pass.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                FriendlyByteBuf.writeVarInt(buf, list.size());
                list.forEach(s -> OPTIONAL_STREAM_CODEC.encode(buf, s));
            }, buf -> {
                int n = FriendlyByteBuf.readVarInt(buf);
                List<ItemStack> out = new ArrayList<>();
                for (int i = 0; i < n; i++) out.add(OPTIONAL_STREAM_CODEC.decode(buf));
                return out;
            });

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) {
        item = null;
        components = new HashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item.defaultComponents());
    }

    public ItemStack(Holder<Item> item) { this(item.value()); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new HashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack s = copy();
        s.setCount(n);
        return s;
    }

    /**
     * Falls back to 64 when the component is absent; the game falls back to 1.
     */
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }

    /**
     * Any damageable item is unstackable here; the game still stacks undamaged ones.
     */
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(Holder<Item> other) { return getItem() == other.value(); }

    public boolean is(TagKey<Item> tag) { return TagKey.contains(tag, BuiltInRegistries.ITEM.getKey(getItem())); }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    public <T> T update(DataComponentType<T> type, T def, java.util.function.UnaryOperator<T> f) {
        return set(type, f.apply(getOrDefault(type, def)));
    }

    // ---- names and damage ----

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /**
     * Only MAX_DAMAGE is checked; the game also requires DAMAGE and no UNBREAKABLE.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE); }

    public int getDamageValue() { return getOrDefault(DataComponents.DAMAGE, 0); }

    /**
     * Only floored at 0; the game also caps damage at the maximum.
     */
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, damage)); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Damages the stack; a player's stack that breaks posts PlayerDestroyItemEvent first. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike the game, this runs on either side, creative players still take damage, and
        // Unbreaking never lowers the amount.
        if (!isDamageableItem() || amount <= 0) return;
        setDamageValue(getDamageValue() + amount);
        if (getDamageValue() >= getMaxDamage()) {
            if (entity instanceof Player p) {
                InteractionHand hand = slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(p, copy(), slot.getType() == EquipmentSlot.Type.HAND ? hand : null));
            }
            shrink(1);
            setDamageValue(0);
        }
    }

    // ---- use ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    // ---- saving ----

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        // Components other than custom data are saved as a string tag of the codec's JSON text,
        // not as NBT as in the game.
        components.forEach((type, value) -> {
            if (Objects.equals(item.defaultComponents().get(type), value)) return;
            String key = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            if (value instanceof net.minecraft.world.item.component.CustomData cd) comps.put(key, cd.copyTag());
            else if (type.codec() != null) comps.put(key, StringTag.valueOf(encode(type, value)));
        });
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> String encode(DataComponentType<T> type, Object value) { return type.codec().encode((T) value).toString(); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        // A missing count, or one below 1, becomes 1, and unregistered component keys are skipped.
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id), Math.max(1, c.contains("count") ? c.getInt("count") : 1));
        CompoundTag comps = c.getCompound("components");
        for (String key : comps.getAllKeys()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            if (type == null) continue;
            Tag v = comps.get(key);
            if (v instanceof CompoundTag ct) s.components.put(type, net.minecraft.world.item.component.CustomData.of(ct));
            else if (type.codec() != null) s.components.put(type, type.codec().decode(JsonParser.parseString(v.getAsString())));
        }
        return Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.components.equals(b.components);
    }

    @Override
    public String toString() { return isEmpty() ? "0 minecraft:air" : count + " " + BuiltInRegistries.ITEM.getKey(item); }

    static RegistryAccess registries() { return RegistryAccess.BUILTIN; }
}
