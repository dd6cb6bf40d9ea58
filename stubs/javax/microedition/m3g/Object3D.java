/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * Base of every scene graph object: carries the application's user object and makes copies.
 */
public abstract class Object3D {

	private Object userObject;

	Object3D() {
	}

	/** Attaches an application object (the game keeps its Car or TrackSign here). */
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/** Returns the object given to setUserObject, or null. */
	public Object getUserObject() {
		return userObject;
	}

	/**
	 * Returns a copy of this object. The copy keeps the same user object; what else it shares
	 * with the original is up to each class (a Mesh shares its buffers and appearances).
	 */
	public Object3D duplicate() {
		Object3D copy = duplicateObject();
		copy.userObject = userObject;
		return copy;
	}

	/** Makes the copy for duplicate(). Only scene graph nodes are copied by this stand-in. */
	Object3D duplicateObject() {
		throw new IllegalStateException("duplicate() not supported for " + getClass().getName());
	}
}
