/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * A texture over an Image2D, with its blending, wrapping and filtering settings.
 */
public class Texture2D extends Transformable {

	/** The texture replaces the fragment colour. */
	public static final int FUNC_REPLACE = 228;
	/** Coordinates outside 0..1 are clamped. */
	public static final int WRAP_CLAMP = 240;
	/** Nearest-texel filtering. */
	public static final int FILTER_NEAREST = 210;

	/** M3G's defaults: FUNC_MODULATE, WRAP_REPEAT and FILTER_BASE_LEVEL. */
	private static final int FUNC_MODULATE = 227;
	private static final int WRAP_REPEAT = 241;
	private static final int FILTER_BASE_LEVEL = 208;

	private final Image2D image;
	private int blending = FUNC_MODULATE;
	private int wrapS = WRAP_REPEAT;
	private int wrapT = WRAP_REPEAT;
	private int levelFilter = FILTER_BASE_LEVEL;
	private int imageFilter = FILTER_NEAREST;

	/** Creates a texture over an image. */
	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		this.image = image;
	}

	/** Sets the texture function, one of M3G's values 224 (FUNC_ADD) to 228 (FUNC_REPLACE). */
	public void setBlending(int func) {
		if (func < FUNC_REPLACE - 4 || func > FUNC_REPLACE) {
			throw new IllegalArgumentException("texture function " + func);
		}
		blending = func;
	}

	/** Sets the wrapping in S and T: WRAP_CLAMP (240) or WRAP_REPEAT (241). */
	public void setWrapping(int wrapS, int wrapT) {
		if (wrapS < WRAP_CLAMP || wrapS > WRAP_REPEAT
				|| wrapT < WRAP_CLAMP || wrapT > WRAP_REPEAT) {
			throw new IllegalArgumentException("wrapping mode");
		}
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	/** Sets the mipmap level filter (208 to 210) and image filter (209 or 210). */
	public void setFiltering(int levelFilter, int imageFilter) {
		if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
				|| imageFilter <= FILTER_BASE_LEVEL || imageFilter > FILTER_NEAREST) {
			throw new IllegalArgumentException("filter mode");
		}
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}
}
