/*
 * Checks that a key press cuts the splash (state 0) short, and that the title menu (state 100)
 * follows with the game screen built.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void keySkipsSplashToTitleMenu() {
        Game g = Game.start();
        assertEquals("the splash shows first", 0, g.state());
        // The worker resets the countdown to 9 when it starts, which would undo an earlier press.
        g.waitFor("the splash countdown", () -> ((Number) Game.get(g.canvas(), "tick")).intValue() < 9);
        g.press(Game.SELECT);
        // Either outcome passes: the splash may have ended before the state is read, or else the
        // countdown is down to 1 or below.
        assertTrue("a key cuts the splash countdown",
                g.state() != 0 || ((Number) Game.get(g.canvas(), "tick")).intValue() <= 1);
        g.waitFor("the title menu (state 100)", () -> g.state() == 100);
        assertNotNull("the game screen exists on the title menu", g.screen());
    }
}
