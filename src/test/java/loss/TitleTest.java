package loss;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void aboutHelpCreditsOpenAndCloseThenNewGameStartsInTheVillage() {
        Game g = Game.start().title();
        // About, Help and Credits are title lines 2, 3 and 4; either back key returns.
        int[] backKeys = {Game.SOFT_RIGHT, Game.SELECT, Game.SOFT_RIGHT};
        for (int line = 2; line <= 4; line++) {
            g.choose(line);
            int screen = line;
            g.waitFor("title screen " + screen, () -> g.state() == screen);
            g.press(backKeys[line - 2]);
            g.waitFor("the title menu after screen " + screen, () -> g.state() == 100 && g.menu() != null);
        }
        // Credits taller than the screen scroll by their own length, not the help's.
        Game.set(g.canvas(), "creditLines", java.util.Collections.nCopies(40, "-").toArray(new String[0]));
        g.choose(4);
        g.waitFor("the long credits", () -> g.state() == 4);
        g.press(Game.DOWN);
        assertEquals("the credits scroll", 1, Game.get(g.canvas(), "cursor"));
        g.press(Game.SOFT_RIGHT);
        g.waitFor("the title menu after the credits", () -> g.state() == 100 && g.menu() != null);

        g.choose(1);
        g.waitFor("the opening text", g::text);
        assertEquals("the opening text shows on the title, before the game", 100, g.state());
        String shown = g.closeText();
        // Lines joined by spaces: a word cut in two would read as two words.
        assertEquals("Long ago, a slime and its master came to the fields. Now it is your turn to face them.",
                shown.replaceAll(" +", " "));
        g.waitFor("the village", () -> g.state() == 101 && g.ready());
        Hero hero = g.screen().hero;
        assertEquals(0, g.mapId());
        assertEquals("start column", 2, hero.state[0]);
        assertEquals("start row", 2, hero.state[1]);
        assertEquals(400, g.gold());
    }
}
