/*
 * A kept match, the options and the records survive a fresh start of the game on the same record
 * store, and the phone pausing a match saves it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The phone starts the game again, with fresh classes, on the record store it left. */
public class RestartTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	private static void continueFriendly(int goals0, int goals1) {
		// FIRE on Friendly finds the kept match, and FIRE again picks Continue.
		keys(FIRE, FIRE);
		waitFor(() -> scene() == 0);
		assertArrayEquals(new int[] {goals0, goals1}, (int[]) get("BattleScene", "sideCounter"));
	}

	@Test
	public void aKeptMatchTheOptionsAndTheRecordsOutliveARestart() {
		friendly();
		int[] score = (int[]) get("BattleScene", "sideCounter");
		score[0] = 1;
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
		// Obstacles off and Difficulty up a step, then back.
		keys(DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, RIGHT, SOFT_RIGHT);
		call(type("GameCanvas"), null, "addRecord", 5, 16777216);
		// UP wraps to Exit, which saves.
		keys(UP, FIRE);

		start(false);
		assertFalse((Boolean) get("BattleScene", "autoMode"));
		assertEquals(2, num("speedLevel"));
		assertEquals(16777216, ((int[]) get("GameCanvas", "records"))[5]);
		continueFriendly(1, 0);
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
	}

	@Test
	public void thePhoneInterruptingAMatchPausesAndSavesIt() {
		friendly();
		int[] score = (int[]) get("BattleScene", "sideCounter");
		score[1] = 2;
		// The phone's pause saves the match and leaves it paused.
		call(midlet().getClass(), midlet(), "pauseApp");
		assertTrue((Boolean) get("GameCanvas", "paused"));

		start(false);
		continueFriendly(0, 2);
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
	}
}
