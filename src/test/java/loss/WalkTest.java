/*
 * Walks the hero around the village to check four things: a new direction only turns him, walls
 * and the rock stop him, the camera follows him down, and it clamps at the map's bottom edge.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void turnsWalksStopsAtWallsAndObjectsWithTheCameraFollowing() {
        Game g = Game.start().title().newGame();
        Hero hero = g.screen().hero;
        short[] camera = g.screen().cameraPos;
        // He faces down at the start; a new direction only turns him.
        g.press(Game.RIGHT);
        g.waitFor("the turn to the right", () -> hero.state[9] == 1);
        // 60 is column 2's centre, 2 * 24 + 12; column 3's centre is 84.
        assertEquals("a turn does not move him", 60, hero.position[0]);
        g.walk(Game.RIGHT, 84);
        assertEquals("the same direction walks him to column 3", 3, hero.state[0]);
        assertEquals("release stops him", 0, hero.state[10]);
        g.walk(Game.UP, 0);
        assertEquals("the wall above stops him", 32, hero.position[1]);
        g.walk(Game.DOWN, 300);
        assertEquals("the rock on row 4 stops him", 88, hero.position[1]);
        g.walk(Game.RIGHT, 110);
        // The camera's top before the walk down, for comparison afterwards.
        short top = camera[7];
        g.walk(Game.DOWN, 300);
        assertEquals("the bottom wall stops him", 208, hero.position[1]);
        assertEquals(8, hero.state[1]);
        assertTrue("the camera followed him down", camera[7] < top);
        assertEquals("and stops at the map's bottom edge", ResourceCanvas.screenHeight - 24 - camera[9], camera[7]);
    }
}
