/*
 * Pauses the running MIDlet through MicroEmulator's MIDletAccess and checks that the frame time
 * stops changing and a key pressed meanwhile does not act. It then resumes and waits until the
 * queued turn has run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet: rendering stops and comes back. */
public class PauseTest {
    @Test
    public void pauseStopsRenderingAndResumeBringsItBack() throws Exception {
        Game.start("DoomRPG-SkipIntro: 1");
        Game.idle();
        MIDletAccess host = MIDletBridge.getMIDletAccess(DoomRPG.instance);
        host.pauseApp();
        assertTrue(GameScreen.renderPaused);
        Game.sleep(100);
        long frozen = GameScreen.frameTime;
        // '6' turns right from heading 0, which gives a target heading of -64 once the queued key
        // is taken after resuming.
        GameScreen.instance.keyPressed('6');
        Game.sleep(300);
        assertEquals("no frame runs while paused", frozen, GameScreen.frameTime);
        host.startApp();
        assertFalse(GameScreen.renderPaused);
        Game.waitFor("the queued turn to run", () -> GameScreen.targetHeading == -64);
        Game.idle();
    }
}
