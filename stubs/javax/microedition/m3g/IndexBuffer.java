/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * The vertex indices of a submesh.
 */
public abstract class IndexBuffer extends Object3D {

	IndexBuffer() {
	}

	/** Returns the triangles as vertex indices, three per triangle. */
	abstract int[] triangles();
}
