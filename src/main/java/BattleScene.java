/*
 * Runs the match mode of a tabletop football game on a MIDP canvas. A stack of scene numbers
 * drives it: loading, player count, character pick, matchup, formation, coin toss, result,
 * bracket, trophy, shootout and a no-humans notice, each advanced by update() and drawn by
 * paint(). pushScene and popScene route every switch through enterScene, which resets the frame
 * counter, awards records and clears the key. During play, updateBattle runs a turn phase machine,
 * while stepPhysics, collide and hitWall move up to 19 bodies in 1024ths of a pixel and detect
 * goals. saveState copies live fields into per-slot mirror arrays at each phase change, save and
 * load stream those mirrors, and resumeSlot copies them back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one match runs at a time and every method reads and writes the same
 * fields.
 */
public final class BattleScene {

	/**
	 * The only random source, used through rand() for the pitch, picks, AI trials and particles.
	 */
	public static final Random random = new Random();
	/**
	 * Holds the last translated key until a handler clears it or keyReleased resets it. Handlers
	 * clear it after one-shot actions, while power and rotation keys in the aim phases are left
	 * set so they repeat every frame while held.
	 */
	public static int keys = 0;
	/**
	 * Frames since the last enterScene; the loading scene uses it to run its steps on frames 3, 5
	 * and 7 and to finish at frame 10.
	 */
	private static int counter = 0;

	/**
	 * Per slot, whether a game in that slot is still in progress; popScene clears it when the
	 * scene stack empties.
	 */
	public static boolean[] b_slot = new boolean[3];

	/**
	 * Index of the active slot into every per-slot array; I_SlotSelectMax gives 2, 8 and 2
	 * entrants for slots 0, 1 and 2.
	 */
	private static int I_Slot_CurrentID;

	public static int s_scene;
	/**
	 * Scene stack of up to 20 entries with sb_top as its count; many transitions zero sb_top
	 * before pushing, so the new scene replaces the whole stack.
	 */
	private static int[] I_SceneBack = new int[20];
	private static int sb_top = 0;
	private static int selectedCount;// number of human players
	private static int[] I_SlotSelectMax = {2, 8, 2};
	/**
	 * Character id per entrant, 0 to 19 laid out as 4 rows of 5 on the pick screen, or -1 while
	 * unpicked.
	 */
	private static int[] I_SlotSelect = new int[8];
	private static int I_SlotSelect_Point;// the player now choosing
	/**
	 * True marks an entrant as computer-controlled: nextScene sets it for every entrant at or
	 * beyond the human count, and startMatchup copies it into sideCpu.
	 */
	private static boolean[] selected = new boolean[8];

	private static int I_SlotSel1, I_SlotSel2;// the two entrants of the match

	/**
	 * Bracket positions holding entrant indices or -1: 0 to 7 are the first-round pairs, 8 to 11
	 * their winners, 12 and 13 the finalists and 14 the champion.
	 */
	private static int[] I_LayoutLine = new int[15];
	/**
	 * Character id and computer flag per entrant, kept for the whole bracket because I_SlotSelect
	 * and selected are overwritten before each match.
	 */
	private static int[] I_LineSlot = new int[8];
	private static boolean[] S_Line = new boolean[8];
	/**
	 * Current bracket match: 0 to 3 first round, 4 and 5 the next round, 6 the final; reaching 7
	 * ends the bracket.
	 */
	private static int I_Line_Step;// the bracket match being played

	/**
	 * When true, regular battles simulate 19 bodies and resetField adds the four obstacles;
	 * otherwise 15 bodies are used.
	 */
	public static boolean autoMode = true;
	/**
	 * Passed to startBattle as the AI level for regular battles and shootouts.
	 */
	public static int speedLevel = 1;

	// camera
	private static int cx;
	/**
	 * The camera position cx and cy is in 1024ths of a pixel, eased toward the target cxi and cyi
	 * by the steps v_x and v_y; s_x and s_y are the same position shifted down to whole pixels for
	 * drawing.
	 */
	private static int cy;
	private static int v_x;
	private static int v_y;
	private static int cxi;
	private static int cyi;
	private static int s_x;
	private static int s_y;

	/**
	 * Count of bodies simulated and drawn: indices 0 to 4 are side 0, 5 to 9 side 1, 10 to 13 the
	 * goal posts, 14 the ball and 15 to 18 obstacles.
	 */
	private static int units;
	/**
	 * Shot strength per body, kept between 100 and 600 by increasePower and decreasePower.
	 */
	private static int[] shotPower = new int[19];
	/**
	 * Body type: 0 and 1 team players, 2 the ball, 3 fixed posts or parked players, 4 to 7
	 * obstacles; paint and startKickAnim switch on it.
	 */
	private static int[] kind = new int[19];
	private static int[] cx_ = new int[19];
	private static int[] cy_ = new int[19];
	/**
	 * sp is the speed magnitude and svx, svy the velocity in 1024ths of a pixel per step; cpx and
	 * cpy hold the half-step move that stepPhysics applies twice.
	 */
	private static int[] sp = new int[19];
	private static int[] svx = new int[19];
	private static int[] svy = new int[19];
	private static int[] cpx = new int[19];
	private static int[] cpy = new int[19];
	private static int[] launchSpeed = new int[19];
	private static int[] radius = new int[19];
	/**
	 * Aim angle in degrees 0 to 359, with 0 sending a shot toward positive y.
	 */
	private static int[] facing = new int[19];
	/**
	 * A mass of 100 marks a body as immovable: collisions ignore pairs where both have it, walls
	 * are not checked for it, and setting it on the ball records that a goal was scored.
	 */
	private static int[] ms = new int[19];
	/**
	 * Kick animation id and frame; 0 is the resting pose, 2 to 5 are kick directions, and 1 is set
	 * once a kick animation runs out.
	 */
	private static int[] pic = new int[19];
	private static int[] ttime = new int[19];
	private static boolean[] onvcx = new boolean[19];

	private static int S_Unite_Selected = 0;
	private static int unit;

	// pitch tiles and markings
	private static byte[][] bflat = new byte[13][16];
	private static byte[][] bstuff = new byte[13][16];

	private static int stage;
	private static int loadedStage;
	/**
	 * Friction per stage, indexed by stage 0 to 2; each step removes friction*10045>>10 from a
	 * speed, so 60 costs 588, 120 costs 1177 and 90 costs 882.
	 */
	private static int[] frictions = {60, 120, 90};
	/**
	 * side is the side whose turn it is; sideLast records which side kicked off the first half so
	 * the second half starts with the other.
	 */
	private static int side;
	private static int sideLast;
	/**
	 * Per side: sideDirection 0 or 1 tells which end the side attacks and flips at half time;
	 * sideCounter holds goals, which resultScene records and bracket winners depend on.
	 */
	private static int[] sideDirection = new int[2];
	private static int[] sideTeam = new int[2];
	private static int[] sideFormation = new int[2];
	private static int[] sideCounter = new int[2];
	private static boolean[] sideCpu = new boolean[2];
	/**
	 * Battle phase: 0 pick a unit, 1 aim, 2 bodies moving, 3 goal shown, 4 kick-off prompt, 5
	 * second-half prompt.
	 */
	public static int i_EPhase;
	/**
	 * True when the battle was rebuilt from a saved slot; loading then keeps the restored
	 * positions instead of calling resetField.
	 */
	private static boolean resumed;
	private static int camTarget;
	/**
	 * Rotation and power increments that grow each frame while the key is held and reset to 1 and
	 * 10 when it is released.
	 */
	private static int angleStep;
	private static int powerStep;
	/**
	 * Frame counters; the clock shows frames*66/1000 seconds, so halfLength 3637 is 4:00 per half
	 * and turnLimit 455 gives 30 seconds per turn.
	 */
	private static int matchTime;
	private static int halfLength = 3637;
	private static int half;
	private static int turnTime;
	private static int turnLimit = 455;
	/**
	 * AI aim error: level 0 adds the widest random error, level 1 a third of it, any other level
	 * none.
	 */
	private static int aiLevel = 1;
	/**
	 * Computer search state: aiStep counts one trial shot per frame for 15 frames, aiUnit,
	 * aiOffset and aiBest keep the best trial, and aiPower the power to use.
	 */
	private static int aiUnit;
	private static int aiPower;
	private static int aiTarget;
	private static int aiOffset;
	private static int aiBest;
	private static int aiStep;
	/**
	 * Snapshot of motion state taken before each trial shot and restored by restoreBackup, so the
	 * search leaves the real match untouched.
	 */
	private static int[] backupX = new int[19];
	private static int[] backupY = new int[19];
	private static int[] backupSpeed = new int[19];
	private static int[] backupVX = new int[19];
	private static int[] backupVY = new int[19];
	private static int[] backupMass = new int[19];
	/**
	 * Set only during AI trial shots; it suppresses scoring, records, sounds, view syncing and
	 * animation stepping.
	 */
	private static boolean simulating = false;
	/**
	 * Manual camera pan added to the target; updateCamera folds any part pushed past the pitch
	 * limits back into these values.
	 */
	private static int camOffX;
	private static int camOffY;
	private static int bracketX = 0;
	private static int bracketY = 0;
	/**
	 * Shootout goals per side, shown in place of the match score while the shootout scene is
	 * active.
	 */
	private static int[] sideRecords = new int[2];
	/**
	 * Kick count in the shootout; its lowest bit chooses which side kicks.
	 */
	private static int shootoutRound;
	private static int shootoutPhase;
	private static boolean isShootout;

	/**
	 * Bottom ticker: a text id or string, width in pixels and horizontal position, moved left by
	 * tickerSpeed each frame.
	 */
	private static String tickerText = null;
	private static int tickerTextId = -1;
	private static int tickerIcon = -1;
	private static int tickerWidth = 0;
	private static int tickerX = 0;
	private static int tickerSpeed = 6;

	/**
	 * Toggles the mini-map of body positions drawn over the pitch.
	 */
	public static boolean showHelp = true;

	/**
	 * Confetti particles for the trophy scene, with positions and velocities in 1024ths of a
	 * pixel.
	 */
	private static int n_particles;
	private static int[] a_particleType = new int[30];
	private static int[] a_particleFrame = new int[30];
	private static int[] a_particleX = new int[30];
	private static int[] a_particleY = new int[30];
	private static int[] a_particleVX = new int[30];
	private static int[] a_particleVY = new int[30];
	/**
	 * Quarter-wave lookup read only by sin1024: 91 entries for 0 to 90 degrees running from 0 up
	 * to 1024, so results are sines scaled by 1024.
	 */
	private static final int[] sinTable = {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299,
			316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630,
			644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
			887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008,
			1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
	/**
	 * Per-slot mirrors of the battle state; kind, pic, ttime, ms and the side fields are stored as
	 * bytes and shotPower and facing as shorts, so values must fit those types to survive a save.
	 */
	private static boolean save_autoMode;
	private static boolean[] save_b_slot = new boolean[3];

	private static byte[] save_s_scene = new byte[3];
	private static int[] save_matchTime = new int[3];
	private static byte[] save_half = new byte[3];
	private static int[] save_turnTime = new int[3];
	private static byte[] save_units = new byte[3];
	private static byte[] save_aiLevel = new byte[3];

	private static short[][] saves_shotPower = new short[3][19];
	private static byte[][] saves_kind = new byte[3][19];
	private static int[][] saves_cx = new int[3][19];
	private static int[][] saves_cy = new int[3][19];
	private static int[][] saves_sp = new int[3][19];
	private static int[][] saves_svx = new int[3][19];
	private static int[][] saves_svy = new int[3][19];
	private static int[][] saves_launchSpeed = new int[3][19];
	private static int[][] saves_radius = new int[3][19];
	private static short[][] saves_facing = new short[3][19];
	private static byte[][] saves_ms = new byte[3][19];
	private static byte[][] saves_pic = new byte[3][19];
	private static byte[][] saves_ttime = new byte[3][19];

	private static byte[] save_unit = new byte[3];
	private static byte[] save_stage = new byte[3];
	private static byte[] save_side = new byte[3];
	private static byte[] save_sideLast = new byte[3];

	private static byte[][] saves_sideDirection = new byte[3][2];
	private static byte[][] saves_sideTeam = new byte[3][2];
	private static byte[][] saves_sideFormation = new byte[3][2];
	private static byte[][] saves_sideCounter = new byte[3][2];
	private static boolean[][] saves_sideCpu = new boolean[3][2];
	private static byte[] save_EPhase = new byte[3];
	private static byte[][] saves_sideRecords = new byte[3][2];
	private static byte[] save_shootoutRound = new byte[3];
	private static byte[] save_shootoutPhase = new byte[3];
	private static boolean[] save_isShootout = new boolean[3];
	/**
	 * Only one copy of the bracket exists, used by slot 1 alone.
	 */
	private static byte[] save_I_LayoutLine = new byte[15];
	private static byte[] save_I_LineSlot = new byte[8];
	private static boolean[] save_S_Line = new boolean[8];
	private static byte save_I_Line_Step;

	/**
	 * The owner argument is ignored; the constructor only turns automatic obstacles on.
	 */
	public BattleScene(BP owner) {
		autoMode = true;
	}

	/**
	 * Called once per loading step; steps 0 and 2 and any step not listed do nothing here. Step 5
	 * also sets loadedStage to -1, so the next battle always reloads its pitch graphics.
	 */
	public static void loadResources(int step) {
		if ((step == 0) || (step == 2)) {
			return;
		}
		if (step == 5) {
			loadedStage = -1;
			SpriteAnimator.loadAnimation("/h.ani", "/h.bgs", 2, 0);
			return;
		}
		if (step == 6) {
			SpriteAnimator.loadAnimation("/k.ani", "/k.bgs", 3, 0);
			return;
		}
		if (step == 7) {
			SpriteAnimator.loadAnimation("/k.ani", "/k.bgs", 4, 1);
			return;
		}
	}

	/**
	 * Rewraps every text id this scene draws to the width of screen area 1 in the given font; it
	 * must run again whenever that font or area changes.
	 */
	public static void wrapTexts(int font) {
		short width = GameCanvas.areaW[1];
		GameCanvas.wrapText(60, width, font);
		GameCanvas.wrapText(61, width, font);
		GameCanvas.wrapText(62, width, font);
		GameCanvas.wrapText(63, width, font);
		GameCanvas.wrapText(64, width, font);
		GameCanvas.wrapText(65, width, font);
		GameCanvas.wrapText(66, width, font);
		GameCanvas.wrapText(67, width, font);
		GameCanvas.wrapText(68, width, font);
		GameCanvas.wrapText(70, width, font);
		GameCanvas.wrapText(71, width, font);
		GameCanvas.wrapText(72, width, font);
		GameCanvas.wrapText(73, width, font);
		GameCanvas.wrapText(98, width, font);
		GameCanvas.wrapText(99, width, font);
	}

	/**
	 * Maps the device codes 299 to 305 onto the internal codes 700 to 705 and 707; any other code,
	 * such as the pan codes 310 to 313, is stored unchanged. Only the most recent key is kept.
	 */
	public static void keyPressed(int keyCode) {
		int i = keyCode;
		switch (i) {
		case 299:
			i = 700;
			break;
		case 300:
			i = 701;
			break;
		case 301:
			i = 702;
			break;
		case 302:
			i = 703;
			break;
		case 303:
			i = 704;
			break;
		case 304:
			i = 707;
			break;
		case 305:
			i = 705;
			break;
		default:
			break;
		}
		keys = i;
	}

	/**
	 * Releasing any key clears the stored key, which stops held power or rotation changes.
	 */
	public static void keyReleased(int keyCode) {
		keys = 0;
	}

	/**
	 * Records the scene and then enters it, so enterScene's entry actions run for every push; the
	 * stack has room for 20 entries.
	 */
	private static void pushScene(int scene) {
		I_SceneBack[sb_top] = scene;
		sb_top++;
		enterScene(I_SceneBack[sb_top - 1]);
	}

	/**
	 * Popping the last entry ends the game in this slot: the slot is marked finished, saved and
	 * control returns to canvas state 2. Otherwise the previous scene is re-entered, which reruns
	 * its entry actions.
	 */
	private static void popScene() {
		if (--sb_top <= 0) {
			sb_top = 0;
			b_slot[I_Slot_CurrentID] = false;
			saveState();
			GameCanvas.resetScreen();
			GameCanvas.setState((byte) 2);
			return;
		}
		enterScene(I_SceneBack[sb_top - 1]);
	}

	/**
	 * Per-frame entry. Key 705 in scenes 0, 4, 7, 8 and 10 saves and pauses instead of being
	 * handled by the scene. Every case returns except loading, which breaks out to nextScene once
	 * counter reaches 10.
	 */
	public static void update() {
		if ((keys == 705) && ((s_scene == 0) || (s_scene == 10) || (s_scene == 4) || (s_scene == 7) || (s_scene == 8))) {
			saveState();
			GameCanvas.setPaused(true);
			keys = 0;
			return;
		}
		counter++;
		switch (s_scene) {
		case 0:
			updateBattle();
			return;
		case 1:
			switch (counter) {
			case 3:
				// Builds the pitch: a random ground tile for each cell, then fixed marking frames
				// at set cells; the numbers are frame ids in animation set 1.
				for (int col = 0; col < 13; col++) {
					for (int row = 0; row < 16; row++) {
						bflat[col][row] = (byte) rand(8);
						bstuff[col][row] = -1;
					}
				}
				bstuff[1][1] = 8;
				bstuff[10][1] = 9;
				bstuff[1][13] = 10;
				bstuff[10][13] = 11;
				for (int i = 2; i < 6; i++) {
					bstuff[1][i + 1] = (byte) (12 + (i & 1));
				}
				for (int i = 8; i < 12; i++) {
					bstuff[1][i + 1] = (byte) (12 + (i & 1));
				}
				for (int i = 2; i < 6; i++) {
					bstuff[11][i + 1] = (byte) (14 + (i & 1));
				}
				for (int i = 8; i < 12; i++) {
					bstuff[11][i + 1] = (byte) (14 + (i & 1));
				}
				bstuff[1][7] = 16;
				bstuff[11][7] = 17;
				for (int i = 1; i < 4; i++) {
					bstuff[i + 1][7] = 18;
				}
				for (int i = 7; i < 10; i++) {
					bstuff[i + 1][7] = 18;
				}
				bstuff[3][1] = 19;
				bstuff[9][1] = 19;
				bstuff[3][13] = 20;
				bstuff[9][13] = 20;
				bstuff[5][6] = 21;
				bstuff[4][1] = 22;
				bstuff[4][12] = 23;
				break;
			case 5:
				// A new battle places bodies here, before the stage graphics load on frame 7; a
				// resumed battle keeps the positions resumeSlot restored.
				if (!resumed) {
					resetField(true);
				}
				break;
			case 7:
				// Pitch graphics reload only when the stage differs from the last one loaded.
				if (stage != loadedStage) {
					SpriteAnimator.loadAnimation("/st" + stage + ".ani", "/st" + stage + ".bgs", 1, 0);
					loadedStage = stage;
				}
				break;
			default:
				break;
			}
			if (counter >= 10) {
				break;
			}
			return;
		case 2:
			// The human count cycles between 1 and the slot's entrant count with wrap-around, for
			// example 8 to 1 in slot 1. Confirming does not clear keys here because enterScene
			// does.
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				break;
			case 703:
				if (--selectedCount <= 0) {
					selectedCount = I_SlotSelectMax[I_Slot_CurrentID];
				}
				keys = 0;
				return;
			case 704:
				if (++selectedCount > I_SlotSelectMax[I_Slot_CurrentID]) {
					selectedCount = 1;
				}
				keys = 0;
				return;
			case 705:
				// With only this scene on the stack, popScene empties it and leaves the slot,
				// marking it finished.
				b_slot[I_Slot_CurrentID] = false;
				keys = 0;
				popScene();
				saveState();
				return;
			default:
				break;
			}
			return;
		case 3:
			switch (keys) {
			case 700:
			case 707: {
				// Confirm is refused while another entrant already holds the highlighted
				// character.
				boolean taken = false;
				for (int j = 0; j < I_SlotSelectMax[I_Slot_CurrentID]; j++) {
					if ((j != I_SlotSelect_Point) && (I_SlotSelect[j] == I_SlotSelect[I_SlotSelect_Point])) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					// The last human entrant has picked, so computer entrants get distinct ids by
					// retrying rand(20). This always ends because at most 8 of the 20 ids are in
					// use.
					if (I_SlotSelect_Point == selectedCount - 1) {
						// the remaining places are picked at random
						I_SlotSelect_Point = selectedCount;
						while (I_SlotSelect_Point < I_SlotSelectMax[I_Slot_CurrentID]) {
							while (true) {
								boolean duplicate = false;
								I_SlotSelect[I_SlotSelect_Point] = rand(20);
								for (int j = 0; j < I_SlotSelectMax[I_Slot_CurrentID]; j++) {
									if ((j != I_SlotSelect_Point) && (I_SlotSelect[j] == I_SlotSelect[I_SlotSelect_Point])) {
										duplicate = true;
										break;
									}
								}
								if (!duplicate) {
									I_SlotSelect_Point++;
									break;
								}
							}
						}
						nextScene();
					} else {
						// Moves to the next human entrant; an unpicked one starts at 19 and steps
						// forward with wrap-around, so it lands on the lowest free id.
						I_SlotSelect_Point++;
						if (I_SlotSelect[I_SlotSelect_Point] < 0) {
							I_SlotSelect[I_SlotSelect_Point] = 19;
							boolean duplicate;
							do {
								duplicate = false;
								I_SlotSelect[I_SlotSelect_Point]++;
								if (I_SlotSelect[I_SlotSelect_Point] >= 20) {
									I_SlotSelect[I_SlotSelect_Point] = 0;
								}
								for (int j = 0; j < I_SlotSelectMax[I_Slot_CurrentID]; j++) {
									if ((j != I_SlotSelect_Point) && (I_SlotSelect[j] == I_SlotSelect[I_SlotSelect_Point])) {
										duplicate = true;
										break;
									}
								}
							} while (duplicate);
						}
					}
					keys = 0;
				}
				break;
			}
			// Up and down move one row of five on the 4 by 5 grid with vertical wrap: id 2 moves
			// up to 17, and id 17 moves down to 2.
			case 701: {
				int k = I_SlotSelect[I_SlotSelect_Point] / 5;
				if (k == 0) {
					I_SlotSelect[I_SlotSelect_Point] += 15;
				} else {
					I_SlotSelect[I_SlotSelect_Point] -= 5;
				}
				keys = 0;
				return;
			}
			case 702: {
				int k = I_SlotSelect[I_SlotSelect_Point] / 5;
				if (k == 3) {
					I_SlotSelect[I_SlotSelect_Point] -= 15;
				} else {
					I_SlotSelect[I_SlotSelect_Point] += 5;
				}
				keys = 0;
				return;
			}
			// Left and right move within the row and wrap: id 5 moves left to 9, and id 9 moves
			// right to 5.
			case 703: {
				int k = I_SlotSelect[I_SlotSelect_Point] / 5;
				if (I_SlotSelect[I_SlotSelect_Point] - k * 5 == 0) {
					I_SlotSelect[I_SlotSelect_Point] += 4;
				} else {
					I_SlotSelect[I_SlotSelect_Point] -= 1;
				}
				keys = 0;
				return;
			}
			case 704: {
				int k = I_SlotSelect[I_SlotSelect_Point] / 5;
				if (I_SlotSelect[I_SlotSelect_Point] - k * 5 == 4) {
					I_SlotSelect[I_SlotSelect_Point] -= 4;
				} else {
					I_SlotSelect[I_SlotSelect_Point] += 1;
				}
				keys = 0;
				return;
			}
			// Back clears the current pick and returns to the previous entrant, or leaves the pick
			// scene from the first entrant.
			case 705:
				I_SlotSelect[I_SlotSelect_Point] = -1;
				if (I_SlotSelect_Point == 0) {
					popScene();
				} else {
					I_SlotSelect_Point -= 1;
				}
				keys = 0;
				return;
			default:
				break;
			}
			return;
		case 4:
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				break;
			case 705:
				popScene();
				return;
			default:
				break;
			}
			return;
		case 5:
			// Computer sides pick a formation at random without input, one side per frame; side 0
			// goes first, then side 1, then the scene advances.
			if (sideCpu[side]) {
				sideFormation[side] = rand(4);
				if (side == 0) {
					side = 1;
					return;
				}
				nextScene();
				return;
			}
			switch (keys) {
			case 700:
			case 707:
				if (side == 0) {
					side = 1;
				} else {
					nextScene();
				}
				keys = 0;
				break;
			case 703:
				sideFormation[side] -= 1;
				if (sideFormation[side] < 0) {
					sideFormation[side] = 3;
				}
				keys = 0;
				return;
			case 704:
				sideFormation[side] += 1;
				if (sideFormation[side] > 3) {
					sideFormation[side] = 0;
				}
				keys = 0;
				return;
			case 705:
				popScene();
				return;
			default:
				break;
			}
			return;
		case 6:
			// On frame 10 the kick-off side is drawn at random, and unit is set to its first
			// player (0 or 5); confirm is accepted only after that frame.
			if (counter == 10) {
				sideDirection[0] = 0;
				sideDirection[1] = 1;
				unit = (side = rand(2)) * 5;
				keys = 0;
				return;
			}
			if (counter > 10) {
				switch (keys) {
				case 700:
				case 707:
					nextScene();
					break;
				case 705:
					return;
				default:
					break;
				}
				return;
			}
			return;
		case 7:
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				break;
			case 705:
				return;
			default:
				break;
			}
			return;
		// Scrolls the 248-pixel bracket when the area is shorter than it, in 5-pixel steps clamped
		// to between bottom-248 and 0; otherwise the bracket is centred. For example, a bottom of
		// 208 allows -40 to 0, and a bottom of 288 fixes bracketY at 20.
		case 8: {
			int bottom = GameCanvas.areaY[1] + GameCanvas.areaH[1];
			bracketX = 12;
			if (bottom < 248) {
				switch (keys) {
				case 701:
					if ((bracketY += 5) >= 0) {
						bracketY = 0;
					}
					break;
				case 702:
					if ((bracketY -= 5) <= bottom - 248) {
						bracketY = bottom - 248;
					}
					break;
				default:
					break;
				}
			} else {
				bracketY = 0 + (bottom - 248) / 2;
			}
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				break;
			case 705:
				return;
			default:
				break;
			}
			return;
		}
		case 9:
			// Confetti moves every frame while the trophy scene waits for confirm.
			updateParticles();
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				break;
			case 705:
				return;
			default:
				break;
			}
			return;
		case 10:
			updateShootout();
			return;
		case 11:
			switch (keys) {
			case 700:
			case 707:
				nextScene();
				return;
			case 705:
				return;
			default:
				return;
			}
		default:
			return;
		}
		// loading done
		nextScene();
	}

	/**
	 * Starts a new game in a slot: it marks the slot active, clears the scene stack and opens the
	 * player-count scene.
	 */
	public static void startSlot(int slot) {
		I_Slot_CurrentID = slot;
		b_slot[I_Slot_CurrentID] = true;
		selectedCount = 1;
		sb_top = 0;
		pushScene(2);// how many players
	}

	/**
	 * Restores a saved slot. The first switch copies battle fields for the scenes that save them,
	 * the second restores the bracket for slot 1, and the third reopens the scene. Battles are
	 * rebuilt through startBattle with resume set, while result, matchup and bracket scenes are
	 * pushed directly.
	 */
	public static void resumeSlot(int slot) {
		I_Slot_CurrentID = slot;
		camOffX = 0;
		camOffY = 0;
		clearTicker();
		switch (s_scene = save_s_scene[I_Slot_CurrentID]) {
		case 0:
		case 4:
		case 7:
		case 8:
		case 10:
			aiStep = 0;
			matchTime = save_matchTime[I_Slot_CurrentID];
			half = save_half[I_Slot_CurrentID];
			turnTime = save_turnTime[I_Slot_CurrentID];
			units = save_units[I_Slot_CurrentID];
			unit = save_unit[I_Slot_CurrentID];
			stage = save_stage[I_Slot_CurrentID];
			side = save_side[I_Slot_CurrentID];
			sideLast = save_sideLast[I_Slot_CurrentID];
			aiLevel = save_aiLevel[I_Slot_CurrentID];
			for (int j = 0; j < 19; j++) {
				shotPower[j] = saves_shotPower[I_Slot_CurrentID][j];
				kind[j] = saves_kind[I_Slot_CurrentID][j];
				cx_[j] = saves_cx[I_Slot_CurrentID][j];
				cy_[j] = saves_cy[I_Slot_CurrentID][j];
				sp[j] = saves_sp[I_Slot_CurrentID][j];
				svx[j] = saves_svx[I_Slot_CurrentID][j];
				svy[j] = saves_svy[I_Slot_CurrentID][j];
				launchSpeed[j] = saves_launchSpeed[I_Slot_CurrentID][j];
				radius[j] = saves_radius[I_Slot_CurrentID][j];
				facing[j] = saves_facing[I_Slot_CurrentID][j];
				ms[j] = saves_ms[I_Slot_CurrentID][j];
				pic[j] = saves_pic[I_Slot_CurrentID][j];
				ttime[j] = saves_ttime[I_Slot_CurrentID][j];
			}
			for (int j = 0; j < 2; j++) {
				sideDirection[j] = saves_sideDirection[I_Slot_CurrentID][j];
				sideTeam[j] = saves_sideTeam[I_Slot_CurrentID][j];
				sideFormation[j] = saves_sideFormation[I_Slot_CurrentID][j];
				sideCounter[j] = saves_sideCounter[I_Slot_CurrentID][j];
				sideCpu[j] = saves_sideCpu[I_Slot_CurrentID][j];
				sideRecords[j] = saves_sideRecords[I_Slot_CurrentID][j];
			}
			i_EPhase = save_EPhase[I_Slot_CurrentID];
			shootoutRound = save_shootoutRound[I_Slot_CurrentID];
			shootoutPhase = save_shootoutPhase[I_Slot_CurrentID];
			isShootout = save_isShootout[I_Slot_CurrentID];
			break;
		default:
			break;
		}
		switch (I_Slot_CurrentID) {
		case 1:
			for (int k = 0; k < 15; k++) {
				I_LayoutLine[k] = save_I_LayoutLine[k];
			}
			for (int k = 0; k < 8; k++) {
				I_LineSlot[k] = save_I_LineSlot[k];
				S_Line[k] = save_S_Line[k];
			}
			I_Line_Step = save_I_Line_Step;
			break;
		default:
			break;
		}
		switch (s_scene = save_s_scene[I_Slot_CurrentID]) {
		case 0:
		case 10:
			matchTime = save_matchTime[I_Slot_CurrentID];
			half = save_half[I_Slot_CurrentID];
			turnTime = save_turnTime[I_Slot_CurrentID];
			units = save_units[I_Slot_CurrentID];
			unit = save_unit[I_Slot_CurrentID];
			stage = save_stage[I_Slot_CurrentID];
			side = save_side[I_Slot_CurrentID];
			sideLast = save_sideLast[I_Slot_CurrentID];
			aiLevel = save_aiLevel[I_Slot_CurrentID];
			// resume=true makes loading skip resetField and makes nextScene put the saved scene
			// back without enterScene, so the restored phase and timers stay as saved.
			startBattle(stage, side, unit, sideTeam[0], sideTeam[1], sideDirection[0], sideDirection[1], sideFormation[0], sideFormation[1],
					sideCounter[0], sideCounter[1], sideCpu[0], sideCpu[1], s_scene == 10, units, true,
					aiLevel);
			GameCanvas.updateBoard();
			return;
		case 4:
		case 7:
		case 8:
			sb_top = 0;
			pushScene(s_scene);
			break;
		default:
			break;
		}
	}

	/**
	 * Every scene switch passes through here: it resets counter, runs the entry action for the new
	 * scene and clears the pending key.
	 */
	private static void enterScene(int scene) {
		s_scene = scene;
		counter = 0;
		switch (s_scene) {
		case 0:
			// A fresh battle starts its clock at zero in the kick-off prompt phase.
			GameCanvas.updateBoard();
			matchTime = 0;
			half = 0;
			setPhase(4);
			break;
		case 3:
			I_SlotSelect_Point = 0;
			break;
		case 5:
			side = 0;
			break;
		// The result scene awards records through GameCanvas.addRecord according to slot, which
		// sides are computer-controlled and the goal margin; margins of 2 and of 4 each add one
		// further record.
		case 7:
			switch (I_Slot_CurrentID) {
			case 0:
				if ((sideCounter[0] > sideCounter[1]) && sideCpu[1]) {
					GameCanvas.addRecord(0, 16777216);
					if (sideCounter[0] - sideCounter[1] >= 2) {
						GameCanvas.addRecord(7, 16777216);
					}
					if (sideCounter[0] - sideCounter[1] >= 4) {
						GameCanvas.addRecord(8, 16777216);
					}
					GameCanvas.addRecord(12, 1);
				}
				if (!sideCpu[0] && !sideCpu[1]) {
					GameCanvas.addRecord(1, 16777216);
				}
				if (sideCpu[1]) {
					GameCanvas.addRecord(13, sideTeam[0]);
				}
				break;
			case 1:
				if (!sideCpu[0] && sideCpu[1]) {
					if (sideCounter[0] - sideCounter[1] >= 2) {
						GameCanvas.addRecord(7, 16777216);
					}
					if (sideCounter[0] - sideCounter[1] >= 4) {
						GameCanvas.addRecord(8, 16777216);
					}
					if (sideCounter[0] > sideCounter[1]) {
						GameCanvas.addRecord(12, 1);
						if ((sideTeam[0] == 11) && (sideTeam[1] == 10) && S_Line[1]) {
							GameCanvas.addRecord(14, 16777216);
						}
					}
					GameCanvas.addRecord(13, sideTeam[0]);
					break;
				}
				if (sideCpu[0] && !sideCpu[1]) {
					if (sideCounter[1] - sideCounter[0] >= 2) {
						GameCanvas.addRecord(7, 16777216);
					}
					if (sideCounter[1] - sideCounter[0] >= 4) {
						GameCanvas.addRecord(8, 16777216);
					}
					if (sideCounter[1] > sideCounter[0]) {
						GameCanvas.addRecord(12, 1);
						if ((sideTeam[1] == 11) && (sideTeam[0] == 10) && S_Line[1]) {
							GameCanvas.addRecord(14, 16777216);
						}
					}
					GameCanvas.addRecord(13, sideTeam[1]);
				}
				break;
			case 2:
				if ((sideCounter[0] > sideCounter[1]) && sideCpu[1]) {
					GameCanvas.addRecord(2, 16777216);
				}
				break;
			default:
				break;
			}
			break;
		case 8: {
			// Computes the view for the current match, then overrides bracketX with 12 and clamps
			// bracketY. For example, match 2 gives -(31+4*31)+124 = -31, which stays -31 when the
			// allowed range is -40 to 0.
			int bottom = GameCanvas.areaY[1] + GameCanvas.areaH[1];
			if (I_Line_Step < 4) {
				bracketX = -36;
				bracketY = -(31 + (I_Line_Step << 1) * 31);
			} else if (I_Line_Step < 6) {
				bracketX = -108;
				bracketY = -(62 + (I_Line_Step - 4 << 2) * 31);
			} else {
				bracketX = -180;
				bracketY = -124;
			}
			bracketX += 108;
			bracketY += 124;
			bracketX = 12;
			if (bottom < 248) {
				if (bracketY <= bottom - 248) {
					bracketY = bottom - 248;
				}
				if (bracketY >= 0) {
					bracketY = 0;
				}
			} else {
				bracketY = 0 + (bottom - 248) / 2;
			}
			// For each position from 8 on held by entrant 0, one record is added, and for each
			// position from 12 on a second one.
			if (S_Line[1]) {
				for (int j = 8; j < 15; j++) {
					if (I_LayoutLine[j] == 0) {
						if (j >= 8) {
							GameCanvas.addRecord(3, 16777216);
						}
						if (j >= 12) {
							GameCanvas.addRecord(4, 16777216);
						}
					}
				}
			}
			break;
		}
		case 9:
			if (S_Line[1] && (I_LayoutLine[14] == 0)) {
				GameCanvas.addRecord(5, 16777216);
			}
			if (!S_Line[7]) {
				GameCanvas.addRecord(9, 16777216);
			}
			// Clears all 30 particles, then spawns 30 above the screen with x 0 to 234, y -320 to
			// -8, sideways speed -5 to 4 and fall speed 5 to 24 pixels per frame.
			for (int j = 0; j < 30; j++) {
				a_particleType[j] = -1;
			}
			n_particles = 0;
			for (int j = 0; j < 30; j++) {
				addParticle(47 + rand(8),
						rand(40) * 240 / 40,
						rand(40) * 320 / 40 - 320,
						rand(10) - 5, 5 + rand(20));
			}
			break;
		case 10:
			GameCanvas.updateBoard();
			setShootoutPhase(0);
			break;
		default:
			break;
		}
		keys = 0;
	}

	private static void nextScene() {
		switch (s_scene) {
		case 0:
			return;
		// For a fresh battle, loading leads to the battle or shootout scene. A resumed one
		// rebuilds the stack with the saved scene and skips enterScene, so the phase and timers
		// restored earlier are not reset.
		case 1:
			if (!resumed) {
				sb_top = 0;
				pushScene(isShootout ? 10 : 0);
				return;
			}
			sb_top = 0;
			s_scene = save_s_scene[I_Slot_CurrentID];
			I_SceneBack[sb_top] = s_scene;
			sb_top++;
			return;
		case 2:
			// Entrant 0 starts on character 0 and the others unpicked; entrants at or beyond the
			// human count are flagged as computer.
			for (int i = 0; i < I_SlotSelectMax[I_Slot_CurrentID]; i++) {
				I_SlotSelect[i] = (i == 0 ? 0 : -1);
				selected[i] = (i >= selectedCount);
			}
			pushScene(3);
			return;
		case 3:
			switch (I_Slot_CurrentID) {
			case 0:
				sideTeam[0] = I_SlotSelect[0];
				sideTeam[1] = I_SlotSelect[1];
				startMatchup(0, 1);
				break;
			case 1:
				// The eight entrants are shuffled into first-round positions 0 to 7 by retrying
				// random positions until a free one is found.
				for (int i = 0; i < 8; i++) {
					I_LineSlot[i] = I_SlotSelect[i];
					S_Line[i] = selected[i];
				}
				for (int i = 0; i < 15; i++) {
					I_LayoutLine[i] = -1;
				}
				for (int i = 0; i < 8; i++) {
					boolean placed = false;
					do {
						int k = rand(8);
						if (I_LayoutLine[k] == -1) {
							I_LayoutLine[k] = i;
							placed = true;
						}
					} while (!placed);
				}
				I_Line_Step = 0;
				pushScene(8);
				break;
			case 2:
				// A shootout-only slot starts with zero scores on a random stage.
				startShootout(0, 0, 0, rand(3), I_SlotSelect[0], I_SlotSelect[1],
						selected[0], selected[1]);
				break;
			default:
				break;
			}
			return;
		case 4:
			saveState();
			// When both sides are computer-controlled the match is not played: both sides get the
			// same base score from 0 to 2 and one random side gains 1 to 3 more. For example, base
			// 1 and a lead of 2 for side 0 gives 3:1.
			if (sideCpu[0] && sideCpu[1]) {
				sb_top = 0;
				int j = rand(2);
				int k = rand(3);
				sideCounter[0] = k;
				sideCounter[1] = k;
				int lead = 1 + rand(3);
				sideCounter[j] += lead;
				pushScene(7);
				return;
			}
			pushScene(5);
			return;
		case 5:
			pushScene(6);
			return;
		case 6:
			sideLast = side;
			// Regular battles get a random stage and a score of 0:0, with 19 bodies when obstacles
			// are on.
			startBattle(rand(3), side, unit, sideTeam[0], sideTeam[1], sideDirection[0], sideDirection[1], sideFormation[0], sideFormation[1],
					0, 0, sideCpu[0], sideCpu[1], false,
					autoMode ? 19 : 15, false, speedLevel);
			return;
		case 7:
			switch (I_Slot_CurrentID) {
			case 0:
				sb_top = 0;
				popScene();
				break;
			case 1: {
				sb_top = 0;
				// Side 1 wins a draw here. The winner of pair 2*step+j moves to the next column:
				// steps 0 to 3 fill 8 to 11, steps 4 and 5 fill 12 and 13, and step 6 fills 14.
				// For example, step 5 won by side 1 copies position 11 into 13.
				int j = sideCounter[0] > sideCounter[1] ? 0 : 1;
				if (I_Line_Step < 4) {
					I_LayoutLine[8 + I_Line_Step] = I_LayoutLine[I_Line_Step * 2 + j];
				} else if (I_Line_Step < 6) {
					I_LayoutLine[12 + I_Line_Step - 4] = I_LayoutLine[I_Line_Step * 2 + j];
				} else {
					I_LayoutLine[14] = I_LayoutLine[I_Line_Step * 2 + j];
				}
				if (++I_Line_Step >= 7) {
					pushScene(9);
					break;
				}
				// Scans the remaining positions for any human entrant; if none remain, the bracket
				// is cut short with the no-humans notice.
				boolean noPlayerLeft = true;
				for (int k = I_Line_Step * 2; k < 15; k++) {
					if ((I_LayoutLine[k] >= 0) && (!selected[I_LayoutLine[k]])) {
						noPlayerLeft = false;
					}
				}
				if (noPlayerLeft) {
					pushScene(11);
					break;
				}
				pushScene(8);
				break;
			}
			case 2:
				sb_top = 0;
				popScene();
				break;
			default:
				break;
			}
			return;
		case 8:
			// Copies the two entrants of the current match into I_SlotSelect and selected at their
			// own entrant indices, where startMatchup reads them.
			I_SlotSelect[I_LayoutLine[(I_Line_Step * 2)]] = I_LineSlot[I_LayoutLine[(I_Line_Step * 2)]];
			I_SlotSelect[I_LayoutLine[(I_Line_Step * 2 + 1)]] = I_LineSlot[I_LayoutLine[(I_Line_Step * 2 + 1)]];
			selected[I_LayoutLine[(I_Line_Step * 2)]] = S_Line[I_LayoutLine[(I_Line_Step * 2)]];
			selected[I_LayoutLine[(I_Line_Step * 2 + 1)]] = S_Line[I_LayoutLine[(I_Line_Step * 2 + 1)]];
			startMatchup(I_LayoutLine[(I_Line_Step * 2)], I_LayoutLine[(I_Line_Step * 2 + 1)]);
			return;
		case 9:
			sb_top = 0;
			popScene();
			return;
		case 11:
			sb_top = 0;
			popScene();
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the current scene; area 1 of GameCanvas gives the usable rectangle for menu layouts.
	 */
	public static void paint(Graphics g) {
		switch (s_scene) {
		case 0:
			paintBattle(g);
			return;
		case 1:
			GameCanvas.drawBackground(0, 0, false, g);
			GameCanvas.drawLoadingBar(counter, 10, 12, 240, 216, 16, g);
			return;
		case 2: {
			GameCanvas.drawBackground(0, 0, false, g);
			short gap = GameCanvas.lineGaps[1];
			byte fontHeight = GameCanvas.fontHeights[GameCanvas.fonts[0]];
			GameCanvas.drawSprite(60, 0, 0, 0, 0, 240, 160 - gap, g, 33);
			GameCanvas.drawText(-1, "" + selectedCount, -1, GameCanvas.fonts[0], 0, 160, 0, 160, 240, 320, g, 17);
			int arrowY = 160 + fontHeight / 2;
			SpriteAnimator.drawFrame(2, 14, 0, 120 - fontHeight * 2, arrowY, 0, g);
			SpriteAnimator.drawFrame(2, 15, 0, 120 + fontHeight * 2, arrowY, 0, g);
			int textY = gap + 160 + fontHeight;
			GameCanvas.drawSprite(selectedCount == 1 ? 61 : 62, 0, textY, 0, textY, 240, 320, g, 17);
			GameCanvas.drawOverlay(0, g);
			return;
		}
		case 3:
			paintCharacterSelect(g);
			return;
		case 4: {
			GameCanvas.drawBackground(0, 0, false, g);
			byte fontHeight = GameCanvas.fontHeights[GameCanvas.fonts[0]];
			short left = GameCanvas.areaX[1];
			short top = GameCanvas.areaY[1];
			short width = GameCanvas.areaW[1];
			// Centres a block made of the character frame, its name line and the gaps within area
			// 1.
			int y = top + (GameCanvas.areaH[1] - (21 + fontHeight * 3)) / 2 + 10;
			SpriteAnimator.drawFrame(3, 0, 0, left + width / 4, y, 0, g);
			SpriteAnimator.drawFrame(2, 16 + sideTeam[0], 0, left + width / 4, y, 0, g);
			SpriteAnimator.drawFrame(4, 0, 0, left + 3 * width / 4, y, 0, g);
			SpriteAnimator.drawFrame(2, 16 + sideTeam[1], 0, left + 3 * width / 4, y, 0, g);
			int nameY = y + (10 + fontHeight * 2);
			GameCanvas.drawSprite(40 + sideTeam[0], 0, nameY, left, nameY, width / 2, 320, g, 17);
			GameCanvas.drawSprite(40 + sideTeam[1], 0, nameY, left + width / 2, nameY, width / 2, 320, g, 17);
			GameCanvas.drawOverlay(3, g);
			GameCanvas.drawOverlay(8, g);
			return;
		}
		case 5:
			paintFormationSelect(g);
			return;
		case 6: {
			GameCanvas.drawBackground(0, 0, false, g);
			short left = GameCanvas.areaX[1];
			short top = GameCanvas.areaY[1];
			short width = GameCanvas.areaW[1];
			short height = GameCanvas.areaH[1];
			// Until the toss is made on frame 10 a single sprite fills the area; afterwards the
			// kicking side's character and name are shown.
			if (counter > 10) {
				int y = top + height / 2 - 31;
				SpriteAnimator.drawFrame(side == 0 ? 3 : 4, 0, 0, left + width / 2, y, 0, g);
				SpriteAnimator.drawFrame(2, 16 + sideTeam[side], 0, left + width / 2, y, 0, g);
				int textY = top + height / 2;
				GameCanvas.drawSprite(71, 0, textY, left, top, width, 320, g, 17);
				int nameY = textY + GameCanvas.imageHeight(71);
				GameCanvas.drawSprite(40 + sideTeam[side], 0, nameY, left, top, width, 320, g, 17);
				GameCanvas.drawOverlay(3, g);
				break;
			}
			GameCanvas.drawSprite(70, 0, 0, left, top, width, height, g, 3);
			return;
		}
		case 7: {
			GameCanvas.drawBackground(0, 0, false, g);
			short gap = GameCanvas.lineGaps[1];
			byte fontHeight = GameCanvas.fontHeights[GameCanvas.fonts[0]];
			short left = GameCanvas.areaX[1];
			short top = GameCanvas.areaY[1];
			short width = GameCanvas.areaW[1];
			int y = top + (GameCanvas.areaH[1] - (16 + fontHeight * 4 + gap)) / 2 + 8;
			SpriteAnimator.drawFrame(3, 0, 0, left + width / 4, y, 0, g);
			SpriteAnimator.drawFrame(2, 16 + sideTeam[0], 0, left + width / 4, y, 0, g);
			SpriteAnimator.drawFrame(4, 0, 0, left + 3 * width / 4, y, 0, g);
			SpriteAnimator.drawFrame(2, 16 + sideTeam[1], 0, left + 3 * width / 4, y, 0, g);
			int nameY = y + (8 + fontHeight * 2);
			GameCanvas.drawSprite(40 + sideTeam[0], 0, nameY, left, nameY, width / 2, 320, g, 17);
			GameCanvas.drawSprite(40 + sideTeam[1], 0, nameY, left + width / 2, nameY, width / 2, 320, g, 17);
			int scoreY = nameY + (fontHeight + gap);
			GameCanvas.drawText(-1, "" + sideCounter[0], -1, GameCanvas.fonts[0], 0, scoreY, left, scoreY,
					width / 2, 320, g, 17);
			GameCanvas.drawText(-1, "" + sideCounter[1], -1, GameCanvas.fonts[0], 0, scoreY, left + width / 2,
					scoreY, width / 2, 320, g, 17);
			GameCanvas.drawOverlay(3, g);
			GameCanvas.drawOverlay(8, g);
			return;
		}
		case 8:
			paintBracket(g);
			return;
		case 9: {
			GameCanvas.drawBackground(0, 0, false, g);
			SpriteAnimator.drawFrame(2, 46, 0, 0, 320, 2, g);
			short top = GameCanvas.areaY[1];
			int y = top + GameCanvas.areaH[1] / 2 - 52;
			SpriteAnimator.drawFrame(3, 0, 0, 60, y, 2, g);
			if (I_LayoutLine[14] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[14]], 0, 60, y, 2, g);
				y += 73;
				GameCanvas.drawSprite(72, 0, y, 0, top, 120, 320, g, 17);
				int nameY = y + GameCanvas.imageHeight(72);
				GameCanvas.drawSprite(40 + I_LineSlot[I_LayoutLine[14]], 0, nameY, 0, top, 120, 320, g, 17);
			}
			paintParticles(g);
			GameCanvas.drawOverlay(3, g);
			return;
		}
		case 10:
			paintBattle(g);
			return;
		case 11: {
			GameCanvas.drawBackground(0, 0, false, g);
			SpriteAnimator.drawFrame(2, 46, 0, 0, 320, 2, g);
			short left = GameCanvas.areaX[1];
			short top = GameCanvas.areaY[1];
			GameCanvas.drawSprite(73, 0, top, left, top, GameCanvas.areaW[1], 320, g, 17);
			GameCanvas.drawOverlay(3, g);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows the current entrant's name box and portrait, then the 20-character grid with 5 columns
	 * 32 pixels apart and rows 26 apart. Characters held by other entrants are hidden, and the
	 * current pick is outlined. For example, id 7 sits in row 1, column 2. Overlay 2 instead of 0
	 * marks a pick that cannot be confirmed.
	 */
	private static void paintCharacterSelect(Graphics g) {
		GameCanvas.drawBackground(0, 0, false, g);
		byte fontHeight = GameCanvas.fontHeights[GameCanvas.fonts[0]];
		short left = GameCanvas.areaX[1];
		short top = GameCanvas.areaY[1];
		short width = GameCanvas.areaW[1];
		short height = GameCanvas.areaH[1];
		int box = 21 + fontHeight * 4;
		int y = top + (height - (131 + fontHeight * 6)) / 2;
		GameCanvas.drawText(63, " " + (I_SlotSelect_Point + 1), -1, GameCanvas.fonts[0], 0, y, 0, y, 240, 320, g, 17);
		int boxY = y + fontHeight;
		GameCanvas.drawSprite(40 + I_SlotSelect[I_SlotSelect_Point], 0, 0, left, boxY, width - box, box, g, 3);
		SpriteAnimator.drawFrame(3, 0, 0, left + width - box / 2, boxY + box / 2, 0, g);
		SpriteAnimator.drawFrame(2, 16 + I_SlotSelect[I_SlotSelect_Point], 0, left + width - box / 2, boxY + box / 2, 0, g);
		SpriteAnimator.drawFrame(2, 14, 0, left + width - box + fontHeight / 2, boxY + box / 2, 0, g);
		SpriteAnimator.drawFrame(2, 15, 0, left + width - fontHeight / 2, boxY + box / 2, 0, g);
		SpriteAnimator.drawFrame(2, 12, 0, left + width - box / 2, boxY + fontHeight / 2, 0, g);
		SpriteAnimator.drawFrame(2, 13, 0, left + width - box / 2, boxY + box - fontHeight / 2, 0, g);
		int gridY = boxY + (box + fontHeight);
		gridY += 16;
		int id = 0;
		for (int row = 0; row < 4; row++) {
			int gridX = left + (width - 166) / 2;
			gridX += 19;
			for (int col = 0; col < 5; col++) {
				boolean taken = false;
				for (int k = 0; k < I_SlotSelectMax[I_Slot_CurrentID]; k++) {
					if ((k != I_SlotSelect_Point) && (I_SlotSelect[k] == id)) {
						taken = true;
						break;
					}
				}
				if (!taken) {
					SpriteAnimator.drawFrame(2, id + 16, 0, gridX + (col << 5), gridY + row * 26, 0, g);
				}
				if (id == I_SlotSelect[I_SlotSelect_Point]) {
					g.setColor(16777215);
					g.drawRect(gridX + (col << 5) - 13, gridY + row * 26 - 10, 27, 21);
				}
				id++;
			}
		}
		boolean duplicate = false;
		for (int k = 0; k < I_SlotSelectMax[I_Slot_CurrentID]; k++) {
			if ((k != I_SlotSelect_Point) && (I_SlotSelect[k] == I_SlotSelect[I_SlotSelect_Point])) {
				duplicate = true;
				break;
			}
		}
		if (duplicate) {
			GameCanvas.drawOverlay(2, g);
		} else {
			GameCanvas.drawOverlay(0, g);
		}
	}

	/**
	 * Draws the formation name and a diagram of five player icons. Formation f puts players 0 to
	 * 3-f in the front row and the rest behind. For example, formation 0 places four icons at x
	 * 14, 28, 42, 56 and one behind at 35, while formation 3 puts one in front at 35.
	 */
	private static void paintFormationSelect(Graphics g) {
		GameCanvas.drawBackground(0, 0, false, g);
		int formation = sideFormation[side];
		short gap = GameCanvas.lineGaps[1];
		byte fontHeight = GameCanvas.fontHeights[GameCanvas.fonts[0]];
		short left = GameCanvas.areaX[1];
		short top = GameCanvas.areaY[1];
		short width = GameCanvas.areaW[1];
		short height = GameCanvas.areaH[1];
		int titleHeight = GameCanvas.imageHeight(64);
		int nameHeight = GameCanvas.imageHeight(formation + 65);
		int y = top + (height - (titleHeight + 47 + nameHeight + gap * 2 + fontHeight * 2)) / 2;
		GameCanvas.drawSprite(64, 0, y, left, y, width, 320, g, 17);
		int nameY = y + (titleHeight + gap + fontHeight);
		GameCanvas.drawSprite(formation + 65, 0, nameY, left, nameY, width, 320, g, 17);
		SpriteAnimator.drawFrame(2, 14, 0, left, nameY + nameHeight / 2, 0, g);
		SpriteAnimator.drawFrame(2, 15, 0, left + width, nameY + nameHeight / 2, 0, g);
		int fieldY = nameY + (nameHeight + gap + fontHeight);
		SpriteAnimator.drawFrame(2, 42, 0, 85, fieldY, 0, g);
		int icon = side == 0 ? 37 : 39;
		int front = 3 - formation;
		for (int i = 0; i < 5; i++) {
			int x;
			int dy;
			if (i <= front) {
				x = (i + 1) * 70 / (front + 2);
				dy = 15;
			} else {
				x = (i - front) * 70 / (5 - front);
				dy = 30;
			}
			SpriteAnimator.drawFrame(2, icon, 0, x + 85, fieldY + dy, 0, g);
		}
		GameCanvas.drawOverlay(0, g);
	}

	/**
	 * The two entrant indices become sides 0 and 1: characters and computer flags are copied and
	 * formations reset before the matchup scene opens.
	 */
	private static void startMatchup(int first, int second) {
		I_SlotSel1 = first;
		I_SlotSel2 = second;
		side = 0;
		sideFormation[0] = 0;
		sideFormation[1] = 0;
		sideTeam[0] = I_SlotSelect[I_SlotSel1];
		sideTeam[1] = I_SlotSelect[I_SlotSel2];
		sideCpu[0] = selected[I_SlotSel1];
		sideCpu[1] = selected[I_SlotSel2];
		pushScene(4);
	}

	/**
	 * Copies every match setting into the side fields and resets the camera, but no bodies are
	 * placed here; the loading scene does that, so the battle starts only after loading finishes.
	 */
	private static void startBattle(int stageId, int firstSide, int firstUnit, int character0, int character1,
			int direction0, int direction1, int formation0, int formation1, int score0, int score1, boolean cpu0,
			boolean cpu1, boolean shootout, int unitCount, boolean resume, int level) {
		resumed = resume;
		cx = 0;
		cy = 0;
		v_x = 0;
		v_y = 0;
		cxi = 0;
		cyi = 0;
		aiLevel = level;
		stage = stageId;
		units = unitCount;
		sideDirection[0] = direction0;
		sideDirection[1] = direction1;
		sideFormation[0] = formation0;
		sideFormation[1] = formation1;
		sideTeam[0] = character0;
		sideTeam[1] = character1;
		sideCpu[0] = cpu0;
		sideCpu[1] = cpu1;
		sideCounter[0] = score0;
		sideCounter[1] = score1;
		side = firstSide;
		unit = firstUnit;
		isShootout = shootout;
		pushScene(1);
	}

	/**
	 * Enters a battle phase. Phase 0 reached from phase 1 (aim cancelled) keeps the unit and turn
	 * timer. Otherwise it picks the turn side's player nearest the ball by dist and restarts the
	 * timer and the AI search. Every call refreshes the ticker and saves the slot.
	 */
	private static void setPhase(int phase) {
		int previous = i_EPhase;
		i_EPhase = phase;
		keys = 0;
		boolean flush = false;
		switch (i_EPhase) {
		case 0:
			camOffX = 0;
			camOffY = 0;
			if (previous != 1) {
				turnTime = 0;
				int first = side * 5;
				int last = (side + 1) * 5;
				unit = first;
				int best = 819200;
				int ballX = cx_[14];
				int ballY = cy_[14];
				for (int i = first; i < last; i++) {
					int d;
					if ((d = dist(cx_[i] - ballX, cy_[i] - ballY)) < best) {
						unit = i;
						best = d;
					}
				}
				camTarget = unit;
				if (sideCpu[side]) {
					aiStep = 0;
				}
				flush = true;
			}
			break;
		case 1: {
			camOffX = 0;
			camOffY = 0;
			int first = side * 5;
			int last = (side + 1) * 5;
			for (int i = first; i < last; i++) {
				// Side players face 180 when their direction is 0 and 0 otherwise; a computer side
				// then takes the search's aim and power.
				facing[i] = sideDirection[side] == 0 ? 180 : 0;
			}
			if (sideCpu[side]) {
				facing[unit] = aiTarget;
				shotPower[unit] = aiPower;
			}
			break;
		}
		case 3:
			flush = true;
			GameCanvas.syncUnits();
			break;
		case 4:
			flush = true;
			break;
		case 5:
			flush = true;
			GameCanvas.syncUnits();
			break;
		default:
			break;
		}
		updateHint();
		saveState();
		if (flush) {
			GameCanvas.flushView();
		}
	}

	/**
	 * Advances a battle phase from input or result. In phase 0, a unit whose animation id is not 0
	 * loses the turn: the id is cleared and play passes to the other side. Phase 2 goes to the
	 * goal phase when the ball carries the goal marker, otherwise to the other side's turn.
	 */
	private static void nextPhase() {
		switch (i_EPhase) {
		case 0:
			if (pic[unit] == 0) {
				if (sideCpu[side]) {
					setPhase(1);
					return;
				}
				switch (keys) {
				case 700:
				case 707:
					setPhase(1);
					break;
				default:
					break;
				}
				return;
			}
			pic[unit] = 0;
			turnTime = 0;
			if (++side >= 2) {
				side = 0;
			}
			setPhase(0);
			return;
		case 1:
			if (sideCpu[side]) {
				setPhase(2);
				return;
			}
			switch (keys) {
			case 700:
				setPhase(2);
				break;
			case 707:
				setPhase(0);
				return;
			default:
				break;
			}
			return;
		case 2:
			if (ms[14] == 100) {
				setPhase(3);
				return;
			}
			if (++side >= 2) {
				side = 0;
			}
			setPhase(0);
			return;
		case 3:
			// After a goal the field is reset; hitWall has already given the turn to the side that
			// conceded.
			resetField(false);
			setPhase(0);
			return;
		case 4:
			GameCanvas.syncUnits();
			setPhase(0);
			return;
		case 5:
			GameCanvas.syncUnits();
			setPhase(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Resets the 15 players, posts and ball, and places both teams by formation. The posts sit at
	 * x ±52224 and y ±218112 with a fixed mass, and the ball starts at the centre.
	 */
	private static void resetField(boolean withObstacles) {
		S_Unite_Selected = 0;
		for (int i = 0; i < 15; i++) {
			cx_[i] = 0;
			cy_[i] = 0;
			svx[i] = 0;
			svy[i] = 0;
			sp[i] = 0;
			shotPower[i] = 400;
			launchSpeed[i] = 0;
			radius[i] = 16384;
			facing[i] = 0;
			ms[i] = 20;
			pic[i] = 0;
			ttime[i] = 0;
		}
		placeTeam(0, sideDirection[0], sideFormation[0]);
		placeTeam(1, sideDirection[1], sideFormation[1]);

		cx_[10] = -52224;
		cy_[10] = 218112;
		radius[10] = 6144;
		ms[10] = 100;
		kind[10] = 3;

		cx_[11] = 52224;
		cy_[11] = 218112;
		radius[11] = 6144;
		ms[11] = 100;
		kind[11] = 3;

		cx_[12] = -52224;
		cy_[12] = -218112;
		radius[12] = 6144;
		ms[12] = 100;
		kind[12] = 3;

		cx_[13] = 52224;
		cy_[13] = -218112;
		radius[13] = 6144;
		ms[13] = 100;
		kind[13] = 3;

		cx_[14] = 0;
		cy_[14] = 0;
		radius[14] = 16384;
		ms[14] = 10;
		kind[14] = 2;
		// Obstacles are placed only on a fresh battle with autoMode on, in rows at y =
		// (2i-3)*38229 (-114687, -38229, 38229, 114687), with x from -144179 to 140574 and
		// consecutive kinds from a random start.
		if (autoMode && withObstacles) {
			int spacing = 38229;
			int firstKind = rand(4);
			for (int i = 0; i < 4; i++) {
				cx_[i + 15] = (rand(80) - 40) * 360448 / 100;
				cy_[i + 15] = (i * 2 - 3) * spacing;
				radius[i + 15] = 8192;
				ms[i + 15] = 100;
				kind[i + 15] = 4 + (firstKind + i) % 4;
			}
		}
		// The camera jumps straight to its start position, which puts pitch centre at screen pixel
		// 120, 171.
		cxi = -122880;
		cyi = 132608;
		cx = cxi;
		cy = cyi;
		s_x = cx >> 10;
		s_y = cy >> 10;
	}

	/**
	 * front = 3-formation gives the last index of the front row, which stands at y 152916, while
	 * the back row stands at 76458. x values spread across the 360448-wide pitch from -180224; for
	 * example, formation 0 puts player 0 at -180224+72089 = -108135. Direction 1 mirrors both rows
	 * into negative y.
	 */
	private static void placeTeam(int team, int direction, int formation) {
		int first = team * 5;
		int last = (team + 1) * 5;
		for (int i = first; i < last; i++) {
			kind[i] = team;
			svx[i] = 0;
			svy[i] = 0;
			sp[i] = 0;
			launchSpeed[i] = 0;
			radius[i] = 16384;
			facing[i] = direction == 0 ? 180 : 0;
			ms[i] = 20;
		}
		int rowSpacing = 76458;
		int front = 3 - formation;
		for (int i = 0; i < 5; i++) {
			int index = first + i;
			if (i <= front) {
				cx_[index] = -180224 + (i + 1) * 360448 / (front + 2);
				cy_[index] = rowSpacing * 2;
			} else {
				cx_[index] = -180224 + (i - front) * 360448 / (5 - front);
				cy_[index] = rowSpacing * 1;
			}
		}
		if (direction != 0) {
			for (int i = first; i < last; i++) {
				cy_[i] = -cy_[i];
			}
		}
	}

	private static void endHalf() {
		// The first call swaps ends and lets the side that did not start the match kick off,
		// showing the second-half prompt. A later call ends the match, going to a shootout when
		// slot 1 is tied, otherwise to the result scene.
		if (++half == 1) {
			int direction = sideDirection[0];
			sideDirection[0] = sideDirection[1];
			sideDirection[1] = direction;
			side = sideLast == 0 ? 1 : 0;
			resetField(false);
			setPhase(5);
			saveState();
			return;
		}
		if ((sideCounter[0] == sideCounter[1]) && (I_Slot_CurrentID == 1)) {
			startShootout(0, sideCounter[0], sideCounter[1], stage, sideTeam[0], sideTeam[1], sideCpu[0], sideCpu[1]);
			return;
		}
		sb_top = 0;
		pushScene(7);
		saveState();
		GameCanvas.syncUnits();
	}

	/**
	 * Undoes a trial shot; masses are restored too, because a simulated goal sets the ball's mass
	 * to the goal marker.
	 */
	private static void restoreBackup() {
		for (int i = 0; i < 19; i++) {
			cx_[i] = backupX[i];
			cy_[i] = backupY[i];
			svx[i] = backupVX[i];
			svy[i] = backupVY[i];
			sp[i] = backupSpeed[i];
			ms[i] = backupMass[i];
		}
	}

	/**
	 * Adds the current step, which grows by 1 per frame held from 10 up to 30, and caps power at
	 * 600. For example, holding from 400 gives 410, 421, 433.
	 */
	private static void increasePower(int index) {
		shotPower[index] += powerStep;
		if (++powerStep > 30) {
			powerStep = 30;
		}
		if (shotPower[index] >= 600) {
			shotPower[index] = 600;
		}
	}

	/**
	 * Mirror of increasePower with a floor of 100.
	 */
	private static void decreasePower(int index) {
		shotPower[index] -= powerStep;
		if (++powerStep > 30) {
			powerStep = 30;
		}
		if (shotPower[index] <= 100) {
			shotPower[index] = 100;
		}
	}

	/**
	 * Steps grow from 1 up to 45 while held, and the angle wraps into 0 to 359. For example, from
	 * 2 the first step gives 1 and the second gives 359.
	 */
	private static void rotateLeft(int index) {
		facing[index] -= angleStep;
		if (++angleStep > 45) {
			angleStep = 45;
		}
		if (facing[index] < 0) {
			facing[index] += 360;
		}
	}

	private static void rotateRight(int index) {
		facing[index] += angleStep;
		if (++angleStep > 45) {
			angleStep = 45;
		}
		if (facing[index] >= 360) {
			facing[index] -= 360;
		}
	}

	/**
	 * Launch speed is power<<10 divided by mass, minus one step of friction. For example, power
	 * 400 and mass 20 on stage 0 give 20480-588 = 19892. Facing 0 sends the shot along +y, because
	 * sin1024(facing-90) is minus the cosine.
	 */
	private static void shoot(int index) {
		int friction = frictions[stage];
		launchSpeed[index] = (shotPower[index] << 10) / ms[index] - (friction * 10045 >> 10);
		svx[index] = sin1024(facing[index]) * launchSpeed[index] >> 10;
		svy[index] = -(sin1024(facing[index] - 90) * launchSpeed[index]) >> 10;
		startKickAnim(index);
	}

	/**
	 * Only in regular battles and only above power 400 can a kick animation start, with chance
	 * (power*50-15000)/200 percent: 50 at power 500 and 75 at 600. It also needs no player or ball
	 * within 49152 on both axes, and picks animation 2 to 5 by the signs of the velocity.
	 */
	private static void startKickAnim(int index) {
		if (s_scene == 10) {
			return;
		}
		int power;
		if ((power = shotPower[index]) > 400) {
			int chance = (power * 50 + 15000 - 30000) / 200;
			if (rand(100) > chance) {
				return;
			}
			boolean clear = true;
			int x = cx_[index];
			int y = cy_[index];
			int range = 49152;
			for (int i = 0; i < units; i++) {
				if (i != index && (kind[i] == 0 || kind[i] == 1 || kind[i] == 2)) {
					int dx;
					int absX = (dx = cx_[i] - x) > 0 ? dx : -dx;
					int dy;
					int absY = (dy = cy_[i] - y) > 0 ? dy : -dy;
					if (absX < range && absY < range) {
						clear = false;
						break;
					}
				}
			}
			if (!clear) {
				return;
			}
			if (pic[index] == 0) {
				if (svy[index] >= 0) {
					pic[unit] = svx[index] >= 0 ? 4 : 5;
				} else {
					pic[unit] = svx[index] >= 0 ? 2 : 3;
				}
				ttime[unit] = 0;
			}
			return;
		}
	}

	/**
	 * Per-frame battle logic for the current phase, followed every frame by the camera and ticker
	 * updates.
	 */
	private static void updateBattle() {
		int current = unit;
		switch (i_EPhase) {
		case 0: {
			matchTime++;
			turnTime++;
			// Either limit passes control on: the end of the half goes to endHalf, a turn timeout
			// gives the turn to the other side.
			if (matchTime >= (half + 1) * halfLength) {
				endHalf();
				break;
			}
			if (turnTime >= turnLimit) {
				turnTime = 0;
				if (++side >= 2) {
					side = 0;
				}
				setPhase(0);
				break;
			}
			int first = side * 5;
			int last = (side + 1) * 5;
			int from = unit;
			int best = 819200;
			int fromX = cx_[from];
			int fromY = cy_[from];
			if (sideCpu[side]) {
				// computer: simulate each shot in turn and keep the best
				if (aiStep == 0) {
					aiBest = 819200;
					aiUnit = unit;
					aiTarget = -1;
					aiOffset = 0;
				}
				// Each frame tries one trial: aiStep/3 picks one of the side's five players and
				// aiStep%3-1 an aim offset of -1, 0 or 1, shifted left by 14 bits, beside the
				// ball. The search stops early once aiBest is -1, meaning a trial scored.
				if (aiStep < 15 && aiBest >= 0) {
					simulating = true;
					int firstUnit = side * 5;
					// Trials use full power (614400 is 600<<10) with the mass of body 0; for
					// example, 30720-588 = 30132 on stage 0.
					int speed = 614400 / ms[0] - (frictions[stage] * 10045 >> 10);
					int goalY;
					if (sideDirection[side] == 0) {
						goalY = cy_[12];
					} else {
						goalY = cy_[10];
					}
					int bestSoFar = aiBest;
					int shooter = firstUnit + aiStep / 3;
					int offset = aiStep % 3 - 1;
					for (int i = 0; i < 19; i++) {
						backupX[i] = cx_[i];
						backupY[i] = cy_[i];
						backupVX[i] = svx[i];
						backupVY[i] = svy[i];
						backupSpeed[i] = sp[i];
						backupMass[i] = ms[i];
					}
					int dx = cx_[14] - cx_[shooter] + (offset << 14);
					int dy = cy_[14] - cy_[shooter];
					int length = dist(dx, dy);
					// Direction is taken in hundredths before scaling by speed, to keep precision
					// in integer maths; when dx equals length, svx equals speed.
					svx[shooter] = dx * 100 / length * speed / 100;
					svy[shooter] = dy * 100 / length * speed / 100;
					boolean moving = true;
					int steps = 0;
					while (moving) {
						moving = false;
						stepPhysics();
						for (int i = 0; i < units; i++) {
							if (svx[i] != 0 || svy[i] != 0) {
								moving = true;
								break;
							}
						}
						if (!moving || ms[14] == 100) {
							moving = false;
						}
						// Each trial runs at most 16 physics steps, which bounds the work done per
						// frame.
						if (++steps > 15) {
							moving = false;
						}
					}
					// A trial that sends the ball into the goal on goalY's half is taken at once
					// and ends the search; otherwise the trial leaving the ball nearest the goal
					// mouth is kept.
					if (ms[14] == 100 && pic[shooter] == 0 && (goalY > 0 && cy_[14] > 0 || goalY < 0 && cy_[14] < 0)) {
						aiUnit = shooter;
						aiTarget = 14;
						aiOffset = offset;
						aiBest = -1;
						restoreBackup();
					}
					int distance;
					if (aiBest >= 0 && (distance = dist(cx_[14], cy_[14] - goalY)) < bestSoFar && ms[14] != 100) {
						aiUnit = shooter;
						aiTarget = 14;
						aiOffset = offset;
						aiBest = distance;
					}
					restoreBackup();
					simulating = false;
				}
				// After 15 trials the chosen player becomes the unit at full power; the remaining
				// frames up to 25 only delay the move to aiming.
				if (++aiStep >= 15) {
					unit = aiUnit;
					aiPower = 600;
				}
				if (aiStep > 25) {
					nextPhase();
				}
				break;
			}
			boolean found = false;
			switch (keys) {
			// Pan codes move the camera by 13440, about 13 pixels, without changing the unit.
			case 310:
				camOffX -= 13440;
				break;
			case 311:
				camOffY += 13440;
				break;
			case 312:
				camOffY -= 13440;
				break;
			case 313:
				camOffX += 13440;
				break;
			case 700:
			case 707:
				nextPhase();
				keys = 0;
				break;
			case 701: {
				// Up selects the nearest own player inside a wedge opening toward +y, bounded by
				// lines of slope ±1/2 through the current unit, that is y-fromY >= |x-fromX|/2. If
				// none qualifies, it falls back to the player with the smallest positive y gap.
				int lineA = fromX / 2 + fromY;
				int lineB = -fromX / 2 + fromY;
				for (int i = first; i < last; i++) {
					int x = cx_[i];
					int y = cy_[i];
					int d;
					if (i != from && y >= -x / 2 + lineA && y >= x / 2 + lineB
							&& (d = dist(x - fromX, y - fromY)) < best) {
						unit = i;
						best = d;
						found = true;
						camOffX = 0;
						camOffY = 0;
					}
				}
				if (!found) {
					int nearest = 819200;
					for (int i = first; i < last; i++) {
						int y = cy_[i];
						int gap;
						int absGap;
						if (i != from && y > fromY && (absGap = (gap = y - fromY) < 0 ? -gap : gap) < nearest) {
							unit = i;
							nearest = absGap;
							camOffX = 0;
							camOffY = 0;
						}
					}
				}
				keys = 0;
				break;
			}
			case 702: {
				// Down uses the same wedge mirrored toward -y, with the same fallback on negative
				// y gaps.
				int lineA = fromX / 2 + fromY;
				int lineB = -fromX / 2 + fromY;
				for (int i = first; i < last; i++) {
					int x = cx_[i];
					int y = cy_[i];
					int d;
					if (i != from && y <= -x / 2 + lineA && y <= x / 2 + lineB
							&& (d = dist(x - fromX, y - fromY)) < best) {
						unit = i;
						best = d;
						found = true;
						camOffX = 0;
						camOffY = 0;
					}
				}
				if (!found) {
					int nearest = 819200;
					for (int i = first; i < last; i++) {
						int y = cy_[i];
						int gap;
						int absGap;
						if (i != from && y < fromY && (absGap = (gap = y - fromY) < 0 ? -gap : gap) < nearest) {
							unit = i;
							nearest = absGap;
							camOffX = 0;
							camOffY = 0;
						}
					}
				}
				keys = 0;
				break;
			}
			case 703: {
				// Left uses a steeper wedge with slopes ±2 opening toward -x, that is |y-fromY| <=
				// 2(fromX-x), falling back to the nearest player on the left by x gap.
				int lineA = (fromX << 1) + fromY;
				int lineB = (-fromX << 1) + fromY;
				for (int i = first; i < last; i++) {
					int x = cx_[i];
					int y = cy_[i];
					int d;
					if (i != from && y <= (-x << 1) + lineA && y >= (x << 1) + lineB
							&& (d = dist(x - fromX, y - fromY)) < best) {
						unit = i;
						best = d;
						found = true;
						camOffX = 0;
						camOffY = 0;
					}
				}
				if (!found) {
					int nearest = 819200;
					for (int i = first; i < last; i++) {
						int x = cx_[i];
						int gap;
						int absGap;
						if (i != from && x < fromX && (absGap = (gap = x - fromX) < 0 ? -gap : gap) < nearest) {
							unit = i;
							nearest = absGap;
							camOffX = 0;
							camOffY = 0;
						}
					}
				}
				keys = 0;
				break;
			}
			case 704: {
				// Right uses the mirrored steep wedge toward +x, falling back to the nearest
				// player on the right.
				int lineA = (fromX << 1) + fromY;
				int lineB = (-fromX << 1) + fromY;
				for (int i = first; i < last; i++) {
					int x = cx_[i];
					int y = cy_[i];
					int d;
					if (i != from && y >= (-x << 1) + lineA && y <= (x << 1) + lineB
							&& (d = dist(x - fromX, y - fromY)) < best) {
						unit = i;
						best = d;
						found = true;
						camOffX = 0;
						camOffY = 0;
					}
				}
				if (!found) {
					int nearest = 819200;
					for (int i = first; i < last; i++) {
						int x = cx_[i];
						int gap;
						int absGap;
						if (i != from && x > fromX && (absGap = (gap = x - fromX) < 0 ? -gap : gap) < nearest) {
							unit = i;
							nearest = absGap;
							camOffX = 0;
							camOffY = 0;
						}
					}
				}
				keys = 0;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1:
			matchTime++;
			turnTime++;
			if (matchTime >= (half + 1) * halfLength) {
				endHalf();
				break;
			}
			if (turnTime >= turnLimit) {
				turnTime = 0;
				if (++side >= 2) {
					side = 0;
				}
				setPhase(0);
				setPhase(0);
				break;
			}
			// A computer side fires as soon as it reaches aiming: it aims from the shooter toward
			// the chosen target plus aiOffset and adds random error scaled by aiLevel.
			if (sideCpu[side]) {
				facing[unit] = aiTarget;
				shotPower[unit] = aiPower;
				int shooter = unit;
				int friction = frictions[stage];
				launchSpeed[shooter] = (shotPower[shooter] << 10) / ms[shooter] - (friction * 10045 >> 10);
				int dx = cx_[aiTarget >= 0 ? aiTarget : 14] - cx_[shooter] + (aiOffset << 14);
				int dy = cy_[aiTarget >= 0 ? aiTarget : 14] - cy_[shooter];
				// aim error by difficulty
				switch (aiLevel) {
				case 0:
					// r is 0 to 99, so level 0 adds from -32768 to 32112 per axis and level 1
					// about a third of that.
					dx += (2 * (rand(100) - 50) << 14) / 50;
					dy += (2 * (rand(100) - 50) << 14) / 50;
					break;
				case 1:
					dx += (2 * (rand(100) - 50) << 14) / 150;
					dy += (2 * (rand(100) - 50) << 14) / 150;
					break;
				default:
					break;
				}
				int length = dist(dx, dy);
				// Without a usable aim, the shot goes toward a random opposing player, or toward
				// the ball on rolls 81 to 99, with its own random spread.
				if (dy == 0 || length == 0 || aiTarget < 0) {
					int roll = rand(100);
					int target = (side + 1 & 1) * 5 + rand(5);
					if (roll > 80) {
						target = 14;
					}
					dx = (rand(100) - 50 << 14) / 50 + cx_[target] - cx_[shooter];
					dy = (rand(100) - 50 << 14) / 50 + cy_[target] - cy_[shooter];
					length = dist(dx, dy);
				}
				if (length != 0) {
					svx[shooter] = dx * 100 / length * launchSpeed[shooter] / 100;
					svy[shooter] = dy * 100 / length * launchSpeed[shooter] / 100;
				}
				startKickAnim(shooter);
				nextPhase();
				break;
			}
			// Power and rotation keys are not cleared, so they keep acting every frame while held;
			// confirm shoots and starts the moving phase, and 707 cancels back to unit choice.
			switch (keys) {
			case 310:
				camOffX -= 13440;
				break;
			case 311:
				camOffY += 13440;
				break;
			case 312:
				camOffY -= 13440;
				break;
			case 313:
				camOffX += 13440;
				break;
			case 700:
				shoot(current);
				nextPhase();
				keys = 0;
				break;
			case 701:
				increasePower(current);
				camOffX = 0;
				camOffY = 0;
				break;
			case 702:
				decreasePower(current);
				camOffX = 0;
				camOffY = 0;
				break;
			case 703:
				rotateLeft(current);
				camOffX = 0;
				camOffY = 0;
				break;
			case 704:
				rotateRight(current);
				camOffX = 0;
				camOffY = 0;
				break;
			case 707:
				nextPhase();
				keys = 0;
				break;
			default:
				break;
			}
			// A released or different key resets the step sizes, so the next press starts with
			// fine adjustment.
			if (keys != 703 && keys != 704) {
				angleStep = 1;
			}
			if (keys != 701 && keys != 702) {
				powerStep = 10;
			}
			break;
		case 2: {
			matchTime++;
			// Physics steps until every body has stopped or the ball carries the goal marker.
			stepPhysics();
			boolean moving = false;
			for (int i = 0; i < units; i++) {
				if (svx[i] != 0 || svy[i] != 0) {
					moving = true;
					break;
				}
			}
			if (moving && ms[14] != 100) {
				break;
			}
			nextPhase();
			break;
		}
		case 3:
			switch (keys) {
			case 700:
			case 707:
				nextPhase();
				keys = 0;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (keys) {
			case 700:
			case 707:
				nextPhase();
				keys = 0;
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (keys) {
			case 700:
			case 707:
				nextPhase();
				keys = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		updateCamera();
		scrollTicker();
	}

	/**
	 * Chooses the body to follow: the unit while choosing or aiming, the ball once it moves, and
	 * the ball during the goal and prompt phases. World positions are scaled by 168/128; for
	 * example, a body at the origin puts the camera at -122880, 132608, which draws it at pixel
	 * 120, 171.
	 */
	private static void updateCamera() {
		switch (i_EPhase) {
		case 0:
			camTarget = unit;
			break;
		case 1:
			camTarget = unit;
			break;
		case 2:
			if (svx[14] == 0 && svy[14] == 0 && ms[14] != 100) {
				if (camTarget != 14) {
					camTarget = unit;
				}
				break;
			}
			camTarget = 14;
			break;
		case 3:
			camTarget = 14;
			break;
		case 4:
			camTarget = 14;
			break;
		case 5:
			camTarget = 14;
			break;
		default:
			break;
		}
		cxi = (168 * cx_[camTarget] >> 7) - 122880;
		cyi = (168 * cy_[camTarget] >> 7) + 132608;
		switch (i_EPhase) {
		case 0:
			cxi += camOffX;
			cyi += camOffY;
			break;
		case 1:
			// While aiming, the view looks 100 pixels (102400) ahead along the aim direction.
			cxi += sin1024(facing[unit]) * 102400 >> 10;
			cyi -= sin1024(facing[unit] - 90) * 102400 >> 10;
			cxi += camOffX;
			cyi += camOffY;
			break;
		default:
			break;
		}
		// Limits the target to between -279552 and 33792 horizontally and -78848 to 344064
		// vertically; the excess is taken off the manual pan so panning stops at the edge.
		if (cxi < -279552) {
			camOffX += -279552 - cxi;
			cxi = -279552;
		} else if (cxi + 245760 > 279552) {
			camOffX += 33792 - cxi;
			cxi = 33792;
		}
		if (cyi < -78848) {
			camOffY += -78848 - cyi;
			cyi = -78848;
		} else if (cyi > 344064) {
			camOffY += 344064 - cyi;
			cyi = 344064;
		}
		// The camera holds still while a computer side is still searching, so trial shots do not
		// swing it. Otherwise it moves a quarter of the remaining distance per frame and snaps
		// when that step is under one pixel (1024).
		if (isShootout || i_EPhase != 0 || !sideCpu[side] || aiStep >= 15) {
			v_x = (cxi - cx) / 4;
			v_y = (cyi - cy) / 4;
			if (v_x < 1024 && v_x > -1024) {
				cx = cxi;
			} else {
				cx += v_x;
			}
			if (v_y < 1024 && v_y > -1024) {
				cy = cyi;
			} else {
				cy += v_y;
			}
		}
		s_x = cx >> 10;
		s_y = cy >> 10;
	}

	/**
	 * One physics step. Friction reduces each speed by a fixed amount and rescales the velocity;
	 * each body moves half its velocity, then collisions and walls are resolved in a forward pass,
	 * bodies move the second half, and a backward pass runs. Any contact triggers a final overlap
	 * separation.
	 */
	private static void stepPhysics() {
		int friction = frictions[stage];
		boolean collided = false;
		for (int i = units - 1; i >= 0; i--) {
			sp[i] = dist(svx[i], svy[i]);
			int oldSpeed = sp[i];
			// For example, speed 5000 on stage 0 becomes 4412 and the velocity is scaled by
			// 4412/5000; a speed at or below 588 stops outright.
			sp[i] -= friction * 10045 >> 10;
			if (sp[i] <= 0) {
				sp[i] = 0;
				svx[i] = 0;
				svy[i] = 0;
			} else {
				svx[i] = svx[i] * sp[i] / oldSpeed;
				svy[i] = svy[i] * sp[i] / oldSpeed;
			}
			cpx[i] = svx[i] >> 1;
			cpy[i] = svy[i] >> 1;
			cx_[i] += cpx[i];
			cy_[i] += cpy[i];
		}
		for (int i = 0; i < units; i++) {
			int other = -1;
			int x = cx_[i];
			int y = cy_[i];
			int rad = radius[i];
			int mass = ms[i];
			// Each body resolves only its first overlapping later partner in this pass; the
			// backward pass below checks earlier partners.
			for (int j = i + 1; j < units; j++) {
				if (mass != 100 || ms[j] != 100) {
					int reach = rad + radius[j];
					int dx;
					int absX = (dx = cx_[j] - x) > 0 ? dx : -dx;
					int dy;
					int absY = (dy = cy_[j] - y) > 0 ? dy : -dy;
					// The box test rejects far pairs before the squared-distance test.
					if (absX <= reach && absY <= reach && absX * absX + absY * absY <= reach * reach) {
						other = j;
						break;
					}
				}
			}
			if (other >= 0) {
				collided = true;
				collide(i, other);
				onvcx[i] = true;
				onvcx[other] = true;
				cpx[i] = svx[i] >> 1;
				cpy[i] = svy[i] >> 1;
			}
			// Only movable bodies are held inside x ±180224 and y ±229376.
			if (mass != 100) {
				boolean left = cx_[i] - rad < -180224;
				boolean right = cx_[i] + rad > 180224;
				boolean top = cy_[i] + rad > 229376;
				boolean bottom = cy_[i] - rad < -229376;
				if ((left || right || top || bottom) && hitWall(i, left, right, top, bottom)) {
					collided = true;
					cpx[i] = svx[i] >> 1;
					cpy[i] = svy[i] >> 1;
				}
			}
		}
		// The second half-step uses cpx and cpy as updated by any bounce, so a body leaves a wall
		// or contact at its new velocity.
		for (int i = units - 1; i >= 0; i--) {
			cx_[i] += cpx[i];
			cy_[i] += cpy[i];
		}
		for (int i = units - 1; i >= 0; i--) {
			int other = -1;
			int x = cx_[i];
			int y = cy_[i];
			int rad = radius[i];
			int mass = ms[i];
			for (int j = i - 1; j >= 0; j--) {
				if (mass != 100 || ms[j] != 100) {
					int reach = rad + radius[j];
					int dx;
					int absX = (dx = cx_[j] - x) > 0 ? dx : -dx;
					int dy;
					int absY = (dy = cy_[j] - y) > 0 ? dy : -dy;
					if (absX <= reach && absY <= reach && absX * absX + absY * absY <= reach * reach) {
						other = j;
						break;
					}
				}
			}
			if (other >= 0) {
				collided = true;
				collide(i, other);
				onvcx[i] = true;
				onvcx[other] = true;
				cpx[i] = svx[i] >> 1;
				cpy[i] = svy[i] >> 1;
			}
			if (mass != 100) {
				boolean left = cx_[i] - rad < -180224;
				boolean right = cx_[i] + rad > 180224;
				boolean top = cy_[i] + rad > 229376;
				boolean bottom = cy_[i] - rad < -229376;
				if ((left || right || top || bottom) && hitWall(i, left, right, top, bottom)) {
					collided = true;
					cpx[i] = svx[i] >> 1;
					cpy[i] = svy[i] >> 1;
				}
			}
		}
		// push overlapping bodies apart
		if (collided) {
			// Two movable bodies each move half the overlap apart; against a fixed one, the
			// movable body takes the whole overlap. For example, d 30000 with reach 32768 moves
			// each by 1384 along the line between them.
			for (int i = 0; i < units; i++) {
				int x = cx_[i];
				int y = cy_[i];
				int rad = radius[i];
				int mass = ms[i];
				for (int j = i + 1; j < units; j++) {
					int otherMass = ms[j];
					if (mass != 100 || otherMass != 100) {
						int reach = rad + radius[j];
						int dx = cx_[j] - x;
						int absX = dx > 0 ? dx : -dx;
						int dy = cy_[j] - y;
						int absY = dy > 0 ? dy : -dy;
						if (absX <= reach && absY <= reach) {
							int d;
							if (absX * absX + absY * absY < reach * reach && (d = dist(dx, dy)) > 0) {
								if (mass != 100 && otherMass != 100) {
									int push = d - reach >> 1;
									int pushX = dx * push / d;
									int pushY = dy * push / d;
									cx_[i] += pushX;
									cy_[i] += pushY;
									cx_[j] -= pushX;
									cy_[j] -= pushY;
								} else if (otherMass == 100) {
									int push = d - reach;
									cx_[i] += dx * push / d;
									cy_[i] += dy * push / d;
								} else if (mass == 100) {
									int push = d - reach;
									cx_[j] -= dx * push / d;
									cy_[j] -= dy * push / d;
								}
							}
						}
					}
				}
			}
		}
		// Outside trials the current unit's kick animation advances one frame per step; when its
		// frames run out it switches to animation 1.
		if (!simulating && pic[unit] >= 2) {
			int anim = pic[unit];
			int frame = ttime[unit];
			if (anim >= SpriteAnimator.frameParts[3].length) {
				anim = 0;
			}
			byte next;
			if (frame < 0) {
				next = -1;
			} else {
				frame++;
				if (frame >= SpriteAnimator.frameParts[3][anim].length) {
					frame = -1;
				}
				next = (byte) frame;
			}
			ttime[unit] = next;
			if (ttime[unit] < 0) {
				pic[unit] = 1;
				ttime[unit] = 0;
			}
		}
	}

	/**
	 * Pushes a body back inside the pitch and turns the crossing velocity component back inward.
	 * Returns true for a bounce and false for a goal, so callers only refresh the half-step after
	 * a real bounce.
	 */
	private static boolean hitWall(int index, boolean left, boolean right, boolean top, boolean bottom) {
		int oldX = cx_[index];
		int vx = svx[index];
		int vy = svy[index];
		int rad = radius[index];
		boolean bounced = false;

		if (right) {
			cx_[index] = (180224 - rad);
			svx[index] = -Math.abs(vx);
			bounced = true;
		} else if (left) {
			cx_[index] = (rad - 180224);
			svx[index] = Math.abs(vx);
			bounced = true;
		}

		if (top) {
			cy_[index] = (229376 - rad);
			svy[index] = -Math.abs(vy);
			bounced = true;

			if (index == 14) {
				if (ms[14] != 100) {
					// A goal needs the whole ball between posts 10 and 11 on the previous x, that
					// is a centre between -35840 and 35840. The ball is then frozen and marked
					// with the goal mass of 100.
					if ((oldX - rad > cx_[10]) && (oldX + rad < cx_[11])) {
						ms[14] = 100;
						sp[14] = 0;
						svx[14] = 0;
						svy[14] = 0;
						cpx[14] = 0;
						cpy[14] = 0;

						if (simulating) {
							return false;
						}

						// Which side scores depends on which end side 0 attacks; the turn then
						// goes to the side that conceded. In the shootout scene, goals at this end
						// count only in sideRecords.
						if (sideDirection[0] == 1) {
							if (s_scene == 10) {
								sideRecords[0]++;
							} else {
								if ((sideCpu[0] || sideCpu[1]) && side == 1) {
									if (sideCpu[1]) {
										GameCanvas.addRecord(11, 16777216);
									} else {
										GameCanvas.addRecord(10, 16777216);
									}
								}
								sideCounter[0]++;
								side = 1;
							}
						} else if (s_scene == 10) {
							sideRecords[1]++;
						} else {
							if ((sideCpu[0] || sideCpu[1]) && side == 0) {
								if (sideCpu[0]) {
									GameCanvas.addRecord(11, 16777216);
								} else {
									GameCanvas.addRecord(10, 16777216);
								}
							}
							sideCounter[1]++;
							side = 0;
						}
						bounced = false;

						if (!simulating) {
							GameCanvas.syncUnits();
							GameCanvas.playImpactEffect();
						}
					}
				} else {
					// A ball already marked as scored just stays still against the line.
					svx[14] = 0;
					svy[14] = 0;
					bounced = false;
				}
			}
		} else if (bottom) {
			cy_[index] = (rad - 229376);
			svy[index] = Math.abs(vy);
			bounced = true;

			if (index == 14) {
				if (ms[14] != 100) {
					// Same goal test for the bottom line between posts 12 and 13; in the shootout
					// scene, a goal here does not change any score.
					if ((oldX - rad > cx_[12]) && (oldX + rad < cx_[13])) {
						ms[14] = 100;
						sp[14] = 0;
						svx[14] = 0;
						svy[14] = 0;
						cpx[14] = 0;
						cpy[14] = 0;

						if (simulating) {
							return false;
						}

						if (sideDirection[0] == 0) {
							if (s_scene != 10) {
								if ((sideCpu[0] || sideCpu[1]) && side == 1) {
									if (sideCpu[1]) {
										GameCanvas.addRecord(11, 16777216);
									} else {
										GameCanvas.addRecord(10, 16777216);
									}
								}
								sideCounter[0]++;
								side = 1;
							}
						} else if (s_scene != 10) {
							if ((sideCpu[0] || sideCpu[1]) && side == 0) {
								if (sideCpu[0]) {
									GameCanvas.addRecord(11, 16777216);
								} else {
									GameCanvas.addRecord(10, 16777216);
								}
							}
							sideCounter[1]++;
							side = 0;
						}
						bounced = false;

						if (!simulating) {
							GameCanvas.syncUnits();
							GameCanvas.playImpactEffect();
						}
					}
				} else {
					svx[14] = 0;
					svy[14] = 0;
					bounced = false;
				}
			}
		}
		if (!simulating && bounced) {
			GameCanvas.syncUnits();
			GameCanvas.playImpactEffect();
		}
		return bounced;
	}

	/**
	 * Elastic-style response along the line of centres. n is a unit normal in 1024ths pointing
	 * from second to first, so the impulse term carries two factors of 1024, removed by >>20. A
	 * fixed body of mass 100 keeps its velocity.
	 */
	private static void collide(int first, int second) {
		int x1 = cx_[first];
		int y1 = cy_[first];
		int x2 = cx_[second];
		int y2 = cy_[second];

		int vx1 = svx[first];
		int vy1 = svy[first];
		int vx2 = svx[second];
		int vy2 = svy[second];

		int mass1 = ms[first];
		int mass2 = ms[second];

		long dx = x1 - x2;
		long dy = y1 - y2;

		int d = dist((int) dx, (int) dy);

		long nx = (dx << 10) / d;
		long ny = (dy << 10) / d;

		long v1 = vx1 * nx + vy1 * ny;
		long v2;

		// A non-positive v2-v1 along the normal means the bodies are already separating, so
		// nothing changes.
		if ((v2 = vx2 * nx + vy2 * ny) - v1 <= 0L) {
			return;
		}

		long k = v1 - v2 << 1;

		if (mass1 != 100) {
			svx[first] = (int) (vx1 - (k * mass2 * nx / (mass1 + mass2) >> 20));
			svy[first] = (int) (vy1 - (k * mass2 * ny / (mass1 + mass2) >> 20));
		}

		if (mass2 != 100) {
			svx[second] = (int) (vx2 + (k * mass1 * nx / (mass1 + mass2) >> 20));
			svy[second] = (int) (vy2 + (k * mass1 * ny / (mass1 + mass2) >> 20));
		}

		if ((mass1 != 100) || (mass2 != 100)) {
			int oldSpeed1 = sp[first];
			int oldSpeed2 = sp[second];

			sp[first] = dist(svx[first], svy[first]);
			sp[second] = dist(svx[second], svy[second]);

			// Rescales both velocities so that the sum of mass times speed matches its value
			// before the hit.
			long before = mass1 * oldSpeed1 + mass2 * oldSpeed2;
			long after;

			if ((after = mass1 * sp[first] + mass2 * sp[second]) > 0L) {
				if (svx[first] != 0) {
					svx[first] = (int) (svx[first] * before / after);
				}
				if (svy[first] != 0) {
					svy[first] = (int) (svy[first] * before / after);
				}
				if (svx[second] != 0) {
					svx[second] = (int) (svx[second] * before / after);
				}
				if (svy[second] != 0) {
					svy[second] = (int) (svy[second] * before / after);
				}
			}
		}

		// Damps the first body to 80% of its speed and the second to 26/32, or 81.25%.
		if (mass1 != 100) {
			int speed = sp[first];
			sp[first] = speed * 8 / 10;

			if (sp[first] <= 0) {
				sp[first] = 0;
				svx[first] = 0;
				svy[first] = 0;
			} else {
				svx[first] = svx[first] * sp[first] / speed;
				svy[first] = svy[first] * sp[first] / speed;
			}
		}

		if (mass2 != 100) {
			int speed = sp[second];
			sp[second] = speed * 26 >> 5;

			if (sp[second] <= 0) {
				sp[second] = 0;
				svx[second] = 0;
				svy[second] = 0;
			} else {
				svx[second] = svx[second] * sp[second] / speed;
				svy[second] = svy[second] * sp[second] / speed;
			}
		}
		if (!simulating) {
			GameCanvas.playImpactEffect();
			GameCanvas.syncUnits();
		}
	}

	/**
	 * Draws the pitch clipped to the play area from y 42 to 301, then bodies, aim guides, the
	 * off-screen ball arrow, the mini-map, header, ticker and phase overlays. Screen pixels are
	 * world units scaled by 168 and shifted right 17 bits, minus the camera.
	 */
	private static void paintBattle(Graphics g) {
		int ballScreenX = 0;
		int ballScreenY = 0;
		g.setColor(0);
		g.setClip(0, 42, 240, 259);
		g.setColor(65280);
		int originX = -273 - s_x;
		int originY = -294 + s_y;
		// Only the visible tile range is drawn. For example, a camera at s_x -120 gives originX
		// -153 and columns 2 to 9.
		int firstCol = (0 - originX - 42) / 42;
		int firstRow = (42 - originY - 42) / 42;
		int lastCol = (240 - originX) / 42;
		int lastRow = (301 - originY) / 42;
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		if (lastCol >= 13) {
			lastCol = 12;
		}
		if (lastRow >= 16) {
			lastRow = 15;
		}
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				SpriteAnimator.drawFrame(1, bflat[col][row], 0, originX + col * 42, originY + row * 42, 0, g);
			}
		}
		// Markings start 5 columns and 4 rows earlier than the visible ground tiles.
		firstCol -= 5;
		firstRow -= 4;
		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}
		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				if (bstuff[col][row] >= 0) {
					SpriteAnimator.drawFrame(1, bstuff[col][row], 0, originX + col * 42, originY + row * 42, 2, g);
				}
			}
		}
		for (int i = 0; i < units; i++) {
			switch (kind[i]) {
			case 0:
			case 1: {
				// Players get a shadow offset of up to 10 pixels, and the ball 5, growing toward
				// the pitch edges.
				int offX = 10 * cx_[i] / 180224;
				int offY = -10 * cy_[i] / 229376;
				int x = offX + (168 * cx_[i] >> 17) - s_x;
				int y = offY + (-168 * cy_[i] >> 17) + s_y;
				y += 42;
				if (x + 21 + 10 >= 0 && x - 21 - 10 <= 240 && y + 21 + 10 >= 42 && y - 21 - 10 <= 301) {
					SpriteAnimator.drawFrame(2, 3, 0, x, y, 2, g);
				}
				break;
			}
			case 2: {
				int offX = 5 * cx_[i] / 180224;
				int offY = -5 * cy_[i] / 229376;
				int x = offX + (168 * cx_[i] >> 17) - s_x;
				int y = offY + (-168 * cy_[i] >> 17) + s_y;
				y += 42;
				if (x + 21 + 10 >= 0 && x - 21 - 10 <= 240 && y + 21 + 10 >= 42 && y - 21 - 10 <= 301) {
					SpriteAnimator.drawFrame(2, 4, 0, x, y, 2, g);
				}
				break;
			}
			default:
				break;
			}
		}
		// Bodies are drawn from the last index to the first, so lower indices appear on top; the
		// team badge shows only in the resting pose.
		for (int i = units - 1; i >= 0; i--) {
			int x = 0 + (168 * cx_[i] >> 17) - s_x;
			int y = 42 + (-168 * cy_[i] >> 17) + s_y;
			switch (kind[i]) {
			case 0:
				if (x + 21 >= 0 && x - 21 <= 240 && y + 21 >= 42 && y - 21 <= 301) {
					SpriteAnimator.drawFrame(3, pic[i], ttime[i], x, y, 2, g);
					if (pic[i] == 0) {
						SpriteAnimator.drawFrame(2, 16 + sideTeam[0], 0, x, y, 2, g);
					}
				}
				break;
			case 1:
				if (x + 21 >= 0 && x - 21 <= 240 && y + 21 >= 42 && y - 21 <= 301) {
					SpriteAnimator.drawFrame(4, pic[i], ttime[i], x, y, 2, g);
					if (pic[i] == 0) {
						SpriteAnimator.drawFrame(2, 16 + sideTeam[1], 0, x, y, 2, g);
					}
				}
				break;
			case 2:
				ballScreenX = x;
				ballScreenY = y;
				if (x + 21 >= 0 && x - 21 <= 240 && y + 21 >= 42 && y - 21 <= 301) {
					SpriteAnimator.drawFrame(2, 0, 0, x, y, 2, g);
				}
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				if (x + 21 >= 0 && x - 21 <= 240 && y + 21 >= 42 && y - 21 <= 301) {
					SpriteAnimator.drawFrame(1, 24 + kind[i] - 4, 0, x, y, 2, g);
				}
				break;
			default:
				break;
			}
		}
		SpriteAnimator.drawFrame(2, 1, 0, 0 - s_x, -252 + s_y, 2, g);
		SpriteAnimator.drawFrame(2, 2, 0, 0 - s_x, 336 + s_y, 2, g);

		switch (i_EPhase) {
		case 0:
			SpriteAnimator.drawFrame(2, 5, 0, 0 + (168 * cx_[unit] >> 17) - s_x, 42 + (-168 * cy_[unit] >> 17) + s_y, 2, g);
			break;
		case 1: {
			int x = 0 + (168 * cx_[unit] >> 17) - s_x;
			int y = 42 + (-168 * cy_[unit] >> 17) + s_y;
			SpriteAnimator.drawFrame(2, 5, 0, x, y, 2, g);
			if (!sideCpu[side]) {
				// aiming dots
				int unitRadius;
				// A human aims with 1 to 10 dots spaced a tenth of the way from just outside the
				// unit to 84 pixels further; for example, power 350 shows 1+9*250/500 = 5 dots.
				int length = (unitRadius = 168 * radius[unit] >> 17) + 14 + 84 - 14;
				int dots = 1 + 9 * (shotPower[unit] - 100) / 500;
				int endX = sin1024(facing[unit]) * length >> 10;
				int endY = -(sin1024(facing[unit] - 90) * length) >> 10;
				int start = unitRadius + 14;
				int startX = sin1024(facing[unit]) * start >> 10;
				int startY = -(sin1024(facing[unit] - 90) * start) >> 10;
				for (int i = 0; i < dots; i++) {
					SpriteAnimator.drawFrame(2, 6, 0, x + startX + i * (endX - startX) / 10, y - startY - i * (endY - startY) / 10, 2,
							g);
				}
			}
			break;
		}
		default:
			break;
		}
		// ball off screen: an arrow at the edge points to it
		if (ballScreenX <= 0 || ballScreenX >= 240 || ballScreenY <= 42 || ballScreenY >= 301) {
			boolean found = false;
			int dx = ballScreenX - 120;
			int dy = ballScreenY - 171;
			int edgeX = 0;
			int edgeY = 0;
			int arrow = 12;
			if (dx != 0) {
				if (dx < 0) {
					edgeX = 0;
					arrow = 14;
				} else {
					edgeX = 240;
					arrow = 15;
				}
				int scale;
				int hitY;
				if ((scale = (edgeX - 120 << 10) / dx) <= 1024 && (hitY = 171 + (scale * dy >> 10)) >= 42 && hitY <= 301) {
					edgeY = hitY;
					found = true;
				}
			}
			if (!found && dy != 0) {
				if (dy < 0) {
					edgeY = 42;
					arrow = 12;
				} else {
					edgeY = 301;
					arrow = 13;
				}
				int scale;
				int hitX;
				if ((scale = (edgeY - 171 << 10) / dy) <= 1024 && (hitX = 120 + (scale * dx >> 10)) >= 0 && hitX <= 240) {
					edgeX = hitX;
					found = true;
				}
			}
			if (found) {
				SpriteAnimator.drawFrame(2, arrow, 0, 31 + edgeX * 178 / 240, 73 + (edgeY - 42) * 197 / 259, 0, g);
			}
		}

		if (showHelp) {
			SpriteAnimator.drawFrame(2, 36, 0, 0, 42, 0, g);
			for (int i = 0; i < units; i++) {
				int icon = -1;
				switch (kind[i]) {
				case 0:
					icon = 37;
					switch (i_EPhase) {
					case 0:
					case 1:
						if (i == unit) {
							icon = 38;
						}
						break;
					default:
						break;
					}
					break;
				case 1:
					icon = 39;
					switch (i_EPhase) {
					case 0:
					case 1:
						if (i == unit) {
							icon = 40;
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					icon = 41;
					break;
				case 4:
				case 5:
				case 6:
				case 7:
					icon = 56;
					break;
				default:
					break;
				}
				if (icon != -1) {
					// Mini-map scale: ±176 pixels of x map to ±35 around 35, and ±224 of y to ±47
					// around 89.
					SpriteAnimator.drawFrame(2, icon, 0, 35 + (cx_[i] >> 10) * 70 / 352, 89 + (-cy_[i] >> 10) * 94 / 448, 0, g);
				}
			}
		}

		switch (i_EPhase) {
		case 3:
			SpriteAnimator.drawFrame(2, 45, 0, 120, 171, 0, g);
			GameCanvas.drawSprite(69, 0, 0, 0, 42, 240, 259, g, 3);
			break;
		default:
			break;
		}

		g.setClip(0, 0, 240, 320);
		for (int i = 0; i <= 2; i++) {
			SpriteAnimator.drawFrame(2, 7, 0, i * 114, 0, 0, g);
		}
		SpriteAnimator.drawFrame(2, 8, 0, 120, 0, 0, g);
		SpriteAnimator.drawFrame(2, 11, 0, 0, 0, 0, g);
		int flag = side == 0 ? 0 : 1;
		SpriteAnimator.drawFrame(2, 9, flag, 120, 0, 0, g);
		SpriteAnimator.drawFrame(2, 10, flag, 240, 0, 0, g);

		int seconds;
		// The clock shows matchTime*66/1000 seconds; for example, 1000 frames show 1:06.
		int minutes = (seconds = (int) (matchTime * 66L / 1000L)) / 60;
		int rest = seconds - minutes * 60;
		GameCanvas.drawText(-1, "" + minutes + ":" + (rest < 10 ? "0" : "") + rest,
				-1, GameCanvas.fonts[1], 0, 0, 26, 4, 68, 36, g, 3);
		GameCanvas.drawText(-1, s_scene != 10 ? "" + sideCounter[0] + ":" + sideCounter[1]
				: "" + sideRecords[0] + ":" + sideRecords[1], -1, GameCanvas.fonts[1], 0,
				0, 165, 4, 56, 36, g, 3);
		if (s_scene != 10) {
			switch (i_EPhase) {
			case 0:
			case 1: {
				int left;
				// Turn time left uses the same scale and stops at zero.
				if ((left = (int) ((turnLimit - turnTime) * 66L / 1000L)) < 0) {
					left = 0;
				}
				GameCanvas.drawText(-1, ":" + (left < 10 ? "0" : "") + left, -1,
						GameCanvas.fonts[1], 0, 0, 0, 4, 240, 36, g, 3);
				break;
			}
			default:
				break;
			}
		} else {
			// In the shootout, the header shows the round pair number, one per two kicks.
			GameCanvas.drawText(-1, "" + (1 + (shootoutRound >> 1)), -1, GameCanvas.fonts[1], 0, 0, 0, 4, 240, 36,
					g, 3);
		}
		g.setColor(5481);
		g.fillRect(0, 303, 240, 17);
		g.setColor(16777215);
		g.fillRect(0, 301, 240, 2);
		GameCanvas.drawText(tickerTextId, tickerText, tickerIcon, GameCanvas.fonts[0], tickerX, 0, 0, 303, 240, 17, g, 36);

		switch (i_EPhase) {
		case 0:
			if (!sideCpu[side]) {
				GameCanvas.drawOverlay(3, g);
			}
			break;
		case 1:
			if (!sideCpu[side]) {
				SpriteAnimator.drawIcon(0, 12, 120, 301, 33, g);
				SpriteAnimator.drawIcon(0, 13, 120, 301, 33, g);
				if (s_scene != 10) {
					GameCanvas.drawOverlay(9, g);
				}
			}
			break;
		case 3:
			GameCanvas.drawOverlay(3, g);
			break;
		case 4:
			GameCanvas.drawSprite(98, 0, 0, 0, 36, 240, 267, g, 3);
			GameCanvas.drawOverlay(3, g);
			break;
		case 5:
			GameCanvas.drawSprite(99, 0, 0, 0, 36, 240, 267, g, 3);
			GameCanvas.drawOverlay(3, g);
			break;
		default:
			break;
		}
		GameCanvas.drawOverlay(8, g);
	}

	/**
	 * Bracket columns sit at x 36, 108 and 180 from the scroll origin, with first-round pairs
	 * every 62 pixels and the next round every 124; empty positions draw the frame without a
	 * character.
	 */
	private static void paintBracket(Graphics g) {
		GameCanvas.drawBackground(bracketX, bracketY, false, g);

		int i = bracketX;
		int j = bracketY;

		SpriteAnimator.drawFrame(2, 43, 0, i + 72, j + 62, 2, g);
		SpriteAnimator.drawFrame(2, 43, 0, i + 72, j + 186, 2, g);
		SpriteAnimator.drawFrame(2, 44, 0, i + 144, j + 124, 2, g);

		int markX;
		int markY;
		if (I_Line_Step < 4) {
			markX = bracketX + 36;
			markY = bracketY + 31 + (I_Line_Step << 1) * 31;
		} else if (I_Line_Step < 6) {
			markX = bracketX + 108;
			markY = bracketY + 62 + (I_Line_Step - 4 << 2) * 31;
		} else {
			markX = bracketX + 180;
			markY = bracketY + 124;
		}
		SpriteAnimator.drawFrame(2, 55, 0, markX, markY, 2, g);

		i = bracketX + 36;
		j = bracketY + 31;
		for (int k = 0; k < 8; k += 2) {
			SpriteAnimator.drawFrame(3, 0, 0, i - 5, j - 14, 2, g);
			if (I_LayoutLine[k] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[k]], 0, i - 5, j - 14, 2, g);
			}
			SpriteAnimator.drawFrame(4, 0, 0, i + 5, j + 14, 2, g);
			if (I_LayoutLine[k + 1] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[k + 1]], 0, i + 5, j + 14, 2, g);
			}
			j += 62;
		}
		i = bracketX + 108;
		j = bracketY + 62;
		for (int k = 0; k < 4; k += 2) {
			SpriteAnimator.drawFrame(3, 0, 0, i - 5, j - 14, 2, g);
			if (I_LayoutLine[k + 8] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[k + 8]], 0, i - 5, j - 14, 2, g);
			}
			SpriteAnimator.drawFrame(4, 0, 0, i + 5, j + 14, 2, g);
			if (I_LayoutLine[k + 8 + 1] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[k + 8 + 1]], 0, i + 5, j + 14, 2, g);
			}
			j += 124;
		}
		i = bracketX + 180;
		j = bracketY + 124;
		for (int k = 0; k < 2; k += 2) {
			SpriteAnimator.drawFrame(3, 0, 0, i - 5, j - 14, 2, g);
			if (I_LayoutLine[12] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[12]], 0, i - 5, j - 14, 2, g);
			}
			SpriteAnimator.drawFrame(4, 0, 0, i + 5, j + 14, 2, g);
			if (I_LayoutLine[13] >= 0) {
				SpriteAnimator.drawFrame(2, 16 + I_LineSlot[I_LayoutLine[13]], 0, i + 5, j + 14, 2, g);
			}
		}
		GameCanvas.drawOverlay(3, g);
		GameCanvas.drawOverlay(8, g);
	}

	/**
	 * Side 0 attacks direction 1 with 15 bodies. Round and carried scores are set after
	 * startBattle, which only schedules loading, so they are in place before the shootout scene
	 * starts.
	 */
	private static void startShootout(int mode, int score0, int score1, int stageId, int character0, int character1,
			boolean cpu0, boolean cpu1) {
		sideTeam[0] = character0;
		sideTeam[1] = character1;
		sideCpu[0] = cpu0;
		sideCpu[1] = cpu1;
		side = 0;
		unit = 0 * 5;
		sideDirection[0] = 1;
		sideDirection[1] = 0;
		startBattle(stageId, side, unit, sideTeam[0], sideTeam[1], sideDirection[0], sideDirection[1], sideFormation[0], sideFormation[1],
				0, 0, sideCpu[0], sideCpu[1], true, 15, false, speedLevel);
		shootoutRound = 0;
		sideRecords[0] = score0;
		sideRecords[1] = score1;
	}

	/**
	 * Kicks continue through round 9, on every odd round after 10, and on any round while tied.
	 * For example, 3:3 after ten kicks goes on, and round 12 ends the shootout if the scores then
	 * differ. At the end the shootout goals are added to the match score.
	 */
	private static void nextShootoutRound() {
		int kicker = ++shootoutRound & 1;
		if (shootoutRound != 10 && (shootoutRound <= 10 || kicker != 0) || sideRecords[0] == sideRecords[1]) {
			sideDirection[0] = kicker == 0 ? 1 : 0;
			sideDirection[1] = kicker == 1 ? 1 : 0;
			side = kicker == 0 ? 0 : 1;
			setShootoutPhase(0);
			return;
		}
		sideCounter[0] += sideRecords[0];
		sideCounter[1] += sideRecords[1];
		if (I_Slot_CurrentID == 1 && (sideCounter[0] > sideCounter[1] && !sideCpu[0] && sideCpu[1]
				|| sideCounter[0] < sideCounter[1] && sideCpu[0] && !sideCpu[1])) {
			GameCanvas.addRecord(6, 16777216);
		}
		sb_top = 0;
		pushScene(7);
		saveState();
		GameCanvas.syncUnits();
	}

	/**
	 * Shootout phase 0 resets the field, parks the eight other players far off the pitch as fixed
	 * bodies, puts the kicker at centre with the ball 76458 ahead, and places the keeper on the
	 * positive-y goal line. Both sides aim before anything moves.
	 */
	private static void setShootoutPhase(int phase) {
		shootoutPhase = phase;
		camOffX = 0;
		camOffY = 0;
		switch (shootoutPhase) {
		case 0: {
			resetField(false);
			for (int i = 0; i < 10; i++) {
				if (i != 0 && i != 5) {
					cx_[i] = -458752;
					cy_[i] = -458752;
					kind[i] = 3;
					ms[i] = 100;
				}
			}
			int spacing = 38229;
			int kicker = side * 5;
			cx_[kicker] = 0;
			cy_[kicker] = 0;
			int keeper = side == 0 ? 5 : 0;
			cx_[keeper] = 0;
			cy_[keeper] = 229376 - radius[keeper];
			cx_[14] = 0;
			cy_[14] = spacing * 2;
			i_EPhase = 1;
			unit = side * 5;
			break;
		}
		case 1:
			i_EPhase = 1;
			unit = side * 5;
			break;
		case 2:
			i_EPhase = 2;
			break;
		case 3:
			i_EPhase = 3;
			GameCanvas.syncUnits();
			break;
		default:
			break;
		}
		updateHint();
		saveState();
	}

	private static void updateShootout() {
		int current = unit;
		switch (shootoutPhase) {
		case 0:
		case 1:
			// In phase 1 the other side aims as keeper, limited to power 300 and to facings
			// outside 136 to 224.
			if (shootoutPhase == 1 && shotPower[current] >= 300) {
				shotPower[current] = 300;
			}
			if (shootoutPhase == 1 && facing[current] > 135 && facing[current] < 225) {
				facing[current] = 225;
			}
			matchTime++;
			if (sideCpu[side]) {
				if (shootoutPhase == 1) {
					// The computer keeper uses power 100 to 199 and an angle from 225 to 269 or
					// 135 down to 91, or stays at 225 with power 100. The computer kicker shoots
					// at full power at -7 or 7 degrees.
					aiPower = 100 + rand(200) / 2;
				} else {
					aiPower = 600;
				}
				int angle;
				if (shootoutPhase == 1) {
					int choice;
					if ((choice = rand(3)) == 1) {
						angle = 225 + rand(45);
					} else if (choice == 2) {
						angle = 135 - rand(45);
					} else {
						angle = 225;
						aiPower = 100;
					}
				} else {
					if (rand(2) == 0) {
						angle = -7;
					} else {
						angle = 7;
					}
				}
				aiTarget = angle;
				facing[unit] = angle;
				shotPower[unit] = aiPower;
				int shooter = unit;
				int friction = frictions[stage];
				launchSpeed[shooter] = (shotPower[shooter] << 10) / ms[shooter] - (friction * 10045 >> 10);
				svx[shooter] = sin1024(facing[shooter]) * launchSpeed[shooter] >> 10;
				svy[shooter] = -(sin1024(facing[shooter] - 90) * launchSpeed[shooter]) >> 10;
				nextShootoutPhase();
				break;
			}
			switch (keys) {
			case 310:
				camOffX -= 13440;
				break;
			case 311:
				camOffY += 13440;
				break;
			case 312:
				camOffY -= 13440;
				break;
			case 313:
				camOffX += 13440;
				break;
			case 700:
				shoot(current);
				nextShootoutPhase();
				keys = 0;
				break;
			case 701:
				increasePower(current);
				if (shootoutPhase == 1 && shotPower[current] >= 300) {
					shotPower[current] = 300;
				}
				break;
			case 702:
				decreasePower(current);
				break;
			case 703:
				rotateLeft(current);
				// Rotating past the blocked range snaps the keeper to 135 or 225, and leaving 90
				// to 270 jumps to the other limit, so only 90 to 135 and 225 to 270 can be
				// reached.
				if (shootoutPhase == 1) {
					if (facing[current] > 135 && facing[current] < 225) {
						facing[current] = 135;
						break;
					}
					if (facing[current] < 90) {
						facing[current] = 270;
					}
				}
				break;
			case 704:
				rotateRight(current);
				if (shootoutPhase == 1) {
					if (facing[current] > 135 && facing[current] < 225) {
						facing[current] = 225;
						break;
					}
					if (facing[current] > 270) {
						facing[current] = 90;
					}
				}
				break;
			case 707:
				keys = 0;
				break;
			default:
				break;
			}
			if (keys != 703 && keys != 704) {
				angleStep = 1;
			}
			if (keys != 701 && keys != 702) {
				powerStep = 10;
			}
			updateCamera();
			break;
		case 2: {
			matchTime++;
			stepPhysics();
			boolean moving = false;
			for (int i = 0; i < units; i++) {
				if (svx[i] != 0 || svy[i] != 0) {
					moving = true;
					break;
				}
			}
			// Both shots move together; the phase ends when everything stops or the ball scores.
			if (!moving || ms[14] == 100) {
				nextShootoutPhase();
			}
			updateCamera();
			break;
		}
		case 3:
			switch (keys) {
			case 700:
			case 707:
				nextShootoutPhase();
				keys = 0;
				break;
			default:
				break;
			}
			updateCamera();
			break;
		default:
			break;
		}
		scrollTicker();
	}

	private static void nextShootoutPhase() {
		switch (shootoutPhase) {
		case 0:
			if (++side >= 2) {
				side = 0;
			}
			setShootoutPhase(1);
			return;
		case 1:
			setShootoutPhase(2);
			return;
		case 2:
			// Only a ball scored on the positive-y half counts as a shootout goal and shows the
			// goal phase.
			if (ms[14] == 100 && cy_[14] > 0) {
				setShootoutPhase(3);
				return;
			}
			nextShootoutRound();
			return;
		case 3:
			nextShootoutRound();
			break;
		default:
			break;
		}
	}

	/**
	 * Hint text ids follow the scene and phase; choose and aim hints appear only for a human side
	 * with hints enabled, and the moving and goal texts always appear.
	 */
	private static void updateHint() {
		switch (s_scene) {
		case 0:
			switch (i_EPhase) {
			case 0:
				if (!sideCpu[side] && GameCanvas.showHints) {
					setTicker(74, "", -1);
					break;
				}
				clearTicker();
				break;
			case 1:
				if (!sideCpu[side] && GameCanvas.showHints) {
					setTicker(75, "", -1);
					break;
				}
				clearTicker();
				break;
			case 2:
				setTicker(76, "", -1);
				break;
			case 3:
				setTicker(77, "", -1);
				break;
			case 4:
				clearTicker();
				break;
			case 5:
				clearTicker();
				break;
			default:
				break;
			}
			return;
		case 10:
			switch (shootoutPhase) {
			case 0:
				if (!sideCpu[side] && GameCanvas.showHints) {
					setTicker(75, "", -1);
					return;
				}
				clearTicker();
				return;
			case 1:
				if (!sideCpu[side] && GameCanvas.showHints) {
					setTicker(75, "", -1);
					return;
				}
				clearTicker();
				return;
			case 2:
				setTicker(76, "", -1);
				return;
			case 3:
				setTicker(77, "", -1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private static void clearTicker() {
		tickerText = null;
		tickerTextId = -1;
		tickerIcon = -1;
		tickerWidth = 0;
		tickerX = 0;
	}

	/**
	 * An empty string means only the text id is drawn. No icon is set, so its width adds nothing,
	 * and the scroll position is left where it was.
	 */
	private static void setTicker(int textId, String text, int iconId) {
		tickerText = text;
		tickerTextId = textId;
		tickerIcon = -1;
		if (tickerText.compareTo("") == 0) {
			tickerText = null;
		}
		tickerWidth = GameCanvas.getTextWidth(tickerTextId, tickerText, GameCanvas.fonts[0])
				+ (tickerIcon >= 0 ? GameCanvas.getIconWidth(tickerIcon, 0, GameCanvas.iconFont) : 0);
	}

	// scrolls the ticker
	private static void scrollTicker() {
		// For example, a 100-pixel text starting at 240 wraps back to 240 once x reaches -102.
		tickerX -= tickerSpeed;
		if (tickerX <= -tickerWidth) {
			tickerX = 240;
		}
	}

	/**
	 * Drops the particle when all 30 are in use; pixel inputs are stored in 1024ths.
	 */
	private static void addParticle(int type, int x, int y, int vx, int vy) {
		if (n_particles >= 30) {
			return;
		}
		a_particleType[n_particles] = type;
		a_particleFrame[n_particles] = 0;
		a_particleX[n_particles] = (x << 10);
		a_particleY[n_particles] = (y << 10);
		a_particleVX[n_particles] = (vx << 10);
		a_particleVY[n_particles] = (vy << 10);
		n_particles += 1;
	}

	private static void paintParticles(Graphics g) {
		int i = 0;
		while (i < n_particles) {
			SpriteAnimator.drawFrame(2, a_particleType[i],
					a_particleFrame[i], a_particleX[i] >> 10, a_particleY[i] >> 10, 2, g);
			i++;
		}
	}

	private static void updateParticles() {
		for (int i = 0; i < n_particles; i++) {
			a_particleX[i] += a_particleVX[i];
			a_particleY[i] += a_particleVY[i];
		}
		for (int i = 0; i < n_particles; i++) {
			// A particle past the bottom (320 pixels) or outside x -120 to 240 is replaced by the
			// last one and a new particle is spawned higher, y -320 to -168; the moved particle is
			// checked on the next frame.
			if ((a_particleY[i] > 327680) || (a_particleX[i] > 245760) || (a_particleX[i] < -122880)) {
				int j = i;
				if (i != n_particles - 1) {
					a_particleType[j] = a_particleType[(n_particles - 1)];
					a_particleFrame[j] = a_particleFrame[(n_particles - 1)];
					a_particleX[j] = a_particleX[(n_particles - 1)];
					a_particleY[j] = a_particleY[(n_particles - 1)];
					a_particleVX[j] = a_particleVX[(n_particles - 1)];
					a_particleVY[j] = a_particleVY[(n_particles - 1)];
				}
				n_particles -= 1;

				addParticle(47 + rand(8), rand(40) * 240 / 40, rand(20) * 320 / 40 - 320, rand(10) - 5, 5 + rand(20));
			}
		}
	}

	private static int rand(int bound) {
		// Returns 0 to bound-1; bound must be positive, since zero throws ArithmeticException.
		return Math.abs(random.nextInt() % bound);
	}

	private static final int sin1024(int angle) {
		int i;
		// bring the angle into 0..359
		if (angle < 0) {
			// A single wrap means only angles from -360 to 719 are handled; for example, 200
			// returns -sinTable[20] = -350.
			angle += 360;
		} else if (angle >= 360) {
			angle -= 360;
		}
		// first quadrant
		if (angle < 90) {
			i = sinTable[angle];
		} else if (angle < 180) {
			i = sinTable[(180 - angle)];
		} else if (angle < 270) {
			i = -sinTable[(angle - 180)];
		} else {
			// fourth quadrant
			i = -sinTable[(360 - angle)];
		}
		return i;
	}

	// approximate distance
	private static final int dist(int dx, int dy) {
		// Gives about 0.96 of the larger component plus 0.40 of the smaller; for example, (3, 4)
		// gives (7868+2445)>>11 = 5. Zero inputs give 0.
		int i = dx < 0 ? -dx : dx;

		int j = dy < 0 ? -dy : dy;

		if (i - j > 0) {
			return (1967 * i + 815 * j >> 11);
		}
		return (1967 * j + 815 * i >> 11);
	}

	/**
	 * Snapshots live state into the current slot; the battle fields are saved only in scenes 0, 4,
	 * 7, 8 and 10, and the bracket only for slot 1. Narrowing casts mean fields must fit a byte or
	 * short to be restored unchanged.
	 */
	public static void saveState() {
		save_autoMode = autoMode;
		save_b_slot[I_Slot_CurrentID] = b_slot[I_Slot_CurrentID];
		switch (s_scene) {
		case 0:
		case 4:
		case 7:
		case 8:
		case 10:
			save_s_scene[I_Slot_CurrentID] = ((byte) s_scene);
			save_matchTime[I_Slot_CurrentID] = matchTime;
			save_half[I_Slot_CurrentID] = ((byte) half);
			save_turnTime[I_Slot_CurrentID] = turnTime;
			save_units[I_Slot_CurrentID] = ((byte) units);
			save_unit[I_Slot_CurrentID] = ((byte) unit);
			save_stage[I_Slot_CurrentID] = ((byte) stage);
			save_side[I_Slot_CurrentID] = ((byte) side);
			save_sideLast[I_Slot_CurrentID] = ((byte) sideLast);
			save_aiLevel[I_Slot_CurrentID] = ((byte) aiLevel);
			for (int i = 0; i < 19; i++) {
				saves_shotPower[I_Slot_CurrentID][i] = ((short) shotPower[i]);
				saves_kind[I_Slot_CurrentID][i] = ((byte) kind[i]);
				saves_cx[I_Slot_CurrentID][i] = cx_[i];
				saves_cy[I_Slot_CurrentID][i] = cy_[i];
				saves_sp[I_Slot_CurrentID][i] = sp[i];
				saves_svx[I_Slot_CurrentID][i] = svx[i];
				saves_svy[I_Slot_CurrentID][i] = svy[i];
				saves_launchSpeed[I_Slot_CurrentID][i] = launchSpeed[i];
				saves_radius[I_Slot_CurrentID][i] = radius[i];
				saves_facing[I_Slot_CurrentID][i] = ((short) facing[i]);
				saves_ms[I_Slot_CurrentID][i] = ((byte) ms[i]);
				saves_pic[I_Slot_CurrentID][i] = ((byte) pic[i]);
				saves_ttime[I_Slot_CurrentID][i] = ((byte) ttime[i]);
			}
			for (int i = 0; i < 2; i++) {
				saves_sideDirection[I_Slot_CurrentID][i] = ((byte) sideDirection[i]);
				saves_sideTeam[I_Slot_CurrentID][i] = ((byte) sideTeam[i]);
				saves_sideFormation[I_Slot_CurrentID][i] = ((byte) sideFormation[i]);
				saves_sideCounter[I_Slot_CurrentID][i] = ((byte) sideCounter[i]);
				saves_sideCpu[I_Slot_CurrentID][i] = sideCpu[i];
				saves_sideRecords[I_Slot_CurrentID][i] = ((byte) sideRecords[i]);
			}
			save_EPhase[I_Slot_CurrentID] = ((byte) i_EPhase);
			save_shootoutRound[I_Slot_CurrentID] = ((byte) shootoutRound);
			save_shootoutPhase[I_Slot_CurrentID] = ((byte) shootoutPhase);
			save_isShootout[I_Slot_CurrentID] = isShootout;
			break;
		default:
			break;
		}
		switch (I_Slot_CurrentID) {
		case 1:
			for (int i = 0; i < 15; i++) {
				save_I_LayoutLine[i] = ((byte) I_LayoutLine[i]);
			}
			for (int i = 0; i < 8; i++) {
				save_I_LineSlot[i] = ((byte) I_LineSlot[i]);
				save_S_Line[i] = S_Line[i];
			}
			save_I_Line_Step = ((byte) I_Line_Step);
			break;
		default:
			break;
		}
	}

	// writes the saved slots and options to the stream
	public static void save(DataOutputStream dataoutputstream) {
		// Writes, in order, the options, the 11 per-slot byte arrays, each slot's timers and body
		// data, then the bracket. load reads the same order, so both must change together; any
		// exception ends writing silently.
		try {
			dataoutputstream.writeBoolean(save_autoMode);
			dataoutputstream.writeBoolean(showHelp);
			dataoutputstream.writeInt(speedLevel);
			dataoutputstream.write(save_s_scene);
			dataoutputstream.write(save_half);
			dataoutputstream.write(save_units);
			dataoutputstream.write(save_unit);
			dataoutputstream.write(save_stage);
			dataoutputstream.write(save_side);
			dataoutputstream.write(save_sideLast);
			dataoutputstream.write(save_aiLevel);
			dataoutputstream.write(save_EPhase);
			dataoutputstream.write(save_shootoutRound);
			dataoutputstream.write(save_shootoutPhase);
			for (int i = 0; i < 3; i++) {
				dataoutputstream.writeBoolean(save_b_slot[i]);
				dataoutputstream.writeInt(save_matchTime[i]);
				dataoutputstream.writeInt(save_turnTime[i]);
				dataoutputstream.write(saves_kind[i]);
				dataoutputstream.write(saves_pic[i]);
				dataoutputstream.write(saves_ttime[i]);
				dataoutputstream.write(saves_ms[i]);
				for (int j = 0; j < 19; j++) {
					dataoutputstream.writeShort(saves_shotPower[i][j]);
					dataoutputstream.writeInt(saves_cx[i][j]);
					dataoutputstream.writeInt(saves_cy[i][j]);
					dataoutputstream.writeInt(saves_sp[i][j]);
					dataoutputstream.writeInt(saves_svx[i][j]);
					dataoutputstream.writeInt(saves_svy[i][j]);
					dataoutputstream.writeInt(saves_launchSpeed[i][j]);
					dataoutputstream.writeInt(saves_radius[i][j]);
					dataoutputstream.writeShort(saves_facing[i][j]);
				}
				dataoutputstream.write(saves_sideDirection[i]);
				dataoutputstream.write(saves_sideTeam[i]);
				dataoutputstream.write(saves_sideFormation[i]);
				dataoutputstream.write(saves_sideCounter[i]);
				dataoutputstream.write(saves_sideRecords[i]);
				for (int j = 0; j < 2; j++) {
					dataoutputstream.writeBoolean(saves_sideCpu[i][j]);
				}
				dataoutputstream.writeBoolean(save_isShootout[i]);
			}
			dataoutputstream.write(save_I_LayoutLine);
			dataoutputstream.write(save_I_LineSlot);
			for (int i = 0; i < 8; i++) {
				dataoutputstream.writeBoolean(save_S_Line[i]);
			}
			dataoutputstream.writeByte(save_I_Line_Step);
			return;
		} catch (Exception e) {
			return;
		}
	}

	// reads the saved slots and options from the stream
	public static void load(DataInputStream datainputstream) {
		// Mirrors save field for field and also marks each slot active or not; any exception stops
		// reading, leaving the remaining fields as they were.
		try {
			autoMode = save_autoMode = datainputstream.readBoolean();
			showHelp = datainputstream.readBoolean();
			speedLevel = datainputstream.readInt();
			datainputstream.read(save_s_scene);
			datainputstream.read(save_half);
			datainputstream.read(save_units);
			datainputstream.read(save_unit);
			datainputstream.read(save_stage);
			datainputstream.read(save_side);
			datainputstream.read(save_sideLast);
			datainputstream.read(save_aiLevel);
			datainputstream.read(save_EPhase);
			datainputstream.read(save_shootoutRound);
			datainputstream.read(save_shootoutPhase);
			for (int i = 0; i < 3; i++) {
				save_b_slot[i] = datainputstream.readBoolean();
				b_slot[i] = save_b_slot[i];
				save_matchTime[i] = datainputstream.readInt();
				save_turnTime[i] = datainputstream.readInt();
				datainputstream.read(saves_kind[i]);
				datainputstream.read(saves_pic[i]);
				datainputstream.read(saves_ttime[i]);
				datainputstream.read(saves_ms[i]);
				for (int j = 0; j < 19; j++) {
					saves_shotPower[i][j] = datainputstream.readShort();
					saves_cx[i][j] = datainputstream.readInt();
					saves_cy[i][j] = datainputstream.readInt();
					saves_sp[i][j] = datainputstream.readInt();
					saves_svx[i][j] = datainputstream.readInt();
					saves_svy[i][j] = datainputstream.readInt();
					saves_launchSpeed[i][j] = datainputstream.readInt();
					saves_radius[i][j] = datainputstream.readInt();
					saves_facing[i][j] = datainputstream.readShort();
				}
				datainputstream.read(saves_sideDirection[i]);
				datainputstream.read(saves_sideTeam[i]);
				datainputstream.read(saves_sideFormation[i]);
				datainputstream.read(saves_sideCounter[i]);
				datainputstream.read(saves_sideRecords[i]);
				for (int j = 0; j < 2; j++) {
					saves_sideCpu[i][j] = datainputstream.readBoolean();
				}
				save_isShootout[i] = datainputstream.readBoolean();
			}
			datainputstream.read(save_I_LayoutLine);
			datainputstream.read(save_I_LineSlot);
			for (int i = 0; i < 8; i++) {
				save_S_Line[i] = datainputstream.readBoolean();
			}
			save_I_Line_Step = datainputstream.readByte();
			return;
		} catch (Exception e) {
			return;
		}
	}

}
