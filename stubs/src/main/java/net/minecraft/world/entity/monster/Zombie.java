// Stand-in for Minecraft's Zombie: a plain hostile mob with 20 health and 3 attack damage.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        // Only the damage is set; Minecraft also gives zombies armour and a different speed.
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(3);
    }
}
