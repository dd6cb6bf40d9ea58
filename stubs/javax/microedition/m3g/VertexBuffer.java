/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * The vertex arrays of a mesh, each with the scale and bias applied to its values.
 */
public class VertexBuffer extends Object3D {

	private VertexArray positions;
	private float positionScale = 1.0f;
	private final float[] positionBias = new float[3];
	private VertexArray colors;
	private final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
	private final float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
	private final float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];

	/** Creates a buffer with no arrays. */
	public VertexBuffer() {
	}

	/**
	 * Sets the positions (3 components; null removes them). A position is value * scale + bias;
	 * a null bias is (0, 0, 0).
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		if (positions != null && positions.getComponentCount() != 3) {
			throw new IllegalArgumentException("positions need 3 components");
		}
		if (bias != null && bias.length < 3) {
			throw new IllegalArgumentException("bias.length < 3");
		}
		this.positions = positions;
		positionScale = scale;
		for (int i = 0; i < 3; i++) {
			positionBias[i] = (bias == null) ? 0 : bias[i];
		}
	}

	/**
	 * Returns the position array itself (null if none). A non-null scaleBias receives the
	 * scale and then the three bias values.
	 */
	public VertexArray getPositions(float[] scaleBias) {
		if (positions != null && scaleBias != null) {
			if (scaleBias.length < 4) {
				throw new IllegalArgumentException("scaleBias.length < 4");
			}
			scaleBias[0] = positionScale;
			scaleBias[1] = positionBias[0];
			scaleBias[2] = positionBias[1];
			scaleBias[3] = positionBias[2];
		}
		return positions;
	}

	/** Sets per-vertex colours (3 or 4 components of 8 bits; null removes them). */
	public void setColors(VertexArray colors) {
		if (colors != null && colors.getComponentCount() < 3) {
			throw new IllegalArgumentException("colors need 3 or 4 components");
		}
		this.colors = colors;
	}

	/** Sets the texture coordinates of one texture unit (2 or 3 components; null removes). */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		if (index < 0 || index >= Appearance.TEXTURE_UNITS) {
			throw new IndexOutOfBoundsException("no texture unit " + index);
		}
		if (texCoords != null && texCoords.getComponentCount() > 3) {
			throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
		}
		if (texCoords != null && bias != null && bias.length < texCoords.getComponentCount()) {
			throw new IllegalArgumentException("bias too short");
		}
		this.texCoords[index] = texCoords;
		texCoordScale[index] = scale;
		for (int i = 0; i < 3; i++) {
			texCoordBias[index][i] = (bias == null || i >= bias.length) ? 0 : bias[i];
		}
	}
}
