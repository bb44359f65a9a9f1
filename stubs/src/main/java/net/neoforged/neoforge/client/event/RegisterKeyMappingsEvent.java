// Stand-in for NeoForge's key-mapping registration event (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public void register(KeyMapping key) { KeyMapping.ALL.put(key.getName(), key); }
}
