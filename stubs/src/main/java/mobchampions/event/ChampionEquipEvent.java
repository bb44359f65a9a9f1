// Stand-in for the Mob Champions mod's equipment event: posted on the game bus before a champion
// mob's equipment is replaced; cancelling it keeps the mob's equipment.
package mobchampions.event;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ChampionEquipEvent extends Event implements ICancellableEvent {
    private final Mob entity;

    public ChampionEquipEvent(Mob entity) {
        this.entity = entity;
    }

    public Mob getEntity() {
        return entity;
    }
}
