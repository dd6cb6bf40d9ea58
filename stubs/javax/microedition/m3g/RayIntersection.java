/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * The result of Group.pick: the node hit and how far along the ray.
 */
public class RayIntersection {

	private float distance;
	private Node intersected;

	/** Creates an empty result. */
	public RayIntersection() {
	}

	/** Returns t of the hit point o + t d, in units of the ray direction's length. */
	public float getDistance() {
		return distance;
	}

	/** Returns the node hit, or null before any hit. */
	public Node getIntersected() {
		return intersected;
	}

	void set(float distance, Node intersected) {
		this.distance = distance;
		this.intersected = intersected;
	}
}
