/*
 * Plays a penalty shootout against the computer by key presses through to the result screen. It
 * also checks the rule that ends a shootout by setting the kick count and goals directly, then
 * calling nextShootoutRound.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShootoutTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	@Test
	public void penaltiesAgainstTheComputerRunToTheResult() {
		keys(DOWN, DOWN, FIRE, FIRE, FIRE);
		waitFor(() -> scene() == 10);
		boolean[] computer = (boolean[]) get("BattleScene", "sideCpu");
		int[] x = (int[]) get("BattleScene", "cx_");
		int[] y = (int[]) get("BattleScene", "cy_");
		boolean dived = false;
		long end = System.currentTimeMillis() + 120000;
		while (scene() == 10) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			int phase = num("shootoutPhase");
			// The player presses in phase 3 on any turn, and in every phase except 2 when the side
			// to move is not computer controlled.
			if (phase == 3 || !computer[num("side")] && phase != 2) {
				int disc = num("unit");
				int discX = x[disc], discY = y[disc];
				if (phase == 0) {
					// full power: the ball reaches the goal on every pitch
					hold(UP, 500);
				}
				key(FIRE);
				if (phase == 1) {
					// After the kick, either phase 2 ends or the disc moves; a move counts as a
					// dive.
					waitFor(() -> num("shootoutPhase") != 2 || x[disc] != discX || y[disc] != discY);
					dived |= x[disc] != discX || y[disc] != discY;
				}
			}
			sleep(50);
		}
		assertTrue(dived);
		assertEquals(7, scene());
		assertTrue(num("shootoutRound") >= 10);
		int[] goals = (int[]) get("BattleScene", "sideRecords");
		assertNotEquals(goals[0], goals[1]);
		assertArrayEquals(goals, (int[]) get("BattleScene", "sideCounter"));
		key(FIRE);
		assertEquals(2, state());
	}

	/** Kicks taken after this round, goals of each side, and whether the shootout goes on. */
	private static void round(int kicks, int goals0, int goals1, boolean goesOn) {
		set("s_scene", 10);
		set("I_Slot_CurrentID", 2);
		set("shootoutRound", kicks - 1);
		// round sets the count one below kicks, so nextShootoutRound brings it to kicks before
		// deciding.
		int[] goals = (int[]) get("BattleScene", "sideRecords");
		goals[0] = goals0;
		goals[1] = goals1;
		scene("nextShootoutRound");
		assertEquals(goesOn ? 10 : 7, scene());
	}

	@Test
	public void theShootoutEndsAfterFiveKicksEachOrAtSuddenDeath() {
		// At 9 kicks even 4:0 goes on. At 10 (five each) an unequal score ends and a level one
		// goes on. At 11 it always goes on, and at 12 it ends only when unequal.
		round(9, 4, 0, true);
		round(10, 4, 3, false);
		round(10, 3, 3, true);
		round(11, 4, 3, true);
		round(12, 4, 3, false);
		round(12, 4, 4, true);
	}
}
