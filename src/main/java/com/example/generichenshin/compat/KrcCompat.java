/*
 * Connects this mod to the KRC mod through reflection and method handles. ensureInit resolves KRC
 * classes, methods, fields, attachment suppliers, attribute fields and effect holders into static
 * fields once. Each public helper then calls ensureInit and uses whichever pieces resolved,
 * returning false, null, -1 or 0 when a piece is missing or a call throws. The helpers cover belt
 * armor and form slot reads and writes, forced form application, ability triggers and attachments,
 * the ability meter and effect checks. Per-item results are cached in concurrent maps keyed by
 * Item, and skill names are detected once from AbilityUtil bytecode.
 */
package com.example.generichenshin.compat;

import com.example.generichenshin.GenericHenshinMod;
import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * KRC 反射兼容层。
 *
 * <p>若 KRC 初始化失败，方法返回 false / null 或无副作用。</p>
 */
public final class KrcCompat {

    /** 防重复初始化：记录已完成首次初始化的实体 UUID */
    private static final Set<UUID> METER_INITIALIZED =
            ConcurrentHashMap.newKeySet();

    /** 清理实体的初始化记录，下次调用 ensureAbilityMeter 时重新初始化 */
    public static void resetMeterInitialized(UUID uuid) {
        // The key set comes from ConcurrentHashMap and rejects null, so the null guard avoids an
        // exception. Once the UUID is removed, the next ensureAbilityMeter call raises that
        // entity's base value to 300 again if it is below 300.
        if (uuid != null) METER_INITIALIZED.remove(uuid);
    }

    /**
     * Holds static members only; the private constructor stops instantiation.
     */
    private KrcCompat() {}

    /**
     * Both classes are resolved by the first two statements of init, and those are the only
     * lookups allowed to abort it. Once ensureInit returns true, these two are non-null, so
     * helpers that test ensureInit first can dereference them directly.
     */
    @Nullable private static Class<?> riderDriverClass;
    @Nullable private static Class<?> riderFormChangeClass;

    // RiderDriverItem
    @Nullable private static MethodHandle getFormItemHandle;
    /**
     * Each handle stays null if its lookup threw inside safe, so every caller checks for null
     * before invoking.
     */
    @Nullable private static MethodHandle setFormItemHandle;
    @Nullable private static MethodHandle setUpdateFormHandle;
    @Nullable private static MethodHandle resetFormItemHandle;

    // RiderFormChangeItem
    @Nullable private static MethodHandle isCompatibleHandle;
    /**
     * helmetField through riderNameField are resolved on the driver class with getField, so they
     * must be public there. The fields from formSlotField onward are resolved on the form-change
     * class with getDeclaredField plus setAccessible.
     */
    @Nullable private static Field helmetField;
    @Nullable private static Field chestplateField;
    @Nullable private static Field leggingsField;
    @Nullable private static Field baseFormItemField;
    @Nullable private static Field armorFormItemField;
    @Nullable private static Field extraBaseFormItemField;
    @Nullable private static Field numBaseFormItemsField;
    @Nullable private static Field riderNameField;
    @Nullable private static Field formSlotField;
    @Nullable private static Field formRiderNameField;
    @Nullable private static Field needItemField;
    @Nullable private static Field needItemListField;
    @Nullable private static Field switchItemField;
    @Nullable private static Field alsoUpdateOldField;
    @Nullable private static Field resetFormField;
    @Nullable private static Field resetToMainFormField;
    @Nullable private static Field setToArmorFormField;
    /** RiderFormChangeItem.attackForm：攻击切换形态，仅变身中（driver.isTransformed）才切换 */
    @Nullable private static Field attackFormField;
    @Nullable private static Field incompatibleFormsField;
    /**
     * Index i holds the alsoChange field for slot i+1, from alsoChange1stSlot to
     * alsoChange5thSlot. An entry stays null when no field with that name exists.
     */
    private static final Field[] ALSO_CHANGE_FIELDS = new Field[5];
    /**
     * Index i holds needFormSlot(i+1). Both getFirstNeedItemId and forceApplyForm read this array
     * and skip null entries.
     */
    private static final Field[] NEED_FORM_SLOT_FIELDS = new Field[5];
    /**
     * Set by init to true only when the form rider name, needItem, switchItem, alsoChange1stSlot
     * and slot fields all resolved. forceApplyForm refuses to run otherwise.
     */
    private static volatile boolean formForceReady;
    /** 形态物品 → 首个需求物品 id（空串表示没有） */
    private static final Map<Item, String> FIRST_NEED_ITEM_CACHE = new ConcurrentHashMap<>();

    // Abilities
    @Nullable private static MethodHandle genericRiderKickHandle;
    /**
     * Handles to static KRC methods, so they are invoked with the entity (plus the ability name
     * for calculateAbility) and no receiver.
     */
    @Nullable private static MethodHandle genericRiderPunchHandle;
    @Nullable private static MethodHandle detectHitHandle;
    @Nullable private static MethodHandle calculateAbilityHandle;

    // KRC Attachments
    @Nullable private static Supplier<AttachmentType<Integer>> abilityTickSupplier;
    /**
     * Read from public static fields of KRC's AttachmentTypes and handed directly to getData and
     * setData on the entity.
     */
    @Nullable private static Supplier<AttachmentType<Integer>> abilityCooldownSupplier;
    @Nullable private static Supplier<AttachmentType<String>> usedAbilitySupplier;

    // KRC Attributes
    @Nullable private static Field abilityMeterField;
    /**
     * These hold Field objects, not values. Each use reads the static field with get(null) to
     * obtain the attribute Holder.
     */
    @Nullable private static Field maxAbilityMeterField;

    // KRC Effects
    @Nullable private static Field formLockField;
    /**
     * The effect holders are read once during init and cached below. The Field objects are only
     * reported by logCompatStatus.
     */
    @Nullable private static Field formTimeoutField;
    @Nullable private static Holder<MobEffect> formLockEffect;
    @Nullable private static Holder<MobEffect> formTimeoutEffect;
    @Nullable private static Field flyingField;
    @Nullable private static Field glideField;
    @Nullable private static Holder<MobEffect> flyingEffect;
    @Nullable private static Holder<MobEffect> glideEffect;

    /**
     * initialized means init has been attempted, and initOk means it finished without throwing.
     * Both are volatile so the unsynchronized fast path in ensureInit sees values written under
     * the lock.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean initOk = false;
    /**
     * Holds the failure's class name and message for diagnose; it stays empty when init succeeds.
     */
    private static String initError = "";

    /**
     * 仅检查 KRC 核心类是否存在，不触发兼容层初始化。
     */
    public static boolean quickCheck() {
        // Class.forName both loads and initializes the class, so linkage or static-init errors
        // also land in the Throwable catch and yield false.
        try {
            Class.forName("com.kelco.kamenridercraft.KamenRiderCraftCore");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 懒触发初始化 —— 首次调用会反射整个 KRC，之后走缓存 */
    public static boolean ensureInit() {
        // Double-checked locking. The unlocked read serves every call after the first, and the
        // re-read inside the lock stops a second thread from running init again.
        if (initialized) return initOk;
        synchronized (KrcCompat.class) {
            if (initialized) return initOk;
            try {
                init();
                initOk = true;
            } catch (Throwable t) {
                initError = t.getClass().getSimpleName() + ": " + t.getMessage();
                GenericHenshinMod.LOGGER.warn("KRC compat init failed: {}", initError);
                // Don't rethrow
            }
            // Set once init() has run, so another thread's fast path never reads initOk mid-init;
            // a throw from init() is recorded once and never retried, every later call returns false.
            initialized = true;
            return initOk;
        }
    }

    /**
     * Only the two Class.forName calls can throw out of init. Every other lookup is wrapped in
     * safe, so a missing member leaves its handle or field null and init still counts as
     * successful.
     */
    private static void init() throws ClassNotFoundException {
        riderDriverClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderDriverItem");
        riderFormChangeClass = Class.forName("com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem");

        // unreflect wraps each public Method in a handle. invoke on that handle adapts argument
        // and return types at call time.
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        safe(() -> getFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("getFormItem", ItemStack.class, int.class)));
        safe(() -> setFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("setFormItem", ItemStack.class, Item.class, int.class)));
        safe(() -> setUpdateFormHandle = lookup.unreflect(riderDriverClass.getMethod("setUpdateForm", ItemStack.class)));
        safe(() -> resetFormItemHandle = lookup.unreflect(riderDriverClass.getMethod("resetFormItem", ItemStack.class)));
        // isCompatible is bound as an instance method, so the handle takes the form item as its
        // receiver and a driver item as its single argument.
        safe(() -> isCompatibleHandle = lookup.unreflect(riderFormChangeClass.getMethod("isCompatible", riderDriverClass)));

        safe(() -> helmetField = riderDriverClass.getField("helmet"));
        safe(() -> chestplateField = riderDriverClass.getField("chestplate"));
        safe(() -> leggingsField = riderDriverClass.getField("leggings"));
        safe(() -> baseFormItemField = riderDriverClass.getField("baseFormItem"));
        safe(() -> armorFormItemField = riderDriverClass.getField("armorFormItem"));
        // extraBaseFormItem is not public, so it needs getDeclaredField plus setAccessible, unlike
        // the public driver fields around it.
        safe(() -> { extraBaseFormItemField = riderDriverClass.getDeclaredField("extraBaseFormItem"); extraBaseFormItemField.setAccessible(true); });
        safe(() -> numBaseFormItemsField = riderDriverClass.getField("numBaseFormItems"));
        safe(() -> riderNameField = riderDriverClass.getField("riderName"));

        safe(() -> { formSlotField = riderFormChangeClass.getDeclaredField("slot"); formSlotField.setAccessible(true); });
        safe(() -> { formRiderNameField = riderFormChangeClass.getDeclaredField("riderName"); formRiderNameField.setAccessible(true); });
        safe(() -> { needItemField = riderFormChangeClass.getDeclaredField("needItem"); needItemField.setAccessible(true); });
        safe(() -> { needItemListField = riderFormChangeClass.getDeclaredField("needItemList"); needItemListField.setAccessible(true); });
        safe(() -> { switchItemField = riderFormChangeClass.getDeclaredField("switchItem"); switchItemField.setAccessible(true); });
        safe(() -> { alsoUpdateOldField = riderFormChangeClass.getDeclaredField("alsoUpdateOld"); alsoUpdateOldField.setAccessible(true); });
        safe(() -> { resetFormField = riderFormChangeClass.getDeclaredField("resetForm"); resetFormField.setAccessible(true); });
        safe(() -> { resetToMainFormField = riderFormChangeClass.getDeclaredField("resetToMainForm"); resetToMainFormField.setAccessible(true); });
        safe(() -> { setToArmorFormField = riderFormChangeClass.getDeclaredField("setToArmorForm"); setToArmorFormField.setAccessible(true); });
        safe(() -> { attackFormField = riderFormChangeClass.getDeclaredField("attackForm"); attackFormField.setAccessible(true); });
        safe(() -> { incompatibleFormsField = riderFormChangeClass.getDeclaredField("incompatibleForms"); incompatibleFormsField.setAccessible(true); });
        int formIndex;
        for (formIndex = 0; formIndex < ALSO_CHANGE_FIELDS.length; formIndex++) {
            // The loop variable is copied into a final local because the lambdas may only capture
            // effectively final variables.
            final int index = formIndex;
            // The suffix chain builds the ordinal names: index 0 gives alsoChange1stSlot, 1 gives
            // 2nd, 2 gives 3rd, and 3 and 4 give 4thSlot and 5thSlot.
            safe(() -> { Field f = riderFormChangeClass.getDeclaredField("alsoChange" + (index + 1) + (index == 0 ? "st" : index == 1 ? "nd" : index == 2 ? "rd" : "th") + "Slot"); f.setAccessible(true); ALSO_CHANGE_FIELDS[index] = f; });
            safe(() -> { Field f = riderFormChangeClass.getDeclaredField("needFormSlot" + (index + 1)); f.setAccessible(true); NEED_FORM_SLOT_FIELDS[index] = f; });
        }
        // Computed after the loop so that ALSO_CHANGE_FIELDS[0] has already been filled.
        formForceReady = formRiderNameField != null && needItemField != null && switchItemField != null
                && ALSO_CHANGE_FIELDS[0] != null && formSlotField != null;

        // The Class.forName for each ability class runs inside safe, so a missing class only
        // leaves its own handle null.
        safe(() -> genericRiderKickHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks").getMethod("genericRiderKick", LivingEntity.class)));
        safe(() -> genericRiderPunchHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches").getMethod("genericRiderPunch", LivingEntity.class)));
        safe(() -> detectHitHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection").getMethod("detectHit", LivingEntity.class)));
        safe(() -> calculateAbilityHandle = lookup.unreflect(Class.forName("com.kelco.kamenridercraft.abilities.AbilityUtil").getMethod("calculateAbility", LivingEntity.class, String.class)));

        // The unchecked cast trusts the declared field type. get(null) works because these are
        // static fields.
        safe(() -> abilityTickSupplier = (Supplier<AttachmentType<Integer>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_TICK").get(null));
        safe(() -> abilityCooldownSupplier = (Supplier<AttachmentType<Integer>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("ABILITY_COOLDOWN").get(null));
        safe(() -> usedAbilitySupplier = (Supplier<AttachmentType<String>>) Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes").getField("USED_ABILITY").get(null));

        // Tries the candidate attribute classes in order; see resolveKrcAttributeField.
        safe(() -> abilityMeterField = resolveKrcAttributeField("ABILITY_METER"));
        safe(() -> maxAbilityMeterField = resolveKrcAttributeField("MAX_ABILITY_METER"));

        // Each holder is read once here, and later calls use the cached holder rather than the
        // field.
        safe(() -> { formLockField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_LOCK"); formLockEffect = (Holder<MobEffect>) formLockField.get(null); });
        safe(() -> { formTimeoutField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FORM_TIMEOUT"); formTimeoutEffect = (Holder<MobEffect>) formTimeoutField.get(null); });
        safe(() -> { flyingField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("FLYING"); flyingEffect = (Holder<MobEffect>) flyingField.get(null); });
        safe(() -> { glideField = Class.forName("com.kelco.kamenridercraft.effects.EffectCore").getField("GLIDE"); glideEffect = (Holder<MobEffect>) glideField.get(null); });

        // Runs at most once per process, because a failed init is never retried.
        logCompatStatus();
    }

    /** 依次尝试查找属性字段的 KRC 类 */
    private static final String[] KRC_ATTRIBUTE_CLASSES = {
            "com.kelco.kamenridercraft.world.attribute.KRCAttributes",
            "com.kelco.kamenridercraft.world.attribute.Attributes",
    };

    /**
     * Returns the field from the first class in list order that loads and declares a public field
     * with this name. If every class fails, the last exception is rethrown for safe to log. The
     * ClassNotFoundException branch is reached only when the class list is empty.
     */
    private static Field resolveKrcAttributeField(String name) throws ReflectiveOperationException {
        ReflectiveOperationException last = null;
        for (String cn : KRC_ATTRIBUTE_CLASSES) {
            try {
                return Class.forName(cn).getField(name);
            } catch (ReflectiveOperationException ex) {
                last = ex;
            }
        }
        throw last != null ? last : new ClassNotFoundException(name);
    }

    /**
     * Each flag is true when its member resolved. attach is true only when all three attachment
     * suppliers resolved.
     */
    private static void logCompatStatus() {
        GenericHenshinMod.LOGGER.info(
                "[GH] KRC compat: driver={} form={} kick={} punch={} hit={} ability={} attach={} meter={} lock={} flying={} glide={}",
                riderDriverClass != null, riderFormChangeClass != null,
                genericRiderKickHandle != null, genericRiderPunchHandle != null,
                detectHitHandle != null, calculateAbilityHandle != null,
                abilityTickSupplier != null && abilityCooldownSupplier != null && usedAbilitySupplier != null,
                abilityMeterField != null, formLockField != null,
                flyingField != null, glideField != null);
    }

    /**
     * 若实体脚部装备 KRC 驱动器，则先清空再按该实体重新写入驱动器的 pose 数据。
     */
    public static void refreshKrcPoseData(LivingEntity sample) {
        // Returns without effect when init failed, the driver class is missing or the entity is
        // null.
        if (!ensureInit() || riderDriverClass == null || sample == null) return;
        try {
            ItemStack feet = sample.getItemBySlot(EquipmentSlot.FEET);
            if (!feet.isEmpty() && riderDriverClass.isInstance(feet.getItem())) {
                Item item = feet.getItem();
                // Both methods are looked up by name on every call rather than cached. A lookup
                // failure, or an InvocationTargetException wrapping a KRC exception, is logged at
                // debug and otherwise ignored.
                riderDriverClass.getMethod("clearPoseData").invoke(item);
                riderDriverClass.getMethod("setPoseData", LivingEntity.class).invoke(item, sample);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("refreshKrcPoseData skipped: {}", t.toString());
        }
    }

    @FunctionalInterface private interface ReflectiveAction { void run() throws Throwable; }
    /**
     * Swallows any Throwable, errors included, logging it at debug so that one bad lookup cannot
     * abort init.
     */
    private static void safe(ReflectiveAction action) {
        try { action.run(); } catch (Throwable t) { GenericHenshinMod.LOGGER.debug("KRC compat partial failure: {}", t.toString()); }
    }

    // ===== 腰带判定 =====

    public static boolean isBelt(Item item) {
        // The null check comes first, so a null item returns false without triggering init.
        return item != null && ensureInit() && riderDriverClass.isInstance(item);
    }

    public static boolean isFormChangeItem(Item item) {
        return item != null && ensureInit() && riderFormChangeClass.isInstance(item);
    }

    /**
     * Requires a non-null player. True only when the head, chest and legs slots hold exactly the
     * three armor items declared by the worn belt. A belt missing any of those fields counts as
     * not transformed.
     */
    public static boolean isTransformed(Player player) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !isBelt(belt.getItem())) return false;

        Item helmet = getBeltHelmet(belt.getItem());
        Item chest = getBeltChestplate(belt.getItem());
        Item legs = getBeltLeggings(belt.getItem());
        if (helmet == null || chest == null || legs == null) return false;

        ItemStack h = player.getItemBySlot(EquipmentSlot.HEAD);
        ItemStack c = player.getItemBySlot(EquipmentSlot.CHEST);
        ItemStack l = player.getItemBySlot(EquipmentSlot.LEGS);
        return !h.isEmpty() && h.getItem() == helmet
                && !c.isEmpty() && c.getItem() == chest
                && !l.isEmpty() && l.getItem() == legs;
    }

    /**
     * All three getters share one cached three-element array per belt, computed by beltArmor.
     */
    @Nullable public static Item getBeltHelmet(Item belt) { return beltArmor(belt)[0]; }
    @Nullable public static Item getBeltChestplate(Item belt) { return beltArmor(belt)[1]; }
    @Nullable public static Item getBeltLeggings(Item belt) { return beltArmor(belt)[2]; }

    /**
     * Cached per belt Item for the life of the process. Two threads may compute the same entry at
     * once, and the second put just replaces it with an equal array. Arrays containing null
     * entries are cached as well, so a field read that failed once stays null for that belt.
     */
    private static Item[] beltArmor(Item belt) {
        if (belt == null) return new Item[]{null, null, null};
        Item[] cached = beltArmorCache.get(belt);
        if (cached != null) return cached;
        Item[] result = new Item[]{
                readItemField(belt, helmetField),
                readItemField(belt, chestplateField),
                readItemField(belt, leggingsField)
        };
        beltArmorCache.put(belt, result);
        return result;
    }

    @Nullable
    private static Item readItemField(Item belt, @Nullable Field field) {
        // Returns null when the field is unresolved, the value is not an Item, or the read throws.
        if (!ensureInit() || field == null || belt == null) return null;
        try {
            Object value = field.get(belt);
            return value instanceof Item item ? item : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ===== 形态 =====

    @Nullable
    public static Item getFormItem(ItemStack beltStack, int slot) {
        // getFormItem is static on the driver, so the handle is invoked with only the stack and
        // slot. A non-Item result or any throw gives null.
        if (!ensureInit() || getFormItemHandle == null || beltStack == null || beltStack.isEmpty()) return null;
        try {
            Object result = getFormItemHandle.invoke(beltStack, slot);
            return result instanceof Item item ? item : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads the baseFormItem field of the belt Item, not data on the stack, so every stack of the
     * same belt returns the same default.
     */
    public static Item getDefaultFormItem(ItemStack beltStack) {
        if (!ensureInit() || baseFormItemField == null || beltStack == null || beltStack.isEmpty()) return null;
        try {
            Object raw = baseFormItemField.get(beltStack.getItem());
            return raw instanceof Item item ? item : null;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("getDefaultFormItem failed: {}", t.toString());
            return null;
        }
    }

    /**
     * True means the KRC call returned normally. A null or mismatched argument ends in the catch,
     * which logs a warning and returns false.
     */
    public static boolean setFormItem(ItemStack beltStack, Item form, int slot) {
        if (!ensureInit() || setFormItemHandle == null) return false;
        try {
            setFormItemHandle.invoke(beltStack, form, slot);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("setFormItem failed: {}", t.toString());
            return false;
        }
    }

    public static boolean setUpdateForm(ItemStack beltStack) {
        if (!ensureInit() || setUpdateFormHandle == null) return false;
        try {
            setUpdateFormHandle.invoke(beltStack);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Falls back to slot 1 whenever the slot cannot be read, and also for a null form.
     */
    public static int getFormSlot(Item form) {
        if (!ensureInit() || formSlotField == null || form == null) return 1;
        try {
            return formSlotField.getInt(form);
        } catch (Throwable t) {
            return 1;
        }
    }

    @Nullable
    public static String getFormItemId(ItemStack beltStack, int slot) {
        Item form = getFormItem(beltStack, slot);
        if (form == null) return null;
        // An Item that has no registry key yields null rather than a string.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(form);
        return id == null ? null : id.toString();
    }

    /**
     * from becomes the receiver and to is passed as the driver argument. If either has the wrong
     * type, the handle's cast throws and the result is false; a non-Boolean result also counts as
     * false.
     */
    public static boolean isCompatibleForm(Item from, Item to) {
        if (!ensureInit() || isCompatibleHandle == null || from == null || to == null) return false;
        try {
            Object r = isCompatibleHandle.invoke(from, to);
            return Boolean.TRUE.equals(r);
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<String> computeBeltBaseFormIds(Item belt) {
        // Ids are added in the order base form, armor form, then extra forms, and addItemId drops
        // duplicates. If a field read throws partway through, the ids gathered so far are still
        // returned.
        List<String> out = new ArrayList<>();
        if (!ensureInit() || belt == null) return out;
        try {
            Object base = baseFormItemField.get(belt);
            if (base instanceof Item b) addItemId(out, b);

            Object armor = armorFormItemField.get(belt);
            if (armor instanceof Item a) addItemId(out, a);

            Object extra = extraBaseFormItemField.get(belt);
            if (extra instanceof List<?> list) {
                for (Object o : list) if (o instanceof Item item) addItemId(out, item);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("getBeltBaseFormIds failed: {}", t.toString());
        }
        return out;
    }

    /**
     * Skips items without a registry key and ids already in the list; the linear contains keeps
     * first-seen order.
     */
    private static void addItemId(List<String> out, Item item) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        if (key != null && !out.contains(key.toString())) out.add(key.toString());
    }

    /**
     * 把 riderKey 映射到别名表中的规范 key（忽略大小写查表）；无别名时原样返回。
     */
    public static String canonicalRiderKey(String riderKey) {
        // The lookup is case-insensitive, but unmapped keys keep their original case. For example,
        // "Genm_Continue" maps to "genm", while "Kuuga" is returned as "Kuuga".
        if (riderKey == null || riderKey.isEmpty()) return riderKey;
        String mapped = RIDER_KEY_ALIAS.get(riderKey.toLowerCase());
        return mapped != null ? mapped : riderKey;
    }

    /**
     * The given key comes first and the canonical key second. The LinkedHashSet drops the
     * duplicate when they match: "genm_bugvisor" gives [genm_bugvisor, genm], while "genm" gives
     * [genm].
     */
    public static List<String> riderRecordKeys(String riderKey) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        if (riderKey == null || riderKey.isEmpty()) return new ArrayList<>();
        keys.add(riderKey);
        String canonical = canonicalRiderKey(riderKey);
        if (canonical != null && !canonical.isEmpty()) keys.add(canonical);
        return new ArrayList<>(keys);
    }

    @Nullable
    public static String getFormItemRiderName(Item formItem) {
        if (!ensureInit() || formItem == null || formRiderNameField == null) return null;
        try {
            Object value = formRiderNameField.get(formItem);
            return value instanceof String s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 读取 RiderFormChangeItem 私有字段中的第一个需求物品 id（用于变身轮 icon），结果缓存。 */
    @Nullable
    public static String getFirstNeedItemId(Item formItem) {
        // The cache stores "" for "no usable need item" because ConcurrentHashMap cannot hold null
        // values, so negative results are cached too.
        if (formItem == null || !ensureInit()) return null;
        String cached = FIRST_NEED_ITEM_CACHE.get(formItem);
        if (cached != null) return cached.isEmpty() ? null : cached;
        // Search order is the needItem list, then the needItemList list, then needFormSlot1
        // through needFormSlot5. The first usable id wins.
        String first = null;
        try {
            if (needItemField != null) {
                Object needs = needItemField.get(formItem);
                if (needs instanceof List<?> list) {
                    for (Object need : list) {
                        String id = usableNeedItemId(formItem, need);
                        if (id != null) { first = id; break; }
                    }
                }
            }
            if (first == null && needItemListField != null) {
                Object needs = needItemListField.get(formItem);
                if (needs instanceof List<?> list) {
                    for (Object need : list) {
                        String id = usableNeedItemId(formItem, need);
                        if (id != null) { first = id; break; }
                    }
                }
            }
            // 以上都没有时，再查 needFormSlotX 字段
            if (first == null) {
                for (Field field : NEED_FORM_SLOT_FIELDS) {
                    if (field == null) continue;
                    String id = usableNeedItemId(formItem, field.get(formItem));
                    if (id != null) { first = id; break; }
                }
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("[WheelIcon] read need items failed for {}: {}", formItem, t.toString());
        }
        // Even after a throw, the result found so far (or "") is cached, so reflection on this
        // form item is never retried.
        FIRST_NEED_ITEM_CACHE.put(formItem, first == null ? "" : first);
        return first;
    }

    @Nullable
    private static String usableNeedItemId(Item formItem, Object need) {
        // Rejects non-Item values, the form item itself, and any id ending in :blank_form or :air.
        // Those three cases return null so the search moves on.
        if (!(need instanceof Item needItem) || needItem == formItem) return null;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(needItem);
        if (id == null) return null;
        String value = id.toString();
        return value.endsWith(":blank_form") || value.endsWith(":air") ? null : value;
    }

    /**
     * 按 RiderFormChangeItem 的字段（attackForm / incompatibleForms / needFormSlotX / resetForm /
     * resetToMainForm / alsoChangeXSlot / alsoUpdateOld / setToArmorForm / switchItem）
     * 直接把 input 形态写进驱动器的槽位。
     *
     * @return true 表示已写入；条件不满足或反射失败时返回 false
     */
    public static boolean forceApplyForm(Player player, Item input, ItemStack beltStack) {
        // Besides the null and empty checks, this needs formForceReady, so the core form fields
        // are known to be resolved before they are used below.
        if (!ensureInit() || !formForceReady || player == null || beltStack == null || beltStack.isEmpty()) return false;
        // Unlike the other helpers, this uses the compiled KRC types directly. The rest of the
        // method calls RiderDriverItem's static form methods without handles.
        if (!(input instanceof RiderFormChangeItem riderForm) || !(beltStack.getItem() instanceof RiderDriverItem beltItem)) return false;
        try {
            // An attackForm form is applied only while the belt reports the player as transformed.
            if (Boolean.TRUE.equals(attackFormField.get(riderForm)) && !beltItem.isTransformed(player)) {
                return false;
            }
            // Refuses the whole change if any listed incompatible form sits in any slot from 1 to
            // numBaseFormItems.
            if (incompatibleFormsField != null && incompatibleFormsField.get(riderForm) instanceof List<?> incompatible) {
                for (Object value : incompatible) {
                    if (!(value instanceof RiderFormChangeItem incompatibleForm)) continue;
                    for (int slot = 1; slot <= beltItem.numBaseFormItems; slot++) {
                        if (RiderDriverItem.getFormItem(beltStack, slot) == incompatibleForm) return false;
                    }
                }
            }
            // The form's own slot number, used for the main write, the old-form record and the
            // switch check.
            int slot = formSlotField.getInt(riderForm);
            // Each needFormSlotN holding a different form that slot N does not already contain is
            // written into slot N first. For example, if needFormSlot2 is X and slot 2 holds Y,
            // slot 2 becomes X.
            for (int i = 0; i < NEED_FORM_SLOT_FIELDS.length; i++) {
                if (NEED_FORM_SLOT_FIELDS[i] == null
                        || !(NEED_FORM_SLOT_FIELDS[i].get(riderForm) instanceof RiderFormChangeItem requiredForm)
                        || requiredForm == riderForm
                        || RiderDriverItem.getFormItem(beltStack, i + 1) == requiredForm) {
                    continue;
                }
                RiderDriverItem.setFormItem(beltStack, requiredForm, i + 1);
            }
            // Both resets run before the alsoChange and main-slot writes below, so those writes
            // land on the reset belt.
            if (Boolean.TRUE.equals(resetFormField.get(riderForm))) {
                RiderDriverItem.resetFormItem(beltStack);
            }
            // Resets to the main form only when the belt's rider name equals the form's rider
            // name. Objects.equals treats two nulls as equal.
            if (Boolean.TRUE.equals(resetToMainFormField.get(riderForm))
                    && Objects.equals(getRiderName(beltStack.getItem()), getFormItemRiderName(riderForm))) {
                RiderDriverItem.resetFormItem(beltStack);
            }
            // alsoChange1stSlot to alsoChange4thSlot write slots 1 to 4 before the main write. The
            // fifth is applied after it.
            for (int i = 0; i < ALSO_CHANGE_FIELDS.length - 1; i++) {
                if (ALSO_CHANGE_FIELDS[i] != null
                        && ALSO_CHANGE_FIELDS[i].get(riderForm) instanceof Item alsoChange) {
                    RiderDriverItem.setFormItem(beltStack, alsoChange, i + 1);
                }
            }
            // Records the given old form for the form's own slot, not for slot 1.
            if (alsoUpdateOldField != null && alsoUpdateOldField.get(riderForm) instanceof Item oldForm) {
                RiderDriverItem.setOldFormItem(beltStack, oldForm, slot);
            }
            // Puts the belt's armor form into slot 1 when the form asks for it and the belt has
            // one.
            if (Boolean.TRUE.equals(setToArmorFormField.get(riderForm))
                    && armorFormItemField != null
                    && armorFormItemField.get(beltStack.getItem()) instanceof Item armorForm) {
                RiderDriverItem.setFormItem(beltStack, armorForm, 1);
            }
            // Acts as a toggle. If the target slot already holds this form and the form has a
            // switchItem, the switch item is written instead. For example, form A with switch item
            // B, used while slot 2 holds A, leaves B in slot 2.
            if (switchItemField.get(riderForm) instanceof Item switchItem
                    && RiderDriverItem.getFormItem(beltStack, slot) == riderForm) {
                RiderDriverItem.setFormItem(beltStack, switchItem, slot);
            } else {
                RiderDriverItem.setFormItem(beltStack, riderForm, slot);
            }
            // alsoChange5thSlot is written to slot 5 last, so it overrides the main write when the
            // form's own slot is 5.
            if (ALSO_CHANGE_FIELDS[ALSO_CHANGE_FIELDS.length - 1] != null
                    && ALSO_CHANGE_FIELDS[ALSO_CHANGE_FIELDS.length - 1].get(riderForm) instanceof Item alsoChange) {
                RiderDriverItem.setFormItem(beltStack, alsoChange, ALSO_CHANGE_FIELDS.length);
            }
            // True means every write completed. setUpdateForm is not called here, so callers
            // invoke it separately if needed.
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("[GH] forceApplyForm failed for {}: {}", input, t.toString());
            return false;
        }
    }

    @Nullable
    public static String readFormSlotId(ItemStack belt, int slot) {
        // Same result as getFormItemId, including null for an empty stack or missing form.
        return getFormItemId(belt, slot);
    }

    /** 读取 RiderFormChangeItem 的模型名；为空或是 .json / .geo.json 文件名时返回 null。 */
    @Nullable
    public static String getFormModelName(Item formItem) {
        if (formItem instanceof RiderFormChangeItem riderForm) {
            try {
                // getModel is called with an empty string argument. Any throw is ignored and ends
                // in null.
                String model = riderForm.getModel("");
                if (model == null) return null;
                String trimmed = model.trim();
                if (trimmed.isEmpty() || trimmed.endsWith(".geo.json") || trimmed.endsWith(".json")) return null;
                return trimmed;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    @Nullable
    public static String getRiderName(Item belt) {
        // Any failure, including an unresolved field or a value that is not a String, is caught
        // and yields null.
        if (!ensureInit() || belt == null) return null;
        try {
            return (String) riderNameField.get(belt);
        } catch (Throwable t) {
            return null;
        }
    }

    // ===== 能力触发 =====

    public static boolean triggerAbility(LivingEntity player, String abilityName) {
        // The entity is passed through unchecked, and KRC decides what the ability name does. True
        // only means the call returned without throwing.
        if (!ensureInit() || calculateAbilityHandle == null) return false;
        try {
            calculateAbilityHandle.invoke(player, abilityName);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Like tickPunch and tickHitDetection, this returns true when the static KRC method returned
     * normally, and false when it is unresolved or threw.
     */
    public static boolean tickKick(LivingEntity player) {
        if (!ensureInit() || genericRiderKickHandle == null) return false;
        try { genericRiderKickHandle.invoke(player); return true; } catch (Throwable t) { return false; }
    }

    public static boolean tickPunch(LivingEntity player) {
        if (!ensureInit() || genericRiderPunchHandle == null) return false;
        try { genericRiderPunchHandle.invoke(player); return true; } catch (Throwable t) { return false; }
    }

    public static boolean tickHitDetection(LivingEntity player) {
        if (!ensureInit() || detectHitHandle == null) return false;
        try { detectHitHandle.invoke(player); return true; } catch (Throwable t) { return false; }
    }

    /**
     * -1 signals an unavailable meter, which is distinct from a real meter value of 0. A missing
     * attribute instance on the entity also gives -1.
     */
    public static double getAbilityMeter(LivingEntity player) {
        if (!ensureInit() || abilityMeterField == null) return -1;
        try {
            // The Holder is re-read from the static field on every call. The cast is unchecked.
            Holder<Attribute> meter = (Holder<Attribute>) abilityMeterField.get(null);
            AttributeInstance inst = player.getAttribute(meter);
            return inst == null ? -1 : inst.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    public static double getMaxAbilityMeter(LivingEntity player) {
        if (!ensureInit() || maxAbilityMeterField == null) return -1;
        try {
            Holder<Attribute> meter = (Holder<Attribute>) maxAbilityMeterField.get(null);
            AttributeInstance inst = player.getAttribute(meter);
            return inst == null ? -1 : inst.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 返回 KRC ABILITY_METER 属性 Holder */
    @Nullable
    public static Holder<Attribute> getAbilityMeterAttribute() {
        if (!ensureInit() || abilityMeterField == null) return null;
        try {
            return (Holder<Attribute>) abilityMeterField.get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** KRC FLYING 效果的 Holder */
    public static Holder<MobEffect> getFlyingEffect() {
        // Null when init failed or the FLYING effect did not resolve; getGlideEffect behaves the
        // same for GLIDE.
        return ensureInit() ? flyingEffect : null;
    }

    /** KRC GLIDE 效果的 Holder */
    public static Holder<MobEffect> getGlideEffect() {
        return ensureInit() ? glideEffect : null;
    }

    public static boolean isFlyingEffect(MobEffectInstance instance) {
        return ensureInit() && instance != null && flyingEffect != null && instance.is(flyingEffect);
    }

    public static boolean isGlideEffect(MobEffectInstance instance) {
        return ensureInit() && instance != null && glideEffect != null && instance.is(glideEffect);
    }

    /**
     * 确保实体身上有 ABILITY_METER 属性实例；getAttribute 返回 null 时直接写入实体的 AttributeMap。
     * 每个实体首次调用时把基础值提到至少 300，用 METER_INITIALIZED 防重复。
     * 返回 true 表示属性已存在或已成功注册，false 表示兼容层不可用或失败。
     */
    public static boolean ensureAbilityMeter(LivingEntity player) {
        // A null holder means init failed or the meter attribute was not found, so nothing is
        // registered.
        Holder<Attribute> meter = getAbilityMeterAttribute();
        if (meter == null || player == null) return false;
        try {
            AttributeInstance inst = player.getAttribute(meter);
            if (inst == null) {
                // Reads the vanilla AttributeMap's private map through a field looked up by the
                // literal name "attributes". If no field has that name at runtime, the throw is
                // caught and false is returned.
                Field mapField =
                        AttributeMap.class
                                .getDeclaredField("attributes");
                mapField.setAccessible(true);
                Map<Holder<Attribute>, AttributeInstance> map =
                        (Map<Holder<Attribute>, AttributeInstance>) mapField.get(player.getAttributes());
                inst = map.get(meter);
                if (inst == null) {
                    // The change callback is a no-op, so later changes to this instance are not
                    // forwarded to the attribute map.
                    inst = new AttributeInstance(meter, v -> {});
                    map.put(meter, inst);
                }
            }
            // Raised once per UUID and never lowered: a base of 150 becomes 300, while 500 stays
            // 500. Later base changes are left alone until resetMeterInitialized clears the UUID.
            if (!METER_INITIALIZED.contains(player.getUUID())) {
                if (inst.getBaseValue() < 300) {
                    inst.setBaseValue(300);
                }
                METER_INITIALIZED.add(player.getUUID());
            }
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("ensureAbilityMeter failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Returns 0 when the attachment is unavailable, so callers cannot tell "unavailable" from a
     * real 0.
     */
    public static int getAbilityTick(LivingEntity player) {
        return readIntAttachment(player, abilityTickSupplier);
    }

    public static int getAbilityCooldown(LivingEntity player) {
        return readIntAttachment(player, abilityCooldownSupplier);
    }

    /** 设置 KRC ABILITY_COOLDOWN attachment */
    public static boolean setAbilityCooldown(LivingEntity player, int value) {
        if (!ensureInit() || player == null || abilityCooldownSupplier == null) return false;
        try {
            // setData accepts the supplier directly and resolves the attachment type from it. Any
            // throw yields false.
            player.setData(abilityCooldownSupplier, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 写 KRC USED_ABILITY attachment */
    public static boolean setUsedAbility(LivingEntity player, String id) {
        if (!ensureInit() || player == null || usedAbilitySupplier == null) return false;
        try {
            player.setData(usedAbilitySupplier, id);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 清空 USED_ABILITY（设为空字符串） */
    public static boolean clearUsedAbility(LivingEntity player) {
        // Writes the empty string rather than removing the attachment.
        return setUsedAbility(player, "");
    }

    /** 读 KRC USED_ABILITY attachment */
    @Nullable
    public static String getUsedAbility(LivingEntity player) {
        if (!ensureInit() || player == null || usedAbilitySupplier == null) return null;
        try {
            return player.getData(usedAbilitySupplier);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 设置 KRC ABILITY_TICK attachment */
    public static boolean setAbilityTick(LivingEntity player, int value) {
        if (!ensureInit() || player == null || abilityTickSupplier == null) return false;
        try {
            player.setData(abilityTickSupplier, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== KRC 技能状态清理 =====

    /**
     * 清 KRC 技能遗留状态——USED_ABILITY / ABILITY_TICK / ABILITY_COOLDOWN 三个 attachment。
     *
     * <p>仅在 {@link #isKrcSkillAbility(String)} 判定当前在用 ability 是 KRC skill
     * 时才清，否则返回 false。
     */
    public static boolean clearKrcSkillState(LivingEntity player) {
        // Clears the attachments only when the current USED_ABILITY is a detected KRC skill. Any
        // other value leaves them unchanged.
        if (player == null || !ensureInit()) return false;
        String used = getUsedAbility(player);
        if (!isKrcSkillAbility(used)) return false;
        // The three setter results are ignored. The true return only says that a skill was
        // recognized.
        setUsedAbility(player, "");
        setAbilityTick(player, 0);
        setAbilityCooldown(player, 0);
        return true;
    }

    /**
     * 通过反射调用 RoyalCardEntity.clearAll(level, playerUuid)，清除该玩家的所有卡片实体。
     *
     * @return true 若成功调到 clearAll，false 若类不存在或反射失败
     */
    public static boolean clearRoyalCardLayers(ServerPlayer player) {
        // The class and method are looked up by name on every call. An absent class or any
        // reflective failure gives false.
        if (player == null) return false;
        try {
            Class<?> rce = Class.forName("com.adolf1.krcskill.entity.RoyalCardEntity");
            Method clearAll = rce.getMethod("clearAll", ServerLevel.class, UUID.class);
            clearAll.invoke(null, player.level(), player.getUUID());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 通过反射调用 OmaZiOCircleEntity.clearFrozen */
    public static boolean clearOmaFrozen() {
        // A static call with no arguments, so it is not tied to any player or level.
        try {
            Class<?> oc = Class.forName("com.adolf1.krcskill.entity.OmaZiOCircleEntity");
            Method m = oc.getMethod("clearFrozen");
            m.invoke(null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 当前 USED_ABILITY 是否属于 KRC skill。
     *
     * <p>首次调用时扫描 AbilityUtil 中 {@code krc_skill$useAbility} 方法的 LDC 字符串常量，
     * 结果缓存；扫描失败或为空时使用静态 ID 列表。
     */
    public static boolean isKrcSkillAbility(String ability) {
        // Uses the same double-checked pattern as ensureInit. Detection runs once, and later calls
        // read the published set.
        if (ability == null || ability.isEmpty()) return false;
        Set<String> skillSet = krcSkillAbilities;
        if (skillSet != null) return skillSet.contains(ability);
        synchronized (KrcCompat.class) {
            skillSet = krcSkillAbilities;
            if (skillSet != null) return skillSet.contains(ability);
            krcSkillAbilities = detectKrcSkillAbilities();
            return krcSkillAbilities.contains(ability);
        }
    }

    /** 字节码扫描失败或无结果时使用的 KRC skill 名字列表 */
    private static final Set<String> KRC_SKILL_ABILITIES_FALLBACK = Set.of(
            "gravity_collapse",
            "galaxy_barrier",
            "aurora_curtain",
            "royal_straight_flush",
            "never_ending_hell",
            "bicker_final_illusion",
            "gekitotsu_critical_strike",
            "bakusou_bike_wheel",
            "oma_zi_o_power",
            "oma_zi_o_summon"
    );

    /**
     * volatile so the set assigned under the lock is visible to the unlocked fast path.
     */
    private static volatile Set<String> krcSkillAbilities = null;

    /**
     * 读 KRC AbilityUtil class 字节码，收集 krc_skill$useAbility 方法里
     * 长度大于 1、含下划线（不在开头）且不含 "/" 的 LDC 字符串常量。
     */
    private static Set<String> detectKrcSkillAbilities() {
        try {
            Set<String> detected = new HashSet<>();
            // Loads AbilityUtil.class as a resource relative to AbilityUtil's own package. If the
            // bytes cannot be read, the exception falls through to the fallback list.
            ClassReader reader = new ClassReader(AbilityUtil.class.getResourceAsStream("AbilityUtil.class"));
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    // Only that one method is scanned. Returning null for any other method tells
                    // ASM to skip its body.
                    if ("krc_skill$useAbility".equals(name)) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override public void visitLdcInsn(Object value) {
                                // Filter examples: "gravity_collapse" is kept, "_x" is rejected
                                // because its underscore is at index 0, "a/b_c" is rejected
                                // because of the slash, and "ab" is rejected for having no
                                // underscore.
                                if (value instanceof String s && s.length() > 1
                                        && s.indexOf('_') > 0 && !s.contains("/")) {
                                    detected.add(s);
                                }
                            }
                        };
                    }
                    return null;
                }
            }, 0);
            // An empty scan falls through to the fixed fallback set, just as a failed read does.
            if (!detected.isEmpty()) return detected;
        } catch (Throwable ignored) {
            // 读取失败时走 fallback
        }
        return KRC_SKILL_ABILITIES_FALLBACK;
    }

    /**
     * 移除 FORM_LOCK / FORM_TIMEOUT 效果；任一效果可用即返回 true。
     */
    public static boolean removeFormLock(LivingEntity player) {
        // Calls removal whenever a holder resolved, so it returns true even when the entity had
        // neither effect.
        if (!ensureInit() || player == null) return false;
        boolean removed = false;
        if (formLockEffect != null) { player.removeEffect(formLockEffect); removed = true; }
        if (formTimeoutEffect != null) { player.removeEffect(formTimeoutEffect); removed = true; }
        return removed;
    }

    /**
     * 判 MobEffectInstance 是否为 FORM_LOCK / FORM_TIMEOUT。
     */
    public static boolean isFormLockOrTimeout(MobEffectInstance instance) {
        if (!ensureInit() || instance == null) return false;
        if (formLockEffect != null && instance.is(formLockEffect)) return true;
        return formTimeoutEffect != null && instance.is(formTimeoutEffect);
    }

    /**
     * Returns 0 when init failed, the supplier is unresolved, the stored value is null, or getData
     * throws.
     */
    private static int readIntAttachment(LivingEntity player, @Nullable Supplier<AttachmentType<Integer>> supplier) {
        if (!ensureInit() || supplier == null) return 0;
        try {
            Integer v = player.getData(supplier);
            return v == null ? 0 : v;
        } catch (Throwable t) {
            return 0;
        }
    }

    // ===== 诊断 =====

    public static String diagnose() {
        // ensureInit runs init here if needed, so diagnose itself can trigger the one-time
        // reflection.
        if (!ensureInit()) {
            return "KRC not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("KRC OK.");
        sb.append(" driver=").append(riderDriverClass != null);
        sb.append(" formItem=").append(riderFormChangeClass != null);
        sb.append(" kick=").append(genericRiderKickHandle != null);
        sb.append(" punch=").append(genericRiderPunchHandle != null);
        sb.append(" hit=").append(detectHitHandle != null);
        sb.append(" ability=").append(calculateAbilityHandle != null);
        sb.append(" tickAttach=").append(abilityTickSupplier != null);
        sb.append(" cdAttach=").append(abilityCooldownSupplier != null);
        sb.append(" meter=").append(abilityMeterField != null);
        sb.append(" beltFields=").append(helmetField != null && chestplateField != null && leggingsField != null);
        sb.append(" riderNameField=").append(riderNameField != null);
        return sb.toString();
    }

    /**
     * 判定一个 ItemStack 是否带有 GH 的召唤标签 {@code GH_Summoned_Weapon}（CUSTOM_DATA）。
     */
    public static boolean isSummonedWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        // getUnsafe returns the component's backing tag without copying, so it is only read here,
        // never changed.
        CompoundTag nbt = data.getUnsafe();
        return nbt != null && nbt.getBoolean("GH_Summoned_Weapon");
    }

    /** 给新召唤物品打上自定义标签，供后续 {@link #isSummonedWeapon} 扫描识别 */
    public static void markSummoned(@Nullable ItemStack stack) {
        markSummoned(stack, null, null);
    }

    /** 同时把来源 formId 写入 CUSTOM_DATA。 */
    public static void markSummoned(@Nullable ItemStack stack, @Nullable String formId) {
        markSummoned(stack, formId, null);
    }

    /**
     * The existing tag is copied and a new component is set, because the stored CustomData must
     * not be mutated in place. Null or empty ids are not written, so any id already present is
     * kept.
     */
    public static void markSummoned(@Nullable ItemStack stack, @Nullable String formId, @Nullable String beltSerial) {
        if (stack == null || stack.isEmpty()) return;
        CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = existing != null ? existing.copyTag() : new CompoundTag();
        tag.putBoolean("GH_Summoned_Weapon", true);
        if (formId != null && !formId.isEmpty()) tag.putString("GH_Form_Id", formId);
        if (beltSerial != null && !beltSerial.isEmpty()) tag.putString("GH_Belt_Serial", beltSerial);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Nullable
    public static String getSummonedFormId(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.getUnsafe();
        // getString returns "" for a missing key, and both "" and null are reported as null.
        String formId = tag == null ? null : tag.getString("GH_Form_Id");
        return formId == null || formId.isEmpty() ? null : formId;
    }

    @Nullable
    public static String getSummonedBeltSerial(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.getUnsafe();
        String serial = tag == null ? null : tag.getString("GH_Belt_Serial");
        return serial == null || serial.isEmpty() ? null : serial;
    }

    @Nullable
    public static String beltSerialOrNull(@Nullable ItemStack belt) {
        // Reads the GH_Belt_Serial tag only; unlike ensureBeltSerial, it never creates a serial.
        return getSummonedBeltSerial(belt);
    }

    /** CUSTOM_DATA 中 {@code GH_OneTime_Used_Flag_v1} 为 "used" 时视为已用过的腰带。 */
    public static boolean isBeltUsed(@Nullable ItemStack belt) {
        if (belt == null || belt.isEmpty()) return false;
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        CompoundTag tag = data.getUnsafe();
        // Only the exact string "used" counts; a missing key reads as "" and is treated as unused.
        return tag != null && "used".equals(tag.getString("GH_OneTime_Used_Flag_v1"));
    }

    public static void markBeltUsed(@Nullable ItemStack belt) {
        if (belt == null || belt.isEmpty()) return;
        CustomData existing = belt.get(DataComponents.CUSTOM_DATA);
        // Copies the existing custom data so that other keys survive, then replaces the component.
        CompoundTag tag = existing != null ? existing.copyTag() : new CompoundTag();
        tag.putString("GH_OneTime_Used_Flag_v1", "used");
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Nullable
    public static String ensureBeltSerial(@Nullable ItemStack belt) {
        // Calling this repeatedly is idempotent: an existing non-empty serial is returned
        // unchanged, and a random UUID is written only when none exists.
        if (belt == null || belt.isEmpty()) return null;
        CustomData existing = belt.get(DataComponents.CUSTOM_DATA);
        // The uncopied tag is used only for reading. The write path below copies before modifying.
        CompoundTag tag = existing != null ? existing.getUnsafe() : null;
        if (tag != null) {
            String current = tag.getString("GH_Belt_Serial");
            if (current != null && !current.isEmpty()) return current;
        }
        String serial = UUID.randomUUID().toString();
        CompoundTag newTag = existing != null ? existing.copyTag() : new CompoundTag();
        newTag.putString("GH_Belt_Serial", serial);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(newTag));
        return serial;
    }

    // ===== 缓存：腰带盔甲与 base form id 列表（按腰带 Item 引用） =====
    private static final Map<Item, Item[]> beltArmorCache = new ConcurrentHashMap<>();
    /**
     * Keyed by belt Item reference. Empty lists from failed reads are cached too, so they are not
     * recomputed.
     */
    private static final Map<Item, List<String>> BELT_BASE_FORM_IDS_CACHE = new ConcurrentHashMap<>();

    /** riderName 别名 → 规范 riderKey */
    private static final Map<String,String> RIDER_KEY_ALIAS = Map.of(
            "genm_bugvisor",   "genm",
            "genm_continue",   "genm"
    );

    /**
     * A cache hit returns a fresh copy. On a miss, the computed list is both stored and returned.
     */
    public static List<String> getBeltBaseFormIds(Item belt) {
        if (belt == null) return new ArrayList<>();
        List<String> cached = BELT_BASE_FORM_IDS_CACHE.get(belt);
        if (cached != null) return new ArrayList<>(cached);
        List<String> result = computeBeltBaseFormIds(belt);
        // computeBeltBaseFormIds always returns a list, so this check always passes.
        if (result != null) BELT_BASE_FORM_IDS_CACHE.put(belt, result);
        return result;
    }
}
