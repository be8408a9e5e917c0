/*
 * Changes the options through the menu and checks that the next friendly follows them, then checks
 * the records rows and addRecord. Each test starts and ends on the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	/**
	 * Paints one frame into an off-screen image and compares a single pixel with a fixed colour.
	 */
	private static boolean radarShown() {
		Image screen = Image.createImage(240, 320);
		call(type("GameCanvas"), GameCanvas.canvas, "paint", screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 65, 130, 1, 1);
		return pixel[0] == 0xff0a400a;
	}

	private static void leaveMatch() {
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
	}

	@Test
	public void theOptionsChangeTheNextMatch() {
		keys(DOWN, DOWN, DOWN, FIRE);
		// FIRE toggles Obstacles, DOWN and RIGHT raise Difficulty a step, FIRE toggles Radar and
		// Hints, and SOFT_RIGHT goes back.
		keys(FIRE, DOWN, RIGHT, DOWN, FIRE, DOWN, FIRE, SOFT_RIGHT);
		friendly();
		assertEquals(15, num("units"));
		assertEquals(2, num("aiLevel"));
		assertEquals(-1, num("tickerTextId"));
		assertFalse(radarShown());
		leaveMatch();

		keys(DOWN, DOWN, DOWN, FIRE);
		// LEFT twice lowers Difficulty from 2 to 1, then to 0; the toggles flip back.
		keys(FIRE, DOWN, LEFT, LEFT, DOWN, FIRE, DOWN, FIRE, SOFT_RIGHT);
		friendly();
		assertEquals(19, num("units"));
		int[] kind = (int[]) get("BattleScene", "kind");
		for (int i = 15; i < 19; i++) {
			assertTrue(kind[i] >= 4 && kind[i] <= 7);
		}
		assertEquals(0, num("aiLevel"));
		// With hints on, the ticker shows text 74, the disc-picking hint.
		assertEquals(74, num("tickerTextId"));
		assertTrue(radarShown());
		leaveMatch();
	}

	private static String row(int row) {
		return (String) call(type("GameCanvas"), null, "rowText", row);
	}

	@Test
	public void beatingTheComputerShowsInTheRecords() {
		friendly();
		int[] score = (int[]) get("BattleScene", "sideCounter");
		score[0] = 3;
		set("half", 1);
		set("matchTime", 7270);
		waitFor(() -> scene() == 7);
		key(FIRE);
		// Row 4 opens Records.
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals("[x] Beat the computer", row(0));
		assertEquals("[  ] Two-player friendly", row(1));
		assertEquals("Wins: 1", row(13));
		assertEquals("Teams played: 1/20", row(14));
		key(SOFT_RIGHT);
	}

	@Test
	public void recordsMarkAchievementsCountWinsAndCollectTeams() {
		int[] records = ((int[]) get("GameCanvas", "records"));
		int[] before = records.clone();
		// Repeated, the flag and the team bits stay set once, while the win count grows by one per
		// call.
		for (int i = 0; i < 2; i++) {
			call(type("GameCanvas"), null, "addRecord", 10, 16777216);
			call(type("GameCanvas"), null, "addRecord", 12, 1);
			call(type("GameCanvas"), null, "addRecord", 13, 19);
		}
		call(type("GameCanvas"), null, "addRecord", 13, 4);
		assertEquals(16777216, records[10]);
		assertEquals(before[12] + 2, records[12]);
		assertEquals(before[13] | 1 << 19 | 1 << 4, records[13]);
	}
}
