/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * What a World is cleared to: a colour and an optional image with its crop and tiling modes.
 */
public class Background extends Object3D {

	/** Outside the image the colour shows. */
	public static final int BORDER = 32;
	/** The image is tiled. */
	public static final int REPEAT = 33;

	private int color;
	private Image2D image;
	private int modeX = BORDER;
	private int modeY = BORDER;
	private int cropX, cropY, cropWidth, cropHeight;

	/** Creates a background of colour 0x00000000 and no image. */
	public Background() {
	}

	/** Sets the colour as 0xAARRGGBB. */
	public void setColor(int argb) {
		color = argb;
	}

	/** Returns the colour as 0xAARRGGBB. */
	int color() {
		return color;
	}

	/** Sets the image (RGB or RGBA; null removes it); the crop becomes the whole image. */
	public void setImage(Image2D image) {
		if (image != null && image.format() != Image2D.RGB && image.format() != Image2D.RGBA) {
			throw new IllegalArgumentException("background image must be RGB or RGBA");
		}
		this.image = image;
		cropX = 0;
		cropY = 0;
		cropWidth = (image == null) ? 0 : image.width();
		cropHeight = (image == null) ? 0 : image.height();
	}

	/** Sets how the image is laid out along X and Y: BORDER or REPEAT. */
	public void setImageMode(int modeX, int modeY) {
		if (modeX < BORDER || modeX > REPEAT || modeY < BORDER || modeY > REPEAT) {
			throw new IllegalArgumentException("image mode");
		}
		this.modeX = modeX;
		this.modeY = modeY;
	}

	/** Sets the part of the image shown; the corner may be anywhere, the size not negative. */
	public void setCrop(int cropX, int cropY, int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("negative crop size");
		}
		this.cropX = cropX;
		this.cropY = cropY;
		cropWidth = width;
		cropHeight = height;
	}
}
