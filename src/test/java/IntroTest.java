/*
 * Plays the start map as a player would, using only the keys and the cells and flags the game
 * exposes: walking, turning, pick-ups, doors, fights, the vendor, the dog and the exit. The tests
 * run in name order against the one game started below. Each test starts on the cell, heading and
 * inventory that the previous test left, so the cell numbers in one test hold only after every
 * test before it has passed. Door state is read from wall segment flags, and monsters and the dog
 * are reached through fixed indices into the map's things.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A walk through the start map as a player plays it (layout in tools/gen_maps.py): moving, the
 * automap, pick-ups, doors, combat, the vendor, the dog collar and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest {
    /**
     * Indices into MapRenderer.wallSegs of the door lines that open() checks.
     */
    static final int DOOR = 0, LOCKED_DOOR = 14, SECRET_WALL = 15, CODE_DOOR = 23;
    /**
     * Indices into MapRenderer.things of the monster and the dog.
     */
    static final int MONSTER = 3, DOG = 10;

    @BeforeClass
    public static void start() throws Exception {
        // The SkipIntro property is written into the JAD and starts the game straight in play on
        // the start map.
        Game.start("DoomRPG-SkipIntro: 1");
        Game.idle();
    }

    private static void at(int x, int y) {
        // Waits for idle so that a step still under way has finished before the cell, which is the
        // position shifted right by 6, is read.
        Game.idle();
        assertEquals("cell x", x, Game.cellX());
        assertEquals("cell y", y, Game.cellY());
    }

    private static boolean open(int line) {
        // A line counts as open while bit 0x40 of its flags is set.
        return (MapRenderer.wallSegs[line].lineFlags & 0x40) != 0;
    }

    private static Actor actor(int thing) {
        return MapRenderer.things[thing].owner;
    }

    /** Presses use, and passes the turn while nothing is in reach, until the actor is gone. */
    private static void fightUntilDead(int thing) {
        // Primary A is read as health, and the fight ends once it drops to 0 or below. The cap of
        // 80 turns keeps a fight that never ends from hanging, and the caller's assertion then
        // fails.
        for (int turn = 0; turn < 80 && actor(thing).body.stats.getPrimaryA() > 0; turn++) {
            Game.play("5");
            // When nothing is in reach, '9' passes the turn so that the monster can come closer.
            if (Game.hud("Nothing to use")) {
                Game.play("9");
            }
        }
        Game.idle();
    }

    @Test
    public void a_moveTurnStrafeBlockedByWallsAndAutomap() {
        // Play begins on cell (1,2), facing east (heading 0).
        at(1, 2);
        assertEquals(0, GameScreen.currentHeading);
        Game.play("4");
        assertEquals("4 turns left, to the north", 64, GameScreen.targetHeading);
        Game.play("2");
        at(1, 1);
        // A second step north and the '1' move both run into walls, so the cell stays (1,1).
        Game.play("2");
        at(1, 1);
        Game.play("1");
        at(1, 1);
        // Bit 0x10 of a tile's flags marks it as seen; tiles are indexed y * 32 + x.
        assertTrue("seen", (MapRenderer.tileFlags[1 * 32 + 1] & 0x10) != 0);
        assertEquals("not seen yet", 0, MapRenderer.tileFlags[7 * 32 + 8] & 0x10);
        Game.play("#");
        Game.waitFor("the automap", () -> GameScreen.state == 3);
        Game.key('#');
        Game.idle();
    }

    @Test
    public void b_pickUpsAndATextMessage() {
        // Facing north, '3' moves one cell east onto the armor, which sets primary C to 10.
        Game.play("3");
        at(2, 1);
        assertEquals("armor", 10, PlayerState2.stats.getPrimaryC());
        // "66" turns to face south; the step to (2,2) shows a text box, and the step to (2,3)
        // picks up 8 bullets.
        Game.play("66");
        Game.play("2");
        Game.closeText();
        at(2, 2);
        int bullets = PlayerState2.ammo[1];
        Game.play("2");
        at(2, 3);
        assertEquals(bullets + 8, PlayerState2.ammo[1]);
    }

    @Test
    public void c_useOpensTheDoor() {
        // From (2,3) facing south, the keys turn east, step, turn north, step and turn east, which
        // leaves the player on (3,2) facing the closed door.
        Game.play("42426");
        at(3, 2);
        assertTrue(!open(DOOR));
        // A step into the closed door leaves the player on the same cell; use then opens it.
        Game.play("2");
        at(3, 2);
        Game.play("5");
        Game.idle();
        assertTrue("the door is open", open(DOOR));
        Game.play("2");
        at(4, 2);
    }

    @Test
    public void d_combatKillsTheMonsterForXp() {
        int xp = PlayerState2.xp;
        int ammo = PlayerState2.ammo[1];
        fightUntilDead(MONSTER);
        assertTrue("the monster is dead", actor(MONSTER).body.stats.getPrimaryA() <= 0);
        assertTrue("XP for the kill", PlayerState2.xp > xp);
        assertTrue("the pistol used bullets", PlayerState2.ammo[1] < ammo);
        Node monster = MapRenderer.things[MONSTER];
        // 7 + 1 * 32 is the index of cell (7,1); the monster must have left that cell.
        assertNotEquals("the monster stepped toward the player on its turns", 7 + 1 * 32, (monster.x >> 6) + (monster.y >> 6) * 32);
    }

    @Test
    public void e_lockedDoorRefusesWithoutTheKey() {
        Game.walkTo(5, 3);
        // Item ids start at 25 in itemCounts, so the collar, id 29, is at index 4.
        assertEquals("the dog collar", 1, PlayerState2.itemCounts[29 - 25]);
        int funds = PlayerState2.funds;
        Game.walkTo(6, 3);
        assertEquals("credits", funds + 5, PlayerState2.funds);
        // Heading 192 faces south, toward the locked door.
        Game.face(192);
        Game.play("5");
        assertTrue(Game.hud("Need Green Key"));
        Game.idle();
        assertTrue(!open(LOCKED_DOOR));
    }

    @Test
    public void f_weaponKeyAndSecretWall() {
        // The shotgun is on the cell west of (6,1), and stepping onto it shows a text box.
        Game.walkTo(6, 1);
        Game.face(128);
        Game.play("2");
        Game.closeText();
        // Bit 3 of the weapon mask is the shotgun, which becomes the current weapon; '*' and '7'
        // then cycle to weapon 2 and back.
        assertTrue("the shotgun", (PlayerState2.weaponMask & 1 << 3) != 0);
        assertEquals("a new weapon is taken in hand", 3, PlayerState2.currentWeapon);
        Game.play("*");
        assertEquals("* takes the previous weapon", 2, PlayerState2.currentWeapon);
        Game.play("7");
        assertEquals("7 takes the next weapon", 3, PlayerState2.currentWeapon);
        Game.walkTo(8, 3);
        // Walking to (8,3) picks up the green key, bit 0 of keysHeld.
        assertTrue("the green key", (PlayerState2.keysHeld & 1) != 0);
        Game.face(0);
        // Use on the wall east of (8,3) opens the secret, and two steps east through it to (10,3)
        // collect 25 credits.
        Game.play("5");
        Game.waitFor("Found Secret!", () -> Game.hud("Found Secret!"));
        Game.idle();
        int funds = PlayerState2.funds;
        Game.play("22");
        at(10, 3);
        assertEquals(funds + 25, PlayerState2.funds);
    }

    @Test
    public void g_vendorSellsForCredits() {
        PlayerState2.funds = 30; // the two credit pick-ups; a killed monster may drop more at random
        Game.walkTo(8, 1);
        Game.face(0);
        // Use on the vendor east of (8,1) opens the vendor's prompt at step 35, with the cursor on
        // Yes.
        Game.play("5");
        Game.waitFor("the vendor", () -> GameScreen.state == 8 && GameFlow.menuStep == 35);
        assertEquals("Yes", GameFlow.menuItems[GameFlow.cursor].text);
        Game.key('5');
        Game.waitFor("the stock", () -> GameFlow.menuStep == 36);
        int funds = PlayerState2.funds, medkits = PlayerState2.itemCounts[0];
        Game.choose(Game.row("Sm Medkit"));
        Game.waitFor("the purchase prompt", () -> GameFlow.menuStep == 37);
        Game.key('5');
        Game.waitFor("the stock", () -> GameFlow.menuStep == 36);
        // A small medkit costs 10, so 30 credits become 20.
        assertEquals(funds - 10, PlayerState2.funds);
        assertEquals(medkits + 1, PlayerState2.itemCounts[0]);
        Game.choose(Game.row("Lg Medkit"));
        // With 20 credits left, the large medkit is refused with "Not enough credits".
        Game.waitFor("the refusal", () -> GameFlow.menuStep == 37);
        assertEquals("Not enough credits", HudRenderer.defaultMessage.toString());
        Game.key('5');
        Game.waitFor("the stock", () -> GameFlow.menuStep == 36);
        // A count of 99 makes the vendor refuse even an item the player can afford, and no credits
        // are taken.
        PlayerState2.itemCounts[0] = 99;
        Game.choose(Game.row("Sm Medkit"));
        Game.waitFor("the refusal", () -> GameFlow.menuStep == 37);
        assertEquals("Cannot purchase", HudRenderer.defaultMessage.toString());
        assertEquals(funds - 10, PlayerState2.funds);
        // The medkit count is set to 1 so that later tests do not start with 99.
        PlayerState2.itemCounts[0] = 1;
        Game.key('5');
        Game.waitFor("the stock", () -> GameFlow.menuStep == 36);
        Game.key(Game.SOFT_LEFT);
        Game.idle();
    }

    @Test
    public void h_keyOpensTheLockedDoor() {
        // With the green key now held, use on the same door opens it; two steps south, with a text
        // box on the way, reach (6,5).
        Game.walkTo(6, 3);
        Game.face(192);
        Game.play("5");
        Game.idle();
        assertTrue(open(LOCKED_DOOR));
        Game.play("22");
        Game.closeText();
        at(6, 5);
    }

    @Test
    public void i_dogCollarCapturesTheDog() {
        // Loops until the dog becomes the dog target, for at most 40 turns.
        for (int turn = 0; turn < 40 && PlayerState2.dogTarget == null; turn++) {
            Node dog = MapRenderer.things[DOG];
            int dx = (dog.x >> 6) - Game.cellX(), dy = (dog.y >> 6) - Game.cellY();
            // The collar is used only when the dog is on one of the four neighbouring cells;
            // otherwise '9' passes a turn so that the dog can move.
            if (Math.abs(dx) + Math.abs(dy) != 1) {
                Game.play("9");
                continue;
            }
            // The headings follow the same east, north, west, south order as Game.face.
            Game.face(dx == 1 ? 0 : dy == -1 ? 64 : dx == -1 ? 128 : 192);
            Game.key('0');
            Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
            Game.choose(1);
            Game.waitFor("the inventory", () -> GameFlow.menuStep == 25);
            // The collar is used from the inventory of the game menu, which asks to confirm at
            // step 26.
            Game.choose(Game.row("Dog Collar"));
            Game.waitFor("the use prompt", () -> GameFlow.menuStep == 26);
            Game.key('5');
        }
        Game.closeText();
        // Bit 9 of the weapon mask is the dog, and the collar count is back to 0.
        assertTrue("the dog is a weapon", (PlayerState2.weaponMask & 1 << 9) != 0);
        assertEquals("the collar is used up", 0, PlayerState2.itemCounts[29 - 25]);
    }

    @Test
    public void j_codeLockRefusesAWrongCodeAndOpensForTheRightOne() {
        Game.walkTo(8, 6);
        Game.face(0);
        // Use on the door east of (8,6) opens code entry (state 6), where four digit keys enter a
        // code.
        Game.play("5");
        Game.waitFor("the code entry", () -> GameScreen.state == 6);
        Game.keys("1111");
        Game.waitFor("Invalid code!", () -> Game.hud("Invalid code!"));
        Game.idle();
        // After a wrong code the door stays shut and code entry can be reopened.
        assertTrue(!open(CODE_DOOR));
        Game.play("5");
        Game.waitFor("the code entry", () -> GameScreen.state == 6);
        Game.keys("3141");
        Game.waitFor("Correct code!", () -> Game.hud("Correct code!"));
        Game.idle();
        assertTrue(open(CODE_DOOR));
    }

    @Test
    public void k_exitShowsCompletedThenLoadsTheNextMapAndSaves() throws Exception {
        int bullets = PlayerState2.ammo[1];
        Game.walkTo(12, 6);
        // The box of bullets adds 20, but ammo stops at 99.
        assertEquals("the box of bullets", Math.min(99, bullets + 20), PlayerState2.ammo[1]);
        Game.face(0);
        Game.play("5");
        Game.waitFor("the level summary", () -> GameScreen.state == 8 && GameFlow.menuStep == 11);
        assertEquals("Completed!", GameFlow.menuItems[1].text);
        // Bit 0 of completedMask records the start map as completed.
        assertEquals("the entrance is recorded", 1, PlayerState2.completedMask & 1);
        Game.key('5');
        Game.idle();
        assertEquals("/junction.bsp", GameScreen.currentLevel);
        // The newest record in the Player2 store holds the save. Record ids count up as records
        // are added, so the next id minus one is the last record added, and its first field is the
        // level name as a UTF string.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Player2", false);
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("progress is saved", "/junction.bsp",
                new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readUTF());
    }
}
