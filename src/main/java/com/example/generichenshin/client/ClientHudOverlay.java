/*
 * Draws a HUD layer with two ability slots (punch and kick) while the local player is transformed
 * and kick mode is on, plus a three-item strip that previews forms to switch to. Each frame,
 * render refreshes a group of static caches only once every configured number of player ticks: the
 * transformed flag, the two hide flags and both slot icons. The client tick handler forces an
 * early refresh by setting lastCheckTick back to -1 whenever an armor slot changes. Rider logos,
 * preview items, display names and model-existence checks go into static maps that nothing here
 * clears, so a value resolved once, fallback results included, is reused for as long as the class
 * is loaded.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class ClientHudOverlay {
    /**
     * Frame texture drawn at 18x18 behind each 14x14 slot icon.
     */
    private static final ResourceLocation HOLDER = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/hud/ability_overlay.png");
    private static final ResourceLocation PUNCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation ZIO_WATCH_ICON = ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");

    // 缓存骑士logo贴图路径（键：标准化后的 logo 名，值：贴图 ResourceLocation）
    private static final Map<String, ResourceLocation> RIDER_ICON_CACHE = new HashMap<>();
    // 缓存形态切换预览物品
    private static final Map<String, ItemStack> PREVIEW_ITEM_CACHE = new HashMap<>();
    // 缓存形态名称
    private static final Map<String, String> NAME_CACHE = new HashMap<>();
    /**
     * Keyed by item id; records whether models/item/<path>.json exists for that id.
     */
    private static final Map<String, Boolean> MODEL_EXISTS_CACHE = new HashMap<>();
    // 状态缓存，避免每帧查询
    private static boolean transformedCache = false;
    /**
     * Both hide flags are read from FormAbilityHelper only when render refreshes its caches.
     */
    private static boolean hidePunchCache = false;
    private static boolean hideKickCache = false;
    /**
     * These stay null until the first refresh, but lastCheckTick starts at -1, so the first render
     * fills them before any slot is drawn.
     */
    private static ResourceLocation punchIconCache;
    private static ResourceLocation kickIconCache;
    /**
     * Copies of the last seen armor stacks, indexed in the order getArmorSlots yields them.
     */
    private static final ItemStack[] LAST_ARMOR = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

    private ClientHudOverlay() {}

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Registered above all other layers, so the slots and the preview draw on top of the
        // vanilla HUD.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("generic_henshin", "henshin_hud"), ClientHudOverlay::render);
    }

    /**
     * 客户端装备变更检测（装备变更事件只在服务端触发）：本地玩家盔甲变化时触发 HUD 图标缓存即时刷新
     */
    @SubscribeEvent
    public static void onEquipmentChange(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        int i = 0;
        for (ItemStack s : player.getArmorSlots()) {
            // A copy is stored rather than the live stack, so a later change to the equipped stack
            // still shows up as a mismatch.
            if (!ItemStack.matches(s, LAST_ARMOR[i])) {
                LAST_ARMOR[i] = s.copy();
                // With the stamp at -1, the first condition in render is true on the next frame,
                // and every cache is rebuilt at once.
                lastCheckTick = -1L; // 强制下一帧刷新缓存
            }
            i++;
        }
    }

    private static void render(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!HenshinConfig.isHudEnabled()) return;
        LocalPlayer player = mc.player;
        // 变身检测缓存：按配置的间隔刷新或装备变化时刷新
        long worldTick = player.tickCount;
        // tickCount belongs to the entity, so a new player object starts counting from a lower
        // value than the stored stamp; the delta < 0 test catches that case.
        long delta = worldTick - lastCheckTick;
        // Example with an interval of 10: stamp 100, tick 109 gives delta 9 and keeps the caches;
        // tick 110 gives delta 10 and refreshes them.
        if (lastCheckTick < 0 || delta < 0 || delta >= HenshinConfig.getHudTransformCheckInterval()) {
            lastCheckTick = worldTick;
            // The && means isTransformed is consulted only after ensureInit succeeds; if init
            // fails, the player counts as not transformed.
            transformedCache = KrcCompat.ensureInit() && KrcCompat.isTransformed(player);
            hidePunchCache = FormAbilityHelper.shouldHidePunch();
            hideKickCache = FormAbilityHelper.shouldHideKick();
            // 动态图标更新：拳/腿槽位分别解析对应图标，并缓存到全局
            punchIconCache = getFormAbilityIcon(2, PUNCH_ICON, player);
            // 时停激活时：动态获取当前技能图标
            if (ZioTimeStopService.isTimeStopActive(player)) {
                ResourceLocation timeStopIcon = ZioTimeStopService.getSkillIcon(player);
                if (timeStopIcon != null) {
                    punchIconCache = timeStopIcon;
                }
            }
            // The kick slot falls back to the belt's rider logo rather than straight to the
            // generic kick icon.
            kickIconCache = getFormAbilityIcon(1, getRiderKickIcon(player), player);
        }

        // The preview is drawn before the kick-mode and transformed checks, so it can show even
        // when the slots are hidden.
        renderSwitchPreview(graphics, mc);

        if (!ClientGameEvents.isKickModeLocal()) return;
        if (!transformedCache) return;

        int sw = graphics.guiWidth();
        int sh = graphics.guiHeight();
        // 在底部中偏左的位置放置两个横向快捷格
        int x = (int) (sw * 0.22) - 7;
        int y = (int) (sh * 0.875) - 7;
        // A cooldown above zero only darkens the slot; the remaining time is not drawn.
        if (!hidePunchCache) drawSlot(graphics, x, y, punchIconCache, ClientGameEvents.punchCooldown);
        if (!hideKickCache) drawSlot(graphics, x + 41, y, kickIconCache, ClientGameEvents.kickCooldown);
    }

    /**
     * 读取玩家腰带槽位物品，映射为骑士名称后查找 logo 贴图
     * 贴图命名规则：textures/item/<标准化骑士名>_logo.png
     *
     * @param player 玩家实例
     * @return 对应骑士的 logo 贴图 ResourceLocation；腰带为空、不是腰带或无骑士名时返回踢腿默认图标
     */
    private static ResourceLocation getRiderKickIcon(LocalPlayer player) {
        // The FEET slot is read as the belt slot.
        ItemStack beltItem = player.getItemBySlot(EquipmentSlot.FEET);
        if (beltItem.isEmpty()) return KICK_ICON;

        // 检查装备项是否确实是腰带
        Item beltOriginal = beltItem.getItem();
        if (!KrcCompat.isBelt(beltOriginal)) return KICK_ICON;

        // 获取该腰带对应的骑士名称
        String riderName = KrcCompat.getRiderName(beltOriginal);
        if (riderName == null || riderName.isEmpty()) return KICK_ICON;

        // 统一化名称以匹配 logo 贴图命名
        String logoName = FormAbilityHelper.normalizeLogoName(riderName);

        // 查缓存，避免每帧 RL 拼接和贴图检查
        ResourceLocation cached = RIDER_ICON_CACHE.get(logoName);
        // The cache is keyed by normalized name, so belts that map to the same logo share one
        // entry. A KICK_ICON fallback is cached as well, so a missing texture is looked up only
        // once.
        if (cached != null) return cached;

        // Example: a normalized name "foo" resolves to textures/item/foo_logo.png.
        ResourceLocation logoIcon = ResourceLocation.fromNamespaceAndPath(
                "kamenridercraft", "textures/item/" + logoName + "_logo.png");

        // 贴图不存在时回退到默认踢腿图标
        ResourceLocation result = Minecraft.getInstance()
                .getResourceManager()
                .getResource(logoIcon)
                .isPresent()
                ? logoIcon : KICK_ICON;
        RIDER_ICON_CACHE.put(logoName, result);
        return result;
    }

    // 刷新计时戳
    private static long lastCheckTick = -1L;

    /**
     * 当前槽位形态技能图标解析
     * 踢腿模式下解析复制形态的技能，否则读取客户端形态技能；踢槽位可回退到骑士 Logo
     *
     * @param abilitySlot 1=KICK 槽位, 2=PUNCH 槽位
     * @param fallback    回退图标（默认图标）
     * @param player      本地玩家实例
     *
     * @return 形态技能图标；无法解析时返回 fallback
     */
    private static ResourceLocation getFormAbilityIcon(int abilitySlot, ResourceLocation fallback, LocalPlayer player) {
        // In kick mode, the slot number becomes a boolean flag (true for kick) passed to
        // resolveReplicaAbility.
        if (ClientGameEvents.isKickModeLocal()) {
            // 首选：复制形态的技能图标
            String abilityId = FormAbilityHelper.resolveReplicaAbility(player, abilitySlot == 1);
            if (abilityId != null) {
                ResourceLocation abilityIcon = FormAbilityHelper.getAbilityIcon(abilityId);
                if (abilityIcon != null) return abilityIcon;
            }
            // 回退：仅踢槽位使用骑士 Logo
            if (abilitySlot == 1) {
                ResourceLocation replicaIcon = FormAbilityHelper.getReplicaRiderLogo(player);
                if (replicaIcon != null) return replicaIcon;
            }
            return fallback;
        }

        // 从客户端本地形态读取对应槽位的技能图标
        String clientAbilityId = FormAbilityHelper.getClientAbility(abilitySlot);
        if (clientAbilityId != null) {
            ResourceLocation abilityIcon = FormAbilityHelper.getAbilityIcon(clientAbilityId);
            if (abilityIcon != null) return abilityIcon;
        }
        return fallback;
    }

    /**
     * Without a player there is no belt to read, so the generic kick icon is returned.
     */
    public static ResourceLocation getRiderSeriesLogo() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return KICK_ICON;
        return getRiderKickIcon(mc.player);
    }

    private static void renderSwitchPreview(GuiGraphics graphics, Minecraft mc) {
        if (!ClientGameEvents.isSwitchPreviewVisible()) return;
        List<String> previewFormIds = ClientGameEvents.getPreviewFormIds();
        if (previewFormIds == null || previewFormIds.isEmpty()) return;

        int index = ClientGameEvents.getPreviewIndex();
        int size = previewFormIds.size();
        // 三格预览交替
        int centerIndex = Math.floorMod(index, size);
        int leftIndex = Math.floorMod(index - 1, size);
        int rightIndex = Math.floorMod(index + 1, size);

        int x = 4;
        int y = mc.getWindow().getGuiScaledHeight() - 34;

        // Each form id is resolved once through itemFor. Whatever comes back, including a barrier
        // or a copy of the belt worn at that moment, stays cached for that id.
        graphics.renderItem(PREVIEW_ITEM_CACHE.computeIfAbsent(previewFormIds.get(leftIndex), ClientHudOverlay::itemFor), x, y + 4);
        ItemStack center = PREVIEW_ITEM_CACHE.computeIfAbsent(previewFormIds.get(centerIndex), ClientHudOverlay::itemFor);
        // 中心放大渲染以模拟放大效果（仅视觉层）
        graphics.pose().pushPose();
        // The center item starts at x+18; scaled by 1.5, a 16 px item spans 24 px and ends at
        // x+42, just before the right item at x+44.
        graphics.pose().translate(x + 18, y, -75.0f);
        graphics.pose().scale(1.5f, 1.5f, 1.5f);
        graphics.renderItem(center, 0, 0);
        graphics.pose().popPose();
        graphics.renderItem(PREVIEW_ITEM_CACHE.computeIfAbsent(previewFormIds.get(rightIndex), ClientHudOverlay::itemFor), x + 44, y + 4);

        String centerId = previewFormIds.get(centerIndex);
        String name = formDisplayName(centerId);
        if (name == null || name.isEmpty()) name = "?";
        // The name is clipped to 96 px and drawn to the right of the three items.
        graphics.drawString(mc.font, trimToWidth(mc.font, name, 96), x + 62, y + 6, 0xFFFFFF);

        if (ClientGameEvents.isDeleteActive()) {
            // When delete mode is active, a red label is drawn just above the strip.
            graphics.drawString(mc.font, "删除", x, y - 8, 0xFF5555);
        }
    }

    private static String truncateName(String value) {
        return value.length() > 12 ? value.substring(0, 12) + "..." : value;
    }

    /**
     * Three sources are tried in order: the language key "<formId>.form", then the item's hover
     * name, then the id's path after the colon. Example: "mod:foo" with no key and no item yields
     * "foo". Every result is cached, fallbacks included.
     */
    private static String formDisplayName(String formId) {
        if (formId == null || formId.isEmpty()) return null;
        String cached = NAME_CACHE.get(formId);
        if (cached != null) return cached;
        String result = null;
        try {
            String key = formId + ".form";
            if (Language.getInstance().has(key)) {
                result = cleanFormName(Language.getInstance().getOrDefault(key));
            }
            if (result == null || result.isEmpty()) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
                // The item registry returns AIR for unknown ids, so the AIR check is what detects
                // a missing item.
                if (item != null && item != Items.AIR) {
                    ItemStack stack = new ItemStack(item);
                    result = cleanFormName(stack.getHoverName().getString());
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a malformed id in ResourceLocation.parse, drops through to the
            // plain-id fallback below.
            result = null;
        }
        if (result == null || result.isEmpty()) {
            result = formId.contains(":") ? formId.substring(formId.indexOf(':') + 1) : formId;
        }
        NAME_CACHE.put(formId, result);
        return result;
    }

    /**
     * Strips a three-character prefix ending in a half- or full-width colon, in either character
     * form, then removes every "%s" placeholder and trims the result.
     */
    private static String cleanFormName(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.startsWith("形态:") || value.startsWith("形态：")) {
            value = value.substring(3).trim();
        }
        if (value.startsWith("形態:") || value.startsWith("形態：")) {
            value = value.substring(3).trim();
        }
        value = value.replace("%s", "").trim();
        return value;
    }

    /**
     * Greedy clipping: it keeps the longest prefix whose width fits in maxWidth minus the width of
     * "...", then appends "...". Each step measures the whole prefix again, so the cost grows with
     * the square of the text length.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty()) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        int ellipsisWidth = font.width(ellipsis);
        int target = maxWidth - ellipsisWidth;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (font.width(sb.toString() + c) > target) break;
            sb.append(c);
        }
        sb.append(ellipsis);
        return sb.toString();
    }

    /**
     * Tries the icon resolved from the form item first, then a copy of the worn belt, then a
     * barrier. Any exception skips directly to the barrier.
     */
    private static ItemStack itemFor(String formId) {
        try {
            // 首选：从形态物品的 NEED_ITEM 提取实际物品作为图标
            String iconId = resolveIconId(formId, 0);
            if (iconId != null) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(iconId));
                if (item != null && item != Items.AIR) return new ItemStack(item);
            }
            // 回退：当前装备的腰带
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                ItemStack belt = mc.player.getItemBySlot(EquipmentSlot.FEET);
                // The belt is copied so the cached preview stack is not the live equipped stack.
                if (!belt.isEmpty()) return belt.copy();
            }
        } catch (Throwable ignored) {
        }
        return new ItemStack(Items.BARRIER);
    }

    /**
     * Recursion stops once depth exceeds 2, so at most three levels are followed. This bounds
     * chains or cycles of NEED_ITEM and alias links.
     */
    private static String resolveIconId(String formId, int depth) {
        if (formId == null || formId.isEmpty() || depth > 2) return null;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
        if (item == null || item == Items.AIR) return null;

        // 1. 形态物品 NEED_ITEM 指向有实际客户端模型的物品
        String needItemId = KrcCompat.getFirstNeedItemId(item);
        if (needItemId != null && !needItemId.isEmpty()) {
            if (hasItemModel(needItemId)) return needItemId;
            // NEED_ITEM 无客户端模型，递归
            String resolved = resolveIconId(needItemId, depth + 1);
            if (resolved != null) return resolved;
        }

        // 2. 形态物品自己就是有客户端模型的物品
        if (hasItemModel(formId)) return formId;

        // 3. formModelName 别名
        String aliasedModel = KrcCompat.getFormModelName(item);
        if (aliasedModel != null) {
            String aliasId = aliasedModel.contains(":")
                    ? aliasedModel
                    : "kamenridercraft:" + aliasedModel;
            Item aliasItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(aliasId));
            if (aliasItem != null && aliasItem != Items.AIR) {
                if (hasItemModel(aliasId)) return aliasId;
                String resolved = resolveIconId(aliasId, depth + 1);
                if (resolved != null) return resolved;
            }
        }

        return null;
    }

    /**
     * Derives models/item/<path>.json from the item id and checks the resource manager for it;
     * each id's answer is cached in MODEL_EXISTS_CACHE.
     */
    private static boolean hasItemModel(String itemId) {
        Boolean cached = MODEL_EXISTS_CACHE.get(itemId);
        if (cached != null) return cached;
        boolean result;
        try {
            ResourceLocation rl = ResourceLocation.parse(itemId);
            ResourceLocation modelRl = ResourceLocation.fromNamespaceAndPath(
                    rl.getNamespace(), "models/item/" + rl.getPath() + ".json");
            result = Minecraft.getInstance().getResourceManager()
                    .getResource(modelRl).isPresent();
        } catch (Throwable e) {
            result = true;
        }
        MODEL_EXISTS_CACHE.put(itemId, result);
        return result;
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, ResourceLocation icon, int cooldown) {
        // The 18x18 frame is offset by 2 px so that it surrounds the 14x14 icon evenly.
        graphics.blit(HOLDER, x - 2, y - 2, 0.0f, 0.0f, 18, 18, 18, 18);
        graphics.blit(icon, x, y, 0.0f, 0.0f, 14, 14, 14, 14);
        if (cooldown > 0) {
            graphics.fill(x, y, x + 14, y + 14, 0xAA000000);
        }
    }
}
