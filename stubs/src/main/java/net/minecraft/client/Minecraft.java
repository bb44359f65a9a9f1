// Stand-in for Minecraft's client: the local player, the client level, the open screen, the HUD,
// the particle engine and the client tick.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public class Minecraft {
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ResourceManager resourceManager = new ResourceManager();
    /** Whether a Ctrl key is held (read by Screen.hasControlDown). */
    public boolean controlDown;

    public Minecraft() { instance = this; }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public ResourceManager getResourceManager() { return resourceManager; }

    /**
     * Never paused here; Minecraft pauses in singleplayer while a pausing screen is open.
     */
    public boolean isPaused() { return false; }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
    }

    /**
     * With null this only clears the screen; Minecraft opens the title screen when no level is
     * loaded, or the death screen when the player is dead.
     */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Draws one HUD frame (every GUI layer) into a recording GuiGraphics. */
    public void renderHud() {
        gui.render(new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight()), DeltaTracker.ONE);
    }

    /** One client tick: the tick events, the player's mirror and tick, particles and the HUD ticker. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) {
            player.mirror();
            player.setShiftKeyDown(options.keyShift.isDown());
            player.server().setShiftKeyDown(options.keyShift.isDown());
            if (timeclock.api.TimeClock.shouldTick(player)) player.tick();
        }
        particleEngine.tick();
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
