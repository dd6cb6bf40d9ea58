import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

	/**
	 * Calls the named method of an object (or a static one of a class) through a method handle:
	 * Method.invoke, called often, fails for classes of MicroEmulator's loader.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		for (Class c = isStatic ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					List<Object> all = new ArrayList<Object>(Arrays.asList(args));
					if (!isStatic) {
						all.add(0, target);
					}
					try {
						return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
					} catch (Exception e) {
						throw e;
					} catch (Throwable t) {
						throw new Error(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Every text in the object's String, String[] and String[][] fields, but the fixed ones, is a
	 * value of the language's bundle (or blank, or one digit), and none is "???".
	 */
	static void assertTexts(Object o, String lang, String... fixed) throws Exception {
		Properties bundle = bundle(lang);
		for (Field f : o.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			if (Arrays.asList(fixed).contains(f.getName())) {
				continue;
			}
			for (String s : strings(f.get(o), new ArrayList<String>())) {
				assertNotEquals(f.getName(), "???", s);
				assertTrue(lang + " " + f.getName() + ": " + s, s.isEmpty() || s.matches("\\d") || bundle.containsValue(s));
			}
		}
	}

	static Properties bundle(String lang) throws Exception {
		Properties bundle = new Properties();
		bundle.load(GameSession.class.getResourceAsStream("/messages_" + lang + ".properties"));
		return bundle;
	}

	private static List<String> strings(Object value, List<String> into) {
		if (value instanceof String) {
			into.add((String) value);
		} else if (value instanceof String[] || value instanceof String[][]) {
			for (Object o : (Object[]) value) {
				strings(o, into);
			}
		}
		return into;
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
