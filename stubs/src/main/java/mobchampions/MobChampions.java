// Stand-in for the Mob Champions mod (mod id "mobchampions"): making a mob a champion replaces a
// piece of its equipment, after posting ChampionEquipEvent, unless that event is cancelled.
package mobchampions;

import mobchampions.event.ChampionEquipEvent;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

public final class MobChampions {
    private MobChampions() {}

    public static boolean equip(Mob mob, EquipmentSlot slot, ItemStack stack) {
        if (NeoForge.EVENT_BUS.post(new ChampionEquipEvent(mob)).isCanceled()) return false;
        mob.setItemSlot(slot, stack);
        return true;
    }
}
