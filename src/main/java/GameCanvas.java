/*
 * Runs the game on one canvas: a thread started by the constructor ticks about every 66 ms, hands
 * keys from the event thread to the menus or to BattleScene, then paints synchronously. Loading is
 * split over steps 0 to 12, one per tick, so the progress bar is drawn between them; step 11 reads
 * the saved record and step 12 enters the menus. All state is static and shared with BattleScene
 * and SpriteAnimator, which call back here for text drawing, records, saving and repaints. One
 * record-store record holds the scene state, the hints flag and fifteen record ints, written in
 * the order it is read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The game's canvas: loading, the 66 ms loop, keys, texts, menus, the record store. **/
public final class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas canvas;
	private static BP midlet;

	// 0 loading, 2 menus, 3 BattleScene
	public static byte state = 0;
	/**
	 * Next loading step to run; it is also the progress drawn out of 13 while state is 0.
	 */
	private static int loadStep;
	private static boolean paused;

	// a key from the event thread, handed to the loop
	private static int keyNew;
	/**
	 * Set on any release and cleared by the next press; tick reports it only in a tick with no new
	 * key, so a press and release within one frame still reach BattleScene as two separate ticks.
	 */
	private static boolean keyUp;

	/**
	 * Index 0 is the medium bold font for menus and soft keys, index 1 the large one for the
	 * title.
	 */
	private static final Font[] fontFaces = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)};
	public static int[] fonts = {0, 1};
	public static byte[] fontHeights = {(byte) fontFaces[0].getHeight(), (byte) fontFaces[1].getHeight()};
	public static short[] lineGaps = {0, 4};
	public static int iconFont = 0;

	// [0] the whole screen, [1] the area above the soft-key labels
	public static short[] areaX = {0, 0};
	public static short[] areaY = {0, 0};
	public static short[] areaW = {240, 240};
	/**
	 * Area 1 leaves a strip one medium line plus 4 pixels tall at the bottom, where drawOverlay
	 * puts the soft-key labels.
	 */
	public static short[] areaH = {320, (short) (320 - fontHeights[0] - 4)};

	public static boolean showHints = true;
	/**
	 * Indices 0 to 11 and 14 are achievement flags, 12 counts wins and 13 is a bit set of the 20
	 * teams played.
	 */
	private static int[] records = new int[15];

	public static String[] links = {"games.example.com", "sports.example.com", "puzzles.example.com"};
	public static int linkIndex = 0;
	public static boolean openLinkOnExit = false;

	/**
	 * Entries are found by index in menuItems, drawOverlay and rowText, so inserting one shifts
	 * every later index.
	 */
	private static final String[] texts = {
			// 0 main menu
			"Friendly", "Tournament", "Penalties", "Options", "Records", "More games", "Exit",
			// 7
			"Continue", "New", "Main menu",
			// 10 options and their values
			"Obstacles", "Difficulty", "Radar", "Hints", "Off", "On", "Easy", "Normal", "Hard",
			// 19 soft keys
			"OK", "Back", "Menu",
			// 22
			"Wins", "Teams played", "TABLE FOOTBALL", "Paused",
			// 26 achievements 0..11 and 14
			"Beat the computer", "Two-player friendly", "Win a shootout", "Reach a semi-final", "Reach a final",
			"Win a tournament", "Win on penalties", "Win by two", "Win by four", "Eight-player tournament",
			"Score an own goal", "Computer's own goal", "Win the derby",
			// 39
			"",
			// 40 teams
			"Argentina", "Brazil", "England", "France", "Spain", "Italy", "Netherlands", "Portugal", "Croatia",
			"Czechia", "Germany", "Poland", "Sweden", "Denmark", "Belgium", "Mexico", "USA", "Japan", "Korea",
			"Nigeria",
			// 60
			"How many players?", "player", "players", "Player", "Choose formation", "4-1", "3-2", "2-3", "1-4",
			"GOAL!", "Drawing who kicks off...", "Kicks off:", "Champion!", "Tournament over: no player left",
			"Pick a disc with the arrows, OK", "Aim left/right, power up/down, OK shoots", "The ball is rolling",
			"Goal! Press OK",
			// 78
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			// 98
			"Kick-off! Press OK", "Second half! Press OK"};
	/**
	 * Filled by wrapText; while an entry is null, drawSprite draws that text as one line.
	 */
	private static String[][] wrapped = new String[texts.length][];

	// menu: 0 main, 1 continue / new, 2 options, 3 records, 4 more games, 5 pause
	private static int menu;
	private static int sel;
	/**
	 * The main-menu mode that asked Continue or New, used once menu 1 is answered.
	 */
	private static int askSlot;
	/**
	 * Menu 4 is empty because its rows come from links; the records menu puts achievement 14's
	 * text at row 12, before the wins and teams rows.
	 */
	private static final byte[][] menuItems = {{0, 1, 2, 3, 4, 5, 6}, {7, 8}, {10, 11, 12, 13},
			{26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 22, 23}, {}, {7, 9}};

	public GameCanvas(BP owner) {
		canvas = this;
		midlet = owner;
		setFullScreenMode(true);
		// The loop starts at once, but tick runs no loading step until the canvas is shown.
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			// Painting in the loop thread means a frame is never drawn while the next tick changes
			// state.
			serviceRepaints();
			// The frame budget minus the time used: a 50 ms tick and paint sleep 16 ms, a 70 ms
			// one sleeps 1 ms, so the loop always yields.
			long rest = 66 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	private static void tick() {
		int key;
		boolean up;
		// take the key and a release together: the event thread may hand on either meanwhile
		synchronized (canvas) {
			key = keyNew;
			keyNew = 0;
			// A release counts only when no new key came with it; otherwise keyUp stays set and is
			// reported on the next tick.
			up = key == 0 && keyUp;
			if (up) {
				keyUp = false;
			}
		}
		switch (state) {
		case 0:
			// Each step waits until the canvas is shown, so its progress is painted before the
			// next one starts.
			if (canvas.isShown()) {
				load(loadStep++);
			}
			return;
		case 2:
			menuKey(key);
			return;
		case 3:
			// While paused, keys go to the pause menu and BattleScene is not updated, which
			// freezes the match.
			if (paused) {
				menuKey(key);
				return;
			}
			if (key != 0) {
				BattleScene.keyPressed(key);
			} else if (up) {
				BattleScene.keyReleased(0);
			}
			BattleScene.update();
			return;
		default:
			return;
		}
	}

	private static void load(int step) {
		switch (step) {
		case 0:
			SpriteAnimator.images = new Image[5][];
			SpriteAnimator.widths = new short[5][];
			SpriteAnimator.heights = new short[5][];
			SpriteAnimator.partIndices = new short[5][][];
			SpriteAnimator.partDx = new short[5][][];
			SpriteAnimator.partDy = new short[5][][];
			SpriteAnimator.frameMinX = new short[5][];
			SpriteAnimator.frameMaxX = new short[5][];
			SpriteAnimator.frameMaxY = new short[5][];
			SpriteAnimator.frameMinY = new short[5][];
			SpriteAnimator.frameParts = new short[5][][];
			SpriteAnimator.frameDx = new short[5][][];
			SpriteAnimator.frameDy = new short[5][][];
			SpriteAnimator.imageSources = new short[5][];
			SpriteAnimator.imageTransforms = new int[5][];
			return;
		case 1:
			SpriteAnimator.loadAnimation(null, "/i.bgs", 0, 0);
			return;
		case 2:
			new BattleScene(midlet);
			return;
		// openRecordStore with false throws when nothing was saved, so a first run keeps every
		// default.
		case 11:
			try {
				RecordStore store = RecordStore.openRecordStore("bp", false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				BattleScene.load(in);
				showHints = in.readBoolean();
				for (int i = 0; i < 15; i++) {
					records[i] = in.readInt();
				}
			} catch (Exception e) {
			}
			// no scene runs yet: saveState must not overwrite the loaded slots
			BattleScene.s_scene = -1;
			return;
		case 12:
			BattleScene.wrapTexts(fonts[0]);
			setState((byte) 2);
			resetScreen();
			return;
		default:
			BattleScene.loadResources(step - 3);
			return;
		}
	}

	/**
	 * Writes record 1 in the order step 11 reads it; a failure is swallowed and the earlier record
	 * stays.
	 */
	private static void save() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			BattleScene.saveState();
			BattleScene.save(out);
			out.writeBoolean(showHints);
			for (int i = 0; i < 15; i++) {
				out.writeInt(records[i]);
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore("bp", true);
			// A new store gets its first record, id 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Entering the menus always saves, so an ended or left match and its records are stored at
	 * once.
	 */
	public static void setState(byte newState) {
		state = newState;
		if (state == 2) {
			save();
		}
	}

	public static void resetScreen() {
		menu = 0;
		sel = 0;
	}

	public static void setPaused(boolean pause) {
		paused = pause;
		menu = 5;
		sel = 0;
	}

	/**
	 * Only scenes 0, 4, 7, 8 and 10 freeze under the pause menu; the save below runs in every
	 * case.
	 */
	public static void pause() {
		if (state == 3 && !paused) {
			switch (BattleScene.s_scene) {
			case 0:
			case 4:
			case 7:
			case 8:
			case 10:
				BattleScene.saveState();
				setPaused(true);
				break;
			default:
				break;
			}
		}
		save();
	}

	/**
	 * Id 12 adds to the win count, 13 sets bit value, a team index, so addRecord(13, 4) sets the
	 * bit worth 16, and any other id ORs value in; repeating a flag or team changes nothing.
	 */
	public static void addRecord(int id, int value) {
		switch (id) {
		case 12:
			records[12] += value;
			break;
		case 13:
			records[13] |= 1 << value;
			break;
		default:
			records[id] |= value;
			break;
		}
	}

	/**
	 * Saving first keeps the last state when the midlet is destroyed.
	 */
	private static void exit() {
		save();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Soft keys -6 and -7 become 304 and 305, 5 and FIRE 299, the arrows 300 to 303, and digits 4,
	 * 2, 8 and 6 their own 310 to 313; other keys are dropped.
	 */
	protected void keyPressed(int keyCode) {
		int key = 0;
		switch (keyCode) {
		case -6:
			key = 304;
			break;
		case -7:
			key = 305;
			break;
		case KEY_NUM5:
			key = 299;
			break;
		case KEY_NUM4:
			key = 310;
			break;
		case KEY_NUM2:
			key = 311;
			break;
		case KEY_NUM8:
			key = 312;
			break;
		case KEY_NUM6:
			key = 313;
			break;
		default:
			switch (getGameAction(keyCode)) {
			case FIRE:
				key = 299;
				break;
			case UP:
				key = 300;
				break;
			case DOWN:
				key = 301;
				break;
			case LEFT:
				key = 302;
				break;
			case RIGHT:
				key = 303;
				break;
			default:
				return;
			}
			break;
		}
		// Under the lock tick takes, so the pair is never seen half updated; a new press clears a
		// pending release.
		synchronized (this) {
			keyUp = false;
			keyNew = key;
		}
	}

	protected void keyReleased(int keyCode) {
		synchronized (this) {
			keyUp = true;
		}
	}

	/**
	 * Up and down wrap, left and right act only in menu 2, 305 goes back or resumes, and 299 or
	 * 304 confirm the row.
	 */
	private static void menuKey(int key) {
		int count = rowCount();
		switch (key) {
		case 300:
			// Up on row 0 of the main menu lands on row 6, Exit.
			if (--sel < 0) {
				sel = count - 1;
			}
			return;
		case 301:
			if (++sel >= count) {
				sel = 0;
			}
			return;
		case 302:
		case 303:
			if (menu == 2) {
				changeOption(key);
			}
			return;
		case 305:
			if (menu == 5) {
				paused = false;
			} else if (menu != 0) {
				resetScreen();
			}
			return;
		case 299:
		case 304:
			break;
		default:
			return;
		}
		switch (menu) {
		case 0:
			switch (sel) {
			case 0:
			case 1:
			case 2:
				// A mode with a kept match first asks Continue or New.
				if (BattleScene.b_slot[sel]) {
					askSlot = sel;
					menu = 1;
					sel = 0;
					return;
				}
				BattleScene.startSlot(sel);
				// State is set directly, not through setState, so starting a match does not save.
				state = 3;
				return;
			case 6:
				exit();
				return;
			default:
				// Rows 3, 4 and 5 open menus 2, 3 and 4.
				menu = sel - 1;
				sel = 0;
				return;
			}
		case 1:
			if (sel == 0) {
				BattleScene.resumeSlot(askSlot);
			} else {
				BattleScene.startSlot(askSlot);
			}
			state = 3;
			return;
		case 2:
			changeOption(key);
			return;
		case 4:
			linkIndex = sel;
			openLinkOnExit = true;
			exit();
			return;
		case 5:
			paused = false;
			// Row 0 only resumes; row 1 goes to the menus through setState, which saves.
			if (sel == 1) {
				setState((byte) 2);
				resetScreen();
			}
			return;
		// Any confirm on the records menu returns to the main menu.
		default:
			resetScreen();
			return;
		}
	}

	private static void changeOption(int key) {
		switch (sel) {
		case 0:
			BattleScene.autoMode = !BattleScene.autoMode;
			break;
		case 1:
			// Right adds 1 and left adds 2, which is minus 1 modulo 3; left from 0 gives (0 + 2) %
			// 3 = 2.
			BattleScene.speedLevel = (BattleScene.speedLevel + (key == 302 ? 2 : 1)) % 3;
			break;
		case 2:
			BattleScene.showHelp = !BattleScene.showHelp;
			break;
		default:
			showHints = !showHints;
			break;
		}
		save();
	}

	private static int rowCount() {
		return menu == 4 ? links.length : menuItems[menu].length;
	}

	/**
	 * Option rows show their value (14 Off, 15 On, 16 to 18 the difficulties); record rows show a
	 * check box or a count.
	 */
	private static String rowText(int row) {
		switch (menu) {
		case 2: {
			int value;
			switch (row) {
			case 0:
				value = BattleScene.autoMode ? 15 : 14;
				break;
			case 1:
				value = 16 + BattleScene.speedLevel;
				break;
			case 2:
				value = BattleScene.showHelp ? 15 : 14;
				break;
			default:
				value = showHints ? 15 : 14;
				break;
			}
			return texts[10 + row] + ": " + texts[value];
		}
		case 3:
			if (row == 13) {
				return texts[menuItems[3][row]] + ": " + records[12];
			}
			if (row == 14) {
				int teams = 0;
				// Counts the set bits among the 20 team bits; 144, bits 4 and 7, gives 2.
				for (int i = 0; i < 20; i++) {
					teams += records[13] >> i & 1;
				}
				return texts[menuItems[3][row]] + ": " + teams + "/20";
			}
			// Rows 0 to 11 read their own flag, row 12 reads records[14].
			return (records[row < 12 ? row : 14] != 0 ? "[x] " : "[  ] ") + texts[menuItems[3][row]];
		case 4:
			return links[row];
		default:
			return texts[menuItems[menu][row]];
		}
	}

	protected void paint(Graphics g) {
		switch (state) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			drawText(24, null, -1, fonts[1], 0, 8, 0, 0, 240, 320, g, Graphics.HCENTER | Graphics.TOP);
			drawLoadingBar(loadStep, 13, 12, 240, 216, 16, g);
			return;
		case 2:
			paintMenu(g);
			return;
		case 3:
			BattleScene.paint(g);
			if (paused) {
				paintMenu(g);
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Rows are centred between y 40 and the soft-key strip: with a step of 20, seven rows and
	 * areaH[1] of 300, y = 40 + (300 - 40 - 140) / 2 = 100.
	 */
	private static void paintMenu(Graphics g) {
		int count = rowCount();
		int step = fontHeights[fonts[0]] + 2;
		int y = 40 + (areaH[1] - 40 - count * step) / 2;
		// The pause menu draws over the match: black boxes behind the title, the rows and the soft
		// keys, not the tiled background.
		if (menu == 5) {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(40, y - step - 8, 160, (count + 1) * step + 16);
			g.fillRect(0, areaH[1], 240, 320 - areaH[1]);
			drawText(25, null, -1, fonts[0], 0, y - step, 0, 0, 240, 320, g, Graphics.HCENTER | Graphics.TOP);
		} else {
			drawBackground(0, 0, true, g);
		}
		for (int i = 0; i < count; i++) {
			// The records menu is display only, so no row is highlighted.
			if (i == sel && menu != 3) {
				g.setColor(0x0050b0);
				g.fillRect(44, y + i * step, 152, step);
			}
			drawText(-1, rowText(i), -1, fonts[0], 0, y + i * step + 1, 0, 0, 240, 320, g,
					Graphics.HCENTER | Graphics.TOP);
		}
		// OK only on the main menu, Back only on records, both elsewhere.
		drawOverlay(menu == 0 ? 3 : menu == 3 ? 2 : 0, g);
	}

	/**
	 * One unsigned byte per pixel indexes palette; pixels needs width times height entries.
	 */
	public static Image createImage(int width, int height, int flags, byte[] pixels, int[] palette,
			boolean transparent) {
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] = palette[pixels[i] & 0xff];
		}
		return Image.createRGBImage(rgb, width, height, transparent);
	}

	/**
	 * Moves end from space to space and breaks before the word that makes the line too wide,
	 * dropping that space.
	 */
	public static void wrapText(int id, short width, int font) {
		// wraps text id into lines no wider than width
		String text = texts[id];
		Vector lines = new Vector();
		int start = 0;
		int end = 0;
		while (end < text.length()) {
			int next = text.indexOf(' ', end + 1);
			if (next < 0) {
				next = text.length();
			}
			// end > start keeps a line's first word even when it alone is too wide, so such a word
			// is never split.
			if (end > start && fontFaces[font].stringWidth(text.substring(start, next)) > width) {
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			end = next;
		}
		lines.addElement(text.substring(start));
		wrapped[id] = new String[lines.size()];
		lines.copyInto(wrapped[id]);
	}

	public static void drawText(int id, String text, int icon, int font, int dx, int dy, int x, int y, int w, int h,
			Graphics g, int anchor) {
		String line = id >= 0 ? texts[id] : "";
		if (text != null) {
			line += text;
		}
		drawLines(new String[] {line}, icon, font, dx, dy, x, y, w, h, g, anchor);
	}

	public static void drawSprite(int id, int dx, int dy, int x, int y, int w, int h, Graphics g, int anchor) {
		drawLines(wrapped[id] != null ? wrapped[id] : new String[] {texts[id]}, -1, fonts[0], dx, dy, x, y, w, h,
				g, anchor);
	}

	// clipped to the rectangle; TOP puts the top at dy, VCENTER centres, BOTTOM sits on the bottom
	private static void drawLines(String[] lines, int icon, int font, int dx, int dy, int x, int y, int w, int h,
			Graphics g, int anchor) {
		int lineHeight = fontHeights[font];
		int top = y + (h - lines.length * lineHeight) / 2 + dy;
		if ((anchor & Graphics.TOP) != 0) {
			top = dy;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y + h + dy - lines.length * lineHeight;
		}
		// The caller's clip is restored at the end, since setClip replaces it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, w, h);
		g.setFont(fontFaces[font]);
		for (int i = 0; i < lines.length; i++) {
			int width = fontFaces[font].stringWidth(lines[i]);
			// The icon follows only the last line, and its width is counted when that line is
			// placed.
			int iconWidth = icon >= 0 && i == lines.length - 1 ? getIconWidth(icon, 0, iconFont) : 0;
			int left = x + (w - width - iconWidth) / 2 + dx;
			if ((anchor & Graphics.LEFT) != 0) {
				left = x + dx;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				left = x + w + dx - width - iconWidth;
			}
			// A black copy one pixel down and right is drawn first as a shadow.
			g.setColor(0);
			g.drawString(lines[i], left + 1, top + i * lineHeight + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.drawString(lines[i], left, top + i * lineHeight, Graphics.LEFT | Graphics.TOP);
			if (iconWidth > 0) {
				SpriteAnimator.drawIcon(0, icon, left + width, top + i * lineHeight, Graphics.LEFT | Graphics.TOP, g);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * Wrapped line count, or 1, times the medium font height.
	 */
	public static int imageHeight(int id) {
		return (wrapped[id] != null ? wrapped[id].length : 1) * fontHeights[fonts[0]];
	}

	public static int getTextWidth(int id, String text, int font) {
		return (id >= 0 ? fontFaces[font].stringWidth(texts[id]) : 0)
				+ (text != null ? fontFaces[font].stringWidth(text) : 0);
	}

	public static int getIconWidth(int icon, int frame, int font) {
		return SpriteAnimator.widths[0][icon];
	}

	public static void drawBackground(int x, int y, boolean title, Graphics g) {
		int tileW = SpriteAnimator.widths[0][0];
		int tileH = SpriteAnimator.heights[0][0];
		g.setClip(0, 0, 240, 320);
		// The start moves back a tile when the remainder is positive: x 10 with 16-wide tiles
		// starts at -6, so no gap is left at the edge.
		for (int tileY = y % tileH - (y % tileH > 0 ? tileH : 0); tileY < 320; tileY += tileH) {
			for (int tileX = x % tileW - (x % tileW > 0 ? tileW : 0); tileX < 240; tileX += tileW) {
				SpriteAnimator.drawIcon(0, 0, tileX, tileY, Graphics.LEFT | Graphics.TOP, g);
			}
		}
		if (title) {
			drawText(24, null, -1, fonts[1], 0, 8, 0, 0, 240, 320, g, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void drawLoadingBar(int value, int max, int x, int y, int w, int h, Graphics g) {
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
		// value 6, max 13 and w 216 fill 212 * 6 / 13 = 97 pixels.
		g.fillRect(x + 2, y + 2, (w - 4) * value / max, h - 4);
	}

	/**
	 * Mode 0 shows OK and Back, 2 Back, 3 OK, 8 Menu on the right, 9 Back on the left; other modes
	 * show nothing.
	 */
	public static void drawOverlay(int mode, Graphics g) {
		int left = -1;
		int right = -1;
		switch (mode) {
		case 0:
			left = 19;
			right = 20;
			break;
		case 2:
			right = 20;
			break;
		case 3:
			left = 19;
			break;
		case 8:
			right = 21;
			break;
		case 9:
			left = 20;
			break;
		default:
			break;
		}
		if (left >= 0) {
			drawText(left, null, -1, fonts[0], 2, 0, 0, 0, 240, 320, g, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right >= 0) {
			drawText(right, null, -1, fonts[0], -2, 0, 0, 0, 240, 320, g, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public static void updateBoard() {
		flushView();
	}

	/**
	 * Waits for the paint to finish; syncUnits only queues one.
	 */
	public static void flushView() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void syncUnits() {
		canvas.repaint();
	}

	public static void playImpactEffect() {
		Display.getDisplay(midlet).vibrate(40);
	}
}
