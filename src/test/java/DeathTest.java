/*
 * Starts level01 with getPrimaryA at 1, presses 9 on each idle turn until state 12, then follows
 * the death fade to the death menu, picks Go To Junction and checks that the junction map loads
 * with getPrimaryA above zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Death: the fade, then the death menu, and Go To Junction from a sector. */
public class DeathTest {
    @Test
    public void deathFadesToTheDeathMenuAndGoesToTheJunction() throws Exception {
        Game.start("DoomRPG-SkipIntro: 1", "DoomRPG-Map: /level01.bsp");
        Game.idle();
        PlayerState2.stats.setPrimaryA(1);
        // The 60-turn cap keeps the loop finite; a turn counts as idle in state 1 with no turn
        // running, no queued keys and currentX at targetX.
        for (int turn = 0; turn < 60 && GameScreen.state != 12; turn++) {
            Game.waitFor("a turn", () -> GameScreen.state == 12 || GameScreen.state == 1 && !WorldState.turnRunning
                    && GameScreen.keyQueueSize == 0 && GameScreen.currentX == GameScreen.targetX);
            if (GameScreen.state == 1) {
                Game.key('9');
            }
        }
        Game.waitFor("the death fade", () -> GameScreen.state == 12);
        Game.waitFor("the death menu", () -> GameScreen.state == 8 && GameFlow.menuStep == 27);
        assertEquals("Load Saved Game", GameFlow.menuItems[GameFlow.cursor].text);
        Game.choose(Game.row("Go To Junction"));
        Game.idle();
        assertEquals("/junction.bsp", GameScreen.currentLevel);
        assertTrue("alive again", PlayerState2.stats.getPrimaryA() > 0);
    }
}
