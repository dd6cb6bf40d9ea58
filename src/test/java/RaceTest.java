import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.OrderWith;
import org.junit.runner.manipulation.Ordering;
import org.junit.runner.manipulation.Sorter;
import org.microemu.MIDletBridge;

/**
 * The races and the rules they rest on, on the stadium loop of the maps: point 0 at (0,0), a
 * straight along +Y to point 16, a right turn, the straight back down x = 326 and a turn back to
 * point 0. Tests on one kind of race run one after another (ORDER) and share it; each
 * places the cars it needs while the race is held between frames (its pause flag).
 */
@OrderWith(RaceTest.InOrder.class)
public class RaceTest {

	static final List<String> ORDER = Arrays.asList("fastRaceSetup", "trafficDrives",
			"trafficStartsAheadAndIsPlacedAheadWhenLeftBehind", "lapCountsOnlyFromLastPointToPointZero",
			"aiOutsideTheWindowIsHiddenAndPaced", "speedUpRaisesTargetSpeedUntilItsTimerEnds",
			"shrinkHalvesACloseRivalButNotAPhantom", "phantomBlinksUntilItsTimerEnds", "powerUps",
			"powerUpPickedWithinAFramesTravelOneAtATime", "collisions", "headOnCrashStopsThePlayerAndPushesApart",
			"phantomSkipsCollisions", "offRoadCarHeadingOutIsHeldAtTheEdge", "simpleRace", "pause",
			"raceFromStartToFinish", "knockoutDropsAnAiCarOnlyWhenAllStillRacingAreAhead", "knockoutPlayerOutWhenLastOfTheLap",
			"knockoutRace", "madSpeedRace", "madSpeedLowerTopSpeedLoses");

	/** Runs a test class's tests in the order of its ORDER list. */
	public static final class InOrder implements Ordering.Factory {
		public Ordering create(Ordering.Context context) {
			final List<?> order;
			try {
				order = (List<?>) context.getTarget().getTestClass().getDeclaredField("ORDER").get(null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return new Sorter(new Comparator<Description>() {
				public int compare(Description a, Description b) {
					return order.indexOf(a.getMethodName()) - order.indexOf(b.getMethodName());
				}
			});
		}
	}

	static final int UP = GameSession.UP, DOWN = GameSession.DOWN, LEFT = GameSession.LEFT,
			RIGHT = GameSession.RIGHT, FIRE = GameSession.FIRE, SOFT_LEFT = GameSession.SOFT_LEFT;
	static final int SIMPLE = 0, KNOCKOUT = 1, MAD_SPEED = 2;

	@Test
	public void fastRaceSetup() throws Exception {
		Object m = mainMenu();
		String[] names = (String[]) get(m, "carNames");
		set(m, "ownedCars", new String[] { names[0], names[2] }); // car 1 not bought
		set(m, "ownedCarColors", new int[] { 0, 4 });
		fastRaceScreen();
		press(UP); // rows wrap: from race type up to traffic
		assertEquals(6, i(m, "fastGameIndex"));
		press(LEFT, 2); // traffic wraps from none to rush hour, then "medium"
		press(UP);
		press(RIGHT, 2); // 3 opponents
		press(UP);
		press(RIGHT); // opponents' class: the second owned car
		press(UP);
		press(RIGHT, 3); // car: the second owned car, RIGHT wraps over the two
		press(UP);
		press(LEFT); // laps wrap from 1 to 4
		press(UP);
		press(RIGHT); // track 1
		assertArrayEquals(new int[] { 0, 1, 3, 1, 1, 2, 2 }, (int[]) get(m, "fastGameOptionIndices"));
		int color = ((int[]) get(m, "carColors"))[4];
		press(GameSession.SOFT_RIGHT);
		Object g = raceOn();
		assertEquals(SIMPLE, i(g, "gameMode"));
		assertEquals(1, i(g, "trackId")); // the track loaded
		assertEquals(4, i(g, "lapCount"));
		assertEquals(3, i(g, "opponentCount"));
		assertEquals(4, cars(g).length);
		assertEquals(2, i(g, "difficulty"));
		// the second owned car is car 2 of the dealer's: its model, stats and colour
		assertEquals(2, i(g, "playerCarId"));
		assertEquals(2, i(g, "opponentCarId"));
		assertEquals(8f, f(player(g), "baseSpeed"), 1e-4);
		assertEquals(color, i(g, "carStyle"));
	}

	@Test
	public void trafficDrives() throws Exception {
		Object g = race(SIMPLE, 4, 3, 2);
		Object[] traffic = (Object[]) get(get(g, "traffic"), "cars");
		assertEquals(5, traffic.length);
		float[][] before = new float[5][];
		for (int k = 0; k < 5; k++) {
			before[k] = where(traffic[k]);
		}
		Thread.sleep(400);
		for (int k = 0; k < 5; k++) {
			float[] now = where(traffic[k]);
			assertTrue("traffic car " + k + " drives", Math.hypot(now[0] - before[k][0], now[1] - before[k][1]) > 2);
		}
		// a stopped car left behind is placed ahead once the player reaches its next point
		settle(g);
		Object p = player(g);
		put(p, 0, 330, 0, 6);
		track(g, p, 10);
		Object car = traffic[0];
		set(car, "finished", true);
		set(car, "trackPoint", 2);
		thaw(g);
		untilNot("the car placed ahead", car, "finished");
		int ahead = (nearestPoint(g, where(car)) - i(p, "trackPoint") + 64) % 64;
		assertTrue("placed " + ahead + " points ahead", ahead == 27 || ahead == 26);
	}

	@Test
	public void trafficStartsAheadAndIsPlacedAheadWhenLeftBehind() throws Exception {
		Object g = restart(race(SIMPLE, 4, 3, 2)); // nothing moves in the countdown
		Object[] traffic = (Object[]) get(get(g, "traffic"), "cars");
		for (int k = 0; k < 5; k++) {
			int at = nearestPoint(g, where(traffic[k]));
			assertTrue("level 2 starts at points 9-38, not " + at, at >= 9 && at <= 38);
		}
		// level 2: a car 6 to 27 points behind the player goes 27 points ahead of it (wrapping)
		set(player(g), "trackPoint", 40);
		int[] places = { 35, 34, 13, 12, 41 };
		boolean[] moved = { false, true, true, false, false };
		float[][] before = new float[5][];
		for (int k = 0; k < 5; k++) {
			set(traffic[k], "trackPoint", places[k]);
			before[k] = where(traffic[k]);
		}
		GameSession.call(g, "placeObjects", 40);
		for (int k = 0; k < 5; k++) {
			if (moved[k]) {
				assertEquals("car at " + places[k], 3, nearestPoint(g, where(traffic[k])));
			} else {
				assertArrayEquals("car at " + places[k], before[k], where(traffic[k]), 0f);
			}
		}
		// across the start line the window is the same: 26 points behind moves, 29 does not
		set(player(g), "trackPoint", 2);
		set(traffic[0], "trackPoint", 40);
		set(traffic[1], "trackPoint", 37);
		before[1] = where(traffic[1]);
		GameSession.call(g, "placeObjects", 2);
		assertEquals(29, nearestPoint(g, where(traffic[0])));
		assertArrayEquals(before[1], where(traffic[1]), 0f);
	}

	@Test
	public void lapCountsOnlyFromLastPointToPointZero() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		final Object p = player(g);
		set(p, "lap", (byte) 1);
		park(g);
		toLine(g, p);
		put(p, 0, -1, 0, 6); // on the line, and within reach of it next frame too
		thaw(g);
		until("the car past the line", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return where(p)[1] > 12;
			}
		});
		assertEquals("reaching point 0 again from point 0 adds nothing", 2, i(p, "lap"));
		assertFalse(b(g, "raceStopped"));
	}

	@Test
	public void aiOutsideTheWindowIsHiddenAndPaced() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		Object p = player(g), ai = cars(g)[0], ctl = get(g, "raceController");
		set(p, "trackPoint", 30);
		set(p, "lap", (byte) 1);
		put(ai, 8, 110, 0, 0); // between points 3 and 4
		((int[]) get(ctl, "segmentIndices"))[0] = 4;
		float base = f(ai, "baseSpeed");
		// the AI car's trackPoint, lap; then shown (1) or hidden, target speed - baseSpeed in halves
		int[][] cases = { { 37, 1, 0, -1 }, { 36, 1, 1, 0 }, { 27, 1, 0, 1 }, { 28, 1, 1, 0 }, { 27, 2, 0, 0 } };
		for (int[] c : cases) {
			set(ai, "trackPoint", c[0]);
			set(ai, "lap", (byte) c[1]);
			set(ai, "speed", 0f); // crosses no point, so its place stays
			GameSession.call(ctl, "update");
			String at = "trackPoint " + c[0] + " lap " + c[1];
			assertEquals(at, c[2] == 1, GameSession.call(get(ai, "mesh"), "isRenderingEnabled"));
			assertEquals(at, base + 0.5f * c[3], f(ai, "targetSpeed"), 1e-5);
		}
		thaw(g);
	}

	@Test
	public void speedUpRaisesTargetSpeedUntilItsTimerEnds() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		Object p = player(g);
		float base = f(p, "baseSpeed");
		set(p, "pendingAction", 0);
		GameSession.call(p, "activate");
		assertEquals(-1, i(p, "pendingAction"));
		for (int t = 0; t < i(p, "maxTimer"); t++) {
			GameSession.call(p, "updateTimers"); // once a frame
			assertEquals("frame " + t, base + 1, f(p, "targetSpeed"), 1e-5);
		}
		GameSession.call(p, "updateTimers");
		assertEquals(base, f(p, "targetSpeed"), 1e-5);
		thaw(g);
	}

	@Test
	public void shrinkHalvesACloseRivalButNotAPhantom() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		Object p = player(g), ai = cars(g)[0], mesh = get(ai, "mesh");
		int[] timers = (int[]) get(ai, "timers");
		float base = f(ai, "baseSpeed");
		int off = timers[1];
		put(p, 0, 100, 0, 6);
		put(ai, 0, 140, 0, 6); // 40 away: too far
		set(p, "pendingAction", 1);
		GameSession.call(p, "activate");
		assertEquals(off, timers[1]);
		put(ai, 0, 120, 0, 6);
		timers[2] = 0; // a phantom
		set(p, "pendingAction", 1);
		GameSession.call(p, "activate");
		assertEquals(off, timers[1]);
		timers[2] = off;
		set(p, "pendingAction", 1);
		GameSession.call(p, "activate");
		for (int t = 0; t < i(ai, "maxTimer"); t++) {
			GameSession.call(ai, "updateTimers");
			assertEquals(base / 2, f(ai, "targetSpeed"), 1e-5);
			assertEquals(base / 2, f(ai, "speed"), 1e-5);
			assertEquals(0.5f, f(mesh, "sx"), 0f);
		}
		GameSession.call(ai, "updateTimers");
		assertEquals(1f, f(mesh, "sx"), 0f);
		assertEquals(base, f(ai, "targetSpeed"), 1e-5);
		thaw(g);
	}

	@Test
	public void phantomBlinksUntilItsTimerEnds() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		Object p = player(g), mesh = get(p, "mesh");
		set(p, "frameCount", 1); // the blink phase carries over from earlier phantoms
		set(p, "pendingAction", 2);
		GameSession.call(p, "activate");
		boolean blinked = false;
		for (int t = 0; t < i(p, "maxTimer"); t++) {
			assertEquals(true, GameSession.call(p, "isBlinking"));
			GameSession.call(p, "updateTimers");
			blinked |= GameSession.call(mesh, "isRenderingEnabled").equals(false);
		}
		assertTrue(blinked);
		assertEquals(false, GameSession.call(mesh, "isRenderingEnabled"));
		assertEquals(false, GameSession.call(p, "isBlinking"));
		GameSession.call(p, "updateTimers");
		assertEquals(true, GameSession.call(mesh, "isRenderingEnabled"));
		thaw(g);
	}

	@Test
	public void powerUps() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		park(g);
		final Object p = player(g), ai = cars(g)[0];
		approach(g, p, signAhead(g, 0), 3);
		thaw(g);
		untilInt("the speed-up picked up", p, "pendingAction", 0);
		press(FIRE);
		until("the speed-up used", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return i(p, "pendingAction") == -1 && f(p, "targetSpeed") == f(p, "baseSpeed") + 1;
			}
		});
		// the AI picks one up too, and uses a phantom at once
		freeze(g);
		Object sign = signAhead(g, 2);
		put(p, 326, 300, 180, 0);
		put(ai, f(sign, "centerX"), f(sign, "centerY") - 3, 0, 6);
		thaw(g);
		until("the AI's phantom", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return GameSession.call(ai, "isBlinking").equals(true);
			}
		});
	}

	@Test
	public void powerUpPickedWithinAFramesTravelOneAtATime() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		park(g);
		Object p = player(g), sign = signAhead(g, 1);
		int at = i(sign, "segmentIndex");
		float y = f(sign, "centerY");
		approach(g, p, sign, 60);
		thaw(g);
		untilInt("the shrink picked up", p, "pendingAction", 1);
		assertTrue("picked within a frame's travel, not from afar", pos(p)[1] > y - 6);
		int ahead = i(sign, "segmentIndex") - at;
		assertTrue("moved " + ahead + " points ahead", ahead >= 7 && ahead <= 16);
		// one at a time: driving through another sign leaves it where it is
		freeze(g);
		Object other = signAhead(g, 2);
		at = i(other, "segmentIndex");
		approach(g, p, other, 3);
		thaw(g);
		untilPast(p, f(other, "centerY") + 10);
		assertEquals(1, i(p, "pendingAction"));
		assertEquals(at, i(other, "segmentIndex"));
		// a moved sign lands 7-16 points ahead, each of those, wrapping past the last point
		boolean[] seen = new boolean[64];
		for (int k = 0; k < 200; k++) {
			GameSession.call(other, "reposition", 60, false, false);
			seen[(i(other, "segmentIndex") + 4) % 64] = true;
		}
		for (int k = 0; k < 64; k++) {
			assertEquals("moved " + k + " ahead", k >= 7 && k <= 16, seen[k]);
		}
	}

	@Test
	public void collisions() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		signsAway(g); // a sign in the way could give a car a phantom
		final Object p = player(g), ai = cars(g)[0];
		put(p, 0, 100, 0, 6);
		track(g, p, 3);
		put(ai, 1, 103, 0, 1); // overlapping, just ahead, slower, the same way
		set(ai, "trackPoint", 3);
		thaw(g);
		until("the speeds swapped", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return f(p, "speed") < 3 && f(ai, "speed") > 4.5f;
			}
		});
		assertTrue("pushed aside, away from the other car", pos(p)[0] < -0.3f);
		assertFalse(b(ai, "finished"));
		// a faster car from behind, 1 to the left: the player's box starts inside the other's, along
		// the heading and across it; the depths are the shared parts: across, the width less 1;
		// along, what the other car closed in one frame, under half a car
		settle(g);
		put(p, 0, 100, 0, 1);
		track(g, p, 3);
		put(ai, -1, 80, 0, 4);
		set(ai, "trackPoint", 3);
		float[] depth = (float[]) get(g, "collisionOverlap");
		depth[0] = depth[1] = 0;
		float along = 0, across = 0;
		thaw(g);
		for (long end = System.currentTimeMillis() + 5000; across == 0 && System.currentTimeMillis() < end;) {
			synchronized (depth) {
				along = depth[0];
				across = depth[1];
			}
		}
		assertEquals((f(p, "bodyWidth") + f(ai, "bodyWidth")) / 2 - 1, across, 0.2f);
		assertTrue("along: " + along, along > 0 && along < f(p, "bodyLength") / 2);
	}

	@Test
	public void headOnCrashStopsThePlayerAndPushesApart() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		settle(g);
		signsAway(g); // a sign in the way could give a car a phantom
		Object p = player(g), ai = cars(g)[0];
		put(p, 0, 100, 0, 6);
		track(g, p, 3);
		put(ai, 1, 104, 180, 1);
		set(ai, "trackPoint", 3);
		thaw(g);
		untilSet("the crash", ai, "finished");
		assertTrue("the player almost stops", f(p, "speed") < 1.5f);
		assertTrue("pushed aside, away from the other car", pos(p)[0] < -0.3f);
	}

	@Test
	public void phantomSkipsCollisions() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		final Object p = player(g), ai = cars(g)[0];
		for (Object phantom : new Object[] { p, ai }) {
			settle(g);
			signsAway(g);
			((int[]) get(phantom, "timers"))[2] = 0;
			put(p, 0, 100, 0, 6);
			track(g, p, 3);
			put(ai, 1, 103, 0, 1); // as in collisions
			set(ai, "trackPoint", 3);
			thaw(g);
			until("the player through", new GameSession.Condition() {
				public boolean holds() throws Exception {
					return pos(p)[1] > pos(ai)[1] + 10;
				}
			});
			assertTrue(f(p, "speed") > 5);
			assertTrue(f(ai, "speed") < 3);
		}
	}

	@Test
	public void offRoadCarHeadingOutIsHeldAtTheEdge() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		Object p = player(g);
		settle(g);
		park(g);
		put(p, 18.5f, 100, 30, 6); // 18.5 from the centreline, heading out
		track(g, p, 3);
		thaw(g);
		untilPast(p, 120);
		assertTrue("slides along the edge, not out: x " + pos(p)[0], pos(p)[0] < 18.6f);
		freeze(g);
		put(p, 18.5f, 100, -30, 6); // heading back in: no push
		track(g, p, 3);
		thaw(g);
		untilPast(p, 115);
		assertTrue("drives back in: x " + pos(p)[0], pos(p)[0] < 12);
	}

	@Test
	public void simpleRace() throws Exception {
		Object g = race(SIMPLE, 2, 1, 0);
		Object p = player(g), ai = cars(g)[0];
		settle(g);
		set(p, "lap", (byte) 1);
		put(ai, 8, 10, 0, 6); // ahead
		toLine(g, p);
		thaw(g);
		untilInt("lap 2", p, "lap", 2);
		assertEquals(2, i(p, "racePosition"));
		assertFalse("a lap of two: racing on", b(g, "raceStopped"));
		freeze(g);
		put(ai, 8, -40, 0, 5); // behind
		toLine(g, p);
		thaw(g);
		untilSet("the finish", g, "raceStopped");
		assertEquals(3, i(p, "lap"));
		assertEquals(1, i(p, "racePosition"));
		assertTrue(b(g, "playerWon"));
	}

	@Test
	public void pause() throws Exception {
		final Object g = race(SIMPLE, 2, 1, 0);
		Object p = player(g);
		press(SOFT_LEFT);
		assertTrue(b(g, "paused"));
		float y = pos(p)[1];
		Thread.sleep(200);
		assertEquals("held", y, pos(p)[1], 0f);
		int[] keys = { DOWN, DOWN, DOWN, UP, UP, UP };
		int[] picked = { 1, 2, 0, 2, 1, 0 };
		for (int k = 0; k < keys.length; k++) {
			press(keys[k]);
			assertEquals(picked[k], i(g, "pauseMenuSelection"));
		}
		press(FIRE); // continue
		assertFalse(b(g, "paused"));
		untilPast(p, pos(p)[1] + 5);
		MIDletBridge.getMIDletAccess(GameSession.midlet).pauseApp(); // the host pauses the MIDlet
		assertTrue(b(g, "paused"));
		Thread.sleep(100); // keys held as the pause opens are ignored
		press(DOWN);
		press(FIRE); // restart
		until("the countdown again", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return !b(g, "paused") && b(g, "countdownActive");
			}
		});
		Object q = player(g);
		assertNotSame(p, q);
		assertEquals(1, i(q, "lap"));
		assertEquals("back on the grid", 63, pos(q)[1], 0.5f);
		raceOn();
		press(SOFT_LEFT);
		press(DOWN, 2);
		press(FIRE); // main menu
		Object m = GameSession.screen("GameMenuCanvas");
		assertSame(get(m, "mainMenuItems"), get(m, "currentMenu"));
	}

	@Test
	public void raceFromStartToFinish() throws Exception {
		Object menu = fastRaceScreen(); // simple, one lap, one opponent, no traffic
		press(GameSession.SOFT_RIGHT);
		GameSession.screen("ControlHelpCanvas");
		final Object g = GameSession.screen("RaceCanvas");
		final Object p = player(g);
		List<Integer> shown = new ArrayList<Integer>();
		float y = pos(p)[1];
		while (b(g, "countdownActive")) {
			int v = i(g, "countdownValue"); // 4 is not in the font: nothing is drawn
			if (v >= 1 && v <= 3 && (shown.isEmpty() || shown.get(shown.size() - 1) != v)) {
				shown.add(v);
			}
			assertEquals("no move in the countdown", y, pos(p)[1], 0f);
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList(3, 2, 1), shown);
		assertFalse(b(g, "raceStopped"));
		untilInt("the car at point 3", p, "trackPoint", 3);
		GameSession.hold(RIGHT);
		until("steering right", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return f(p, "heading") > 0;
			}
		});
		GameSession.release(RIGHT);
		// what the HUD draws: place 2 of 2 (the opponent starts ahead), lap 1 of 1
		assertEquals(2, i(p, "racePosition"));
		assertEquals(2, i(get(g, "raceController"), "activeCount"));
		assertEquals(1, i(p, "lap"));
		assertEquals(1, i(g, "lapCount"));
		settle(g);
		toLine(g, p);
		thaw(g);
		untilSet("the finish", g, "raceStopped");
		assertEquals(2, i(p, "lap"));
		assertFalse(b(g, "countdownActive"));
		assertFalse("second: the lose text", b(g, "playerWon"));
		until("the car to coast to a stop", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return f(p, "speed") < 0.1f;
			}
		});
		press(FIRE);
		Object m = GameSession.screen("GameMenuCanvas");
		assertNotSame(menu, m);
		assertSame(get(m, "mainMenuItems"), get(m, "currentMenu"));
	}

	@Test
	public void knockoutDropsAnAiCarOnlyWhenAllStillRacingAreAhead() throws Exception {
		Object g = race(KNOCKOUT, 0, 2, 0);
		settle(g);
		Object p = player(g), a = cars(g)[0], b = cars(g)[1];
		set(p, "lap", (byte) 1);
		put(p, 326, 300, 180, 6);
		track(g, p, 39);
		set(a, "lap", (byte) 1);
		set(b, "lap", (byte) 2);
		set(a, "visible", true);
		set(b, "visible", true);
		aiToLine(g, 0);
		thaw(g);
		untilInt("a's lap", a, "lap", 2);
		assertTrue("the player has not done the lap yet", b(a, "visible"));
		freeze(g);
		set(p, "lap", (byte) 3);
		set(b, "visible", false); // out already, with a's lap: does not count
		aiToLine(g, 0);
		thaw(g);
		untilInt("a's lap", a, "lap", 3);
		assertFalse(b(a, "visible"));
	}

	@Test
	public void knockoutPlayerOutWhenLastOfTheLap() throws Exception {
		Object g = race(KNOCKOUT, 0, 2, 0);
		settle(g);
		Object p = player(g), a = cars(g)[0], b = cars(g)[1];
		set(p, "lap", (byte) 1);
		for (Object c : new Object[] { a, b }) {
			set(c, "visible", true);
			set(c, "lap", (byte) 1);
		}
		put(a, 8, 5, 0, 6); // both ahead
		put(b, -8, 10, 0, 6);
		toLine(g, p);
		thaw(g);
		untilSet("the knockout", g, "raceStopped");
		assertEquals(2, i(p, "lap")); // of two laps
		assertEquals(3, i(p, "racePosition"));
		assertFalse(b(g, "playerWon"));
	}

	@Test
	public void knockoutRace() throws Exception {
		Object g = race(KNOCKOUT, 0, 2, 0);
		assertEquals("as many laps as opponents", 2, i(g, "lapCount"));
		Object p = player(g), a = cars(g)[0], b = cars(g)[1];
		settle(g);
		put(a, 8, -40, 0, 3); // both behind
		put(b, -8, -45, 0, 3);
		toLine(g, p);
		thaw(g);
		untilInt("lap 2", p, "lap", 2);
		assertFalse(b(g, "raceStopped"));
		freeze(g);
		aiToLine(g, 0);
		thaw(g);
		untilInt("a's lap", a, "lap", 2);
		assertTrue(b(a, "visible"));
		freeze(g);
		aiToLine(g, 1);
		thaw(g);
		untilInt("b's lap", b, "lap", 2);
		assertFalse("last over the line: out", b(b, "visible"));
		untilInt("the HUD's car count", get(g, "raceController"), "activeCount", 2);
		freeze(g);
		put(a, 8, -40, 0, 3);
		toLine(g, p);
		thaw(g);
		untilSet("the finish", g, "raceStopped");
		assertEquals(3, i(p, "lap"));
		assertTrue(b(g, "playerWon"));
	}

	@Test
	public void madSpeedRace() throws Exception {
		Object g = race(MAD_SPEED, 1, 1, 0);
		settle(g);
		park(g);
		final Object p = player(g), cp = ((Object[]) get(g, "checkpoints"))[1];
		int at = i(cp, "segmentIndex");
		final float target = f(p, "targetSpeed");
		approach(g, p, cp, 4);
		thaw(g);
		until("the checkpoint taken", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return f(p, "targetSpeed") > target;
			}
		});
		assertEquals(target + 0.2f, f(p, "targetSpeed"), 1e-4);
		assertEquals(f(p, "targetSpeed"), f(p, "peakTargetSpeed"), 0f);
		assertEquals((at + 7) % 64, i(cp, "segmentIndex"));
		freeze(g);
		set(cars(g)[0], "peakTargetSpeed", f(p, "peakTargetSpeed") - 0.1f);
		toLine(g, p);
		thaw(g);
		untilSet("the finish", g, "raceStopped");
		assertTrue(b(g, "playerWon"));
	}

	@Test
	public void madSpeedLowerTopSpeedLoses() throws Exception {
		Object g = race(MAD_SPEED, 1, 1, 0);
		settle(g);
		park(g);
		Object p = player(g);
		set(cars(g)[0], "peakTargetSpeed", f(p, "peakTargetSpeed") + 0.1f);
		toLine(g, p);
		thaw(g);
		untilSet("the finish", g, "raceStopped");
		assertFalse(b(g, "playerWon"));
	}

	// ---- helpers: fields and methods by name (the game lives in MicroEmulator's class loader) ----

	private static Object get(Object o, String field) throws Exception {
		return GameSession.get(o, field);
	}

	private static int i(Object o, String field) throws Exception {
		return GameSession.getInt(o, field);
	}

	private static float f(Object o, String field) throws Exception {
		return GameSession.getFloat(o, field);
	}

	private static boolean b(Object o, String field) throws Exception {
		return GameSession.getBoolean(o, field);
	}

	private static void set(Object o, String field, Object value) throws Exception {
		GameSession.set(o, field, value);
	}

	private static void press(int key) throws Exception {
		GameSession.press(key);
	}

	private static void press(int key, int times) throws Exception {
		GameSession.press(key, times);
	}

	private static void until(String what, GameSession.Condition c) throws Exception {
		GameSession.waitFor(what, c, 10000);
	}

	private static void untilInt(String what, final Object o, final String field, final int value) throws Exception {
		until(what, new GameSession.Condition() {
			public boolean holds() throws Exception {
				return i(o, field) == value;
			}
		});
	}

	private static void untilSet(String what, final Object o, final String field) throws Exception {
		until(what, new GameSession.Condition() {
			public boolean holds() throws Exception {
				return b(o, field);
			}
		});
	}

	private static void untilNot(String what, final Object o, final String field) throws Exception {
		until(what, new GameSession.Condition() {
			public boolean holds() throws Exception {
				return !b(o, field);
			}
		});
	}

	/** Waits for a car to drive past this Y. */
	private static void untilPast(final Object car, final float y) throws Exception {
		until("the car past y " + y, new GameSession.Condition() {
			public boolean holds() throws Exception {
				return pos(car)[1] > y;
			}
		});
	}

	// ---- helpers: the race and its cars ----

	private static Object g() {
		return GameSession.current();
	}

	private static Object player(Object g) throws Exception {
		return get(g, "playerCar");
	}

	/** The opponents, then the player. */
	private static Object[] cars(Object g) throws Exception {
		return (Object[]) get(g, "opponentCars");
	}

	private static float[] pos(Object car) throws Exception {
		return (float[]) get(car, "position");
	}

	/** A car's mesh translation (position[] is last frame's for Car, and stays put after the finish). */
	private static float[] where(Object car) throws Exception {
		float[] t = new float[3];
		GameSession.call(get(car, "mesh"), "getTranslation", t);
		return t;
	}

	/** Holds the race loop between frames (its pause flag), so cars can be placed. */
	private static void freeze(Object g) throws Exception {
		set(g, "paused", true);
		Thread.sleep(80);
	}

	/** Holds the race and ends every car's power-up effects, pending power-up and crash stop. */
	private static void settle(Object g) throws Exception {
		freeze(g);
		for (Object c : cars(g)) {
			int off = i(c, "maxTimer") + 1;
			set(c, "timers", new int[] { off, off, off });
			set(c, "pendingAction", -1);
			set(c, "targetSpeed", f(c, "baseSpeed"));
			set(c, "finished", false);
			GameSession.call(get(c, "mesh"), "setScale", 1f, 1f, 1f);
			GameSession.call(get(c, "mesh"), "setRenderingEnable", true);
		}
	}

	private static void thaw(Object g) throws Exception {
		set(g, "paused", false);
	}

	/** Puts a car at (x, y) with the heading in degrees (0 is +Y) and the speed. */
	private static void put(Object car, float x, float y, float heading, float speed) throws Exception {
		GameSession.call(get(car, "mesh"), "setTranslation", x, y, 0f);
		float[] p = pos(car);
		p[0] = x;
		p[1] = y;
		set(car, "heading", heading);
		set(car, "sinHeading", (float) Math.sin(Math.toRadians(heading)));
		set(car, "cosHeading", (float) Math.cos(Math.toRadians(heading)));
		set(car, "speed", speed);
		set(car, "steerRate", 0f);
	}

	/** Tells the race the point the player reached last. */
	private static void track(Object g, Object p, int point) throws Exception {
		set(p, "trackPoint", point);
		set(g, "nearestSegment", point);
	}

	/** The player 20 before point 0, coming from the last point: a lap counts in a few frames. */
	private static void toLine(Object g, Object p) throws Exception {
		put(p, 0, -20, 0, 6);
		set(p, "trackPoint", 63);
		set(g, "nearestSegment", 0);
	}

	/** Opponent k just before point 0, coming from the last point. */
	private static void aiToLine(Object g, int k) throws Exception {
		Object c = cars(g)[k];
		put(c, 0, -3, 0, 6);
		set(c, "trackPoint", 63);
		((int[]) get(get(g, "raceController"), "segmentIndices"))[k] = 0;
	}

	/** The opponents to the far straight, standing. */
	private static void park(Object g) throws Exception {
		Object[] cs = cars(g);
		for (int k = 0; k < cs.length - 1; k++) {
			put(cs[k], 326, 300 - 40 * k, 180, 0);
			set(cs[k], "trackPoint", 39);
			((int[]) get(get(g, "raceController"), "segmentIndices"))[k] = 39;
		}
	}

	/** The sign of this type moved 7-16 points past point 0 (the first straight), the others away. */
	private static Object signAhead(Object g, int type) throws Exception {
		signsAway(g);
		for (Object s : (Object[]) get(g, "checkpoints")) {
			if (i(s, "type") == type) {
				GameSession.call(s, "reposition", 0, false, false);
				return s;
			}
		}
		return null;
	}

	/** Every sign moved 7-16 points past point 30, off the first straight, where no car picks one up. */
	private static void signsAway(Object g) throws Exception {
		for (Object s : (Object[]) get(g, "checkpoints")) {
			GameSession.call(s, "reposition", 30, false, false);
		}
	}

	/** The player this far before the sign, on its line across the road, heading along the road. */
	private static void approach(Object g, Object p, Object sign, float distance) throws Exception {
		int at = i(sign, "segmentIndex");
		short[] lx = (short[]) get(g, "trackLeftX"), ly = (short[]) get(g, "trackLeftY");
		short[] rx = (short[]) get(g, "trackRightX"), ry = (short[]) get(g, "trackRightY");
		double cx = lx[at] - rx[at], cy = ly[at] - ry[at], len = Math.hypot(cx, cy);
		double fx = cy / len, fy = -cx / len; // along the road
		put(p, (float) (f(sign, "centerX") - distance * fx), (float) (f(sign, "centerY") - distance * fy),
				(float) Math.toDegrees(Math.atan2(fx, fy)), 6);
		track(g, p, (at - 1 - (int) (distance / 32) + 64) % 64);
	}

	private static int nearestPoint(Object g, float[] at) throws Exception {
		short[] lx = (short[]) get(g, "trackLeftX"), ly = (short[]) get(g, "trackLeftY");
		short[] rx = (short[]) get(g, "trackRightX"), ry = (short[]) get(g, "trackRightY");
		int best = 0;
		for (int k = 1; k < lx.length; k++) {
			if (Math.hypot((lx[k] + rx[k]) / 2.0 - at[0], (ly[k] + ry[k]) / 2.0 - at[1])
					< Math.hypot((lx[best] + rx[best]) / 2.0 - at[0], (ly[best] + ry[best]) / 2.0 - at[1])) {
				best = k;
			}
		}
		return best;
	}

	// ---- helpers: screens ----

	private static boolean isRace(Object s) {
		return s != null && s.getClass().getName().equals("RaceCanvas");
	}

	/** The main menu, from whatever the game shows (a race is left by its own keys). */
	private static Object mainMenu() throws Exception {
		GameSession.start();
		final Object s = g();
		if (isRace(s)) {
			untilNot("the countdown", s, "countdownActive");
			if (!b(s, "raceStopped")) {
				press(SOFT_LEFT);
				press(DOWN, 2);
			} else {
				until("the car to stop", new GameSession.Condition() {
					public boolean holds() throws Exception {
						return f(player(s), "speed") < 0.1f;
					}
				});
			}
			press(FIRE);
		}
		final Object m = GameSession.screen("GameMenuCanvas");
		if (get(m, "currentMenu") == get(m, "languageNames")) {
			while (i(m, "selectedItem") != 2) {
				press(DOWN);
			}
			press(FIRE); // English
		}
		until("the main menu", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return get(m, "currentMenu") == get(m, "mainMenuItems");
			}
		});
		return m;
	}

	private static Object fastRaceScreen() throws Exception {
		Object m = mainMenu();
		while (i(m, "selectedItem") != 1) {
			press(DOWN);
		}
		press(FIRE);
		untilInt("the fast race screen", m, "menuState", 3);
		return m;
	}

	/** The race on show, once its countdown is over. */
	private static Object raceOn() throws Exception {
		final Object g = GameSession.screen("RaceCanvas");
		until("the race start", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return !b(g, "raceStopped") && !b(g, "countdownActive");
			}
		});
		return g;
	}

	/** Restarts the race from the pause menu; returns in the new countdown. */
	private static Object restart(final Object g) throws Exception {
		press(SOFT_LEFT);
		press(DOWN);
		press(FIRE);
		until("the restart", new GameSession.Condition() {
			public boolean holds() throws Exception {
				return !b(g, "paused") && b(g, "countdownActive");
			}
		});
		return g;
	}

	/**
	 * A running race of this type, laps (knockout: as many as opponents), opponents (mad speed: 1)
	 * and traffic level: the one on show if it matches and has not ended, else a new fast race.
	 */
	private static Object race(int type, int laps, int opponents, int traffic) throws Exception {
		GameSession.start();
		Object g = g();
		if (isRace(g) && i(g, "gameMode") == type && i(g, "lapCount") == (type == KNOCKOUT ? opponents : laps)
				&& i(g, "opponentCount") == (type == MAD_SPEED ? 1 : opponents) && i(g, "difficulty") == traffic
				&& !(b(g, "raceStopped") && !b(g, "countdownActive"))) {
			raceOn();
			thaw(g);
			return g;
		}
		Object m = fastRaceScreen();
		int[] options = { type, 0, Math.max(laps, 1) - 1, 0, 0, opponents - 1, traffic };
		for (int row = 0; row < options.length; row++) {
			while (i(m, "fastGameIndex") != row) {
				press(DOWN);
			}
			while (((int[]) get(m, "fastGameOptionIndices"))[row] != options[row]) {
				press(RIGHT);
			}
		}
		press(GameSession.SOFT_RIGHT);
		return raceOn();
	}
}
