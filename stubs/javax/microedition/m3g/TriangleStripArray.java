/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * Triangle strips given by explicit vertex indices.
 */
public class TriangleStripArray extends IndexBuffer {

	private final int[] triangles;

	/**
	 * Creates strips: stripLengths[k] consecutive entries of indices form strip k, each at least
	 * three long; the values are copied.
	 */
	public TriangleStripArray(int[] indices, int[] stripLengths) {
		if (indices == null || stripLengths == null) {
			throw new NullPointerException("indices or stripLengths is null");
		}
		if (stripLengths.length == 0) {
			throw new IllegalArgumentException("no strips");
		}
		int total = 0;
		int count = 0;
		for (int k = 0; k < stripLengths.length; k++) {
			if (stripLengths[k] < 3 || stripLengths[k] > 65535) {
				throw new IllegalArgumentException("strip length " + stripLengths[k]);
			}
			total += stripLengths[k];
			count += stripLengths[k] - 2;
		}
		if (indices.length < total) {
			throw new IllegalArgumentException("indices.length < sum of strip lengths");
		}
		for (int i = 0; i < total; i++) {
			if (indices[i] < 0 || indices[i] > 65535) {
				throw new IllegalArgumentException("index " + indices[i]);
			}
		}
		triangles = new int[count * 3];
		int first = 0;
		int out = 0;
		for (int k = 0; k < stripLengths.length; k++) {
			for (int j = 0; j + 2 < stripLengths[k]; j++) {
				// Every second triangle of a strip is flipped to keep the winding.
				int a = indices[first + j];
				int b = indices[first + j + 1];
				triangles[out++] = (j % 2 == 0) ? a : b;
				triangles[out++] = (j % 2 == 0) ? b : a;
				triangles[out++] = indices[first + j + 2];
			}
			first += stripLengths[k];
		}
	}

	int[] triangles() {
		return triangles;
	}
}
