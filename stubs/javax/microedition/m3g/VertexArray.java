/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * Per-vertex values (positions, colours or texture coordinates) of 8 or 16 bits each.
 */
public class VertexArray extends Object3D {

	private final int vertexCount;
	private final int componentCount;
	private final int componentSize;
	/** All values, componentCount per vertex; bytes are kept as their signed value. */
	private final short[] values;

	/**
	 * Creates an array of numVertices vertices (1 to 65535) of numComponents (2 to 4) values,
	 * each componentSize bytes (1 or 2); all values start at 0.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
				|| componentSize < 1 || componentSize > 2) {
			throw new IllegalArgumentException("bad vertex array size");
		}
		vertexCount = numVertices;
		componentCount = numComponents;
		this.componentSize = componentSize;
		values = new short[numVertices * numComponents];
	}

	/** Copies values for numVertices vertices from firstVertex on (16-bit arrays only). */
	public void set(int firstVertex, int numVertices, short[] values) {
		checkSet(firstVertex, numVertices, values == null ? -1 : values.length, 2);
		System.arraycopy(values, 0, this.values, firstVertex * componentCount,
				numVertices * componentCount);
	}

	/** Copies values for numVertices vertices from firstVertex on (8-bit arrays only). */
	public void set(int firstVertex, int numVertices, byte[] values) {
		checkSet(firstVertex, numVertices, values == null ? -1 : values.length, 1);
		int start = firstVertex * componentCount;
		int n = numVertices * componentCount;
		for (int i = 0; i < n; i++) {
			this.values[start + i] = values[i];
		}
	}

	private void checkSet(int firstVertex, int numVertices, int length, int size) {
		if (length < 0) {
			throw new NullPointerException("values is null");
		}
		if (size != componentSize) {
			throw new IllegalArgumentException("component size is " + componentSize);
		}
		if (numVertices < 0 || length < numVertices * componentCount) {
			throw new IllegalArgumentException("too few values");
		}
		if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
			throw new IndexOutOfBoundsException("vertices out of range");
		}
	}

	/** Returns the number of vertices. */
	int getVertexCount() {
		return vertexCount;
	}

	/** Returns the number of values per vertex. */
	int getComponentCount() {
		return componentCount;
	}

	/** Returns the value of one component of one vertex. */
	int getValue(int vertex, int component) {
		return values[vertex * componentCount + component];
	}
}
