/*
 * The player-controlled actor turns and walks in response to the keys that Actor.update passes to
 * handleInput. It overrides reset, so mode 5 and refresh do not hide it through reset.
 */
package loss;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
    /**
     * While false, handleInput ignores every key.
     */
    protected boolean enabled = true;
    /**
     * Canvas of the level, used to call resetKeys on keypad 3 and 5.
     */
    private ResourceCanvas screen;


    public Hero(GameScreen gameScreen) {
        super(gameScreen, 0, 0);
        screen = gameScreen.game;
    }


    final void reset() {
    }


    /**
     * Input is taken only while enabled. Mode 4 ignores direction keys, but key 0 still works.
     */
    final void handleInput(int key, boolean animating) {
        if (enabled) {
            if (key == 0) {
                // Key 0 on a tick that stepped the animation stops the hero in place, facing the
                // same way.
                if (animating && state[10] != 0) {
                    setDirection(state[9], 0);
                }
            } else if (state[10] != 4) {
                int direction = -1;
                // Arrow keys and keypad 2/4/6/8 choose a direction
                switch (key) {
                    case -4:
                    case 54:
                        direction = 1;
                        break;
                    case -3:
                    case 52:
                        direction = 0;
                        break;
                    case -2:
                    case 56:
                        direction = 3;
                        break;
                    case -1:
                    case 50:
                        direction = 2;
                        break;
                    case 51:
                    case 53:
                        screen.resetKeys();
                        break;
                    default:
                        break;
                }
                // A new direction only turns the hero and keeps the mode. Pressing the current
                // direction while not walking starts a walk from frame 1 and flags a redraw at
                // once.
                if (direction >= 0) {
                    if (state[9] != direction) {
                        setDirection(direction, state[10]);
                    } else if (state[10] != 1) {
                        setDirection(direction, 1);
                        state[6] = 1;
                        level.redrawFlags |= 1;
                    }
                }
            }
        }
    }


    /**
     * Draws row 7 at the given point, with the frame taken from counters[0] rather than from the
     * hero's own row and frame; nothing is drawn while the hero is frameless or hidden.
     */
    final void paintHint(Graphics graphics, int x, int y, short[] clip) {
        if (frames == null) {
            return;
        }
        if (state[7] < 0) {
            return;
        }
        level.game.drawSpriteGroup(graphics, frames[7], x, y, level.counters[0], -1, clip);
    }
}
