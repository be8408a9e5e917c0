/*
 * Plays one-player tournaments by key presses, forcing each of the player's matches to full time
 * with a chosen score and any shootout to a chosen result. After every match it checks that the
 * winner moves up the bracket line. It also checks the end screens: scene 9 after the player wins,
 * scene 11 once no player is left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TournamentTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	/**
	 * Static and never reset, so it stays true for the class once any shootout, scene 10, has been
	 * played.
	 */
	private static boolean penalties;

	private static int[] line() {
		return (int[]) get("BattleScene", "I_LayoutLine");
	}

	/** From the main menu: a one-player tournament, the player's team picked, the bracket drawn. */
	private static void newTournament() {
		keys(DOWN, FIRE);
		if (state() == 2) {
			keys(DOWN, FIRE);
		}
		keys(FIRE, FIRE);
		assertEquals(8, scene());
	}

	/** Plays on from the bracket; the player's matches end at full time with the given score. */
	private static void playOn(int ours, int theirs) {
		long end = System.currentTimeMillis() + 60000;
		while (scene() != 9 && scene() != 11) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			switch (scene()) {
			case 0:
				if (num("i_EPhase") >= 4) {
					key(FIRE);
				} else if (num("half") == 0) {
					boolean[] computer = (boolean[]) get("BattleScene", "sideCpu");
					int[] score = (int[]) get("BattleScene", "sideCounter");
					// If side 0 is the computer, the player's goals go to side 1.
					score[computer[0] ? 1 : 0] = ours;
					score[computer[0] ? 0 : 1] = theirs;
					set("half", 1);
					set("matchTime", 7270);
				}
				sleep(100);
				break;
			case 10:
				penalties = true;
				int[] records = (int[]) get("BattleScene", "sideRecords");
				boolean[] cpu = (boolean[]) get("BattleScene", "sideCpu");
				records[cpu[0] ? 1 : 0] = 5;
				records[cpu[0] ? 0 : 1] = 2;
				set("shootoutRound", 9);
				key(FIRE);
				break;
			case 6:
				waitFor(() -> num("counter") > 10);
				key(FIRE);
				break;
			case 7: {
				int step = num("I_Line_Step");
				int[] score = (int[]) get("BattleScene", "sideCounter");
				// Entries 0 to 7 are first-round teams, paired as step*2 and step*2+1; the winner
				// goes to 8+step, so step 1 won 2:1 moves line[2] into line[9].
				int winner = line()[step * 2 + (score[0] > score[1] ? 0 : 1)];
				key(FIRE);
				// the winner moves on to the next round of the bracket
				assertEquals(winner, line()[8 + step]);
				break;
			}
			default:
				key(FIRE);
				break;
			}
		}
	}

	@Test
	public void aPlayerWinsTheTournamentThroughPenalties() {
		newTournament();
		int player = -1;
		for (int i = 0; i < 8; i++) {
			assertTrue(line()[i] >= 0);
			// The player's team is id 0 in the bracket.
			if (line()[i] == 0) {
				player = i;
			}
		}
		assertTrue(player >= 0);
		playOn(1, 1);
		assertTrue(penalties);
		assertEquals(9, scene());
		// Steps run 0 to 6, so 8+6 = 14 is the final winner's entry.
		assertEquals(0, line()[14]);
		key(FIRE);
		assertEquals(2, state());
	}

	@Test
	public void theTournamentIsOverOnceNoPlayerIsLeft() {
		newTournament();
		playOn(0, 3);
		assertEquals(11, scene());
		// After 0:3 the player is out, so no later-round entry holds team 0.
		for (int i = 8; i < 15; i++) {
			assertNotEquals(0, line()[i]);
		}
		key(FIRE);
		assertEquals(2, state());
	}
}
