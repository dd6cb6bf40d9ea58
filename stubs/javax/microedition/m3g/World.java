/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * The root of a scene: a group with an active camera and a background.
 */
public class World extends Group {

	private Camera activeCamera;
	private Background background;

	/** Creates an empty world. */
	public World() {
	}

	/** Sets the camera the world is seen through. */
	public void setActiveCamera(Camera camera) {
		if (camera == null) {
			throw new NullPointerException("camera is null");
		}
		activeCamera = camera;
	}

	/** Sets the background (null: cleared to black). */
	public void setBackground(Background background) {
		this.background = background;
	}

	/** Returns the background, or null. */
	Background background() {
		return background;
	}

	Object3D duplicateObject() {
		World copy = new World();
		copyGroupTo(copy);
		copy.background = background;
		// The copy looks through the copy of its camera when the camera is a direct child.
		if (activeCamera != null && activeCamera.parent == this) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChild(i) == activeCamera) {
					copy.activeCamera = (Camera) copy.getChild(i);
				}
			}
		} else {
			copy.activeCamera = activeCamera;
		}
		return copy;
	}
}
