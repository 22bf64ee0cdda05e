/*
 * A mutable 3D float vector used both for positions and for normals, with an optional attached
 * Normal and a short Index. Arithmetic comes in two forms: methods that return a new Point3d and
 * the ...This methods that change the receiver. Coordinates can be loaded from a ByteBuffer at an
 * offset or from a DataInputStream with byte swapping. equals and hashCode are tolerance based,
 * and equals also compares attached normals by angle.
 */
package telteVo.STLView2;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Point3d {

    /**
     * Starts at -1 and is carried over by the copy constructor. In equals, a normal whose Index is
     * above 1 is treated as a sum of that many normals and averaged.
     */
    public short Index = -1;

    public float X;
    public float Y;
    public float Z;
    /**
     * Set only by normalize after it scales. Methods that change X, Y or Z do not reset it, so
     * normalize and normalized keep treating the vector as unit length.
     */
    private boolean isNormalized = false;

    public Point3d Normal;


    public Point3d(float x, float y, float z) {
        X = x;
        Y = y;
        Z = z;
    }

    public Point3d() {
        X = 0;
        Y = 0;
        Z = 0;
    }

    public Point3d(ByteBuffer data, int from) {
        Load(data, from);
    }

    /**
     * Normal is deep-copied so the two points do not share it; isNormalized is not copied and
     * starts false.
     */
    public Point3d(Point3d v) {
        this.X = v.X;
        this.Y = v.Y;
        this.Z = v.Z;

        if (v.Normal != null) {
            this.Normal = new Point3d(v.Normal);
        }

        this.Index = v.Index;
    }

    public Point3d subtract(Point3d v2) {
        return new Point3d(this.X - v2.X, this.Y - v2.Y, this.Z - v2.Z);
    }

    /**
     * Reads three floats at from, from+4 and from+8 using the buffer's own byte order; absolute
     * gets leave the buffer position unchanged.
     */
    public void Load(ByteBuffer data, int from) {
        this.X = data.getFloat(from);
        this.Y = data.getFloat(from + 4);
        this.Z = data.getFloat(from + 8);
    }

    /**
     * DataInputStream reads big-endian floats, and each value is passed through ByteSwapper.swap
     * before it is stored.
     */
    public void Load(DataInputStream dataStream) throws IOException {
        this.X = ByteSwapper.swap(dataStream.readFloat());
        this.Y = ByteSwapper.swap(dataStream.readFloat());
        this.Z = ByteSwapper.swap(dataStream.readFloat());
    }

    public void SubtractThis(Point3d v2) {
        this.X -= v2.X;
        this.Y -= v2.Y;
        this.Z -= v2.Z;
    }

    public Point3d add(Point3d v2) {
        return new Point3d(this.X + v2.X, this.Y + v2.Y, this.Z + v2.Z);
    }

    public void addThis(Point3d v2) {
        this.X += v2.X;
        this.Y += v2.Y;
        this.Z += v2.Z;
    }

    /**
     * Standard cross product, for example (1,0,0) x (0,1,0) = (0,0,1).
     */
    public Point3d CrossProduct(Point3d v2) {
        final float a1 = X;
        final float b1 = Y;
        final float c1 = Z;
        final float a2 = v2.X;
        final float b2 = v2.Y;
        final float c2 = v2.Z;
        return new Point3d(b1 * c2 - c1 * b2, c1 * a2 - a1 * c2, a1 * b2 - b1 * a2);
    }

    public void normalize() {
        if(!isNormalized) {
            //double check that this vector is not a zero vector.. Then we can't normalize!
            float lengthSq = getLengthSq();
            // Zero-length vectors (squared length at or below Float.MIN_NORMAL) are left alone. So
            // are vectors whose squared length is already within 0.0001 of 1, and in that case
            // isNormalized stays false. Example: (3,0,4) has lengthSq 25 and k 0.2, giving
            // (0.6,0,0.8).
            if (lengthSq > Float.MIN_NORMAL && (lengthSq > 1.0001f || lengthSq < 0.9999f)) {
                float k = calcInvSqrt(lengthSq);
                X *= k;
                Y *= k;
                Z *= k;
                isNormalized = true;
            }
        }
    }

    private float calcInvSqrt(float k) {
        return (float) (1/Math.sqrt(k));
    }

    /**
     * There is no near-unit tolerance here. A copy made when isNormalized is true keeps Normal and
     * Index, while the other branches return a bare point with neither.
     */
    public Point3d normalized() {
        if(isNormalized){
            return new Point3d(this);
        }
        float val = getLengthSq();
        if (val > Float.MIN_NORMAL) {
            val = calcInvSqrt(val);
            return new Point3d(X * val, Y * val, Z * val);
        } else {
            return new Point3d(X, Y, Z);
        }
    }

    public Point3d multiply(float scale) {
        return new Point3d(X * scale, Y * scale, Z * scale);
    }

    public void multiplyThis(float scale) {
        X *= scale;
        Y *= scale;
        Z *= scale;
    }

    /**
     * This overload returns the dot product.
     */
    public float multiply(Point3d v2) {
        return this.X * v2.X + this.Y * v2.Y + this.Z * v2.Z;
    }

    public float getLength() {
        return (float) Math.sqrt(X * X + Y * Y + Z * Z);
    }

    public float getLengthSq() {
        return X * X + Y * Y + Z * Z;
    }

    public Point3d Inverted() {
        return new Point3d(-X, -Y, -Z);
    }

    /**
     * These hold the two points from the most recent equals call and are overwritten on every
     * call.
     */
    public static Point3d LastV1;
    public static Point3d LastV2;

    @Override
    public boolean equals(Object other) {
        // Any other type throws ClassCastException, and null throws NullPointerException at the
        // Normal check.
        Point3d v = (Point3d) other;
        boolean ret;

        LastV1 = this;
        LastV2 = v;

        // A point with a normal never equals a point without one.
        if ((this.Normal == null && v.Normal != null) || (this.Normal != null && v.Normal == null)) {
            ret = false;
        } else {
            // The sum of absolute coordinate differences must be under 0.01, so (0,0,0) against
            // (0.004,0.004,0.004) sums to 0.012 and is not equal.
            if (Math.abs(this.X - v.X) + Math.abs(this.Y - v.Y) + Math.abs(this.Z - v.Z) < 0.01f) {
                ret = true;
            } else {
                ret = false;
            }

            if (ret == true && this.Normal != null) {
                float x1 = this.Normal.X;
                float y1 = this.Normal.Y;
                float z1 = this.Normal.Z;
                float x2 = v.Normal.X;
                float y2 = v.Normal.Y;
                float z2 = v.Normal.Z;
                float inv;

                // average accumulated normals and bring them to unit length before comparing
                if (this.Normal.Index > 1) {
                    inv = 1f / this.Normal.Index;
                    x1 *= inv;
                    y1 *= inv;
                    z1 *= inv;
                    inv = calcInvSqrt(x1*x1 + y1*y1 + z1*z1);
                    x1 *= inv;
                    y1 *= inv;
                    z1 *= inv;
                }
                if (v.Normal.Index > 1) {
                    inv = 1f / v.Normal.Index;
                    x2 *= inv;
                    y2 *= inv;
                    z2 *= inv;
                    inv = calcInvSqrt(x2*x2 + y2*y2 + z2*z2);
                    x2 *= inv;
                    y2 *= inv;
                    z2 *= inv;
                }
                float x = x1*x2+y1*y2+z1*z2;

                // Rounding can push the dot product just past plus or minus 1, where Math.acos
                // returns NaN, so it is clamped first.
                if (x > 1f) {
                    x = 1f;
                }
                if (x < -1f) {
                    x = -1f;
                }

                // The normals must be less than 35 degrees apart. A dot of 0.9 gives about 25.8
                // degrees (equal); 0.8 gives about 36.9 (not equal). Normals with Index 1 or less
                // are used without rescaling.
                ret &= Math.acos(x) / Math.PI * 180 < 35;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Each coordinate is scaled to thousandths and truncated toward zero (X=1.2345 gives
        // 1234), then mixed with fixed multipliers; the normal plays no part.
        final int x = (int) (X * 1000f);
        final int y = (int) (Y * 1000f);
        final int z = (int) (Z * 1000f);

        return x * 7919 + y * -6569 + z * 4447;
    }

    @Override
    public String toString() {
        return X + ", " + Y + ", " + Z;
    }
}
