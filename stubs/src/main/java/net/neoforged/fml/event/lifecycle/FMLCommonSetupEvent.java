// Stand-in for FML's common setup event (mod bus).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /**
     * Runs the work at once here; FML queues it to run later.
     */
    public void enqueueWork(Runnable work) { work.run(); }
}
