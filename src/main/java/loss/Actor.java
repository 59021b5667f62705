/*
 * Models one map entity: a tile position, a pixel position, a byte state array and a table of
 * animation rows, all advanced once per tick by update. Each tick, update steps the animation
 * frame and then acts on the movement mode. Mode 1 walks one step. The other modes hand control to
 * think when an animation cycle ends; think picks a new direction by phase and calls setDirection,
 * which chooses the animation row. Non-negative event codes go to level scripts instead, and
 * updateVisible gates the AI through the active flag. save and load write and read the position
 * and state arrays in the same order.
 */
package loss;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Set by updateVisible while the sprite, or for a frameless entity its tile, is in view; think
     * only moves the entity while this is set.
     */
    protected boolean active;
    protected GameScreen level;
    /**
     * Script handed to runScript for entities whose script index state[8] is 0.
     */
    static int[] defaultScript = new int[]{273678736, 1099967491};
    /**
     * Byte slots: 0-1 current tile, 2-3 starting tile, 4 wait countdown, 5 layer, 6 frame index, 7
     * animation row (-1 hides the entity), 8 script index, 9 direction, 10 movement mode, 11 ticks
     * that think still skips.
     */
    protected byte[] state;
    /**
     * Direction order kept between think calls; phases 10-13 rebuild it with chooseDirs, while
     * phases 2 and 3 only read and overwrite dirs[0].
     */
    byte[] dirs = new byte[]{0, 0, 0, 0};
    /**
     * Animation rows indexed by state[7]; null marks a frameless entity, which setDirection keeps
     * hidden and which walkers of a non-zero phase step through.
     */
    protected int[][] frames;
    /**
     * Optional overlay row drawn by paintAlt; when it is longer than the current row it sets the
     * cycle length, which is why paint clamps the frame index.
     */
    protected int[] altFrames;
    // bits 0-3: frame delay, 4-9: phase, 10-15: step size, 16-23 / 24-31: half width / height
    protected int flags;
    /**
     * Slots 0-1 hold the pixel position; slot 2 is a tick countdown that fires event 8 when it
     * reaches zero.
     */
    protected short[] position;
    /**
     * Maps each direction to its reverse, 0 with 1 and 2 with 3; chooseDirs shows that 1 points to
     * larger x and 3 to larger y.
     */
    static byte[] oppositeDir = new byte[]{1, 0, 3, 2};


    /**
     * Non-positive lengths fall back to 3 position slots and 12 state bytes; state[7] starts at -1
     * so the entity stays hidden until a row is chosen.
     */
    public Actor(GameScreen gameScreen, int posLen, int stateLen) {
        level = gameScreen;
        if (posLen <= 0) {
            posLen = 3;
        }
        if (stateLen <= 0) {
            stateLen = 12;
        }
        position = new short[posLen];
        state = new byte[stateLen];
        state[7] = -1;
    }


    /**
     * Only phases 2, 3 and 10-13 act. An inactive entity stops and waits two ticks; otherwise
     * state[11] is spent first. Phases 10-13 sort the directions towards the hero and take the
     * first one whose next step is free, holds the hero or holds a hidden entity. Meeting the hero
     * fires event 4 on them and reverses the walk. Phases 2 and 3 test only dirs[0] and, when it
     * is blocked, walk the opposite of a random direction. If all four directions are blocked,
     * nothing changes.
     */
    private void think(int phase) {
        if (frames == null) {
            return;
        }
        if (phase != 2 && phase != 3 && (phase <= 9 || phase >= 14)) {
            return;
        }
        switch (phase) {
            case 0:
                setDirection(state[9], 0);
                return;
            default:
                if (!active) {
                    setDirection(state[9], 0);
                    state[11] = 2;
                    return;
                }
                if (state[11] > 0) {
                    state[11]--;
                    return;
                }
                if (phase > 9) {
                    chooseDirs(dirs, level.hero.position[0], level.hero.position[1]);
                }
                int search = (flags >> 10) & 63;
                int index = 0;
                Actor other = null;
                while (index < dirs.length) {
                    short[] p2 = level.tileToScreen(position[0], position[1], search, dirs[index]);
                    short x = p2[0];
                    short y = p2[1];
                    other = level.findEntityAt(x, y, (flags >> 16) & 255, (flags >> 24) & 255, this, true);
                    // A hidden entity, with row -1, does not block the step.
                    if (other == null || other == level.hero || other.state[7] < 0) {
                        if (phase > 9 && phase < 14 && other == level.hero) {
                            update(4, 0);
                            state[9] = oppositeDir[state[9]];
                            setDirection(state[9], 1);
                        } else if (other == level.hero) {
                            state[9] = oppositeDir[state[9]];
                            setDirection(state[9], 1);
                        } else {
                            setDirection(dirs[index], 1);
                        }
                        return;
                    }
                    if (phase != 2 && phase != 3) {
                        index++;
                    } else {
                        // Math.abs keeps the oppositeDir index non-negative.
                        dirs[0] = oppositeDir[Math.abs(level.randomInt(4))];
                        setDirection(dirs[0], 1);
                        return;
                    }
                }
                return;
        }
    }


    void reset() {
        state[7] = -1;
    }


    void handleInput(int key, boolean animating) {
    }


    /**
     * Draws the current row at the pixel position shifted by the camera offset in cameraPos[6] and
     * cameraPos[7]; the frame index is clamped because the cycle can run to the longer altFrames
     * length.
     */
    final void paint(Graphics graphics, short[] clip) {
        if (state[7] < 0) {
            return;
        }
        int x = position[0] + level.cameraPos[6];
        int y = position[1] + level.cameraPos[7];
        level.game.drawSpriteGroup(graphics, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
    }


    final void paintAlt(Graphics graphics, short[] clip) {
        if (altFrames != null) {
            level.game.drawSpriteGroup(graphics, altFrames, position[0] + level.cameraPos[6], position[1] + level.cameraPos[7], Math.min(state[6], altFrames.length - 1), -1, clip);
        }
    }


    // Orders the four directions by how well they lead towards the given point
    private void chooseDirs(byte[] buffer, int x, int y) {
        // The offset is multiplied by 10 so that a small pixel gap still lands in a different
        // tile. Best direction goes first, its opposite last, and a tie prefers horizontal. For
        // example, a tile difference of dx = +3, dy = 0 gives {1, 2, 3, 0}.
        int aheadX = position[0] + ((x - position[0]) * 10);
        int aheadY = position[1] + ((y - position[1]) * 10);
        // The projected point is converted to map tiles and compared with the current tile in
        // state[0] and state[1].
        short[] pos = level.screenToMap(aheadX, aheadY, null, true);
        int dx = pos[0] - state[0];
        int dy = pos[1] - state[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                buffer[0] = 3;
                buffer[3] = 2;
            } else {
                buffer[0] = 2;
                buffer[3] = 3;
            }
            if (dx > 0) {
                buffer[1] = 1;
                buffer[2] = 0;
                return;
            } else {
                buffer[1] = 0;
                buffer[2] = 1;
                return;
            }
        }
        if (dx > 0) {
            buffer[0] = 1;
            buffer[3] = 0;
        } else {
            buffer[0] = 0;
            buffer[3] = 1;
        }
        if (dy > 0) {
            buffer[1] = 3;
            buffer[2] = 2;
        } else {
            buffer[1] = 2;
            buffer[2] = 3;
        }
    }


    /**
     * Returns the final animation row, or null for a frameless entity.
     */
    final int[] lastFrame() {
        if (frames == null) {
            return null;
        }
        return frames[frames.length - 1];
    }


    /**
     * Below type 2 the key is the pixel y. Otherwise it is built from the tile, so a later row
     * ranks higher and, within a row, a smaller x ranks higher; for example, tile (3, 2) gives 100
     * + 200 - 3 = 297.
     */
    final int timing(int timingType) {
        if (timingType < 2) {
            return position[1];
        }
        return 100 + (state[1] * 100) - state[0];
    }


    final int getPhase() {
        return ((flags >> 4) & 63);
    }


    /**
     * Tests bounds against a box centred on the entity's map position, using the half width and
     * height from flags. Frameless entities use half of mapParams[10] and mapParams[11] plus 2
     * instead. Drawn entities that are hidden or in mode 5 do not overlap.
     */
    final boolean overlaps(short[] bounds) {
        int w = (flags >> 16) & 255;
        int h = (flags >> 24) & 255;
        if (frames == null) {
            w = (level.mapParams[10] >> 1) + 2;
            h = (level.mapParams[11] >> 1) + 2;
        } else if (isStopped(false)) {
            return false;
        }
        short[] r = level.screenToMap(position[0], position[1], null, false);
        return ResourceCanvas.intersects(bounds, new short[]{(short) (r[0] - w), (short) (r[1] - h), (short) (r[0] + w), (short) (r[1] + h)});
    }


    /**
     * Hidden entities and mode 5 count as stopped; with checkPhase set, phases 6 and above do too.
     */
    private boolean isStopped(boolean checkPhase) {
        if (state[7] < 0) {
            return true;
        }
        if (state[10] == 5) {
            return true;
        }
        return checkPhase && getPhase() >= 6;
    }


    /**
     * A frameless entity is visible while its tile lies in the camera tile range cameraPos[2..5],
     * widened by 2. A drawn entity is visible while its measured sprite rectangle meets bounds; a
     * hidden drawn one is not visible.
     */
    final boolean updateVisible(short[] bounds) {
        boolean visible = state[7] >= 0 || frames == null;
        if (visible) {
            if (frames == null) {
                visible = state[0] >= level.cameraPos[2] - 2 && state[0] < level.cameraPos[4] + 2 && state[1] >= level.cameraPos[3] - 2 && state[1] < level.cameraPos[5] + 2;
            } else {
                short[] r = new short[]{0, 0, 0, 0};
                int sx = position[0] + level.cameraPos[6];
                int sy = position[1] + level.cameraPos[7];
                int[] frame = frames[state[7]];
                int idx = Math.min(state[6], frame.length - 1);
                level.game.measureSprite(sx, sy, frame[idx], r, -1);
                visible = ResourceCanvas.intersects(bounds, r);
            }
        }
        // Only a change of visibility flags a redraw and updates active; becoming visible with a
        // row above 0 also fires event 5.
        if (active != visible) {
            if (state[7] > 0 && visible) {
                update(5, 0);
            }
            level.redrawFlags |= 4;
            active = visible;
        }
        return visible;
    }


    /**
     * Reads position and then state, the order save writes them in.
     */
    final void load(DataInputStream dataInputStream) throws Exception {
        position = (short[]) ResourceCanvas.readArray(dataInputStream, 0, 2);
        dataInputStream.read(state);
    }


    /**
     * For events it returns the script result. For a tick it returns true only when a phase-0 walk
     * is blocked as described in mode 1, or when the position[2] timer runs out and event 8
     * returns true.
     */
    final boolean update(int eventCode, int input) {
        int phase = (flags >> 4) & 63;
        // A non-negative eventCode runs a script instead of a tick. When state[8] is 0, the default
        // script and flag 1 are used.
        if (eventCode >= 0) {
            if (phase > 0 || frames == null) {
                if (state[8] > 0) {
                    return level.runScript(level.scriptTables[state[8]], eventCode, level.slotByte(-1, state[8], 0, false), level.slotByte(-1, 0, 0, false), level.dialogText[state[8]], this);
                }
                return level.runScript(defaultScript, eventCode, 1, level.slotByte(-1, 0, 0, false), level.dialogText[0], this);
            }
            // Drawn entities of phase 0 ignore events.
            return false;
        }
        boolean animated = false;
        boolean animating = false;
        // With a delay of 3 the frame advances only on ticks where counters[0] is a multiple of 3;
        // delays 0 and 1 advance it every tick.
        int speed = flags & 15;
        if (state[7] >= 0 && frames != null && (speed < 2 || level.counters[0] % speed == 0)) {
            int len = frames[state[7]].length;
            if (altFrames != null && len < altFrames.length) {
                len = altFrames.length;
            }
            // Wrapping to frame 0 marks a completed cycle, and most mode logic below acts only
            // then.
            if (state[6] + 1 < len) {
                state[6]++;
            } else {
                state[6] = 0;
                animated = true;
            }
            level.redrawFlags |= 1;
            animating = true;
        }
        switch (state[10]) {
            case 0:
                // Mode 0: state[4] counts down each tick. If it is still positive when a cycle
                // ends, the entity switches to mode 4 to wait out the rest; otherwise think picks
                // the next move.
                if (state[4] > 0) {
                    state[4]--;
                }
                if (!animated) {
                    break;
                }
                if (state[4] > 0) {
                    setDirection(state[9], 4);
                    break;
                }
                if (phase > 0) {
                    think(phase);
                }
                break;
            case 1:
                if (frames != null) {
                    int searchGrid = (flags >> 10) & 63;
                    // Probes one step in direction state[9] for another entity of this entity's
                    // size.
                    short[] p2 = level.tileToScreen(position[0], position[1], searchGrid, state[9]);
                    short nx = p2[0];
                    short ny = p2[1];
                    Actor other = level.findEntityAt(nx, ny, (flags >> 16) & 255, (flags >> 24) & 255, this, true);
                    if (other != null && other != this) {
                        if (phase != 0) {
                            chooseDirs(new byte[]{0, 0, 0, 0}, level.hero.position[0], level.hero.position[1]);
                        } else if (other.frames == null) {
                            return true;
                        } else {
                            if (other.update(4, 0)) {
                                return true;
                            }
                        }
                        // A frameless entity met by a walker of non-zero phase does not block, so
                        // the step goes ahead.
                        other = other.frames == null ? null : other;
                    }
                    if (other == null) {
                        position[0] = nx;
                        position[1] = ny;
                        // The tile is recomputed from the new pixel position; phase 0 also moves
                        // the camera along, and redrawFlags value 2 marks the movement.
                        short[] p = level.screenToMap(position[0], position[1], null, true);
                        state[0] = (byte) p[0];
                        state[1] = (byte) p[1];
                        if (phase == 0) {
                            level.moveCamera(position[0], position[1], false, false);
                        }
                        level.redrawFlags |= 2;
                    }
                }
                if (animated && phase != 0) {
                    think(phase);
                }
                break;
            case 2:
                if (animated) {
                    think(phase);
                }
                break;
            case 3:
                if (animated) {
                    think(phase);
                }
                break;
            case 4:
                // Mode 4 waits out state[4] and then returns to mode 0 facing the same way.
                if (state[4] > 0) {
                    state[4]--;
                    break;
                }
                setDirection(state[9], 0);
                break;
            case 5:
                // Mode 5 hides the entity once a full cycle has played; Hero's reset does nothing.
                if (animated) {
                    reset();
                }
                break;
            case 6:
                if (animated) {
                    think(phase);
                }
                break;
            default:
                break;
        }
        // Modes 3 and above ignore input.
        if (state[10] < 3) {
            handleInput(input, animating);
        }
        // A value of 0 means no timer is running; counting down to 0 fires event 8 and returns its
        // result.
        if (position[2] > 0) {
            position[2]--;
            if (position[2] <= 0) {
                return update(8, 0);
            }
        }
        return false;
    }


    final void save(DataOutputStream dataOutputStream) throws Exception {
        ResourceCanvas.writeArray(dataOutputStream, position, 2);
        dataOutputStream.write(state);
    }


    /**
     * A direction above 3 is replaced by a random one. Frameless entities are hidden; otherwise
     * the frame restarts at 0 and the row depends on the phase. Phases 0-2 and 10-13 use dir +
     * mode * 4, so direction 2 in mode 1 gives row 6. Phase 3 ignores the mode, phases 4, 5 and 14
     * use row 0, and other phases keep the current row.
     */
    final void setDirection(int dir, int mode) {
        if (dir > 3) {
            dir = level.randomInt(4);
        }
        state[9] = (byte) dir;
        state[10] = (byte) mode;
        altFrames = null;
        if (frames == null) {
            state[7] = -1;
            return;
        }
        int phase = (flags >> 4) & 63;
        state[6] = 0;
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
                state[7] = (byte) (dir + (state[10] * 4));
                return;
            case 3:
                state[7] = (byte) dir;
                return;
            case 4:
            case 5:
            case 14:
                state[7] = 0;
                return;
            default:
                return;
        }
    }


    /**
     * Sets both the current and the starting tile to (x, y), stored as bytes, derives the pixel
     * position and hides the entity until a row is chosen. flags and frames change only when
     * framesGroup is given, which also makes think wait two ticks. The event-8 timer is cleared.
     */
    final void init(int x, int y, int[][] framesGroup, int flags, int script) {
        state[2] = (byte) x;
        state[0] = (byte) x;
        state[3] = (byte) y;
        state[1] = (byte) y;
        active = false;
        altFrames = null;
        level.toScreen(state[2], state[3], position);
        state[8] = (byte) script;
        state[7] = -1;
        if (framesGroup != null) {
            this.flags = flags;
            this.frames = framesGroup;
            state[11] = 2;
        }
        position[2] = 0;
    }


    /**
     * Layer 0 hides the entity; any other layer runs its script with event 12.
     */
    final void refresh() {
        if (state[5] == 0) {
            reset();
        } else {
            level.runScript(level.scriptTables[state[8]], 12, level.slotByte(-1, state[8], 0, false), level.slotByte(-1, 0, 0, false), level.dialogText[state[8]], this);
        }
    }


    final void setLayer(int layer) {
        state[5] = (byte) layer;
    }
}
