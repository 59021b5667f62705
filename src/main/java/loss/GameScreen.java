/*
 * Runs the game's map exploration, menus and turn-based battles, and draws them, keeping the
 * party, inventory, gold, flags and per-map bytes that make up a saved run. updateFrame is the
 * per-frame entry point. It advances a state value packed into counters[1] and runs event scripts
 * when a map is entered. It then sends keys to the hero, the map entities or the handler for the
 * open screen, ticks two script countdowns and rebuilds the depth-sorted sprite list, after which
 * render draws the ground layer, objects and sprites, and any menu or battle screen on top.
 * Scripts are arrays of packed ints decoded by runScript, which can change maps, items and gold,
 * open the shop or start a battle whose numbered phases advance in handleStateKey. saveGame and
 * loadGame write and read one record in a fixed field order that both methods must keep in step.
 */
package loss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

	/**
	 * While true, render draws nothing; the next updateFrame clears it between a fade out and a
	 * fade in, so screen and map changes appear as a transition.
	 */
	private boolean busy;
	/**
	 * Set by a lost battle, a failed map load or script opcode 9; updateFrame then returns true at
	 * once. The reset call in the constructor clears the initial true.
	 */
	private boolean gameOver;
	protected boolean soundOn;
	/**
	 * Bit 0 is set when the camera scrolls, and bit 1 makes updateFrame rebuild the sorted sprite
	 * list while the map screen is open; any nonzero value forces a repaint, and render sets it
	 * back to 0.
	 */
	protected byte redrawFlags;
	/**
	 * Member shown by the status, skill and equipment screens and used for level and experience
	 * calculations in battle.
	 */
	private short selectedMember;
	protected short[] mapImageIds;
	protected short[] battleImageIds;
	protected ResourceCanvas game;
	/**
	 * Three popup slots of {x, y, value, age}; a value of -1 marks the slot free, and each paint
	 * moves y up 2 pixels until age reaches 16.
	 */
	private int[][] damagePopups;
	/**
	 * Hero and visible entities kept in ascending Actor.timing order so drawMap can interleave
	 * them with tile rows.
	 */
	protected Vector sprites;
	protected Vector overlays;
	/**
	 * Equipment tab 0 or 1, selecting party field 10 or 11 and the item type tabIndex + 1 in list
	 * mode 3.
	 */
	private short tabIndex;
	/**
	 * Set by script opcode 9 for a finale battle; while set, the leave command in battle only
	 * shows a message.
	 */
	private boolean finale;
	/**
	 * One row per member, indexed by field: 0 form and animation id (-1 for none), 1 experience, 2
	 * the pool that takes damage, 3 and 7 bases of the two maximums (times 20 and times 10), 4 to
	 * 6 attack, defense and evade, 8 the pool skills spend, 9 in-party flag, 10 and 11 equipped
	 * item ids or -1, 13 and 14 battle position, 15 chosen skill, 16 action state (-1 until
	 * chosen), 17 attack variant.
	 */
	private short[][] party;
	/**
	 * Values that reset copies into party.
	 */
	private short[][] defaultParty;
	/**
	 * Single enemy row: 0 animation id, 1 level, 2 maximum and 3 current damage pool, 4 to 7
	 * stats, 8 and 9 battle position, 10 set to 1 when the next enemy attack is doubled.
	 */
	private short[][] enemies;
	/**
	 * Added to the idle frame set of party members; it is 3 only during the form change animation
	 * in item phase 5.
	 */
	private int shakeOffset;
	private Image[] images;
	private String[] imagePaths;
	/**
	 * Maps a map id to the images entry used as the battle backdrop, so map ids that start battles
	 * must be below 12.
	 */
	private byte[] imageIndex;
	private short stepY;
	/**
	 * Battle command under the cursor, 0 to 3, wrapping.
	 */
	private short menuIndex;
	private short stepX;
	private int centerX;
	private int centerY;
	/**
	 * Actor whose script started the current battle; refreshed after a victory.
	 */
	private Actor battleActor;
	/**
	 * Battle phase: 0 command bar, 4 skill list, 5 item list, 6 party attack animation, 7 a short
	 * pause, 8 enemy attack animation, 9 recovery before phase 0; -1 outside battle.
	 */
	private int phase;
	/**
	 * Ticks within the current battle phase; phases 6 and 8 advance it only on even frames and
	 * also use it as the animation frame index.
	 */
	private int timer;
	/**
	 * Vertical anchor of the battle stage; both sides stand 8 pixels above it.
	 */
	private int stageY;
	/**
	 * shaking starts the flash at the end of an attack animation and shakeCount counts its four
	 * paints.
	 */
	private boolean shaking;
	private int shakeCount;
	protected Font font;
	protected int screen;
	/**
	 * Owned count per item id, for 28 ids; saved byte for byte.
	 */
	private byte[] inventory;
	protected byte[] tileSize;
	private InputStream audioStream;
	/**
	 * Experience at which each level index begins; levelForXp searches it and the status screen
	 * shows the next entry as the target.
	 */
	private short[] levelThresholds;
	private short menuScroll;
	/**
	 * Ids listed by the open list, filled by setMenuMode and padded with -1; the selected entry is
	 * always menuItems[menuScroll + menuCursor], with menuCursor inside the visibleRows window.
	 */
	private short[] menuItems;
	/**
	 * Per member and skill: [0] is -1 while the skill is unknown, and [1] is the use count that
	 * getSkillLevel compares with statTable; each skill use in rollAttack adds 5.
	 */
	private short[][][] skillState;
	private short[][][] defaultSkillState;
	/**
	 * Map parameters read with the map: 0 a layout type, 1 to 5 bit shifts of the tile layers, 6
	 * to 9 per-column and per-row screen steps, 10 and 11 tile width and height.
	 */
	protected byte[] mapParams;
	protected byte[] layerFlags;
	/**
	 * Pairs per ground value v: entry 2v - 2 is the part drawn and entry 2v - 1 is a four-bit
	 * blocking mask read by findEntityAt.
	 */
	protected short[] tileMasks;
	/**
	 * Main menu icon 0 to 4, wrapping.
	 */
	private byte mainMenuIndex;
	private int gold;
	/**
	 * Unit steps {dx, dy} for directions 0 to 3, used by tileToScreen.
	 */
	static byte[][] directions = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
	/**
	 * [0] is the frame counter; [1] packs four bytes (0 the update state, 1 the script zone, 2 the
	 * current map id) and [2] two 16-bit script countdowns, all read and written through
	 * packedCounter.
	 */
	protected int[] counters;
	/**
	 * 1024 script bits written by opcode 10 of runScript and saved with the run.
	 */
	private int[] flags;
	protected int[][] scriptTables;
	protected int[][] tileGrid;
	/**
	 * Packed cells, row by row; each layer is the bit field at shift mapParams[layer + 1] masked
	 * by layerMasks[layer], with layer 0 ground, 1 objects, 2 sprites and 3 triggers as drawn and
	 * scanned here.
	 */
	protected int[][] mapTiles;
	protected int[][] mapObjects;
	protected int[] layerMasks;
	/**
	 * One byte array per map id, created on the first visit with every entry 1; scripts use it
	 * through slotByte and opcodes 3 and 8, and byte 0 is the condition id of the map's own event
	 * list.
	 */
	private byte[][] saveSlots;
	protected byte[][] spriteSets;
	protected byte[][] animations;
	private short[] clipBounds;
	private short[] fullBounds;
	/**
	 * Shared scratch and camera state: 0 and 1 receive the output of toScreen, screenToMap and
	 * tileToScreen, 2 to 5 hold the visible column and row range, 6 and 7 the scroll offset, 8 and
	 * 9 the extent the scroll is clamped to, 10 and 11 the map size in cells.
	 */
	protected short[] cameraPos;
	/**
	 * Scratch output for recordField, which writes item names into entry 0.
	 */
	private String[] textBuffer;
	protected Vector entities;
	private short visibleRows;
	protected Hero hero;
	private Random random;
	/**
	 * Member whose battle command is being chosen.
	 */
	private short activeMember;
	private int highlightColor;
	private short menuCursor;
	// per skill and level: required experience, attack bonus, defense bonus, MP cost
	private short[][][] statTable;
	/**
	 * One lazily created player per audio slot; playMusic keeps only the requested one open.
	 */
	private Player[] players = new Player[3];
	/**
	 * Pairs of resource path and content type for audio slots 0 to 2, read at index * 2 and index
	 * * 2 + 1.
	 */
	private String[] audioPaths;
	protected String[][] dialogText;
	protected String[][] menuText;
	private String saveStoreName;
	private short menuCount;
	/**
	 * Record tables read by recordField and loaded on first use: table 1 holds item fields and table
	 * 0 enemy fields.
	 */
	private Vector[] itemLists;

	/**
	 * Sets defaults, loads the three backdrop images and the sound setting, and lets reset apply
	 * the new-game values; the canvas must already report its screen size because several layouts
	 * are computed here.
	 */
	public GameScreen(ResourceCanvas canvas, int saveCount) {
		this.audioStream = null;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.soundOn = true;
		this.saveStoreName = "gamelossdb";
		this.tileSize = new byte[] { 24, 24 };
		this.redrawFlags = 127;
		this.gameOver = true;
		this.flags = new int[32];
		this.counters = new int[3];
		this.random = new Random();
		this.busy = false;
		this.screen = -1;
		this.mainMenuIndex = 0;
		this.phase = -1;
		this.activeMember = 0;
		this.stageY = ResourceCanvas.screenHeight / 2 + 24;
		this.menuIndex = 0;
		this.stepX = 17;
		this.stepY = 17;
		this.centerX = ResourceCanvas.screenWidth / 2 + 4;
		this.centerY = ResourceCanvas.screenHeight / 2 + 24;
		int[][] diamond = { { this.centerX - this.stepX, this.centerY },
				{ this.centerX, this.centerY - this.stepY },
				{ this.centerX + this.stepX, this.centerY },
				{ this.centerX, this.centerY + this.stepY } };
		this.menuItems = new short[36];
		this.menuCursor = 0;
		this.menuCount = 0;
		this.visibleRows = 4;
		this.menuScroll = 0;
		this.tabIndex = 0;
		this.highlightColor = 9213069;
		this.itemLists = new Vector[2];
		this.textBuffer = new String[] { "", "" };
		this.timer = 0;
		this.party = new short[][] { { 0, 0, 200, 10, 200, 100, 100, 10, 100,
				1, -1, -1, 0, 0, 0, -1, -1, 0 } };
		this.defaultParty = new short[][] { { 0, 0, 200, 10, 200, 100, 100, 10,
				100, 1, -1, -1, 0, 0, 0, -1, -1, 0 } };
		this.levelThresholds = new short[] { 0, 10, 20, 30, 50, 80, 130, 210,
				340, 470, 810, 1280, 2090, 3370, 5460, 8830, 14290 };
		this.enemies = new short[][] { { 3, 1, 100, 100, 100, 100, 100, 100, 0,
				0, -1 } };
		this.gold = 0;
		this.selectedMember = 0;
		this.inventory = new byte[28];
		this.statTable = new short[][][] {
				{ { 0, 150, 0, 30 }, { 20, 240, 0, 40 }, { 30, 330, 0, 50 },
						{ 50, 420, 0, 60 }, { 80, 510, 0, 70 } },
				{ { 0, 300, 0, 50 }, { 30, 450, 0, 60 }, { 50, 600, 0, 70 },
						{ 80, 750, 0, 80 }, { 130, 900, 0, 90 } } };
		this.skillState = new short[][][] { { { 0, 0 }, { 1, 0 },
				{ -1, 0 }, { -1, 0 } } };
		this.defaultSkillState = new short[][][] { { { 0, 0 }, { 1, 0 },
				{ -1, 0 }, { -1, 0 } } };
		this.damagePopups = new int[][] { { -1, -1, -1, 0 }, { -1, -1, -1, 0 },
				{ -1, -1, -1, 0 } };
		this.finale = false;
		this.images = new Image[3];
		this.imagePaths = new String[] { "/0001.png", "/0002.png", "/0003.png" };
		this.imageIndex = new byte[] { 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 2 };
		this.shakeOffset = 0;
		this.audioPaths = new String[] { "/bg.mid", "audio/midi", "/hit.wav",
				"audio/x-wav", "/skills.wav", "audio/x-wav" };
		this.shaking = false;
		this.shakeCount = 0;
		// A failed image load is ignored, leaving that entry and all later ones null.
		try {
			for (int i = 0; i < this.imagePaths.length; ++i) {
				this.images[i] = Image.createImage(this.imagePaths[i]);
			}
		} catch (Exception e) {
		}
		this.game = canvas;
		this.cameraPos = new short[12];
		this.spriteSets = new byte[2][];
		this.animations = new byte[2][];
		this.clipBounds = new short[4];
		this.clipBounds[0] = 0;
		this.clipBounds[1] = 24;
		this.clipBounds[2] = ResourceCanvas.screenWidth;
		this.clipBounds[3] = (short) (ResourceCanvas.screenHeight - 24);
		this.fullBounds = new short[4];
		this.fullBounds[0] = 0;
		this.fullBounds[1] = 0;
		this.fullBounds[2] = ResourceCanvas.screenWidth;
		this.fullBounds[3] = ResourceCanvas.screenHeight;
		// One slot per map id; loadMap indexes it directly by map id.
		this.saveSlots = new byte[saveCount][];
		this.entities = new Vector();
		this.sprites = new Vector();
		this.overlays = new Vector();
		this.hero = new Hero(this);
		this.random.setSeed(System.currentTimeMillis());
		for (int i = 0; i < this.itemLists.length; ++i) {
			this.itemLists[i] = new Vector(1);
		}
		// reset relies on saveSlots, flags, counters and the party arrays created above, so it
		// must stay after them.
		this.reset();
		this.loadSound();
	}

	/**
	 * True once every present, in-party member with a positive damage pool has chosen an action,
	 * meaning index 16 is 0 or more.
	 */
	private boolean allActed() {
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i][0] != -1 && this.party[i][9] == 1) {
				if (this.party[i][16] >= 0 || this.party[i][2] <= 0) {
					continue;
				}
				return false;
			}
		}
		// Clearing timer and the frame counter here makes the attack animation of phase 6 start
		// from frame 0 on an even frame.
		this.timer = 0;
		this.counters[0] = 0;
		return true;
	}

	/**
	 * Shop keys: -7 returns to the map, the select codes buy one of the highlighted item, others
	 * go to handleNavKey.
	 */
	private void handleShopKey(int keyCode) {
		switch (keyCode) {
		case -7: {
			this.screen = -1;
			return;
		}
		case -6:
		case -5:
		case '5': {
			short selectedIndex = this.menuItems[this.menuScroll + this.menuCursor];
			// Field 9 of an item record is its price.
			int price = this.recordField(1, selectedIndex, 9, 0,
								null, false);
			if (this.gold < price) {
				this.game.showText(this.game.getText(17, 4), null);
				return;
			}
			// The purchase happens only when game.hasText returns true for the confirmation text;
			// otherwise gold and stock stay unchanged.
			if (this.game.hasText(this.game.getText(17, 6))) {
				++this.inventory[selectedIndex];
				this.gold -= price;
				return;
			}
			return;
		}
		default: {
			this.handleNavKey(keyCode);
		}
		}
	}

	/**
	 * Codes -4 and '6' step forward, -3 and '4' step back: through the main menu icons on screen
	 * 0, through party members elsewhere except in battle. Codes -2, '8', -1 and '2' flip the
	 * equipment tab on screen 3 and scroll the list otherwise.
	 */
	private void handleNavKey(int keyCode) {
		switch (keyCode) {
		case -4:
		case '6': {
			if (this.screen == 0) {
				if (this.mainMenuIndex < 4) {
					++this.mainMenuIndex;
					break;
				}
				this.mainMenuIndex = 0;
				break;
			} else {
				if (this.screen == 8) {
					break;
				}
				if (this.selectedMember < this.party.length - 1) {
					++this.selectedMember;
				} else {
					this.selectedMember = 0;
				}
				// Members with index 9 at 0 are skipped by repeating the step, which requires at
				// least one member with index 9 set.
				if (this.party[this.selectedMember][9] == 0) {
					this.handleNavKey('6');
				}
				// The skill list depends on the member, so it is rebuilt after a switch.
				if (this.screen == 2) {
					this.setMenuMode(2);
					break;
				}
				break;
			}
		}
		case -3:
		case '4': {
			if (this.screen == 0) {
				if (this.mainMenuIndex > 0) {
					--this.mainMenuIndex;
					break;
				}
				this.mainMenuIndex = 4;
				break;
			} else {
				if (this.screen == 8) {
					break;
				}
				if (this.selectedMember > 0) {
					--this.selectedMember;
				} else {
					this.selectedMember = (short) (this.party.length - 1);
				}
				if (this.party[this.selectedMember][9] == 0) {
					this.handleNavKey('4');
				}
				if (this.screen == 2) {
					this.setMenuMode(2);
					break;
				}
				break;
			}
		}
		case -2:
		case '8': {
			if (this.screen == 3) {
				this.tabIndex = (short) (1 - this.tabIndex);
			} else {
				this.scrollDown();
			}
			break;
		}
		case -1:
		case '2': {
			if (this.screen == 3) {
				this.tabIndex = (short) (1 - this.tabIndex);
			} else {
				this.scrollUp();
			}
			break;
		}
		}
		// Clearing held keys makes one press move the selection once.
		this.game.resetKeys();
	}

	/**
	 * The cursor moves down inside the visible window first; on the last row the window scrolls
	 * instead, until its last row shows the last item. With 10 items and 4 rows, the cursor runs 0
	 * to 3 and the scroll 0 to 6.
	 */
	private void scrollDown() {
		if (this.menuCursor + 1 < this.visibleRows) {
			++this.menuCursor;
		} else if (this.menuScroll + this.visibleRows < this.menuCount) {
			++this.menuScroll;
		}
	}

	/**
	 * Command bar keys for phase 0: menuIndex 0 attacks, 1 opens skills, 2 opens items, 3 leaves
	 * the battle.
	 */
	private void handleBattleKey(int cmd) {
		byte[][] array = { { 2, 2, 1, 3 }, { 0, 2, 3, 3 }, { 0, 0, 1, 3 },
				{ 0, 2, 1, 1 } };
		switch (cmd) {
		case -6:
		case -5:
		case '5': {
			switch (this.menuIndex) {
			case 0: {
				// Marks the attack chosen; index 17 selects the attack frame set and, in form 1, a
				// higher multiplier in dealDamageToEnemies.
				this.party[this.activeMember][16] = 0;
				this.party[this.activeMember][17] = 0;
				// In form 1, a roll above 50 out of 0 to 99 sets variant 1.
				if (this.party[this.activeMember][0] == 1 && Math.abs(this.random.nextInt() % 100) > 50) {
					this.party[this.activeMember][17] = 1;
				}
				if (this.allActed()) {
					this.phase = 6;
				}
				break;
			}
			case 1: {
				// The skill list stays closed while member 0 is in form 1.
				if (this.party[0][0] == 1) {
					break;
				}
				this.phase = 4;
				this.selectedMember = this.activeMember;
				this.setMenuMode(2);
				break;
			}
			case 2: {
				this.phase = 5;
				this.setMenuMode(7);
				break;
			}
			case 3: {
				// Leaving releases the battle scene and restores the map images before returning
				// to the map screen.
				if (this.finale) {
					this.game.showText(this.game.getText(17, 12), null);
				} else {
					this.game.leaveBattle(this);
					System.gc();
					this.game.updateImages(this.mapImageIds, 3);
					this.screen = -1;
					this.phase = -1;
					this.game.resetKeys();
				}
				break;
			}
			}
			break;
		}
		case -4:
		case '6': {
			if (this.menuIndex < 3) {
				++this.menuIndex;
				break;
			}
			this.menuIndex = 0;
			break;
		}
		case -3:
		case '4': {
			if (this.menuIndex > 0) {
				--this.menuIndex;
				break;
			}
			this.menuIndex = 3;
			break;
		}
		}
		this.game.resetKeys();
	}

	/**
	 * Runs one step of the battle phase machine; screen 8 calls it every frame with the current
	 * key, so animation phases advance without input.
	 */
	private void handleStateKey(int keyCode) {
		switch (this.phase) {
		case 0: {
			this.handleBattleKey(keyCode);
			return;
		}
		case 4: {
			switch (keyCode) {
			case -7: {
				this.phase = 0;
				return;
			}
			case -6:
			case -5:
			case '5': {
				short skill;
				// A -1 entry means nothing is listed at the cursor.
				if ((skill = this.menuItems[this.menuCursor + this.menuScroll]) != -1) {
					int level = this.getSkillLevel(this.activeMember, skill);
					// The cost at the skill's current level (statTable column 3) must not exceed
					// index 8; the cost is charged later, inside rollAttack.
					if (this.party[this.activeMember][8] < this.statTable[skill][level][3]) {
						this.game.showText(this.game.getText(17, 7), null);
						return;
					}
					this.party[this.activeMember][15] = skill;
					this.party[this.activeMember][16] = 0;
					if (this.allActed()) {
						this.phase = 6;
						return;
					}
					this.phase = 1;
					this.handleStateKey('8');
					return;
				}
				return;
			}
			default: {
				this.handleNavKey(keyCode);
				return;
			}
			}
		}
		case 5: {
			switch (keyCode) {
			case -7: {
				this.phase = 0;
				return;
			}
			case -6:
			case -5:
			case '5': {
				final short selectedIndex;
				if ((selectedIndex = this.menuItems[this.menuCursor + this.menuScroll]) != -1) {
					// Any item other than 7 is used at once on the acting member; action state 8
					// keeps that member out of dealDamageToEnemies, and the turn goes straight to
					// the enemy attack of phase 8.
					if (selectedIndex != 7) {
						this.phase = 8;
						this.party[this.activeMember][16] = 8;
						--this.inventory[selectedIndex];
						this.applyItem(this.activeMember, selectedIndex);
						return;
					}
					// Item 7 switches form 0 to form 1 and is consumed, then plays an 11-frame
					// animation that blocks for 20 ms per frame, with shakeOffset selecting frame
					// set 3; in form 1 nothing happens.
					if (this.party[this.activeMember][0] == 0) {
						this.party[this.activeMember][0] = (short) (1 - this.party[this.activeMember][0]);
						this.phase = 0;
						if (this.party[this.activeMember][0] == 1) {
							--this.inventory[selectedIndex];
							this.counters[0] = 0;
							this.shakeOffset = 3;
							while (this.counters[0] < 11) {
								++this.counters[0];
								this.game.repaintNow();
								this.game.sleep(20);
							}
							this.shakeOffset = 0;
							return;
						}
					}
				}
				return;
			}
			default: {
				this.handleNavKey(keyCode);
				return;
			}
			}
		}
		case 6: {
			// Phase 6 ticks only on even frames, so its 18 ticks last about 36 frames; damage
			// lands at tick 12, partway through the animation.
			if (this.counters[0] % 2 == 0) {
				if (this.timer < 18) {
					++this.timer;
					if (this.timer == 12) {
						this.dealDamageToEnemies();
					}
				} else {
					// A roll above 80 arms the doubled enemy strike for phase 8.
					if (Math.abs(this.random.nextInt() % 100) > 80) {
						this.enemies[0][10] = 1;
					}
					this.phase = 8;
					this.timer = 0;
					// Victory once the enemy pool is empty: award experience and possibly gold and
					// an item, apply a level-up to member 0, then return to the map and refresh
					// the actor that started the battle.
					if (this.enemies[0][3] <= 0) {
						final int level = this
								.levelForXp(this.party[this.selectedMember][1]);
						// Experience grows with enemy level and shrinks with the member's level:
						// enemy level 3 against level 1 gives (3 + 1) * 4 / 2 = 8.
						final int xpGain = (this.enemies[0][1] + 1) * 4 / (level + 1);
						this.game.showText(ResourceCanvas.formatText(
								this.game.getText(17, 0), new String[] { "" + xpGain }), null);
						// Gold is 50 to 250 in steps of 50, given when a second roll is above 20.
						final int reward = (1 + Math.abs(this.random.nextInt() % 5)) * 50;
						if (Math.abs(this.random.nextInt() % 100) > 20) {
							this.gold += reward;
							if (reward > 0) {
								this.game.showText(this.game.getText(17, 1) + reward, null);
							}
						}
						final int pick = Math.abs(this.random.nextInt() % 3);
						byte drop;
						// On map 10 the drop comes from a fixed table indexed by enemy animation
						// id; elsewhere it is item 10, 11 or 12 at random. It is added only when
						// another roll is above 50.
						if (this.packedCounter(2, 0, false) == 10) {
							System.out.println("FB:" + this.enemies[0][0]);
							drop = new byte[] { 6, 6, 5, 6, 5 }[this.enemies[0][0]];
						} else {
							drop = new byte[] { 10, 11, 12 }[pick];
						}
						if (Math.abs(this.random.nextInt() % 100) > 50) {
							final String text = this.game.getText(17, 5);
							++this.inventory[drop];
							final String[] itemText = { "", "+1" };
							this.recordField(1, drop, 0, 0, itemText, false);
							final String formatText = ResourceCanvas
									.formatText(text, itemText);
							this.game.showText(formatText, null);
						}
						// A level-up is found by comparing levels before and after the gain; stats
						// grow by fixed steps and both pools are refilled to their new maximums,
						// so base 10 rising to 13 raises the first maximum from 200 to 260 plus
						// bonus.
						if (this.party[0][9] == 1 && this.party[0][2] > 0) {
							if (this.levelForXp(this.party[0][1]) != this
									.levelForXp(this.party[0][1] + xpGain)) {
								this.game.showText(this.game.getText(17, 9), null);
								this.party[0][3] += 3;
								this.party[0][4] += 4;
								++this.party[0][5];
								this.party[0][6] += 2;
								this.party[0][7] += 2;
								this.party[0][2] = (short) (this.party[0][3] * 20 + this
										.getBonus(0, 0));
								this.party[0][8] = (short) (this.party[0][7] * 10 + this
										.getBonus(0, 1));
							}
							this.party[0][1] += xpGain;
						}
						this.game.leaveBattle(this);
						this.game.updateImages(this.mapImageIds, 3);
						this.screen = -1;
						this.phase = -1;
						this.battleActor.refresh();
					}
				}
				return;
			} else {
				break;
			}
		}
		case 7: {
			// Phase 7 waits four updates, may arm the doubled strike, then starts the enemy
			// attack.
			if (this.timer < 4) {
				++this.timer;
				return;
			}
			this.timer = 0;
			if (Math.abs(this.random.nextInt() % 100) > 80) {
				this.enemies[0][10] = 1;
			}
			this.phase = 8;
			return;
		}
		case 8: {
			// The enemy attack animation runs 12 ticks on even frames before enemyAttack applies
			// damage.
			if (this.counters[0] % 2 == 0) {
				if (this.timer < 12) {
					++this.timer;
				} else {
					this.phase = 9;
					this.timer = 0;
					this.enemyAttack();
				}
				return;
			} else {
				break;
			}
		}
		case 9: {
			// After six more updates the turn state is cleared and the command bar returns.
			if (this.timer < 6) {
				++this.timer;
				return;
			}
			this.timer = 0;
			this.clearTurnState();
			this.phase = 0;
			break;
		}
		}
	}

	/**
	 * Routes a key to the open screen: 0 main menu, 1 status, 2 skills, 3 equipment, 4 items, 5
	 * equipment picker, 6 shop, 8 battle.
	 */
	private void handleScreenKey(int keyCode) {
		switch (this.screen) {
		case 0: {
			switch (keyCode) {
			case -7: {
				this.screen = -1;
				return;
			}
			case -6:
			case -5:
			case '5': {
				// The fifth icon leaves the menu and shows the canvas menu built from strings[1].
				if (this.mainMenuIndex == 4) {
					this.screen = -1;
					this.game.onAction(this.game.runMenu(ResourceCanvas
							.splitLines(this.game.strings[1]), 0, -1, -1, true));
					this.game.resetKeys();
					return;
				}
				// Icon i opens screen i + 1 with list mode i + 1, and busy makes the next frame
				// fade.
				this.setMenuMode(this.mainMenuIndex + 1);
				this.screen = this.mainMenuIndex + 1;
				this.busy = true;
				return;
			}
			default: {
				this.handleNavKey(keyCode);
				return;
			}
			}
		}
		case 1: {
			this.handleStatusKey(keyCode);
			break;
		}
		case 2: {
			this.handleSkillKey(keyCode);
			break;
		}
		case 3: {
			this.handleEquipmentKey(keyCode);
			break;
		}
		case 4: {
			this.handleItemKey(keyCode);
			break;
		}
		case 5: {
			this.handlePickerKey(keyCode);
			break;
		}
		case 6: {
			this.handleShopKey(keyCode);
			break;
		}
		case 8: {
			// Keys are cleared every battle frame so a held key acts once.
			this.handleStateKey(keyCode);
			this.game.resetKeys();
			break;
		}
		}
	}

	/**
	 * Looks for an entity overlapping a box around the hero whose half-sizes are twice the bytes
	 * in bits 16 to 23 and 24 to 31 of hero.flags; a hit gets event 7, otherwise text 2 of group
	 * 17 is shown with the hero's portrait. findEntityAt returns the hero itself when terrain
	 * blocks, which also leads to the text.
	 */
	private void interactWithTarget() {
		Actor o;
		if ((o = this.findEntityAt(this.hero.position[0], this.hero.position[1],
				(this.hero.flags >> 16 & 255) << 1,
				(this.hero.flags >> 24 & 255) << 1, this.hero, false)) != null && o != this.hero) {
			o.update(7, 0);
		} else {
			this.game.showText(this.game.getText(17, 2), this.hero.lastFrame());
		}
		this.game.resetKeys();
	}

	/**
	 * Equipment picker: a -1 entry moves the item in the current tab's slot back to inventory; an
	 * item fills an empty slot or swaps with the equipped one, keeping inventory counts balanced.
	 * Either way the equipment screen reopens.
	 */
	private void handlePickerKey(int keyCode) {
		switch (keyCode) {
		case -7: {
			this.screen = 3;
			return;
		}
		case -6:
		case -5:
		case '5': {
			final short item = this.menuItems[this.menuScroll + this.menuCursor];
			if (item == -1) {
				if (this.party[this.selectedMember][10 + this.tabIndex] == -1) {
					return;
				}
				++this.inventory[this.party[this.selectedMember][10 + this.tabIndex]];
				this.party[this.selectedMember][10 + this.tabIndex] = -1;
			} else if (this.party[this.selectedMember][10 + this.tabIndex] == -1) {
				this.party[this.selectedMember][10 + this.tabIndex] = item;
				--this.inventory[item];
			} else {
				++this.inventory[this.party[this.selectedMember][10 + this.tabIndex]];
				this.party[this.selectedMember][10 + this.tabIndex] = item;
				--this.inventory[item];
			}
			this.screen = 3;
			return;
		}
		default: {
			this.handleNavKey(keyCode);
		}
		}
	}

	/**
	 * Equipment screen: selecting opens the equipment picker, screen 5, with list mode 3.
	 */
	private void handleEquipmentKey(int keyCode) {
		switch (keyCode) {
		case -7: {
			this.screen = 0;
			return;
		}
		case -6:
		case -5:
		case '5': {
			this.screen = 5;
			this.setMenuMode(3);
			return;
		}
		default: {
			this.handleNavKey(keyCode);
		}
		}
	}

	/**
	 * Item screen: only items whose field 1 is 0 can be used, always on member 0, and the amounts
	 * restored are then shown as up to two messages.
	 */
	private void handleItemKey(int keyCode) {
		switch (keyCode) {
		case -7: {
			this.screen = 0;
			return;
		}
		case -6:
		case -5:
		case '5': {
			final short item = this.menuItems[this.menuScroll + this.menuCursor];
			if (item == -1) {
				return;
			}
			if (this.inventory[item] < 1) {
				return;
			}
			if (this.recordField(1, item, 1, 0, this.textBuffer, false) == 0) {
				this.applyItem(0, item);
				--this.inventory[item];
				// applyItem with -1 only reads the effect fields, so the messages show the listed
				// amounts even where the cap reduced what was applied.
				final int[] effects = this.applyItem(-1, item);
				if (effects[0] > 0) {
					final String formatText = ResourceCanvas.formatText(this.game.getText(17, 13),
							new String[] { "" + effects[0] });
					this.game.showText(formatText, null);
				}
				if (effects[1] > 0) {
					final String formatText2 = ResourceCanvas.formatText(this.game.getText(17, 14),
							new String[] { "" + effects[1] });
					this.game.showText(formatText2, null);
				}
				return;
			}
			break;
		}
		default: {
			this.handleNavKey(keyCode);
		}
		}
	}

	/**
	 * Status screen: -7 returns to the main menu, select does nothing, and other codes go to
	 * handleNavKey.
	 */
	private void handleStatusKey(int keyCode) {
		switch (keyCode) {
		case -7: {
			this.screen = 0;
			return;
		}
		case -6:
		case -5:
		case '5': {
			return;
		}
		default: {
			this.handleNavKey(keyCode);
			return;
		}
		}
	}

	/**
	 * Skill screen: -7 returns to the main menu, the select codes do nothing, and the vertical
	 * codes scroll the list through handleNavKey.
	 */
	private void handleSkillKey(int keyCode) {
		switch (keyCode) {
		case -7:
			this.screen = 0;
			return;
		case '5':
		case -6:
		case -5:
			return;
		default:
			this.handleNavKey(keyCode);
		}
	}

	/**
	 * The cursor moves up inside the window first, then the window scrolls back until it shows the
	 * first item.
	 */
	private void scrollUp() {
		if (this.menuCursor > 0) {
			--this.menuCursor;
		} else if (this.menuScroll > 0) {
			--this.menuScroll;
		}
	}

	/**
	 * Clears to black, draws the ground layer, then the object layer with sprites, then any open
	 * screen; the battle screen 8 replaces the map entirely.
	 */
	final void render(Graphics g) {
		if (this.busy) return;
		g.setColor(0);
		g.fillRect(0, 0, ResourceCanvas.screenWidth, ResourceCanvas.screenHeight);
		if (this.screen == -1) {
			this.drawMapLayers(g);
			this.drawMap(g);
		} else {
			if (this.screen != 8) {
				this.drawMapLayers(g);
				this.drawMap(g);
			}
			this.drawScreen(g);
		}
		// Cleared after every paint; updateFrame repaints only while it is nonzero.
		this.redrawFlags = 0;
	}

	/**
	 * Draws two labels from strings[15]: line menuId at the left edge and line menuId + 1 at the
	 * right; -1 draws nothing.
	 */
	private void drawSoftKeys(Graphics g, int menuId) {
		if (menuId == -1) return;
		final int y = ResourceCanvas.screenHeight - this.game.lineHeight / 2 + 2;
		this.game.drawLabel(6, y, g, ResourceCanvas.getLine(this.game.strings[15],
				menuId), false, 14546333);
		this.game.drawLabel(ResourceCanvas.screenWidth - 6, y, g,
				ResourceCanvas.getLine(this.game.strings[15], menuId + 1), true, 14546333);
	}

	/**
	 * Each active popup rises 2 pixels per paint for 16 paints, then its slot is freed for
	 * damagePopupAt.
	 */
	private void drawDamagePopups(Graphics g) {
		for (int i = 0; i < this.damagePopups.length; ++i) {
			if (this.damagePopups[i][2] != -1) {
				if (this.damagePopups[i][3] < 16) {
					this.damagePopups[i][3]++;
					this.damagePopups[i][1] -= 2;
					ResourceCanvas.drawText(Integer
							.toString(this.damagePopups[i][2]),
							this.damagePopups[i][0], this.damagePopups[i][1],
							g);
				} else {
					this.damagePopups[i][2] = -1;
				}
			}
		}
	}

	/**
	 * Draws one battle sprite from the animation animations[1][animId]. In phases 6 and 8 the set
	 * frameSet plays once with timer as the frame index, then a flash starts and an end pose is
	 * held; side is 0 for the party and 1 for the enemy.
	 */
	private void drawBattleSprite(final Graphics g, final int animId, final int frameSet,
			final int x, final int y, final int side) {
		switch (this.phase) {
		case 6:
		case 8: {
			final int length = this.game.frameSets[this.animations[1][animId]][frameSet].length;
			if (this.phase == 6) {
				// Sound slot 1 starts at tick 5 for a plain attack and slot 2 at tick 8 for a
				// skill, judged by member 0's choice.
				final short skill = this.party[0][15];
				if (skill == -1 && this.timer == 5) {
					this.playMusic(1);
				} else if (skill != -1 && this.timer == 8) {
					this.playMusic(2);
				}
			}
			if (this.timer < length - 1) {
				this.game.drawSpriteGroup(g,
						this.game.frameSets[this.animations[1][animId]][frameSet], x, y,
						this.timer, -1, this.clipBounds);
				break;
			}
			// The flash starts once per animation, between two and six ticks after the last frame;
			// with 8 frames that is timer 10 to 12.
			if (!this.shaking && this.shakeCount == 0
					&& this.timer > length - 1 + 2
					&& this.timer < length - 1 + 6) {
				this.shaking = true;
			}
			// End pose: set 3 for the enemy after the party attack, set 4 for the party after the
			// enemy attack, otherwise idle set 0.
			int endFrameSet = 0;
			if (this.phase == 6 && side == 1) {
				endFrameSet = 3;
			} else if (this.phase == 8 && side == 0) {
				endFrameSet = 4;
			}
			this.game.drawSpriteGroup(g, this.game.frameSets[this.animations[1][animId]][endFrameSet],
					x, y, this.counters[0], -1, this.clipBounds);
			break;
		}
		default: {
			this.game.drawSpriteGroup(g, this.game.frameSets[this.animations[1][animId]][frameSet], x,
					y, this.counters[0], -1, this.clipBounds);
			break;
		}
		}
	}

	/**
	 * Draws the backdrop chosen by the current map id, the flash, the bars, the stage, both sides
	 * and the current phase's menu.
	 */
	private void drawBattle(Graphics g) {
		final int localID = this.packedCounter(2, 0, false);
		g.drawImage(this.images[this.imageIndex[localID]],
				ResourceCanvas.screenWidth / 2, ResourceCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		// For four paints the screen is filled alternately with black and a phase color, and the
		// origin is shifted vertically by -3 to 3 pixels for a shake.
		if ((this.phase == 6 || this.phase == 8) && this.shaking) {
			if (this.shakeCount < 4) {
				++this.shakeCount;
				g.setColor((this.timer % 2 == 0) ? 0 : ((this.phase == 8) ? 16711680 : 16777215));
				g.fillRect(0, 0, ResourceCanvas.screenWidth, ResourceCanvas.screenHeight);
				g.translate(0, this.random.nextInt() % 4);
			} else {
				this.shakeCount = 0;
				this.shaking = false;
			}
		}
		g.setColor(6709344);
		g.fillRect(4, 8, 40, 4);
		g.setColor(16703372);
		g.drawRect(4, 8, 40, 4);
		g.setColor(16646144);
		// Bar width is proportional to the pool: 60 of 100 left gives 60 * 40 / 100 - 1 = 23
		// pixels inside the 40-pixel frame.
		g.fillRect(5, 9, this.enemies[0][3] * 40 / this.enemies[0][2] - 1, 3);
		int barY = 8;
		int barX = ResourceCanvas.screenWidth - 4 - 40;
		// Each living member gets a pair of bars, the first against [3] * 20 plus bonus and the
		// second against [7] * 10 plus bonus; the first pair is at the top and later pairs at the
		// bottom.
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i][0] != -1 && this.party[i][9] == 1) {
				if (this.party[i][2] > 0) {
					g.setColor(6709344);
					g.fillRect(barX, barY, 40, 4);
					g.setColor(16703372);
					g.drawRect(barX, barY, 40, 4);
					g.setColor(16646144);
					g.fillRect(barX + 1, barY + 1, this.party[i][2] * 40
							/ (this.party[i][3] * 20 + this.getBonus(i, 0)) - 1,
							3);
					barY += 8;
					g.setColor(6709344);
					g.fillRect(barX, barY, 40, 4);
					g.setColor(16703372);
					g.drawRect(barX, barY, 40, 4);
					g.setColor(1070542);
					g.fillRect(barX + 1, barY + 1, this.party[i][8] * 40
							/ (this.party[i][7] * 10 + this.getBonus(i, 1)) - 1,
							3);
				}
			}
			barY = ResourceCanvas.screenHeight - 14;
		}
		this.game.drawVectorSprite(g, this.game.backdropFrames,
				ResourceCanvas.screenWidth / 2, this.stageY, 0, -1);
		this.drawActors(g);
		this.drawEnemies(g);
		switch (this.phase) {
		case 0: {
			// Four command icons 23 pixels apart; the selected one jitters by a pixel on odd
			// frames, and its name box is centred near it and kept on screen.
			int x = (ResourceCanvas.screenWidth - 96) / 2 + 12;
			int y = ResourceCanvas.screenHeight - 12;
			for (int i = 0; i < 4; ++i) {
				int offset = (i == this.menuIndex) ? (this.counters[0] % 2) : 0;
				this.game.drawVectorSprite(g, this.game.iconFrames, x, y,
						1, -1);
				this.game.drawVectorSprite(g, this.game.iconFrames, x + offset, y,
						0, i);
				x += 23;
			}
			g.setColor(16777185);
			int w = this.font
					.stringWidth(this.game.getText(16, this.menuIndex)) + 4;
			int boxX = (ResourceCanvas.screenWidth - 96) / 2 + 12
					+ this.menuIndex * 24;
			boxX -= w / 2;
			if (boxX < 0) {
				boxX = 2;
			} else if (boxX + w > ResourceCanvas.screenWidth) {
				boxX = ResourceCanvas.screenWidth - w - 2;
			}
			g.fillRoundRect(boxX, y - this.game.lineHeight - 12, w,
					this.game.lineHeight + 1, 6, 6);
			g.setColor(0);
			g.drawRoundRect(boxX, y - this.game.lineHeight - 12, w,
					this.game.lineHeight + 1, 6, 6);
			g.drawString(this.game.getText(16, this.menuIndex), boxX + 2, y - 13,
					Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
		case 4: {
			this.drawSkills(g);
			this.drawSoftKeys(g, 5);
			break;
		}
		case 5: {
			this.drawInventory(g);
			this.drawSoftKeys(g, 5);
			break;
		}
		}
	}

	/**
	 * Picks each living member's frame set from its action state: idle while nothing is chosen,
	 * attack or skill frames in phase 6, otherwise set 0 shifted 6 pixels left until phase 7 or
	 * later.
	 */
	private void drawActors(final Graphics g) {
		int offset = 6;
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i][0] != -1 && this.party[i][9] == 1) {
				if (this.party[i][2] > 0) {
					final short animId = this.party[i][0];
					if (this.party[i][16] < 0) {
						this.drawBattleSprite(g, animId, this.shakeOffset,
								this.party[i][13], this.party[i][14], 0);
					} else {
						switch (this.phase) {
						case 6: {
							// A plain attack uses set 1 while the state is below 5, plus the
							// variant in index 17; a skill uses its id plus 2 for member 0.
							if (this.party[i][15] == -1) {
								this.drawBattleSprite(g, animId,
										((this.party[i][16] < 5) ? 1 : 0)
												+ this.party[i][17],
										this.party[i][13], this.party[i][14], 0);
								break;
							}
							this.drawBattleSprite(g, animId, this.party[i][15]
									+ ((i == 0) ? 2 : 0), this.party[i][13],
									this.party[i][14], 0);
							break;
						}
						default: {
							if (this.phase > 6) {
								offset = 0;
							}
							this.drawBattleSprite(g, animId, 0, this.party[i][13] - offset,
									this.party[i][14], 0);
							break;
						}
						}
					}
				}
			}
		}
	}

	/**
	 * During the enemy attack of phase 8 the enemy uses set 1, or set 2 when the doubled strike is
	 * armed.
	 */
	private void drawEnemies(final Graphics g) {
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i][0] != -1 && this.enemies[i][3] > 0) {
				final short animId = this.enemies[i][0];
				if (this.phase == 8) {
					this.drawBattleSprite(g, animId, 1 + this.enemies[i][10],
							this.enemies[i][8], this.enemies[i][9], 1);
				} else {
					this.drawBattleSprite(g, animId, 0, this.enemies[i][8],
							this.enemies[i][9], 1);
				}
			}
		}
	}

	/**
	 * Draws the open screen over the map; the item screen shows soft keys only for usable items
	 * and a label box otherwise.
	 */
	private void drawScreen(final Graphics g) {
		switch (this.screen) {
		case 0: {
			// Five main menu icons 23 pixels apart in a centred 120-pixel strip, with the same
			// tooltip box as the battle command bar.
			int x = (ResourceCanvas.screenWidth - 120) / 2 + 12;
			final int y = ResourceCanvas.screenHeight - 12;
			for (int i = 0; i < 5; ++i) {
				int offset = (i == this.mainMenuIndex) ? (this.counters[0] % 2)
						: 0;
				this.game.drawVectorSprite(g, this.game.iconFrames, x, y, 1, -1);
				this.game.drawVectorSprite(g, this.game.iconFrames, x + offset, y, 2, i);
				x += 23;
			}
			g.setColor(16777185);
			final int w = this.font.stringWidth(this.game.getText(14, this.mainMenuIndex)) + 4;
			int boxX = (ResourceCanvas.screenWidth - 120) / 2 + 12 + this.mainMenuIndex * 24;
			boxX -= w / 2;
			if (boxX < 0) {
				boxX = 2;
			} else if (boxX + w > ResourceCanvas.screenWidth) {
				boxX = ResourceCanvas.screenWidth - w - 2;
			}
			g.fillRoundRect(boxX, y - this.game.lineHeight - 12, w, this.game.lineHeight + 1, 6, 6);
			g.setColor(0);
			g.drawRoundRect(boxX, y - this.game.lineHeight - 12, w, this.game.lineHeight + 1, 6, 6);
			g.drawString(this.game.getText(14, this.mainMenuIndex), boxX + 2, y - 13, Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
		case 1: {
			this.drawPartyStatus(g);
			this.drawLabelBox(g, 0, false);
			break;
		}
		case 2: {
			this.drawSkills(g);
			this.drawLabelBox(g, 0, false);
			break;
		}
		case 3: {
			this.drawEquipment(g);
			this.drawSoftKeys(g, 1);
			break;
		}
		case 4: {
			this.drawInventory(g);
			if (this.recordField(1, this.menuItems[this.menuScroll + this.menuCursor],
					1, 0, this.textBuffer, false) == 0) {
				this.drawSoftKeys(g, 5);
				break;
			}
			this.drawLabelBox(g, 0, false);
			break;
		}
		case 5: {
			this.drawInventory(g);
			this.drawSoftKeys(g, 3);
			break;
		}
		case 6: {
			this.drawInventory(g);
			this.drawSoftKeys(g, 7);
			break;
		}
		case 8: {
			this.drawBattle(g);
			this.drawDamagePopups(g);
			break;
		}
		}
	}

	/**
	 * Draws the object layer and the sprites in one pass so sprites fall between tiles in depth
	 * order. Rows run from cameraPos[3] to [5] and columns backward from [4] - 1 to [2]; each
	 * column step moves the pen by minus mapParams[6] and plus mapParams[7], and each row moves
	 * the row start by mapParams[9] and mapParams[8].
	 */
	private void drawMap(final Graphics g) {
		if (this.mapTiles == null) {
			return;
		}
		// toScreen gives the position of the first visited cell, the last visible column of the
		// first visible row; the scroll offset is added next.
		this.toScreen(this.cameraPos[4] - 1, this.cameraPos[3], this.cameraPos);
		int rowX = this.cameraPos[0] + this.cameraPos[6];
		int rowY = this.cameraPos[1] + this.cameraPos[7];
		int spriteIndex = 0;
		final int halfW = this.mapParams[10] >> 1;
		final int halfH = this.mapParams[11] >> 1;
		for (int i = this.cameraPos[3]; i < this.cameraPos[5]; ++i) {
			int x = rowX;
			int y = rowY;
			for (int j = this.cameraPos[4] - 1; j >= this.cameraPos[2]; --j) {
				boolean visible = false;
				// Layout types 0 and 1 skip the per-cell clip test because moveCamera already
				// limits the range to cells under the clip.
				if (this.mapParams[0] < 2
						|| (x + halfW > this.clipBounds[0] && y + halfH > this.clipBounds[1]
								&& x - halfW < this.clipBounds[2] && y - halfH < this.clipBounds[3])) {
					visible = true;
					// An object value v above 0 draws sprite set spriteSets[0][v - 1].
					final int tile = this.mapTiles[i][j] >> this.mapParams[2] & this.layerMasks[1];
					if (tile > 0) {
						this.game.drawSpriteGroup(g,
								this.game.frameSets[this.spriteSets[0][tile - 1]][0], x, y,
								this.counters[0], -1, this.clipBounds);
					}
				}
				Actor o;
				// sprites is sorted, so the index only moves forward: each sprite whose row is
				// before this row, or on it at this column or beyond, is consumed here and painted
				// only if this cell passed the clip test.
				for (; spriteIndex < this.sprites.size()
						&& ((o = (Actor) this.sprites.elementAt(spriteIndex)).state[1] <= i
								&& (o.state[1] != i || o.state[0] >= j)); ++spriteIndex) {
					if (visible) {
						o.paint(g, this.clipBounds);
					}
				}
				x -= this.mapParams[6];
				y += this.mapParams[7];
			}
			rowX += this.mapParams[9];
			rowY += this.mapParams[8];
		}
		// A second pass lets every sprite draw over all tiles.
		for (int k = 0; k < this.sprites.size(); ++k) {
			((Actor) this.sprites.elementAt(k)).paintAlt(g, this.clipBounds);
		}
	}

	/**
	 * Draws one strings[15] label, at the left edge when leftSide is true and at the right edge
	 * otherwise.
	 */
	private void drawLabelBox(Graphics graphics, int menuId, boolean leftSide) {
		int y = ResourceCanvas.screenHeight - this.game.lineHeight / 2 + 2;
		if (leftSide) {
			this.game.drawLabel(6, y, graphics, ResourceCanvas.getLine(this.game.strings[15],
					menuId), false, 14546333); return;
		}
		this.game.drawLabel(ResourceCanvas.screenWidth - 6,
				y, graphics, ResourceCanvas.getLine(this.game.strings[15],
				menuId), true, 14546333);
	}

	/**
	 * Shows frame 0 of cursor group 1 when items exist before the selection and frame 3 when items
	 * exist after it; lists of one item or less show neither.
	 */
	private void drawScrollArrows(final Graphics g) {
		int x = ResourceCanvas.screenWidth / 2 - 2;
		int y = ResourceCanvas.screenHeight - 16;
		if (this.menuCount > 1) {
			if (this.menuScroll + this.menuCursor > 0
					&& this.menuScroll + this.menuCursor < this.menuCount - 1) {
				this.game.drawVectorSprite(g, this.game.cursorFrames, x, y, 1, 0);
				this.game.drawVectorSprite(g, this.game.cursorFrames, x, y, 1, 3);
			} else {
				if (this.menuScroll + this.menuCursor == 0) {
					this.game.drawVectorSprite(g, this.game.cursorFrames, x, y, 1, 3);
					return;
				}
				if (this.menuScroll + this.menuCursor == this.menuCount - 1) {
					this.game.drawVectorSprite(g, this.game.cursorFrames, x, y, 1, 0);
				}
			}
		}
	}

	/**
	 * Spreads the strings over equal-width columns across the screen.
	 */
	private void drawLines(Graphics graphics, String[] lines, int x, int y) {
		for (int i = 0; i < lines.length; i++) {
			ResourceCanvas.drawText(lines[i], x + i * ResourceCanvas.screenWidth / lines.length, y, graphics);
		}
	}

	/**
	 * Lists the stat rows chosen by setMenuMode(1) for the selected member, with row labels from
	 * strings[8].
	 */
	private void drawPartyStatus(final Graphics g) {
		int w = ResourceCanvas.screenWidth - 6;
		int h = ResourceCanvas.screenHeight - 6;
		int x = (ResourceCanvas.screenWidth - w) / 2;
		int y = this.drawHeader(g, x, (ResourceCanvas.screenHeight - h) / 2, w, h) + 8;
		x += 4;
		final int level = this.levelForXp(this.party[this.selectedMember][1]);
		g.setColor(this.highlightColor);
		g.fillRect(x - 4, y + this.menuCursor * this.game.lineHeight,
				ResourceCanvas.screenWidth - 2 * (x - 4), this.game.lineHeight - 1);
		g.setColor(255, 255, 0);
		for (int i = this.menuScroll; i < this.menuScroll + this.visibleRows; ++i) {
			short stat = this.menuItems[i];
			ResourceCanvas.drawText(ResourceCanvas.getLine(
					this.game.strings[8], stat), x, y, g);
			switch (stat) {
			case 1: {
				// Row 1 shows experience over the next threshold, held at the last one: at level 2
				// the target is 30, at level 16 it stays 14290.
				ResourceCanvas.drawText(this.party[this.selectedMember][stat]
						+ "/" + this.levelThresholds[(level + 1 > this.levelThresholds.length - 1) ? (this.levelThresholds.length - 1)
										: (level + 1)],
								ResourceCanvas.screenWidth / 2, y, g);
				break;
			}
			// Rows 2 and 8 show the current pool over its maximum; rows 4 to 6 append the
			// equipment bonus after a plus sign when it is not zero.
			case 2: {
				ResourceCanvas.drawText(this.party[this.selectedMember][stat] + "/"
						+ (this.party[this.selectedMember][stat + 1] * 20
								+ this.getBonus(this.selectedMember, 0)), ResourceCanvas.screenWidth / 2, y, g);
				break;
			}
			case 4:
			case 5:
			case 6: {
				final int bonus = this
						.getBonus(this.selectedMember, stat);
				ResourceCanvas.drawText(this.party[this.selectedMember][stat]
						+ ((bonus == 0) ? "" : "+" + bonus), ResourceCanvas.screenWidth / 2, y, g);
				break;
			}
			case 8: {
				ResourceCanvas.drawText(this.party[this.selectedMember][stat] + "/"
						+ (this.party[this.selectedMember][stat - 1] * 10
								+ this.getBonus(this.selectedMember, 1)), ResourceCanvas.screenWidth / 2, y, g);
				break;
			}
			default: {
				ResourceCanvas.drawText(Integer.toString(this.party[this.selectedMember][stat]),
						ResourceCanvas.screenWidth / 2, y, g);
				break;
			}
			}
			y += this.game.lineHeight;
		}
		this.drawScrollArrows(g);
	}

	/**
	 * Draws the ground layer over the same cell walk as drawMap.
	 */
	private void drawMapLayers(final Graphics g) {
		if (this.mapTiles == null) {
			return;
		}
		this.toScreen(this.cameraPos[4] - 1, this.cameraPos[3], this.cameraPos);
		int rowX = this.cameraPos[0] + this.cameraPos[6];
		int rowY = this.cameraPos[1] + this.cameraPos[7];
		final int halfW = this.mapParams[10] >> 1;
		final int halfH = this.mapParams[11] >> 1;
		for (int i = this.cameraPos[3]; i < this.cameraPos[5]; ++i) {
			int x = rowX;
			int y = rowY;
			for (int j = this.cameraPos[4] - 1; j >= this.cameraPos[2]; --j) {
				final int tile;
				// Ground value v, doubled here, is drawn only when 2v fits within tileMasks, using
				// the part at index 2v - 2.
				if ((this.mapParams[0] < 2
						|| (x + halfW > this.clipBounds[0] && y + halfH > this.clipBounds[1]
								&& x - halfW < this.clipBounds[2] && y - halfH < this.clipBounds[3]))
						&& (tile = (this.mapTiles[i][j] >> this.mapParams[1] & this.layerMasks[0]) * 2) > 0
						&& tile <= this.tileMasks.length) {
					this.game.drawPart(g, this.tileMasks[tile - 2],
							x, y, this.clipBounds, 0);
				}
				x -= this.mapParams[6];
				y += this.mapParams[7];
			}
			rowX += this.mapParams[9];
			rowY += this.mapParams[8];
		}
	}

	/**
	 * Shows both equipment slots of the selected member, with tabIndex highlighting the slot a
	 * pick will change.
	 */
	private void drawEquipment(final Graphics g) {
		int w = ResourceCanvas.screenWidth - 6;
		int h = ResourceCanvas.screenHeight - 6;
		int x = (ResourceCanvas.screenWidth - w) / 2;
		int y = this.drawHeader(g, x, (ResourceCanvas.screenHeight - h) / 2, w, h) + this.game.lineHeight;
		x += 4;
		g.setColor(this.highlightColor);
		g.fillRect(x - 4, y + this.tabIndex * this.game.lineHeight, ResourceCanvas.screenWidth - 2 * (x - 4), this.game.lineHeight - 1);
		g.setColor(16777215);
		ResourceCanvas.drawText(ResourceCanvas.getLine(this.game.strings[12], 0),
				x, y, g);
		if (this.party[this.selectedMember][10] == -1) {
			this.textBuffer[0] = "----";
		} else {
			this.recordField(1, this.party[this.selectedMember][10], 0, 0,
					this.textBuffer, false);
		}
		g.drawString(this.textBuffer[0], ResourceCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.LEFT);
		y += this.game.lineHeight;
		ResourceCanvas.drawText(ResourceCanvas.getLine(this.game.strings[12], 1),
				x, y, g);
		if (this.party[this.selectedMember][11] == -1) {
			this.textBuffer[0] = "----";
		} else {
			this.recordField(1, this.party[this.selectedMember][11], 0, 0,
					this.textBuffer, false);
		}
		g.drawString(this.textBuffer[0], ResourceCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shared by the item, picker, battle item and shop lists: the shop shows prices and gold, the
	 * others owned counts. Below the list, the nonzero effect fields of the highlighted item
	 * appear two per line.
	 */
	private void drawInventory(final Graphics g) {
		int w = ResourceCanvas.screenWidth - 6;
		int h = ResourceCanvas.screenHeight - 6;
		int x = (ResourceCanvas.screenWidth - w) / 2;
		int y = (ResourceCanvas.screenHeight - h) / 2;
		this.game.drawFrame(g, x + 1, y + 1, w - 2, h - 2);
		y += 2;
		if (this.screen == 6) {
			this.drawLines(g, ResourceCanvas.splitLines(this.game.strings[18]), x, y);
			final String text = this.game.getText(17, 3);
			g.setColor(16777215);
			g.drawString(text + this.gold, ResourceCanvas.screenWidth - 8, ResourceCanvas.screenHeight - this.game.lineHeight * 3, Graphics.TOP | Graphics.RIGHT);
		} else {
			this.drawLines(g, ResourceCanvas.splitLines(this.game.strings[13]), x, y);
		}
		y += this.game.lineHeight + 2;
		x += 4;
		g.setColor(this.highlightColor);
		g.fillRect(x - 4, y + this.menuCursor * this.game.lineHeight,
				ResourceCanvas.screenWidth - 2 * (x - 4), this.game.lineHeight - 1);
		g.setColor(255, 255, 0);
		for (int i = this.menuScroll; i < this.menuScroll + this.visibleRows; ++i) {
			final short item = this.menuItems[i];
			this.recordField(1, item, 0, 0, this.textBuffer, false);
			ResourceCanvas.drawText(this.textBuffer[0], x, y, g);
			if (this.screen == 6) {
				final int price = this.recordField(1, item, 9, 0,
						this.textBuffer, false);
				ResourceCanvas.drawText(Integer.toString(price), x + ResourceCanvas.screenWidth / 2, y, g);
			} else {
				ResourceCanvas.drawText(Integer.toString(this.inventory[item]),
						x + ResourceCanvas.screenWidth / 2, y, g);
			}
			y += this.game.lineHeight;
		}
		// With an empty list the entry at the cursor is -1 and no effects are shown.
		final short selected = this.menuItems[this.menuCursor + this.menuScroll];
		int statY = ResourceCanvas.screenHeight - 4 * this.game.lineHeight + 5;
		if (selected != -1) {
			int statX = x;
			final int[] effects = this.applyItem(-1, selected);
			int shown = 0;
			for (int j = 0; j < effects.length; ++j) {
				if (effects[j] > 0) {
					ResourceCanvas.drawText(this.game.getText(20, j) + ": +" + effects[j], statX, statY, g);
					statX = ResourceCanvas.screenWidth / 2;
					if (++shown % 2 == 0) {
						statX = x;
						statY += this.game.lineHeight;
					}
				}
			}
		}
		this.drawScrollArrows(g);
	}

	/**
	 * Lists the selected member's known skills with levels shown one-based.
	 */
	private void drawSkills(final Graphics g) {
		int w = ResourceCanvas.screenWidth - 6;
		int h = ResourceCanvas.screenHeight - 6;
		int x = (ResourceCanvas.screenWidth - w) / 2;
		int y = this.drawHeader(g, x, (ResourceCanvas.screenHeight - h) / 2, w, h) + 8;
		x += 4;
		this.drawLines(g, ResourceCanvas.splitLines(this.game.strings[10]), x, y);
		y += this.game.lineHeight + 2;
		g.setColor(this.highlightColor);
		g.fillRect(x - 4, y + this.menuCursor * this.game.lineHeight, ResourceCanvas.screenWidth - 2 * (x - 4), this.game.lineHeight - 1);
		g.setColor(255, 255, 0);
		for (int i = this.menuScroll; i < this.menuScroll + this.visibleRows; ++i) {
			short skill = this.menuItems[i];
			ResourceCanvas.drawText(ResourceCanvas.getLine(this.game.strings[11], skill), x, y, g);
			ResourceCanvas.drawText(Integer.toString(1 + this.getSkillLevel(this.selectedMember, skill)), x + ResourceCanvas.screenWidth / 2, y, g);
			y += this.game.lineHeight;
		}
		this.drawScrollArrows(g);
	}

	/**
	 * Draws the frame, the portrait outside battle, the member's name and one-based level, and
	 * returns the y where the list below begins.
	 */
	private int drawHeader(final Graphics g, int x, int y, final int w, final int h) {
		this.game.drawFrame(g, x + 1, y + 1, w - 2, h - 2);
		final int level = this.levelForXp(this.party[this.selectedMember][1]);
		y += 2;
		g.setColor(16777215);
		x += 4;
		if (this.screen != 8) {
			g.drawRect(x, y, 32, 32);
			this.hero.paintHint(g, x + 16, y + 24, this.fullBounds);
		}
		y += 4;
		ResourceCanvas.drawText(ResourceCanvas.getLine(this.game.strings[9], this.selectedMember), ResourceCanvas.screenWidth / 2, y, g);
		y += this.game.lineHeight;
		ResourceCanvas.drawText(ResourceCanvas.getLine(this.game.strings[8], 0) + (level + 1), ResourceCanvas.screenWidth / 2, y, g);
		return y + this.game.lineHeight;
	}

	/**
	 * With mode -1 it rolls the attack value of member index from attack, the chosen skill, both
	 * equipped items and level; any other mode rolls for enemy row index. A random 0 to 19 is
	 * added. Using a skill also charges its cost from index 8 and adds 5 to its use count, so each
	 * call for a member with a skill chosen changes state.
	 */
	private int rollAttack(final int index, final int mode) {
		final short skill = this.party[index][15];
		int result;
		if (mode == -1) {
			int attack = this.party[index][4];
			int defense = this.party[index][5];
			if (skill != -1) {
				final int skillLevel = this.getSkillLevel(index, skill);
				attack += this.statTable[skill][skillLevel][1];
				defense += this.statTable[skill][skillLevel][2];
				this.skillState[index][skill][1] += 5;
				this.party[index][8] -= this.statTable[skill][skillLevel][3];
			}
			final short weapon = this.party[index][10];
			final short tool = this.party[index][11];
			int weaponBonus;
			if (weapon == -1) {
				weaponBonus = 0;
			} else {
				weaponBonus = this.recordField(1, weapon, 4, 0, this.textBuffer, false);
				attack += this.recordField(1, weapon, 6, 0, this.textBuffer, false);
				defense += this.recordField(1, weapon, 7, 0, this.textBuffer, false);
			}
			if (tool != -1) {
				attack += this.recordField(1, tool, 6, 0, this.textBuffer, false);
				defense += this.recordField(1, tool, 7, 0, this.textBuffer, false);
			}
			// Member 0 weighs attack twice: level 0 with attack 160 (10 plus a level-0 skill's
			// 150) and no weapon gives (0 + 320 - 20) / 4 = 75 before the random part. Other
			// members add attack and defense instead.
			if (index == 0) {
				result = (this.levelForXp(this.party[index][1] + 1) * 3 + attack
						* 2 - 20)
						/ 4
						+ weaponBonus;
			} else {
				result = (this.levelForXp(this.party[index][1] + 1) * 2 + (attack + defense)
						- 20)
						/ 4
						+ weaponBonus;
			}
		} else {
			// Enemy example: level 3 with fields 5 and 6 at 10 gives (6 + 10 + 10 - 20) / 4 = 1
			// before the random part.
			result = (this.enemies[index][1] * 2 + this.enemies[index][5] + this.enemies[index][6] - 20) / 4;
		}
		return result + Math.abs(this.random.nextInt() % 20);
	}

	/**
	 * Percentage of the enemy's roll that lands on the member, lowered by evade plus item evade:
	 * member 0 at enemy level 0 with evade 100 gets 100 - 200 / 8 = 75. Other members also count
	 * defense twice and use divisor level + 9.
	 */
	private int getHitChance(final int member, final int enemyLevel) {
		int evade = this.party[member][6];
		int defense = this.party[member][5];
		final short weapon = this.party[member][10];
		final short tool = this.party[member][11];
		if (weapon != -1) {
			evade += this.recordField(1, weapon, 5, 0, this.textBuffer, false);
			defense += this.recordField(1, weapon, 7, 0, this.textBuffer, false);
		}
		if (tool != -1) {
			evade += this.recordField(1, tool, 5, 0, this.textBuffer, false);
			defense += this.recordField(1, tool, 7, 0, this.textBuffer, false);
		}
		int chance;
		if (member == 0) {
			chance = 100 - evade * 2 / (enemyLevel + 8);
		} else {
			chance = 100 - (evade + defense * 2) / (enemyLevel + 9);
		}
		return chance;
	}

	/**
	 * Sums one item field over both equipped items: stat 0 reads field 8 scaled by 20, stat 1
	 * reads field 10 scaled by 10, and stats 4, 5 and 6 read fields 6, 7 and 5. Any other stat
	 * reads field 0, which recordField answers with 0.
	 */
	private int getBonus(final int member, final int stat) {
		int bonus = 0;
		int field = 0;
		switch (stat) {
		case 0: {
			field = 8;
			break;
		}
		case 1: {
			field = 10;
			break;
		}
		case 4: {
			field = 6;
			break;
		}
		case 5: {
			field = 7;
			break;
		}
		case 6: {
			field = 5;
			break;
		}
		}
		if (this.party[member][10] != -1) {
			bonus = this.recordField(1, this.party[member][10], field, 0, this.textBuffer,
					false);
		}
		if (this.party[member][11] != -1) {
			bonus += this.recordField(1, this.party[member][11], field, 0, this.textBuffer,
					false);
		}
		if (stat == 0) {
			bonus *= 20;
		} else if (stat == 1) {
			bonus *= 10;
		}
		return bonus;
	}

	/**
	 * Counts living in-party members and enemy rows with an animation id; enemies count whether or
	 * not their pool is empty.
	 */
	private int[] countAlive() {
		final int[] counts = { 0, 0 };
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i][0] != -1 && this.party[i][9] == 1
					&& this.party[i][2] > 0) {
				++counts[0];
			}
		}
		for (int j = 0; j < this.enemies.length; ++j) {
			if (this.enemies[j][0] != -1) {
				++counts[1];
			}
		}
		return counts;
	}

	/**
	 * Finds the level whose range [threshold, next threshold) holds xp: xp 25 stops at 2 since 20
	 * <= 25 < 30. Values at or above the last threshold give the last index, 16, and so do
	 * negative values.
	 */
	private int levelForXp(final int xp) {
		short level = 0;
		if (xp < this.levelThresholds[this.levelThresholds.length - 1]) {
			while (level < this.levelThresholds.length - 1
					&& (xp < this.levelThresholds[level] || xp >= this.levelThresholds[level + 1])) {
				++level;
			}
			return level;
		}
		level = (short) (this.levelThresholds.length - 1);
		return level;
	}

	/**
	 * Offsets the screen point (x, y) by distance units of movement in a direction, converting
	 * through the map's step sizes divided by the tile height, and returns cameraPos with the
	 * result in entries 0 and 1.
	 */
	final short[] tileToScreen(final int x, final int y, final int distance,
			final int direction) {
		final int dx = distance * GameScreen.directions[direction][0];
		final int dy = distance * GameScreen.directions[direction][1];
		final int offsetX = dx * this.mapParams[6] / this.mapParams[11] + dy
				* this.mapParams[9] / this.mapParams[11];
		final int offsetY = dy * this.mapParams[8] / this.mapParams[11] + -dx
				* this.mapParams[7] / this.mapParams[11];
		this.cameraPos[0] = (short) (x + offsetX);
		this.cameraPos[1] = (short) (y + offsetY);
		return this.cameraPos;
	}

	/**
	 * Non-negative random value, reduced below bound only when bound is positive.
	 */
	protected final int randomInt(final int bound) {
		int value = Math.abs(this.random.nextInt());
		if (bound > 0) {
			value %= bound;
		}
		return value;
	}

	/**
	 * Reads or writes one byte of a map's slot, with an id below 0 meaning the current map.
	 * Returns 7 when the slot does not exist or index lies outside it, the stored byte on a read,
	 * and 0 after a write.
	 */
	final byte slotByte(int id, final int index, final int value,
			final boolean set) {
		if (id < 0) {
			id = this.packedCounter(2, 0, false);
		}
		final byte[] slot;
		if ((slot = this.saveSlots[id]) == null) {
			return 7;
		}
		if (index < 0 || index >= slot.length) {
			return 7;
		}
		if (set) {
			slot[index] = (byte) value;
		} else {
			return slot[index];
		}
		return 0;
	}

	/**
	 * Indexes 0 to 3 are bytes of counters[1], so index 2 is bits 16 to 23. For 4 and 5 the shift
	 * index * 16 is 64 or 80, and Java keeps only its low five bits, so 4 is the low half and 5
	 * the high half of counters[2]. Values are not masked before writing.
	 */
	private int packedCounter(final int index, final int value, final boolean set) {
		int result = 0;
		if (set) {
			if (index < 4) {
				final int shift = index * 8;
				this.counters[1] &= ~(255 << shift);
				this.counters[1] |= value << shift;
			} else {
				final int shift = index * 16;
				this.counters[2] &= ~(65535 << shift);
				this.counters[2] |= value << shift;
			}
		} else if (index < 4) {
			result = (this.counters[1] >> index * 8 & 0xFF);
		} else {
			result = (this.counters[2] >> index * 16 & 0xFFFF);
		}
		return result;
	}

	/**
	 * Same search as levelForXp over column 0 of the skill's statTable rows: skill 0 with 25 use
	 * points is level 1, since 20 <= 25 < 30, and 80 or more gives level 4.
	 */
	private int getSkillLevel(final int member, final int skill) {
		short level = 0;
		if (this.skillState[member][skill][1] < this.statTable[skill][this.statTable[skill].length - 1][0]) {
			while (level < this.statTable[skill].length - 1
					&& (this.skillState[member][skill][1] < this.statTable[skill][level][0] || this.skillState[member][skill][1] >= this.statTable[skill][level + 1][0])) {
				++level;
			}
			return level;
		}
		level = (short) (this.statTable[skill].length - 1);
		return level;
	}

	/**
	 * Converts a cell to the screen position of its centre before scrolling: x = mapParams[6] *
	 * col + mapParams[9] * row and y = mapParams[8] * row + mapParams[7] * (columns - col - 1),
	 * plus half a tile, and another half tile in x for layout type 5. Writes into out, or
	 * cameraPos when out is null.
	 */
	final short[] toScreen(final int col, final int row, short[] out) {
		if (out == null) {
			out = this.cameraPos;
		}
		out[0] = (short) (this.mapParams[6] * col + this.mapParams[9] * row);
		out[1] = (short) (this.mapParams[8] * row + this.mapParams[7] * (this.cameraPos[10] - col - 1));
		if (this.mapParams[0] == 5) {
			out[0] += this.mapParams[10] >> 1;
		}
		out[0] += this.mapParams[10] >> 1;
		out[1] += this.mapParams[11] >> 1;
		return out;
	}

	/**
	 * Inserts a visible actor into sprites by binary search on timing, ascending: with timings 1,
	 * 3, 5, a new 4 ends with low 1 and goes in at 2, giving 1, 3, 4, 5. Ties go after the equal
	 * element found. Hidden actors are left out and false is returned.
	 */
	private boolean addEntity(final Actor actor) {
		if (!actor.updateVisible(this.clipBounds)) {
			return false;
		}
		if (this.sprites.size() == 0) {
			this.sprites.addElement(actor);
		} else {
			final int timing = actor.timing(this.mapParams[0]);
			int low = 0;
			int high = this.sprites.size() - 1;
			int mid = high / 2;
			if (timing <= ((Actor) this.sprites.elementAt(0)).timing(this.mapParams[0])) {
				this.sprites.insertElementAt(actor, 0);
			} else if (timing >= ((Actor) this.sprites.elementAt(high)).timing(
					this.mapParams[0])) {
				this.sprites.insertElementAt(actor, high + 1);
			} else {
				while (high - low > 1) {
					final int midTiming = ((Actor) this.sprites.elementAt(mid)).timing(this.mapParams[0]);
					if (timing == midTiming) {
						low = mid;
						break;
					}
					if (timing > midTiming) {
						low = mid;
					} else {
						high = mid;
					}
					mid = (low + high) / 2;
				}
				this.sprites.insertElementAt(actor, low + 1);
			}
		}
		return true;
	}

	/**
	 * True only while no screen is open over the map.
	 */
	protected final boolean isMapOnly() {
		if (this.screen == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the first nonempty record of the save store after an optional confirmation; a refusal
	 * returns true without loading. Fields are read in saveGame's order, and the map is loaded
	 * before the entity states because loadMap creates the entities that read them. Any failure is
	 * swallowed and leaves the result false.
	 */
	final boolean loadGame(final boolean confirm) {
		if (confirm && !this.game.hasText(this.game
				.getText(6, -1))) {
			return true;
		}
		this.reset();
		this.game.unloadMapData(this);
		boolean loaded = false;
		try {
			this.busy = true;
			RecordStore recordStore = RecordStore.openRecordStore(this.saveStoreName, true);
			int i = 1;
			while (i < recordStore.getNextRecordID()) {
				byte[] record;
				if (recordStore.getRecordSize(i) <= 0 || (record = recordStore.getRecord(i)) == null) {
					++i;
					continue;
				}
				final ByteArrayInputStream in = new ByteArrayInputStream(
						record, 0, record.length);
				final DataInputStream dataInputStream = new DataInputStream(
						in);
				try {
					this.gold = dataInputStream.readInt();
					for (int j = 0; j < this.inventory.length; ++j) {
						this.inventory[j] = dataInputStream.readByte();
					}
					for (int k = 0; k < this.party.length; ++k) {
						for (int l = 0; l < this.party[k].length; ++l) {
							this.party[k][l] = dataInputStream.readShort();
						}
					}
					for (int member = 0; member < this.skillState.length; ++member) {
						for (int skill = 0; skill < this.skillState[member].length; ++skill) {
							this.skillState[member][skill][0] = dataInputStream
									.readShort();
							this.skillState[member][skill][1] = dataInputStream
									.readShort();
						}
					}
					this.soundOn = dataInputStream.readBoolean();
					this.counters = (int[]) ResourceCanvas.readArray(
							dataInputStream, 0, 1);
					for (int slot = 0; slot < this.saveSlots.length; ++slot) {
						final byte length;
						if ((length = dataInputStream.readByte()) == 0) {
							this.saveSlots[slot] = null;
						} else {
							this.saveSlots[slot] = new byte[length];
							dataInputStream.read(this.saveSlots[slot]);
						}
					}
					this.flags = (int[]) ResourceCanvas.readArray(
							dataInputStream, 0, 1);
					this.hero.load(dataInputStream);
					this.hero.active = dataInputStream.readBoolean();
					// tileX -1 keeps the hero's loaded position and only refreshes its frames.
					if (this.loadMap(
							this.packedCounter(2, 0, false), -1, -1, 0)) {
						for (int e = 0; e < this.entities.size(); ++e) {
							((Actor) this.entities.elementAt(e)).load(dataInputStream);
						}
						this.moveCamera(this.hero.position[0], this.hero.position[1], false, true);
						// State 3 makes the next updateFrame go straight to play without running
						// the map entry events.
						this.packedCounter(0, 3, true);
						loaded = true;
						this.gameOver = false;
					}
				} catch (Exception ex) {}
				dataInputStream.close();
				break;
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {}
		System.gc();
		return loaded;
	}

	/**
	 * Loads map data through the canvas and rebuilds the entity list from its tiles; on failure it
	 * shows a message, sets gameOver and returns false.
	 */
	private boolean loadMap(final int mapId, final int tileX, final int tileY,
			final int direction) {
		if (!this.game.loadMapData(mapId, this, true)) {
			this.game.showText(ResourceCanvas.formatText(this.game.strings[9],
							new String[] { "" + mapId }), null);
			this.gameOver = true;
			return false;
		}
		this.tileSize[0] = this.mapParams[10];
		this.tileSize[1] = this.mapParams[11];
		// Records the map id; clearing counters[2] cancels both script countdowns.
		this.packedCounter(2, mapId, true);
		this.counters[2] = 0;
		if (this.spriteSets[1].length > 0) {
			final byte set = this.spriteSets[1][0];
			if (tileX >= 0) {
				this.hero.init(tileX, tileY, this.game.frameSets[set],
						this.game.frameSetFlags[set], 0);
				this.hero.setDirection(direction, this.hero.active ? 1 : 0);
			} else {
				this.hero.frames = this.game.frameSets[set];
				this.hero.flags = this.game.frameSetFlags[set];
			}
		}
		this.entities.removeAllElements();
		// First visit: slot bytes start at 1 and state 2 runs the entry events; a revisit uses
		// state 1, which skips event list 0.
		if (this.saveSlots[mapId] == null) {
			this.saveSlots[mapId] = new byte[this.scriptTables.length + 1];
			for (int i = 0; i < this.saveSlots[mapId].length; ++i) {
				this.saveSlots[mapId][i] = 1;
			}
			this.packedCounter(0, 2, true);
		} else {
			this.packedCounter(0, 1, true);
		}
		for (int j = 0; j < this.mapTiles.length; ++j) {
			for (int k = 0; k < this.mapTiles[j].length; ++k) {
				final int spriteTile = this.mapTiles[j][k] >> this.mapParams[3] & this.layerMasks[2];
				final int triggerTile = this.mapTiles[j][k] >> this.mapParams[4] & this.layerMasks[3];
				// One actor per cell with a sprite or trigger value, scanned row by row; saved
				// entity states rely on this order being the same for the same map.
				if (spriteTile > 0 || triggerTile > 0) {
					final Actor actor = new Actor(this, 0, 0);
					int actorFlags = 0;
					int[][] frames = null;
					int col = k;
					int row = j;
					if (spriteTile > 0) {
						final byte set = this.spriteSets[1][spriteTile - 1];
						actorFlags = this.game.frameSetFlags[set];
						frames = this.game.frameSets[set];
					} else if (triggerTile > 0) {
						// A trigger-only cell on an edge is moved one cell outside the map, for
						// example column 0 becomes -1.
						if (col == 0) {
							--col;
						}
						if (row == 0) {
							--row;
						}
						if (col == this.mapTiles[0].length - 1) {
							++col;
						}
						if (row == this.mapTiles.length - 1) {
							++row;
						}
					}
					actor.init(col, row, frames, actorFlags, triggerTile);
					this.entities.addElement(actor);
				}
			}
		}
		return true;
	}

	/**
	 * Starts from the reset state, enters play state 4 and runs the global event list 0 once.
	 */
	final boolean newGame() {
		this.reset();
		this.packedCounter(0, 4, true);
		this.runEventList(0, false);
		return true;
	}

	/**
	 * Returns another entity overlapping the box, self when terrain or the map edge blocks it, or
	 * null when the box is free. The point is converted to map pixels and boxed by the half-sizes.
	 * When pushing from phase 0, an entity without frames is returned only if its event 4 returns
	 * true.
	 */
	final Actor findEntityAt(final int x, final int y, final int halfWidth,
			final int halfHeight, final Actor self, final boolean pushing) {
		final short[] pos = this.screenToMap(x, y, null, false);
		final short posX = pos[0];
		final short posY = pos[1];
		final int col = pos[0] / this.tileSize[0];
		final int row = pos[1] / this.tileSize[1];
		final short[] box = { (short) (pos[0] - halfWidth), (short) (pos[1] - halfHeight),
				(short) (pos[0] + halfWidth), (short) (pos[1] + halfHeight) };
		if (self != this.hero && this.hero.overlaps(box)) {
			return this.hero;
		}
		for (int i = 0; i < this.entities.size(); ++i) {
			Actor other;
			if ((other = (Actor) this.entities.elementAt(i)) != self && other.overlaps(box)) {
				if (!pushing || other.frames != null || self.getPhase() != 0) {
					return other;
				}
				if (other.update(4, 0)) {
					return other;
				}
			}
		}
		// Terrain is tested only inside the map; a box reaching outside returns self.
		if (box[0] >= 0 && box[1] >= 0 && box[2] < this.cameraPos[10] * this.tileSize[0]
				&& box[3] < this.cameraPos[11] * this.tileSize[1]) {
			final byte halfTileW = (byte) (this.tileSize[0] >> 1);
			final byte halfTileH = (byte) (this.tileSize[1] >> 1);
			final int dx = posX - (col * this.tileSize[0] + halfTileW);
			final int dy = posY - (row * this.tileSize[1] + halfTileH);
			int colStart = -1;
			int rowStart = -1;
			int cellX = (col - 1) * this.tileSize[0];
			int cellY = (row - 1) * this.tileSize[1];
			// Picks the 2 by 2 block of cells nearest the point: the cell and its right or lower
			// neighbours when the point lies past the centre, otherwise its left or upper ones.
			if (dx > 0) {
				++colStart;
				cellX += this.tileSize[0];
			}
			if (dy > 0) {
				++rowStart;
				cellY += this.tileSize[1];
			}
			// Offsets of the quarters for mask bits 0 to 3: top-left, top-right, bottom-right,
			// bottom-left.
			final byte[][] quarters = { { 0, 0 }, { halfTileW, 0 }, { halfTileW, halfTileH }, { 0, halfTileH } };
			for (int rowStep = 0; rowStep < 2; ++rowStep) {
				for (int colStep = 0; colStep < 2; ++colStep) {
					int tileX;
					int tileY;
					if ((tileX = col + colStart + colStep) >= 0 && tileX < this.cameraPos[10]
							&& (tileY = row + rowStart + rowStep) >= 0 && tileY < this.cameraPos[11]) {
						int tile;
						if ((tile = this.mapTiles[tileY][tileX] >> this.mapParams[2] & this.layerMasks[1]) > 0) {
							final byte set = this.spriteSets[0][tile - 1];
							int info;
							// Object tiles whose info bits 4 to 9 are zero block their whole cell;
							// others block a box centred in the cell with half-sizes from info
							// bits 16 to 23 and 24 to 31.
							if (((info = this.game.frameSetFlags[set]) >> 4 & 0x3f) == 0) {
								final short[] cell = { (short) (cellX + colStep * this.tileSize[0]), (short) cellY, 0, 0 };
								cell[2] = (short) (cell[0] + this.tileSize[0]);
								cell[3] = (short) (cell[1] + this.tileSize[1]);
								if (ResourceCanvas.intersects(box, cell)) {
									return self;
								}
							} else {
								final int boundW = info >> 16 & 0xff;
								final int boundH = info >> 24 & 0xff;
								final int centerTileX = cellX + (this.tileSize[0] >> 1) + colStep * this.tileSize[0];
								final int centerTileY = cellY + (this.tileSize[1] >> 1);
								if (ResourceCanvas.intersects(box,
										new short[] { (short) (centerTileX - boundW), (short) (centerTileY - boundH),
												(short) (centerTileX + boundW), (short) (centerTileY + boundH) })) {
									return self;
								}
							}
						}
						final short[] cell = { (short) (cellX + colStep * this.tileSize[0]), (short) cellY, 0, 0 };
						cell[2] = (short) (cell[0] + this.tileSize[0]);
						cell[3] = (short) (cell[1] + this.tileSize[1]);
						if (ResourceCanvas.intersects(box, cell)) {
							int mask;
							// Ground value 0 blocks the cell, and mask 15 blocks it whole;
							// quarters tested below are inset by 2 pixels on each side.
							if ((mask = (this.mapTiles[tileY][tileX] >> this.mapParams[1] & this.layerMasks[0]) * 2) < 2) {
								return self;
							}
							if (this.tileMasks[mask - 1] == 15) {
								return self;
							}
							if (this.tileMasks[mask - 1] != 0) {
								// each set bit blocks one quarter of the tile
								for (int q = 0; q < 4; ++q) {
									if ((this.tileMasks[mask - 1] >> q & 1) != 0) {
										final short[] part = { (short) (cellX + colStep * this.tileSize[0] + quarters[q][0] + 2),
												(short) (cellY + quarters[q][1] + 2), 0, 0 };
										part[2] = (short) (part[0] + halfTileW - 4);
										part[3] = (short) (part[1] + halfTileH - 4);
										if (ResourceCanvas.intersects(box, part)) {
											return self;
										}
									}
								}
							}
						}
					}
				}
				cellY += this.tileSize[1];
			}
			return null;
		}
		return self;
	}

	/**
	 * Plays audio slot index, first closing every other player so only one stays open; the player
	 * is created from the resource on first use and started only when not already started. Does
	 * nothing with sound off, and errors are ignored.
	 */
	private void playMusic(final int index) {
		if (!this.soundOn) {
			return;
		}
		for (int i = 0; i < this.players.length; ++i) {
			if (index != i && this.players[i] != null) {
				this.players[i].close();
				this.players[i] = null;
			}
		}
		try {
			if (this.players[index] == null) {
				this.audioStream = this.getClass().getResourceAsStream(this.audioPaths[index * 2]);
				this.players[index] = Manager.createPlayer(this.audioStream, this.audioPaths[index * 2 + 1]);
			}
			if (this.players[index].getState() != Player.STARTED) {
				this.players[index].start();
			}
		} catch (Exception ex) {}
	}

	/**
	 * Maps a screen point back toward a cell by solving toScreen's two linear equations, dividing
	 * by mapParams[7] * mapParams[9] + mapParams[6] * mapParams[8]. With toTile false the
	 * numerators are first scaled by tile size, giving map pixel coordinates; with toTile true a
	 * negative result becomes -1.
	 */
	final short[] screenToMap(final int x, final int y, short[] out, final boolean toTile) {
		if (out == null) {
			out = this.cameraPos;
		}
		int rowValue = this.mapParams[7] * x + this.mapParams[6] * y - this.cameraPos[10] * this.mapParams[7] * this.mapParams[6];
		if (!toTile) {
			rowValue *= this.tileSize[1];
		}
		if (rowValue < 0 && toTile) {
			out[1] = -1;
		} else {
			out[1] = (short) (rowValue / (this.mapParams[7] * this.mapParams[9] + this.mapParams[6] * this.mapParams[8]));
		}
		int colValue = this.mapParams[8] * x - this.mapParams[9] * y + this.mapParams[9] * this.mapParams[7] * this.cameraPos[10];
		if (!toTile) {
			colValue *= this.tileSize[0];
		}
		if (colValue < 0 && toTile) {
			out[0] = -1;
		} else {
			out[0] = (short) (colValue / (this.mapParams[6] * this.mapParams[8] + this.mapParams[9] * this.mapParams[7]));
		}
		return out;
	}

	/**
	 * On a confirmed save, exit events run (global, local, then entities) so scripts store their
	 * state before saveGame. Declining or not asking still closes the menu and returns true.
	 */
	final boolean confirmSave(final boolean confirm) {
		if (confirm && this.game.hasText(this.game
				.getText(7, -1))) {
			this.runEventList(3, false);
			this.runEventList(3, true);
			this.notifyEntities(3, 0);
			if (!this.saveGame()) {
				this.game.showText(this.game.getText(4, 5), null);
				return false;
			}
		}
		this.game.unloadMapData(this);
		return true;
	}

	/**
	 * Reads the sound setting from the first nonempty record of its own store; missing or broken
	 * data keeps the current value.
	 */
	private void loadSound() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("sound", true);
			int i = 1;
			while (i < recordStore.getNextRecordID()) {
				final byte[] record;
				if (recordStore.getRecordSize(i) <= 0 || (record = recordStore.getRecord(i)) == null) {
					++i;
					continue;
				}
				final ByteArrayInputStream in = new ByteArrayInputStream(record, 0, record.length);
				final DataInputStream dataInputStream = new DataInputStream(in);
				try {
					this.soundOn = dataInputStream.readBoolean();
				} catch (Exception ex) {}
				dataInputStream.close();
				break;
			}
			recordStore.closeRecordStore();
		} catch (Exception ex2) {}
	}

	/**
	 * Returns the run to new-game values: no map slots, flags or counters (so state 0), 400 gold,
	 * empty inventory and the default party.
	 */
	private void reset() {
		for (int i = 0; i < this.saveSlots.length; ++i) {
			this.saveSlots[i] = null;
		}
		for (int i = 0; i < this.flags.length; ++i) {
			this.flags[i] = 0;
		}
		for (int i = 0; i < this.counters.length; ++i) {
			this.counters[i] = 0;
		}
		this.gameOver = false;
		this.screen = -1;
		this.gold = 400;
		this.selectedMember = 0;
		for (int i = 0; i < this.inventory.length; ++i) {
			this.inventory[i] = 0;
		}
		for (int i = 0; i < this.party.length; ++i) {
			for (int j = 0; j < this.party[i].length; ++j) {
				this.party[i][j] = this.defaultParty[i][j];
			}
		}
		for (int i = 0; i < this.skillState.length; ++i) {
			for (int j = 0; j < this.skillState[i].length; ++j) {
				this.skillState[i][j][0] = this.defaultSkillState[i][j][0];
				this.skillState[i][j][1] = this.defaultSkillState[i][j][1];
			}
		}
	}

	/**
	 * Marks every member as having no action and no skill and disarms the enemy's doubled strike.
	 */
	private void clearTurnState() {
		for (int i = 0; i < this.party.length; ++i) {
			this.party[i][15] = -1;
			this.party[i][16] = -1;
		}
		this.enemies[0][10] = 0;
	}

	/**
	 * Runs one game tick and returns true only when the game is over. The state in packedCounter 0
	 * chooses the work: 2 runs the map entry events and falls into 1, which runs the per-entry
	 * events and falls into 3, which switches to 4; 4 is normal play and 5 pauses.
	 */
	final boolean updateFrame(final int keyCode) {
		if (this.gameOver) {
			return true;
		}
		++this.counters[0];
		final int state = this.packedCounter(0, 0, false);
		// A pending transition fades out and back in around clearing busy.
		if (this.busy) {
			this.game.fadeEffect(-1);
			this.busy = false;
			this.game.fadeEffect(1);
			this.game.resetKeys();
		}
		switch (state) {
		case 2: {
			this.runEventList(0, true);
			this.notifyEntities(0, 0);
		}
		case 1: {
			this.runEventList(1, true);
			this.notifyEntities(1, 0);
			this.redrawFlags |= 3;
		}
		case 3: {
			this.packedCounter(0, 4, true);
			break;
		}
		// In play: map music while on the map, key -6 opens the main menu, key 49 interacts, then
		// the hero or the open screen gets the key.
		case 4: {
			if (this.screen == -1) {
				this.playMusic(0);
			}
			if (keyCode == -6 && this.screen == -1) {
				this.screen = 0;
				this.game.resetKeys();
				return false;
			}
			if (keyCode == 49 && this.screen == -1) {
				this.interactWithTarget();
			}
			if (this.screen == -1) {
				// If the hero's update returns true the tick ends here, skipping the countdowns
				// and the repaint; otherwise the entities get the key.
				if (!this.hero.update(-1, keyCode)) {
					this.notifyEntities(-1, keyCode);
					break;
				}
				return false;
			} else {
				this.handleScreenKey(keyCode);
				this.game.repaintNow();
				break;
			}
		}
		case 5: {
			return false;
		}
		}
		// Countdown 4 runs the global event list 8 when it reaches 0 and countdown 5 runs the
		// map's own list; opcode 2 of runScript sets them.
		for (int i = 4; i <= 5; ++i) {
			int remaining = this.packedCounter(i, 0, false);
			if (remaining > 0) {
				remaining--;
				this.packedCounter(i, remaining, true);
				if (remaining <= 0) {
					this.runEventList(8, i == 5);
				}
			}
		}
		// The sprite order is rebuilt only on the map screen when bit 1 is set.
		if (this.redrawFlags != 0) {
			if ((this.redrawFlags & 0x2) != 0 && this.screen == -1) {
				this.sprites.removeAllElements();
				this.addEntity(this.hero);
				for (int k = 0; k < this.entities.size(); ++k) {
					this.addEntity((Actor) this.entities.elementAt(k));
				}
			}
			this.game.repaintNow();
		}
		return false;
	}

	/**
	 * Sends the event to entities in list order and stops at the first that returns true.
	 */
	private void notifyEntities(final int event, final int arg) {
		for (int i = 0; i < this.entities.size(); ++i) {
			if (((Actor) this.entities.elementAt(i)).update(event, arg)) {
				return;
			}
		}
	}

	/**
	 * Serialises the run into a single record replacing the store; returns false with no map
	 * loaded or on a storage error. The field order must match loadGame.
	 */
	final boolean saveGame() {
		if (this.mapTiles == null) {
			return false;
		}
		boolean saved = false;
		RecordStore recordStore = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(out);
		try {
			try {
				dataOutputStream.writeInt(this.gold);
				for (int i = 0; i < this.inventory.length; ++i) {
					dataOutputStream.writeByte(this.inventory[i]);
				}
				for (int j = 0; j < this.party.length; ++j) {
					for (int k = 0; k < this.party[j].length; ++k) {
						dataOutputStream.writeShort(this.party[j][k]);
					}
				}
				for (int member = 0; member < this.skillState.length; ++member) {
					for (int skill = 0; skill < this.skillState[member].length; ++skill) {
						dataOutputStream.writeShort(this.skillState[member][skill][0]);
						dataOutputStream.writeShort(this.skillState[member][skill][1]);
					}
				}
				dataOutputStream.writeBoolean(this.soundOn);
				ResourceCanvas.writeArray(dataOutputStream, this.counters, 1);
				for (int slot = 0; slot < this.saveSlots.length; ++slot) {
					if (this.saveSlots[slot] == null) {
						dataOutputStream.writeByte(0);
					} else {
						dataOutputStream.writeByte(this.saveSlots[slot].length);
						dataOutputStream.write(this.saveSlots[slot]);
					}
				}
				ResourceCanvas.writeArray(dataOutputStream, this.flags, 1);
				this.hero.save(dataOutputStream);
				dataOutputStream.writeBoolean(this.hero.active);
				for (int e = 0; e < this.entities.size(); ++e) {
					((Actor) this.entities.elementAt(e)).save(dataOutputStream);
				}
				// The old store is deleted only after every field is written; a failed delete, as
				// when no store exists yet, is ignored.
				RecordStore.deleteRecordStore(this.saveStoreName);
			} catch (Exception ex) {}
			dataOutputStream.close();
			final byte[] byteArray = out.toByteArray();
			(recordStore = RecordStore.openRecordStore(this.saveStoreName, true)).addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
			saved = true;
		} catch (Exception ex2) {}
		return saved;
	}

	/**
	 * Enemy attack: rolls the enemy's value with rollAttack, picks a target, scales by hit chance and
	 * the doubled strike, halves for action state 9 and halves again, keeping the larger half, in
	 * form 1. The game ends when no member is left standing.
	 */
	private void enemyAttack() {
		final int stat = this.rollAttack(0, 0);
		final int[] alive = this.countAlive();
		int target;
		if (alive[0] == 1) {
			if (this.party[0][0] != -1 && this.party[0][2] > 0) {
				target = 0;
			} else {
				target = 1;
			}
		} else {
			target = Math.abs(this.random.nextInt() % 2);
		}
		// Example: roll 40, chance 75 and a doubled strike give 40 * 75 / 100 * 2 = 60; form 1
		// then leaves 60 - 30 = 30.
		final int damage = stat * this.getHitChance(target, this.enemies[0][1]) / 100 * (this.enemies[0][10] == 0 ? 1 : 2);
		int dealt = damage / ((this.party[target][16] == 9) ? 2 : 1);
		if (this.party[target][0] == 1) {
			dealt -= dealt / 2;
		}
		this.party[target][2] -= dealt;
		this.damagePopupAt(this.party[0][13], this.party[0][14], dealt);
		if (this.party[target][2] <= 0) {
			this.party[target][2] = 0;
		}
		// Also resets positions and clears every member's turn state before the next phase.
		this.updateTargetPositions();
		if (this.countAlive()[0] == 0) {
			this.game.showText(this.game.getText(17, 8), null);
			this.game.leaveBattle(this);
			this.game.updateImages(this.mapImageIds, 3);
			this.game.unloadMapData(this);
			this.gameOver = true;
		}
	}

	/**
	 * Each present, in-party, living member whose action state is below 5 strikes once with
	 * rollAttack; form 1 doubles the roll, or triples it with variant 1. Popups stack 16 pixels apart
	 * by member.
	 */
	private void dealDamageToEnemies() {
		for (int i = 0; i < this.party.length; ++i) {
			if (this.party[i][0] != -1 && this.party[i][9] == 1 && this.party[i][16] < 5 && this.party[i][2] > 0) {
				int stat = this.rollAttack(i, -1);
				if (this.party[i][0] == 1) {
					stat += stat * (1 + this.party[i][17]);
				}
				this.enemies[0][3] -= stat;
				this.damagePopupAt(this.enemies[0][8], this.enemies[0][9] - i * 16, stat);
			}
		}
	}

	/**
	 * Scrolls so (x, y), a cell when fromTile, sits at the clip centre, clamped so no gap opens at
	 * the map edges, then recomputes the visible cell range. Returns false when the offset is
	 * unchanged and force is false.
	 */
	final boolean moveCamera(int x, int y, final boolean fromTile, final boolean force) {
		if (fromTile) {
			this.toScreen(x, y, this.cameraPos);
			x = this.cameraPos[0];
			y = this.cameraPos[1];
		}
		final short oldOffsetX = this.cameraPos[6];
		final short oldOffsetY = this.cameraPos[7];
		// Example: clip 0 to 176 and x 50 give 88 - 50 = 38, which exceeds the left bound 0 and is
		// clamped to 0.
		this.cameraPos[6] = (short) (((this.clipBounds[2] + this.clipBounds[0]) >> 1) - x);
		if (this.cameraPos[6] > this.clipBounds[0]) {
			this.cameraPos[6] = this.clipBounds[0];
		}
		if (this.clipBounds[2] - this.cameraPos[6] > this.cameraPos[8]) {
			this.cameraPos[6] = (short) (this.clipBounds[2] - this.cameraPos[8]);
		}
		this.cameraPos[7] = (short) (((this.clipBounds[3] + this.clipBounds[1]) >> 1) - y);
		if (this.cameraPos[7] > this.clipBounds[1]) {
			this.cameraPos[7] = this.clipBounds[1];
		}
		if (this.clipBounds[3] - this.cameraPos[7] > this.cameraPos[9]) {
			this.cameraPos[7] = (short) (this.clipBounds[3] - this.cameraPos[9]);
		}
		if (!force && oldOffsetX == this.cameraPos[6] && oldOffsetY == this.cameraPos[7]) {
			return false;
		}
		// Layout types 0 and 1 keep only the cells under the clip rectangle, rounding the end up;
		// other types walk the whole map and clip per cell while drawing.
		if (this.mapParams[0] < 2) {
			this.cameraPos[2] = (short) ((this.clipBounds[0] - this.cameraPos[6]) / this.mapParams[10]);
			this.cameraPos[4] = (short) ((this.clipBounds[2] - this.cameraPos[6] + this.mapParams[10] - 1) / this.mapParams[10]);
			this.cameraPos[3] = (short) ((this.clipBounds[1] - this.cameraPos[7]) / this.mapParams[11]);
			this.cameraPos[5] = (short) ((this.clipBounds[3] - this.cameraPos[7] + this.mapParams[11] - 1) / this.mapParams[11]);
			if (this.cameraPos[2] < 0) {
				this.cameraPos[2] = 0;
			}
			if (this.cameraPos[3] < 0) {
				this.cameraPos[3] = 0;
			}
			if (this.cameraPos[5] > this.cameraPos[11]) {
				this.cameraPos[5] = this.cameraPos[11];
			}
			if (this.cameraPos[4] > this.cameraPos[10]) {
				this.cameraPos[4] = this.cameraPos[10];
			}
		} else {
			this.cameraPos[3] = 0;
			this.cameraPos[2] = 0;
			this.cameraPos[4] = this.cameraPos[10];
			this.cameraPos[5] = this.cameraPos[11];
		}
		this.redrawFlags |= 1;
		return true;
	}

	/**
	 * Takes the first free slot; when all three are busy the value is not shown.
	 */
	private void damagePopupAt(final int x, final int y, final int value) {
		for (int i = 0; i < this.damagePopups.length; ++i) {
			if (this.damagePopups[i][2] == -1) {
				this.damagePopups[i][0] = x;
				this.damagePopups[i][1] = y;
				this.damagePopups[i][2] = value;
				this.damagePopups[i][3] = 0;
				return;
			}
		}
	}

	/**
	 * Reads eight effect fields of an item, fields 2 to 8 and 10. With member -1 it only returns
	 * them; otherwise fields 2 and 3 are added to the member's two pools, each capped at its
	 * maximum.
	 */
	private int[] applyItem(final int member, final int item) {
		final int[] effects = { 0, 0, 0, 0, 0, 0, 0, 0 };
		effects[0] = this.recordField(1, item, 2, 0, this.textBuffer, false);
		effects[1] = this.recordField(1, item, 3, 0, this.textBuffer, false);
		effects[2] = this.recordField(1, item, 4, 0, this.textBuffer, false);
		effects[3] = this.recordField(1, item, 5, 0, this.textBuffer, false);
		effects[4] = this.recordField(1, item, 6, 0, this.textBuffer, false);
		effects[5] = this.recordField(1, item, 7, 0, this.textBuffer, false);
		effects[6] = this.recordField(1, item, 8, 0, this.textBuffer, false);
		effects[7] = this.recordField(1, item, 10, 0, this.textBuffer, false);
		if (member != -1) {
			this.party[member][2] += effects[0];
			if (this.party[member][2] > this.party[member][3] * 20 + this.getBonus(member, 0)) {
				this.party[member][2] = (short) (this.party[member][3] * 20 + this.getBonus(member, 0));
			}
			this.party[member][8] += effects[1];
			if (this.party[member][8] > this.party[member][7] * 10 + this.getBonus(member, 1)) {
				this.party[member][8] = (short) (this.party[member][7] * 10 + this.getBonus(member, 1));
			}
		}
		return effects;
	}

	/**
	 * Enters battle: stops map music, puts the acting member back in form 0, clears popups, loads
	 * scene 13 for npc 14 and 12 otherwise, builds the enemy and opens screen 8 at phase 0.
	 */
	private void startBattle(final int enemyType, final int npcId) {
		this.stopPlayer(0);
		this.party[this.activeMember][0] = 0;
		for (int i = 0; i < this.damagePopups.length; ++i) {
			this.damagePopups[i][2] = -1;
		}
		if (npcId == 14) {
			this.game.loadBattleScene(13, this, true);
		} else {
			this.game.loadBattleScene(12, this, true);
		}
		this.game.loadFrames(4, this.game.backdropFrames, true);
		this.setupEnemy(npcId, enemyType + 1);
		this.updateTargetPositions();
		this.screen = 8;
		this.phase = 0;
	}

	/**
	 * npc 0 copies member 0: its level comes from member 0's experience and fields 4 to 7 from
	 * party fields 3 to 6. Other npcs read level from field 1 and stats from fields 2 to 5 of
	 * table 0. Both start full at field 4 times 20.
	 */
	private void setupEnemy(final int npcId, final int animId) {
		System.out.println("npcID:" + npcId);
		if (npcId == 0) {
			this.enemies[0][0] = (short) animId;
			Math.abs(this.random.nextInt() % 2);
			this.enemies[0][1] = (short) this.levelForXp(this.party[0][1]);
			for (int i = 0; i < 4; ++i) {
				this.enemies[0][i + 4] = this.party[0][3 + i];
			}
			this.enemies[0][2] = this.enemies[0][3] = (short) (this.enemies[0][4] * 20);
			return;
		}
		this.enemies[0][0] = (short) animId;
		for (int j = 0; j < 4; ++j) {
			this.enemies[0][j + 4] = (short) this.recordField(0, npcId, j + 2, 0,
					this.textBuffer, false);
		}
		this.enemies[0][1] = (short) this.recordField(0, npcId, 1, 0,
				this.textBuffer, false);
		this.enemies[0][2] = this.enemies[0][3] = (short) (this.enemies[0][4] * 20);
	}

	/**
	 * Places member 0 right of centre and the enemy left of centre, 8 pixels above stageY.
	 */
	private void updateTargetPositions() {
		this.party[0][13] = (short) (ResourceCanvas.screenWidth / 2 + 32);
		this.party[0][14] = (short) (this.stageY - 8);
		this.enemies[0][8] = (short) (ResourceCanvas.screenWidth / 2 - 32);
		this.enemies[0][9] = (short) (this.stageY - 8);
		this.clearTurnState();
	}

	/**
	 * Writes value into one bit field of a cell: layer 0 to 4 uses mask layerMasks[layer] at shift
	 * mapParams[layer + 1], so mask 15 with shift 4 stores value 19 as 3 in bits 4 to 7. Fails for
	 * a layer without a mask or a cell outside the map.
	 */
	private boolean setMapTile(final int col, final int row, final int layer, final int value) {
		if (layer < 0 || layer > 4) {
			return false;
		}
		final int mask;
		if ((mask = this.layerMasks[layer]) == 0) {
			return false;
		}
		final byte shift = this.mapParams[layer + 1];
		if (col < 0 || row < 0 || row >= this.mapTiles.length || col >= this.mapTiles[row].length) {
			return false;
		}
		final int bits = value & mask;
		this.mapTiles[row][col] &= ~(mask << shift);
		this.mapTiles[row][col] |= bits << shift;
		return true;
	}

	/**
	 * Fills menuItems for a list mode and resets scrolling; visibleRows is the rows that fit less
	 * 5, cut to the item count, so an empty list shows no rows.
	 */
	private void setMenuMode(final int mode) {
		this.menuScroll = 0;
		this.menuCount = 0;
		this.menuCursor = 0;
		this.visibleRows = (short) (ResourceCanvas.screenHeight / this.game.lineHeight - 5);
		for (int i = 0; i < this.menuItems.length; ++i) {
			this.menuItems[i] = -1;
		}
		switch (mode) {
		// Status rows 1 to 8 in the order 1, 2, 8, 4, 5, 6, 7, 3.
		case 1: {
			for (int j = 1; j < 9; ++j) {
				this.menuItems[this.menuCount] = (short) j;
				++this.menuCount;
			}
			this.menuItems[2] = 8;
			this.menuItems[this.menuCount - 1] = 3;
			break;
		}
		case 2: {
			for (int k = 0; k < this.skillState[this.selectedMember].length; ++k) {
				if (this.skillState[this.selectedMember][k][0] != -1) {
					this.menuItems[this.menuCount] = (short) k;
					++this.menuCount;
				}
			}
			break;
		}
		// Owned items whose type matches the equipment tab, 1 or 2.
		case 3: {
			for (int l = 0; l < this.inventory.length; ++l) {
				if (this.inventory[l] > 0) {
					final int itemType = this.recordField(1, l, 1, 0,
							this.textBuffer, false);
					if (itemType == this.tabIndex + 1) {
						this.menuItems[this.menuCount] = (short) l;
						++this.menuCount;
					}
				}
			}
			break;
		}
		// Owned items of type 0 or 4.
		case 4: {
			for (int item = 0; item < this.inventory.length; ++item) {
				if (this.inventory[item] > 0) {
					final int itemType = this.recordField(1, item, 1, 0,
							this.textBuffer, false);
					if (itemType == 0 || itemType == 4) {
						this.menuItems[this.menuCount] = (short) item;
						++this.menuCount;
					}
				}
			}
			break;
		}
		case 5: {
			for (int item = 0; item < this.inventory.length; ++item) {
				if (this.inventory[item] > 0) {
					this.menuItems[this.menuCount] = (short) item;
					++this.menuCount;
				}
			}
			break;
		}
		// Shop stock: every item of type 0, owned or not.
		case 6: {
			for (int item = 0; item < this.inventory.length; ++item) {
				if (this.inventory[item] >= 0) {
					final int itemType = this.recordField(1, item, 1, 0,
							this.textBuffer, false);
					if (itemType == 0) {
						this.menuItems[this.menuCount] = (short) item;
						++this.menuCount;
					}
				}
			}
			break;
		}
		// Battle items: owned type 0 items, plus item 7 once byte 4 of map 0's slot is 7.
		case 7: {
			for (int item = 0; item < this.inventory.length; ++item) {
				if (this.inventory[item] > 0) {
					final int itemType = this.recordField(1, item, 1, 0,
							this.textBuffer, false);
					if (itemType == 0 || (item == 7 && this.saveSlots[0][4] == 7)) {
						this.menuItems[this.menuCount] = (short) item;
						++this.menuCount;
					}
				}
			}
			break;
		}
		}
		if (this.menuCount < this.visibleRows) {
			this.visibleRows = this.menuCount;
		}
	}

	/**
	 * Index -1 stops every player; any other index closes and drops that player. Errors are
	 * ignored.
	 */
	final void stopPlayer(final int index) {
		try {
			if (index != -1) {
				this.players[index].close();
				this.players[index] = null;
			} else {
				for (int i = 0; i < this.players.length; ++i) {
					if (this.players[i] != null) {
						this.players[i].stop();
					}
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Runs every instruction whose type (bits 28 to 31) equals conditionType and whose condition
	 * (bits 24 to 26) is 0 or equals conditionId, or nSlot when bit 27 is set; bits 20 to 23 pick
	 * the opcode. Returns true when a type 4 instruction matched or a map change ended the run;
	 * conditionId 7 runs nothing.
	 */
	final boolean runScript(final int[] script, final int conditionType,
			final int conditionId, final int nSlot, final String[] texts, final Actor actor) {
		if (script == null || conditionId == 7) {
			return false;
		}
		boolean handled = false;
		for (int runIndex = 0; runIndex < script.length; ++runIndex) {
			final int condition;
			if ((script[runIndex] >> 28 & 0xF) == conditionType
					&& ((condition = script[runIndex] >> 24 & 0x7) == 0
							|| ((script[runIndex] >> 27 & 0x1) == 0 ? condition == conditionId : condition == nSlot))) {
				// Type 4 instructions stop the hero, keep its facing and clear keys.
				if (conditionType == 4) {
					this.hero.active = false;
					this.hero.setDirection(this.hero.state[9], 0);
					this.game.resetKeys();
					handled = true;
				}
				switch (script[runIndex] >> 20 & 0xF) {
				// Shows each line of text index bits 10 to 17; a leading @ uses the actor's
				// portrait and ^ the hero's.
				case 0: {
					final String[] lines = ResourceCanvas.splitLines(
							texts[script[runIndex] >> 10 & 0xFF]);
					for (int i = 0; i < lines.length; ++i) {
						int[] lastFrame = null;
						final char first;
						if ((first = lines[i].charAt(0)) == '@'
								&& actor != null) {
							lastFrame = actor.lastFrame();
							lines[i] = lines[i].substring(1);
						} else if (first == '^') {
							lastFrame = this.hero.lastFrame();
							lines[i] = lines[i].substring(1);
						}
						this.game.showText(lines[i], lastFrame);
					}
					continue;
				}
				// Map change to map bits 12 to 19 at cell (bits 7 to 11, bits 2 to 6) facing bits
				// 0 to 1, only without an actor or when its phase is 0 or 4. Exit events run
				// first, and the rest of the script is skipped.
				case 1: {
					if (actor == null
							|| actor.getPhase() == 0
							|| actor.getPhase() == 4) {
						final int mapId = script[runIndex] >> 12 & 0xFF;
						final int tileX = script[runIndex] >> 7 & 0x1F;
						final int tileY = script[runIndex] >> 2 & 0x1F;
						final int direction = script[runIndex] & 0x3;
						this.runEventList(3, true);
						this.notifyEntities(3, 0);
						this.busy = true;
						this.loadMap(mapId, tileX, tileY, direction);
						this.moveCamera(tileX, tileY, true, true);
						this.sprites.removeAllElements();
						this.addEntity(this.hero);
						this.redrawFlags = 127;
						return true;
					}
					continue;
				}
				// The low 20 bits go to the actor's position[2], or start countdown 5 for the
				// map's own table and countdown 4 otherwise.
				case 2: {
					final int value = script[runIndex] & 0xFFFFF;
					if (actor != null) {
						actor.position[2] = (short) value;
						continue;
					}
					if (script == this.scriptTables[0]) {
						this.packedCounter(5, value, true);
						continue;
					}
					this.packedCounter(4, value, true);
					continue;
				}
				// Writes the low 4 bits into slot byte bits 4 to 11 of the map in bits 12 to 19.
				case 3: {
					final int mapId = script[runIndex] >> 12 & 0xFF;
					this.slotByte(mapId, script[runIndex] >> 4 & 0xFF, script[runIndex] & 0xF, true);
					continue;
				}
				// Opens the shop.
				case 4: {
					this.screen = 6;
					this.setMenuMode(6);
					continue;
				}
				// Sets the actor's layer from bits 12 to 19 and direction from the low 3 bits.
				case 5: {
					if (actor != null) {
						final int level = script[runIndex] >> 12 & 0xFF;
						System.out.println("nLevel:" + level);
						actor.setLayer(level);
						actor.setDirection(script[runIndex] & 0x7, 0);
					}
					continue;
				}
				// Amount is the low 10 bits minus 500, so 510 means +10 and 490 means -10. Target
				// bits 10 to 19: 0 is gold, where plus or minus 250 becomes plus or minus 5000; 40
				// is gold times 10; 50 to 53 teach skill target - 50 to member amount; any other
				// target changes item target - 1 with a message, and a removed item is unequipped
				// from member 0.
				case 6: {
					final int target = script[runIndex] >> 10 & 0x3FF;
					int amount = (script[runIndex] & 0x3FF) - 500;
					switch (target) {
					case 0: {
						if (Math.abs(amount) == 250) {
							amount *= 20;
						}
						System.out.println("money:" + amount);
						this.gold += amount;
						break;
					}
					case 40: {
						System.out.println("money:" + amount * 10);
						this.gold += amount * 10;
						break;
					}
					case 50:
					case 51:
					case 52:
					case 53: {
						this.skillState[amount][target - 50][0] = 0;
						this.skillState[amount][target - 50][1] = 0;
						break;
					}
					default: {
						final String text = this.game.getText(17, 5);
						final int item = target - 1;
						this.inventory[item] += amount;
						final String[] itemText = { "", (amount > 0) ? "+" + amount : Integer.toString(amount) };
						this.recordField(1, item, 0, 0, itemText, false);
						final String formatText = ResourceCanvas.formatText(text, itemText);
						this.game.showText(formatText, null);
						if (amount < 0) {
							if (this.party[0][10] == item) {
								this.party[0][10] = -1;
							}
							if (this.party[0][11] == item) {
								this.party[0][11] = -1;
							}
						}
						break;
					}
					}
					continue;
				}
				// Stores value bits 5 to 9, when above 0, at index bits 0 to 4 of the slot of map
				// bits 10 to 17; on the current map every entity whose state[8] equals the index
				// gets state[7] set to -1.
				case 8: {
					final int currentMap = this.packedCounter(2, 0, false);
					final int mapId = script[runIndex] >> 10 & 0xFF;
					final int index = script[runIndex] & 0x1F;
					final int value = script[runIndex] >> 5 & 0x1F;
					if (this.saveSlots[mapId] != null) {
						if (value > 0) {
							this.saveSlots[mapId][index] = (byte) value;
						}
						if (mapId == currentMap) {
							for (int i = 0; i < this.entities.size(); ++i) {
								Actor obj;
								if ((obj = (Actor) this.entities.elementAt(i)).state[8] == index) {
									obj.state[7] = -1;
								}
							}
						}
					}
					continue;
				}
				case 9: { // start battle
					// Low byte 101 ends the game, above 101 starts a finale battle of type 1,
					// below starts a battle whose type is the actor's phase minus 9; battles need
					// an actor and no battle in progress.
					if ((script[runIndex] & 0xFF) == 101) {
						this.gameOver = true;
					} else if ((script[runIndex] & 0xFF) > 101) {
						this.finale = true;
						if (this.screen != 8 && actor != null) {
							this.startBattle(1, actor.state[5]);
							this.battleActor = actor;
						}
					} else if (this.screen != 8 && actor != null) {
						this.finale = false;
						this.startBattle(actor.getPhase() - 9, actor.state[5]);
						this.battleActor = actor;
					}
					continue;
				}
				// Sets flag number bits 1 to 10 to bit 0: flag 37 is bit 5 of flags[1].
				case 10: {
					final int bit = script[runIndex] >> 1 & 0x3FF;
					final int value = script[runIndex] & 0x1;
					final int word = bit / 32;
					final int shift = bit % 32;
					this.flags[word] &= ~(1 << shift);
					this.flags[word] |= value << shift;
					continue;
				}
				// Tests item bits 8 to 13 against amount in the low byte and reruns this script
				// with type 9 when it holds or 10 when not: item 0 tests gold, 32 first asks text
				// bits 14 to 19 and tests gold against amount times 20, others test the count of
				// item - 1.
				case 11: {
					final int textIndex = script[runIndex] >> 14 & 0x3F;
					final int item = script[runIndex] >> 8 & 0x3F;
					final int amount = script[runIndex] & 0xFF;
					switch (item) {
					case 0: {
						if (this.gold >= amount) {
							this.runScript(script, 9, conditionId, nSlot, texts,
									actor);
							continue;
						}
						this.runScript(script, 10, conditionId, nSlot, texts,
								actor);
						continue;
					}
					case 32: {
						if (this.game.hasText(texts[textIndex])) {
							if (this.gold >= amount * 20) {
								this.runScript(script, 9, conditionId, nSlot,
										texts, actor);
							} else {
								this.runScript(script, 10, conditionId, nSlot,
										texts, actor);
							}
						}
						continue;
					}
					default: {
						if (this.inventory[item - 1] >= amount) {
							this.runScript(script, 9, conditionId, nSlot, texts,
									actor);
							continue;
						}
						this.runScript(script, 10, conditionId, nSlot, texts,
								actor);
						continue;
					}
					}
				}
				// With a low byte of 0 or less, shows a choice from text bits 14 to 19 (first line
				// title, rest options) and reruns the script with type 11, condition choice + 2
				// and slot choice; a negative result runs nothing.
				case 12: {
					final int textIndex = script[runIndex] >> 14 & 0x3F;
					String[] lines;
					if ((script[runIndex] & 0xFF) <= 0 && (lines = ResourceCanvas
											.splitLines(texts[textIndex])).length > 1) {
						final String title = lines[0];
						final String[] options = new String[lines.length - 1];
						for (int i = 0; i < options.length; ++i) {
							options[i] = lines[i + 1];
						}
						final int choice;
						if ((choice = this.game.showChoice(title, options)) >= 0) {
							this.runScript(script, 11, choice + 2, choice, texts, actor);
						}
					}
					continue;
				}
				case 13: {
					final byte tileX = (byte) (script[runIndex] >> 10 & 0x3F);
					final byte tileY = (byte) (script[runIndex] >> 10 & 0x3F);
					this.hero.state[0] = tileX;
					this.hero.state[1] = tileY;
					// Recomputes the hero's screen position from its new cell.
					this.toScreen(tileX, tileY, this.hero.position);
					continue;
				}
				// Writes a cell: column bits 15 to 19, row bits 10 to 14, layer bits 7 to 9, value
				// low 7 bits.
				case 14: {
					this.setMapTile(script[runIndex] >> 15 & 0x1F, script[runIndex] >> 10 & 0x1F,
							script[runIndex] >> 7 & 0x7, script[runIndex] & 0x7F);
					continue;
				}
				}
			}
		}
		return handled;
	}

	/**
	 * Runs event type conditionType from the map's own table, with byte 0 of the map's slot as
	 * condition and the zone as slot, or from the canvas's global set, where the zone serves as
	 * both.
	 */
	private void runEventList(final int conditionType, final boolean local) {
		final int zone = this.packedCounter(1, 0, false);
		if (local) {
			if (this.scriptTables != null) {
				this.runScript(this.scriptTables[0], conditionType, this.slotByte(-1, 0, 0, false), zone, this.dialogText[0], null);
			}
			return;
		}
		this.runScript(this.game.globalScript, conditionType, zone, zone, this.game.strings, null);
	}

	/**
	 * Reads a field of record index in table id, loading the table on first use. Field 0 returns 0
	 * and puts the name from text group 19 in out[0]; other fields come from
	 * ResourceCanvas.readSlot.
	 */
	private int recordField(final int id, final int index, final int field,
			final int value, final String[] out, final boolean write) {
		if (this.itemLists[id].isEmpty()) {
			this.game.loadPageData(id, this.itemLists[id]);
		}
		if (field == 0) {
			out[0] = this.game.getText(19, index);
			return 0;
		}
		return ResourceCanvas.readSlot(this.itemLists[id], index, field, value, out, write);
	}

	/**
	 * Stores the sound setting as the only record of its own store, replacing the old store;
	 * errors are ignored.
	 */
	final void saveSound() {
		RecordStore recordStore = null;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(out);
		try {
			try {
				dataOutputStream.writeBoolean(this.soundOn);
				RecordStore.deleteRecordStore("sound");
			} catch (Exception ex) {}
			dataOutputStream.close();
			final byte[] byteArray = out.toByteArray();
			(recordStore = RecordStore.openRecordStore("sound", true)).addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
		} catch (Exception ex2) {}
	}
}
