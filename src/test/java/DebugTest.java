/*
 * Walks the digit-coded Debug menu in one game started once for the class: cheats, every Change
 * Map entry, the developer vars, store and benchmark, the forced error alert and the endgame.
 * Tests run in name order, a_ to z_, so each inherits the map and player state the previous one
 * left behind, and z_ ends in the endgame screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Debug menu, opened with the digit code: cheats, change map, statistics, developer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start("DoomRPG-SkipIntro: 1");
        Game.idle();
    }

    /**
     * Opens the game menu with 0, types 3917 to reach Debug at step 29, and checks that backing
     * out of it returns to the game menu at step 20; every test starts here.
     */
    private static void openDebug() {
        Game.idle();
        Game.key('0');
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        Game.keys("3917");
        Game.waitFor("debug", () -> GameFlow.menuStep == 29);
        assertEquals("back goes to the game menu with a map loaded", 20, GameFlow.backState);
    }


    @Test
    public void a_cheats() {
        openDebug();
        // Rows are 1-based: row 1 opens the Cheats submenu at step 33.
        Game.choose(1);
        Game.waitFor("cheats", () -> GameFlow.menuStep == 33);
        Game.choose(1);
        assertTrue(PlayerState2.noclip);
        Game.choose(3);
        // Give all must leave the weapon mask at exactly 2559 and keysHeld at 15.
        assertEquals("give all", 2559, PlayerState2.weaponMask);
        assertEquals(15, PlayerState2.keysHeld);
        int level = PlayerState2.level;
        Game.choose(6);
        assertEquals(level + 1, PlayerState2.level);
        // Level up stays on step 33 and rewrites row 6 in place, so it can be pressed again
        // without reopening the menu.
        assertEquals("the row shows the new level in place", "Level up: " + (level + 1), GameFlow.menuItems[6].text);
        assertEquals(33, GameFlow.menuStep);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("debug", () -> GameFlow.menuStep == 29);
        Game.choose(3);
        Game.waitFor("statistics", () -> GameFlow.menuStep == 34);
        // The first Statistics title reads the player's cell as "x y", so cell (5, 2) gives "5 2".
        assertEquals(Game.cellX() + " " + Game.cellY(), GameFlow.menuItems[0].title);
        Game.key('5');
        Game.waitFor("debug", () -> GameFlow.menuStep == 29);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        // Noclip is switched off here because the later tests run in this same game.
        PlayerState2.noclip = false;
    }

    @Test
    public void b_changeMapLoadsEveryMap() {
        String[] maps = {"/intro.bsp", "/junction.bsp", "/level01.bsp", "/level02.bsp", "/level03.bsp",
            "/level04.bsp", "/level05.bsp", "/level06.bsp", "/level07.bsp", "/junction_destroyed.bsp",
            "/reactor.bsp", null, "/items.bsp"};
        // Each row number is the array index plus one, so the null slot keeps later entries
        // aligned with their menu rows; row 12 is skipped, not loaded.
        for (int row = 1; row <= maps.length; row++) {
            if (maps[row - 1] == null) {
                continue;
            }
            // Debug is reopened for each map, since choosing a map leaves the menu.
            openDebug();
            Game.choose(2);
            Game.waitFor("maps", () -> GameFlow.menuStep == 32);
            Game.choose(row);
            Game.idle();
            assertEquals(maps[row - 1], GameScreen.currentLevel);
            assertTrue(MapRenderer.bspNodes != null);
        }
    }

    @Test
    public void c_developerVarsBenchmarkAndStores() {
        openDebug();
        Game.choose(4);
        Game.waitFor("developer", () -> GameFlow.menuStep == 38);
        Game.choose(1);
        Game.waitFor("vars", () -> GameFlow.menuStep == 30);
        // Kept so the test can show that the vars edit raises stepDivisor by one and the benchmark
        // leaves it there.
        int frames = GameScreen.stepDivisor;
        // Keys 8 then 5 raise r_frames by one, and row 1 is relabelled to match.
        Game.keys("85");
        assertEquals(frames + 1, GameScreen.stepDivisor);
        assertEquals("r_frames " + (frames + 1), GameFlow.menuItems[1].text);
        Game.keys("2" + "5");
        Game.waitFor("developer", () -> GameFlow.menuStep == 38);
        Game.choose(5);
        // Row 5 opens the vendor screen at step 35 with vendorIndex 2.
        Game.waitFor("vendor 2", () -> GameFlow.menuStep == 35);
        assertEquals("Store2", 2, GameFlow.vendorIndex);
        Game.key(Game.SOFT_LEFT);
        Game.idle();
        openDebug();
        Game.choose(4);
        Game.waitFor("developer", () -> GameFlow.menuStep == 38);
        Game.choose(2);
        // The spin can already be in state 10 at the first check, so either state ends this wait.
        Game.waitFor("the benchmark spin", () -> GameScreen.state == 9 || GameScreen.state == 10);
        Game.waitFor("the spin to end", () -> GameScreen.state == 10);
        Game.key('5');
        Game.idle();
        assertEquals(frames + 1, GameScreen.stepDivisor);
    }

    @Test
    public void y_forceErrorShowsTheErrorAlert() {
        openDebug();
        Game.choose(4);
        Game.waitFor("developer", () -> GameFlow.menuStep == 38);
        Game.choose(7);
        // Passes once the display's current screen is an Alert.
        Game.waitFor("the error alert", () -> DoomRPG.display.getCurrent() instanceof Alert);
    }

    @Test
    public void z_changeMapToTheEndgame() {
        Game.idle();
        openDebug();
        Game.choose(2);
        Game.waitFor("maps", () -> GameFlow.menuStep == 32);
        // Choosing by label avoids hard-coding the row number of Credits.
        Game.choose(Game.row("Credits"));
        Game.waitFor("the ending pages", () -> GameScreen.state == 14);
        // Up to 30 presses of 5, 100 ms apart, page through the ending while the state stays 14.
        for (int i = 0; i < 30 && GameScreen.state == 14; i++) {
            Game.key('5');
            Game.sleep(100);
        }
        // Either state 15 or state 16 passes, as long as the endgame map is loaded.
        Game.waitFor("the endgame map", () -> GameScreen.state == 15 || GameScreen.state == 16);
        assertEquals("/endgame.bsp", GameScreen.currentLevel);
    }
}
