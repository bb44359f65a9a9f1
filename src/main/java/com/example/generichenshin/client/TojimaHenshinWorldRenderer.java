/*
 * Draws the baked storm model at each player who is in the Ichigo mask form, during a short window
 * after the form is first seen. START holds a per-player start tick and loses entries for players
 * who leave the form or the level. For each player inside the window, the handler sets the storm
 * bone's Z rotation, builds a scrolling render type and renders the baked GeckoLib model bone by
 * bone through RENDERER, with the pose moved to the player. The model, the renderer and the
 * animatable are single static instances shared by every player and frame.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.tojima.TojimaMaskService;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Tojima 变身世界渲染：用 KRC 的 meteor_storm 模型，在 Ichigo 面具形态的玩家位置
 * 绘制旋转的 storm 骨骼特效，仅在进入形态后第 5~35 tick 之间显示。
 *
 * 触发时机：RenderLevelStageEvent.AFTER_TRANSLUCENT_BLOCKS。
 */
public final class TojimaHenshinWorldRenderer {

    /**
     * The geometry's baked model needs a bone named storm for the spin; without that bone the
     * model still renders, only unrotated.
     */
    private static final ResourceLocation GEO =
            ResourceLocation.fromNamespaceAndPath("kamenridercraft",
                    "geo/armor/transforming/meteor_storm.geo.json");

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("kamenridercraft",
                    "textures/armor/ichigo_henshin.png");

    private static final ResourceLocation ANIM =
            ResourceLocation.fromNamespaceAndPath("generic_henshin",
                    "animations/empty.animation.json");

    /**
     * Tick at which each player was first seen in the Ichigo mask form. The entry is dropped
     * whenever that player leaves the form or the level, so re-entering starts a fresh window.
     */
    private static final Map<UUID, Integer> START = new ConcurrentHashMap<>();
    /**
     * One shared instance serves every player, because the per-player motion comes from the bone
     * rotation and render type set before each draw, not from animatable state.
     */
    private static final DummyAnimatable DUMMY = new DummyAnimatable();

    /**
     * Binds the geometry, texture and animation locations to the animatable; getBakedModel(GEO) in
     * the handler reads the baked geometry through this model.
     */
    private static final GeoModel<DummyAnimatable> MODEL = new GeoModel<>() {
        @Override public ResourceLocation getModelResource(DummyAnimatable a) { return GEO; }
        @Override public ResourceLocation getTextureResource(DummyAnimatable a) { return TEX; }
        @Override public ResourceLocation getAnimationResource(DummyAnimatable a) { return ANIM; }
    };

    /**
     * Only renderRecursively is called on it below, and the render type, buffer and lighting are
     * passed in explicitly; the event hooks are left empty.
     */
    private static final GeoRenderer<DummyAnimatable> RENDERER = new GeoRenderer<>() {
        @Override public GeoModel<DummyAnimatable> getGeoModel() { return MODEL; }
        @Override public DummyAnimatable getAnimatable() { return DUMMY; }
        @Override public void fireCompileRenderLayersEvent() {}
        @Override public boolean firePreRenderEvent(PoseStack p, BakedGeoModel m,
                                                    MultiBufferSource b, float t, int lv) { return false; }
        @Override public void firePostRenderEvent(PoseStack p, BakedGeoModel m,
                                                  MultiBufferSource b, float t, int lv) {}
        @Override public void updateAnimatedTextureFrame(DummyAnimatable a) {}
        @Override public ResourceLocation getTextureLocation(DummyAnimatable a) { return TEX; }
        @Override public RenderType getRenderType(DummyAnimatable a, ResourceLocation tex, MultiBufferSource bufferSource, float partialTick) { return RenderType.breezeWind(tex, 0.0f, 0.0f); }
    };

    private TojimaHenshinWorldRenderer() {}

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so every other stage returns at once and the
        // model is drawn a single time per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a level or a local player, for example on the title screen, there is nothing to
        // draw.
        if (mc.level == null || mc.player == null) return;

        PoseStack pose = event.getPoseStack();
        // The camera position and the partial tick are read once and shared by every player drawn
        // this frame.
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        // any and rt record whether at least one player was drawn and which render type was used
        // last, for the final flush.
        boolean any = false;
        RenderType rt = null;
        // A player back in view is a fresh entity whose tickCount starts again, so the entry of one
        // who has left the level is dropped too.
        START.keySet().removeIf(id -> mc.level.players().stream().noneMatch(p -> p.getUUID().equals(id)));
        for (AbstractClientPlayer player : mc.level.players()) {
            if (!TojimaMaskService.isMaskForm(player)
                    || TojimaMaskService.maskKind(player) != TojimaMaskService.MaskKind.ICHIGO) {
                START.remove(player.getUUID());
                continue;
            }

            // The first sighting stores the current tickCount, and later frames reuse it. Example:
            // first seen at tick 100, at tick 104 elapsed is 4 and nothing draws, from 105 it
            // draws, and after 135 it stops while the entry stays, so the effect does not replay
            // until the player leaves the form.
            int start = START.computeIfAbsent(player.getUUID(), id -> player.tickCount);
            int elapsed = player.tickCount - start;
            // Both bounds are inclusive, so the effect is visible for 31 ticks.
            if (elapsed < 5 || elapsed > 35) {
                continue;
            }

            // A failure while baking or drawing one player skips only that player, and the loop
            // goes on with the rest.
            try {
                BakedGeoModel baked = MODEL.getBakedModel(GEO);
                GeoBone storm = baked.getBone("storm").orElse(null);
                if (storm != null) {
                    // The angle grows by 0.2 per tick; at tickCount 100 with partial 0.5 it is
                    // 100.5 / 5 = 20.1. It is written just before this player's draw, so each
                    // player gets their own angle.
                    storm.setRotZ((player.tickCount + partial) / 5f);
                }
                // The texture offset scrolls by 0.1 per tick, for example 10.05 at tickCount 100
                // with partial 0.5.
                rt = RenderType.breezeWind(TEX, 0.0f, (player.tickCount + partial) / 10.0f);
                VertexConsumer vc = bufferSource.getBuffer(rt);
                pose.pushPose();
                // The pose is popped even when rendering throws, so the stack stays balanced.
                try {
                    // The pose stack is camera-relative at this stage, so subtracting the camera
                    // position moves the origin to the player's position.
                    pose.translate(player.getX() - cam.x, player.getY() - cam.y, player.getZ() - cam.z);
                    // Turns the model with the player's yaw; yaw 0 gives 180 degrees about +Y.
                    pose.mulPose(Axis.YP.rotationDegrees(180 - player.getYRot()));
                    for (GeoBone bone : baked.topLevelBones()) {
                        // Draws every top-level bone and its children with full-bright packed
                        // light 0xF000F0, no overlay and opaque white colour.
                        RENDERER.renderRecursively(pose, DUMMY, bone, rt, bufferSource, vc, false,
                                partial, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
                    }
                } finally {
                    pose.popPose();
                }
                // Set only after a successful draw, so the final flush is skipped when every
                // player was outside the window or failed.
                any = true;
            } catch (Throwable t) {
                // 模型加载或渲染失败时静默跳过
            }
        }
        // Flushes the buffered vertices for rt, the render type used last, so the draw is
        // submitted during this stage.
        if (any && rt != null) {
            bufferSource.endBatch(rt);
        }
    }

    /**
     * Gives GeckoLib's renderer an animatable that registers no controllers and reports tick 0, so
     * the model shows its baked pose plus the bone rotation set above.
     */
    private static final class DummyAnimatable implements GeoAnimatable {
        private final AnimatableInstanceCache cache =
                GeckoLibUtil.createInstanceCache(this);
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllerRegistrar) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        @Override public double getTick(Object animatable) { return 0.0; }
    }
}
