/*
 * Continue without a save starts a new game at column 2, row 2. The run then buys a potion, saves,
 * walks down to row 8 and quits without saving. A second Continue must bring back gold, inventory,
 * map and position as they were at the save, not after the later walk.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueStartsANewGameWithoutASaveAndRestoresTheSavedRunAfterOne() {
        Game g = Game.start().title();
        g.choose(0);
        g.waitFor("a new game from Continue", () -> g.state() == 101 && g.ready());
        Hero hero = g.screen().hero;
        assertEquals(0, g.mapId());
        assertEquals("no save: the new game's start column", 2, hero.state[0]);
        assertEquals("and row", 2, hero.state[1]);

        // Buy a potion: walk next to the merchant, talk, buy the first line, leave the shop.
        int potions = g.inventory()[0];
        // Waits until the key reset after the opening text has run, or the held RIGHT could be
        // lost.
        g.settle();
        g.walk(Game.RIGHT, 200);
        g.press(Game.KEY_1);
        g.closeText();
        g.closeText();
        g.waitFor("the shop", () -> g.screen().screen == 6);
        g.settle();
        g.press(Game.SELECT);
        assertTrue(g.closeText().startsWith("Buy this?"));
        // The purchase lands after the confirmation text closes, so poll for the new gold.
        g.waitFor("the purchase", () -> g.gold() == 350);
        g.press(Game.SOFT_RIGHT);
        g.waitFor("the map", () -> g.screen().screen == -1);
        // Standing at column 4 after the shop confirms where the save will record him.
        assertEquals(4, hero.state[0]);

        g.systemMenu();
        g.choose(0);
        assertEquals("Game saved.", g.closeText());
        // Walk away after the save and quit without saving again.
        g.settle();
        g.walk(Game.DOWN, 300);
        // Row 8 differs from the saved row 2, so the restore check below can tell the save apart
        // from the later walk.
        assertEquals(8, hero.state[1]);
        g.systemMenu();
        g.choose(4);
        g.waitFor("the save question", g::text);
        g.press(Game.SOFT_RIGHT);
        g.waitFor("the title menu", () -> g.state() == 100 && g.menu() != null);

        g.choose(0);
        g.waitFor("the saved run", () -> g.state() == 101 && g.ready());
        // Position is read from the hero the restored run's screen now holds.
        hero = g.screen().hero;
        assertEquals("gold restored", 350, g.gold());
        assertEquals("inventory restored", potions + 1, g.inventory()[0]);
        assertEquals("map restored", 0, g.mapId());
        assertEquals("column restored", 4, hero.state[0]);
        assertEquals("row restored", 2, hero.state[1]);
    }
}
