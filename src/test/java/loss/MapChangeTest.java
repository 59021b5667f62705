package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapChangeTest {
    /** Map id, entry events run (update state 4) and the frame loop taking keys. */
    private static boolean inPlayOn(Game g, int map) {
        return g.mapId() == map && (g.screen().counters[1] & 0xFF) == 4 && g.ready();
    }

    @Test
    public void exitLeadsToTheFieldWithItsActorsAndBack() {
        Game g = Game.start().title().newGame();
        Hero hero = g.screen().hero;
        byte[][] slots = (byte[][]) Game.get(g.screen(), "saveSlots");
        assertNull("the field is not visited yet", slots[1]);
        g.walk(Game.DOWN, 132);
        g.walk(Game.RIGHT, 400);
        g.waitFor("the field", () -> inPlayOn(g, 1));
        assertEquals("arrival column", 1, hero.state[0]);
        assertEquals("arrival row", 4, hero.state[1]);
        assertNotNull("the first visit creates the field's slot", slots[1]);
        assertTrue("the boss's entry script shows him", g.actor(3).state[7] >= 0);
        assertTrue("the slime's entry script shows it", g.actor(2).state[7] >= 0);

        // Back at once, before the slime reaches him: a turn, then a step onto the trigger.
        g.press(Game.LEFT);
        g.hold(Game.LEFT);
        g.waitFor("the village", () -> g.mapId() == 0);
        g.release(Game.LEFT);
        g.waitFor("play in the village", () -> inPlayOn(g, 0));
        assertEquals("no battle on the way", -1, (int) (Integer) Game.get(g.screen(), "screen"));
        assertEquals("back at column 10", 10, hero.state[0]);
        assertEquals("back at row 5", 5, hero.state[1]);

        // Each passage is two cells tall: out through the village's row 4, back through the field's row 3.
        g.walk(Game.UP, 108);
        g.walk(Game.RIGHT, 400);
        g.waitFor("the field through row 4", () -> inPlayOn(g, 1));
        g.walk(Game.UP, 84);
        g.walk(Game.LEFT, -100);
        g.waitFor("the village through row 3", () -> inPlayOn(g, 0));
        assertEquals(10, hero.state[0]);
        assertEquals(5, hero.state[1]);
    }
}
