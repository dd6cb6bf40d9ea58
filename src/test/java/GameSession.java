import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts the game as MicroEmulator's headless host starts it (its MIDlet class loader, record
 * store in memory) and presses its keys. The game's classes live in that loader, so their state
 * is read by name.
 */
final class GameSession {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static MIDlet midlet;

	/** Starts the MIDlet once per test JVM and waits for the language list. */
	static MIDlet start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "Uzracer_3D" });
			midlet = MIDletBridge.getCurrentMIDlet();
			waitFor("the language list", new Condition() {
				public boolean holds() throws Exception {
					return current().getClass().getName().equals("GameMenuCanvas");
				}
			}, 10000);
		}
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** The screen on show once it is of the named class. */
	static Object screen(final String className) throws Exception {
		waitFor(className, new Condition() {
			public boolean holds() {
				return current() != null && current().getClass().getName().equals(className);
			}
		}, 20000);
		return current();
	}

	static void press(int key) throws Exception {
		display().keyPressed(key);
		handled();
		Thread.sleep(60);
		display().keyReleased(key);
		handled();
		Thread.sleep(60);
	}

	/** Waits until MicroEmulator's event thread has handled the events queued so far. */
	static void handled() throws Exception {
		Field field = Display.class.getDeclaredField("eventDispatcher");
		field.setAccessible(true);
		final boolean[] ran = new boolean[1];
		((EventDispatcher) field.get(display().getDisplay())).put(new Runnable() {
			public void run() {
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		});
		synchronized (ran) {
			long end = System.currentTimeMillis() + 5000;
			while (!ran[0] && System.currentTimeMillis() < end) {
				ran.wait(100);
			}
		}
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	static void hold(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static float getFloat(Object target, String name) throws Exception {
		return ((Number) get(target, name)).floatValue();
	}

	static boolean getBoolean(Object target, String name) throws Exception {
		return ((Boolean) get(target, name)).booleanValue();
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class type, String name) throws Exception {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
