/*
 * Reads /res/map_1.db itself and compares every value with the arrays of a fast race started on
 * track one, then checks that an object near the start is already placed. The file is made of
 * three blocks, which next() reads in order: a count and seven values per object type, a count and
 * four edge coordinates per point, and a count and seven values per placed object. The map stream
 * is shared, so each call to next() continues where the previous one stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Array;

import org.junit.Test;

/**
 * The map reader: RaceCanvas.loadTrack turns /res/map_1.db (little-endian 16-bit values: object
 * types, track points, placed objects) into its arrays, and the objects of the first points are
 * placed before the first frame.
 */
public class MapTest {

	private DataInputStream map;

	private int next() throws Exception {
		// Values are little-endian: the low byte comes first and is unsigned, and the high byte
		// keeps its sign. So 0x34 0x12 gives 4660 and 0xFF 0xFF gives -1.
		int low = map.readUnsignedByte();
		return (short) (map.readByte() << 8 | low);
	}

	private void assertValue(Object race, String field, int index, int expected) throws Exception {
		Object value = Array.get(GameSession.get(race, field), index);
		// Boolean arrays compare as 1 or 0; other arrays compare by int value.
		int actual = value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
		assertEquals(field + "[" + index + "]", expected, actual);
	}

	@Test
	public void fastRaceOnTrackOneReadsItsMap() throws Exception {
		GameSession.start();
		// These keys lead from the language list through the menus to a fast race on track one.
		GameSession.press(GameSession.DOWN, 2);
		GameSession.press(GameSession.FIRE);
		GameSession.press(GameSession.UP);
		GameSession.press(GameSession.FIRE);
		GameSession.press(GameSession.DOWN);
		GameSession.press(GameSession.RIGHT);
		GameSession.press(GameSession.SOFT_RIGHT);
		Object race = GameSession.screen("RaceCanvas");

		map = new DataInputStream(getClass().getResourceAsStream("/res/map_1.db"));
		int types = next();
		assertEquals(types, Array.getLength(GameSession.get(race, "segmentMeshIds")));
		String[] typeFields = { "segmentMeshIds", "segmentIsModel", "segmentLengths", "segmentHeights",
				"segmentCounts", "segmentTranslucent", "segmentPerspective" };
		int copies = 0;
		for (int t = 0; t < types; t++) {
			for (int f = 0; f < typeFields.length; f++) {
				int value = next();
				assertValue(race, typeFields[f], t, value);
				// Field 4 of a type is the number of copies of its mesh, and the copies of all
				// types together make up trackMeshes.
				if (f == 4) {
					copies += value;
				}
			}
		}
		assertEquals(copies, Array.getLength(GameSession.get(race, "trackMeshes")));

		int points = next();
		assertTrue("at least 50 points", points >= 50);
		short[][] edges = new short[4][points];
		for (int p = 0; p < points; p++) {
			for (int e = 0; e < 4; e++) {
				edges[e][p] = (short) next();
			}
		}
		assertArrayEquals(edges[0], (short[]) GameSession.get(race, "trackLeftX"));
		assertArrayEquals(edges[1], (short[]) GameSession.get(race, "trackLeftY"));
		assertArrayEquals(edges[2], (short[]) GameSession.get(race, "trackRightX"));
		assertArrayEquals(edges[3], (short[]) GameSession.get(race, "trackRightY"));

		int objects = next();
		String[] objectFields = { "objectX", "objectY", "objectZ", "objectRotation", "objectScale", "objectType",
				"objectSegment" };
		int[] segments = new int[objects];
		for (int o = 0; o < objects; o++) {
			for (int f = 0; f < objectFields.length; f++) {
				int value = next();
				assertValue(race, objectFields[f], o, value);
				if (f == 6) {
					segments[o] = value;
				}
			}
		}
		// Each point knows the first and last of its objects; a point without any gets -1..-2.
		for (int p = 0; p < points; p++) {
			// The defaults -1 and -2 form an empty range, so a loop from first to last runs zero
			// times.
			int first = -1, last = -2;
			for (int o = 0; o < objects; o++) {
				if (segments[o] == p) {
					// A point's objects need not be adjacent in the file: first is the lowest
					// index and last the highest.
					first = first == -1 ? o : first;
					last = o;
				}
			}
			assertValue(race, "firstObjectIndex", p, first);
			assertValue(race, "lastObjectIndex", p, last);
		}

		// The first object of a point 0..5 is placed before the first frame, in its type's first
		// mesh.
		int o = 0;
		// Finds the first object whose point is 0 to 5.
		while (segments[o] > 5) {
			o++;
		}
		int type = 0;
		// The type index is the position of the object's type in segmentMeshIds, and
		// segmentBaseIndex gives that type's first mesh in trackMeshes.
		while (((Number) Array.get(GameSession.get(race, "segmentMeshIds"), type)).intValue() != ((Number) Array.get(
				GameSession.get(race, "objectType"), o)).intValue()) {
			type++;
		}
		int base = ((Number) Array.get(GameSession.get(race, "segmentBaseIndex"), type)).intValue();
		Object mesh = Array.get(GameSession.get(race, "trackMeshes"), base);
		float[] at = new float[3];
		// The mesh's x and y must match the object's within 0.01, and the mesh must render.
		mesh.getClass().getMethod("getTranslation", float[].class).invoke(mesh, at);
		assertEquals(((Number) Array.get(GameSession.get(race, "objectX"), o)).floatValue(), at[0], 0.01f);
		assertEquals(((Number) Array.get(GameSession.get(race, "objectY"), o)).floatValue(), at[1], 0.01f);
		assertTrue(((Boolean) mesh.getClass().getMethod("isRenderingEnabled").invoke(mesh)).booleanValue());
	}
}
