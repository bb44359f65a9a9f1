// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage with the
// NeoForge damage events, knockback, death with its drops.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected float lastHurt;
    public int deathTime;
    protected boolean dead;
    private LivingEntity lastHurtByMob;
    private boolean fallFlying;
    private ItemStack useItem = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Every registered attribute is added here, so getAttribute never gives null; in the game
        // an entity has only the attributes its supplier or the modification event gives it.
        for (Attribute a : BuiltInRegistries.ATTRIBUTE) attributes.add(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(a));
        net.minecraft.world.entity.ai.attributes.AttributeSupplier defaults =
                net.minecraft.world.entity.ai.attributes.DefaultAttributes.getSupplier(type);
        if (defaults != null) defaults.applyTo(attributes);
        net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent.ADDED.getOrDefault(type, Map.of())
                .forEach((a, v) -> attributes.add(a).setBaseValue(v));
        for (EquipmentSlot s : EquipmentSlot.values()) {
            equipment.put(s, ItemStack.EMPTY);
            lastEquipment.put(s, ItemStack.EMPTY);
        }
        health = getMaxHealth();
    }

    // ---- attributes and health ----

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        // No LivingHealEvent is posted, unlike NeoForge's heal.
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0; }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    /** Posts LivingEquipmentChangeEvent for each slot that changed since the last tick, as the game does. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(s);
            ItemStack before = lastEquipment.get(s);
            if (!ItemStack.matches(now, before)) {
                lastEquipment.put(s, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, s, before, now));
            }
        }
    }

    /** The arm swing is only drawn; the host draws no entities. */
    public void swing(InteractionHand hand) {}

    public boolean isFallFlying() { return fallFlying; }

    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public void stopUsingItem() { useItem = ItemStack.EMPTY; }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    private Holder<MobEffect> key(Holder<MobEffect> effect) {
        for (Holder<MobEffect> h : activeEffects.keySet()) if (h.value() == effect.value()) return h;
        return null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return key(effect) != null; }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        Holder<MobEffect> k = key(effect);
        return k == null ? null : activeEffects.get(k);
    }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable ev = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance));
        if (!ev.getApplicationResult()) return false;
        MobEffectInstance old = getEffect(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            instance.onEffectStarted(this);
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
            NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, instance));
            return true;
        }
        if (old.update(instance)) {
            instance.getEffect().value().addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        Holder<MobEffect> k = key(effect);
        if (k == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, k, activeEffects.get(k))).isCanceled()) return false;
        activeEffects.remove(k);
        k.value().removeAttributeModifiers(attributes);
        return true;
    }

    protected void tickEffects() {
        for (Map.Entry<Holder<MobEffect>, MobEffectInstance> e : new ArrayList<>(activeEffects.entrySet())) {
            if (!activeEffects.containsKey(e.getKey())) continue;
            if (!e.getValue().tick(this) && activeEffects.get(e.getKey()) == e.getValue()) {
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, e.getValue()));
                activeEffects.remove(e.getKey());
                e.getKey().value().removeAttributeModifiers(attributes);
            }
        }
    }

    // ---- damage ----

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level.isClientSide() || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        if (amount <= 0) return false;
        boolean full = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt, container);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount, container);
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity l) setLastHurtByMob(l);
        if (full && source.getDirectEntity() != null && !source.is(net.minecraft.world.damagesource.DamageTypes.EXPLOSION)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.PLAYER_EXPLOSION)) {
            Entity d = source.getDirectEntity();
            knockback(0.4, d.getX() - getX(), d.getZ() - getZ());
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount, DamageContainer container) {
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Only Resistance reduces damage here; the game also applies armor, protection
        // enchantments and absorption before health drops.
        if (res != null) amount = Math.max(0, amount * (1 - Math.min(5, res.getAmplifier() + 1) * 0.2f));
        container.setNewDamage(amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dmg = container.getNewDamage();
        if (dmg <= 0) return;
        setHealth(getHealth() - dmg);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void knockback(double strength, double x, double z) {
        // NeoForge posts LivingKnockBackEvent from this method in the game; the stub posts
        // nothing.
        strength *= 1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        hurtMarked = true;
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(x, 0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2 - d.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - d.z);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (!level.isClientSide()) dropAllDeathLoot(source);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : deathDrops()) {
            if (!s.isEmpty()) drops.add(new ItemEntity(level, getX(), getY() + 0.5, getZ(), s));
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
    }

    /** What this entity drops when it dies (mobs: their equipment). */
    protected List<ItemStack> deathDrops() {
        // Every filled slot drops in full, and no loot table is rolled; in the game a mob's
        // equipment drops by a chance set for each slot.
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!getItemBySlot(s).isEmpty()) {
                out.add(getItemBySlot(s));
                setItemSlot(s, ItemStack.EMPTY);
            }
        }
        return out;
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (level.isClientSide()) return;
        detectEquipmentUpdates();
        tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (!isRemoved()) {
            for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
                i.getEffect().value().onMobRemoved(this, i.getAmplifier(), reason);
            }
        }
        super.remove(reason);
    }

    /** Fall damage as the game deals it, after LivingFallEvent. */
    @Override
    protected void onLanded() {
        float dist = fallDistance;
        super.onLanded();
        if (level.isClientSide() || dist <= 0) return;
        var ev = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, dist, 1.0f));
        if (ev.isCanceled()) return;
        // The stub applies the multiplier to the whole distance before taking off the safe
        // distance; the game subtracts first. With distance 10, safe distance 3 and multiplier
        // 0.5, this gives ceil(2) = 2, where the game gives ceil(3.5) = 4.
        int dmg = (int) Math.ceil(ev.getDistance() * ev.getDamageMultiplier() - getAttributeValue(Attributes.SAFE_FALL_DISTANCE));
        if (dmg > 0) hurt(damageSources().fall(), dmg);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createLivingAttributes() {
        // The game's builder also adds knockback resistance, armor toughness, safe fall distance
        // and more; in this stub those exist anyway, because the constructor adds every registered
        // attribute.
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder().add(Attributes.MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR);
    }
}
