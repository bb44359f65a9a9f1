// Stand-in for the Mob Champions mod (mod id "mobchampions"): making a mob a champion puts a
// piece of equipment on it with the mob's own setItemSlot, posting no event of its own.
package mobchampions;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public final class MobChampions {
    private MobChampions() {}

    public static void equip(Mob mob, EquipmentSlot slot, ItemStack stack) {
        mob.setItemSlot(slot, stack);
    }
}
