/*
 * Walks a new game to the villager's pen and checks on every poll that he wanders 100 px without
 * leaving cells 8-10 and rows 7-8. It then enters the field and waits until the slime comes to the
 * hero and opens a battle (screen 8) bound to it.
 */
package loss;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorsTest {
    @Test
    public void villagerWandersInHisPenAndTheSlimeChasesTheHeroIntoBattle() {
        Game g = Game.start().title().newGame();
        // Actors think only on screen: stand by the pen (cells 8-10, rows 7-8).
        g.walk(Game.DOWN, 132);
        g.walk(Game.RIGHT, 204);
        Actor villager = g.actor(3);
        // walked[0] sums the distance moved between polls, x plus y; walked[1] and walked[2] hold
        // the last seen pixel position, so each poll adds only its own step.
        int[] walked = {0, villager.position[0], villager.position[1]};
        g.waitFor("the villager to wander 100 px", () -> {
            int c = villager.state[0], r = villager.state[1];
            assertTrue("the villager stays in his pen, at " + c + "," + r, c >= 8 && c <= 10 && r >= 7 && r <= 8);
            walked[0] += Math.abs(villager.position[0] - walked[1]) + Math.abs(villager.position[1] - walked[2]);
            walked[1] = villager.position[0];
            walked[2] = villager.position[1];
            return walked[0] >= 100;
        });
        // Out to the field: the slime, at (5,6), comes to the hero at (1,4).
        g.walk(Game.RIGHT, 400);
        g.waitFor("the field", () -> g.mapId() == 1 && g.ready());
        Actor slime = g.actor(2);
        g.waitFor("the slime to start a battle", () -> g.screen().screen == 8);
        // The screen turns 8 before the frame that starts the battle has finished writing, so wait
        // for that frame to end before reading battleActor.
        g.nextFrame();
        assertSame("the slime's battle", slime, Game.get(g.screen(), "battleActor"));
        // The hero arrives at column 1 and the slime starts at column 5, so a column below 4 shows
        // it walked toward him.
        assertTrue("the slime came over, to column " + slime.state[0], slime.state[0] < 4);
    }
}
