/*
 * Loads a packed resource file into memory and runs a full-screen game shell on top of it: menus,
 * scrolling help and credits pages, modal text boxes and a reference-counted image cache. The
 * constructor reads the section offset tables, string table, part and sprite tables, and then
 * starts a worker thread. That thread runs a splash countdown and then the main loop, which either
 * shows the main menu (state 100) or drives the game (state 101). Input crosses threads:
 * keyPressed and keyReleased only set fields, and the worker reads them through nextKey. The modal
 * loops block the worker and redraw through repaintNow. paint draws whatever the current state and
 * the dialog, overlay and fade fields describe.
 */
package loss;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable for its own worker thread. The field state selects both what
 * paint draws and what the main loop does each pass: 0 is the splash, 1 follows the splash
 * countdown, 2, 3 and 4 are the about, help and credits views, 100 is the main menu and 101 is
 * in-game.
 */
public final class ResourceCanvas extends FullCanvas
  implements Runnable
{
  /**
   * When false, runMenu ignores the cancel keys -8 and -7, so the menu can only close with a
   * selection.
   */
  private boolean canCancel;
  private boolean showProgress;
  /**
   * Set by hideNotify and cleared by showNotify; while it is true the main loop only sleeps.
   */
  private boolean hidden;
  /**
   * Once set, the main loop in run ends after finishing its current pass.
   */
  private boolean exitRequested;
  /**
   * Index into colors for dialog body text. runTextBox raises it by one each pass until it reaches
   * the last entry, so text brightens in; showText starts it at 0.
   */
  private int highlightIndex;
  /**
   * Defaults replaced first by the optional screen data in the resource and then by the real
   * canvas size at the end of the constructor.
   */
  static short screenHeight = 128;
  static short screenWidth = 128;
  /**
   * Indexed by image id; an entry is null whenever that image is not loaded. imageUsage holds the
   * matching reference counts.
   */
  protected Image[] images;
  protected Font font;
  private GameScreen game;
  /**
   * Sprite set drawn at the left of an open text box; its first entry is measured to size the box
   * and to indent the text.
   */
  private int[] hintPointers;
  /**
   * Flat pairs of (device code, mapped code) from the resource. keyPressed replaces a device code
   * with the partner of its first match.
   */
  private byte[] keyMap;
  /**
   * Colour index for the selected menu entry; it restarts at 0 whenever the cursor moves, so a
   * newly selected entry ramps up through colors.
   */
  private int blinkIndex;
  /**
   * Colour ramp stepped through by the blink and highlight indices; its last entry is the resting
   * colour.
   */
  private int[] colors;
  /**
   * Two ints per part. The first packs the image index (top byte) and source x and y (12 bits
   * each, biased by 2048). The second packs the flip code (top byte), width and height (12 bits
   * each).
   */
  private int[] parts;
  /**
   * Negative means no fade; paint draws the closing bars only while it is zero or more.
   */
  private byte fadeState;
  /**
   * Each sprite is a list of packed entries: part id in 11 bits from bit 20, x and y offsets in 10
   * bits each biased by 512. An entry with bit 31 set instead indexes this table.
   */
  protected int[][] sprites;
  protected int[] globalScript;
  /**
   * Reference count per image. A count of zero or less lets the next update with bit 1 set drop
   * the image, and a positive count with a null image makes it load.
   */
  protected byte[] imageUsage;
  private short panelHeight;
  private byte itemSelected;
  /**
   * Bits 0 to 2 choose which soft labels paint shows and which keys close runTextBox; bit 3 forces
   * a full redraw when the box closes.
   */
  private byte dialogFlags;
  private short panelWidth;
  private short panelY;
  /**
   * Latest mapped key code from keyPressed; 0 means no key held. It is consumed by nextKey on the
   * worker thread.
   */
  private int pressedKey;
  protected byte lineHeight;
  /**
   * Percent shown by paint's progress bar while images load in states above 1; it is set to -1
   * when loading ends.
   */
  private byte loadProgress;
  /**
   * Number of scroll positions for the current view. paint shows the up and down arrows while
   * cursor is above 0 and below pageCount - 1.
   */
  private int pageCount;
  private byte menuCount;
  private int menuX;
  private int menuY;
  protected int[][][] frameSets;
  protected int[] frameSetFlags;
  /**
   * Shared by every modal view: the selected entry in runMenu, and the first visible line in text
   * boxes and scroll pages.
   */
  private int cursor;
  private byte fadeStep;
  /**
   * -1 marks a fresh press. nextKey then returns the key once and sets it to 4, so the next four
   * calls return -1000 before the key repeats. 0 means the key repeats on every call.
   */
  private byte heldKeyTimer;
  /**
   * Counts down in nextKey. A press that arrives while it is positive gets no repeat delay, and
   * keyReleased sets it only when it has already run out.
   */
  private byte cooldown;
  /**
   * The whole resource file. Byte offsets into it equal offsets into the file itself, because the
   * first four bytes are left unfilled.
   */
  private byte[] resourceData;
  /**
   * Offset tables from the header. From the way they are used: section 1 holds data pages, 3 holds
   * image offsets in imagePath, 4 holds frame sets and 5 holds map records.
   */
  private int[][] sections;
  private byte state;
  private int keyReleasedFlag;
  /**
   * Animation counter. During the splash it counts down and selects the frame; afterwards each
   * loop pass raises it by one.
   */
  private int tick;
  private String[] creditLines;
  protected String[] strings;
  private String[] helpLines;
  /**
   * Second resource holding the encoded images at the offsets in sections[3].
   */
  private String imagePath;
  /**
   * Non-null exactly while runTextBox is running; paint draws the panel whenever it is set.
   */
  private String[] dialogLines;
  /**
   * Entries of the menu runMenu is showing. While it is null, drawOverlay draws only a corner
   * indicator.
   */
  private String[] overlayLines;
  private String[] choiceLines;
  private String resourceName = "/1.png";
  private Thread worker;
  /**
   * Each frame vector holds, once loaded, the image id array at element 0 and the packed frame
   * array at element 1.
   */
  protected Vector gameFrames;
  protected Vector backdropFrames;
  protected Vector iconFrames;
  protected Vector cursorFrames;
  protected Vector selectFrames;

  public ResourceCanvas()
  {
    this.imagePath = "/2.png";
    this.showProgress = true;
    this.keyMap = null;
    this.pressedKey = 0;
    this.heldKeyTimer = 0;
    this.cooldown = 0;
    this.keyReleasedFlag = 0;
    this.tick = 9;
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.lineHeight = (byte)(this.font.getHeight() + 2);
    this.cursorFrames = new Vector();
    this.backdropFrames = new Vector();
    this.selectFrames = new Vector();
    this.gameFrames = new Vector();
    this.iconFrames = new Vector();
    this.exitRequested = false;
    this.hidden = false;
    this.canCancel = true;
    this.overlayLines = null;
    this.colors = new int[] { 6513249, 8487038, 10197399, 11579052, 14013392, 
      14013392, 15263459, 16777215 };
    this.highlightIndex = (this.colors.length - 1);
    this.blinkIndex = 0;
    this.dialogLines = null;
    this.choiceLines = null;
    this.hintPointers = null;
    this.fadeState = -1;
    try
    {
      DataInputStream input;
      int i;
      int header;
      boolean hasScreenInfo;
      // The first int is a header: the low 23 bits give the total file size, which is also the
      // size of resourceData.
      input = new DataInputStream(getClass().getResourceAsStream(this.resourceName));
      header = input.readInt();
      // bit 23 marks optional screen and key data, the top byte holds the section count
      hasScreenInfo = (header >> 23 & 0x1) != 0;
      // One offset table follows per section, each read with a leading short count.
      this.sections = new int[header >> 24][];
      this.resourceData = new byte[header & 0x7FFFFF];
      // The read starts at offset 4, so every position in resourceData equals the same position in
      // the file. Section offsets therefore work both on this buffer and on a fresh file stream in
      // loadBattleScene.
      input.read(this.resourceData, 4, this.resourceData.length - 4);
      input.close();

      ByteArrayInputStream bytes;
      DataInputStream data;
      bytes = new ByteArrayInputStream(this.resourceData);
      data = new DataInputStream(bytes);

      // Skips the header bytes that the read into the buffer left as zero.
      data.skip(4L);

      for (i = 0; i < this.sections.length; i++)
        this.sections[i] = ((int[])readArray(data, 0, 1));

      // Section 3 has one offset per image, so its length fixes the size of the image cache.
      this.images = new Image[this.sections[3].length];
      this.imageUsage = new byte[this.images.length];
      // All counts start at 1, so the first update with bit 1 set finds every image in use and
      // missing, and loads them all, not only the ids it lists.
      for (i = 0; i < this.imageUsage.length; i++)
        this.imageUsage[i] = 1;
      // A string is read here only to move past it.
      data.readUTF();

      this.strings = ((String[])readArray(data, 0, 0));

      this.globalScript = ((int[])readArray(data, 0, 1));
      // The short is a part count; two ints per part give the length passed to readArray, and the
      // new array is replaced by the one that call returns.
      this.parts = new int[data.readShort() << 1];
      this.parts = ((int[])readArray(data, this.parts.length, 1));

      this.sprites = new int[data.readShort()][];
      for (i = 0; i < this.sprites.length; i++)
        this.sprites[i] = ((int[])readArray(data, 0, 1));
      // Frame sets: a flag int, then a byte count of int arrays.
      this.frameSetFlags = new int[data.readByte()];
      this.frameSets = new int[this.frameSetFlags.length][][];
      for (i = 0; i < this.frameSetFlags.length; i++) {
        this.frameSetFlags[i] = data.readInt();
        this.frameSets[i] = new int[data.readByte()][];
        for (int j = 0; j < this.frameSets[i].length; j++)
          this.frameSets[i][j] = ((int[])readArray(data, 0, 1));
      }
      if (hasScreenInfo) {
        int keyCount;
        // One byte of the screen block is skipped; width, height and the key pairs follow.
        data.readByte();
        screenWidth = data.readShort();
        screenHeight = data.readShort();
        // keyCount pairs, so twice that many bytes.
        if ((keyCount = data.readByte()) > 0)
          this.keyMap = ((byte[])readArray(data, keyCount << 1, 3));
      }
      data.close();
      // The canvas size always wins over the size stored in the resource.
      screenWidth = (short)getWidth();
      screenHeight = (short)getHeight();
      // The splash frames must be loaded before the worker starts, because paint draws them during
      // the countdown.
      loadFrames(0, this.backdropFrames, true);
      this.worker = new Thread(this);
      this.worker.start();
    } catch (Exception ex) {
    }
  }

  /**
   * Blocks the calling thread until the box closes. Flags 8 show no soft labels, let both confirm
   * and cancel close it with result 4, and force a redraw afterwards.
   */
  final void showText(String str, int[] pointers)
  {
    this.highlightIndex = 0;
    runTextBox(str, 8, 0, null, pointers);
  }

  /**
   * Flags 11 show both labels. The confirm keys return 1 and the cancel keys return 2, so this is
   * true only when the user confirms.
   */
  final boolean hasText(String str)
  {
    return runTextBox(str, 11, 0, null, null) == 1;
  }

  protected final void resetKeys() {
    this.keyReleasedFlag = 0;
    this.pressedKey = 0;
    this.heldKeyTimer = 0;
    this.cooldown = 0;
  }

  /**
   * Runs the main-menu or in-game entry chosen in runMenu; in state 101 the same indices stand for
   * different actions. The -1 that runMenu returns on cancel matches no case and does nothing.
   */
  protected final void onAction(int menu)
  {
    switch (menu)
    {
    case 0:
      if (this.state == 101) {
        if (this.game.saveGame())
          showText(getLine(this.strings[4], 4), null);
        else
          showText(getLine(this.strings[4], 5), null);
        return;
      }
      repaintNow();
      clearPage(this.backdropFrames);
      // loadGame gets false because state is never 101 on this path. A failed load falls back to
      // a new game.
      if (!this.game.loadGame(this.state == 101)) {
        if (!this.game.newGame()) {
          loadFrames(1, this.backdropFrames, true);
          return;
        }
        this.state = 101;
      }
      this.state = 101;
      return;
    case 1:
      if (this.state == 101) {
        repaintNow();
        if (!this.game.loadGame(this.state == 101)) {
          if (!this.game.newGame()) {
            loadFrames(1, this.backdropFrames, true);
            return;
          }
          this.state = 101;
        }
        return;
      }

      showText(getText(21, 0), null);
      repaintNow();
      clearPage(this.backdropFrames);

      if (this.game.newGame())
        this.state = 101;
      else
        showText(getLine(this.strings[4], 3), null);

      return;
    case 2:
      if (this.state == 101) {
        // Sound is toggled in place, playback stops when it turns off, and the setting is saved at
        // once.
        this.game.soundOn = !this.game.soundOn;
        if (!this.game.soundOn)
          this.game.stopPlayer(-1);
        this.game.saveSound();
        return;
      }
      byte aboutBack = this.state;
      this.state = 2;
      short[] bounds = { 0, 0, 0, 0 };
      measureFrame(0, 0, this.selectFrames, 0, bounds);
      // Visible lines needed for the header frame plus the about text, less the lines that fit on
      // screen, plus one. With a frame 30 px tall, lineHeight 12, 10 text lines and a 128 px
      // screen: 34/12 = 2, +10 = 12, -10 = 2, +1 = 3, and the increment then gives 4 scroll
      // positions.
      int aboutPages = (4 + bounds[3] - bounds[1]) / this.lineHeight + splitLines(this.strings[2]).length - screenHeight / this.lineHeight + 1;
      if (aboutPages < 0) aboutPages = 0; else aboutPages++;
      runMenuLoop(aboutPages, aboutBack);
      clearPage(this.selectFrames);
      return;
    case 3:
      byte helpBack = this.state;
      this.state = 3;
      // Five spare lines beyond the help text. With 20 lines, lineHeight 12 and a 128 px screen,
      // 20 + 5 - 10 gives 15 scroll positions.
      int helpPages = this.helpLines.length + 5 - screenHeight / this.lineHeight;
      if (helpPages < 0) helpPages = 0;
      runMenuLoop(helpPages, helpBack);
      return;
    case 4:
      if (this.state == 101) {
        // Leaving the game only happens if confirmSave agrees; the menu backdrop is then reloaded
        // before state 100.
        if (this.game.confirmSave(true)) {
          loadFrames(1, this.backdropFrames, true);
          this.state = 100;
        }
        return;
      }
      byte creditsBack = this.state;
      this.state = 4;
      int creditsPages = this.creditLines.length + 5 - screenHeight / this.lineHeight;
      if (creditsPages < 0) creditsPages = 0;
      runMenuLoop(creditsPages, creditsBack);
      return;
    case 5: // exit
      this.game.stopPlayer(-1);
      this.exitRequested = true;
      GameMID.exitGame();
      return;
    }
  }

  static void drawText(String str, int x, int y, Graphics g)
  {
    g.setColor(16777215);
    g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The shadow colour is drawn one pixel down and right first, so the main colour lands on top.
   */
  private static void drawTextShadow(String str, int pos, int y, Graphics g, int bm, int fm) {
    g.setColor(fm);
    g.drawString(str, pos + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(bm);
    g.drawString(str, pos, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * The box is filled first and then edged with cursorFrames frame 0: parts 0 to 3 at the four
   * corners and parts 4 and 5 repeated every 8 px along the edges.
   */
  protected final void drawFrame(Graphics g, int x, int y, int w, int h)
  {
    int i;
    g.setColor(71212);
    g.fillRect(x, y, w, h);
    drawVectorSprite(g, this.cursorFrames, x, y, 0, 0);
    drawVectorSprite(g, this.cursorFrames, x + w, y, 0, 1);
    drawVectorSprite(g, this.cursorFrames, x + w, y + h, 0, 2);
    drawVectorSprite(g, this.cursorFrames, x, y + h, 0, 3);
    for (i = 8; i < w - 8; i += 8) {
      drawVectorSprite(g, this.cursorFrames, i + x, y, 0, 4);
      // The bottom and right edge pieces are placed 3 px further out than the top and left ones.
      drawVectorSprite(g, this.cursorFrames, i + x, y + h + 3, 0, 4);
    }
    for (i = 8; i < h - 8; i += 8) {
      drawVectorSprite(g, this.cursorFrames, x, y + i, 0, 5);
      drawVectorSprite(g, this.cursorFrames, w + x + 3, y + i, 0, 5);
    }
  }

  /**
   * spriteSet is indexed modulo its length, so an ever-growing counter i loops the animation. An
   * entry without bit 31 is a single packed part; with bit 31 it names a group in sprites. For
   * example, the entry (3 << 20) | (516 << 10) | 510 draws part 3 at x + 4, y - 2.
   */
  final void drawSpriteGroup(Graphics g, int[] spriteSet, int x, int y, int i, int part, short[] clip)
  {
    int[] group = { spriteSet[(i % spriteSet.length)] };
    if (group[0] >> 31 != 0) group = this.sprites[(group[0] & 0x7FFFFFFF)];
    for (int k = 0; k < group.length; k++)
      if ((part < 0) || (k == part))
        drawPart(g, group[k] >> 20 & 0x7FF, x + ((group[k] >> 10 & 0x3FF) - 512), y + ((group[k] & 0x3FF) - 512), clip, 0);
  }

  /**
   * Draws one part centred on (px, py), with shiftX moving the source x. Flip codes 1 and 3 rotate
   * by 90 and 270 degrees, 2 by 180, and 4 and 5 mirror horizontally and vertically. Any other
   * code draws nothing.
   */
  final void drawPart(Graphics g, int partid, int px, int py, short[] clip, int shiftX)
  {
    // Unpacks the part: image, biased source origin, flip code and size.
    Image img = this.images[(this.parts[(partid << 1)] >> 24 & 0xFF)];
    int sx = (this.parts[(partid << 1)] >> 12 & 0xFFF) - 2048 + shiftX;
    int sy = (this.parts[(partid << 1)] & 0xFFF) - 2048;
    int flip = this.parts[((partid << 1) + 1)] >> 24 & 0xFF;
    int w = this.parts[((partid << 1) + 1)] >> 12 & 0xFFF;
    int h = this.parts[((partid << 1) + 1)] & 0xFFF;
    if (img == null) return;

    // A quarter turn swaps the on-screen footprint, so the centring and clipping below use the
    // rotated size.
    if ((flip == 1) || (flip == 3)) {
      int z = w; w = h; h = z;
    }
    // (dx, dy) is the top-left of the footprint on screen.
    int dx = px - (w >> 1);
    int dy = py - (h >> 1);
    int minx = dx;
    int miny = dy;
    int maxx = dx + w;
    int maxy = dy + h;

    if (clip != null) {
      if (minx < clip[0]) minx = clip[0];
      if (miny < clip[1]) miny = clip[1];
      if (maxx > clip[2]) maxx = clip[2];
      if (maxy > clip[3]) maxy = clip[3];
    }
    // Nothing is drawn when the clipped rectangle is empty or lies entirely off screen.
    if ((maxx <= minx) || (maxy <= miny)) return;
    if ((minx >= screenWidth) || (miny >= screenHeight)) return;
    if ((maxx <= 0) || (maxy <= 0)) return;

    // The whole source image is drawn shifted so that the part's rectangle lands on (dx, dy), and
    // this clip lets only that rectangle show. Unflipped, with sx 16 and dx 40, the image is drawn
    // at x 24 and columns 16 onward appear at 40.
    g.setClip(minx, miny, maxx - minx, maxy - miny);
    DirectGraphics dg = null;
    if (flip != 0) {
      dg = DirectUtils.getDirectGraphics(g);
    }
    switch (flip) {
    case 0:
      g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
      break;
    case 1:
      // The rotated and mirrored cases move the image origin so that the same source rectangle,
      // transformed, still starts at (dx, dy).
      dg.drawImage(img, dx - sy, dy - (img.getWidth() - sx - h), Graphics.TOP | Graphics.LEFT, 90);
      break;
    case 2:
      dg.drawImage(img, dx - (img.getWidth() - sx - w), dy - (img.getHeight() - sy - h), Graphics.TOP | Graphics.LEFT, 180);
      break;
    case 3:
      dg.drawImage(img, dx - (img.getHeight() - sy - w), dy - sx, Graphics.TOP | Graphics.LEFT, 270);
      break;
    case 4:
      dg.drawImage(img, dx - (img.getWidth() - sx - w), dy - sy, Graphics.TOP | Graphics.LEFT, 8192);
      break;
    case 5:
      dg.drawImage(img, dx - sx, dy - (img.getHeight() - sy - h), Graphics.TOP | Graphics.LEFT, 16384);
    }

    // Restores the full-screen clip that later drawing depends on.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Style bit 0 draws a raised box, lighter at the top and left and darker at the bottom and
   * right, and bit 1 adds a dark outline. Without bit 0 the box is sunken, with the shading
   * reversed.
   */
  private void drawBox(int x, int y, int w, int h, Graphics g, int style, int fillColor)
  {
    if ((style & 0x1) != 0) {
      if ((style & 0x2) != 0) {
        setTint(g, 4386, -120);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
      }
      g.setColor(4386);
      g.fillRect(x, y, w, h);
      setTint(g, 4386, 60);
      g.fillRect(x, y + 1, 1, h - 2);
      g.fillRect(x + 1, y, w - 2, 1);
      setTint(g, 4386, -80);
      g.fillRect(x + 1, y + h - 1, w - 2, 1);
      g.fillRect(x + w - 1, y + 1, 1, h - 2);
    }
    else {
      g.setColor(12079);
      g.fillRect(x + 1, y + 1, w - 2, h - 2);
      setTint(g, 4386, -60);
      g.fillRect(x, y + 1, 1, h - 2);
      g.fillRect(x + 1, y, w - 2, 1);
      setTint(g, 4386, 40);
      g.fillRect(x + 1, y + h - 1, w - 2, 1);
      g.fillRect(x + w - 1, y + 1, 1, h - 2);
    }
  }

  /**
   * (x, y) is the bottom-left corner, or the bottom-right when rightAlign is set. The box is 8 px
   * wider than the label and 4 px taller than a line.
   */
  final void drawLabel(int x, int y, Graphics g, String label, boolean rightAlign, int fillColor)
  {
    int w = this.font.stringWidth(label) + 8;
    int h = this.lineHeight + 4;

    if (rightAlign) {
      x -= w;
    }

    y -= h;

    drawBox(x, y, w, h, g, 3, fillColor);

    drawTextShadow(label, x + 4, y + 3, g, 16777215, 0);
  }

  /**
   * A negative x or y centres the frame on that axis. count rows are shown, starting where the
   * cursor is the last visible row; with count 1 and cursor 2, only entry 2 is drawn.
   */
  private void drawMenuList(Graphics g, String[] choices, int x, int y, int count, int tick)
  {
    int widths[] = new int[choices.length];
    int maxWidth = maxTextWidth(choices, widths);
    int frameW = maxWidth + 16;

    if (count <= 0) count = choices.length;
    int frameH = this.lineHeight * count;

    if (x < 0) x = (screenWidth - frameW >> 1);
    if (y < 0) y = (screenHeight - frameH >> 1);
    drawFrame(g, x, y, frameW, frameH);

    int first = this.cursor - count + 1;
    if (first < 0) first = 0;
    int py = y + 1;
    int px = x + frameW / 2;
    for (int row = 0; row < count; row++) {
      int ci = (first + row) % choices.length;
      String what = choices[ci];
      // In game, entry 2 is the sound toggle; while sound is off, a text from string 17 replaces
      // its label.
      if ((this.state == 101) && (ci == 2) && (!this.game.soundOn))
        what = getText(17, 15);
      drawTextShadow(what, px - widths[ci] / 2, py, g, ci == this.cursor ? this.colors[this.blinkIndex] : 11250086, 0);

      if (row > 0) g.setColor(13755801);
      if (ci == this.cursor) {
        // The arrows sway with the animation tick by up to 2 px.
        int gap = 1 + tick / 2 % 3 + widths[ci] / 2;
        drawVectorSprite(g, this.cursorFrames, px - gap, py + this.lineHeight / 2, 2, 0);
        drawVectorSprite(g, this.cursorFrames, px + gap, py + this.lineHeight / 2, 2, 1);
      }
      py += this.lineHeight;
    }
  }

  /**
   * Draws a filled framed panel, an optional sprite at its left, and as many lines from index
   * first as fit. Lines starting with '#' lose that mark and are drawn in other colours with an
   * extra pixel above and below.
   */
  private void drawTextBox(Graphics g, int x, int y, int width, int height, String dialogText[], int first, int[] sprites)
  {
    g.setColor(3288108);
    g.fillRect(x, y, width, height);
    drawFrame(g, x, y, width, height);

    int indent = 0;
    if (sprites != null) {
      short clip[] = {0, 0, 0, 0};
      measureSprite(0, 0, sprites[0], clip, -1);
      drawSpriteGroup(g, sprites, x - clip[0], y - clip[1], this.tick, -1, null);
      indent = clip[2] - clip[0];
    }

    g.setClip(x, y, width, height);

    int py = y + 1;
    int i;
    int count = height / this.lineHeight;

    // While soft labels are shown, one line is left free at the bottom for them.
    if ((this.dialogLines != null) && ((this.dialogFlags & 0x7) != 0))
      count--;
    for (int j = 0; (j < count) && (j + first < dialogText.length); j++) {
      i = first + j;
      if (j > 0) g.setColor(13755801);
      if ((dialogText[i].length() > 0) && (dialogText[i].charAt(0) == '#')) {
        py++;
        drawTextShadow(dialogText[i].substring(1), x + indent + 1, py, g, 127, 13619151);
        py++;
      } else {
        drawTextShadow(dialogText[i], x + indent + 1, py, g, this.colors[this.highlightIndex], 0);
      }
      py += this.lineHeight;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // Scroll arrows at the bottom centre show whether more lines lie above or below.
    if (this.cursor > 0)
      drawVectorSprite(g, this.cursorFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
    if (this.cursor + 1 < this.pageCount)
      drawVectorSprite(g, this.cursorFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
  }

  private void drawOverlay(Graphics g) {
    if (this.overlayLines == null) {
      drawVectorSprite(g, this.cursorFrames, 1, screenHeight - 1, 1, 0);
      return;
    }
    drawMenuList(g, this.overlayLines, this.menuX, this.menuY, this.menuCount, this.tick);
  }

  /**
   * Element 1 holds the frames, so a vector that has not been loaded draws nothing.
   */
  final void drawVectorSprite(Graphics g, Vector sprite, int x, int y, int frame, int part)
  {
    if (sprite.size() < 2) return;
    drawSpriteGroup(g, (int[])sprite.elementAt(1), x, y, frame, part, null);
  }

  /**
   * '%' followed by digit k is replaced by args[k], or dropped when k is out of range or the entry
   * is null. '%' followed by any other character emits that character, so "%%" gives "%". For
   * example, "HP %0/%1" with {"5", "9"} gives "HP 5/9".
   */
  static String formatText(String source, String[] args) { String result = "";

    for (int i = 0; i < source.length(); i++) {
      char ch = source.charAt(i);
      if (ch != '%')
        result = result + ch;
      else {
        ch = source.charAt(++i);
        if ((ch >= '0') && (ch <= '9')) {
          int k = ch - '0';
          if ((k < args.length) && (args[k] != null))
            result = result + args[k];
        }
        else {
          result = result + ch;
        }
      }
    }
    return result;
  }

  /**
   * Releases one reference per map image with mode 0, which only lowers the counts; the images
   * themselves are dropped by the next update with bit 1 set.
   */
  final void unloadMapData(GameScreen src)
  {
    src.sprites.removeAllElements();
    src.entities.removeAllElements();

    updateImages(src.mapImageIds, 0);

    src.mapImageIds = null;
    src.mapParams = null;
    src.layerMasks = null;

    src.tileMasks = null;
    src.dialogText = null;
    src.scriptTables = null;
    src.mapTiles = null;
  }

  /**
   * Like unloadMapData but for battle data; the game frames' references are released as well, and
   * garbage collection is requested before the next load.
   */
  final void leaveBattle(GameScreen src) {
    src.overlays.removeAllElements();
    clearPage(this.gameFrames);

    updateImages(src.battleImageIds, 0);
    System.gc();

    src.battleImageIds = null;
    src.layerFlags = null;
    src.menuText = null;
    src.tileGrid = null;
    src.mapObjects = null;
  }

  /**
   * Element 0 of a loaded frame vector holds its image ids, so their references are released
   * before the vector is emptied.
   */
  private void clearPage(Vector page) {
    if (page.size() > 0)
      updateImages((short[])page.elementAt(0), 0);
    page.removeAllElements();
  }

  /**
   * clip receives the bounding box as minx, miny, maxx, maxy: the first matching part sets it and
   * each later part widens it. An empty group, or a part index that matches nothing, leaves clip
   * as it was.
   */
  final void measureSprite(int x, int y, int spriteid, short[] clip, int part) {
    short[] r1 = new short[4];
    int[] ids = { spriteid };
    boolean measured = false;
    if (spriteid >> 31 != 0) ids = this.sprites[(spriteid & 0x7FFFFFFF)];
    if (ids.length <= 0) return;

    for (int i = 0; i < ids.length; i++)
      if ((part < 0) || (i == part)) {
        int partid = ids[i] >> 20 & 0x7FF;
        int dx = (ids[i] >> 10 & 0x3FF) - 512;
        int dy = (ids[i] & 0x3FF) - 512;
        if (!measured) {
          measurePart(x + dx, y + dy, partid, clip);
          measured = true;
        } else {
          measurePart(x + dx, y + dy, partid, r1);
          if (clip[0] > r1[0]) clip[0] = r1[0];
          if (clip[1] > r1[1]) clip[1] = r1[1];
          if (clip[2] < r1[2]) clip[2] = r1[2];
          if (clip[3] < r1[3]) clip[3] = r1[3];
        }
      }
  }

  private void measurePart(int x, int y, int partid, short[] clip)
  {
    int w = this.parts[((partid << 1) + 1)] >> 12 & 0xFFF;
    int h = this.parts[((partid << 1) + 1)] & 0xFFF;
    clip[0] = (short)(x - (w >> 1));
    clip[1] = (short)(y - (h >> 1));
    clip[2] = (short)(clip[0] + w);
    clip[3] = (short)(clip[1] + h);
  }

  private void measureFrame(int x, int y, Vector sprite, int i, short[] clip)
  {
    if (sprite.size() < 2) return;
    int[] f = (int[])sprite.elementAt(1);
    measureSprite(x, y, f[(i % f.length)], clip, -1);
  }

  /**
   * Called once per loop pass on the worker thread. It returns the held key on a fresh press,
   * -1000 during the repeat delay, then the key again on every later call, and 0 when nothing is
   * held. A pending release is applied after the key is read, so a quick tap is still seen once.
   */
  private int nextKey()
  {
    int key = 0;
    if (this.cooldown > 0) this.cooldown--;
    if (this.heldKeyTimer > 0) {
      this.heldKeyTimer--;
      key = -1000;
    } else if (this.pressedKey != 0) {
      key = this.pressedKey;
      if (this.heldKeyTimer < 0) this.heldKeyTimer = 4;
    }
    if (this.keyReleasedFlag != 0) {
      this.keyReleasedFlag = 0;
      this.pressedKey = 0;
      this.heldKeyTimer = 0;
      this.cooldown = 16;
    }
    return key;
  }

  /**
   * Fills widths, when given, with the width of each entry and returns the largest; arr must hold
   * at least one entry.
   */
  private int maxTextWidth(String[] arr, int[] widths) {
    if (arr == null) return 0;
    int maxWidth = this.font.stringWidth(arr[0]);
    if (widths != null) widths[0] = maxWidth;
    for (int i = 1; i < arr.length; i++) {
      int j = this.font.stringWidth(arr[i]);
      if (widths != null) widths[i] = j;
      if (maxWidth < j) maxWidth = j;
    }
    return maxWidth;
  }

  /**
   * Blocks until an entry is picked with -6, -5 or 53 and returns its index, or returns -1 on -8
   * or -7 when cancelling is allowed. Keys are cleared after every pass, so each press moves the
   * cursor once, with wrap-around.
   */
  final int runMenu(String[] lines, int count, int x, int y, boolean canCancel)
  {
    if (count > lines.length) count = lines.length;
    this.canCancel = canCancel;
    this.overlayLines = lines;
    this.blinkIndex = 0;
    this.cursor = 0;
    this.tick = 0;
    this.menuCount = (byte)count;
    this.menuX = x;
    this.menuY = y;
    // 127 makes the game redraw in full, both while the menu overlays the game and after it
    // closes.
    this.game.redrawFlags = 127;
    resetKeys();
    boolean looping = true;
    while (looping) {
      if (this.blinkIndex < this.colors.length - 1) {
        this.blinkIndex += 1;
      }
      this.tick += 1;
      int key;
      if ((key = nextKey()) != 0) {
        int ncur = moveCursor(this.cursor, this.overlayLines.length, key, 7);

        if (ncur != this.cursor)
          this.blinkIndex = 0;
        this.cursor = ncur;
        switch (key) {
        case -6:
        case -5:
        case 53:
          looping = false;
          break;
        case -8:
        case -7:
          if (!this.canCancel)
            break;
          looping = false;
          this.cursor = -1;
        }
      }

      resetKeys();

      if (looping) {
        repaintNow();
        sleep(50);
      }
    }
    resetKeys();
    this.overlayLines = null;
    this.game.redrawFlags = 127;
    // In state 100 the closing repaint is skipped here.
    if (this.state != 100) repaintNow();
    return this.cursor;
  }

  /**
   * A negative s2 returns the whole string, and an index outside the table gives null.
   */
  final String getText(int s1, int s2) {
    if ((s1 < 0) || (s1 >= this.strings.length))
      return null;
    if (s2 < 0)
      return this.strings[s1];
    return getLine(this.strings[s1], s2);
  }

  static String getLine(String text, int i) {
    String line;
    while (text.length() > 0) {
      int k = text.indexOf(10);
      if (k < 0) {
        line = text; text = "";
      } else {
        line = text.substring(0, k);
        text = text.substring(k + 1);
      }
      if (i <= 0) {
        return line;
      }
      i--;
    }
    return "";
  }

  protected final void hideNotify() {
    this.hidden = true;
  }

  /**
   * Both arrays are boxes as minx, miny, maxx, maxy. b2 is overwritten with the overlap and the
   * result tells whether it has any area; when x does not overlap, y is left untouched.
   */
  static boolean intersects(short[] b1, short[] b2)
  {
    b2[0] = (short)Math.max(b1[0], b2[0]);
    b2[2] = (short)Math.min(b1[2], b2[2]);
    if (b2[2] <= b2[0]) return false;
    b2[1] = (short)Math.max(b1[1], b2[1]);
    b2[3] = (short)Math.min(b1[3], b2[3]);
    if (b2[3] <= b2[1]) return false;
    return true;
  }

  protected final void keyPressed(int key)
  {
    if (this.keyMap != null)
      for (int k = 0; k < this.keyMap.length; k += 2)
        if (key == this.keyMap[k]) {
          key = this.keyMap[(k + 1)];
          break;
        }
    // During the splash, any key drops tick to 1 so the countdown ends on its next step.
    if ((this.state == 0) && (this.tick > 1)) {
      this.tick = 1;
    }
    else {
      // A repeated press of the key already held is ignored, which keeps its repeat timer running.
      if (this.pressedKey == key) {
        return;
      }
      // Only a press from rest, outside the cooldown, gets the repeat delay; a key pressed while
      // another is held, or during the cooldown, starts repeating at once.
      if ((this.pressedKey == 0) && (this.cooldown <= 0))
        this.heldKeyTimer = -1;
      else {
        this.heldKeyTimer = 0;
      }
      this.pressedKey = key;
      this.keyReleasedFlag = 0;
    }
  }

  /**
   * Only a flag is set here; nextKey clears the key on the worker thread so that the key is still
   * read once.
   */
  protected final void keyReleased(int key) {
    if (this.pressedKey != 0) {
      this.keyReleasedFlag = -1;

      if (this.cooldown <= 0)
        this.cooldown = 8;
    }
  }

  /**
   * A count of 0 or less means a short count prefix is read from the stream; a count that is still
   * 0 or less yields null. Types: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes.
   */
  protected static Object readArray(DataInputStream in, int count, int type) throws Exception {
    if (count <= 0) count = in.readShort();
    if (count <= 0) return null;
    int l;
    switch (type) {
    case 0:
      String[] sv = new String[count];
      for (l = 0; l < count; l++) {
        sv[l] = in.readUTF();
      }
      return sv;
    case 1:
      int[] iv = new int[count];
      for (l = 0; l < count; l++)
        iv[l] = in.readInt();
      return iv;
    case 2:
      short[] ts = new short[count];
      for (l = 0; l < count; l++)
        ts[l] = in.readShort();
      return ts;
    case 3:
      byte[] b = new byte[count];
      in.read(b);
      return b;
    }
    return null;
  }

  /**
   * Draws the view for the current state, then either the load progress bar or the open text box,
   * and finally the fade bars over everything.
   */
  protected final void paint(Graphics g) {
    g.setFont(this.font);
    switch (this.state) {
    case 0:
    case 1:
    case 100:
    {
      if (this.backdropFrames.size() > 0) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The splash counts tick down from 9, so frames 0 to 9 play in order.
        drawVectorSprite(g, this.backdropFrames, screenWidth / 2, screenHeight / 2, 9 - this.tick, -1);
      }
      if (this.state == 100) {
        drawOverlay(g);
        break;
      }
      String s;
      if (this.state == 0) {
        s = getLine(this.strings[4], 0);
      }
      else {
        s = getLine(this.strings[4], 1);
      }
      drawTextShadow(s, 2, screenHeight - this.lineHeight, g, 3166256, 14737632);
      break;
    }
    case 2:
    {
      // About page: the selected frame sits above the text. Both are centred when they fit, and
      // otherwise scroll up by one line per cursor step.
      String[] strs = splitLines(this.strings[2]);
      short[] clip = new short[4];
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      measureFrame(0, 0, this.selectFrames, this.tick, clip);
      int rpos = 4 + clip[3] - clip[1] + strs.length * this.lineHeight;
      int y = rpos > screenHeight ? -this.cursor * this.lineHeight + 2 : (screenHeight - rpos) / 2;
      y += clip[3] - clip[1] + 2;
      g.setColor(16777184);
      for (int i = 0; i < strs.length; i++) {
        g.drawString(strs[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += this.lineHeight;
      }
      if (this.cursor > 0)
        drawVectorSprite(g, this.cursorFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
      if (this.cursor + 1 < this.pageCount)
        drawVectorSprite(g, this.cursorFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
      break;
    }
    case 3:
      drawTextBox(g, 4, 4, screenWidth - 8, screenHeight - 8, this.helpLines, this.cursor, null); break;
    case 4:
      drawTextBox(g, 4, 4, screenWidth - 8, screenHeight - 8, this.creditLines, this.cursor, null); break;
    case 101:
      this.game.render(g);
      // The overlay is drawn in game when the game reports map-only mode or when a menu is open.
      if ((!this.game.isMapOnly()) && (this.overlayLines == null)) break; drawOverlay(g);
    }

    if ((this.loadProgress > 0) && (this.showProgress)) {
      String s = getLine(this.strings[4], 1);
      // The bar is twice the width of that string, although the string itself is not drawn;
      // loadProgress gives the filled fraction.
      int l = this.font.stringWidth(s) * 2;
      int x = screenWidth - l >> 1;
      int y = screenHeight - this.lineHeight - 16;
      g.setColor(0);
      g.fillRoundRect(x, y, l, 3, 2, 2);
      g.setColor(16777215);
      g.fillRect(x, y + 1, l * this.loadProgress / 100, 1);
    }

    else if (this.dialogLines != null) {
      int x = (screenWidth - this.panelWidth) / 2;
      short y = this.panelY;
      int t = y + this.panelHeight;
      int j;
      drawTextBox(g, x, y, this.panelWidth, this.panelHeight, this.dialogLines, this.cursor, this.hintPointers);
      g.setClip(x, y, this.panelWidth, this.panelHeight);
      if (this.choiceLines != null) {
        int rpos = y + (this.dialogLines.length * this.lineHeight + this.lineHeight / 2);
        // Choices sit side by side at half-screen spacing on a single row below the text, and the
        // selected one gets the swaying arrows.
        int dpos = x + (screenWidth / 2 - this.font.stringWidth(this.choiceLines[0])) / 2 / 2;
        for (j = 0; (j < this.choiceLines.length) && (rpos < t); j++) {
          drawTextShadow(this.choiceLines[j], dpos, rpos, g, j == this.itemSelected ? 16777215 : 6513249, 0);
          if (j == this.itemSelected) {
            drawVectorSprite(g, this.cursorFrames, screenWidth / 2 - this.tick % 2, rpos + this.lineHeight / 2, 2, 0);
            drawVectorSprite(g, this.cursorFrames, screenWidth / 2 + this.tick % 2, rpos + this.lineHeight / 2, 2, 1);
          }
          dpos += screenWidth / 2;
        }
      }
      int m = t - 2;
      g.setClip(0, 0, screenWidth, screenHeight);
      String[] lines = splitLines(this.strings[5]);
      // With no label bits set, a blinking arrow at the bottom right shows that any key continues.
      if ((this.dialogFlags & 0x7) == 0)
        drawVectorSprite(g, this.cursorFrames, screenWidth - 1, t + 2 + this.tick % 2, 1, 3);
      if ((this.dialogFlags & 0x4) == 4)
        drawLabel(screenWidth - 8, m, g, lines[3], true, 14546333);
      if ((this.dialogFlags & 0x2) == 2)
        drawLabel(screenWidth - 8, m, g, lines[1], true, 14546333);
      if ((this.dialogFlags & 0x1) == 1)
        drawLabel(8, m, g, lines[0], false, 14546333);
    }
    // Four black bars grow in from the edges, each fadeStep tenths of half the screen. With a 128
    // px height and fadeStep 5, the top and bottom bars are 32 px each; at 10 they meet.
    if (this.fadeState >= 0) {
      int y = screenWidth / 2;
      int z = screenHeight / 2;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, this.fadeStep * z / 10);
      g.fillRect(0, screenHeight - this.fadeStep * z / 10, screenWidth, this.fadeStep * z / 10);
      g.fillRect(0, 0, this.fadeStep * y / 10, screenHeight);
      g.fillRect(screenWidth - this.fadeStep * y / 10, 0, this.fadeStep * y / 10, screenHeight);
    }
  }

  /**
   * Layout: field count, item count, field names, field descriptors, then per item a text count of
   * strings and a value count of ints. dest becomes [names, descriptors, texts0, values0, texts1,
   * values1, ...], the layout readSlot expects. A read error leaves dest partly filled, and the
   * result is still true.
   */
  final boolean loadPageData(int page, Vector dest)
  {
    dest.removeAllElements();

    ByteArrayInputStream bytes = new ByteArrayInputStream(this.resourceData);
    DataInputStream data = new DataInputStream(bytes);
    try {
      try {
        // Offsets are file positions, and resourceData keeps the same positions.
        data.skip(this.sections[1][page]);

        int fieldCount = data.readShort();
        int itemCount = data.readShort();

        String[] fieldNames = (String[])readArray(data, fieldCount, 0);
        int[] descriptors = (int[])readArray(data, fieldCount, 1);

        dest.addElement(fieldNames);
        dest.addElement(descriptors);

        int textCount = data.readShort();
        int valueCount = data.readShort();
        for (int s = 0; s < itemCount; s++) {
          String[] cols = new String[textCount];
          for (int j = 0; j < textCount; j++) cols[j] = data.readUTF();
          dest.addElement(cols);
          int[] values = new int[valueCount];
          for (int j = 0; j < valueCount; j++) values[j] = data.readInt();
          dest.addElement(values);
        }
      } catch (Exception ex) {
      }

      data.close();
    } catch (Exception ex) {
    }

    return true;
  }

  final boolean loadMapData(int ind, GameScreen g, boolean fade) {
    // The old map is released before the index is checked, so even a bad index leaves no map
    // loaded.
    unloadMapData(g);
    // Returns false only for a bad index. A read error leaves the remaining fields as unloadMapData
    // cleared them, and the method still returns true.
    if ((this.sections[5] == null) || (ind < 0) || (ind >= this.sections[5].length)) return false;
    ByteArrayInputStream bytes = new ByteArrayInputStream(this.resourceData);
    DataInputStream data = new DataInputStream(bytes);
    try {
      try {
        data.skip(this.sections[5][ind]);

        data.readUTF();
        // The image ids, first text table and first script, then 12 header bytes and five layer
        // masks.
        g.mapImageIds = ((short[])readArray(data, 0, 2));
        String[] texts = (String[])readArray(data, 0, 0);
        int[] script = (int[])readArray(data, 0, 1);

        g.mapParams = new byte[12];
        data.read(g.mapParams);

        g.layerMasks = ((int[])readArray(data, 5, 1));
        int count;
        // Tile masks come in pairs, so count pairs give twice as many shorts.
        if ((count = data.readShort()) > 0)
          g.tileMasks = ((short[])readArray(data, count * 2, 2));
        for (int s = 0; s < 2; s++) {
          int length = data.readShort();
          g.spriteSets[s] = new byte[length];
          data.read(g.spriteSets[s]);
        }

        count = data.readShort();
        // Entry 0 holds the texts and table read before the map header, and the count further
        // entries follow it, hence the +1.
        g.dialogText = new String[count + 1][];
        g.scriptTables = new int[count + 1][];
        g.dialogText[0] = texts;
        g.scriptTables[0] = script;
        for (int s = 0; s < count; s++) {
          texts = (String[])readArray(data, 0, 0);
          script = (int[])readArray(data, 0, 1);
          g.dialogText[(s + 1)] = texts;
          g.scriptTables[(s + 1)] = script;
        }

        int cols = data.readByte();
        int rows = data.readByte();
        g.mapTiles = new int[rows][];
        for (int s = 0; s < rows; s++) {
          g.mapTiles[s] = ((int[])readArray(data, cols, 1));
        }

        // The camera limits come from the grid size and header bytes 6 to 9. With 20 columns, 15
        // rows, byte 6 at 16 and byte 9 at 0, entry 8 is 320.
        g.cameraPos[8] = (short)(cols * g.mapParams[6] + rows * g.mapParams[9]);
        g.cameraPos[9] = (short)(rows * g.mapParams[8] + cols * g.mapParams[7]);

        g.cameraPos[10] = (short)cols;
        g.cameraPos[11] = (short)rows;
      } catch (Exception ex) {
      }

      data.close();
      // References are added only after parsing; mode 3 also loads the missing images and drops
      // unused ones.
      updateImages(g.mapImageIds, fade ? 3 : 1);
    } catch (Exception ex) {
    }
    return true;
  }

  /**
   * Reads a map record with the same layout as loadMapData into the battle fields, streaming from
   * the resource file at the same offset. The map's image references are released first, and the
   * tile-mask block is read and discarded.
   */
  final boolean loadBattleScene(int ind, GameScreen g, boolean fade) {
    updateImages(g.mapImageIds, 0);
    System.gc();
    if ((this.sections[5] == null) || (ind < 0) || (ind >= this.sections[5].length)) return false;

    InputStream is = getClass().getResourceAsStream(this.resourceName);
    DataInputStream data = new DataInputStream(is);
    try {
      try {
        data.skip(this.sections[5][ind]);

        data.readUTF();
        g.battleImageIds = ((short[])readArray(data, 0, 2));
        String[] texts = (String[])readArray(data, 0, 0);
        int[] script = (int[])readArray(data, 0, 1);

        g.layerFlags = new byte[12];
        data.read(g.layerFlags);

        g.layerMasks = ((int[])readArray(data, 5, 1));
        int count;
        if ((count = data.readShort()) > 0)
          readArray(data, count * 2, 2);
        for (int s = 0; s < 2; s++) {
          int length = data.readShort();
          g.animations[s] = new byte[length];
          data.read(g.animations[s]);
        }

        count = data.readShort();
        g.menuText = new String[count + 1][];
        g.tileGrid = new int[count + 1][];
        g.menuText[0] = texts;
        g.tileGrid[0] = script;
        for (int s = 0; s < count; s++) {
          texts = (String[])readArray(data, 0, 0);
          script = (int[])readArray(data, 0, 1);
          g.menuText[(s + 1)] = texts;
          g.tileGrid[(s + 1)] = script;
        }

        int cols = data.readByte();
        int rows = data.readByte();
        g.mapObjects = new int[rows][];
        for (int s = 0; s < rows; s++) {
          g.mapObjects[s] = ((int[])readArray(data, cols, 1));
        }
      } catch (Exception ex) {
      }

      data.close();
      updateImages(g.battleImageIds, fade ? 3 : 1);
    } catch (Exception ex) {
    }
    return true;
  }

  /**
   * A frame record is an image id array followed by a packed frame array. Releasing the old
   * references with mode 0 before adding the new ones keeps images that both sets share from being
   * dropped and reloaded.
   */
  final boolean loadFrames(int ind, Vector dest, boolean fade) {
    clearPage(dest);
    ByteArrayInputStream bytes = new ByteArrayInputStream(this.resourceData);
    DataInputStream data = new DataInputStream(bytes);
    short[] imageIds = null;
    try {
      try {
        data.skip(this.sections[4][ind]);
        imageIds = (short[])readArray(data, 0, 2);
        int[] frames = (int[])readArray(data, 0, 1);
        dest.addElement(imageIds);
        dest.addElement(frames);
      } catch (Exception ex) {
      }
      data.close();
      updateImages(imageIds, fade ? 3 : 1);
    } catch (Exception ex) {
    }
    return true;
  }

  // bit 0 adds or removes a reference per image id, bit 1 loads missing images and drops unused ones
  final void updateImages(short[] imageids, int dir) {
    // Negative ids and ids beyond the cache are skipped.
    if(imageids!=null) for (int i = 0; i < imageids.length; i++) {
      int id;
      if ((id = imageids[i]) >= 0) {
        if (id < this.images.length)
        {
          if ((dir & 0x1) != 0) this.imageUsage[id] += 1;
          else this.imageUsage[id] -= 1; 
      }}
    }
    // Drops every image whose count is 0 or less, and counts in k the images that are in use but
    // missing.
    if ((dir & 0x2) != 0) {
      int k = 0;
      for (int i = 0; i < this.imageUsage.length; i++)
      {
        if (this.imageUsage[i] <= 0)
        {
          this.images[i] = null;
        }
        else if (this.images[i] == null) k++;
      }

      if (k > 0) {
        if (this.state > 1) {
          this.loadProgress = 10;
          repaintNow();
        }
        int n = 0;
        try {
          // The image file is walked in id order from the first offset. Each image needed is read
          // as a short length and its bytes, and every other image is skipped up to the next
          // offset.
          InputStream is = getClass().getResourceAsStream(this.imagePath);
          DataInputStream data;
          (data = new DataInputStream(is)).skipBytes(this.sections[3][0]);
          for (int i = 0; i < this.imageUsage.length; i++)
          {
            short bfLen;
            if ((this.imageUsage[i] > 0) && (this.images[i] == null))
            {
              byte[] bf = new byte[bfLen = data.readShort()];
              data.read(bf);
              this.images[i] = Image.createImage(bf, 0, bfLen);
              n++;
              if (this.state > 1) {
                // Progress runs from 10 to 100: with 4 images to load, the second loaded gives 10
                // + 90 * 2 / 4 = 55.
                this.loadProgress = ((byte)(10 + 90 * n / k));
                repaintNow();
              }
            } else if (i + 1 < this.imageUsage.length)
            {
              data.skipBytes(this.sections[3][(i + 1)] - this.sections[3][i]);
            }
          }
          // Ends the bar even when loading began in a state that does not show it.
          if (this.loadProgress >= 0) {
            this.loadProgress = -1;
            repaintNow();
          }
          data.close();
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Splash phase: tick counts down from 9 at 500 ms per tick, and paint uses 9 - tick as the
   * frame index. At 0, the menu frames load and state 1 begins.
   */
  public final void run() {
    this.tick = 9;
    while (this.tick > 0) {
      this.tick -= 1;
      if (this.tick <= 0) {
        loadFrames(1, this.backdropFrames, true);
        this.state = 1;
      }
      sleep(500);
      repaintNow();
    }

    // After the splash, the icon and cursor frames load and the help and credits texts are wrapped
    // to the panel width. The source strings are then cleared, since only the wrapped lines are
    // used.
    loadFrames(5, this.iconFrames, true);
    loadFrames(2, this.cursorFrames, true);
    this.helpLines = wrapText(this.strings[3], screenWidth - 8);
    this.strings[3] = null;
    this.creditLines = wrapText(this.strings[22], screenWidth - 8);
    this.strings[22] = null;
    // The game is created only here, so the menu actions that use it run only after the splash.
    this.game = new GameScreen(this, this.sections[5] == null ? 0 : this.sections[5].length);
    this.state = 100;
    repaintNow();
    try {
      long begTime = System.currentTimeMillis();

      // Each pass takes at least 50 ms. tick keeps counting passes and drives the animations.
      while (!this.exitRequested) {
        if (this.hidden) {
          sleep(50);
        } else {
          switch (this.state) {
          case 100:
            // The main menu blocks the worker until a choice is made, and onAction then runs it on
            // the same thread.
            onAction(runMenu(splitLines(this.strings[0]), 1, -1, screenHeight - this.lineHeight - 16, false));
            resetKeys();
            break;
          case 101:
            int nk = nextKey();
            // A true result from the game returns to the main menu with its backdrop.
            if (this.game.updateFrame(nk)) {
              this.state = 100;
              loadFrames(1, this.backdropFrames, true);
            }
            break;
          }
        }

        long currTime;
        if ((currTime = System.currentTimeMillis()) - begTime < 50L) {
          Thread.sleep(50 - (currTime - begTime));
        }
        begTime = System.currentTimeMillis();
        this.tick += 1;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * With dir > 0 the bars shrink from 9 down past 0 by dir per step and the fade then ends.
   * Otherwise they grow from 1 past 10, and fadeState stays set, so the screen stays covered until
   * a later opening call. paint only checks that fadeState is not negative.
   */
  final void fadeEffect(int dir) {
    this.fadeState = ((byte)this.game.randomInt(4));
    if (dir > 0) {
      this.fadeStep = 9;
      while (this.fadeStep >= 0) {
        this.game.redrawFlags = 127;
        repaintNow();
        sleep(10);
        this.fadeStep -= dir;
      }
      this.fadeState = -1;
      this.game.redrawFlags = 127;
    } else {
      this.fadeStep = 1;
      while (this.fadeStep <= 10) {
        repaintNow();
        sleep(10);
        this.fadeStep -= dir;
      }
    }
  }

  /**
   * Bit 0 enables the -3/-4 pair, bit 1 the -1/-2 pair, and bit 2 wraps around. For n > 0 the
   * result stays in 0..n-1. For example, with n 3, index 2 and code -2, mode 7 gives 0 and mode 2
   * leaves 2.
   */
  private static int moveCursor(int index, int n, int key, int mode) {
    if (((key == -2) && ((mode & 0x2) != 0)) || ((key == -4) && ((mode & 0x1) != 0)))
    {
      if (index + 1 < n) index++;
      else if ((mode & 0x4) != 0) { index = 0; } 
    }
    if (((key == -1) && ((mode & 0x2) != 0)) || ((key == -3) && ((mode & 0x1) != 0)))
    {
      if (index > 0) index--;
      else if ((mode & 0x4) != 0) index = n - 1;
    }
    return index;
  }

  /**
   * Offers n scroll positions without wrap, and the keys -8, -7 and -5 restore backState. Keys
   * are not cleared here, so a held key repeats.
   */
  private void runMenuLoop(int n, byte backState) {
    this.pageCount = n;
    this.cursor = 0;
    boolean looping = true;
    this.tick = 0;
    repaintNow();
    while (looping) {
      int key;
      if ((key = nextKey()) != 0) {
        // Mode 2 uses only the -1/-2 pair, without wrap, and the view repaints only after a key.
        this.cursor = moveCursor(this.cursor, n, key, 2);
        switch (key) {
        case -8:
        case -7:
        case -5:
          looping = false;
          this.state = backState;
          resetKeys();
          this.game.redrawFlags = 127;
        }

        repaintNow();
      }
      this.tick += 1;
      sleep(50);
    }
  }

  /**
   * runTextBox returns 1 in the low byte when confirmed, with the choice index above bit 8;
   * confirming on choice 2 gives 513, so this returns 2. Any other close returns -1.
   */
  final int showChoice(String string, String[] menu) {
    int n;
    if (((n = runTextBox(string, 11, 0, menu, null)) & 0xFF) != 1) {
      return -1;
    }
    return n >> 8;
  }

  /**
   * Adds mod to each 8-bit channel and clamps it to 0..255; channels are taken lowest byte first,
   * so rgb[2] is red. For example, 0x102030 with mod -40 gives red 0, green 0 and blue 8.
   */
  private static void setTint(Graphics g, int color, int mod) {
    int[] rgb = { 0, 0, 0 };
    for (int s = 0; s < 3; s++) {
      rgb[s] = (color >> s * 8 & 0xFF);
      rgb[s] += mod;
      rgb[s] = Math.min(255, Math.max(0, rgb[s]));
    }
    g.setColor(rgb[2], rgb[1], rgb[0]);
  }

  /**
   * Blocks until the box closes and returns 4 for a plain close, 1 for confirm or 2 for cancel,
   * with the choice index, when there are choices, above bit 8. All panel fields are set before
   * the loop so that paint, called from repaintNow, sees a complete box.
   */
  private int runTextBox(String string, int flags, int timeout, String[] menu, int[] hintPointers)
  {
    this.panelWidth = (short)(screenWidth - 8);
    this.hintPointers = hintPointers;
    int n = this.panelWidth - 8;

    int boxHeight = this.lineHeight * 2;
    int[] sprites = this.hintPointers;
    if (sprites != null) {
      short clip[] = {0, 0, 0, 0};
      measureSprite(0, 0, sprites[0], clip, -1);
      // The hint sprite narrows the text width and sets the minimum panel height.
      n -= (clip[2] - clip[0]);
      boxHeight = clip[3] - clip[1];
    }
    this.dialogFlags = (byte)flags;
    this.dialogLines = wrapText(string, n);
    this.panelHeight = (short)Math.max(this.dialogLines.length * this.lineHeight, boxHeight);
    // Labels need one more line plus 8 px, and each choice adds a line.
    if ((this.dialogFlags & 0x7) != 0)
      this.panelHeight += this.lineHeight + 8;
    if(menu!=null){
      this.choiceLines = menu;
      this.panelHeight += menu.length * this.lineHeight;
    }
    int result = 0;

    // A panel taller than the screen less 8 px is cut to fit, and pageCount becomes the lines to
    // scroll. With lineHeight 12, a 128 px screen and a 180 px panel: 1 + (180 - 128 + 8) / 12 =
    // 6, and labels add 2 more.
    if (this.panelHeight > screenHeight - 8) {
      this.pageCount = 1 + (this.panelHeight - screenHeight + 8) / this.lineHeight;
      this.panelHeight = (short)(screenHeight - 8);
      if ((this.dialogFlags & 0x7) != 0) {
        this.pageCount = this.pageCount + 2;
      }
    } else {
      this.pageCount = 0;
    }
    boolean quit = false;
    this.cursor = 0;
    this.itemSelected = 0;
    // The panel sits 4 px above the bottom of the screen.
    this.panelY = (short)(screenHeight - this.panelHeight - 4);
    int ticks = 0;
    resetKeys();

    while (!quit) {
      if (this.highlightIndex < this.colors.length - 1)
        this.highlightIndex += 1;
      int key;
      if ((key = nextKey()) != 0) {
        if (menu != null) {
          // With choices, the keys move the selection with wrap, and the text scrolls one line
          // whenever the choices left below the selection outnumber the positions left to scroll.
          this.itemSelected = (byte)moveCursor(this.itemSelected, menu.length, key, 7);

          if ((this.pageCount > 0) && (menu.length - this.itemSelected > 
            this.pageCount - this.cursor)) {
            this.cursor += 1;
          }
        } else if (this.pageCount > 0) {
          this.cursor = moveCursor(this.cursor, this.pageCount, key, 2);
        }
        switch (key) {
        case -6:
        case -5:
        case 53:
          if ((this.dialogFlags & 0x7) == 0) {
            quit = true;
            result = 4;
          }
          if ((this.dialogFlags & 0x1) == 1) {
            quit = true;
            result = 1;
          }
          // With bits 0 and 2 both set, bit 2 is tested last and confirm returns 4.
          if ((this.dialogFlags & 0x4) == 4) {
            quit = true;
            result = 4;
          }
          break;
        case -8:
        case -7:
          if ((this.dialogFlags & 0x7) == 0) {
            quit = true;
            result = 4;
          }
          // The else makes bit 1 take precedence over bit 2 for the cancel keys.
          if ((this.dialogFlags & 0x2) == 2) {
            quit = true;
            result = 2;
          }
          else if ((this.dialogFlags & 0x4) == 4) {
            quit = true;
            result = 4;
          }
          break;
        case -2:
        case -1:
          resetKeys();
        }

      }

      resetKeys();
      repaintNow();
      sleep(50);
      ticks++;
      this.tick += 1;
      // When timeout > 0, the panel closes by itself after that many 50 ms ticks and returns 1.
      // This happens only with bit 2 set or with no flags at all.
      if ((timeout > 0) && (ticks > timeout) && (((this.dialogFlags & 0x4) == 4) || (this.dialogFlags == 0)))
      {
        result = 1;
        quit = true;
      }
    }

    resetKeys();
    this.highlightIndex = (this.colors.length - 1);
    this.hintPointers = null;
    // The choice index is packed before choiceLines is cleared.
    if (this.choiceLines != null) {
      result |= this.itemSelected << 8;
    }
    // Clearing these ends the box in paint.
    this.dialogLines = null;
    this.choiceLines = null;

    if ((flags & 0x8) != 0) {
      this.game.redrawFlags = 127;
      repaintNow();
    }
    return result;
  }

  protected final void showNotify() {
    this.hidden = false;

    if (this.game != null)
      this.game.redrawFlags = 127;
  }

  /**
   * An interrupted sleep just returns early.
   */
  final void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception ex) {
    }
  }

  /**
   * Wraps greedily to maxWidth pixels. A '\n' forces a break and keeps empty lines; a trailing empty
   * line is dropped.
   */
  private String[] wrapText(String text, int maxWidth) {
    Vector lines = new Vector();
    int n = text.length();

    String line = "";
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (ch == '\n') {
        lines.addElement(line);
        line = "";
      } else {
        String longer = line + ch;
        if (this.font.stringWidth(longer) > maxWidth) {
          lines.addElement(line);
          line = "" + ch;
        }
        else {
          line = longer;
        }
      }
    }
    if (line.length() > 0) {
      lines.addElement(line);
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    lines.removeAllElements();
    return result;
  }

  /**
   * Splits on '\n' and always returns at least one element; the text after the last break is the
   * final element.
   */
  static String[] splitLines(String str)
  {
    Vector lines = new Vector();
    int k;
    while ((k = str.indexOf('\n')) > 0) {
      lines.addElement(str.substring(0, k));
      str = str.substring(k + 1);
    }
    lines.addElement(str);
    String[] result = new String[lines.size()];
    for (int i = 0; i < lines.size(); i++)
      result[i] = ((String)lines.elementAt(i));
    lines.removeAllElements();
    return result;
  }

  /**
   * serviceRepaints waits until paint has finished, so each step of a worker loop is on screen
   * before the next one begins.
   */
  final void repaintNow()
  {
    repaint();
    serviceRepaints();
  }

  // slot descriptor: low byte selects text (0) or bit field, then index, bit shift and bit width
  static int readSlot(Vector data, int item, int field, int val, String[] str, boolean write)
  {
    int slot;
    if ((slot = 2 + item * 2) + 1 >= data.size()) return 0;
    int[] map = (int[])data.elementAt(1);
    if (field >= map.length) return 0;
    int descriptor = map[field];
    int index = descriptor >> 8 & 0xFF;
    int shift = descriptor >> 16 & 0xFF;
    int width = descriptor >> 24 & 0xFF;
    if ((descriptor & 0xFF) == 0) {
      if (str != null) {
        if (write)
          ((String[])data.elementAt(slot))[index] = str[0];
        else
          str[0] = ((String[])data.elementAt(slot))[index];
      }
    }
    else
    {
      int[] values = (int[])data.elementAt(slot + 1);
      if (!write)
      {
        int value = values[index] >> shift;
        if (width < 32) value &= (1 << width) - 1;
        return value;
      }

      if (width >= 32) { values[index] = val; }
      else {
        int mask = (1 << width) - 1;
        int vmasked = val & mask;
        values[index] &= ~(mask << shift);
        values[index] |= vmasked << shift;
      }
    }
    return 0;
  }

  /**
   * Every type, including bytes, gets a short length prefix, and null becomes a count of 0, which
   * readArray with count 0 reads back as null.
   */
  protected static void writeArray(DataOutputStream out, Object what, int type) throws Exception
  {
    if (what == null) {
      out.writeShort(0);
      return;
    }
    switch (type) {
    case 0:
      String[] a0 = (String[])what;
      out.writeShort(a0.length);
      for (int i = 0; i < a0.length; i++)
        out.writeUTF(a0[i]);
      break;
    case 1:
      int[] a1 = (int[])what;
      out.writeShort(a1.length);
      for (int i = 0; i < a1.length; i++)
        out.writeInt(a1[i]);
      break;
    case 2:
      short[] a2 = (short[])what;
      out.writeShort(a2.length);
      for (int i = 0; i < a2.length; i++)
        out.writeShort(a2[i]);
      break;
    case 3:
      byte[] a3 = (byte[])what;
      out.writeShort(a3.length);
      out.write(a3);
    }
  }
}
