/*
 * Checks the game's rule methods by calling them directly while this thread holds
 * GameScreen.pauseLock, so the game thread is blocked and cannot change the shared static state
 * during a check. Dice are fixed by replacing DoomRPG.random with a Random whose nextInt always
 * returns one value. @After puts the saved Random back so later tests and the game thread draw
 * normally again. All tests share one game, started once in play on the start map, and they set
 * the player's statics they rely on themselves. The expected values follow the rules step by step,
 * with each worked example written beside its call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.media.Player;

/**
 * The game's own rules for hits, damage, caps, level-ups, rewards and the player save, and for map
 * events, hit effects and music.
 */
public class RulesTest {
    /**
     * The game's own Random, saved once at start so that restoreRandom can put it back after each
     * roll().
     */
    private static Random original;

    /**
     * Unlike Runnable, this lets the test lambdas throw checked exceptions.
     */
    interface Body {
        void run() throws Exception;
    }

    @BeforeClass
    public static void play() throws Exception {
        Game.start("DoomRPG-SkipIntro: 1");
        Game.waitFor("play", () -> GameScreen.state == 1);
        original = DoomRPG.random;
    }

    @After
    public void restoreRandom() {
        DoomRPG.random = original;
    }

    /** Runs the body while the game thread waits for pauseLock at the top of its frame loop. */
    private static void paused(Body body) throws Exception {
        // The lock is taken first, so the game thread blocks on it when it next reaches the top of
        // its frame loop.
        synchronized (GameScreen.pauseLock) {
            // A thread in BLOCKED state is not enough: the lock it waits for must be pauseLock
            // itself, matched by identity hash. Only then is no frame half run while the body
            // changes state. The isAlive check makes a dead game thread fail at once instead of
            // after the 20 second timeout.
            Game.waitFor("the game thread to park", () -> {
                assertTrue("the game thread is alive", GameScreen.gameThread.isAlive());
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(GameScreen.gameThread.getId());
                return info != null && info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(GameScreen.pauseLock);
            });
            body.run();
        }
    }

    /** Every draw returns the same value, so no other caller of the shared Random can shift a draw. */
    private static void roll(int value) {
        // Only the no-argument nextInt is replaced; Random's other methods keep drawing from a
        // normal sequence.
        DoomRPG.random = new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        };
    }

    private static int[] split(Stats attacker, int profile, Stats defender, int balance, int distanceSq) {
        // Returns the two parts of the damage; the tests read the second part as the share that
        // goes to armor.
        return Stats.computeDamageSplit(attacker, AttackProfile.profiles[profile], defender, balance, distanceSq).clone();
    }

    @Test
    public void hitRollAgainstAccuracyEvasionAndRange() throws Exception {
        paused(() -> {
            Stats even = new Stats(-1, 10, 10, 10, 10, 10, 10);
            Stats evasive = new Stats(-1, 10, 10, 10, 10, 20, 10);
            AttackProfile fist = AttackProfile.profiles[0];
            // Equal stats and accuracy 70: chance 128 + 89 = 217, crits below 217 / 20 = 10.
            roll(9);
            // rollHit returns 2 for a critical hit, 1 for a hit and 0 for a miss, so rolls of 9,
            // 10, 216 and 217 test both edges.
            assertEquals(2, Stats.rollHit(even, fist, even, 0));
            roll(10);
            assertEquals(1, Stats.rollHit(even, fist, even, 0));
            roll(216);
            assertEquals(1, Stats.rollHit(even, fist, even, 0));
            roll(217);
            assertEquals(0, Stats.rollHit(even, fist, even, 0));
            // Twice the defender's secondary C halves the stat part: 64 + 89 = 153.
            roll(152);
            assertEquals(1, Stats.rollHit(even, fist, evasive, 0));
            roll(153);
            assertEquals(0, Stats.rollHit(even, fist, evasive, 0));
            // Range 0 beyond its threshold of 4096 always misses.
            roll(0);
            assertEquals(0, Stats.rollHit(even, fist, even, 4097));
            // Profile 4 (range 3, accuracy 90): one step beyond range takes 72 off 243.
            int beyond4 = AttackProfile.profiles[4].rangeSquared() + 4097;
            roll(170);
            assertEquals(1, Stats.rollHit(even, AttackProfile.profiles[4], even, beyond4));
            roll(171);
            assertEquals(0, Stats.rollHit(even, AttackProfile.profiles[4], even, beyond4));
            // Type 2 (profile 5, accuracy 90) keeps its full 243 at the same excess.
            assertEquals(1, Stats.rollHit(even, AttackProfile.profiles[5], even, AttackProfile.profiles[5].rangeSquared() + 4097));
        });
    }

    @Test
    public void damageScalesSplitsAndClamps() throws Exception {
        paused(() -> {
            Stats even = new Stats(-1, 10, 10, 10, 10, 10, 10);
            Stats strong = new Stats(-1, 10, 10, 10, 20, 10, 10);
            Stats tough = new Stats(-1, 10, 10, 20, 10, 10, 10);
            Stats weakToFist = new Stats(0, 10, 10, 10, 10, 10, 10);
            // Profile 0 spans 3..12 and splits 25/256 off to the second part (armor).
            roll(0);
            // Roll 0 gives the low end of 3, and 25/256 of 3 rounds to no armor share.
            assertArrayEquals(new int[] {3, 0}, split(even, 0, even, 256, 0));
            roll(255);
            // Roll 255 gives the top of 12, split into 11 for health and 1 for armor.
            assertArrayEquals(new int[] {11, 1}, split(even, 0, even, 256, 0));
            roll(128); // 7.5 before scaling
            assertArrayEquals(new int[] {7, 1}, split(even, 0, even, 256, 0));
            // Each case below starts from the 7.5 of roll 128 and changes one input.
            assertArrayEquals("strength doubles", new int[] {14, 1}, split(strong, 0, even, 256, 0));
            assertArrayEquals("defense halves", new int[] {3, 0}, split(even, 0, tough, 256, 0));
            assertArrayEquals("balance 512 doubles", new int[] {14, 1}, split(even, 0, even, 512, 0));
            assertArrayEquals("id 0 takes 3x from profile 0", new int[] {20, 2}, split(even, 0, weakToFist, 256, 0));
            // One step of falloff past range 0 turns the 8 of the base case into 6.
            assertArrayEquals("one step of falloff", new int[] {5, 1}, split(even, 0, even, 256, 4096 + 4097));
            // Profile 18 falls to the minimum of 1.
            assertArrayEquals("never below 1", new int[] {1, 0}, split(even, 18, even, 256, 0));
            // Profile 3 (6..10, balance 128) sends half of 8 to armor.
            assertArrayEquals(new int[] {4, 4}, split(even, 3, even, 256, 0));

            // On the same base of 256 that balance uses, 256 leaves damage unchanged, 204 is about
            // 0.8 times, 409 about 1.6 times and 2550 about ten times.
            assertEquals(204, Stats.getMultiplier(AttackProfile.profiles[1], Stats.statTable[0]));
            assertEquals("profile 0 is checked before type 0", 191, Stats.getMultiplier(AttackProfile.profiles[0], Stats.statTable[4]));
            assertEquals(2550, Stats.getMultiplier(AttackProfile.profiles[12], Stats.statTable[4]));
            assertEquals(409, Stats.getMultiplier(AttackProfile.profiles[5], Stats.statTable[1]));
            assertEquals(256, Stats.getMultiplier(AttackProfile.profiles[5], Stats.defaultStats));
        });
    }

    @Test
    public void armorAbsorbsItsShareAndOverflowHitsHealth() throws Exception {
        paused(() -> {
            Stats s = PlayerState2.stats;
            s.setPrimaryA(30);
            s.setPrimaryC(10);
            // The first hit stays within the armor: 3 comes off armor (10 to 7) and 4 off health
            // (30 to 26).
            PlayerState2.takeDamage(4, 3);
            assertEquals(7, s.getPrimaryC());
            assertEquals(26, s.getPrimaryA());
            // Armor absorbs only the 7 it still has, and the other 2 of the 9 join the 4: health
            // 26 - 6 = 20.
            PlayerState2.takeDamage(4, 9);
            assertEquals(0, s.getPrimaryC());
            assertEquals(20, s.getPrimaryA());
        });
    }

    @Test
    public void itemsAmmoHealthAndArmorStopAtTheirCaps() throws Exception {
        paused(() -> {
            PlayerState2.itemCounts[2] = 95;
            // Item 27 is at index 2. Adding 10 to 95 stops at 99 and returns true; at 99 even 1
            // more returns false and nothing changes.
            assertTrue(PlayerState2.addItem(27, 10));
            assertEquals(99, PlayerState2.itemCounts[2]);
            assertFalse(PlayerState2.addItem(27, 1));
            assertEquals(99, PlayerState2.itemCounts[2]);

            PlayerState2.ammo[3] = 90;
            assertTrue(PlayerState2.addAmmo(3, 50));
            assertEquals(99, PlayerState2.ammo[3]);
            assertFalse(PlayerState2.addAmmo(3, 1));
            assertEquals(99, PlayerState2.ammo[3]);

            Stats s = PlayerState2.stats;
            s.setPrimaryB(30);
            s.setPrimaryA(25);
            // Health stops at primary B (30), and armor stops at primary D (30).
            PlayerState2.addHealth(10);
            assertEquals(30, s.getPrimaryA());
            s.setPrimaryD(30);
            s.setPrimaryC(25);
            PlayerState2.addArmor(10);
            assertEquals(30, s.getPrimaryC());
        });
    }

    @Test
    public void xpPastTheThresholdLevelsUpAsOftenAsItReaches() throws Exception {
        paused(() -> {
            Stats s = PlayerState2.stats;
            PlayerState2.level = 1;
            PlayerState2.xp = 70;
            // xpForLevel(1) is the 80 needed to reach level 2.
            PlayerState2.xpToNextLevel = PlayerState2.xpForLevel(1);
            s.setPrimaryB(30);
            s.setPrimaryA(10);
            s.setPrimaryD(97);
            s.setSecondaryA(16);
            s.setSecondaryB(98);
            roll(1); // health and armor +4, each secondary +2
            // 70 + 130 = 200, less 80 for level 2 and 100 for level 3, leaves 20 toward a
            // threshold of 120. Max health grows by 4 twice, from 30 to 38; max armor would reach
            // 105 and stops at 99.
            PlayerState2.addXp(130); // 200 - 80 - 100
            assertEquals(3, PlayerState2.level);
            assertEquals(20, PlayerState2.xp);
            assertEquals(120, PlayerState2.xpToNextLevel);
            assertEquals(38, s.getPrimaryB());
            assertEquals("health restored to the new maximum", 38, s.getPrimaryA());
            assertEquals("max armor capped", 99, s.getPrimaryD());
            assertEquals(20, s.getSecondaryA());
            assertEquals("secondary capped", 99, s.getSecondaryB());
        });
    }

    @Test
    public void rewardsGoToTheirStatAndCostsCheckTheRightOne() throws Exception {
        paused(() -> {
            Stats s = PlayerState2.stats;
            s.setPrimaryB(30);
            s.setPrimaryA(20);
            s.setPrimaryD(30);
            s.setPrimaryC(5);
            PlayerState2.funds = 50;
            PlayerState2.xp = 7;
            PlayerState2.xpToNextLevel = 80;
            int[][] enough = {{0, 20}, {1, 5}, {2, 50}, {3, 7}};
            for (int[] e : enough) {
                // Types 0 to 3 check health, armor, funds and XP, each passing at the exact amount
                // and failing one above it.
                assertTrue("type " + e[0], PlayerState2.hasEnough(e[0], e[1]));
                assertFalse("type " + e[0], PlayerState2.hasEnough(e[0], e[1] + 1));
            }
            assertTrue("unknown types pass", PlayerState2.hasEnough(4, 1000));

            HudRenderer.alertActive = 0;
            // Negative health also sets the HUD's hit alert.
            PlayerState2.addStat(0, -5);
            assertEquals(15, s.getPrimaryA());
            assertEquals("damage shows the hit indicator", 1, HudRenderer.alertActive);
            PlayerState2.addStat(1, 3);
            assertEquals(8, s.getPrimaryC());
            PlayerState2.addStat(2, -60);
            assertEquals("funds are unbounded", -10, PlayerState2.funds);
            // 7 + 5 = 12 stays below the threshold of 80, so no level-up happens.
            PlayerState2.addStat(3, 5);
            assertEquals(12, PlayerState2.xp);
        });
    }

    @Test
    public void quickSaveThenLoadRestoresThePlayer() throws Exception {
        paused(() -> {
            Stats s = PlayerState2.stats;
            s.setPrimaryB(30);
            s.setPrimaryA(17);
            PlayerState2.ammo[1] = 42;
            PlayerState2.funds = 1234;
            PlayerState2.itemCounts[0] = 3;
            int x = GameScreen.currentX, y = GameScreen.currentY, heading = GameScreen.currentHeading;
            // The final argument asks for a quick save; hasSavedGame must then see it.
            WorldState.saveGame(GameScreen.currentLevel, x, y, heading, true);
            assertTrue(WorldState.hasSavedGame());

            s.setPrimaryA(1);
            PlayerState2.ammo[1] = 0;
            PlayerState2.funds = 0;
            PlayerState2.itemCounts[0] = 0;
            // Position and heading are each moved one step off, so the load visibly brings them
            // back.
            GameScreen.currentX = x + 64;
            GameScreen.currentY = y + 64;
            GameScreen.currentHeading = heading + 64;
            // loadPlayer also sets savedLevelName to the saved level, which the test checks and
            // then sets back to null.
            WorldState.loadPlayer("Player2");
            assertEquals(GameScreen.currentLevel, WorldState.savedLevelName);
            WorldState.savedLevelName = null;
            assertEquals(17, s.getPrimaryA());
            assertEquals(42, PlayerState2.ammo[1]);
            assertEquals(1234, PlayerState2.funds);
            assertEquals(3, PlayerState2.itemCounts[0]);
            assertEquals(x, GameScreen.currentX);
            assertEquals(y, GameScreen.currentY);
            assertEquals(heading, GameScreen.currentHeading);
        });
    }

    @Test
    public void statsOf128AndAboveCountFullyInScoreMutateAndHitChance() throws Exception {
        paused(() -> {
            // Stat block 12 holds 255 in every primary: (75 * 5 + 75 * 3 + 510 * 5 + 49) / 50.
            assertEquals(63, Stats.computeScore(Stats.statTable[12]));
            Stats boss = new Stats(-1, 600, 400, 45, 30, 35, 200);
            roll(0); // every factor is 256 - 64 = 192
            boss.mutate(256);
            assertEquals(191, boss.getPrimaryC());
            assertEquals(191, boss.getPrimaryD());
            assertEquals(150, boss.getSecondaryD());
            Stats even = new Stats(-1, 10, 10, 10, 10, 10, 10);
            roll(250);
            // With roll 250, the 217 chance of an even attacker would miss, so the hit comes from
            // the boss's raised stat.
            assertEquals("accuracy 150 against 10 hits", 1, Stats.rollHit(boss, AttackProfile.profiles[0], even, 0));
        });
    }

    @Test
    public void hitEffectsScaleTheirCountAndKeepOriginAndSpeedInFixedPoint() throws Exception {
        paused(() -> {
            Particles.clearParticles();
            BattleAction.setupRaiseIcon(2);
            // Type 2 scales the count by two steps of 235/256; Y origins 9 and 10 scale to one value.
            int scaleY = Particles.screenScaleX * 215 >> 8;
            assertEquals((15 * scaleY + 128) >> 8, Particles.count);
            assertEquals(Particles.originMinY, Particles.originMaxY);
            // The particles form a ring around the sentinel activeHead; each y origin is stored
            // with 8 fraction bits.
            for (Particle p = Particles.activeHead.next; p != Particles.activeHead; p = p.next) {
                assertEquals(Particles.originMaxY << 8, p.y);
            }

            Particles.clearParticles();
            Particles.sharedOrigin = false;
            Particles.cullRadius = 0;
            Particles.originMinX = Particles.originMaxX = 0;
            Particles.originMinY = Particles.originMaxY = 0;
            // Every range is pinned to one value, so the one spawned particle is fully known: 50 ×
            // 2.56 = 128 and −100 × 2.56 = −256.
            Particles.speedMinX = Particles.speedMaxX = 50;
            Particles.speedMinY = Particles.speedMaxY = -100;
            Particles.sizeMin = Particles.sizeMax = 2;
            Particles.spawnParticles(1, false);
            Particle p = Particles.activeHead.next;
            assertEquals("50 is 2.56 times as fast", 128, p.vx);
            assertEquals(-256, p.vy);
            // Clearing again leaves no test particles in the list for the game.
            Particles.clearParticles();
        });
    }

    @Test
    public void mapEventsSwapEveryThingOnACellAndPortalsSpawnOnAFreeSpot() throws Exception {
        paused(() -> {
            // Event 34 turns the armor at (2,1) and the bullets moved beside it into sprite 72.
            Actor armor = WorldState.objectPool[2], bullets = WorldState.objectPool[3];
            WorldState.unlinkObject(bullets);
            WorldState.linkObject(bullets, 2, 1);
            // The event argument packs x 2 in bits 0 to 4, y 1 from bit 5 and sprite 72 from bit
            // 13.
            WorldState.runEvent(0, 34, 2 | 1 << 5 | 72 << 13, 0, 0);
            // Positions are in cell units shifted left by 6; after the swap the cell no longer
            // holds an object.
            assertEquals(null, WorldState.getObjectAt(2 << 6, 1 << 6));
            for (Actor a : new Actor[] {armor, bullets}) {
                // The low 16 bits of an actor's flags, less one, index its thing, whose low 13
                // type bits hold the sprite.
                assertEquals(72, MapRenderer.things[(a.flags & 0xffff) - 1].typeFlags & 0x1fff);
            }

            // The portal tries cell 16 of row 15, then 15, then 17. Row 15 is solid on this map, so
            // its cells are cleared; the dog takes 16 and the player's target cell is 15.
            java.util.Arrays.fill(WorldState.objectGrid, 15 * 32 + 14, 15 * 32 + 19, null);
            Actor dog = WorldState.objectPool[12];
            WorldState.unlinkObject(dog);
            WorldState.linkObject(dog, 16, 15);
            // The player's target is moved onto cell 15 for the portal, then put back right after.
            int targetX = GameScreen.targetX, targetY = GameScreen.targetY;
            GameScreen.targetX = 15 * 64 + 32;
            GameScreen.targetY = 15 * 64 + 32;
            // A null cursor and zero delay make the portal start its search on this update.
            WorldState.portalActive = true;
            WorldState.portalCursor = null;
            WorldState.portalDelay = 0;
            roll(0);
            WorldState.updateSpawnPortal();
            GameScreen.targetX = targetX;
            GameScreen.targetY = targetY;
            WorldState.portalActive = false;
            // With 16 held by the dog and 15 being the player's target cell, only 17 is left.
            assertEquals(15 * 32 + 17, WorldState.portalCursor.tile);
        });
    }

    @Test
    public void aDeadDogsBodyKeepsItsChannelAgainstLaterSounds() throws Exception {
        paused(() -> {
            // With the dog as the current weapon, damage the player takes leaves a channel of type
            // 3 for the dog's body.
            PlayerState2.invulnerable = false;
            PlayerState2.weaponMask |= 1 << 9;
            PlayerState2.currentWeapon = 9;
            PlayerState2.ammo[5] = 1;
            PlayerState2.dogTarget = null;
            PlayerState2.takeDamage(3, 0);
            Mover body = null;
            for (Mover channel : WorldState.animChannels) {
                if (channel.type == 3) {
                    body = channel;
                }
            }
            // A later animation started on channel 2 must not take over the body's channel.
            WorldState.startAnim(2, 0, 0);
            assertEquals("the body stays", 3, body.type);
        });
    }

    @Test
    public void playingTheCurrentTrackAgainKeepsItLooping() throws Exception {
        paused(() -> {
            SoundManager.enabled = true;
            SoundManager.playTrack("/t.mid", true);
            SoundManager.playSlot(2);
            Player track = SoundManager.players[2];
            // The second request names the track already playing, so the same player must keep
            // running.
            SoundManager.playTrack("/t.mid", true);
            SoundManager.playSlot(2);
            assertSame(track, SoundManager.players[2]);
            assertTrue(SoundManager.isTrackPlaying());
            // Stopping and disabling sound again leaves no music running for the tests that
            // follow.
            SoundManager.stopAll();
            SoundManager.enabled = false;
        });
    }
}
