/*
 * Runs the game's front end through key presses: the splash and the language list, translated
 * texts, the main menu, help, about, settings with vibration and history erase, and exit.
 * Localizer's bundle lookup and its properties parser are also called directly. All the tests
 * share one started MIDlet, so later tests reach the main menu through mainMenu(), which answers a
 * language list left on screen and backs out of any submenu. Localizer is loaded through the
 * game's class loader, and each Localizer test initialises English again in finally so the game
 * keeps its texts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.OrderWith;
import org.microemu.MIDletBridge;

/**
 * Start, language, main menu, help, about, settings and exit, and Localizer's rules. The class
 * shares one game; ORDER keeps exit, which ends it, last.
 */
@OrderWith(RaceTest.InOrder.class)
public class MenuTest {

	/**
	 * Method names in run order for RaceTest.InOrder. The splash test comes first, since only the
	 * first start shows the splash and the first-run records; exit comes last, since it ends the
	 * shared game.
	 */
	static final List<String> ORDER = Arrays.asList("startShowsSplashThenLanguageList",
			"languageGivesEveryMenuTextFromItsBundle", "localizerLooksUpLanguageThenFallsBack",
			"localizerParsesPropertiesSyntax", "mainMenuMovesOpensAndGoesBack", "helpTopicsWrapAndScrollWithinText",
			"aboutOpensAndGoesBack", "settingsSaveVibrationAndEraseHistory", "exitEndsTheMidlet");

	/** Texts that are the same in every language. */
	private static final String[] FIXED = { "languageNames", "alphabetLatin", "progressStoreName", "settingsStoreName" };

	private static final int UP = GameSession.UP, DOWN = GameSession.DOWN, LEFT = GameSession.LEFT,
			RIGHT = GameSession.RIGHT, FIRE = GameSession.FIRE, BACK = GameSession.SOFT_LEFT;

	@Test
	public void startShowsSplashThenLanguageList() throws Exception {
		// Filled by a watcher thread that polls the display every 5 ms: the splash logo, plus the
		// times when the splash and then the menu first appeared.
		final Object[] splash = new Object[2];
		final long[] shown = new long[2];
		Thread watcher = new Thread() {
			public void run() {
				while (shown[1] == 0) {
					try {
						MIDlet m = MIDletBridge.getCurrentMIDlet();
						Displayable d = m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
						String name = d == null ? "" : d.getClass().getName();
						// Only the first sighting of the splash counts, so the time is measured
						// from its start.
						if (name.equals("SplashCanvas") && shown[0] == 0) {
							shown[0] = System.currentTimeMillis();
							splash[1] = GameSession.get(d, "logo");
						} else if (name.equals("GameMenuCanvas")) {
							shown[1] = System.currentTimeMillis();
						}
						Thread.sleep(5);
					} catch (Exception e) {
					}
				}
			}
		};
		// The thread is a daemon, so a watcher still polling cannot hold the JVM open; join waits
		// at most 5 seconds.
		watcher.setDaemon(true);
		watcher.start();
		GameSession.start();
		watcher.join(5000);
		assertTrue("splash shown", shown[0] > 0);
		assertNotNull("splash image loaded", splash[1]);
		// 1800 ms leaves room for polling and start-up slack on a 2-second splash.
		assertTrue("splash for 2 s", shown[1] - shown[0] >= 1800);
		Object m = GameSession.current();
		assertSame(GameSession.get(m, "languageNames"), GameSession.get(m, "currentMenu"));
		assertArrayEquals(new String[] { "Русский", "O'zbekcha", "English" }, (String[]) GameSession.get(m, "currentMenu"));
		assertEquals(0, GameSession.getInt(m, "selectedItem"));
		// first run: default progress and settings records
		assertEquals("500", new String(GameSession.record("race_game", 5)));
		assertArrayEquals(new byte[] { 1 }, GameSession.record("race_game", 2));
		assertArrayEquals(new byte[] { 0 }, GameSession.record("race_game", 3));
		assertArrayEquals(new byte[22], GameSession.record("race_game", 1));
		assertArrayEquals(new byte[] { 0 }, GameSession.record("race_settings", 1));
	}

	@Test
	public void languageGivesEveryMenuTextFromItsBundle() throws Exception {
		GameSession.start();
		Object m = GameSession.screen("GameMenuCanvas");
		if (GameSession.get(m, "currentMenu") == GameSession.get(m, "languageNames")) {
			// progress as loaded before the choice, in Russian: two cars bought
			String[] cars = (String[]) GameSession.get(m, "carNames");
			GameSession.set(m, "ownedCars", new String[] { cars[0], cars[2] });
			GameSession.set(m, "selectedItem", 0);
			GameSession.press(DOWN, 2);
			GameSession.press(FIRE);
			Properties en = GameSession.bundle("en");
			assertArrayEquals(new Object[] { en.get("cars1"), en.get("cars3") }, (String[]) GameSession.get(m, "ownedCars"));
		}
		// English is code 2, and the main menu opens with selectedItem still at 2.
		assertEquals(2, GameSession.getInt(m, "languageCode"));
		assertEquals(2, GameSession.getInt(GameSession.midlet, "selected_lang_code"));
		assertSame(GameSession.get(m, "mainMenuItems"), GameSession.get(m, "currentMenu"));
		assertEquals(2, GameSession.getInt(m, "selectedItem"));
		// Texts are checked in each language after setLanguage, ending back in English for the
		// tests that follow.
		GameSession.assertTexts(m, "en", FIXED);
		GameSession.call(m, "setLanguage", 0);
		GameSession.assertTexts(m, "ru", FIXED);
		GameSession.call(m, "setLanguage", 1);
		GameSession.assertTexts(m, "uz", FIXED);
		GameSession.call(m, "setLanguage", 2);
	}

	@Test
	public void localizerLooksUpLanguageThenFallsBack() throws Exception {
		Class l = localizer();
		try {
			// A locale with a region, joined by _ or -, finds the bundle of its language.
			assertEquals(true, GameSession.call(l, "initialize", "en_GB"));
			assertEquals(GameSession.bundle("en").get("mm1"), GameSession.call(l, "getMessage", "mm1"));
			assertEquals(true, GameSession.call(l, "initialize", "uz-UZ"));
			assertEquals(GameSession.bundle("uz").get("mm1"), GameSession.call(l, "getMessage", "mm1"));
			assertEquals(true, GameSession.call(l, "initialize", "ru"));
			assertEquals(GameSession.bundle("ru").get("mm2"), GameSession.call(l, "getMessage", "mm2"));
			// no such bundle and no /messages.properties: refused, the loaded table stays
			assertEquals(false, GameSession.call(l, "initialize", "xx_XX"));
			assertEquals(false, GameSession.call(l, "initialize", (Object) null));
			assertEquals(GameSession.bundle("ru").get("mm2"), GameSession.call(l, "getMessage", "mm2"));
			// A missing key yields ???.
			assertEquals("???", GameSession.call(l, "getMessage", "no_such_key"));
		} finally {
			GameSession.call(l, "initialize", "en_GB");
		}
	}

	@Test
	public void localizerParsesPropertiesSyntax() throws Exception {
		Class l = localizer();
		String text = "# hash=1\n  ! bang=2\na\\=b=c\nk1 v1\nk2:v2\nk3 = v3\r\n\t k4=v4\n"
				+ "u=\\u0041\\u00e9\\n\nbad=\\u00zz\ncont=first \\\n    second\ntwo=a\\\\\\\\\nnext=n\n"
				+ "only\ndup=1\ndup=2\ntag=a {0} b\ncrlf=one \\\r\n  two\r\nafter=x\r\nlast=end";
		try {
			Field messages = l.getDeclaredField("messages");
			messages.setAccessible(true);
			// messages is static; a fresh table shows only what this text adds.
			messages.set(null, new Hashtable());
			GameSession.call(l, "loadProperties", new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
			Hashtable t = (Hashtable) messages.get(null);
			assertNull(t.get("# hash"));
			assertNull(t.get("! bang"));
			assertEquals("c", t.get("a=b"));
			assertEquals("v1", t.get("k1"));
			assertEquals("v2", t.get("k2"));
			assertEquals("v3", t.get("k3"));
			assertEquals("v4", t.get("k4"));
			assertEquals("A\u00e9\n", t.get("u"));
			assertEquals("???", t.get("bad"));
			assertEquals("first second", t.get("cont"));
			// Four backslashes in the text give two in the value.
			assertEquals("a\\\\", t.get("two"));
			assertEquals("n", t.get("next"));
			// A key with no separator gets an empty value.
			assertEquals("", t.get("only"));
			// A later duplicate replaces the earlier one.
			assertEquals("2", t.get("dup"));
			assertEquals("end", t.get("last"));
			assertEquals("one two", t.get("crlf"));
			assertEquals("x", t.get("after"));
			// 16 keys: the comments add none, and dup counts once.
			assertEquals(16, t.size());
			// {0} with no argument to fill it becomes ???.
			assertEquals("a ??? b", GameSession.call(l, "getMessage", "tag"));
		} finally {
			GameSession.call(l, "initialize", "en_GB");
		}
	}

	@Test
	public void mainMenuMovesOpensAndGoesBack() throws Exception {
		Object m = mainMenu();
		GameSession.set(m, "selectedItem", 0);
		// UP from item 0 wraps to 5, the last of six items; DOWN returns to 0.
		GameSession.press(UP);
		assertEquals(5, GameSession.getInt(m, "selectedItem"));
		GameSession.press(DOWN);
		// The states opened by items 0 to 4; item 5 is exit, which is tested last.
		int[] opens = { 4, 3, 2, 1, 12 };
		for (int i = 0; i < opens.length; i++) {
			assertEquals(i, GameSession.getInt(m, "selectedItem"));
			GameSession.press(FIRE);
			assertEquals(opens[i], GameSession.getInt(m, "menuState"));
			GameSession.press(BACK);
			assertEquals(0, GameSession.getInt(m, "menuState"));
			assertSame(GameSession.get(m, "mainMenuItems"), GameSession.get(m, "currentMenu"));
			GameSession.press(DOWN);
		}
	}

	@Test
	public void helpTopicsWrapAndScrollWithinText() throws Exception {
		Object m = open(3);
		assertEquals(1, GameSession.getInt(m, "menuState"));
		GameSession.set(m, "helpTopicIndex", 0);
		String[][] texts = (String[][]) GameSession.get(m, "helpTexts");
		// The number of lines that fit in 160 pixels of the small font, as in the diary.
		int lines = 160 / ((javax.microedition.lcdui.Image) GameSession.get(m, "smallFontWhiteImage")).getHeight();
		// LEFT from topic 0 wraps to 2, the last of three.
		GameSession.press(LEFT);
		assertEquals(2, GameSession.getInt(m, "helpTopicIndex"));
		int last = texts[2].length - 1 - lines;
		// Pressing DOWN twice more than needed stops at the last scroll, which is the topic's
		// length - 1 - lines.
		GameSession.press(DOWN, last + 2);
		assertEquals(last, GameSession.getInt(m, "helpScroll"));
		GameSession.press(UP, 2);
		assertEquals(last - 2, GameSession.getInt(m, "helpScroll"));
		// Changing topic resets the scroll to 0.
		GameSession.press(RIGHT);
		assertEquals(0, GameSession.getInt(m, "helpTopicIndex"));
		assertEquals(0, GameSession.getInt(m, "helpScroll"));
		GameSession.press(DOWN);
		// One DOWN reaches the end of topic 0, so this expects its text to exceed the window by at
		// most one line.
		assertEquals(Math.max(0, texts[0].length - 1 - lines), GameSession.getInt(m, "helpScroll"));
		GameSession.press(UP, 2);
		assertEquals(0, GameSession.getInt(m, "helpScroll"));
		// RIGHT steps from 0 to 1 to 2, and one more RIGHT wraps back to 0.
		GameSession.press(RIGHT, 2);
		assertEquals(2, GameSession.getInt(m, "helpTopicIndex"));
		GameSession.press(RIGHT);
		assertEquals(0, GameSession.getInt(m, "helpTopicIndex"));
		GameSession.press(BACK);
		assertEquals(0, GameSession.getInt(m, "menuState"));
	}

	@Test
	public void aboutOpensAndGoesBack() throws Exception {
		Object m = open(4);
		assertEquals(12, GameSession.getInt(m, "menuState"));
		GameSession.press(BACK);
		assertEquals(0, GameSession.getInt(m, "menuState"));
		assertSame(GameSession.get(m, "mainMenuItems"), GameSession.get(m, "currentMenu"));
	}

	@Test
	public void settingsSaveVibrationAndEraseHistory() throws Exception {
		Object m = mainMenu();
		String[] cars = (String[]) GameSession.get(m, "carNames");
		// Progress worth erasing: money, two cars, a part and three races.
		GameSession.set(m, "money", 9000);
		GameSession.set(m, "ownedCars", new String[] { cars[0], cars[2] });
		GameSession.set(m, "ownedCarColors", new int[] { 3, 4 });
		GameSession.set(m, "ownedCarIndex", 1);
		((boolean[]) GameSession.get(m, "sparePartsOwned"))[0] = true;
		boolean[][] done = (boolean[][]) GameSession.get(m, "raceCompleted");
		done[0][0] = done[0][1] = done[1][2] = true;
		GameSession.call(m, "saveProgress", false, false);
		GameSession.call(m, "updateMenuState");
		m = open(1); // fast race: the second car, and as the opponents' class
		GameSession.set(m, "fastGameIndex", 3);
		GameSession.press(RIGHT);
		GameSession.press(DOWN);
		GameSession.press(RIGHT);
		// Option 4 of the fast race is moved to 1, so that erasing can be seen to reset it.
		assertEquals(1, ((int[]) GameSession.get(m, "fastGameOptionIndices"))[4]);
		GameSession.press(BACK);
		m = open(2);
		// Row 0 is vibration (0 is off); row 1 is the history choice, where 1 means keep.
		assertArrayEquals(new int[] { 0, 1 }, (int[]) GameSession.get(m, "settingsValues"));
		GameSession.set(m, "settingsIndex", 0);
		// Vibration goes on, then row 1 goes to 0 (erase); BACK applies both.
		GameSession.press(RIGHT);
		GameSession.press(DOWN);
		GameSession.press(LEFT);
		GameSession.press(BACK);
		assertEquals(0, GameSession.getInt(m, "menuState"));
		// race_settings holds only the vibration value.
		assertArrayEquals(new byte[] { 1 }, GameSession.record("race_settings", 1));
		assertTrue(GameSession.getBoolean(m, "vibrationEnabled"));
		// history erased: in memory ...
		assertEquals(500, GameSession.getInt(m, "money"));
		assertArrayEquals(new String[] { cars[0] }, (String[]) GameSession.get(m, "ownedCars"));
		assertArrayEquals(new int[] { 0 }, (int[]) GameSession.get(m, "ownedCarColors"));
		assertEquals(0, GameSession.getInt(m, "ownedCarIndex"));
		assertArrayEquals(new int[7], (int[]) GameSession.get(m, "fastGameOptionIndices"));
		assertArrayEquals(new boolean[7], (boolean[]) GameSession.get(m, "sparePartsOwned"));
		assertTrue(Arrays.deepEquals(new boolean[3][5], (boolean[][]) GameSession.get(m, "raceCompleted")));
		// Unlocks are recomputed from the empty progress: league 0 level 0, one diary page and no
		// part.
		assertArrayEquals(new int[] { 0, -1, -1 }, (int[]) GameSession.get(m, "raceUnlockedLevel"));
		assertEquals(1, GameSession.getInt(m, "diaryPageCount"));
		assertEquals(-1, GameSession.getInt(m, "sparePartMaxIndex"));
		// ... and in the store, rebuilt as records 1 to 5
		assertArrayEquals(new byte[22], GameSession.record("race_game", 1));
		assertArrayEquals(new byte[] { 1 }, GameSession.record("race_game", 2));
		assertArrayEquals(new byte[] { 0 }, GameSession.record("race_game", 3));
		assertArrayEquals(new byte[] { 0 }, GameSession.record("race_game", 4));
		assertEquals("500", new String(GameSession.record("race_game", 5)));
		// next visit: vibration read back, history offered as "keep"; off and keep
		GameSession.set(m, "money", 777);
		m = open(2);
		// Vibration is read back as on, and the history row is back at keep.
		assertArrayEquals(new int[] { 1, 1 }, (int[]) GameSession.get(m, "settingsValues"));
		GameSession.press(UP);
		GameSession.press(LEFT);
		GameSession.press(BACK);
		assertArrayEquals(new byte[] { 0 }, GameSession.record("race_settings", 1));
		assertFalse(GameSession.getBoolean(m, "vibrationEnabled"));
		// Keep leaves the money as it was set, 777.
		assertEquals(777, GameSession.getInt(m, "money"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		final Object game = GameSession.start();
		// Item 5 is exit.
		GameSession.set(mainMenu(), "selectedItem", 5);
		// no release: the key goes to a MIDlet that is gone by then
		GameSession.hold(FIRE);
		GameSession.waitFor("the MIDlet to end", new GameSession.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != game;
			}
		}, 5000);
	}

	/** The main menu on show, with a language chosen. */
	private static Object mainMenu() throws Exception {
		GameSession.start();
		Object m = GameSession.screen("GameMenuCanvas");
		// FIRE answers a language list with whichever item is selected.
		if (GameSession.get(m, "currentMenu") == GameSession.get(m, "languageNames")) {
			GameSession.press(FIRE);
		}
		// At most three BACKs, to return from a submenu to state 0.
		for (int i = 0; i < 3 && GameSession.getInt(m, "menuState") != 0; i++) {
			GameSession.press(BACK);
		}
		assertEquals(0, GameSession.getInt(m, "menuState"));
		return m;
	}

	/** Opens main menu item i with FIRE. */
	private static Object open(int item) throws Exception {
		Object m = mainMenu();
		GameSession.set(m, "selectedItem", item);
		GameSession.press(FIRE);
		return m;
	}

	private static Class localizer() throws Exception {
		// Loaded by the game's class loader, so the calls act on the Localizer that the running
		// game uses.
		return GameSession.start().getClass().getClassLoader().loadClass("Localizer");
	}
}
