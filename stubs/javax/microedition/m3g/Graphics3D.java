/*
 * Stand-in for the phone's M3G (JSR 184) renderer, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The renderer. This stand-in draws no geometry: render clears the viewport to the World's
 * background colour and stands in for the time the phone took to draw a frame.
 */
public final class Graphics3D {

	/** Hint: the 3D frame overwrites the whole viewport. */
	public static final int OVERWRITE = 16;

	/** All hint bits of M3G: ANTIALIAS 2, DITHER 4, TRUE_COLOR 8, OVERWRITE 16. */
	private static final int HINT_BITS = 2 | 4 | 8 | OVERWRITE;

	/**
	 * Shortest time from the end of one render() to the end of the next, in ms. The game's
	 * loops have no sleep of their own (RaceCanvas counts its countdown in loop passes): they
	 * relied on the phone's renderer taking a frame's time, so render() waits out the rest of
	 * this much time since the previous render() returned.
	 */
	private static final long FRAME_MILLIS = 40;

	private static Graphics3D instance;

	private Graphics target;
	private int viewportX, viewportY, viewportWidth, viewportHeight;
	private long lastRenderEnd;

	private Graphics3D() {
	}

	/** Returns the one renderer. */
	public static synchronized Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	/** Binds a MIDP Graphics as the render target; see bindTarget(Object, boolean, int). */
	public void bindTarget(Object target) {
		bindTarget(target, true, 0);
	}

	/**
	 * Binds a MIDP Graphics as the render target; the viewport becomes its clip area. Binding
	 * again without releaseTarget replaces the target (M3G would throw here; the stand-in does
	 * not, so one failed frame does not block every later one).
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) {
			throw new NullPointerException("target is null");
		}
		if (!(target instanceof Graphics)) {
			throw new IllegalArgumentException("target is not a javax.microedition.lcdui.Graphics");
		}
		if ((hints & ~HINT_BITS) != 0) {
			throw new IllegalArgumentException("hints " + hints);
		}
		Graphics g = (Graphics) target;
		this.target = g;
		viewportX = g.getClipX();
		viewportY = g.getClipY();
		viewportWidth = g.getClipWidth();
		viewportHeight = g.getClipHeight();
	}

	/** Sets the viewport, in the target's coordinates. */
	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("viewport size");
		}
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * Clears the viewport to the world's background colour (black without a background) after
	 * waiting out the frame time; no geometry is drawn.
	 */
	public void render(World world) {
		if (world == null) {
			throw new NullPointerException("world is null");
		}
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
		long wait = lastRenderEnd + FRAME_MILLIS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Background background = world.background();
		int rgb = (background == null) ? 0 : background.color() & 0xFFFFFF;
		int oldColor = target.getColor();
		target.setColor(rgb);
		target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		target.setColor(oldColor);
		lastRenderEnd = System.currentTimeMillis();
	}

	/** Unbinds the target. */
	public void releaseTarget() {
		target = null;
	}
}
