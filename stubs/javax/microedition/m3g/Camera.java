/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * A camera node. Its projection is kept but never used, as this stand-in draws no geometry.
 */
public class Camera extends Node {

	private float fovy = 60.0f;
	private float aspectRatio = 1.0f;
	private float near = 0.1f;
	private float far = 1.0f;

	/** Creates a camera. */
	public Camera() {
	}

	/** Sets a perspective projection: vertical field of view in degrees, aspect, clip planes. */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0
				|| near == far) {
			throw new IllegalArgumentException("bad perspective");
		}
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}

	Object3D duplicateObject() {
		Camera copy = new Camera();
		copyNodeTo(copy);
		copy.fovy = fovy;
		copy.aspectRatio = aspectRatio;
		copy.near = near;
		copy.far = far;
		return copy;
	}
}
