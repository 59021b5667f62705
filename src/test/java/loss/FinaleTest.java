/*
 * Beats the slime so it cannot cut in, then talks to the boss from below. The test checks his two
 * lines, that the battle is bound to him with a pool of 240, and that winning returns to the title
 * menu (state 100).
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinaleTest {
    @Test
    public void talkingToTheBossStartsTheFinaleAndBeatingHimEndsTheGame() {
        Game g = Game.start().title().newGame();
        GameScreen s = g.screen();
        g.walk(Game.DOWN, 132);
        g.walk(Game.RIGHT, 400);
        // The slime would interrupt the talk: beat it first.
        g.waitFor("the slime's battle", () -> s.screen == 8);
        g.fight();
        // The boss at (6,2), talked to from below.
        g.walk(Game.UP, 84);
        g.walk(Game.RIGHT, 156);
        Actor boss = g.actor(3);
        g.press(Game.KEY_1);
        assertEquals("So you have come at last.", g.closeText());
        assertEquals("Face me!", g.closeText());
        g.waitFor("the finale", () -> s.screen == 8);
        // battleActor and enemies are written within the frame that switched the screen to 8, so
        // let that frame end first.
        g.nextFrame();
        assertSame("the boss's battle", boss, Game.get(s, "battleActor"));
        // enemies[0][3] is the first enemy's pool, filled from the boss when the battle opens.
        assertEquals("the boss's pool", 240, ((short[][]) Game.get(s, "enemies"))[0][3]);
        String won = g.fight();
        assertTrue(won, won.startsWith("You gain"));
        assertTrue("the hero won", g.hero()[2] > 0);
        // Beating the boss ends the game, so play does not resume on the map.
        g.waitFor("the title after the finale", () -> g.state() == 100);
    }
}
