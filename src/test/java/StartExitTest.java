/*
 * Boots the game without its preset start and checks that the ad screen leads to the main menu. It
 * also checks the exit paths: Exit from the menu, More games opening a site, and the right soft
 * key on the ad.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartExitTest extends Phone {

	@Before
	public void noRequest() {
		// Reset so each test sees only the request its own run leaves.
		request = null;
	}

	private static boolean ended() {
		// The game counts as ended once the current MIDlet is no longer ExtendTorpedoMidlet.
		return !midlet().getClass().getName().equals("ExtendTorpedoMidlet");
	}

	@Test
	public void theAdComesFirstThenTheGameLoadsToTheMainMenu() {
		boot(false);
		key(FIRE);
		assertEquals("GameCanvas", current().getClass().getName());
		assertEquals(0, state());
		waitFor(() -> state() == 2);
	}

	@Test
	public void exitFromTheMainMenuEndsTheGame() {
		start(false);
		keys(UP, FIRE);
		waitFor(StartExitTest::ended);
		assertNull(request);
	}

	@Test
	public void moreGamesOpensThePickedSiteAsTheGameEnds() {
		start(false);
		keys(UP, UP, FIRE, DOWN, FIRE);
		waitFor(StartExitTest::ended);
		assertEquals("http://sports.example.com", request);
	}

	@Test
	public void theRightSoftKeyOnTheAdEndsTheGame() {
		boot(false);
		key(SOFT_RIGHT);
		waitFor(StartExitTest::ended);
	}
}
