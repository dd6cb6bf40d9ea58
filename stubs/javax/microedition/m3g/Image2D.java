/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * A 2D image for textures and backgrounds. Only its format and size are kept: this stand-in
 * draws no textures.
 */
public class Image2D extends Object3D {

	/** Red, green and blue. */
	public static final int RGB = 99;
	/** Red, green, blue and alpha. */
	public static final int RGBA = 100;

	private final int format;
	private final int width;
	private final int height;

	/** Creates an image of a format (M3G's 96 to 100) from a MIDP Image. */
	public Image2D(int format, Object image) {
		checkFormat(format);
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("image is not a javax.microedition.lcdui.Image");
		}
		this.format = format;
		width = ((Image) image).getWidth();
		height = ((Image) image).getHeight();
	}

	/** Creates a blank image of a size (used by Loader). */
	Image2D(int format, int width, int height) {
		checkFormat(format);
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("bad image size");
		}
		this.format = format;
		this.width = width;
		this.height = height;
	}

	private static void checkFormat(int format) {
		if (format < 96 || format > RGBA) { // 96 is M3G's ALPHA
			throw new IllegalArgumentException("image format " + format);
		}
	}

	/** Returns the format. */
	int format() {
		return format;
	}

	/** Returns the width in pixels. */
	int width() {
		return width;
	}

	/** Returns the height in pixels. */
	int height() {
		return height;
	}
}
