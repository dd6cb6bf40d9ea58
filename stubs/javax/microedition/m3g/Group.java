/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node holding child nodes, with ray picking over its descendants.
 */
public class Group extends Node {

	private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

	private final Vector children = new Vector();

	/** Creates an empty group. */
	public Group() {
	}

	/**
	 * Appends a child. As in M3G, a node has at most one parent: a node that is already in a
	 * group, a World, this group or one of its ancestors is refused.
	 */
	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException("child is null");
		}
		if (child instanceof World) {
			throw new IllegalArgumentException("a World cannot be a child");
		}
		if (child.parent != null) {
			throw new IllegalArgumentException("child already has a parent");
		}
		for (Node n = this; n != null; n = n.parent) {
			if (n == child) {
				throw new IllegalArgumentException("child is this group or an ancestor");
			}
		}
		children.addElement(child);
		child.parent = this;
	}

	/** Removes a child; a node that is not a child of this group (or null) is ignored. */
	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	/** Returns the child at index, throwing IndexOutOfBoundsException when there is none. */
	public Node getChild(int index) {
		if (index < 0 || index >= children.size()) {
			throw new IndexOutOfBoundsException("no child " + index);
		}
		return (Node) children.elementAt(index);
	}

	/** Returns the number of children. */
	public int getChildCount() {
		return children.size();
	}

	/**
	 * Casts the ray o + t d, given in this group's coordinates, at the meshes below this group
	 * whose scope shares a bit with scope and which (with every group between) have picking
	 * enabled. Both faces of a triangle count. The nearest hit with t >= 0 goes into ri (its
	 * distance is t, in units of the length of d) and true is returned; false if nothing is hit.
	 */
	public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz,
			RayIntersection ri) {
		if (dx == 0 && dy == 0 && dz == 0) {
			throw new IllegalArgumentException("ray direction is zero");
		}
		float[] ray = {ox, oy, oz, dx, dy, dz};
		float[] nearest = {Float.MAX_VALUE};
		Node[] hit = new Node[1];
		pickBelow(this, IDENTITY, scope, ray, nearest, hit);
		if (hit[0] == null) {
			return false;
		}
		if (ri != null) {
			ri.set(nearest[0], hit[0]);
		}
		return true;
	}

	/** Picks over the children of group; toPick maps group's coordinates to the pick's. */
	private static void pickBelow(Group group, float[] toPick, int scope, float[] ray,
			float[] nearest, Node[] hit) {
		float[] local = new float[12];
		for (int i = 0; i < group.children.size(); i++) {
			Node child = (Node) group.children.elementAt(i);
			if (!child.pickingEnabled()) {
				continue;
			}
			float[] m = new float[12];
			child.getLocalMatrix(local);
			multiplyMatrix(toPick, local, m);
			if (child instanceof Group) {
				pickBelow((Group) child, m, scope, ray, nearest, hit);
			} else if (child instanceof Mesh && (child.getScope() & scope) != 0) {
				float t = ((Mesh) child).intersect(m, ray);
				if (t >= 0 && t < nearest[0]) {
					nearest[0] = t;
					hit[0] = child;
				}
			}
		}
	}

	Object3D duplicateObject() {
		Group copy = new Group();
		copyGroupTo(copy);
		return copy;
	}

	/** Copies the node state to another group and adds copies of the children to it. */
	void copyGroupTo(Group copy) {
		copyNodeTo(copy);
		for (int i = 0; i < children.size(); i++) {
			copy.addChild((Node) ((Node) children.elementAt(i)).duplicate());
		}
	}
}
