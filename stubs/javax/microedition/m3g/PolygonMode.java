/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * Polygon settings: face culling, perspective correction and lighting options.
 */
public class PolygonMode extends Object3D {

	/** Back faces are not drawn. */
	public static final int CULL_BACK = 160;

	private int culling = CULL_BACK;
	private boolean perspectiveCorrection;
	private boolean localCameraLighting;
	private boolean twoSidedLighting;

	/** Creates a polygon mode with M3G's defaults. */
	public PolygonMode() {
	}

	/** Sets the culling mode: CULL_BACK (160), CULL_FRONT (161) or CULL_NONE (162). */
	public void setCulling(int mode) {
		if (mode < CULL_BACK || mode > CULL_BACK + 2) {
			throw new IllegalArgumentException("culling mode " + mode);
		}
		culling = mode;
	}

	/** Turns perspective-correct texturing on or off. */
	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	/** Turns local camera lighting on or off. */
	public void setLocalCameraLightingEnable(boolean enable) {
		localCameraLighting = enable;
	}

	/** Turns two-sided lighting on or off. */
	public void setTwoSidedLightingEnable(boolean enable) {
		twoSidedLighting = enable;
	}
}
