import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ExitTest extends Phone {

	@Before
	public void noRequest() {
		request = null;
	}

	private static boolean ended() {
		return !midlet().getClass().getName().equals("ExtendTorpedoMidlet");
	}

	@Test
	public void exitFromTheMainMenuEndsTheGame() {
		start(false);
		keys(UP, FIRE);
		waitFor(ExitTest::ended);
		assertNull(request);
	}

	@Test
	public void moreGamesOpensThePickedSiteAsTheGameEnds() {
		start(false);
		keys(UP, UP, FIRE, DOWN, FIRE);
		waitFor(ExitTest::ended);
		assertEquals("http://sports.example.com", request);
	}

	@Test
	public void theRightSoftKeyOnTheAdEndsTheGame() {
		boot(false);
		key(SOFT_RIGHT);
		waitFor(ExitTest::ended);
	}
}
