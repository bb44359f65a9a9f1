// Stand-in for Minecraft's Mob: a target, NoAI, navigation and move-control state (no AI runs).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private final PathNavigation navigation = new PathNavigation();
    private final MoveControl moveControl = new MoveControl();

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public PathNavigation getNavigation() { return navigation; }

    public MoveControl getMoveControl() { return moveControl; }

    /**
     * Turns instantly to face the entity and ignores maxYaw and maxPitch, unlike Minecraft, which
     * turns by at most those amounts per call.
     */
    public void lookAt(Entity entity, float maxYaw, float maxPitch) {
        Vec3 d = entity.position().subtract(position());
        setYRot((float) (Math.atan2(d.z, d.x) * 180 / Math.PI) - 90);
        setXRot((float) -(Math.atan2(d.y, d.horizontalDistance()) * 180 / Math.PI));
    }

    /** A melee hit with the mob's attack damage, as the game's default does. */
    public boolean doHurtTarget(Entity target) {
        float dmg = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), dmg);
        if (hit) swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return hit;
    }
}
