/*
 * Drives the game through its menus by key presses alone: '0' opens the game menu from play, '2'
 * and '8' move the cursor, '5' selects and the left soft key backs out. The tests run in name
 * order against the one emulated game started below, and each starts from where the last one left
 * off. The first test starts a new game, and the later tests save, load, quit to the main menu and
 * start again over that game. A failure early on therefore leaves later tests in a state they do
 * not expect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game through the intro story, the in-game menu, saving, loading and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // No properties are given, so the game starts from the sound prompt and the main menu
        // rather than going straight into play.
        Game.start();
        Game.waitFor("the sound prompt", () -> GameScreen.state == 8 && GameFlow.menuStep == 10);
        Game.sleep(500);
        Game.key('5');
        // Menu step 1 is the main menu that the first test chooses from.
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
    }

    private static void openGameMenu() {
        // Waits for idle first, because '0' pressed while a step or turn is still running might
        // not reach the menu; menu step 20 is the game menu.
        Game.idle();
        Game.key('0');
        Game.waitFor("the game menu", () -> GameScreen.state == 8 && GameFlow.menuStep == 20);
    }


    @Test
    public void a_newGameShowsTheIntroStoryThenLoadsTheStartMap() {
        // Saves live only in memory for this JVM, so a fresh run has none and row 0 of the main
        // menu starts a new game rather than asking to continue.
        assertFalse(WorldState.hasSavedGame());
        Game.choose(0);
        Game.waitFor("the intro story", () -> GameScreen.state == 7);
        // Each '5' pages the story on; the cap of 20 presses keeps a stuck story from looping
        // forever, and idle() below then fails with a timeout.
        for (int i = 0; i < 20 && GameScreen.state == 7; i++) {
            Game.key('5');
        }
        Game.idle();
        assertEquals("/intro.bsp", GameScreen.currentLevel);
        assertEquals(1, MapRenderer.mapNumber);
    }

    @Test
    public void b_gameMenuOpensItsScreensAndResumes() {
        openGameMenu();
        // The cursor opens on row 1, not row 0.
        assertEquals("the cursor skips nothing: Inventory", 1, GameFlow.cursor);
        Game.choose(1);
        Game.waitFor("inventory", () -> GameFlow.menuStep == 25);
        // Row 1 of the inventory is a header, which is why the next two presses check that the
        // cursor jumps over it.
        assertEquals("WEAPONS", GameFlow.menuItems[1].text);
        Game.key('2');
        assertEquals("up skips the header", 0, GameFlow.cursor);
        Game.key('8');
        assertEquals("down skips the header", 2, GameFlow.cursor);
        int items = Game.row("ITEMS");
        // Stops one row above the ITEMS header, so the next down press has to jump over that
        // header.
        while (GameFlow.cursor < items - 1) {
            Game.key('8');
        }
        Game.key('8');
        assertEquals("the Notebook row below the ITEMS header", items + 1, GameFlow.cursor);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        // Rows 5, 6, 7 and 4 open status, help, options and the automap; the soft key or '#'
        // brings each back.
        Game.choose(5);
        Game.waitFor("status", () -> GameFlow.menuStep == 22);
        assertEquals("Health:", GameFlow.menuItems[2].text);
        Game.key('5');
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        Game.choose(6);
        Game.waitFor("help", () -> GameFlow.menuStep == 14);
        Game.key(Game.SOFT_LEFT);
        Game.choose(7);
        Game.waitFor("options", () -> GameFlow.menuStep == 23);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        Game.choose(4);
        Game.waitFor("the automap", () -> GameScreen.state == 3);
        Game.key('#');
        Game.waitFor("play", () -> GameScreen.state == 1);
        openGameMenu();
        Game.choose(0);
        Game.waitFor("play", () -> GameScreen.state == 1);
        // Row 0 resumes play, and the HUD's default message must be empty once the menu has
        // closed.
        assertEquals("the menu title is gone", 0, HudRenderer.defaultMessage.length());
    }

    @Test
    public void c_loadWithoutASaveSaysSo() {
        WorldState.deleteAllSaves(); // every level entry saves, so only a lost save shows this
        openGameMenu();
        // Row 3 is Load; with every save deleted it leads to step 41 rather than to the load
        // prompt at step 40.
        Game.choose(3);
        Game.waitFor("no saved game", () -> GameFlow.menuStep == 41);
        Game.key('5');
        Game.waitFor("the game menu", () -> GameFlow.menuStep == 20);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("play", () -> GameScreen.state == 1);
    }

    @Test
    public void d_saveThenLoadRestoresThePosition() {
        // The player turns once first, so the saved heading differs from the start heading.
        Game.play("6");
        int x = GameScreen.targetX, y = GameScreen.targetY, heading = GameScreen.targetHeading;
        openGameMenu();
        // Row 2 saves and returns straight to play.
        Game.choose(2);
        Game.waitFor("play", () -> GameScreen.state == 1);
        assertTrue(WorldState.hasSavedGame());
        Game.play("4");
        // The turn after saving changes the target heading by 64; the load below must undo it.
        assertEquals(heading + 64, GameScreen.targetHeading);
        openGameMenu();
        Game.choose(3);
        Game.waitFor("the load prompt", () -> GameFlow.menuStep == 40);
        Game.key('5');
        Game.idle();
        assertEquals(x, GameScreen.targetX);
        assertEquals(y, GameScreen.targetY);
        // Headings are compared modulo 256, because target headings are kept unmasked, as 297
        // shows.
        assertEquals(heading & 0xFF, GameScreen.targetHeading & 0xFF);
    }

    @Test
    public void e_mainMenuSavesAndQuitsThenContinueResumes() {
        Game.play("4");
        int heading = GameScreen.targetHeading & 0xFF;
        openGameMenu();
        // Row 8 is Quit; its prompt opens with the cursor on Save Game, so a single '5' saves and
        // leaves to the main menu.
        Game.choose(8);
        Game.waitFor("the quit prompt", () -> GameFlow.menuStep == 24);
        assertEquals("Save Game", GameFlow.menuItems[GameFlow.cursor].text.trim());
        Game.key('5');
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1 && GameScreen.state == 8);
        Game.choose(0);
        // With a save present, New Game on the main menu goes to step 6, whose row 0 continues the
        // saved game.
        Game.waitFor("continue or new game", () -> GameFlow.menuStep == 6);
        Game.choose(0);
        Game.idle();
        assertEquals("/intro.bsp", GameScreen.currentLevel);
        assertEquals(heading, GameScreen.targetHeading & 0xFF);
    }

    @Test
    public void f_newGameOverASaveAsksToErase() {
        openGameMenu();
        Game.choose(8);
        Game.waitFor("the quit prompt", () -> GameFlow.menuStep == 24);
        Game.choose(3); // the empty answer quits without saving
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
        Game.choose(0);
        Game.waitFor("continue or new game", () -> GameFlow.menuStep == 6);
        // Row 1 of step 6 starts a new game, and two confirmations (steps 4 and 5, row 2 each
        // time) erase the saves before the story begins.
        Game.choose(1);
        Game.waitFor("the erase prompt", () -> GameFlow.menuStep == 4);
        Game.choose(2);
        Game.waitFor("are you sure", () -> GameFlow.menuStep == 5);
        Game.choose(2);
        Game.waitFor("the intro story", () -> GameScreen.state == 7);
        assertFalse("the saves are erased", WorldState.hasSavedGame());
    }
}
