/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * How drawn pixels are combined with the frame: blending, write masks and depth test.
 */
public class CompositingMode extends Object3D {

	/** Alpha blending. */
	public static final int ALPHA = 64;

	/** M3G's REPLACE, the default blending. */
	private static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean colorWrite = true;
	private boolean alphaWrite = true;
	private boolean depthTest = true;

	/** Creates a compositing mode with M3G's defaults. */
	public CompositingMode() {
	}

	/** Sets the blending mode, one of M3G's values 64 (ALPHA) to 68 (REPLACE). */
	public void setBlending(int mode) {
		if (mode < ALPHA || mode > REPLACE) {
			throw new IllegalArgumentException("blending mode " + mode);
		}
		blending = mode;
	}

	/** Turns colour writes on or off. */
	public void setColorWriteEnable(boolean enable) {
		colorWrite = enable;
	}

	/** Turns alpha writes on or off. */
	public void setAlphaWriteEnable(boolean enable) {
		alphaWrite = enable;
	}

	/** Turns the depth test on or off. */
	public void setDepthTestEnable(boolean enable) {
		depthTest = enable;
	}
}
