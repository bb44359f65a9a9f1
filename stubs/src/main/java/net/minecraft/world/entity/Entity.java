// Stand-in for Minecraft's Entity: id, UUID, level, position, motion, rotation, simple gravity,
// persistent data and NeoForge attachments.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.extensions.IEntityExtension;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class Entity implements IEntityExtension, IAttachmentHolder {
    /** The stand-in world's ground: blocks below this height are solid. */
    public static final double GROUND_Y = 64.0;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    protected Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y = GROUND_Y, z;
    public double xo, yo, zo;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround = true;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    private boolean noGravity;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    protected final RandomSource random = RandomSource.create();
    private RemovalReason removalReason;
    private boolean shiftKeyDown, sprinting;
    private CompoundTag persistentData;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private final Set<String> tags = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    protected void addAdditionalSaveData(CompoundTag tag) {}

    // ---- position and motion ----

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public double getX(double scale) { return x + getBbWidth() * scale; }

    public double getZ(double scale) { return z + getBbWidth() * scale; }

    public double getY(double scale) { return y + getBbHeight() * scale; }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // The stub sets onGround straight from the height against GROUND_Y; the game's setPos
        // leaves it alone, and only movement collision updates it.
        onGround = y <= GROUND_Y;
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        xo = x;
        yo = y;
        zo = z;
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void push(double dx, double dy, double dz) {
        deltaMovement = deltaMovement.add(dx, dy, dz);
        // The stub sets hurtMarked here; the game's push sets hasImpulse instead.
        hurtMarked = true;
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public void resetFallDistance() { fallDistance = 0; }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    /**
     * This is a fixed 0.85 of the height for every type, so a player's eyes sit at 1.53 here, not
     * at the game's 1.62.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /**
     * The partial tick is ignored; the game interpolates between the previous and the current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /**
     * This is always false in this stub, unlike the game, which checks the fluid around the
     * entity.
     */
    public boolean isInWater() { return false; }

    public boolean isUnderWater() { return false; }

    /** Nothing rides in the host. */
    public Entity getVehicle() { return null; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isSpectator() { return false; }

    /**
     * Only removal counts here; the game also honours the entity's invulnerable flag.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }

    // ---- naming ----

    public Component getName() { return getTypeName(); }

    protected Component getTypeName() { return Component.translatable(type.getDescriptionId()); }

    // ---- life cycle ----

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) level.removeEntity(this);
        }
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public void tick() { baseTick(); }

    /** Plain movement: motion applied, gravity and air drag, the ground at GROUND_Y stops a fall. */
    public void baseTick() {
        tickCount++;
        xo = x;
        yo = y;
        zo = z;
        if (invulnerableTime > 0) invulnerableTime--;
        Vec3 m = deltaMovement;
        // A NoAI mob does not travel: the game runs no movement for it, so its motion stays unused.
        if (!(this instanceof Mob mob && mob.isNoAi()) && (!onGround || m.y > 0 || m.horizontalDistanceSqr() > 1.0E-7)) {
            double ny = y + m.y;
            x += m.x;
            z += m.z;
            // Only the flat plane at GROUND_Y stops motion; the game collides with every block
            // shape, and here no wall stops sideways motion.
            if (!noPhysics && ny <= GROUND_Y) {
                boolean wasAir = !onGround;
                y = GROUND_Y;
                onGround = true;
                m = new Vec3(m.x * 0.6, 0, m.z * 0.6);
                if (wasAir) onLanded();
            } else {
                if (m.y < 0) fallDistance -= (float) m.y;
                y = ny;
                onGround = false;
                m = new Vec3(m.x * 0.91, isNoGravity() ? m.y * 0.98 : (m.y - 0.08) * 0.98, m.z * 0.91);
            }
            if (m.horizontalDistanceSqr() < 1.0E-6 && onGround) m = new Vec3(0, m.y, 0);
            deltaMovement = m;
        }
    }

    /** Called when a fall ends on the ground. */
    protected void onLanded() { fallDistance = 0; }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (level != null) level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    // ---- data ----

    @Override
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> t.createDefault());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Override
    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    /** Host: the attachments that have a codec, by type id, as NeoForge saves them with the entity. */
    @SuppressWarnings("unchecked")
    public CompoundTag saveAttachments() {
        CompoundTag tag = new CompoundTag();
        attachments.forEach((t, v) -> {
            if (t.codec() != null) tag.putString(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(t).toString(), ((Codec<Object>) t.codec()).encode(v).toString());
        });
        return tag;
    }

    /** Host: reads back what saveAttachments wrote. */
    @SuppressWarnings("unchecked")
    public void loadAttachments(CompoundTag tag) {
        for (String id : tag.getAllKeys()) {
            AttachmentType<Object> t = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(id));
            if (t != null && t.codec() != null) attachments.put(t, t.codec().decode(com.google.gson.JsonParser.parseString(tag.getString(id))));
        }
    }

    /** Copies attachments that survive death or all of them, as NeoForge does on respawn. */
    public void copyAttachmentsFrom(Entity other, boolean death) {
        other.attachments.forEach((t, v) -> {
            if (!death || t.copyOnDeath()) attachments.put(t, v);
        });
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Only the UUID, the type id and the NeoForge data are written; the game's saveWithoutId
        // also writes position, motion and rotation and calls addAdditionalSaveData, which nothing
        // calls here.
        tag.putUUID("UUID", uuid);
        tag.putString("id", type.toString());
        tag.put("NeoForgeData", getPersistentData().copy());
        return tag;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + String.format(", %.1f, %.1f, %.1f]", x, y, z);
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }
}
