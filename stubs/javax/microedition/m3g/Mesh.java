/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * A node drawn from a vertex buffer, with one index buffer and one appearance per submesh.
 */
public class Mesh extends Node {

	private VertexBuffer vertices;
	private IndexBuffer[] submeshes;
	private Appearance[] appearances;

	/** Creates a mesh of one submesh; the appearance may be null. */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		if (vertices == null || submesh == null) {
			throw new NullPointerException("vertices or submesh is null");
		}
		this.vertices = vertices;
		submeshes = new IndexBuffer[] {submesh};
		appearances = new Appearance[] {appearance};
	}

	/** Returns the vertex buffer (the same object, so its arrays can be rewritten in place). */
	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	/** Returns the appearance of a submesh, or null. */
	public Appearance getAppearance(int index) {
		return appearances[checkIndex(index)];
	}

	/** Sets the appearance of a submesh (null allowed). */
	public void setAppearance(int index, Appearance appearance) {
		appearances[checkIndex(index)] = appearance;
	}

	/** Returns the number of submeshes. */
	public int getSubmeshCount() {
		return submeshes.length;
	}

	private int checkIndex(int index) {
		if (index < 0 || index >= submeshes.length) {
			throw new IndexOutOfBoundsException("no submesh " + index);
		}
		return index;
	}

	/** The copy shares the vertex buffer, index buffers and appearances. */
	Object3D duplicateObject() {
		Mesh copy = new Mesh(vertices, submeshes[0], appearances[0]);
		copyNodeTo(copy);
		copy.submeshes = new IndexBuffer[submeshes.length];
		copy.appearances = new Appearance[appearances.length];
		System.arraycopy(submeshes, 0, copy.submeshes, 0, submeshes.length);
		System.arraycopy(appearances, 0, copy.appearances, 0, appearances.length);
		return copy;
	}

	/**
	 * Returns the smallest t >= 0 at which the ray {ox, oy, oz, dx, dy, dz} meets a triangle,
	 * or -1. Each position (times the buffer's scale plus its bias) goes through the 3x4 matrix
	 * m into the ray's coordinates.
	 */
	float intersect(float[] m, float[] ray) {
		float[] scaleBias = new float[4];
		VertexArray positions = vertices.getPositions(scaleBias);
		if (positions == null) {
			return -1;
		}
		int count = positions.getVertexCount();
		float[] p = new float[count * 3];
		for (int v = 0; v < count; v++) {
			float x = positions.getValue(v, 0) * scaleBias[0] + scaleBias[1];
			float y = positions.getValue(v, 1) * scaleBias[0] + scaleBias[2];
			float z = positions.getValue(v, 2) * scaleBias[0] + scaleBias[3];
			p[v * 3] = m[0] * x + m[1] * y + m[2] * z + m[3];
			p[v * 3 + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
			p[v * 3 + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
		}
		float best = -1;
		for (int s = 0; s < submeshes.length; s++) {
			int[] tri = submeshes[s].triangles();
			for (int i = 0; i + 2 < tri.length; i += 3) {
				if (tri[i] >= count || tri[i + 1] >= count || tri[i + 2] >= count) {
					continue;
				}
				float t = hitTriangle(ray, p, tri[i] * 3, tri[i + 1] * 3, tri[i + 2] * 3);
				if (t >= 0 && (best < 0 || t < best)) {
					best = t;
				}
			}
		}
		return best;
	}

	/** Moller-Trumbore ray/triangle test, both faces; returns t >= 0 or -1. */
	private static float hitTriangle(float[] ray, float[] p, int a, int b, int c) {
		float e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
		float e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
		float hx = ray[4] * e2z - ray[5] * e2y;
		float hy = ray[5] * e2x - ray[3] * e2z;
		float hz = ray[3] * e2y - ray[4] * e2x;
		float det = e1x * hx + e1y * hy + e1z * hz;
		if (det > -1e-7f && det < 1e-7f) {
			return -1;
		}
		float inv = 1.0f / det;
		float sx = ray[0] - p[a], sy = ray[1] - p[a + 1], sz = ray[2] - p[a + 2];
		float u = (sx * hx + sy * hy + sz * hz) * inv;
		if (u < 0 || u > 1) {
			return -1;
		}
		float qx = sy * e1z - sz * e1y;
		float qy = sz * e1x - sx * e1z;
		float qz = sx * e1y - sy * e1x;
		float v = (ray[3] * qx + ray[4] * qy + ray[5] * qz) * inv;
		if (v < 0 || u + v > 1) {
			return -1;
		}
		float t = (e2x * qx + e2y * qy + e2z * qz) * inv;
		return t >= 0 ? t : -1;
	}
}
