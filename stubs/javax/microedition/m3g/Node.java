/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * A scene graph node: a transform plus its parent, scope and picking and rendering flags.
 */
public abstract class Node extends Transformable {

	/** The group holding this node, or null. */
	Group parent;

	private int scope = -1;
	private boolean pickingEnabled = true;
	private boolean renderingEnabled = true;

	Node() {
	}

	/** Sets the scope bits; a pick only considers nodes whose scope shares a bit with its own. */
	public void setScope(int scope) {
		this.scope = scope;
	}

	/** Returns the scope bits (-1, all bits, by default). */
	public int getScope() {
		return scope;
	}

	/** Includes or excludes this node (and, for a group, its descendants) from picking. */
	public void setPickingEnable(boolean enable) {
		pickingEnabled = enable;
	}

	/** Shows or hides this node. */
	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	/** Returns whether this node is shown. */
	public boolean isRenderingEnabled() {
		return renderingEnabled;
	}

	/** Returns whether this node takes part in picking. */
	boolean pickingEnabled() {
		return pickingEnabled;
	}

	/** Copies the transform and flags (not the parent) to another node. */
	void copyNodeTo(Node other) {
		copyTransformTo(other);
		other.scope = scope;
		other.pickingEnabled = pickingEnabled;
		other.renderingEnabled = renderingEnabled;
	}
}
