/*
 * Drives the game through start-up and its title screens by sending keypad presses and polling the
 * game's static state. The tests run in name order and share one running game, started once before
 * any test. Each test leaves the game on the screen the next one expects. The final test ends the
 * MIDlet, so its name must keep it last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start-up and the title screens: main menu, options, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void a_splashThenSoundPromptThenMainMenu() throws Exception {
        Game.waitFor("the sound prompt", () -> GameScreen.state == 8 && GameFlow.menuStep == 10);
        Game.sleep(500); // the run loop opens the prompt a second time and drops queued keys
        assertEquals("Enable sounds?", GameFlow.menuItems[0].text);
        assertEquals("the cursor starts on Yes", 2, GameFlow.cursor);
        assertTrue("the prompt is drawn where the host shows the canvas", shownPixels() > 0);
        // Moving down from Yes and confirming picks No, as the assertion below checks.
        Game.key('8');
        Game.key('5');
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
        assertFalse("No leaves the sound off", SoundManager.enabled);
        assertEquals("Start Game", GameFlow.menuItems[0].text.trim());
    }

    /** Pixels of the canvas buffer the host shows that are not its initial white. */
    private static long shownPixels() throws Exception {
        // The buffer the host shows is a private field of GameCanvas, so it is read by reflection.
        java.lang.reflect.Field field = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        javax.microedition.lcdui.Image shown = (javax.microedition.lcdui.Image) field.get(GameScreen.instance);
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getRGB(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        // As an ARGB int, -1 is opaque white, so any other value means something was drawn there.
        return java.util.Arrays.stream(pixels).filter(p -> p != -1).count();
    }

    @Test
    public void b_optionsToggleVibrateIntoTheConfigStore() throws Exception {
        // From the main menu, one step down and a confirm opens options.
        Game.keys("85");
        Game.waitFor("options", () -> GameFlow.menuStep == 7);
        boolean before = GameScreen.vibrateEnabled;
        // The same keys on the options screen toggle the vibrate row at index 1.
        Game.keys("85");
        assertEquals(!before, GameScreen.vibrateEnabled);
        assertEquals("stays on the options screen", 7, GameFlow.menuStep);
        // The row title is "off" exactly when vibrate was on before the toggle.
        assertEquals(before ? "off" : "", GameFlow.menuItems[1].title);
        RecordStore store = RecordStore.openRecordStore("Config", false);
        // The newest record is taken to be the one the toggle just wrote.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        // The record must start with the int 18, followed by the vibrate flag.
        assertEquals(18, in.readInt());
        assertEquals(!before, in.readBoolean());
        // The field is reset before loading, so the next assertion only passes if loadConfig reads
        // the stored flag.
        GameScreen.vibrateEnabled = before;
        WorldState.loadConfig();
        assertEquals("the stored setting is read back at start-up", !before, GameScreen.vibrateEnabled);

        // The sound row at index 2 starts on, even though the first test answered No at the
        // prompt.
        Game.keys("85");
        assertTrue(SoundManager.enabled);
        assertEquals("", GameFlow.menuItems[2].title);
        Game.key('5');
        assertFalse(SoundManager.enabled);
        assertEquals("off", GameFlow.menuItems[2].title);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
    }

    @Test
    public void c_helpShowsTheHelpTextAndScrolls() {
        // The third main-menu item opens help.
        Game.keys("885");
        Game.waitFor("help", () -> GameFlow.menuStep == 2);
        assertTrue(GameFlow.menuItems.length > GameFlow.visibleItems);
        assertTrue("the version is put in", java.util.Arrays.stream(GameFlow.menuItems)
                .anyMatch(row -> row != null && row.text.contains("1.0.0")));
        // This is the scroll offset of the final full page. For example, 20 rows with 6 visible
        // gives 14.
        int last = GameFlow.menuItems.length - GameFlow.visibleItems;
        // Extra presses past the end must leave the scroll clamped at the last page.
        Game.keys("8888888888888");
        assertEquals("scrolls down to the last page, no further", last, GameFlow.scroll);
        Game.key('2');
        assertEquals(last - 1, GameFlow.scroll);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
    }

    @Test
    public void d_debugCodeOpensTheDebugMenu() {
        Game.keys("3917");
        Game.waitFor("debug", () -> GameFlow.menuStep == 29);
        assertEquals("back goes to the title with no map loaded", 1, GameFlow.backState);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the main menu", () -> GameFlow.menuStep == 1);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() {
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("the exit prompt", () -> GameFlow.menuStep == 3);
        // Confirming without moving the cursor answers No and returns to the main menu.
        Game.key('5');
        assertEquals("the empty answer is No", 1, GameFlow.menuStep);
        // The fourth main-menu item opens the exit prompt again.
        Game.keys("8885");
        Game.waitFor("the exit prompt", () -> GameFlow.menuStep == 3);
        // Moving up before confirming picks the answer that ends the MIDlet.
        Game.keys("25");
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != DoomRPG.instance);
        assertNotSame(DoomRPG.instance, MIDletBridge.getCurrentMIDlet());
    }
}
