import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last exit: the ranked ending pages, the end parade, the credits, then Go To Junction. */
public class EndingTest {
    @Test
    public void reactorExitLeadsThroughTheEndingToTheCredits() throws Exception {
        Game.start("DoomRPG-SkipIntro: 1", "DoomRPG-Map: /reactor.bsp");
        Game.idle();
        assertEquals(11, MapRenderer.mapNumber);
        WorldState.aiDisabled = true; // the Cheats menu's "Disable AI": the reactor's monsters stay put
        Game.walkTo(5, 2);
        Game.face(0);
        WorldState.aiDisabled = false;
        Game.play("5");
        Game.waitFor("the last summary", () -> GameScreen.state == 8 && GameFlow.menuStep == 12);
        assertEquals("Completed!", GameFlow.menuItems[1].text);
        Game.key('5');
        Game.waitFor("the ending pages", () -> GameScreen.state == 14);
        for (int i = 0; i < 30 && GameScreen.state == 14; i++) {
            Game.key('5');
            Game.sleep(100);
        }
        Game.waitFor("the end parade and the credits", () -> GameScreen.state == 16);
        assertEquals("/endgame.bsp", GameScreen.currentLevel);
        Game.sleep(24500); // the credits take select only once they have scrolled
        Game.key('5');
        Game.waitFor("go to junction or main menu", () -> GameScreen.state == 8 && GameFlow.menuStep == 8);
        Game.key('5');
        Game.idle();
        assertEquals("/junction.bsp", GameScreen.currentLevel);
    }
}
