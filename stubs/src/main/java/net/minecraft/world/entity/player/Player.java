// Stand-in for Minecraft's Player: inventory-backed equipment, abilities, food, cooldowns and the
// vanilla melee attack with its NeoForge event.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity implements net.minecraft.world.scores.ScoreHolder {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = uuid;
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1);
    }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    @Override
    public String getScoreboardName() { return name; }

    @Override
    public Component getName() { return Component.literal(name); }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    public abstract void displayClientMessage(Component message, boolean actionBar);

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand[0];
            case FEET, LEGS, CHEST, HEAD -> inventory.armor[slot.ordinal() - 2];
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        switch (slot) {
            case MAINHAND -> inventory.items[inventory.selected] = stack;
            case OFFHAND -> inventory.offhand[0] = stack;
            case FEET, LEGS, CHEST, HEAD -> inventory.armor[slot.ordinal() - 2] = stack;
            default -> {}
        }
    }

    @Override
    protected List<ItemStack> deathDrops() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).isEmpty()) out.add(inventory.removeItemNoUpdate(i));
        }
        return out;
    }

    /** Drops a stack in front of the player, as the game's drop does. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored, so no thrower is recorded; Minecraft sets the player as
        // thrower when it is true.
        if (stack.isEmpty()) return null;
        Vec3 look = getLookAngle();
        // Spawns one block ahead along the look direction with a fixed velocity; Minecraft spawns
        // at the player's eye height with no such offset and adds a random spread.
        ItemEntity e = new ItemEntity(level, getX() + look.x, getEyeY() - 0.3, getZ() + look.z, stack);
        e.setPickUpDelay(40);
        e.setDeltaMovement(look.x * 0.3, 0.1, look.z * 0.3);
        level.addFreshEntity(e);
        return e;
    }

    /** The vanilla melee hit: AttackEntityEvent, then the player's attack damage and knockback. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        // Uses the raw attribute value, with none of the attack-strength scaling, critical hits,
        // sweeping or knockback that Minecraft's attack applies.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (dmg > 0 && target.hurt(damageSources().playerAttack(this), dmg)) {
            foodData.addExhaustion(0.1f);
        }
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }
}
