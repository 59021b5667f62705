/*
 * Steps one new game through the field menu's status, skills, equipment and items screens and
 * checks them against the hero and inventory arrays. Every screen change goes through the to
 * helper. It waits for the screen number and the end of the fade before any assertion reads the
 * screen's private fields by reflection. Order matters: the chest fills the inventory first. Each
 * screen is backed out to the icon row (screen 0) before RIGHT moves to the next icon.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * Set once at the start of the test; the static helpers read the open screen through it.
     */
    private static Game g;

    private static short[] list() {
        // A list ends with -1 where entries run out, as the skills check below expects.
        return (short[]) Game.get(g.screen(), "menuItems");
    }

    /** Presses a key and waits until that screen is open, its fade over. */
    private static void to(int key, int screen) {
        g.press(key);
        g.waitFor("screen " + screen, () -> g.screen().screen == screen && g.ready());
        g.nextFrame();
    }

    /** Equipment screen: opens the picker and selects its first entry. */
    private static void pick(int expectedEntry) {
        // Screen 5 is the picker; selecting there applies the entry and returns to the equipment
        // screen, 3.
        to(Game.SELECT, 5);
        assertEquals("the picker lists", expectedEntry, list()[0]);
        to(Game.SELECT, 3);
    }

    private static int bonus(int stat) {
        // The checks below read stat 4 as attack and stat 5 as defence.
        return (Integer) Game.call(g.screen(), "getBonus", 0, stat);
    }

    @Test
    public void menuShowsStatusSkillsEquipmentAndItems() {
        g = Game.start().title().newGame();
        g.openChest();
        byte[] inv = g.inventory();
        short[] hero = g.hero();
        inv[0] = 1;
        to(Game.SOFT_LEFT, 0);
        g.press(Game.KEY_1);
        g.nextFrame();
        assertFalse("key 1 talks to no one from the menu", g.text());
        g.press(Game.LEFT);
        // Unboxing to byte makes assertEquals compare numbers; an Integer 4 against a Byte 4 would
        // not be equal. Index 4 after one LEFT from the first icon means five icons wrap.
        assertEquals("LEFT wraps to the last icon", 4, (byte) (Byte) Game.get(g.screen(), "mainMenuIndex"));
        g.press(Game.RIGHT);
        to(Game.SELECT, 1);
        to(Game.SOFT_RIGHT, 0);

        g.press(Game.RIGHT);
        to(Game.SELECT, 2);
        assertEquals("skill 0 known", 0, list()[0]);
        assertEquals("skill 1 known", 1, list()[1]);
        assertEquals("no more skills", -1, list()[2]);
        to(Game.SOFT_RIGHT, 0);

        g.press(Game.RIGHT);
        to(Game.SELECT, 3);
        pick(2);
        assertEquals("the sword is the weapon", 2, hero[10]);
        assertEquals(0, inv[2]);
        assertEquals("the sword gives attack +20", 20, bonus(4));
        g.press(Game.DOWN);
        assertEquals("the armour tab", 1, (short) (Short) Game.get(g.screen(), "tabIndex"));
        pick(3);
        assertEquals("the armour is worn", 3, hero[11]);
        assertEquals(0, inv[3]);
        assertEquals("the armour gives defence +10", 10, bonus(5));
        // With the armour worn, the empty entry heads the list, and picking it returns the armour
        // to the inventory.
        pick(-1);
        assertEquals("the empty entry takes the armour off", -1, hero[11]);
        assertEquals(1, inv[3]);
        g.press(Game.UP);
        pick(-1);
        assertEquals("and the sword", -1, hero[10]);
        assertEquals(1, inv[2]);
        assertEquals(0, bonus(4));
        to(Game.SOFT_RIGHT, 0);

        // HP 50 makes the potion's +100 show as exactly 150.
        hero[2] = 50;
        g.press(Game.RIGHT);
        to(Game.SELECT, 4);
        assertEquals("the potion is listed", 0, list()[0]);
        g.press(Game.SELECT);
        assertEquals("HP +100", g.closeText());
        g.nextFrame();
        assertEquals("the potion restores 100 HP", 150, hero[2]);
        assertEquals("and is used up", 0, inv[0]);
        to(Game.SOFT_RIGHT, 0);
        to(Game.SOFT_RIGHT, -1);
        assertTrue(g.ready());
    }
}
