/*
 * Plays one run through all three battles, so every step relies on the state the one before left
 * behind. Two talks with the sage give the crystal and a potion. In battle 1 the potion is used,
 * the crystal changes form and the hero flees. Battle 2 is won, and the slime stays hidden across
 * a map change. In the boss battle flight fails, a skill checks MP, and the hero is defeated.
 * Finally a script teaches a skill and a new game resets the skill state in place.
 */
package loss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    @Test
    public void itemsFormChangeFleeVictoryNoFlightFromTheBossSkillAndDefeatThenANewGameForgetsTheSkills() {
        Game g = Game.start().title().newGame();
        GameScreen s = g.screen();
        // The sage, reached from the left: first the crystal, then a potion.
        g.walk(Game.RIGHT, 108);
        g.walk(Game.DOWN, 108);
        g.walk(Game.RIGHT, 400);
        g.press(Game.KEY_1);
        g.waitFor("the sage's choice", g::text);
        // The first talk ends in a choice; RIGHT changes the pick before the panel closes, and the
        // next text reports the crystal.
        g.press(Game.RIGHT);
        g.closeText();
        assertEquals("Crystal +1", g.closeText());
        g.waitFor("the hero free", g::ready);
        g.press(Game.KEY_1);
        g.closeText();
        assertEquals("Potion +1", g.closeText());
        g.walk(Game.DOWN, 132);
        g.walk(Game.RIGHT, 400);
        g.waitFor("the slime's battle", () -> s.screen == 8);

        // Battle 1: a potion (after a hit), the crystal's form change, then flight.
        g.hero()[2] = 100;
        g.command(2);
        assertEquals("the item list", 5, g.phase());
        g.press(Game.SELECT);
        // inventory()[0] counts potions; the single potion from the sage is gone once used.
        assertEquals("the potion is used", 0, g.inventory()[0]);
        g.waitFor("the slime's strike", () -> g.phase() == 0);
        assertTrue("the potion healed more than the strike (43 to 115) took", g.hero()[2] > 60);
        g.command(2);
        g.press(Game.SELECT);
        // hero()[0] holds the form; item 7 is the crystal taken at the start.
        assertEquals("item 7 changes the form", 1, g.hero()[0]);
        assertEquals("and is used", 0, g.inventory()[7]);
        g.command(3);
        assertEquals("flight: back on the map", -1, s.screen);

        // Battle 2: the slime comes back; attacks win, and it stays away for good.
        g.waitFor("the slime again", () -> s.screen == 8);
        Actor slime = g.actor(2);
        String won = g.fight();
        assertTrue(won, won.startsWith("You gain 8 XP."));
        assertEquals("experience", 8, g.hero()[1]);
        assertEquals("the slime is hidden", -1, slime.state[7]);
        // saveSlots[1] is the field's slot; its byte 2 reads 2 once the slime is beaten, and that
        // is what keeps it hidden after re-entry.
        assertEquals("and marked beaten", 2, ((byte[][]) Game.get(s, "saveSlots"))[1][2]);
        // A target of -100 is never reached, so walk stops only when the hero stops moving, which
        // here is after the map change.
        g.walk(Game.LEFT, -100);
        g.waitFor("the village", () -> g.mapId() == 0 && g.ready());
        g.walk(Game.RIGHT, 400);
        g.waitFor("the field", () -> g.mapId() == 1 && g.ready());
        assertEquals("the slime stays hidden", -1, g.actor(2).state[7]);

        // The boss at (6,2), talked to from below: no flight; a skill, then defeat at 1 HP.
        g.walk(Game.UP, 84);
        g.walk(Game.RIGHT, 156);
        g.press(Game.KEY_1);
        g.closeText();
        g.closeText();
        g.waitFor("the finale", () -> s.screen == 8);
        g.command(3);
        assertEquals("You cannot flee!", g.closeText());
        assertEquals("still in battle", 8, s.screen);
        // With MP 0, skill 0 fails with a text. Then 100 MP and 1 HP let the cast go through while
        // the boss's answer defeats the hero; 100 minus the cost of 30 leaves 70.
        g.hero()[8] = 0;
        g.command(1);
        assertEquals("the skill list", 4, g.phase());
        g.press(Game.SELECT);
        assertEquals("Not enough MP.", g.closeText());
        g.hero()[8] = 100;
        g.hero()[2] = 1;
        g.press(Game.SELECT);
        assertEquals("You were defeated.", g.closeText());
        assertEquals("skill 0 cost 30 MP", 70, g.hero()[8]);
        // The array is read before the new game, so the checks after newGame only pass if the
        // reset writes into these same arrays.
        short[][] skills = ((short[][][]) Game.get(s, "skillState"))[0];
        assertEquals("and was used once", 5, skills[0][1]);
        g.waitFor("the title", () -> g.state() == 100 && g.menu() != null);

        // A script teaches skill 2 (opcode 6, target 52, member 0); a new game forgets it.
        Game.call(s, "runScript", new int[] { 6 << 20 | 52 << 10 | 500 }, 0, 0, 0, null, null);
        assertEquals("skill 2 learned", 0, skills[2][0]);
        g.newGame();
        assertEquals("skill 2 forgotten", -1, skills[2][0]);
        assertEquals("skill 0 unused", 0, skills[0][1]);
    }
}
