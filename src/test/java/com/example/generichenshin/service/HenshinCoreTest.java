/*
 * Drives a whole game through Game's text commands (keys, ticks, gives, wears, packets) and checks
 * the result in worn slots, inventory counts, the belt's custom data, config and world files, and
 * the client's synced form list. Before each test, start writes settings.json and
 * weapon_mappings.json into a fresh temp dir and only then calls Game.start, so the game reads
 * them at startup. stop closes the game after every test. The helpers run, id, count and belt turn
 * that game state into strings and numbers that plain asserts can compare.
 */
package com.example.generichenshin.service;

import static org.junit.jupiter.api.Assertions.*;

import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.FormListSyncClient;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.FormDeleteRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.Game;

/** The henshin core as the player drives it from the launcher. */
class HenshinCoreTest {
    /**
     * JUnit gives each test method its own directory. Game keeps its config under
     * config/generic_henshin and its per-world data under world/generic_henshin inside it.
     */
    @TempDir Path dir;
    Game g;

    @BeforeEach
    void start() throws Exception {
        // Files.writeString does not create parent folders, so the config folder is made first;
        // both files must exist before Game.start reads them.
        Path cfg = Files.createDirectories(dir.resolve("config/generic_henshin"));
        // settings other tests here change are set back, as they live on across the class's worlds
        Files.writeString(cfg.resolve("settings.json"), "{\"transformLineChance\": 100, \"removeFormLock\": true,"
                + " \"mouseWheelSwitchRequiresHold\": true, \"switchOnKeyRelease\": true}");
        // This mapping is why every ryuki henshin below expects an iron_sword in the main hand.
        Files.writeString(cfg.resolve("weapon_mappings.json"), "{\"kamenridercraft:ryuki_form\": [\"minecraft:iron_sword\"]}");
        g = Game.start(dir);
    }

    @AfterEach
    void stop() { g.close(); }

    /**
     * Commands run in order and their output lines are joined with newlines, so a contains check
     * passes if the message appears after any command in the sequence.
     */
    String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(g.run(l));
        return String.join("\n", out);
    }

    /**
     * Only the registry path is compared, with the namespace dropped, so an empty slot reads as
     * "air" (the empty stack's item is air).
     */
    String id(EquipmentSlot s) { return BuiltInRegistries.ITEM.getKey(g.player.getItemBySlot(s).getItem()).getPath(); }

    /**
     * Inventory.getContainerSize covers the 36 bag slots plus the armour and offhand slots, so
     * worn items count too. Matching is by path only, so "diamond" finds minecraft:diamond.
     */
    long count(String path) {
        var inv = g.player.getInventory();
        long n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (BuiltInRegistries.ITEM.getKey(inv.getItem(i).getItem()).getPath().equals(path)) n += inv.getItem(i).getCount();
        return n;
    }

    /**
     * The feet item's CUSTOM_DATA is read as text so tests can search it for fragments such as
     * forms:{1:"..."}. A belt with no custom data gives null from get, and toString then throws.
     */
    String belt() { return g.player.getItemBySlot(EquipmentSlot.FEET).get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).toString(); }

    /** Ctrl+V held, the wheel turned, the keys released: the client's form switch. */
    String wheel(int d) { return run("hold ctrl", "hold switch", "tick", "scroll " + d, "release switch", "tick 2", "release ctrl", "tick"); }

    @Test
    void firstHenshinWithoutController() {
        // Without a belt on the feet, the transform key only shows a hint and changes nothing
        // else.
        assertTrue(run("key transform", "tick").contains("action bar: Wear a rider belt on your feet first"));
        // The helmet is placed in the bag first, so the henshin has to move it to the head rather
        // than make a new one.
        String out = run("give ryukihead", "wear feet ryuki_driver", "key transform", "tick");
        assertEquals(List.of("ryukihead", "ryukitroso", "ryukilegs"),
                List.of(id(EquipmentSlot.HEAD), id(EquipmentSlot.CHEST), id(EquipmentSlot.LEGS)));
        assertEquals(1, count("ryukihead")); // the worn helmet is the one taken from the bag
        // The belt records the form under key 1 and sets the one-time-used flag on its first
        // henshin.
        assertTrue(belt().contains("forms:{1:\"kamenridercraft:ryuki_form\"}") && belt().contains("GH_OneTime_Used_Flag_v1:\"used\""));
        assertEquals("iron_sword", id(EquipmentSlot.MAINHAND));
        assertTrue(out.contains("action bar: "), out);
        // Ryuki has no henshin animation configured, so no "anim " line is expected.
        assertFalse(out.contains("anim "), out);
    }

    @Test
    void firstHenshinWithControllerAnimatesAndShowsTheTemporaryItem() {
        // The decade animation runs 85 ticks; at tick 20 the armour is not on yet and the main
        // hand shows the temporary decade_card.
        String out = run("wear feet decade_driver", "key transform", "tick 20");
        assertTrue(out.contains("play generic_henshin:decade_henshin 85t"), out);
        assertTrue(g.player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertEquals("decade_card", id(EquipmentSlot.MAINHAND));
        assertTrue(KrcCompat.isBelt(g.player.getItemBySlot(EquipmentSlot.FEET).getItem()));
        // At 50 ticks in total the helmet is on, and ride_booker replaces the card, which is taken
        // away entirely (count 0).
        out = run("tick 30");
        assertEquals("decadehead", id(EquipmentSlot.HEAD));
        assertEquals("ride_booker", id(EquipmentSlot.MAINHAND));
        assertEquals(0, count("decade_card"));
        // At 90 ticks in total the 85-tick animation has passed, so a stop line is expected.
        assertTrue(run("tick 40").contains("stop generic_henshin:decade_henshin"));
    }

    @Test
    void tossedTemporaryCopyVanishes() {
        run("wear feet kabuto_driver", "key transform", "tick 4");
        // Four ticks in, kabuto's main hand holds the temporary masked-form item.
        assertEquals("kabuto_masked_form", id(EquipmentSlot.MAINHAND));
        run("toss", "tick");
        // The thrown temporary copy must not survive as a dropped item within 8 blocks.
        assertTrue(g.server.overworld().getEntitiesOfClass(ItemEntity.class, g.player.getBoundingBox().inflate(8), e -> true).isEmpty());
        // Even after the henshin finishes, no copy reaches the inventory.
        run("tick 30");
        assertEquals(0, count("kabuto_masked_form"));
    }

    @Test
    void storeAndSummonArmourWithItsWeapon() {
        // The second transform press stores the worn armour: the head is empty, the sword is gone,
        // and the belt gets the storage-cycle flag.
        run("wear feet ryuki_driver", "key transform", "tick", "key transform", "tick");
        assertTrue(g.player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertEquals(0, count("iron_sword"));
        assertTrue(belt().contains("GH_Storage_Cycle_Flag:1"));
        // The third press summons the stored armour and its weapon back.
        run("key transform", "tick");
        assertEquals("ryukihead", id(EquipmentSlot.HEAD));
        assertEquals(1, count("iron_sword"));
        // taken off by hand: nothing stored, nothing in the bag
        String out = run("wear head", "wear chest", "wear legs", "key transform", "tick");
        // Summoning needs stored armour or a full set in the bag; here there is neither, so only
        // the message appears.
        assertTrue(out.contains("action bar: You need the full rider armour"), out);
        // the set from the bag goes on over another helmet, which goes back to the bag
        run("give ryukihead", "give ryukitroso", "give ryukilegs", "wear head kuugahead", "key transform", "tick");
        assertEquals("ryukihead", id(EquipmentSlot.HEAD));
        assertEquals(1, count("kuugahead"));
    }

    @Test
    void storedArmourIsSummonedByTheWornBeltsSerial() {
        run("wear feet ryuki_driver", "key transform", "tick", "key transform", "tick");
        // Called directly with the worn belt and the form id, it returns true because the armour
        // was stored under that belt's serial, and it puts the armour and the sword back.
        assertTrue(ArmorStorageService.summonStoredIfAny(g.player, g.player.getItemBySlot(EquipmentSlot.FEET), "kamenridercraft:ryuki_form", null));
        assertEquals("ryukihead", id(EquipmentSlot.HEAD));
        assertEquals(1, count("iron_sword"));
    }

    @Test
    void saveAndClearFormWeapons() {
        // Hotbar slot 1 is selected and the three diamonds go into it, so save binds the held
        // item.
        run("wear feet ryuki_driver", "key transform", "tick", "select 1", "give minecraft:diamond 3");
        String out = run("key save", "tick");
        assertTrue(out.contains("action bar: Weapons of ryuki_form saved: minecraft:diamond"), out);
        // Saving replaces the config mapping, so iron_sword is no longer bound to ryuki_form and
        // is taken away (count 0 below).
        assertEquals(List.of("minecraft:diamond"), HenshinConfig.weaponMappings().get("kamenridercraft:ryuki_form"));
        assertEquals(3, count("diamond")); // one bound, the rest back in the bag
        assertEquals(0, count("iron_sword"));
        // Storing and then summoning hands out the newly bound diamond, marked as a summoned
        // weapon.
        run("key transform", "tick", "key transform", "tick");
        assertEquals("diamond", id(EquipmentSlot.MAINHAND));
        assertTrue(KrcCompat.isSummonedWeapon(g.player.getMainHandItem()));
        // Saving with an empty slot selected clears the mapping and removes the bound diamond,
        // leaving 2 of the 3.
        out = run("select 5", "key save", "tick");
        assertTrue(out.contains("action bar: Weapons of ryuki_form cleared"), out);
        assertNull(HenshinConfig.weaponMappings().get("kamenridercraft:ryuki_form"));
        assertEquals(2, count("diamond"));
    }

    @Test
    void bindingKeepsAnotherBeltsWeaponInTheOtherHand() {
        // a second ryuki belt (a new serial): the first belt's sword in the offhand is not bindable
        run("wear feet ryuki_driver", "key transform", "tick", "wear offhand hand", "wear feet ryuki_driver", "tick",
                "select 1", "give minecraft:diamond", "key save", "tick");
        // The diamond binds to the new belt, while the iron sword in the offhand belongs to the
        // first belt's serial and stays.
        assertEquals("diamond", id(EquipmentSlot.MAINHAND));
        assertEquals("iron_sword", id(EquipmentSlot.OFFHAND));
    }

    @Test
    void rightClickFormItemRemembersIt() {
        // After 100 ticks the decade henshin is complete; faiz_card is given into the selected
        // slot 1.
        run("wear feet decade_driver", "key transform", "tick 100", "select 1", "give faiz_card", "tick");
        // Using the form item stores it in belt slot 1, syncs the two-form list to the client and
        // switches to it, which takes ride_booker away.
        String out = run("use", "tick");
        assertTrue(out.contains("action bar: Form remembered: faiz_card"), out);
        assertTrue(belt().contains("forms:{1:\"kamenridercraft:faiz_card\"}"));
        assertEquals(List.of("kamenridercraft:decade_card", "kamenridercraft:faiz_card"), FormListSyncClient.forms());
        assertEquals("kamenridercraft:faiz_card", FormListSyncClient.currentFormId());
        assertEquals(0, count("ride_booker"));
        // Using the item again does not remember it a second time.
        assertFalse(run("use", "tick").contains("remembered"));
    }

    @Test
    void formListSwitchAndDelete() {
        // With trace on, packets appear in the output as C->S and S->C lines.
        run("wear feet decade_driver", "key transform", "tick 100", "select 1", "give faiz_card", "tick", "use", "tick", "trace on");
        // Turning the wheel back selects decade_card; the switch goes to the server as a request
        // and comes back as a result, and ride_booker returns.
        String out = wheel(-1);
        assertTrue(out.contains("C->S generic_henshin:form_switch_request") && out.contains("S->C generic_henshin:form_switch_result"), out);
        assertTrue(belt().contains("forms:{1:\"kamenridercraft:decade_card\"}"));
        assertEquals(1, count("ride_booker"));
        // delete mode on the previewed form, sent on release
        out = run("hold ctrl", "hold switch", "tick", "scroll 1", "key delete", "release switch", "tick 2", "release ctrl");
        // The delete key during the preview marks the previewed faiz_card, and the delete is sent
        // when the switch key is released.
        assertTrue(out.contains("action bar: Form deleted: faiz_card"), out);
        assertEquals(List.of("kamenridercraft:decade_card"), FormListSyncClient.forms());
        out = run("hold ctrl", "hold switch", "tick", "key delete", "release switch", "tick 2", "release ctrl");
        // With only decade_card left, the previewed form is the base form, which the server
        // refuses to delete.
        assertTrue(out.contains("action bar: A base form cannot be deleted"), out);
        // A delete request sent straight to the server for a form no longer remembered gives its
        // own message.
        PacketDistributor.sendToServer(new FormDeleteRequestPacket("kamenridercraft:faiz_card"));
        assertTrue(run("tick").contains("action bar: This form is not remembered"));
        // Switching to a form that is not remembered fails, and the form stays as it was.
        PacketDistributor.sendToServer(new FormSwitchRequestPacket("kamenridercraft:faiz_card"));
        assertTrue(run("tick 2").contains("action bar: 切换失败，保持原状"));
    }

    @Test
    void wheelSwitchesAtOnceWhenSettingsSaySo() throws Exception {
        run("wear feet decade_driver", "key transform", "tick 100", "select 1", "give faiz_card", "tick", "use", "tick");
        // Settings are loaded again mid-test, so from here on a turn of the wheel alone switches
        // forms, with no keys held and no key release.
        Files.writeString(dir.resolve("config/generic_henshin/settings.json"),
                "{\"mouseWheelSwitchRequiresHold\": false, \"switchOnKeyRelease\": false}");
        HenshinConfig.loadSettings();
        run("scroll -1", "tick");
        assertTrue(belt().contains("forms:{1:\"kamenridercraft:decade_card\"}"));
        // The scroll is used for the form switch, so the hotbar selection stays on slot 1.
        assertEquals(1, g.player.getInventory().selected); // the wheel did not move the hotbar
        run("scroll -1", "tick");
        assertTrue(belt().contains("decade_card\"}"), "a second turn waits for the switch cooldown");
        // Forty more ticks are enough for the switch cooldown, and the third turn goes back to
        // faiz_card.
        run("tick 40", "scroll -1", "tick");
        assertTrue(belt().contains("forms:{1:\"kamenridercraft:faiz_card\"}"));
    }

    @Test
    void kickModeAndPlainPunchAndKick() {
        run("wear feet ryuki_driver", "key transform", "tick");
        // Spawn output has the entity id as its second word. another_agito is created with 80 max
        // health, so 74 after one punch means the punch dealt 6.
        LivingEntity mob = (LivingEntity) g.entity(run("spawn another_agito 1.5").split(" ")[1]);
        run("key punch", "tick");
        assertEquals(74, mob.getHealth(), 0.01);
        // The punch starts an ability cooldown of about 40 ticks (±1 allowed for the tick the key
        // lands on).
        assertEquals(40, KrcCompat.getAbilityCooldown(g.player), 1);
        run("gamemode creative", "tick 2", "gamemode survival", "tick 2");
        assertEquals(0, KrcCompat.getAbilityCooldown(g.player)); // abilities reset on leaving creative
        run("tick 20", "key punch", "tick");
        assertEquals(40, KrcCompat.getAbilityCooldown(g.player), 1);
        // Twenty ticks after the second punch the cooldown is near 20. A kick at that point does
        // not fire (else the cooldown would rise again) and shows no cooldown message.
        String out = run("tick 20", "key kick", "tick");
        assertTrue(KrcCompat.getAbilityCooldown(g.player) < 20, "the kick waits for the ability cooldown");
        assertFalse(out.contains("Ability on cooldown"), out); // kick_cooldown stays hidden
        out = run("key kickmode", "tick");
        assertTrue(out.contains("action bar: Kick mode off"), out);
        assertFalse(ClientGameEvents.isKickModeLocal());
        // With kick mode off, the kick key sends nothing to the server, even after the cooldown
        // has run out.
        assertFalse(run("trace on", "tick 30", "key kick", "tick").contains("C->S"));
        assertTrue(run("key kickmode", "tick").contains("action bar: Kick mode on"));
        assertTrue(ClientGameEvents.isKickModeLocal());
    }

    @Test
    void perWorldDataSurvivesARestart() throws Exception {
        // faiz_card is remembered, then an iron sword in slot 2 is bound to it with save;
        // selecting slot 0 afterwards leaves the hand empty.
        run("wear feet decade_driver", "key transform", "tick 100", "select 1", "give faiz_card", "tick", "use", "tick",
                "select 2", "give minecraft:iron_sword", "key save", "tick", "select 0");
        run("restart", "tick");
        Path world = dir.resolve("world/generic_henshin");
        // All three per-world files must be written by the time the world has restarted.
        for (String f : new String[] {"remembered_forms.json", "form_weapons.json", "last_form.json"})
            assertTrue(Files.exists(world.resolve(f)), f);
        assertTrue(Files.readString(dir.resolve("config/generic_henshin/weapon_mappings.json")).contains("minecraft:iron_sword"));
        // The client gets the remembered list again after the restart.
        assertEquals(List.of("kamenridercraft:decade_card", "kamenridercraft:faiz_card"), FormListSyncClient.forms());
        // The world restarts on faiz_card; with two forms each turn of the wheel alternates, first
        // to decade (ride_booker), then back to faiz (its bound iron_sword).
        wheel(1);
        assertEquals("ride_booker", id(EquipmentSlot.MAINHAND));
        wheel(1);
        assertEquals("iron_sword", id(EquipmentSlot.MAINHAND));
    }

    @Test
    void logoutSnapshotDeathAndRespawnKeepStoredArmourAndWeapons() {
        // the damaged sword is stored at logout; the live one is thrown away before the next tick
        run("wear feet ryuki_driver", "key transform", "tick 3", "damage 7", "logout", "login", "wear mainhand", "tick 2");
        // The sword saved at logout comes back with its damage of 7 kept.
        assertEquals(7, g.player.getMainHandItem().getDamageValue());
        run("hurt 100", "tick 5");
        assertEquals(0, count("iron_sword"));
        // On death the sword is not left in the inventory, and the player's storage root holds one
        // entry.
        assertEquals(1, g.player.getPersistentData().getCompound(ArmorStorageService.STORAGE_ROOT).size());
        run("respawn", "tick 30", "wear feet hand");
        // Respawning keeps that one stored entry.
        assertEquals(1, g.player.getPersistentData().getCompound(ArmorStorageService.STORAGE_ROOT).size());
        run("key transform", "tick");
        assertEquals("ryukihead", id(EquipmentSlot.HEAD));
        // The summoned sword is the stored one, still with damage 7.
        assertEquals(7, g.player.getMainHandItem().getDamageValue());
    }

    @Test
    void deathDuringAKrcsmHenshinGivesTheRealItemBack() throws Exception {
        // Hibiki is given the decade animation, with armour after 2 seconds and a 3-second lock;
        // reload applies it without a restart.
        Files.writeString(dir.resolve("config/generic_henshin/generic_henshin.json"), "{\"riders\": {\"hibiki\": "
                + "{\"animation_id\": \"decade_henshin\", \"armor_appear_seconds\": 2, \"lock_seconds\": 3}}}");
        com.example.generichenshin.config.HenshinTimingConfig.reload();
        run("give minecraft:iron_sword", "tick", "wear feet hibiki_driver", "key transform", "tick 10");
        // Ten ticks in, the main hand holds a temporary copy flagged generic_henshin_temp, with
        // the real iron sword set aside.
        assertTrue(g.player.getMainHandItem().get(net.minecraft.core.component.DataComponents.CUSTOM_DATA).copyTag().getBoolean("generic_henshin_temp"));
        run("hurt 100", "tick 60", "respawn", "tick 40");
        // After death and respawn the real iron sword is back in hand and no hibiki_form copy is
        // left.
        assertEquals("iron_sword", id(EquipmentSlot.MAINHAND));
        assertEquals(0, count("hibiki_form"));
    }

    @Test
    void deathDuringTheDecadeHenshinEndsIt() {
        // Dying at tick 10 ends the henshin: after respawning and wearing the belt again, 40 ticks
        // bring no helmet and no ride_booker.
        run("wear feet decade_driver", "key transform", "tick 10", "kill me", "respawn", "tick 3", "wear feet decade_driver", "tick 40");
        assertTrue(g.player.getItemBySlot(EquipmentSlot.HEAD).isEmpty());
        assertEquals(0, count("ride_booker"));
        // A new transform starts the animation over, and 50 ticks bring the helmet as in the first
        // decade test.
        assertTrue(run("key transform", "tick 50").contains("play generic_henshin:decade_henshin"));
        assertEquals("decadehead", id(EquipmentSlot.HEAD));
    }

    @Test
    void flightBecomesGlideAndFormLockIsRefused() {
        // Only the belt is worn, with no henshin: flying is turned into glide, and form_lock is
        // removed because start set removeFormLock to true.
        run("wear feet ryuki_driver", "effect kamenridercraft:flying 200", "effect kamenridercraft:form_lock 200", "tick");
        String status = run("status");
        assertTrue(status.contains("effect kamenridercraft:glide"), status);
        assertFalse(status.contains("flying") || status.contains("form_lock"), status);
        // With removal turned off, a new form_lock effect stays; start sets removal back on for
        // the next test.
        HenshinConfig.setRemoveFormLockEnabled(false);
        assertTrue(run("effect kamenridercraft:form_lock 200", "tick", "status").contains("form_lock"));
    }

    @Test
    void brokenSummonedWeaponIsRecordedSkippedAndRebound() throws Exception {
        // Damage of 1000 breaks the summoned sword, and sixty ticks later it is written to
        // broken_weapons.json.
        run("wear feet ryuki_driver", "key transform", "tick", "damage 1000", "tick 60");
        assertTrue(Files.readString(dir.resolve("config/generic_henshin/broken_weapons.json")).contains("minecraft:iron_sword"));
        // Storing and summoning again skips the broken weapon with a message and gives no sword.
        String out = run("key transform", "tick", "key transform", "tick");
        assertTrue(out.contains("武器已破碎："), out);
        assertEquals(0, count("iron_sword"));
        // Once a real iron sword is in the bag, the next summon binds it as the summoned weapon,
        // and only that one sword is counted.
        run("key transform", "tick", "give minecraft:iron_sword", "key transform", "tick 2");
        assertTrue(KrcCompat.isSummonedWeapon(g.player.getMainHandItem()));
        assertEquals(1, count("iron_sword"));
    }

    @Test
    void reboundWeaponOfATwoCopyFormKeepsItsOffhandCopy() {
        // The form maps two iron swords, one for each hand.
        HenshinConfig.setWeaponMapping("kamenridercraft:ryuki_form", List.of("minecraft:iron_sword", "minecraft:iron_sword"));
        run("wear feet ryuki_driver", "key transform", "tick", "damage 1000", "tick", "select 1", "give minecraft:iron_sword");
        // what a switch into this form does
        WeaponService.giveFormWeapon(g.player, KrcCompat.ensureBeltSerial(g.player.getItemBySlot(EquipmentSlot.FEET)), "kamenridercraft:ryuki_form");
        // Rebinding the given sword to the main hand still hands out the second copy into the
        // offhand, so 2 swords are counted.
        assertEquals("iron_sword", id(EquipmentSlot.OFFHAND));
        assertEquals(2, count("iron_sword"));
    }

    @Test
    void recallAfterCaptureDoesNotDuplicateTheWeapon() {
        // ride_booker is thrown away before faiz_card is used. Switching back to decade must give
        // exactly one, not a recalled copy plus a new one.
        run("wear feet decade_driver", "key transform", "tick 100", "toss", "give faiz_card", "tick", "use", "tick");
        wheel(-1);
        assertEquals(1, count("ride_booker"));
    }

    @Test
    void recallIntoAFullBagGivesOneWeapon() {
        // The sword is thrown and the armour stored; then 36 stacks of 64 diamonds fill every bag
        // slot.
        run("wear feet ryuki_driver", "key transform", "tick", "toss", "tick", "key transform", "tick");
        for (int i = 0; i < 36; i++) run("give minecraft:diamond 64");
        run("key transform", "tick");
        // With no free slot the recalled sword may drop as an item, but dropped swords within 16
        // blocks plus swords in the inventory must add up to exactly 1.
        assertEquals(1, g.server.overworld().getEntitiesOfClass(ItemEntity.class, g.player.getBoundingBox().inflate(16),
                e -> e.getItem().is(net.minecraft.world.item.Items.IRON_SWORD)).size() + count("iron_sword"));
    }

    @Test
    void bootsAfterTheBeltGetNoSerial() {
        run("wear feet ryuki_driver", "key transform", "tick 2", "wear feet minecraft:iron_boots", "tick 4");
        // Only belts get a serial in their custom data; boots worn after the belt get none.
        assertFalse(g.player.getItemBySlot(EquipmentSlot.FEET).has(net.minecraft.core.component.DataComponents.CUSTOM_DATA));
    }

    @Test
    void elytraBoostPushesAGlidingPlayerAlongTheLook() {
        double z = g.player.getZ();
        run("key elytra_boost", "tick");
        // A player who is not gliding is not moved by the boost.
        assertEquals(z, g.player.getZ(), 1e-9);
        // Yaw 0 faces +Z and pitch -30 looks upward, so the boost must move the player forward
        // along Z and up above 64.
        run("glide on", "look 0 -30", "key elytra_boost", "tick");
        assertTrue(g.player.getZ() > z + 0.5 && g.player.getY() > 64);
    }
}
