// Stand-in for WorldEdit: a 3x4 affine matrix (row-major coefficients m00 m01 m02 m03 m10 ... m23).
package com.sk89q.worldedit.math.transform;

import com.sk89q.worldedit.math.Vector3;

public final class AffineTransform implements Transform {
    private final double[] m;

    public AffineTransform() {
        this(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
    }

    private AffineTransform(double[] m) {
        this.m = m;
    }

    public double[] coefficients() { return m.clone(); }

    @Override
    public boolean isIdentity() {
        double[] id = new AffineTransform().m;
        for (int i = 0; i < 12; i++) if (m[i] != id[i]) return false;
        return true;
    }

    /** This transform after a rotation about the y axis (positive degrees turn +x toward -z); right angles are exact. */
    public AffineTransform rotateY(double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.rint(Math.cos(r) * 1e12) / 1e12 + 0.0, s = Math.rint(Math.sin(r) * 1e12) / 1e12 + 0.0;
        return concatenate(new AffineTransform(new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0}));
    }

    /** The transform applying that first, then this. */
    public AffineTransform concatenate(AffineTransform that) {
        double[] a = m, b = that.m, r = new double[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                double v = col == 3 ? a[row * 4 + 3] : 0;
                for (int k = 0; k < 3; k++) v += a[row * 4 + k] * b[k * 4 + col];
                r[row * 4 + col] = v;
            }
        }
        return new AffineTransform(r);
    }

    @Override
    public Vector3 apply(Vector3 v) {
        return Vector3.at(m[0] * v.x() + m[1] * v.y() + m[2] * v.z() + m[3],
                m[4] * v.x() + m[5] * v.y() + m[6] * v.z() + m[7],
                m[8] * v.x() + m[9] * v.y() + m[10] * v.z() + m[11]);
    }
}
