/*
 * Starts a Game per test from a given settings.json and reads the HUD dump and the particle log as
 * text. The ability-slot test transforms as Kuuga and follows the punch and kick icons as they
 * appear, darken while used, hide, and react to settings reloads. The preview test checks the form
 * list synced to the client and the form-switch wheel drawn from it. The particle test spawns two
 * effects on zombies and checks each particle's options and that all of them expire.
 */
package com.example.generichenshin.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.example.generichenshin.config.HenshinConfig;

import standin.Game;

/** The henshin HUD layer (ability slots, form-switch preview) and the mod's particles. */
class HenshinHudTest {
    /**
     * HUD lines for the punch and kick icons at their fixed positions.
     */
    static final String PUNCH = "textures/mob_effect/punch.png at 86,203", KICK = "textures/mob_effect/rider_kick.png at 127,203";
    @TempDir Path dir;
    Game g;

    /**
     * The settings file must exist before Game.start so the first load reads it.
     */
    void start(String settings) throws Exception {
        Path f = settings();
        Files.createDirectories(f.getParent());
        Files.writeString(f, settings);
        g = Game.start(dir);
    }

    Path settings() { return dir.resolve("config/generic_henshin/settings.json"); }

    String run(String... actions) {
        StringBuilder sb = new StringBuilder();
        // A newline after each action's output keeps the last line of one action from running into
        // the first line of the next.
        for (String a : actions) sb.append(String.join("\n", g.run(a))).append('\n');
        return sb.toString();
    }

    @Test
    void abilitySlotsShowDarkenHideAndFollowEachCondition() throws Exception {
        start("{\"hudEnabled\": true, \"hudTransformCheckInterval\": 10}");
        assertFalse(run("hud").contains(PUNCH), "not transformed");
        // 160 ticks give the transformation time to finish before the icons are checked.
        run("wear feet kuuga_driver", "key transform", "tick 160");
        String hud = run("hud");
        assertTrue(hud.contains(PUNCH) && hud.contains(KICK), hud);
        assertFalse(hud.contains("#AA000000"), hud);
        // Using the punch draws a translucent black fill over the punch icon's area.
        assertTrue(run("key punch", "hud").contains("fill 86,203..100,217 #AA000000"));
        hud = run("tick 30", "ability rider_kick", "hud");
        // While the rider kick runs, only the kick icon is shown. 12 ticks later the punch
        // returns.
        assertTrue(hud.contains(KICK) && !hud.contains(PUNCH), "punch hidden while KRC's kick runs:\n" + hud);
        assertTrue(run("tick 12", "hud").contains(PUNCH));
        hud = run("key kickmode", "tick 1", "hud");
        // Kick mode hides both icons. Pressing the key again turns it off for the rest of the
        // test.
        assertFalse(hud.contains(PUNCH) || hud.contains(KICK), hud);
        run("key kickmode", "tick 1");
        Files.writeString(settings(), "{\"hudEnabled\": false}");
        // Settings are reloaded directly, without a restart, to turn the HUD off and back on.
        HenshinConfig.loadSettings();
        assertFalse(run("hud").contains(PUNCH), "HUD off");
        Files.writeString(settings(), "{\"hudEnabled\": true}");
        HenshinConfig.loadSettings();
        assertTrue(run("hud").contains(PUNCH));
        // Detransforming hides the icons within 3 ticks rather than waiting for the 10-tick check
        // interval.
        assertFalse(run("key transform", "tick 3", "hud").contains(PUNCH), "detransformed: refreshed at once");
        g.close();
    }

    @Test
    void switchPreviewShowsSyncedFormsSelectionAndDeleteMark() throws Exception {
        start("{\"hudEnabled\": true, \"switchPreviewHud\": true}");
        run("wear feet kuuga_driver", "key transform", "tick 160", "give kuuga_dragon", "give kuuga_pegasus", "select 0",
                "tick 1", "use", "tick 20", "select 1", "tick 1", "use", "tick 20");
        // Forms are synced in the order they were first used.
        assertEquals(List.of("kamenridercraft:kuuga_form", "kamenridercraft:kuuga_dragon", "kamenridercraft:kuuga_pegasus"),
                FormListSyncClient.forms());
        assertFalse(run("hud").contains("scale 1.50"), "preview closed");
        String hud = run("hold ctrl", "hold switch", "tick 1", "hud");
        // The current form is drawn scaled 1.5 with its name, and its neighbours wrap around the
        // three-form list.
        assertTrue(hud.contains("item kamenridercraft:kuuga_dragon at 4,210\n"
                + "item kamenridercraft:kuuga_pegasus at 22,206 scale 1.50\n"
                + "item kamenridercraft:kuuga_form at 48,210\n"
                + "text 'Kuuga Pegasus' at 66,212"), hud);
        hud = run("scroll -1", "hud");
        // Scrolling back one step makes the base form current, named 'Kuuga Mighty'.
        assertTrue(hud.contains("item kamenridercraft:kuuga_form at 22,206 scale 1.50") && hud.contains("'Kuuga Mighty'"), hud);
        assertFalse(hud.contains("删除"));
        // The delete key adds a red delete mark to the preview.
        assertTrue(run("key delete", "hud").contains("text '删除' at 4,198 #FF5555"));
        g.close();
    }

    @Test
    void explosionAndDazeParticlesComeFromTheirOptionsThenAgeAndEnd() throws Exception {
        start("{}");
        // The second word of the spawn output is the new entity's id.
        String id = run("spawn zombie 4").strip().split(" ")[1];
        String out = run("effect generic_henshin:faiz_explode_mark 5 2 on " + id, "tick 6");
        assertTrue(out.contains("explosion r=2.0"), out);
        // The blastwave starts at a fixed spot with size 0, lives 12 ticks and does not move.
        assertTrue(out.matches("(?s).*particle generic_henshin:blastwave at \\(0.50, 66.00, 4.50\\) size 0.00 life 12 motion \\(0.000, 0.000, 0.000\\).*"), out);
        assertTrue(out.matches("(?s).*particle generic_henshin:sparks at [^\n]* size 3.31 life 5 motion \\(0.000, 0.000, 0.000\\).*"), out);
        assertTrue(out.matches("(?s).*particle generic_henshin:smoke at [^\n]* size 0.50 life \\d+ motion \\(-?0\\.\\d+, .*"), out);
        assertTrue(out.contains("particle generic_henshin:fireball") && out.contains("particle generic_henshin:blank_fireball"), out);
        assertTrue(run("status").contains("client particles alive"));
        // After 100 more ticks every client particle has expired.
        assertFalse(run("tick 100", "status").contains("client particles alive"));
        String z = run("spawn zombie 3").strip().split(" ")[1];
        out = run("effect generic_henshin:daze 20 0 on " + z, "tick 4");
        // Daze pixels drift with small random motion.
        assertTrue(out.matches("(?s).*particle generic_henshin:gh_pixel at [^\n]* size 0.21 life 10 motion \\(-?0\\.0\\d\\d, 0\\.0[0-5]\\d, .*"), out);
        assertFalse(run("tick 120", "status").contains("client particles alive"), "the daze and its particles end");
        g.close();
    }
}
