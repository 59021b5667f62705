/*
 * Plays the village from a new game in a_ and ends with the shop open. b_ expects to find that
 * shop showing, so it relies on running second, which the name order gives. The expected texts and
 * amounts match the village scripts and item table the data tool writes: the chest's gold, sword
 * and armour, the sage's potion, and a potion price of 50.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One village walk: talk to nothing, the chest, the sage and the merchant, then shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkAndShopTest {

    /** Talks, closes the text and waits for the next frame, so the talk has ended. */
    private static String talk(Game g) {
        g.press(Game.KEY_1);
        String shown = g.closeText();
        g.settle();
        return shown;
    }

    @Test
    public void a_talkingToNothingChestSageAndMerchant() {
        Game g = Game.start().title().newGame();
        assertEquals("Nothing here.", talk(g));

        int gold = g.gold();
        assertEquals("You found 100 gold! Sword +1 Armour +1", g.openChest());
        // The chest cell is row 7, column 2 in the village layout, straight below the start cell.
        assertEquals("the chest stops him on row 6", 6, g.screen().hero.state[1]);
        assertEquals(gold + 100, g.gold());
        // Later talks show the chest script's second text.
        assertEquals("The chest is empty.", talk(g));
        assertEquals("the chest gives gold once", gold + 100, g.gold());
        assertEquals("the sword once", 1, g.inventory()[2]);
        assertEquals("the armour once", 1, g.inventory()[3]);

        g.walk(Game.UP, 132);
        g.walk(Game.RIGHT, 204);
        // The sage's cell is row 4, column 8; the walk ends facing him.
        g.walk(Game.UP, 0);
        int potions = g.inventory()[0];
        g.press(Game.KEY_1);
        assertTrue(g.closeText().startsWith("Take a gift for the road."));
        assertEquals("Potion +1", g.closeText());
        g.settle();
        assertEquals("the sage's first choice gives a potion", potions + 1, g.inventory()[0]);
        // Inventory slot 7 holds the crystal, the sage's other choice.
        assertEquals("and not the crystal", 0, g.inventory()[7]);

        g.walk(Game.LEFT, 132);
        g.walk(Game.UP, 0);
        // His greeting is two panels, each with his portrait.
        g.press(Game.KEY_1);
        for (String part : new String[] {"Welcome, traveller!", "Have a look at my wares."}) {
            g.waitFor("a text panel", g::text);
            // A set hintPointers is read as the portrait being drawn.
            assertNotNull("the merchant's portrait", Game.get(g.canvas(), "hintPointers"));
            assertEquals("the merchant greets first", part, g.closeText());
        }
        g.waitFor("the shop", () -> g.screen().screen == 6);
    }

    @Test
    public void b_shopSellsOnlyWithEnoughGold() {
        Game g = Game.start();
        g.waitFor("the open shop", () -> g.screen().screen == 6 && g.ready());
        g.nextFrame();
        // Stock entries are item ids, and 0 is the potion.
        short[] stock = (short[]) Game.get(g.screen(), "menuItems");
        assertEquals("the potion heads the stock", 0, stock[0]);
        int gold = g.gold();
        int potions = g.inventory()[0];
        g.press(Game.SELECT);
        assertEquals("Buy this?", g.closeText());
        g.waitFor("the purchase", () -> g.inventory()[0] == potions + 1);
        g.nextFrame();
        // The potion's price field in the item table is 50.
        assertEquals("a potion costs 50", gold - 50, g.gold());

        // 30 is below the 50-gold price.
        Game.set(g.screen(), "gold", 30);
        g.press(Game.SELECT);
        assertEquals("Not enough gold.", g.closeText());
        g.waitFor("the shop again", g::ready);
        assertEquals(30, g.gold());
        assertEquals("nothing bought", potions + 1, g.inventory()[0]);
        g.press(Game.SOFT_RIGHT);
        g.waitFor("the map", () -> g.screen().screen == -1);
    }
}
