// Stand-in for Minecraft's Monster base.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMonsterAttributes() {
        return createLivingAttributes().add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE, 16);
    }
}
