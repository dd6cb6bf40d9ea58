/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * How a submesh is drawn: polygon mode, compositing mode and textures.
 */
public class Appearance extends Object3D {

	/** Number of texture units of this stand-in. */
	static final int TEXTURE_UNITS = 2;

	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

	/** Creates an appearance with no components. */
	public Appearance() {
	}

	/** Returns the polygon mode, or null. */
	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	/** Sets the polygon mode (null allowed). */
	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	/** Sets the compositing mode (null allowed). */
	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	/** Returns the texture of a texture unit, or null. */
	public Texture2D getTexture(int index) {
		return textures[checkUnit(index)];
	}

	/** Sets the texture of a texture unit (null removes it). */
	public void setTexture(int index, Texture2D texture) {
		textures[checkUnit(index)] = texture;
	}

	private static int checkUnit(int index) {
		if (index < 0 || index >= TEXTURE_UNITS) {
			throw new IndexOutOfBoundsException("no texture unit " + index);
		}
		return index;
	}
}
