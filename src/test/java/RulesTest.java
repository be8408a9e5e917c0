/*
 * Checks goals, wall and ball bounces, the computer's shot choice and sprite loading by setting
 * BattleScene and SpriteAnimator fields directly and calling their steps, while the game idles in
 * the main menu. Every test starts from kickOffPositions.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the match rests on, played through BattleScene's own physics while the game waits in its menu. */
public class RulesTest extends Phone {

	private int[] x, y, vx, vy, ms, score;

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	/** Both teams in place, ends 0 (team 0 defends the top goal) and 1, the ball at the centre, all at rest. */
	@Before
	public void kickOffPositions() {
		set("units", 15);
		set("stage", 0);
		set("side", 0);
		((int[]) get("BattleScene", "sideDirection"))[0] = 0;
		((int[]) get("BattleScene", "sideDirection"))[1] = 1;
		scene("resetField", false);
		x = (int[]) get("BattleScene", "cx_");
		y = (int[]) get("BattleScene", "cy_");
		vx = (int[]) get("BattleScene", "svx");
		vy = (int[]) get("BattleScene", "svy");
		ms = (int[]) get("BattleScene", "ms");
		score = (int[]) get("BattleScene", "sideCounter");
		score[0] = 0;
		score[1] = 0;
	}

	/**
	 * Places a piece with a velocity and runs three physics steps.
	 */
	private void roll(int piece, int atX, int atY, int speedX, int speedY) {
		x[piece] = atX;
		y[piece] = atY;
		vx[piece] = speedX;
		vy[piece] = speedY;
		for (int i = 0; i < 3; i++) {
			scene("stepPhysics");
		}
	}

	@Test
	public void aGoalCountsOnlyBetweenThePostsAndForTheAttackingSide() {
		// The ball, piece 14, rolling towards +y through the centre is a goal for side 1.
		roll(14, 0, 212000, 0, 30000);
		assertEquals(100, ms[14]);
		assertArrayEquals(new int[] {0, 1}, score);

		kickOffPositions();
		// The same towards -y scores for side 0.
		roll(14, 0, -212000, 0, -30000);
		assertArrayEquals(new int[] {1, 0}, score);

		kickOffPositions();
		// Wide of the posts the ball bounces back and nothing is scored.
		roll(14, 120000, 212000, 0, 30000);
		assertNotEquals(100, ms[14]);
		assertTrue(vy[14] < 0);
		assertArrayEquals(new int[] {0, 0}, score);
	}

	@Test
	public void aDiscBouncesOffTheSideWall() {
		roll(0, 160000, 0, 30000, 0);
		assertTrue(vx[0] < 0);
		assertTrue(x[0] + 16384 <= 180224);
	}

	@Test
	public void aDiscHittingTheBallPassesItOn() {
		// Disc 9 strikes the ball from the left, and the ball leaves faster than the disc.
		roll(9, -40000, 0, 20000, 0);
		assertTrue(vx[14] > 0);
		assertTrue(vx[9] < vx[14]);
	}

	@Test
	public void theComputerKeepsAShotThatScores() {
		// its first try, disc 5 aimed just left of the ball, puts the ball in the top goal that team 1 attacks
		for (int i = 0; i < 5; i++) {
			// Discs 0 to 4 are moved to y -30000, off the ball's path.
			y[i] = -30000;
		}
		x[5] = -16384;
		y[5] = 160000;
		y[14] = 200000;
		set("side", 1);
		((boolean[]) get("BattleScene", "sideCpu"))[1] = true;
		set("i_EPhase", 0);
		set("aiStep", 0);
		set("matchTime", 0);
		set("half", 0);
		// One update on the computer's turn; the ball keeps its place, so its shot search left the
		// real pieces where they were.
		scene("updateBattle");
		assertEquals(-1, num("aiBest"));
		assertEquals(5, num("aiUnit"));
		assertEquals(200000, y[14]);
	}

	@Test
	public void spriteFilesAreReadWithTheirPaletteSet() {
		// Loads the test sprite files into slot 4 with palette set 1 and checks the first frame's
		// sizes, offsets, bounds and pixels.
		SpriteAnimator.loadAnimation("/t.ani", "/t.bgs", 4, 1);
		assertEquals(2, SpriteAnimator.widths[4][0]);
		assertEquals(2, SpriteAnimator.frameParts[4][0].length);
		assertEquals(5, SpriteAnimator.frameDx[4][0][1]);
		assertEquals(-1, SpriteAnimator.frameMinX[4][0]);
		assertEquals(1, SpriteAnimator.frameMaxX[4][0]);
		assertEquals(4, SpriteAnimator.frameMaxY[4][0]);
		assertArrayEquals(new int[] {0xff0000ff, 0xffffffff}, pixels(SpriteAnimator.images[4][0]));

		// Palette set 0 gives the same pixels other colours, the second one transparent.
		SpriteAnimator.loadAnimation("/t.ani", "/t.bgs", 4, 0);
		int[] rgb = pixels(SpriteAnimator.images[4][0]);
		assertEquals(0xffff0000, rgb[0]);
		assertEquals(0, rgb[1] >>> 24);

		// packed coordinates: two signed 12-bit values in three bytes
		SpriteAnimator.loadAnimation("/t4.ani", "/t.bgs", 4, 1);
		assertEquals(144, SpriteAnimator.partDx[4][0][0]);
		assertEquals(-2048, SpriteAnimator.partDy[4][0][0]);
		assertEquals(-2048, SpriteAnimator.frameDx[4][0][0]);
		assertEquals(200, SpriteAnimator.frameDy[4][0][0]);
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[2];
		image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		return rgb;
	}
}
