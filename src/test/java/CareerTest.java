/*
 * Drives the career mode through key presses on the running game and checks its fields and the
 * race_game records: competitions, championship scoring, the diary, garage colours, spare parts,
 * the dealer, saved progress and the unlock rules. Every test begins with career(), which resets
 * money, cars, parts and league-0 races in memory and in the store, then opens the career menu.
 * Races are ended by finish(), which moves the player's car onto the finish rather than driving
 * it. Races are left by leave() or, in a championship, by choose(). GameSession supplies the key
 * codes, the reflective field access and the waits.
 */
import static org.junit.Assert.*;

import java.util.Arrays;


import org.junit.Test;

/**
 * Competitions, championship, diary, garage, spare parts, dealer and progress kept, and the career
 * rules they rest on. The game runs in Uzbek; each test sets the progress it needs.
 */
public class CareerTest {

	/**
	 * Key codes taken from GameSession; BACK (left soft key) leaves a screen, and ACT (right soft
	 * key) starts a race or buys.
	 */
	private static final int UP = GameSession.UP, DOWN = GameSession.DOWN, LEFT = GameSession.LEFT,
			RIGHT = GameSession.RIGHT, FIRE = GameSession.FIRE, BACK = GameSession.SOFT_LEFT,
			ACT = GameSession.SOFT_RIGHT;

	@Test
	public void competitionWonIsSavedAndUnlocksTheNext() throws Exception {
		// Money 500 with no race done; the fee and the prize of the first competition are read off
		// the money below.
		Object m = career(500, 0);
		open(m, 0);
		// State 9 is the screen that career item 0 opens; ACT starts the highlighted race from it.
		assertEquals(9, GameSession.getInt(m, "menuState"));
		GameSession.press(ACT);
		Object race = GameSession.screen("RaceCanvas");
		// The fee is taken and saved before the race starts: 500 - 100 leaves "400" in record 5,
		// which holds money as decimal text.
		assertEquals("400", new String(GameSession.record("race_game", 5)));
		// career() saved vibration off, so the race reads it as off.
		assertFalse(GameSession.getBoolean(race, "vibrationEnabled"));
		finish(race, true);
		GameSession.press(FIRE);
		m = menu();
		assertEquals(4, GameSession.getInt(m, "menuState"));
		assertSame(GameSession.get(m, "careerMenuItems"), GameSession.get(m, "currentMenu"));
		assertTrue(((boolean[][]) GameSession.get(m, "raceCompleted"))[0][0]);
		// 400 plus a prize of 300 gives 700, both in memory and in record 5.
		assertEquals(700, GameSession.getInt(m, "money"));
		assertEquals("700", new String(GameSession.record("race_game", 5)));
		// Byte 0 of record 1 is the flag for league 0, race 0; flags are indexed as league * 5 +
		// race.
		assertEquals(1, GameSession.record("race_game", 1)[0]);
		// Winning race 0 opens race 1 of league 0 and a second diary page.
		assertEquals(1, ((int[]) GameSession.get(m, "raceUnlockedLevel"))[0]);
		assertEquals(2, GameSession.getInt(m, "diaryPageCount"));
	}

	@Test
	public void championshipScoresEachRaceAndOffersNextRepeatRestartExit() throws Exception {
		// Race level 4 of league 0 is opened directly, skipping the earlier races.
		Object m = career(2500, 0);
		((int[]) GameSession.get(m, "raceUnlockedLevel"))[0] = 4;
		open(m, 0);
		// UP from level 0 wraps round to the highest open level, 4.
		GameSession.press(UP);
		assertEquals(4, ((int[]) GameSession.get(m, "raceLevelIndex"))[0]);
		GameSession.press(ACT);
		Object race = GameSession.screen("RaceCanvas");
		assertTrue(GameSession.getBoolean(race, "hasTournament"));
		// This championship runs tracks 1, 2 and 0 in that order; tournamentTrackIndex counts
		// through them.
		assertArrayEquals(new int[] { 1, 2, 0 }, (int[]) GameSession.get(race, "tournamentTracks"));
		// Every text of the race comes from the Uzbek bundle, except the fields named as fixed.
		GameSession.assertTexts(race, "uz", "loadingText", "slashChars", "digits");
		// The same array is read after each race: a restart zeroes it in place, as the assert
		// after choose(race, 2) shows. points[3] is the player's score.
		int[] points = (int[]) GameSession.get(race, "pointsTable");
		finish(race, false);
		// Each race hands out 20 points among four cars. A place p earns 10 - 2p, so places 1 to 4
		// give 8 + 6 + 4 + 2 = 20.
		assertEquals(20, sum(points));
		int place = GameSession.getInt(GameSession.get(race, "playerCar"), "racePosition");
		assertEquals(10 - 2 * place, points[3]);
		// Item 2 restarts the championship: all points go back to zero and the first track runs
		// again.
		choose(race, 2);
		assertArrayEquals(new int[4], points);
		assertEquals(0, GameSession.getInt(race, "tournamentTrackIndex"));
		finish(race, false);
		assertEquals(20, sum(points));
		// Item 0 goes to the next race: the track index moves to 1.
		choose(race, 0);
		assertEquals(1, GameSession.getInt(race, "tournamentTrackIndex"));
		finish(race, false);
		assertEquals(40, sum(points));
		// Item 1 repeats the race: its points are taken off again (40 back to 20), and the same
		// track, index 1, runs again.
		choose(race, 1);
		assertEquals(20, sum(points));
		assertEquals(1, GameSession.getInt(race, "tournamentTrackIndex"));
		finish(race, false);
		assertEquals(40, sum(points));
		// Item 3 exits: back to the career menu, with the championship race not marked done and
		// money at 0.
		choose(race, 3);
		m = menu();
		assertEquals(4, GameSession.getInt(m, "menuState"));
		assertFalse(((boolean[][]) GameSession.get(m, "raceCompleted"))[0][4]);
		assertEquals(0, GameSession.getInt(m, "money"));
	}

	@Test
	public void diaryShowsUnlockedPagesOnly() throws Exception {
		// Two races done give three diary pages (0 to 2) and the new-page mark.
		Object m = career(500, 2);
		assertTrue(GameSession.getBoolean(m, "showDiaryMark"));
		// Opening the diary clears the mark and shows the newest page.
		open(m, 1);
		assertEquals(6, GameSession.getInt(m, "menuState"));
		assertFalse(GameSession.getBoolean(m, "showDiaryMark"));
		assertEquals(2, GameSession.getInt(m, "diaryPage"));
		// RIGHT from the last page wraps to page 0; LEFT twice then goes from 0 to 2 to 1.
		GameSession.press(RIGHT);
		assertEquals(0, GameSession.getInt(m, "diaryPage"));
		GameSession.press(LEFT);
		GameSession.press(LEFT);
		assertEquals(1, GameSession.getInt(m, "diaryPage"));
		String[] page = ((String[][]) GameSession.get(m, "diaryTexts"))[1];
		// The number of lines that fit in a 160-pixel text area at the small font's height.
		int lines = 160 / ((javax.microedition.lcdui.Image) GameSession.get(m, "smallFontWhiteImage")).getHeight();
		// Scrolling stops at the page length minus one minus a window. For example, with 10 lines
		// and 8 on screen, two DOWNs end at scroll 1.
		GameSession.press(DOWN, 2);
		assertEquals(Math.max(0, page.length - 1 - lines), GameSession.getInt(m, "diaryScroll"));
		// Three UPs from there stop at 0 and go no lower.
		GameSession.press(UP, 3);
		assertEquals(0, GameSession.getInt(m, "diaryScroll"));
		GameSession.press(BACK);
		assertEquals(4, GameSession.getInt(m, "menuState"));
	}

	@Test
	public void garageRecoloursOwnedCarAndSavesOnLeaving() throws Exception {
		Object m = career(500, 0);
		String[] cars = (String[]) GameSession.get(m, "carNames");
		GameSession.set(m, "ownedCars", new String[] { cars[0], cars[2] }); // car 1 not bought
		GameSession.set(m, "ownedCarColors", new int[] { 0, 0 });
		// State 8 is the garage, which steps only through the owned cars.
		open(m, 2);
		assertEquals(8, GameSession.getInt(m, "menuState"));
		// With two owned cars, RIGHT goes from 0 to 1 and wraps back to 0; LEFT from 0 wraps to 1.
		GameSession.press(RIGHT);
		GameSession.press(RIGHT);
		assertEquals(0, GameSession.getInt(m, "ownedCarIndex"));
		GameSession.press(LEFT);
		assertEquals(1, GameSession.getInt(m, "ownedCarIndex"));
		// Meshes are indexed in dealer order, so owned slot 1 (dealer car 2) shows mesh 2. The
		// test waits until it renders before reading its texture.
		Object shown = ((Object[]) GameSession.get(m, "carMeshes"))[2];
		waitRendering(shown, true);
		Object texture = texture(m, 2);
		// DOWN moves to the next colour and replaces the mesh's texture object.
		GameSession.press(DOWN);
		assertArrayEquals(new int[] { 0, 1 }, (int[]) GameSession.get(m, "ownedCarColors"));
		assertNotSame(texture, texture(m, 2));
		// UP twice goes from 1 to 0 and then wraps to 7, the last of eight colours.
		GameSession.press(UP, 2);
		assertArrayEquals(new int[] { 0, 7 }, (int[]) GameSession.get(m, "ownedCarColors"));
		// Leaving the garage saves the colours in record 4 and the dealer indices of the owned
		// cars in record 3.
		GameSession.press(BACK);
		assertEquals(4, GameSession.getInt(m, "menuState"));
		assertArrayEquals(new byte[] { 0, 7 }, GameSession.record("race_game", 4));
		assertArrayEquals(new byte[] { 0, 2 }, GameSession.record("race_game", 3));
	}

	@Test
	public void sparePartBoughtSavedAndHelpsItsCarInTheRace() throws Exception {
		// 299 is one short of the part's price of 300; two races done open part 0.
		Object m = career(299, 2);
		assertTrue(GameSession.getBoolean(m, "showPartsMark"));
		open(m, 3);
		assertEquals(7, GameSession.getInt(m, "menuState"));
		assertFalse(GameSession.getBoolean(m, "showPartsMark"));
		boolean[] owned = (boolean[]) GameSession.get(m, "sparePartsOwned");
		// The purchase is refused: money is unchanged and the part is not owned.
		GameSession.press(ACT);
		assertFalse(owned[0]);
		assertEquals(299, GameSession.getInt(m, "money"));
		GameSession.set(m, "money", 400);
		// At 400, the purchase takes 300 and leaves 100.
		GameSession.press(ACT);
		assertTrue(owned[0]);
		assertEquals(100, GameSession.getInt(m, "money"));
		// Part flags follow the 15 race flags in record 1, so part 0 is byte 15 + 0.
		assertEquals(1, GameSession.record("race_game", 1)[15]);
		assertEquals("100", new String(GameSession.record("race_game", 5)));
		// with part 1 as well: car 0 gets more acceleration (part 0) and top speed (part 1)
		owned[1] = true;
		GameSession.press(BACK);
		// Back to competitions: career item 0 and then ACT start race 0 with car 0.
		open(m, 0);
		GameSession.press(ACT);
		Object race = GameSession.screen("RaceCanvas");
		// Car 0 with parts 0 and 1 gets acceleration 2, top speed 6.5 and control 1.
		assertCar(race, 2f, 6.5f, 1f);
		// The 100 that was left pays the entry fee, leaving 0.
		assertEquals(0, GameSession.getInt(leave(race), "money"));
	}

	@Test
	public void dealerSellsCarOnlyForMoneyAndOnce() throws Exception {
		// 11000 is exactly the price of car 1, as money ending at 0 shows.
		Object m = career(11000, 0);
		open(m, 4);
		// State 5 is the dealer, which steps through all three cars in dealer order.
		assertEquals(5, GameSession.getInt(m, "menuState"));
		String[] cars = (String[]) GameSession.get(m, "carNames");
		GameSession.set(m, "carSelectIndex", 0);
		// RIGHT selects car 1 and ACT buys it; it is appended to ownedCars with colour 0.
		GameSession.press(RIGHT);
		GameSession.press(ACT);
		assertArrayEquals(new String[] { cars[0], cars[1] }, (String[]) GameSession.get(m, "ownedCars"));
		assertArrayEquals(new int[] { 0, 0 }, (int[]) GameSession.get(m, "ownedCarColors"));
		assertEquals(0, GameSession.getInt(m, "money"));
		// Record 2 holds the number of owned cars, record 3 their dealer indices and record 5 the
		// money.
		assertArrayEquals(new byte[] { 2 }, GameSession.record("race_game", 2));
		assertArrayEquals(new byte[] { 0, 1 }, GameSession.record("race_game", 3));
		assertEquals("0", new String(GameSession.record("race_game", 5)));
		// 15999 does not buy car 2, so the owned list stays at two.
		GameSession.set(m, "money", 15999);
		GameSession.press(RIGHT);
		GameSession.press(ACT);
		assertEquals(2, ((String[]) GameSession.get(m, "ownedCars")).length);
		// RIGHT wraps from 2 to 0 and LEFT wraps from 0 to 2; the next LEFT lands on car 1, which
		// is already owned.
		GameSession.press(RIGHT);
		assertEquals(0, GameSession.getInt(m, "carSelectIndex"));
		GameSession.press(LEFT);
		assertEquals(2, GameSession.getInt(m, "carSelectIndex"));
		GameSession.press(LEFT);
		GameSession.set(m, "money", 20000);
		// Buying a car that is already owned is refused even with 20000.
		GameSession.press(ACT);
		assertEquals(2, ((String[]) GameSession.get(m, "ownedCars")).length);
		assertEquals(20000, GameSession.getInt(m, "money"));
	}

	@Test
	public void progressWrittenToRecordsAndReadBackByANewMenu() throws Exception {
		Object m = career(1234, 0);
		String[] cars = (String[]) GameSession.get(m, "carNames");
		GameSession.set(m, "ownedCars", new String[] { cars[0], cars[2] });
		// Progress set by hand: 1234 money, cars 0 and 2 in colours 3 and 5, league 1 race 2 done
		// and part 3 owned.
		GameSession.set(m, "ownedCarColors", new int[] { 3, 5 });
		((boolean[][]) GameSession.get(m, "raceCompleted"))[1][2] = true;
		((boolean[]) GameSession.get(m, "sparePartsOwned"))[3] = true;
		GameSession.call(m, "saveProgress", false, false);
		// saveSettings with 1 turns vibration on in race_settings, and the new menu below reads it
		// back.
		GameSession.call(m, "saveSettings", false, (byte) 1);
		// There are 22 flag bytes: 15 races, then 7 parts. League 1 race 2 is byte 1 * 5 + 2 = 7,
		// and part 3 is byte 15 + 3 = 18.
		byte[] flags = new byte[22];
		flags[7] = flags[18] = 1;
		assertArrayEquals(flags, GameSession.record("race_game", 1));
		assertArrayEquals(new byte[] { 2 }, GameSession.record("race_game", 2));
		assertArrayEquals(new byte[] { 0, 2 }, GameSession.record("race_game", 3));
		assertArrayEquals(new byte[] { 3, 5 }, GameSession.record("race_game", 4));
		assertEquals("1234", new String(GameSession.record("race_game", 5)));
		Object midlet = GameSession.start();
		// A second menu, built from the running display and MIDlet, loads all of its progress from
		// the store.
		Object fresh = m.getClass().getDeclaredConstructors()[0].newInstance(GameSession.get(midlet, "display"), midlet, 1);
		try {
			assertEquals(1234, GameSession.getInt(fresh, "money"));
			assertArrayEquals(new String[] { cars[0], cars[2] }, (String[]) GameSession.get(fresh, "ownedCars"));
			assertArrayEquals(new int[] { 3, 5 }, (int[]) GameSession.get(fresh, "ownedCarColors"));
			assertTrue(Arrays.deepEquals((Object[]) GameSession.get(m, "raceCompleted"), (Object[]) GameSession.get(fresh, "raceCompleted")));
			assertArrayEquals((boolean[]) GameSession.get(m, "sparePartsOwned"), (boolean[]) GameSession.get(fresh, "sparePartsOwned"));
			assertTrue(GameSession.getBoolean(fresh, "vibrationEnabled"));
		} finally {
			// Stops the second menu's loop and restores vibration off for the tests that follow.
			GameSession.set(fresh, "running", false);
			GameSession.call(m, "saveSettings", false, (byte) 0);
		}
	}

	@Test
	public void ruleCompetitionNeedsFeeOpenLeagueAndItsCar() throws Exception {
		// 99 is below the fee of 100 for the first race.
		Object m = career(99, 0);
		open(m, 0);
		// ACT is refused: the selection screen stays, the game keeps running and the money is
		// untouched.
		GameSession.press(ACT);
		assertEquals(9, GameSession.getInt(m, "menuState"));
		assertTrue(GameSession.getBoolean(m, "running"));
		assertEquals(99, GameSession.getInt(m, "money"));
		// a closed league: no race shown or selectable
		GameSession.press(RIGHT);
		assertEquals(1, GameSession.getInt(m, "raceSelectIndex"));
		// UP cannot move within a league whose unlocked level is -1, and the track preview is
		// hidden.
		GameSession.press(UP);
		assertEquals(0, ((int[]) GameSession.get(m, "raceLevelIndex"))[1]);
		final Object track = GameSession.get(m, "trackMesh");
		waitRendering(track, false);
		// open, fee paid, but its car (1) not owned
		((int[]) GameSession.get(m, "raceUnlockedLevel"))[1] = 0;
		GameSession.set(m, "money", 5000);
		// Opening level 0 of league 1 shows the preview again.
		waitRendering(track, true);
		// The race is refused because car 1 is not in ownedCars: the state and the money stay as
		// they were.
		GameSession.press(ACT);
		assertEquals(9, GameSession.getInt(m, "menuState"));
		assertEquals(5000, GameSession.getInt(m, "money"));
	}

	@Test
	public void ruleUnlocksFollowTheFirstTwoRaces() throws Exception {
		Object m = career(500, 0);
		// Only league 0 starts open, at level 0; -1 marks a closed league.
		assertArrayEquals(new int[] { 0, -1, -1 }, (int[]) GameSession.get(m, "raceUnlockedLevel"));
		// With no race done: last open race 0, one diary page and no open part (-1).
		assertUnlocks(m, 0, 1, -1);
		boolean[][] done = (boolean[][]) GameSession.get(m, "raceCompleted");
		done[0][0] = true;
		// updateMenuState recomputes the unlocks from raceCompleted; each race done opens the next
		// race and one more diary page.
		GameSession.call(m, "updateMenuState");
		assertUnlocks(m, 1, 2, -1);
		done[0][1] = true;
		GameSession.call(m, "updateMenuState");
		// The second race done also opens spare part 0 and shows the parts mark.
		assertUnlocks(m, 2, 3, 0);
		assertTrue(GameSession.getBoolean(m, "showPartsMark"));
		((boolean[]) GameSession.get(m, "sparePartsOwned"))[0] = true;
		// Owning every open part clears the mark.
		GameSession.call(m, "updateMenuState");
		assertFalse(GameSession.getBoolean(m, "showPartsMark"));
		assertArrayEquals(new int[] { 2, -1, -1 }, (int[]) GameSession.get(m, "raceUnlockedLevel"));
		open(m, 0);
		// Three DOWNs cycle through the three open levels and come back to 0; UP from 0 wraps to
		// 2.
		GameSession.press(DOWN, 3);
		assertEquals(0, ((int[]) GameSession.get(m, "raceLevelIndex"))[0]);
		GameSession.press(UP);
		assertEquals(2, ((int[]) GameSession.get(m, "raceLevelIndex"))[0]);
	}

	@Test
	public void ruleSparePartRefusedWhenNoneOpenOrAlreadyOwned() throws Exception {
		Object m = career(5000, 0);
		open(m, 3);
		// No part is open (index -1), so ACT buys nothing.
		GameSession.press(ACT);
		assertEquals(5000, GameSession.getInt(m, "money"));
		assertArrayEquals(new boolean[7], (boolean[]) GameSession.get(m, "sparePartsOwned"));
		GameSession.press(BACK);
		boolean[][] done = (boolean[][]) GameSession.get(m, "raceCompleted");
		// Two races done open part 0, which is then set as owned, so ACT refuses it for that
		// reason.
		done[0][0] = done[0][1] = true;
		GameSession.call(m, "updateMenuState");
		((boolean[]) GameSession.get(m, "sparePartsOwned"))[0] = true;
		open(m, 3);
		GameSession.press(ACT);
		assertEquals(5000, GameSession.getInt(m, "money"));
	}

	@Test
	public void ruleSparePartsHelpOnlyTheirOwnCar() throws Exception {
		Object m = career(3000, 0);
		String[] cars = (String[]) GameSession.get(m, "carNames");
		// bought out of the dealer's order, each in its own colour
		GameSession.set(m, "ownedCars", new String[] { cars[0], cars[2], cars[1] });
		GameSession.set(m, "ownedCarColors", new int[] { 0, 3, 5 });
		// carColors maps a colour number to the style the race car is drawn with.
		int[] colors = (int[]) GameSession.get(m, "carColors");
		GameSession.call(m, "saveProgress", false, false);
		// vibration on in the settings: the next race vibrates
		GameSession.press(BACK);
		// Main menu item 2 is settings: RIGHT on row 0 turns vibration on and BACK saves it. Item
		// 0 then returns to the career menu.
		GameSession.set(m, "selectedItem", 2);
		GameSession.press(FIRE);
		GameSession.set(m, "settingsIndex", 0);
		GameSession.press(RIGHT);
		GameSession.press(BACK);
		GameSession.set(m, "selectedItem", 0);
		GameSession.press(FIRE);
		((int[]) GameSession.get(m, "raceUnlockedLevel"))[2] = 0;
		open(m, 0);
		assertEquals(2, GameSession.getInt(m, "raceSelectIndex"));
		// car 2 with parts 0-5: only its turbo (5) counts
		GameSession.set(m, "sparePartsOwned", new boolean[] { true, true, true, true, true, true, false });
		GameSession.press(ACT);
		Object race = GameSession.screen("RaceCanvas");
		assertTrue(GameSession.getBoolean(race, "vibrationEnabled"));
		// Car 2 (owned slot 1) gets acceleration 4, top speed 8 and control 1.5, and its colour 3
		// gives style carColors[3].
		assertCar(race, 4f, 8f, 1.5f);
		assertEquals(colors[3], GameSession.getInt(race, "carStyle"));
		m = leave(race);
		((int[]) GameSession.get(m, "raceUnlockedLevel"))[1] = 0;
		open(m, 0);
		assertEquals(1, GameSession.getInt(m, "raceSelectIndex"));
		// car 1 with parts 2, 3, 5 and 6: its control (2) and turbo (3) count
		GameSession.set(m, "sparePartsOwned", new boolean[] { false, false, true, true, false, true, true });
		GameSession.press(ACT);
		race = GameSession.screen("RaceCanvas");
		// Car 1 in colour 5 gets acceleration 3, top speed 7 and control 1.7.
		assertCar(race, 3f, 7f, 1.7f);
		assertEquals(colors[5], GameSession.getInt(race, "carStyle"));
		leave(race);
	}

	/** The menu on show; the language list, if still there, is answered with Uzbek. */
	private static Object menu() throws Exception {
		// Starts the game only once per JVM; a race that a failed test left on screen is exited
		// first.
		GameSession.start();
		if (GameSession.current().getClass().getName().equals("RaceCanvas")) {
			leave(GameSession.current()); // left by a failed test
		}
		Object m = GameSession.screen("GameMenuCanvas");
		// If the language list is still up, item 1 picks Uzbek, which sets code 1 in the MIDlet.
		if (GameSession.get(m, "currentMenu") == GameSession.get(m, "languageNames")) {
			GameSession.set(m, "selectedItem", 1);
			GameSession.press(FIRE);
			assertEquals(1, GameSession.getInt(GameSession.midlet, "selected_lang_code"));
		}
		return m;
	}

	/** The career menu, with money, the first car and the first races of league 0 done. */
	private static Object career(int money, int racesDone) throws Exception {
		Object m = menu();
		// At most three BACKs, to reach the main menu (state 0).
		for (int i = 0; i < 3 && GameSession.getInt(m, "menuState") != 0; i++) {
			GameSession.press(BACK);
		}
		String[] cars = (String[]) GameSession.get(m, "carNames");
		GameSession.set(m, "ownedCars", new String[] { cars[0] });
		GameSession.set(m, "ownedCarColors", new int[] { 0 });
		GameSession.set(m, "ownedCarIndex", 0);
		GameSession.set(m, "raceSelectIndex", 0);
		// Level selection is reset to 0 in all three leagues.
		GameSession.set(m, "raceLevelIndex", new int[3]);
		GameSession.set(m, "sparePartIndex", 0);
		Arrays.fill((boolean[]) GameSession.get(m, "sparePartsOwned"), false);
		boolean[][] done = (boolean[][]) GameSession.get(m, "raceCompleted");
		// Flags run league by league: racesDone 2 sets [0][0] and [0][1] and leaves all the others
		// false.
		for (int i = 0; i < 15; i++) {
			done[i / 5][i % 5] = i < racesDone;
		}
		GameSession.set(m, "money", money);
		GameSession.set(m, "vibrationEnabled", false);
		// Store and memory are made to agree before updateMenuState recomputes the unlocks, diary
		// pages and marks.
		GameSession.call(m, "saveSettings", false, (byte) 0);
		GameSession.call(m, "saveProgress", false, false);
		GameSession.call(m, "updateMenuState");
		GameSession.set(m, "selectedItem", 0);
		// Main menu item 0 opens the career menu, state 4.
		GameSession.press(FIRE);
		assertEquals(4, GameSession.getInt(m, "menuState"));
		return m;
	}

	/** Opens career menu item i with FIRE. */
	private static void open(Object m, int item) throws Exception {
		// careerIndex is set directly rather than stepped to, so the menu's wrapping plays no
		// part.
		GameSession.set(m, "careerIndex", item);
		GameSession.press(FIRE);
	}

	/**
	 * Ends the race the game's own way: the player's car is put before point 0 with the last point
	 * passed and the last lap under way, first (every rival behind) or not; then waits for it to
	 * stop.
	 */
	private static void finish(final Object race, boolean first) throws Exception {
		// The car is moved only once the countdown is over and the race is running.
		waitFor("driving", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return !GameSession.getBoolean(race, "raceStopped") && !GameSession.getBoolean(race, "countdownActive");
			}
		});
		Object car = GameSession.get(race, "playerCar");
		float[] at = (float[]) GameSession.get(car, "position");
		// Only the mesh is moved; position[2] keeps the car's own z.
		GameSession.call(GameSession.get(car, "mesh"), "setTranslation", 0f, -40f, at[2]);
		if (first) {
			// Clearing sideFlags puts every rival behind, which makes the car first.
			Arrays.fill((boolean[]) GameSession.get(car, "sideFlags"), false);
		}
		// With the last point passed, the nearest segment back at 0 and the last lap under way,
		// the race's own finish check ends the race.
		GameSession.set(car, "trackPoint", ((short[]) GameSession.get(race, "trackLeftX")).length - 1);
		GameSession.set(race, "nearestSegment", 0);
		GameSession.set(car, "lap", (byte) GameSession.getInt(race, "lapCount"));
		waitFor("the car to stop after the finish", new GameSession.Condition() {
			public boolean holds() throws Exception {
				// A championship shows results after each race and a single race does not, so one
				// condition serves both kinds.
				return GameSession.getBoolean(race, "raceStopped") && !GameSession.getBoolean(race, "countdownActive")
						&& GameSession.getFloat(GameSession.get(race, "playerCar"), "speed") < 0.1f
						&& GameSession.getBoolean(race, "showingResults") == GameSession.getBoolean(race, "hasTournament");
			}
		});
	}

	/** Picks a championship results item with DOWN and FIRE; waits for the next race to load. */
	private static void choose(final Object race, int item) throws Exception {
		// At most four DOWNs cycle through items 0 to 3.
		for (int i = 0; i < 4 && GameSession.getInt(race, "tournamentSelection") != item; i++) {
			GameSession.press(DOWN);
		}
		assertEquals(item, GameSession.getInt(race, "tournamentSelection"));
		GameSession.press(FIRE);
		// Item 3 leaves the championship, so no race loads.
		if (item < 3) {
			waitFor("the race to load", new GameSession.Condition() {
				public boolean holds() throws Exception {
					return !GameSession.getBoolean(race, "showingResults");
				}
			});
		}
	}

	/** Leaves the race through its pause menu ("main menu") and returns the career menu. */
	private static Object leave(final Object race) throws Exception {
		// BACK opens the pause menu, and UP wraps to its last item, 2, the main menu.
		GameSession.press(BACK);
		GameSession.press(UP);
		waitFor("the pause menu on its last item", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return GameSession.getInt(race, "pauseMenuSelection") == 2;
			}
		});
		GameSession.press(FIRE);
		Object m = GameSession.screen("GameMenuCanvas");
		assertEquals(4, GameSession.getInt(m, "menuState"));
		return m;
	}

	/** The player's car: acceleration, top speed and control as the career race received them. */
	private static void assertCar(Object race, float accel, float speed, float control) throws Exception {
		Object car = GameSession.get(race, "playerCar");
		// Floats are compared with a tolerance of 1e-4.
		assertEquals(accel, GameSession.getFloat(car, "accelFactor"), 1e-4);
		assertEquals(speed, GameSession.getFloat(car, "baseSpeed"), 1e-4);
		assertEquals(control, GameSession.getFloat(car, "steerStep"), 1e-4);
	}

	/**
	 * Checks the last open race of league 0, the diary page count and the highest open spare part.
	 */
	private static void assertUnlocks(Object m, int lastRace, int diaryPages, int lastPart) throws Exception {
		assertEquals(lastRace, ((int[]) GameSession.get(m, "raceUnlockedLevel"))[0]);
		assertEquals(diaryPages, GameSession.getInt(m, "diaryPageCount"));
		assertEquals(lastPart, GameSession.getInt(m, "sparePartMaxIndex"));
	}

	private static void waitRendering(final Object node, final boolean on) throws Exception {
		waitFor("the track shown " + on, new GameSession.Condition() {
			public boolean holds() throws Exception {
				// Polls until the node's rendering state matches on.
				return GameSession.call(node, "isRenderingEnabled").equals(on);
			}
		});
	}

	private static void waitFor(String what, GameSession.Condition c) throws Exception {
		// Every wait is allowed 20 seconds.
		GameSession.waitFor(what, c, 20000);
	}

	private static Object texture(Object m, int car) throws Exception {
		Object mesh = ((Object[]) GameSession.get(m, "carMeshes"))[car];
		// Texture 0 of appearance 0 of the car's mesh; it is compared by identity to detect a
		// recolour.
		return GameSession.call(GameSession.call(mesh, "getAppearance", 0), "getTexture", 0);
	}

	private static int sum(int[] values) {
		int s = 0;
		for (int v : values) {
			s += v;
		}
		return s;
	}

}
