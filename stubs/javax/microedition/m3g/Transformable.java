/*
 * Stand-in for the phone's M3G (JSR 184) scene graph, used so the game runs on MicroEmulator.
 * Written from the game's calls only.
 */
package javax.microedition.m3g;

/**
 * Keeps a translation T, an orientation R (a unit quaternion) and a scale S. The object's
 * local matrix is T R S, as M3G composes them (the generic matrix component is not kept).
 */
public abstract class Transformable extends Object3D {

	private float tx, ty, tz;
	private float qx, qy, qz, qw = 1.0f;
	private float sx = 1.0f, sy = 1.0f, sz = 1.0f;

	Transformable() {
	}

	/** Adds (x, y, z) to the translation. */
	public void translate(float x, float y, float z) {
		tx += x;
		ty += y;
		tz += z;
	}

	/** Sets the translation. */
	public void setTranslation(float x, float y, float z) {
		tx = x;
		ty = y;
		tz = z;
	}

	/** Writes the translation into xyz[0..2]. */
	public void getTranslation(float[] xyz) {
		if (xyz.length < 3) {
			throw new IllegalArgumentException("xyz.length < 3");
		}
		xyz[0] = tx;
		xyz[1] = ty;
		xyz[2] = tz;
	}

	/** Sets the orientation to angle degrees about the axis (ax, ay, az). */
	public void setOrientation(float angle, float ax, float ay, float az) {
		float[] q = rotation(angle, ax, ay, az);
		qx = q[0];
		qy = q[1];
		qz = q[2];
		qw = q[3];
	}

	/** Multiplies the orientation from the left by the given rotation: R' = Rnew R. */
	public void preRotate(float angle, float ax, float ay, float az) {
		float[] q = rotation(angle, ax, ay, az);
		multiply(q[0], q[1], q[2], q[3], qx, qy, qz, qw);
	}

	/** Multiplies the orientation from the right by the given rotation: R' = R Rnew. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float[] q = rotation(angle, ax, ay, az);
		multiply(qx, qy, qz, qw, q[0], q[1], q[2], q[3]);
	}

	/** Sets the scale factors along the local axes. */
	public void setScale(float x, float y, float z) {
		sx = x;
		sy = y;
		sz = z;
	}

	/** Copies translation, orientation and scale to another object. */
	void copyTransformTo(Transformable other) {
		other.tx = tx;
		other.ty = ty;
		other.tz = tz;
		other.qx = qx;
		other.qy = qy;
		other.qz = qz;
		other.qw = qw;
		other.sx = sx;
		other.sy = sy;
		other.sz = sz;
	}

	/** Writes the local matrix T R S as 3 rows of 4 floats (the last column is T). */
	void getLocalMatrix(float[] m) {
		float xx = qx * qx, yy = qy * qy, zz = qz * qz;
		float xy = qx * qy, xz = qx * qz, yz = qy * qz;
		float xw = qx * qw, yw = qy * qw, zw = qz * qw;
		m[0] = (1 - 2 * (yy + zz)) * sx;
		m[1] = 2 * (xy - zw) * sy;
		m[2] = 2 * (xz + yw) * sz;
		m[3] = tx;
		m[4] = 2 * (xy + zw) * sx;
		m[5] = (1 - 2 * (xx + zz)) * sy;
		m[6] = 2 * (yz - xw) * sz;
		m[7] = ty;
		m[8] = 2 * (xz - yw) * sx;
		m[9] = 2 * (yz + xw) * sy;
		m[10] = (1 - 2 * (xx + yy)) * sz;
		m[11] = tz;
	}

	/** Sets out = a b for two 3x4 matrices as written by getLocalMatrix. */
	static void multiplyMatrix(float[] a, float[] b, float[] out) {
		for (int r = 0; r < 3; r++) {
			int i = r * 4;
			for (int c = 0; c < 4; c++) {
				float v = a[i] * b[c] + a[i + 1] * b[4 + c] + a[i + 2] * b[8 + c];
				out[i + c] = (c == 3) ? v + a[i + 3] : v;
			}
		}
	}

	/** Quaternion (x, y, z, w) for angle degrees about an axis; the axis may be unnormalised. */
	private static float[] rotation(float angle, float ax, float ay, float az) {
		float[] q = new float[] {0, 0, 0, 1};
		if (angle == 0) {
			return q;
		}
		double len = Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0) {
			throw new IllegalArgumentException("rotation axis is zero");
		}
		double half = angle * Math.PI / 360.0;
		double s = Math.sin(half) / len;
		q[0] = (float) (ax * s);
		q[1] = (float) (ay * s);
		q[2] = (float) (az * s);
		q[3] = (float) Math.cos(half);
		return q;
	}

	/** Sets the orientation to the normalised quaternion product a b. */
	private void multiply(float ax, float ay, float az, float aw,
			float bx, float by, float bz, float bw) {
		float x = aw * bx + ax * bw + ay * bz - az * by;
		float y = aw * by - ax * bz + ay * bw + az * bx;
		float z = aw * bz + ax * by - ay * bx + az * bw;
		float w = aw * bw - ax * bx - ay * by - az * bz;
		float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		qx = x / len;
		qy = y / len;
		qz = z / len;
		qw = w / len;
	}
}
