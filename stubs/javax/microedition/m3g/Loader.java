/*
 * Stand-in for the phone's M3G (JSR 184) file loader, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Loads .m3g files. The game's model files are blank placeholders, so nothing is parsed: each
 * load returns a new World holding one Mesh, a small quad whose single submesh has an
 * Appearance with a PolygonMode and a Texture2D over a blank image.
 */
public final class Loader {

	private Loader() {
	}

	/**
	 * Returns {world} for the named resource (a path such as "/res/car_0.m3g"); throws
	 * IOException when the resource is missing.
	 */
	public static Object3D[] load(String name) throws IOException {
		if (name == null) {
			throw new NullPointerException("name is null");
		}
		String path = name.startsWith("/") ? name : "/" + name;
		InputStream in = Loader.class.getResourceAsStream(path);
		if (in == null) {
			// When the game runs from a MIDlet jar, only MicroEmulator's MIDlet class loader
			// (which loaded the game, not this class) sees its resources.
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null) {
				in = midlet.getClass().getResourceAsStream(path);
			}
		}
		if (in == null) {
			throw new IOException("resource not found: " + name);
		}
		in.close();

		VertexArray positions = new VertexArray(4, 3, 2);
		positions.set(0, 4, new short[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0});
		VertexArray texCoords = new VertexArray(4, 2, 2);
		texCoords.set(0, 4, new short[] {0, 1, 1, 1, 1, 0, 0, 0});
		VertexBuffer vertices = new VertexBuffer();
		vertices.setPositions(positions, 1.0f, null);
		vertices.setTexCoords(0, texCoords, 1.0f, null);

		Appearance appearance = new Appearance();
		appearance.setPolygonMode(new PolygonMode());
		appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, 2, 2)));

		Mesh mesh = new Mesh(vertices, new TriangleStripArray(new int[] {0, 1, 3, 2},
				new int[] {4}), appearance);
		World world = new World();
		world.addChild(mesh);
		return new Object3D[] {world};
	}
}
