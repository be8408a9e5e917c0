/*
 * Plays one-player and two-player friendlies by key presses on the emulated phone, checking
 * BattleScene fields read by reflection after each step. The tests run in name order on one game,
 * and each ends in the main menu, where the next one starts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	@Test
	public void friendlyAgainstTheComputerIsPlayedToFullTime() {
		// Friendly, and the next FIRE reaches scene 3.
		keys(FIRE, FIRE);
		assertEquals(3, scene());
		keys(FIRE);
		int[] teams = (int[]) get("BattleScene", "sideTeam");
		assertNotEquals(teams[0], teams[1]);
		keys(FIRE, FIRE);
		waitFor(() -> scene() == 6 && num("counter") > 10);
		key(FIRE);
		waitFor(() -> scene() == 0 && num("i_EPhase") == 4);
		key(FIRE);
		int[] x = (int[]) get("BattleScene", "cx_");
		int[] y = (int[]) get("BattleScene", "cy_");
		// the computer plays its own turn; on ours we pick, aim, set the power and shoot
		waitFor(() -> num("side") == 0 && num("i_EPhase") == 0);
		int picked = num("unit");
		// Tries the arrows in turn until the picked disc changes.
		for (int arrow : new int[] {RIGHT, LEFT, UP, DOWN}) {
			if (num("unit") == picked) {
				key(arrow);
			}
		}
		key(FIRE);
		assertEquals(1, num("i_EPhase"));
		// The left soft key goes back from phase 1 to phase 0, where another disc is picked.
		key(SOFT_LEFT);
		assertEquals(0, num("i_EPhase"));
		key(FIRE);
		int shooter = num("unit");
		assertNotEquals(picked, shooter);
		int[] angle = (int[]) get("BattleScene", "facing");
		int[] power = (int[]) get("BattleScene", "shotPower");
		int aim = angle[shooter];
		// Holding LEFT turns the shooter and holding UP raises its power.
		hold(LEFT, 300);
		assertNotEquals(aim, angle[shooter]);
		hold(UP, 300);
		assertTrue(power[shooter] > 400);
		int x0 = x[shooter], y0 = y[shooter];
		key(FIRE);
		waitFor(() -> x[shooter] != x0 || y[shooter] != y0);
		waitFor(() -> num("side") == 1);
		// the turn clock passes the turn
		waitFor(() -> num("side") == 0 && num("i_EPhase") == 0);
		set("turnTime", 450);
		waitFor(() -> num("side") == 1);
		// half time switches ends, full time shows the result, then the main menu
		int[] ends = (int[]) get("BattleScene", "sideDirection");
		int end0 = ends[0];
		set("matchTime", 3630);
		waitFor(() -> num("i_EPhase") == 5);
		assertNotEquals(end0, ends[0]);
		key(FIRE);
		set("matchTime", 7270);
		waitFor(() -> scene() == 7);
		key(FIRE);
		assertEquals(2, state());
	}

	@Test
	public void twoPlayersCannotTakeTheSameTeam() {
		keys(FIRE, RIGHT, FIRE, FIRE);
		assertEquals(1, num("I_SlotSelect_Point"));
		keys(LEFT, FIRE);
		assertEquals(3, scene());
		keys(RIGHT, FIRE);
		assertEquals(4, scene());
		// SOFT_RIGHT, then DOWN and FIRE on Main menu, the pause menu's second row, leave the
		// match for state 2.
		keys(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(2, state());
	}
}
