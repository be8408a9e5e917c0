/*
 * Drives the game by simulated key presses. It checks that a paused friendly match, a tournament
 * bracket and a shootout round come back unchanged after leaving to the main menu and picking
 * Continue, and that a finished match's slot is not resumable. It also checks that the BattleScene
 * save arrays survive a save, clear and load round trip. The game starts once for the class, so
 * every test shares that running game and begins where the previous one left off.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest extends Phone {

	@BeforeClass
	public static void startPhone() {
		start(true);
	}

	private static boolean paused() {
		return (Boolean) get("GameCanvas", "paused");
	}

	/** Pauses with the right soft key, goes to the main menu and picks the mode again: Continue. */
	private static void leaveAndContinue(int mode) {
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
		assertEquals(2, state());
		// The mode's slot must be marked saved before Continue makes sense; the tests pass 0 after
		// a friendly, 1 after a tournament and 2 after a shootout.
		assertTrue(((boolean[]) get("BattleScene", "b_slot"))[mode]);
		// One DOWN per mode index, so mode 2 takes two DOWN presses before the FIREs.
		for (int i = 0; i < mode; i++) {
			key(DOWN);
		}
		keys(FIRE, FIRE);
		assertEquals(3, state());
	}

	@Test
	public void aPausedMatchGoesOnAndIsContinuedFromTheMenu() {
		friendly();
		// The live score array is edited in place, so the running match carries 2:1 without any
		// play.
		int[] score = (int[]) get("BattleScene", "sideCounter");
		score[0] = 2;
		score[1] = 1;
		key(SOFT_RIGHT);
		assertTrue(paused());
		// The clock is read, 300 ms pass, and it must read the same while paused.
		int time = num("matchTime");
		sleep(300);
		assertEquals(time, num("matchTime"));
		key(FIRE);
		// FIRE resumes; only a clock beyond the paused value proves play went on.
		waitFor(() -> num("matchTime") > time);

		// Cloned because the live positions keep changing; the copy is what Continue must restore.
		int[] x = ((int[]) get("BattleScene", "cx_")).clone();
		leaveAndContinue(0);
		waitFor(() -> scene() == 0);
		assertArrayEquals(new int[] {2, 1}, (int[]) get("BattleScene", "sideCounter"));
		assertArrayEquals(x, (int[]) get("BattleScene", "cx_"));
		assertEquals(0, num("side"));
		assertEquals(0, num("i_EPhase"));
		// The clock may move a little before the second pause, but by less than 30 over the first
		// paused value.
		assertTrue(num("matchTime") - time < 30);

		key(SOFT_RIGHT);
		keys(DOWN, FIRE, FIRE, DOWN, FIRE);
		assertEquals(2, scene());
		key(SOFT_RIGHT);
		assertEquals(2, state());
	}

	@Test
	public void aTournamentAndAShootoutAreContinuedWhereTheyStood() {
		keys(DOWN, FIRE, FIRE, FIRE);
		assertEquals(8, scene());
		int[] bracket = ((int[]) get("BattleScene", "I_LayoutLine")).clone();
		leaveAndContinue(1);
		assertEquals(8, scene());
		assertArrayEquals(bracket, (int[]) get("BattleScene", "I_LayoutLine"));
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);

		keys(DOWN, DOWN, FIRE, FIRE, FIRE);
		waitFor(() -> scene() == 10);
		key(FIRE);
		// && binds tighter than ||, so this waits for round 1 at phase 1, or for phase 3, which
		// needs a FIRE before play moves on.
		waitFor(() -> num("shootoutRound") == 1 && num("shootoutPhase") == 1 || num("shootoutPhase") == 3);
		if (num("shootoutPhase") == 3) {
			key(FIRE);
			waitFor(() -> num("shootoutRound") == 1 && num("shootoutPhase") == 1);
		}
		leaveAndContinue(2);
		waitFor(() -> scene() == 10);
		assertEquals(1, num("shootoutRound"));
		assertEquals(1, num("shootoutPhase"));
		key(SOFT_RIGHT);
		keys(DOWN, FIRE);
	}

	@Test
	public void aFinishedGameLeavesItsSlotNotResumable() {
		friendly();
		set("half", 1);
		set("matchTime", 7270);
		waitFor(() -> scene() == 7);
		key(FIRE);
		assertEquals(2, state());
		// Picking the mode again starts fresh at scene 2 instead of resuming the finished match.
		key(FIRE);
		assertEquals(3, state());
		assertEquals(2, scene());
		key(SOFT_RIGHT);
	}

	@Test
	public void saveAndLoadGiveBackEverySlot() throws Exception {
		// Seed 1 makes the filled values, and so the saved bytes, the same on every run.
		Random random = new Random(1);
		// Only static arrays whose names start with save are filled, because fill returns at once
		// for anything that is not an array.
		for (Field field : type("BattleScene").getDeclaredFields()) {
			if (field.getName().startsWith("save")) {
				field.setAccessible(true);
				fill(field.get(null), random);
			}
		}
		set("save_I_Line_Step", (byte) 5);
		byte[] saved = save();
		for (Field field : type("BattleScene").getDeclaredFields()) {
			if (field.getName().startsWith("save")) {
				field.setAccessible(true);
				fill(field.get(null), null);
			}
		}
		set("save_I_Line_Step", (byte) 0);
		// Every slot is now zero or false, so the second save can only match the first if load
		// restored each value.
		scene("load", new DataInputStream(new ByteArrayInputStream(saved)));
		assertArrayEquals(saved, save());
	}

	private static byte[] save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		scene("save", new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/** Every element of a (nested) array at random, or zero / false without a Random. */
	private static void fill(Object array, Random random) {
		// Plain values and nulls are left alone; nested arrays are filled depth first.
		if (array == null || !array.getClass().isArray()) {
			return;
		}
		for (int i = 0; i < Array.getLength(array); i++) {
			Object element = Array.get(array, i);
			// Array.get boxes primitive elements, so the instanceof checks below pick the element
			// type.
			if (element.getClass().isArray()) {
				fill(element, random);
			} else if (element instanceof Boolean) {
				Array.set(array, i, random != null && random.nextBoolean());
			} else if (element instanceof Byte) {
				// Bytes stay in 0..99 and shorts in 0..999; ints take the full range.
				Array.set(array, i, (byte) (random != null ? random.nextInt(100) : 0));
			} else if (element instanceof Short) {
				Array.set(array, i, (short) (random != null ? random.nextInt(1000) : 0));
			} else {
				Array.set(array, i, random != null ? random.nextInt() : 0);
			}
		}
	}
}
