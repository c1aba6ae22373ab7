/*
 * Drives the plug-in end to end through console lines and checks the exact text the server prints.
 * Each test builds a fresh Server that writes into one byte buffer, loads the compiled classes,
 * and lays out Steve, the floor, the cage and two dirt blocks. The run helper clears that buffer
 * before it types its lines, so each assertion sees only the output of those lines. The idIn
 * helper pulls an entity id out of printed text so that a later hit line can name that entity.
 * Tick lines move time forward, so checks on cooldowns, landing mobs or labels that expire come
 * only after enough ticks.
 */
package com.fenvevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the plug-in through the stand-in server from its console, as a user's server would. Steve
 * stands at 0 64 0 on a small stone floor; a mob summoned at 3.5 64 0.5 is launched into a cage (a wall
 * at x 4, a ceiling at y 66) and lands within a few ticks at any stage.
 */
class FenveVoTest {
    /**
     * The leading space matters because the value is appended straight after a mob type, which
     * makes lines such as "summon ZOMBIE 3.5 64 0.5".
     */
    private static final String MOB_IN_CAGE = " 3.5 64 0.5";

    /**
     * This buffer is shared by every run call in a test; run resets it first, so earlier output
     * never leaks into a later assertion.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void load() throws Exception {
        // Server keeps this stream in a static field, so every print from any class in the server
        // ends up in this buffer.
        server = new Server(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // The path is relative, so it is resolved against the working directory, and the classes
        // must already be compiled there.
        server.load(Path.of("target/classes"));
        // The two DIRT blocks at 1 64 0 and 1 64 1 are the ones most dig lines break; dirt that is
        // only damaged and not broken shows the punch was left to the game.
        run("join Steve 0.5 64 0.5", "fill -1 63 -1 3 63 1 STONE", "fill 4 64 0 4 65 0 STONE", "fill 3 66 0 3 66 0 STONE",
            "fill 1 64 0 1 64 1 DIRT");
    }

    @AfterEach
    void unload() {
        server.stop();
    }

    /** Runs console lines and returns what the server printed for them. */
    private String run(String... lines) {
        printed.reset();
        for (String line : lines) server.console(line);
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The first entity id in what was printed. */
    private static String idIn(String printed) {
        // Entity ids come from a counter that keeps running across tests, so they are read from
        // output such as "summoned ZOMBIE #7 at …" (which gives "7") and never written into a
        // test.
        Matcher id = Pattern.compile("#(\\d+)").matcher(printed);
        // This fails with a clear assertion when no id was printed, instead of letting group
        // throw.
        assertTrue(id.find());
        return id.group(1);
    }

    /** Summons a mob, has Steve punch it and waits the ticks given; returns what that printed. */
    private String punchMob(String type, String at, int ticks) {
        // The inner run's output is used only for the id, so only the hit and tick lines are
        // returned.
        return run("hit Steve " + idIn(run("summon " + type + at)), "tick " + ticks);
    }

    private Material block(int x, int y, int z) {
        return server.getWorld().getBlockAt(x, y, z).getType();
    }

    private static int count(String text, String part) {
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "a$1 b$1 " split on "$1 " gives 3 pieces, which is 2 matches. Pattern.quote makes "$"
        // and "+" literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void loadsThenUnloadsItsListenerAndTimers() {
        assertTrue(run("/punch start", "tick 5").contains("action bar of Steve"));
        // After the plug-in is disabled, a tick must print no HUD and a dig must print only the
        // game's own damage line. That shows its listener and timers are gone.
        server.stop();
        String after = run("tick 10", "dig Steve 1 64 0");
        assertEquals("Steve damages DIRT at 1.00 64.00 0.00\n", after);
    }

    @Test
    void answersUsageWithoutOrWithUnknownSubCommand() {
        String usage = "Use /punch start, /punch stop, or /punch threshold <amount>.\n";
        assertEquals(usage, run("/punch"));
        assertEquals(usage, run("/punch jump"));
    }

    @Test
    void thresholdShowsAndSetsTheGoal() {
        assertEquals("Current threshold: $1,000,000\n", run("/punch threshold"));
        assertEquals("Threshold set to $2,500.\n", run("/punch threshold 2500"));
        assertTrue(run("/punch start").contains("Goal: $2,500"));
    }

    @Test
    void thresholdRejectsZeroAndWords() {
        assertEquals("Threshold must be a positive number.\n", run("/punch threshold 0"));
        assertEquals("Usage: /punch threshold <amount>\n", run("/punch threshold lots"));
        // The rejected values must leave the default unchanged.
        assertEquals("Current threshold: $1,000,000\n", run("/punch threshold"));
    }

    @Test
    void startShowsTheGameAndRestartsWithoutDoublingTimers() {
        String start = run("/punch start");
        assertTrue(start.contains("boss bar shown to Steve"));
        assertTrue(start.contains("broadcast: 👊 PUNCH CHALLENGE STARTED! Punch blocks and mobs for cash. Goal: $1,000,000"));
        assertTrue(start.contains("broadcast: You start as a Baby Punch"));
        run("dig Steve 1 64 0", "/punch start");
        assertTrue(run("dig Steve 1 64 1").contains("block 1 64 1: DIRT -> AIR"));
        String hud = run("tick 20");
        // The "$1" shows the restart reset the balance before the second dig, which would
        // otherwise read "$2". Four refreshes in 20 ticks is one every 5 ticks; a second timer
        // would make it 8.
        assertEquals(4, count(hud, "action bar of Steve: $1 "));
    }

    @Test
    void stopEndsTheGameAndPunchesAreIgnored() {
        run("/punch start", "dig Steve 1 64 0");
        String stop = run("/punch stop");
        assertTrue(stop.contains("boss bar hidden from [Steve]"));
        // An empty action bar is sent to clear the HUD.
        assertTrue(stop.contains("action bar of Steve: \n"));
        assertTrue(stop.contains("broadcast: Punch Challenge stopped. Final balance: $1."));
        // A plain damage line means the block event was no longer cancelled.
        assertEquals("Steve damages DIRT at 1.00 64.00 1.00\n", run("dig Steve 1 64 1"));
    }

    @Test
    void punchingABlockBreaksItAndShowsTheGain() {
        run("/punch start");
        String punch = run("dig Steve 1 64 0");
        assertTrue(punch.contains("block 1 64 0: DIRT -> AIR"));
        // The label sits at the block's centre, raised 0.7: 1.50 64.70 0.50 for the block at 1 64
        // 0.
        assertTrue(punch.contains("label #") && punch.contains(" \"+$1\" green at 1.50 64.70 0.50"));
        assertTrue(punch.contains("DUST particles at 1.50 64.50 0.50"));
        assertTrue(punch.contains("sound ENTITY_PLAYER_ATTACK_STRONG for Steve"));
        assertTrue(run("tick 20").contains("\"+$1\" green removed"));
    }

    @Test
    void punchingAMobLaunchesItAndPaysOnLanding() {
        run("/punch start");
        String punch = punchMob("ZOMBIE", MOB_IN_CAGE, 16);
        // The launch goes toward +x, into the cage wall, and upward.
        assertTrue(punch.contains(": (0.30, 0.30, 0.00)"));
        // The missing game damage line shows the hit event was cancelled.
        assertFalse(punch.contains("takes damage"));
        assertTrue(punch.contains("ZOMBIE #") && punch.contains(" removed at "));
        assertTrue(punch.contains("\"+$200\" green"));
        assertTrue(punch.contains("EXPLOSION particles") && !punch.contains("explosion of power"));
        assertTrue(punch.contains("action bar of Steve: $200 "));
    }

    @Test
    void stagesShowOnTheHudAndAreAnnouncedOnce() {
        run("/punch threshold 10000000");
        String hud = run("/punch start", "tick 5");
        assertTrue(hud.contains("action bar of Steve: $0 ░░░░░░░░░░ $10,000,000"));
        assertTrue(hud.contains("boss bar title: Baby Punch (1x1x1) — Next Upgrade: $100"));
        // Punches are made at the same cage spot each time, so the upgrade comes only from the
        // mob's value.
        String legendary = punchMob("ENDER_DRAGON", MOB_IN_CAGE, 20);
        // Exactly one announcement across the 20 ticks, not one per HUD refresh.
        assertEquals(1, count(legendary, "broadcast: 👊 LEGENDARY PUNCH! Now breaking 10x10x10 per punch, 10.0x value!"));
        assertTrue(legendary.contains("title for Steve: Legendary Punch"));
        assertTrue(legendary.contains("sound ENTITY_PLAYER_LEVELUP for Steve"));
        assertTrue(legendary.contains("boss bar title: Legendary Punch (10x10x10) — Next Upgrade: $750,000"));
        assertTrue(legendary.contains("boss bar progress: 0.29"));
        String last = punchMob("ENDER_DRAGON", MOB_IN_CAGE, 16);
        assertFalse(last.contains("LEGENDARY PUNCH!"));
        assertTrue(last.contains("broadcast: 👊 ONE PUNCH MAN!"));
        // 5,500,000 / 10,000,000 = 0.55 of the goal fills 5 of the 10 cells, so a part-filled cell
        // stays empty.
        assertTrue(last.contains("action bar of Steve: $5,500,000 █████░░░░░ $10,000,000"));
        assertTrue(last.contains("boss bar title: ONE PUNCH MAN (15x15x15) — Win at: $10,000,000"));
        // An unlisted solid block is worth 1, and only the last stage breaks it.
        run("fill 30 80 30 30 80 30 TERRACOTTA");
        // Only that block is solid in the 15-wide cube around it, so $20 is its worth of 1 at this
        // stage's multiplier.
        assertTrue(run("dig Steve 30 80 30").contains("\"+$20\""));
    }

    @Test
    void reachingTheGoalWithABlockWinsTheGame() {
        run("/punch threshold 1", "/punch start");
        String win = run("dig Steve 1 64 0");
        // With a goal of 1, one dirt block worth $1 already wins.
        assertTrue(win.contains("broadcast: ★ Steve REACHED $1! ★"));
        assertTrue(win.contains("title for Steve: $1! / ONE PUNCH MAN!"));
        assertTrue(win.contains("sound UI_TOAST_CHALLENGE_COMPLETE for Steve"));
        assertTrue(win.contains("boss bar hidden from [Steve]"));
    }

    @Test
    void aLandedMobCanWinAndPunchesAreIgnoredUntilTheNextStart() {
        run("/punch threshold 100", "/punch start");
        // A zombie worth $200 meets the goal of 100 once it has landed, within 12 ticks.
        assertTrue(punchMob("ZOMBIE", MOB_IN_CAGE, 12).contains("REACHED $100"));
        assertEquals("Steve damages DIRT at 1.00 64.00 0.00\n", run("dig Steve 1 64 0"));
        // With no ticks the zombie is never collected, and the hit output ends in the game's
        // damage line because the ended game ignores it.
        assertTrue(punchMob("ZOMBIE", MOB_IN_CAGE, 0).endsWith("takes damage from Steve\n"));
        run("/punch start");
        assertTrue(run("dig Steve 1 64 0").contains("DIRT -> AIR"));
    }

    @Test
    void evenCubeBreaksListedBlocksAtTheStageTierRoundedPerBlock() {
        run("/punch start");
        punchMob("ZOMBIE", MOB_IN_CAGE, 12); // $200: Decent Punch, 2x2x2, tier 2, 1.5x
        run("fill 5 64 5 7 66 7 STONE", "fill 5 65 5 5 65 5 OBSIDIAN", "fill 6 65 5 6 65 5 SNOW",
            "fill 5 66 5 5 66 5 TERRACOTTA");
        String punch = run("dig Steve 6 66 6");
        // Offsets -1..0 around 6 66 6: five stones at 5 * 1.5 = 7.5, rounded to 8 each.
        assertEquals(5, count(punch, "STONE -> AIR"));
        // 5 × 8 = 40, not 37.5 rounded once over the whole sum.
        assertTrue(punch.contains("\"+$40\""));
        assertEquals(Material.OBSIDIAN, block(5, 65, 5));
        assertEquals(Material.SNOW, block(6, 65, 5));
        assertEquals(Material.TERRACOTTA, block(5, 66, 5));
        // The cube spans 5..6 on each axis, so x 7 is outside it.
        assertEquals(Material.STONE, block(7, 66, 6));
    }

    @Test
    void oddCubeIsCentredAndSparesThePunchersFeetHeadAndSupport() {
        run("/punch start");
        punchMob("WARDEN", MOB_IN_CAGE, 12); // $5,000: Strong Punch, 3x3x3, 2x
        // This is a 3×3×3 stone block around Steve plus one stone just outside it at x -2. Of the
        // 27 blocks, the support, feet and head blocks are spared, which leaves 24.
        run("fill -1 63 -1 1 65 1 STONE", "fill -2 64 0 -2 64 0 STONE");
        String punch = run("dig Steve 0 64 0");
        assertEquals(24, count(punch, "STONE -> AIR"));
        // 24 stones × 5 × 2 = 240.
        assertTrue(punch.contains("\"+$240\""));
        assertEquals(Material.STONE, block(0, 63, 0));
        assertEquals(Material.STONE, block(0, 64, 0));
        assertEquals(Material.STONE, block(0, 65, 0));
        assertEquals(Material.STONE, block(-2, 64, 0));
    }

    @Test
    void cooldownIsSharedAndHitsOnPlayersOrOnCooldownAreLeftToVanilla() {
        String alex = idIn(run("join Alex 2.5 64 0.5"));
        run("/punch start");
        // A hit on a player is left to the game and starts no cooldown, since the dig right after
        // it still breaks dirt.
        assertEquals("Alex takes damage from Steve\n", run("hit Steve " + alex));
        assertTrue(run("dig Steve 1 64 0").contains("DIRT -> AIR"));
        String onCooldown = punchMob("ZOMBIE", " 2.5 64 -0.5", 0);
        assertTrue(onCooldown.endsWith("takes damage from Steve\n"));
        // Printing nothing means the dig was cancelled during the cooldown, with no gain and no
        // damage line.
        assertEquals("", run("dig Steve 1 64 1"));
        // Ten ticks are enough for the cooldown to run out.
        assertTrue(run("tick 10", "dig Steve 1 64 1").contains("DIRT -> AIR"));
    }

    @Test
    void aMobIsCollectedOnHittingAWallAndAnUnlistedOneIsWorth25() {
        run("/punch start");
        punchMob("ZOMBIE", MOB_IN_CAGE, 12); // Decent Punch, 1.5x
        // No floor under its flight: the fox is paid for the wall, never for landing.
        run("fill -1 40 -12 1 70 -12 STONE");
        String wall = punchMob("FOX", " 0.5 64 -2.5", 18);
        // Collection at the wall leaves x at 0.50 and y in the 60s.
        assertTrue(wall.contains("FOX #") && wall.contains("removed at 0.50 6"));
        // 25 × 1.5 = 37.5, which is rounded up to 38.
        assertTrue(wall.contains("\"+$38\""));
    }

    @Test
    void fromPowerfulPunchOnALandedMobExplodes() {
        run("/punch start");
        punchMob("ENDER_DRAGON", MOB_IN_CAGE, 12); // Legendary Punch
        String punch = punchMob("ZOMBIE", MOB_IN_CAGE, 12);
        assertTrue(punch.contains("explosion of power 2.5 at ") && punch.contains(" without fire, breaking no blocks"));
        // 200 × 10 = 2,000 at Legendary's 10x.
        assertTrue(punch.contains("\"+$2,000\""));
    }
}
