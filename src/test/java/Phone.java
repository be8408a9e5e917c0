import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

/** The game in MicroEmulator, in-process without a window, started as the phone starts it; keys and looks. */
class Phone {

	/**
	 * Codes as the emulator passes them: GameCanvas maps -6 and -7 itself, the others through
	 * getGameAction.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Common emulator;
	/**
	 * The last URL the game asked the platform to open; the request is always refused.
	 */
	static String request;

	/** Starts the game, passes the ad and waits for the main menu. */
	static void start(boolean ownClasses) {
		boot(ownClasses);
		key(FIRE);
		waitFor(() -> state() == 2);
	}

	/**
	 * Starts ExtendTorpedoMidlet as the phone does, up to the ad, on the record store of the game started before.
	 * The game's classes are the test's own, or fresh ones as after a restart of the phone.
	 */
	static void boot(boolean ownClasses) {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				// Resources come through the current MIDlet's class, so fresh classes find them
				// too.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				request = url;
				return false;
			}
		};
		Common previous = emulator;
		emulator = new Common(context);
		// An in-memory record store on a 240 by 320 screen, the size GameCanvas draws for.
		ArrayList<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320"));
		if (ownClasses) {
			// With the system loader the test and the game share one set of statics;
			// target/classes gives fresh ones, as after a restart.
			args.add("--usesystemclassloader");
		} else {
			args.addAll(Arrays.asList("--appclasspath", "target/classes"));
		}
		args.add("ExtendTorpedoMidlet");
		emulator.initParams(args, new DeviceEntry("Resizable", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
		// Must come before initMIDlet so the new run reads what the last one saved.
		if (previous != null) {
			emulator.setRecordStoreManager(previous.getRecordStoreManager());
		}
		emulator.initMIDlet(true);
		waitFor(() -> current().getClass().getName().equals("AdvertTorpedoLi"));
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Object current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	/** Presses and releases a key on the current screen, then lets the game run a few ticks. */
	static void key(int code) {
		hold(code, 0);
	}

	static void hold(int code, int millis) {
		Object screen = current();
		call(screen.getClass(), screen, "keyPressed", code);
		sleep(millis);
		call(screen.getClass(), screen, "keyReleased", code);
		// Waits until tick() has taken the key, then about two ticks more for the release and its
		// effect.
		waitFor(() -> ((Number) get("GameCanvas", "keyNew")).intValue() == 0);
		sleep(150);
	}

	static void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	/** From the main menu: a one-player friendly (New if one is kept) up to our turn in the match. */
	static void friendly() {
		// Still in the menus means a kept game asked Continue or New; DOWN, FIRE takes New.
		key(FIRE);
		if (state() == 2) {
			keys(DOWN, FIRE);
		}
		keys(FIRE, FIRE, FIRE, FIRE);
		waitFor(() -> scene() == 6 && num("counter") > 10);
		key(FIRE);
		waitFor(() -> scene() == 0 && num("i_EPhase") == 4);
		key(FIRE);
		waitFor(() -> num("side") == 0 && num("i_EPhase") == 0);
	}

	static int state() {
		return ((Number) get("GameCanvas", "state")).intValue();
	}

	static int scene() {
		return num("s_scene");
	}

	/** A BattleScene field, private or not. */
	static int num(String name) {
		return ((Number) get("BattleScene", name)).intValue();
	}

	/**
	 * Static fields only, read through the MIDlet's loader so a fresh set of classes is the one
	 * seen.
	 */
	static Object get(String className, String name) {
		try {
			Field field = type(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		try {
			Field field = type("BattleScene").getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a static method of BattleScene with int arguments. */
	static Object scene(String method, Object... args) {
		return call(type("BattleScene"), null, method, args);
	}

	/**
	 * Takes the first method with this name and argument count up the superclass chain; Integer
	 * arguments reach int parameters by unboxing.
	 */
	static Object call(Class<?> type, Object target, String name, Object... args) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					try {
						method.setAccessible(true);
						return method.invoke(target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls every 20 ms and fails after 20 seconds.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
