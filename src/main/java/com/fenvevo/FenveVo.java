/*
 * Runs a server-wide punch minigame. While it is active, damaging a block breaks a cube of blocks
 * around it instead of mining it, and hitting a non-player living entity launches it instead of
 * hurting it. Both add money to one shared balance, and that balance picks the current stage from
 * STAGES, which sets cube size, cooldown, value multiplier, breakable tier, knockback and effects.
 * Launched mobs are kept in trackedMobs, and a per-tick task pays them out when they land, hit a
 * wall or time out. A five-tick HUD task redraws the action bar and boss bar and announces
 * stage-ups, and /punch start, stop or reaching the goal start and cancel both tasks.
 */
package com.fenvevo;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The plugin is also its own event listener, and all game state sits in instance fields, so the
 * server runs at most one game at a time.
 */
public class FenveVo extends JavaPlugin implements Listener {

    /**
     * Default win amount. It can be changed at runtime with /punch threshold, which only accepts
     * positive values, so goal is never zero when the HUD divides by it.
     */
    private static final long DEFAULT_GOAL = 1_000_000L;
    private long goal = DEFAULT_GOAL;
    /**
     * A US-locale integer format, so 1000000 always prints as 1,000,000 whatever the server locale
     * is.
     */
    private static final NumberFormat FMT = NumberFormat.getIntegerInstance(Locale.US);

    /**
     * Gates both event handlers and the HUD task. Stop and a win clear it, and only start sets it.
     */
    private boolean active = false;
    /**
     * One balance shared by every player. It only ever grows during a game, so the stage never
     * goes back down.
     */
    private long balance = 0L;
    /**
     * One timestamp for the whole server, shared by block and mob punches, so every player shares
     * the same cooldown.
     */
    private long lastPunchMillis = 0L;
    /**
     * Created on the first start and reused by later games.
     */
    private BossBar stageBar;
    private org.bukkit.scheduler.BukkitTask hudTask;
    private org.bukkit.scheduler.BukkitTask mobTrackTask;
    /**
     * Used only for the random sideways nudge in shakeGround.
     */
    private final Random random = new Random();

    // ---- Stage table ----
    private record Stage(String name, long minBalance, int size, long cooldownMillis,
                         double multiplier, int materialTier, NamedTextColor color, boolean rainbow) {}

    /**
     * Must stay sorted by ascending minBalance, because stageIndex keeps the last stage reached.
     * The list index also selects the knockback entries and serves as effect intensity. The final
     * stage's cooldown of 0 means no cooldown at all.
     */
    private static final List<Stage> STAGES = List.of(
        new Stage("Baby Punch",      0L,      1,   500, 1.0, 1, NamedTextColor.WHITE,        false),
        new Stage("Decent Punch",    100L,    2,   400, 1.5, 2, NamedTextColor.YELLOW,       false),
        new Stage("Strong Punch",    5_000L,  3,   300, 2.0, 3, NamedTextColor.GOLD,         false),
        new Stage("Powerful Punch",  15_000L, 4,   200, 3.0, 4, NamedTextColor.RED,          false),
        new Stage("Super Punch",     50_000L, 5,   150, 5.0, 5, NamedTextColor.DARK_PURPLE,  false),
        new Stage("Ultra Punch",     150_000L,7,   100, 7.0, 6, NamedTextColor.BLUE,         false),
        new Stage("Legendary Punch", 400_000L,10,   50, 10.0, 7, NamedTextColor.GOLD,        false),
        new Stage("ONE PUNCH MAN",   750_000L,15,    0, 20.0, 8, NamedTextColor.AQUA,        true)
    );

    // Launch power per stage (index-matched to STAGES)
    private static final double[] KNOCKBACK_HORIZONTAL = { 0.30, 0.60, 1.00, 1.50, 2.20, 3.00, 4.00, 5.00 };
    /**
     * Both arrays need one entry per stage (eight), because they are indexed directly with
     * stageIndex().
     */
    private static final double[] KNOCKBACK_VERTICAL   = { 0.30, 0.50, 0.80, 1.20, 1.80, 2.50, 3.50, 6.00 };

    // At this stage index and above, mobs EXPLODE on landing; below, they just shake.
    private static final int EXPLODE_STAGE_THRESHOLD = 3; // Powerful+

    // Minimum air-time before a mob can be "landed" and collected
    private static final long GRACE_PERIOD_MILLIS = 500L;

    /**
     * Scans every stage and keeps the last one whose minimum the balance has reached. Example: a
     * balance of 20,000 passes 0, 100, 5,000 and 15,000 but not 50,000, so it returns 3, Powerful
     * Punch. The first minimum is 0, so a non-negative balance always matches at least stage 0.
     */
    private int stageIndex() {
        int idx = 0;
        for (int i = 0; i < STAGES.size(); i++) {
            if (balance >= STAGES.get(i).minBalance()) idx = i;
        }
        return idx;
    }

    // ---- Block / material value tables ----
    private static final Map<Material, Long> VALUES = new HashMap<>();
    /**
     * A later call for the same material replaces the earlier value, so the order of calls in the
     * static block decides the final value.
     */
    private static void putValues(long value, Material... mats) {
        for (Material m : mats) VALUES.put(m, value);
    }

    /**
     * Unlisted materials are worth 1 if solid and 0 otherwise, and onPunch leaves any block worth
     * 0 in place without breaking it.
     */
    private static long blockValue(Material m) {
        return VALUES.getOrDefault(m, m.isSolid() ? 1L : 0L);
    }

    private static final Map<Material, Integer> BLOCK_TIER = new HashMap<>();
    private static void tier(int t, Material... mats) { for (Material m : mats) BLOCK_TIER.put(m, t); }
    /**
     * Unlisted materials need tier 8, so only the final stage can break them. Example: Decent
     * Punch has tier 2 and skips logs, which need tier 3.
     */
    private static int requiredTier(Material m) { return BLOCK_TIER.getOrDefault(m, 8); }

    // ---- Mob value table ----
    private static final Map<EntityType, Long> MOB_VALUES = new HashMap<>();
    private static void putMobValues(long value, EntityType... types) {
        for (EntityType t : types) MOB_VALUES.put(t, value);
    }
    /**
     * Any living entity type without an entry is worth 25 before the stage multiplier.
     */
    private static long mobValue(EntityType t) {
        return MOB_VALUES.getOrDefault(t, 25L);
    }

    // ---- Table contents ----
    static {
        // Runs once when the class loads, before onEnable. Entries are put in order, so a material
        // listed twice keeps its last value and tier.
        putValues(1L, Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT,
            Material.MYCELIUM, Material.PODZOL);
        putValues(2L, Material.GRAVEL, Material.SAND, Material.RED_SAND);
        putValues(3L, Material.CLAY, Material.SANDSTONE, Material.RED_SANDSTONE);
        putValues(5L, Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS, Material.DEEPSLATE,
            Material.COBBLED_DEEPSLATE);
        putValues(6L, Material.ANDESITE, Material.DIORITE, Material.GRANITE);
        putValues(8L,
            Material.OAK_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG, Material.SPRUCE_LOG,
            Material.DARK_OAK_LOG, Material.ACACIA_LOG, Material.MANGROVE_LOG, Material.CHERRY_LOG,
            Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.JUNGLE_PLANKS, Material.SPRUCE_PLANKS,
            Material.DARK_OAK_PLANKS, Material.ACACIA_PLANKS,
            Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.JUNGLE_LEAVES, Material.SPRUCE_LEAVES,
            Material.DARK_OAK_LEAVES, Material.ACACIA_LEAVES, Material.MANGROVE_LEAVES,
            Material.CHERRY_LEAVES, Material.AZALEA_LEAVES);
        putValues(10L, Material.ICE, Material.SNOW_BLOCK, Material.POWDER_SNOW, Material.PACKED_ICE,
            Material.BLUE_ICE);
        putValues(15L, Material.MAGMA_BLOCK, Material.BASALT, Material.BLACKSTONE, Material.NETHERRACK,
            Material.END_STONE);
        putValues(20L, Material.PRISMARINE, Material.SEA_LANTERN);
        putValues(100L, Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE, Material.COAL_BLOCK);
        putValues(250L, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE, Material.COPPER_ORE,
            Material.DEEPSLATE_COPPER_ORE);
        putValues(400L, Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE);
        putValues(600L, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE, Material.REDSTONE_ORE,
            Material.DEEPSLATE_REDSTONE_ORE);
        putValues(1000L, Material.NETHER_QUARTZ_ORE, Material.NETHER_GOLD_ORE);
        putValues(5000L, Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE, Material.EMERALD_ORE,
            Material.DEEPSLATE_EMERALD_ORE, Material.ANCIENT_DEBRIS);
        putValues(2000L, Material.GLOWSTONE, Material.SHROOMLIGHT);
        putValues(3000L, Material.OBSIDIAN, Material.CRYING_OBSIDIAN);
        // Iron and diamond blocks share 15,000. Iron blocks are still breakable at tier 4, far
        // earlier than their value suggests.
        putValues(15000L, Material.DIAMOND_BLOCK, Material.IRON_BLOCK);
        putValues(20000L, Material.EMERALD_BLOCK, Material.GOLD_BLOCK);
        putValues(30000L, Material.NETHERITE_SCRAP);
        putValues(50000L, Material.BEACON);
        putValues(75000L, Material.NETHERITE_BLOCK);
        putValues(250000L, Material.DRAGON_EGG);
        // Bedrock needs tier 8, so only ONE PUNCH MAN can break it. At 20x, one bedrock block
        // yields 10,000,000, ten times the default goal.
        putValues(500000L, Material.BEDROCK);
        // Soft blocks go in last, so they stay worth 1 even if an earlier group also listed them.
        putValues(1L, softBlocks());

        tier(1, Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT,
            Material.MYCELIUM, Material.PODZOL, Material.SAND, Material.RED_SAND, Material.GRAVEL,
            Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.JUNGLE_LEAVES, Material.SPRUCE_LEAVES,
            Material.DARK_OAK_LEAVES, Material.ACACIA_LEAVES, Material.MANGROVE_LEAVES,
            Material.CHERRY_LEAVES, Material.AZALEA_LEAVES, Material.CLAY, Material.SNOW);
        tier(2, Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS, Material.ANDESITE,
            Material.DIORITE, Material.GRANITE, Material.SANDSTONE, Material.RED_SANDSTONE,
            Material.DEEPSLATE, Material.COBBLED_DEEPSLATE);
        tier(3,
            Material.OAK_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG, Material.SPRUCE_LOG,
            Material.DARK_OAK_LOG, Material.ACACIA_LOG, Material.MANGROVE_LOG, Material.CHERRY_LOG,
            Material.OAK_PLANKS, Material.BIRCH_PLANKS, Material.JUNGLE_PLANKS, Material.SPRUCE_PLANKS,
            Material.DARK_OAK_PLANKS, Material.ACACIA_PLANKS);
        tier(4,
            Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE, Material.COAL_BLOCK,
            Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE, Material.IRON_BLOCK,
            Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE, Material.GOLD_BLOCK,
            Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.NETHER_QUARTZ_ORE, Material.NETHER_GOLD_ORE,
            Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE, Material.DIAMOND_BLOCK,
            Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE, Material.EMERALD_BLOCK,
            Material.GLOWSTONE, Material.SHROOMLIGHT, Material.PRISMARINE, Material.SEA_LANTERN,
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE, Material.SNOW_BLOCK, Material.POWDER_SNOW,
            Material.MAGMA_BLOCK, Material.BASALT, Material.BLACKSTONE, Material.NETHERRACK,
            Material.END_STONE);
        tier(5, Material.OBSIDIAN, Material.CRYING_OBSIDIAN);
        tier(6, Material.NETHERITE_BLOCK, Material.NETHERITE_SCRAP, Material.ANCIENT_DEBRIS);
        tier(7, Material.BEACON, Material.DRAGON_EGG);
        tier(8, Material.BEDROCK);
        // Makes every soft block breakable from Baby Punch, the first stage.
        tier(1, softBlocks());

        // Passive mobs are worth less than hostile ones. Bosses are worth enough to reach most of
        // a default goal in one hit at higher stages.
        putMobValues(50L, EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN,
            EntityType.RABBIT, EntityType.HORSE, EntityType.VILLAGER);
        putMobValues(200L, EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER, EntityType.CREEPER,
            EntityType.CAVE_SPIDER, EntityType.DROWNED, EntityType.HUSK, EntityType.STRAY);
        putMobValues(500L, EntityType.ENDERMAN, EntityType.WITCH, EntityType.SLIME, EntityType.SILVERFISH);
        putMobValues(1000L, EntityType.BLAZE, EntityType.GHAST, EntityType.MAGMA_CUBE, EntityType.PILLAGER,
            EntityType.VINDICATOR);
        putMobValues(2000L, EntityType.WITHER_SKELETON, EntityType.PIGLIN_BRUTE, EntityType.EVOKER,
            EntityType.PHANTOM);
        putMobValues(5000L, EntityType.IRON_GOLEM, EntityType.RAVAGER, EntityType.WARDEN);
        putMobValues(250000L, EntityType.WITHER);
        putMobValues(500000L, EntityType.ENDER_DRAGON);
    }

    // Soil, plants and other soft blocks: worth $1 and breakable from the first stage
    private static Material[] softBlocks() {
        // Builds a new array on each call. The static block calls it twice, once for values and
        // once for tiers.
        return new Material[] {
            Material.FARMLAND, Material.DIRT_PATH, Material.MUD, Material.MUDDY_MANGROVE_ROOTS,
            Material.PACKED_MUD, Material.MOSS_BLOCK, Material.SOUL_SAND, Material.SOUL_SOIL,
            Material.HAY_BLOCK, Material.SPONGE, Material.WET_SPONGE,
            Material.SHORT_GRASS, Material.TALL_GRASS, Material.FERN, Material.LARGE_FERN,
            Material.DEAD_BUSH, Material.SEAGRASS, Material.TALL_SEAGRASS, Material.KELP, Material.KELP_PLANT,
            Material.BAMBOO, Material.BAMBOO_SAPLING, Material.SUGAR_CANE, Material.VINE, Material.GLOW_LICHEN,
            Material.LILY_PAD, Material.MOSS_CARPET, Material.COBWEB, Material.SCAFFOLDING,
            Material.CHORUS_PLANT, Material.CHORUS_FLOWER, Material.NETHER_SPROUTS,
            Material.WARPED_ROOTS, Material.CRIMSON_ROOTS,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
            Material.SUNFLOWER, Material.LILAC, Material.ROSE_BUSH, Material.PEONY,
            Material.ALLIUM, Material.AZURE_BLUET, Material.BLUE_ORCHID, Material.CORNFLOWER, Material.DANDELION,
            Material.LILY_OF_THE_VALLEY, Material.ORANGE_TULIP, Material.PINK_TULIP, Material.RED_TULIP,
            Material.WHITE_TULIP, Material.OXEYE_DAISY, Material.POPPY, Material.WITHER_ROSE,
            Material.TORCHFLOWER, Material.PITCHER_PLANT, Material.BROWN_MUSHROOM, Material.RED_MUSHROOM,
            Material.SEA_PICKLE,
            Material.OAK_SAPLING, Material.BIRCH_SAPLING, Material.JUNGLE_SAPLING, Material.SPRUCE_SAPLING,
            Material.DARK_OAK_SAPLING, Material.ACACIA_SAPLING, Material.CHERRY_SAPLING,
            Material.MANGROVE_PROPAGULE, Material.AZALEA, Material.FLOWERING_AZALEA,
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS, Material.NETHER_WART,
            Material.MELON_STEM, Material.PUMPKIN_STEM, Material.ATTACHED_MELON_STEM,
            Material.ATTACHED_PUMPKIN_STEM,
            Material.BIG_DRIPLEAF, Material.SMALL_DRIPLEAF, Material.SPORE_BLOSSOM, Material.HANGING_ROOTS
        };
    }

    // ---- Tracked flying mobs ----
    private static final class TrackedMob {
        /**
         * The stage at punch time. Payout, multiplier and explosion use it even if the balance has
         * since moved to a later stage.
         */
        final Stage stage;
        /**
         * Wall-clock milliseconds at launch, used for the grace period and the 12-second timeout.
         */
        final long since;
        /**
         * Kept as a UUID and resolved to an online player at payout, so the win check can still
         * name who caused it.
         */
        final UUID puncher;
        Vector lastVelocity; // velocity observed this tick, for wall detection
        TrackedMob(Stage stage, long since, UUID puncher, Vector lastVelocity) {
            this.stage = stage; this.since = since;
            this.puncher = puncher; this.lastVelocity = lastVelocity;
        }
    }
    /**
     * Keyed by entity UUID, so punching a mob already in flight replaces its entry and restarts
     * its timer and stage.
     */
    private final Map<UUID, TrackedMob> trackedMobs = new HashMap<>();

    @Override
    public void onEnable() {
        // The same object registers as listener, so onPunch and onMobPunch receive events as soon
        // as the plugin is enabled.
        getServer().getPluginManager().registerEvents(this, this);
        // The punch command must be declared in the plugin descriptor for getCommand to find it.
        getCommand("punch").setExecutor((sender, cmd, label, args) -> {
            // The subcommand is matched case-insensitively. No arguments gives an empty string,
            // which falls through to the usage message.
            String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
            switch (sub) {
                case "start" -> start();
                case "stop"  -> stop();
                case "threshold" -> {
                    // With no amount the command only reports the current goal, and break leaves
                    // the switch.
                    if (args.length < 2) {
                        sender.sendMessage("§7Current threshold: §e$" + FMT.format(goal));
                        break;
                    }
                    try {
                        // parseLong rejects decimals, words and numbers beyond long range, and the
                        // catch below handles all of these. Zero and negatives are turned away
                        // next so the HUD can divide by goal.
                        long value = Long.parseLong(args[1]);
                        if (value <= 0) {
                            sender.sendMessage("§cThreshold must be a positive number.");
                            break;
                        }
                        // Takes effect at once, even mid-game. A goal already below the balance
                        // only triggers a win at the next gain, because checkWin runs only after
                        // earnings.
                        goal = value;
                        sender.sendMessage("§7Threshold set to §e$" + FMT.format(goal) + "§7.");
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cUsage: /punch threshold <amount>");
                    }
                }
                default -> sender.sendMessage("§7Use §f/punch start§7, §f/punch stop§7, or §f/punch threshold <amount>§7.");
            }
            // Returning true reports the command as handled in every branch, so Bukkit never
            // prints the descriptor's usage text.
            return true;
        });
    }

    @Override
    public void onDisable() {
        // Cancels both timers and removes this object's event handlers, so nothing keeps running
        // after the plugin is disabled.
        stopTasks();
        HandlerList.unregisterAll(this);
    }

    // ---- Game lifecycle ----
    private void start() {
        // Restarting during a running game is allowed and simply resets the balance, the cooldown
        // and all tracked mobs.
        active = true;
        balance = 0L;
        lastPunchMillis = 0L;
        trackedMobs.clear();
        if (stageBar == null) {
            stageBar = getServer().createBossBar("", BarColor.RED, BarStyle.SOLID);
        }
        // Clears players from any earlier game, then adds only the players online right now.
        stageBar.removeAll();
        getServer().getOnlinePlayers().forEach(stageBar::addPlayer);
        // Reset before updateStageBar so the starting stage is not announced, and so every
        // stage-up is announced again in the new game.
        lastAnnouncedStage = 0;
        updateStageBar();
        // Cancels any timers left from a previous start before scheduling, so a restart never runs
        // duplicate HUD or tracking tasks.
        stopTasks();
        // The HUD refreshes every 5 ticks and the mob check runs every tick, both starting at
        // once.
        hudTask = getServer().getScheduler().runTaskTimer(this, this::updateHud, 0L, 5L);
        mobTrackTask = getServer().getScheduler().runTaskTimer(this, this::checkMobImpacts, 0L, 1L);
        broadcast("§c§l👊 PUNCH CHALLENGE STARTED! §r§7Punch blocks and mobs for cash. Goal: §e§l$" + FMT.format(goal));
        broadcast("§7You start as a §fBaby Punch§7 — get stronger as your balance grows.");
    }

    private void stop() {
        // The balance is kept, not zeroed, so it can be reported below. Only start resets it.
        active = false;
        stopTasks();
        trackedMobs.clear();
        if (stageBar != null) stageBar.removeAll();
        // An empty action bar clears the money HUD that updateHud last sent.
        getServer().getOnlinePlayers().forEach(p -> p.sendActionBar(Component.empty()));
        broadcast("§7Punch Challenge stopped. Final balance: §e$" + FMT.format(balance) + "§7.");
    }

    private void stopTasks() {
        // Nulling each handle after cancelling makes repeated calls harmless, for example stop
        // followed by onDisable.
        if (hudTask != null)       { hudTask.cancel();       hudTask = null; }
        if (mobTrackTask != null)  { mobTrackTask.cancel();  mobTrackTask = null; }
    }

    // ---- Cooldown helper ----
    private boolean onCooldown(Stage stage) {
        // Both checks and uses up the cooldown: it returns true if too little time has passed
        // since the last accepted punch, and otherwise records now. Example: Strong Punch has 300
        // ms. A punch at 1000 is accepted, one at 1200 is rejected, one at 1300 is accepted. A
        // cooldown of 0 never rejects.
        long now = System.currentTimeMillis();
        if (now - lastPunchMillis < stage.cooldownMillis()) return true;
        lastPunchMillis = now;
        return false;
    }

    // ---- BLOCK BREAKING ----
    @EventHandler
    public void onPunch(BlockDamageEvent event) {
        if (!active) return;
        // Cancelled before the cooldown check, so even a rejected punch makes no vanilla mining
        // progress.
        event.setCancelled(true);

        // The stage is read before the cooldown check, so the cooldown length always matches the
        // current balance.
        Stage stage = STAGES.get(stageIndex());
        Player p = event.getPlayer();

        if (onCooldown(stage)) return;

        Block center = event.getBlock();
        World world = center.getWorld();
        int size = stage.size();
        // The cube spans offsets minOff..maxOff on each axis. Example: size 4 gives half 2 and
        // offsets -2..1, and size 3 gives -1..1. Odd sizes are centred, and even sizes reach one
        // block further on the negative side.
        int half = size / 2;
        int minOff = -half;
        int maxOff = size - 1 - half;

        long earned = 0L;
        int broken = 0;

        // Positions around the player that must never be touched
        Block feet = p.getLocation().getBlock();
        // The feet, head and support blocks are compared by block position. Skipping the support
        // block keeps the ground under the player.
        Block head = feet.getRelative(0, 1, 0);
        Block support = feet.getRelative(0, -1, 0);

        for (int dx = minOff; dx <= maxOff; dx++) {
            for (int dy = minOff; dy <= maxOff; dy++) {
                for (int dz = minOff; dz <= maxOff; dz++) {
                    // Visits up to size³ blocks, which is 3,375 at the final stage's size of 15.
                    Block block = world.getBlockAt(
                        center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (block.equals(feet) || block.equals(head) || block.equals(support)) continue;
                    Material type = block.getType();
                    // Air and blocks above the stage's tier are left untouched and earn nothing.
                    if (type.isAir() || requiredTier(type) > stage.materialTier()) continue;
                    long value = blockValue(type);
                    if (value > 0) {
                        // Rounding happens per block, not per punch. Example: dirt at 1.5x rounds
                        // 1.5 up to 2, so eight dirt blocks earn 16, not 12.
                        earned += Math.round(value * stage.multiplier());
                        broken++;
                        // Setting the type directly removes the block without a break event or
                        // item drops.
                        block.setType(Material.AIR);
                    }
                }
            }
        }

        // When nothing broke, there is no gain, effects or win check, but the cooldown was still
        // used up.
        if (broken == 0) return;

        // The balance is updated before punchEffects, so its sound pitch already reflects any new
        // stage. The boss bar and the announcement follow on the next HUD tick.
        balance += earned;
        showGain(center.getLocation(), earned, stage);
        punchEffects(p, center.getLocation(), stage);
        checkWin(p);
    }

    // ---- ENTITY PUNCHING ----
    @EventHandler
    public void onMobPunch(EntityDamageByEntityEvent event) {
        if (!active) return;
        if (!(event.getDamager() instanceof Player p)) return;
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        // Player victims, like hits rejected by the cooldown below, are not cancelled and take
        // normal vanilla damage.
        if (victim instanceof Player) return; // never launch players

        int idx = stageIndex();
        Stage stage = STAGES.get(idx);
        if (onCooldown(stage)) return;

        // Only accepted punches cancel the damage, so launched mobs are never hurt by the hit
        // itself.
        event.setCancelled(true);

        // Launch direction: horizontal from the puncher toward the mob
        Vector dir = victim.getLocation().toVector()
            .subtract(p.getLocation().toVector()).setY(0);
        // If the mob is straight above, below or at the puncher, the launch falls back to the
        // puncher's look direction, because the difference vector has no usable horizontal direction.
        if (dir.lengthSquared() < 0.0001) dir = p.getLocation().getDirection();
        // Zeroing Y and normalizing gives a horizontal unit vector, so the launch speed comes only
        // from the per-stage tables.
        dir = dir.setY(0).normalize();

        double horizontalSpeed = KNOCKBACK_HORIZONTAL[idx];
        double verticalSpeed   = KNOCKBACK_VERTICAL[idx];
        // Example: Strong Punch, index 2, launches at 1.0 horizontally and 0.8 upward.
        Vector launchVelocity  = dir.multiply(horizontalSpeed).setY(verticalSpeed);

        victim.setVelocity(launchVelocity);
        // The launch velocity is stored as the first lastVelocity, so the first wall check
        // compares against it.
        trackedMobs.put(victim.getUniqueId(), new TrackedMob(
            stage, System.currentTimeMillis(), p.getUniqueId(), launchVelocity.clone()));

        // The effects use the mob's location, and punchEffects applies the same half-block offset
        // it uses for blocks.
        punchEffects(p, victim.getLocation(), stage);
    }

    // Runs every tick — checks if any tracked mob has landed or hit a wall
    private void checkMobImpacts() {
        // Most ticks have nothing in flight, so this skips the iterator entirely.
        if (trackedMobs.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, TrackedMob>> it = trackedMobs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrackedMob> e = it.next();
            TrackedMob tracked = e.getValue();
            // A null from getEntity or a dead mob drops the entry without a payout, through the
            // iterator so the loop stays valid.
            Entity ent = getServer().getEntity(e.getKey());
            if (!(ent instanceof LivingEntity living) || living.isDead()) {
                it.remove(); continue;
            }
            long elapsed = now - tracked.since;
            // After 12 seconds a mob is paid out wherever it is, even still in the air.
            boolean timedOut = elapsed > 12_000L;

            Vector vel = living.getVelocity();
            Vector last = tracked.lastVelocity;
            // Updated on every tick, including during the grace period, so the wall check always
            // compares two consecutive ticks.
            tracked.lastVelocity = vel.clone();

            // About ten ticks of grace keep a mob still on the ground at launch from counting as
            // landed.
            if (elapsed < GRACE_PERIOD_MILLIS && !timedOut) continue;

            // Wall detection: horizontal velocity drastically reduced while it was still moving
            double lastHoriz = Math.hypot(last.getX(), last.getZ());
            double curHoriz  = Math.hypot(vel.getX(), vel.getZ());
            // Example: horizontal speed 1.0 last tick and 0.3 now counts as a wall, since 0.3 <
            // 0.4, but 0.5 now does not. Mobs moving 0.3 or slower never count.
            boolean hitWall = lastHoriz > 0.3 && curHoriz < lastHoriz * 0.4;

            boolean grounded = living.isOnGround();
            if (!grounded && !hitWall && !timedOut) continue;

            // Landed / hit wall / timed out — collect or explode
            int idx = STAGES.indexOf(tracked.stage);
            // Example: a zombie (200) launched at Powerful Punch (3.0) pays 600.
            long value = Math.round(mobValue(living.getType()) * tracked.stage.multiplier());
            Location loc = living.getLocation();
            balance += value;
            // The mob is removed outright rather than killed, so it drops nothing.
            living.remove();
            // The entry is removed before the effects and checkWin, because a win clears the whole
            // map.
            it.remove();

            // A timed-out mob never explodes. Below Powerful Punch, a landing only shakes the
            // ground.
            if (timedOut || idx < EXPLODE_STAGE_THRESHOLD) {
                showGain(loc, value, tracked.stage);
                shakeGround(loc, idx);
            } else {
                explodeMob(loc, value, tracked.stage);
            }

            Player puncher = getServer().getPlayer(tracked.puncher);
            // If the puncher is offline, the money is still added, but the win is only checked at
            // the next gain.
            if (puncher != null) checkWin(puncher);
            // A win clears trackedMobs and stops this task, so the loop ends with it.
            if (!active) return;
        }
    }

    /**
     * Power 2.5 with fire and block breaking off. Entities near the landing spot are still caught
     * by the blast.
     */
    private void explodeMob(Location loc, long value, Stage stage) {
        World world = loc.getWorld();
        if (world == null) return;
        // Explosion with fire disabled, no block damage
        world.createExplosion(loc, 2.5f, false, false);
        showGain(loc, value, stage);
        // Uses the launch stage's index as shake intensity, which is 3 or more on this path.
        shakeGround(loc, STAGES.indexOf(stage));
    }

    private void punchEffects(Player p, Location loc, Stage stage) {
        World world = loc.getWorld();
        if (world == null) return;
        // Offsets the point by half a block so particles centre on a block when given a block
        // corner.
        Location center = loc.clone().add(0.5, 0.5, 0.5);

        if (stage.rainbow()) {
            // Eight colours of eight dust particles each, 64 in all, plus 12 end rods, give the
            // final stage its rainbow burst.
            Color[] prism = { Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME,
                              Color.AQUA, Color.BLUE, Color.PURPLE, Color.FUCHSIA };
            for (Color c : prism) {
                world.spawnParticle(Particle.DUST, center, 8, 1.2, 1.2, 1.2, 0,
                    new Particle.DustOptions(c, 1.8f));
            }
            world.spawnParticle(Particle.END_ROD, center, 12, 0.8, 0.8, 0.8, 0.05);
        } else {
            Color c = nameToColor(stage.color());
            world.spawnParticle(Particle.DUST, center, 25, 1.0, 1.0, 1.0, 0,
                new Particle.DustOptions(c, 1.5f));
        }
        // The pitch rises with the current stage, from 0.7 at stage 0 to 1.05 at stage 7. Only the
        // puncher hears it.
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.0f, 0.7f + stageIndex() * 0.05f);
    }

    private Color nameToColor(NamedTextColor c) {
        // value() is the colour as 0xRRGGBB, which matches what fromRGB expects.
        return Color.fromRGB(c.value());
    }

    // Particle + sound burst, with extra knockback for players within 40 blocks
    private void shakeGround(Location loc, int intensity) {
        World world = loc.getWorld();
        if (world == null) return;
        // Intensity is a stage index from 0 to 7. Explosion particles go from 1 at index 0 to 4 at
        // index 7, and clouds go from 10 to 115 with a spread that widens by 0.3 per step.
        world.spawnParticle(Particle.EXPLOSION, loc, Math.max(1, intensity / 2 + 1));
        world.spawnParticle(Particle.CLOUD, loc, 10 + intensity * 15,
            1.5 + intensity * 0.3, 0.3, 1.5 + intensity * 0.3, 0.02);
        // Louder and deeper at higher stages, for every player on the server
        float volume = 1.0f + intensity * 0.3f;
        // Volume runs from 1.0 to 3.1 and pitch from 1.2 down to 0.5 over the stages, so the 0.4
        // floor is never reached.
        float pitch = Math.max(0.4f, 1.2f - intensity * 0.1f);
        for (Player player : getServer().getOnlinePlayers()) {
            // Played at each player's own location, so everyone hears it at full volume wherever
            // the impact happened.
            player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, volume, pitch);
        }
        // Physically shake nearby players (within 40 blocks)
        if (intensity < 3) return;
        for (Player player : world.getPlayers()) {
            // 1600 is 40 squared, so this compares squared distances without a square root.
            if (player.getLocation().distanceSquared(loc) <= 1600.0) {
                // Adds a random horizontal nudge between -0.075 and 0.075 on each of X and Z to
                // the player's current velocity.
                player.setVelocity(player.getVelocity().add(new Vector(
                    (random.nextDouble() - 0.5) * 0.15,
                    0,
                    (random.nextDouble() - 0.5) * 0.15)));
            }
        }
    }

    private void showGain(Location blockLoc, long earned, Stage stage) {
        // Raises the label above the centre of the block, or above the mob's feet for mob payouts.
        Location loc = blockLoc.clone().add(0.5, 0.7, 0.5);
        World world = loc.getWorld();
        if (world == null) return;

        Component text = Component.text("+$" + FMT.format(earned))
            .color(NamedTextColor.GREEN)
            .decoration(TextDecoration.BOLD, true);

        // The consumer configures the display before it enters the world, so players never see it
        // unstyled.
        TextDisplay td = world.spawn(loc, TextDisplay.class, entity -> {
            entity.text(text);
            entity.setBillboard(Display.Billboard.CENTER);
            // Zero alpha gives a fully transparent background behind the text.
            entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            entity.setShadowed(true);
            entity.setSeeThrough(true);
            entity.setDefaultBackground(false);
            // Not persistent, so a label left behind when its chunk unloads is not saved.
            entity.setPersistent(false);
            // Scales the text to 0.55 on every axis with no rotation or translation.
            entity.setTransformation(new org.bukkit.util.Transformation(
                new org.joml.Vector3f(0, 0, 0),
                new org.joml.AxisAngle4f(0, 0, 0, 0),
                new org.joml.Vector3f(0.55f, 0.55f, 0.55f),
                new org.joml.AxisAngle4f(0, 0, 0, 0)
            ));
        });

        // Removes the label after 20 ticks.
        getServer().getScheduler().runTaskLater(this, td::remove, 20L);
    }

    // ---- STAGE BAR ----
    private int lastAnnouncedStage = 0;

    private void updateStageBar() {
        if (stageBar == null) return;
        int idx = stageIndex();
        Stage stage = STAGES.get(idx);

        // A single gain that skips several stages announces only the stage it lands on.
        if (idx > lastAnnouncedStage) {
            lastAnnouncedStage = idx;
            announceStageUp(stage);
        }

        boolean isFinal = idx == STAGES.size() - 1;
        // Progress runs from the current stage's minimum to the next stage's minimum. On the final
        // stage it runs to goal. Example: 10,000 in Strong Punch (5,000 to 15,000) shows 0.5.
        long goalAmount = isFinal ? goal : STAGES.get(idx + 1).minBalance();
        double span = goalAmount - stage.minBalance();
        // A span of zero or less happens when goal is at or below the final stage's minimum of
        // 750,000, and the bar then shows full. The result is clamped because setProgress only
        // accepts values from 0 to 1.
        double pct = span <= 0 ? 1.0
            : Math.max(0.0, Math.min(1.0, (balance - stage.minBalance()) / span));
        stageBar.setProgress(pct);

        // Before the final stage the title shows the next stage's minimum, and on it the goal.
        String label = isFinal ? "Win at" : "Next Upgrade";
        stageBar.setTitle("§c§l" + stage.name() +
            " §7(" + stage.size() + "x" + stage.size() + "x" + stage.size() + ")" +
            " §7— " + label + ": §e$" + FMT.format(goalAmount));
    }

    private void announceStageUp(Stage stage) {
        // The multiplier prints as a double, so 1.5 shows as "1.5x" and 10 as "10.0x".
        broadcast("§c§l👊 " + stage.name().toUpperCase(Locale.ROOT) +
            "! §r§7Now breaking §c" + stage.size() + "x" + stage.size() + "x" + stage.size() +
            " §7per punch, §c" + stage.multiplier() + "x §7value!");
        Component title = Component.text(stage.name())
            .color(stage.color())
            .decoration(TextDecoration.BOLD, true);
        for (Player p : getServer().getOnlinePlayers()) {
            // The title fades in over 250 ms, stays 2 s and fades out over 500 ms.
            p.showTitle(Title.title(title, Component.empty(),
                Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(2000), Duration.ofMillis(500))));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }
    }

    private void updateHud() {
        if (!active) return;
        // goal is always positive, so the division is safe. Example: 250,000 of 1,000,000 gives
        // 0.25, which truncates to 2 filled segments. A balance past the goal is capped at a full
        // bar.
        double pct = Math.min(1.0, (double) balance / goal);
        int filled = (int) (pct * 10);
        StringBuilder bar = new StringBuilder("§c");
        // The leading §c colours filled segments red. Once the first §7 is appended, every later
        // segment is grey.
        for (int i = 0; i < 10; i++) bar.append(i < filled ? "█" : "§7░");
        String hud = "§e$" + FMT.format(balance) + " §r" + bar + " §e$" + FMT.format(goal);
        for (Player p : getServer().getOnlinePlayers()) {
            p.sendActionBar(Component.text(hud));
        }
        // Runs at the HUD's five-tick rate, which is where stage-ups are first noticed and
        // announced.
        updateStageBar();
    }

    // ---- WIN ----
    private void checkWin(Player winner) {
        // Called only right after the balance has grown, from block and mob payouts.
        if (balance >= goal) triggerWin(winner);
    }

    private void triggerWin(Player winner) {
        // Tears down the same state as stop, but keeps the balance and adds the winner's broadcast
        // and title.
        active = false;
        stopTasks();
        trackedMobs.clear();
        if (stageBar != null) stageBar.removeAll();
        broadcast("§6§l★ " + winner.getName() + " REACHED $" + FMT.format(goal) + "! ★");
        getServer().getOnlinePlayers().forEach(p -> {
            // Title timings are in ticks: 5 to fade in, 100 to stay, 20 to fade out.
            p.sendTitle("§6§l$" + FMT.format(goal) + "!", "§e§lONE PUNCH MAN!", 5, 100, 20);
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f);
        });
    }

    private void broadcast(String msg) {
        // Every announcement in the game goes through here as a single text component.
        getServer().broadcast(Component.text(msg));
    }
}
